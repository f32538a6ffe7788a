/*
 * Base for IM messages that carry media resources: it turns the list into {"uris":[...]} bytes
 * using each MediaResourceInfo's JSON, and turns such bytes back into a list. Decoding is lenient
 * and keeps every entry that parses.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that carries a list of resources. JSON: {"uris":[MediaResourceInfo JSON...]}.
 */
abstract class ResourceListMessage extends MessageContent {
    private static final String TAG = "ResourceListMessage";
    private static final String KEY_URIS = "uris";
    protected List<MediaResourceInfo> resources;

    /**
     * Keeps the caller's list itself, so later changes to that list show up in encode().
     */
    ResourceListMessage(List<MediaResourceInfo> resources) {
        this.resources = resources;
    }

    /**
     * Reads what encode() wrote. An entry that cannot be read is skipped.
     */
    ResourceListMessage(byte[] data) {
        // Set before parsing, so malformed bytes leave an empty list, never null.
        resources = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray(KEY_URIS);
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Example: three entries with the second unreadable give a two-element list in
                    // their original order.
                    resources.add(new MediaResourceInfo(array.getJSONObject(i)));
                } catch (JSONException e) {
                    FinLog.e(TAG, "skipped resource: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONArray array = new JSONArray();
        // A null list encodes as {"uris":[]}, which decodes back to an empty list.
        if (resources != null) {
            for (MediaResourceInfo info : resources) {
                array.put(info.getJsonObject());
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_URIS, array);
        } catch (JSONException e) {
            FinLog.e(TAG, "encode failed: " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }
}
