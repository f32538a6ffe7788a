// Stand-in for the media engine's ICE candidate (no real media, no ICE).
package cn.rongcloud.rtc.core;

/**
 * Only used as a type; the stand-in gathers no candidates.
 */
public class IceCandidate {
}
