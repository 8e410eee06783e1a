/*
 * Reports whether an active network is connected, and lets a caller attach a connectivity callback
 * to a Context through a BroadcastReceiver kept in a static map keyed by that Context. Registering
 * always unregisters the previous receiver for the same Context first, and unregistering removes
 * the map entry before detaching the receiver.
 */
package com.valrorio.appviewer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Network state: a check, and one connectivity listener per context (registering again replaces
 * it; a null listener only watches).
 */
public class ConnectivityUtils {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    private static final Map<Context, BroadcastReceiver> receivers = new WeakHashMap<>();

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No connectivity service and no active network both count as disconnected.
        return info != null && info.isConnected();
    }

    public static void registerConnectivityListener(final Context context, final ConnectivityListener listener) {
        unregisterConnectivityListener(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (listener != null) {
                    // The state is checked again on each broadcast through the registering
                    // Context, not the one passed to onReceive.
                    listener.onConnectivityChanged(isNetworkConnected(context));
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver is stored only after registering, so a failing registerReceiver leaves no
        // entry behind.
        receivers.put(context, receiver);
    }

    public static void unregisterConnectivityListener(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
        }
    }
}
