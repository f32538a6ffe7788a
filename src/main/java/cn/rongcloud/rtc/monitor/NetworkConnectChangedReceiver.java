/*
 * Reacts to connectivity broadcasts by reading the active network from ConnectivityManager. When
 * that network is both available and connected, it classifies it as Wi-Fi or mobile and passes the
 * state to the publish/subscribe client. Broadcasts with no action, or with no usable network, are
 * ignored without notifying anyone.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

/**
 * 网络变化广播接收者
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private String TAG = "NetworkConnectChangedReceiver";
    /**
     * Keeps its last value between broadcasts, so a connected network of any other type re-sends
     * the previous state.
     */
    private NetState state = NetState.NONE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A failure to query the network is logged and then treated like having no network.
        try {
            RLog.d(TAG, "intent : " + intent.toString());
            networkInfo = manager.getActiveNetworkInfo();
            RLog.d(TAG, "network : "
                    + (networkInfo != null ? networkInfo.isAvailable() + " " + networkInfo.isConnected() : "null"));
        } catch (Exception e) {
            RLog.e(TAG, "getActiveNetworkInfo Exception", e);
        }
        // Both flags are required, so a network that is available but still connecting stops here.
        boolean available = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        if (!available) {
            FinLog.v(TAG, "network unAvailable");
            return;
        }
        FinLog.v(TAG, "networkInfo = " + networkInfo);
        if (networkInfo == null) {
            state = NetState.NONE;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            state = NetState.WIFI;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            state = NetState.MOBILE;
        }
        RongRTCPubSubClient.getInstance().onNetStateChanged(state);
    }
}
