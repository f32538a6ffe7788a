/*
 * Base data of a stream: the server-given media id and url, plus type, tag, owning user id and
 * resource state. Only type and media id decide equality and hashing. release clears just the
 * server-given fields.
 */
package cn.rongcloud.rtc.stream;

import java.util.Objects;

/**
 * Common part of local and remote streams. Two streams are equal when they have the same media
 * type and media id.
 */
public class RongRTCStream {
    private String mediaId;
    private MediaType mediaType;
    private String mediaUrl;
    private String tag;
    private String userId;
    /**
     * The full constructor overwrites this default with whatever it is passed, including null.
     */
    private ResourceState resourceState = ResourceState.NORMAL;

    public RongRTCStream() {
    }

    public RongRTCStream(String mediaId, MediaType mediaType) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
    }

    public RongRTCStream(String mediaId, MediaType mediaType, String mediaUrl, String tag, String userId,
                         ResourceState resourceState) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
        this.tag = tag;
        this.userId = userId;
        this.resourceState = resourceState;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUserId() {
        return userId;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    /**
     * Forgets what the server gave (media id and url). Type and tag stay, so the stream can be
     * published again.
     */
    public void release() {
        // After release the media id is null, so two released streams of the same type compare
        // equal and share a hash code.
        mediaId = null;
        mediaUrl = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RongRTCStream)) {
            return false;
        }
        RongRTCStream other = (RongRTCStream) o;
        // Url, tag, user and state are ignored. For example, two VIDEO streams with media id "m1"
        // but different tags are equal.
        return mediaType == other.mediaType && Objects.equals(mediaId, other.mediaId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. If mediaId or mediaType changes while
        // the stream is a key in a hash collection, its entry stays filed under the old hash.
        return Objects.hash(mediaType, mediaId);
    }
}
