/*
 * IM message reporting room membership changes. The byte[] constructor parses the JSON into
 * UserState entries, and encode() writes them back in list order. There is no list constructor, so
 * entries come only from decoding or from changing the list that getUserStates() returns.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users joining, leaving or going offline in a room. JSON: {"users":[{"userId":..., "state":0|1|2}]}
 * (JOIN 0, LEFT 1, OFFLINE 2).
 */
@MessageTag("RCRTC:RoomUserState")
public class RoomUserStateMessage extends MessageContent {
    private static final String TAG = "RoomUserStateMessage";
    private static final String KEY_USERS = "users";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_STATE = "state";
    /**
     * Initialised before the constructor body runs, so a failed decode still leaves an empty list.
     */
    private List<UserState> userStates = new ArrayList<>();

    /**
     * Reads what encode() writes. An entry without a known state is skipped.
     */
    public RoomUserStateMessage(byte[] data) {
        try {
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray(KEY_USERS);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject user = array.getJSONObject(i);
                    // A missing or non-numeric state throws JSONException and skips only this
                    // entry.
                    UserState.State state = UserState.State.valueOf(user.getInt(KEY_STATE));
                    if (state != null) {
                        // A missing userId also throws here, after the state was read, so the
                        // entry is skipped.
                        userStates.add(new UserState(user.getString(KEY_USER_ID), state));
                    }
                } catch (JSONException e) {
                    FinLog.e(TAG, "skipped user: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (UserState userState : userStates) {
                JSONObject user = new JSONObject();
                user.put(KEY_USER_ID, userState.getUserId());
                // The state's numeric value is written as is; decoding maps it back through
                // State.valueOf.
                user.put(KEY_STATE, userState.getState().getValue());
                array.put(user);
            }
            jsonObject.put(KEY_USERS, array);
        } catch (JSONException e) {
            FinLog.e(TAG, "encode failed: " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The live list, not a copy: adding to it changes what encode() writes.
     */
    public List<UserState> getUserStates() {
        return userStates;
    }
}
