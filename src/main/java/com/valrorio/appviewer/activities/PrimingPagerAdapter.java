package com.valrorio.appviewer.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.transguardgroup.portal.R;

import java.util.List;

/**
 * Feeds a ViewPager with one inflated page per PrimingItem, filling each page's image, title and
 * description from the item. The list passed in is kept as given, and getCount reads its size
 * directly. The pager matches pages to views by identity, because instantiateItem returns the
 * inflated view itself as the key.
 */
public class PrimingPagerAdapter extends PagerAdapter {

    private List<PrimingItem> pages;

    PrimingPagerAdapter(List<PrimingItem> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The view is inflated unattached and added to the container below, so the pager controls
        // when it is attached.
        View itemView = inflater.inflate(R.layout.activity_mobile_priming_items, container,
                false);

        PrimingItem item = pages.get(position);
        ImageView descriptiveImage = (ImageView) itemView.findViewById(R.id.descriptive_image);
        descriptiveImage.setImageResource(item.getImageResId());

        TextView permissionTitle = (TextView) itemView.findViewById(R.id.permission_title);
        permissionTitle.setText(item.getTitle());

        TextView permissionDescription = (TextView) itemView.findViewById(R.id.permission_description);
        permissionDescription.setText(item.getDescription());

        container.addView(itemView);

        // The view itself is the page key that isViewFromObject and destroyItem receive.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This relies on the page layout's root being a LinearLayout, because the key is the
        // inflated root view.
        LinearLayout view = (LinearLayout) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
