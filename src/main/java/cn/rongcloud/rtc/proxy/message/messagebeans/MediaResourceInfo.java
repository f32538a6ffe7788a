/*
 * Converts one media resource between JSON and an object. The JSON constructor reads what
 * getJsonObject writes, and the stream constructor copies a local output stream's fields. Media
 * type and state travel as int codes through the MediaType and ResourceState lookups.
 * resourceState starts as NORMAL, and after construction only setResourceState changes it.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One published resource as the server and the room data describe it. JSON keys: msid,
 * mediaType (int), uri, tag, state (int).
 */
public class MediaResourceInfo {
    private static final String TAG = "MediaResourceInfo";
    private static final String KEY_MSID = "msid";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_URI = "uri";
    private static final String KEY_TAG = "tag";
    private static final String KEY_STATE = "state";

    private String streamId;
    private MediaType type;
    private String uri;
    private String tag;
    /**
     * Both constructors keep this default when their source gives no usable state.
     */
    private ResourceState resourceState = ResourceState.NORMAL;

    /**
     * Reads the JSON written by getJsonObject. msid and mediaType are required; a missing state is
     * NORMAL; a missing tag is the msid after its first '_'.
     */
    public MediaResourceInfo(JSONObject jsonObject) throws JSONException {
        // get() throws when msid is missing; a JSON null msid (a never-published stream) is null.
        jsonObject.get(KEY_MSID);
        streamId = getNullableString(jsonObject, KEY_MSID);
        // getInt throws when mediaType is missing or not numeric. An unknown code does not throw;
        // it gives a null type.
        type = MediaType.getMediaType(jsonObject.getInt(KEY_MEDIA_TYPE));
        uri = getNullableString(jsonObject, KEY_URI);
        tag = getNullableString(jsonObject, KEY_TAG);
        if (tag == null && streamId != null) {
            // For example, msid "u1_video" with no tag gives tag "video", and "a_b_c" gives "b_c".
            // An msid without '_' has indexOf -1, so the whole msid becomes the tag.
            tag = streamId.substring(streamId.indexOf('_') + 1);
        }
        if (!jsonObject.isNull(KEY_STATE)) {
            // An unknown code gives null here, and the check below then leaves NORMAL in place.
            ResourceState state = ResourceState.valueOf(jsonObject.getInt(KEY_STATE));
            if (state != null) {
                resourceState = state;
            }
        }
    }

    /**
     * Describes a local stream: media id, type, url, tag and state.
     */
    public MediaResourceInfo(RongRTCAVOutputStream outputStream) {
        streamId = outputStream.getMediaId();
        type = outputStream.getMediaType();
        uri = outputStream.getMediaUrl();
        tag = outputStream.getTag();
        // A null stream state keeps NORMAL, so this constructor never leaves resourceState null.
        if (outputStream.getResourceState() != null) {
            resourceState = outputStream.getResourceState();
        }
    }

    public MediaType getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getUri() {
        return uri;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    /**
     * Writes all five keys; a missing value is written as JSON null.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_MSID, orNull(streamId));
            // The type goes out as its int code, e.g. VIDEO as 1.
            jsonObject.put(KEY_MEDIA_TYPE, type == null ? JSONObject.NULL : type.getValue());
            jsonObject.put(KEY_URI, orNull(uri));
            jsonObject.put(KEY_TAG, orNull(tag));
            // A null state is written as NORMAL's code 0, so this key is never JSON null.
            jsonObject.put(KEY_STATE, resourceState == null ? ResourceState.NORMAL.getValue() : resourceState.getValue());
        } catch (JSONException e) {
            // The error is only logged, and the keys put before the failure are still returned.
            FinLog.e(TAG, "getJsonObject() " + e.getMessage());
        }
        return jsonObject;
    }

    private static String getNullableString(JSONObject jsonObject, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null value, so both read back as
        // Java null.
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    private static Object orNull(String value) {
        // Returns JSONObject.NULL so the key is still written; put with a Java null value would
        // remove the key instead.
        return value == null ? JSONObject.NULL : value;
    }
}
