/*
 * Keeps one shared instance that reports whether the device has an active network and passes
 * connectivity changes to registered listeners. A broadcast receiver calls updateNetworkInfo for
 * each change. Listeners register and unregister themselves, and the list is copied under its lock
 * so callbacks run without holding it.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnenia.ddpsl.SecureLifecycleApp;

import java.util.ArrayList;

public class NetworkManager {
    private static NetworkManager NetworkManager_instance = null;
    private Context mContext;

    private NetworkManager(Context context) {
        this.mContext = context;
    }

    /**
     * Guarded by its own monitor; register refuses a listener already in the list.
     */
    final ArrayList<NetworkListener> mCallbacks = new ArrayList<>();
    public interface NetworkListener {
        public void onConnectivityChanged(boolean isConnected);
    }

    public Context getContext() {
        // A missing context is replaced by the application context on first use.
        if (mContext == null) {
            mContext = SecureLifecycleApp.getAppContext();
        }
        return mContext;
    }
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A null context falls back to SLAppState.getContext(). Every call replaces the stored
     * context, so the application context of the most recent caller's context is the one used.
     */
    public static NetworkManager getInstance(Context context) {
        if (context == null) {
            context = SLAppState.getContext();
        } else {
            context = context.getApplicationContext();
        }
        if (NetworkManager_instance == null) {
            NetworkManager_instance = new NetworkManager(context);
        } else {
            NetworkManager_instance.setContext(context);
        }
        return NetworkManager_instance;
    }

    public boolean isConnected() {
        // A network that is still connecting also counts as connected.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public void updateNetworkInfo() {

        NetworkListener[] callbacks;
        synchronized (mCallbacks) {
            // Copying to an array lets a listener register or unregister during its callback
            // without changing the list being iterated.
            callbacks = new NetworkListener[mCallbacks.size()];
            mCallbacks.toArray(callbacks);
        }

        for (NetworkListener c : callbacks) {
            c.onConnectivityChanged(isConnected());
        }
    }

    public void registerNetworkListener(NetworkListener callback) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback) == false) {
                mCallbacks.add(callback);
            }
        }
    }

    public void UnRegisterNetworkListener(NetworkListener callback) {
        synchronized (mCallbacks) {
            // A null listener is ignored; removing one that was never registered changes nothing.
            if (callback != null) {
                mCallbacks.remove(callback);
            }
        }
    }

}
