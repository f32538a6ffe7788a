/*
 * Network kinds: none, Wi-Fi or mobile.
 */
package cn.rongcloud.rtc.media;

/**
 * Kind of network the device is on.
 */
public enum NetState {
    NONE,
    WIFI,
    MOBILE
}
