/*
 * Holds the SDK version string as a single public constant.
 */
package cn.rongcloud.rtc.utils;

public class BuildVersion {
    public static final String SDK_VERSION = "3.0.4";
}
