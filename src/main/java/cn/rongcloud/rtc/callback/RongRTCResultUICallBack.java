/*
 * Posts a no-value outcome to CenterManager's ui handler; the caller returns at once and
 * subclasses handle the result in onUiSuccess or onUiFailed.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Result callback delivered on the main thread: onSuccess/onFailed may be called from any thread
 * and post onUiSuccess/onUiFailed to the ui handler.
 */
public abstract class RongRTCResultUICallBack {

    public void onSuccess() {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess();
            }
        });
    }

    /**
     * The error code is captured and handed to onUiFailed when the handler runs the post.
     */
    public void onFailed(final RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    public abstract void onUiSuccess();

    public abstract void onUiFailed(RTCErrorCode errorCode);
}
