/*
 * RecyclerView adapter over an internal list that inflates one row layout for every position and
 * leaves filling each row to the subclass's bind. Insertion keeps the list ordered by compare, and
 * binding casts each item through the given class. clear, add and addAll only change the list and
 * none of them notifies RecyclerView, so callers must signal changes themselves.
 */
package com.valrorio.appviewer.utils.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows of one layout, kept in the order given by {@link #compare}: each row goes after
 * the rows it does not sort before, so rows that compare equal (the default) keep the order they
 * were added in. Subclasses fill a row in {@link #bind}.
 */
public abstract class BaseSectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<T> items = new ArrayList<>();
    private final Class<T> itemClass;
    @LayoutRes
    private final int rowLayout;

    public BaseSectionAdapter(Class<T> itemClass, @LayoutRes int rowLayout) {
        this.itemClass = itemClass;
        this.rowLayout = rowLayout;
    }

    public void clear() {
        items.clear();
    }

    public void add(T item) {
        int index = items.size();
        // This is one insertion-sort step that walks back from the end past rows sorting after the
        // new one. For example, with keys 1,3,5, adding 4 stops at index 2 and gives 1,3,4,5, and
        // an equal key lands after the existing equal rows.
        while (index > 0 && compare(item, items.get(index - 1)) < 0) {
            index--;
        }
        items.add(index, item);
    }

    public void addAll(List<T> newItems) {
        if (newItems != null) {
            for (T item : newItems) {
                add(item);
            }
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Row order; 0 keeps the order of adding.
     */
    public int compare(T lhs, T rhs) {
        return 0;
    }

    protected abstract void bind(View view, T item);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough, and rows
        // are reached through itemView.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView, itemClass.cast(items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
