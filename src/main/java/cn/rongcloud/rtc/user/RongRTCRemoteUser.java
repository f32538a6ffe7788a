package cn.rongcloud.rtc.user;

import android.text.TextUtils;

import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the input streams of one remote user. Two streams count as the same when both their media
 * type and their media id match.
 */
public class RongRTCRemoteUser extends RongRTCUser {
    private static final String TAG = "RongRTCRemoteUser";
    private List<RongRTCAVInputStream> remoteAVStreams = new ArrayList<>();

    public RongRTCRemoteUser(String userId, String userName) {
        super(userId, userName);
    }

    public RongRTCRemoteUser(String uId, String userName, List<RongRTCAVInputStream> remoteAVStreams) {
        super(uId, userName);
        // The list is stored by reference, so later adds and removes also change the caller's
        // list.
        this.remoteAVStreams = remoteAVStreams;
    }

    public void addAVStream(RongRTCAVInputStream avStream) {
        if (!containsAVInputStream(avStream)) {
            // A stream whose type and media id are already present is not added, so repeated
            // parsing or adding leaves a single entry.
            remoteAVStreams.add(avStream);
        }
    }

    public void removeAVStream(RongRTCAVInputStream avStream) {
        if (containsAVInputStream(avStream)) {
            remoteAVStreams.remove(avStream);
        }
    }

    public boolean containsAVInputStream(RongRTCAVInputStream avStream) {
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                // Both fields have to match. An audio stream and a video stream with the same
                // media id therefore count as different streams.
                if (stream.getMediaType() == avStream.getMediaType() && stream.getMediaId().equals(avStream.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void subscribeAvStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().subscribeResources(streams, callBack);
    }

    public void unSubscribeAVStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().unSubscribeResources(streams, callBack);
    }

    public void exchangeStreamToNormalStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToNormalStream, userId = " + getUserId());
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                // Every video stream is set to "1" and then the whole list is subscribed again,
                // audio streams included.
                stream.setSimulcast("1");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, callBack);
    }

    public void exchangeStreamToTinyStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToTinyStream, userId = " + getUserId());

        for (RongRTCAVInputStream stream : remoteAVStreams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                // Setting "2" restores the value each input stream starts with.
                stream.setSimulcast("2");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, callBack);
    }

    public List<RongRTCAVInputStream> getRemoteAVStreams() {
        return remoteAVStreams;
    }

    /**
     * 获取指定的输入流
     */
    public RongRTCAVInputStream getInputStream(String mediaUrl) {
        RongRTCAVInputStream targetStream = null;
        if (remoteAVStreams != null && !TextUtils.isEmpty(mediaUrl)) {
            for (RongRTCAVInputStream inputStream : remoteAVStreams) {
                // The loop has no break, so if two streams share a URL the last one wins. A null
                // or empty URL returns null.
                if (mediaUrl.equals(inputStream.getMediaUrl())) {
                    targetStream = inputStream;
                }
            }
        }
        return targetStream;
    }

    @Override
    public void release() {
        for (RongRTCAVInputStream avInputStream :
                remoteAVStreams) {
            // The streams are released but stay in the list. clearAVInputStreams empties it.
            avInputStream.release();
        }
    }

    public void clearAVInputStreams() {
        if (remoteAVStreams != null) {
            remoteAVStreams.clear();
        }
    }

    /**
     * userid 相同即视为相同
     */
    @Override
    public boolean equals(Object o) {
        // The base class equals is tried first. If it fails, another remote user with the same
        // user id (compared null-safely by TextUtils.equals) still counts as equal.
        boolean value = super.equals(o);
        if (!value) {
            if (o instanceof RongRTCRemoteUser) {
                RongRTCRemoteUser user = (RongRTCRemoteUser) o;
                value = TextUtils.equals(getUserId(), user.getUserId());
            }
        }
        return value;
    }

    /**
     * 解析资源信息
     *
     * @param userId  用户 ID
     * @param resJson 需要解析的资源JSOn
     */
    public static RongRTCRemoteUser parseRemoteUsers(String userId, String resJson) {
        // The user name is null. Null or empty JSON gives a user with no streams.
        RongRTCRemoteUser user = new RongRTCRemoteUser(userId, null);
        if (!TextUtils.isEmpty(resJson)) {
            try {
                JSONArray array = new JSONArray(resJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject streamObject = (JSONObject) array.get(i);
                    String msid = streamObject.getString("msid");
                    int mediaTypeVal = streamObject.getInt("mediaType");
                    String uri = streamObject.getString("uri");
                    // The media id is everything after the first underscore. For example "u1_cam"
                    // gives "cam", and "a_b_c" gives "b_c". With no underscore, indexOf returns
                    // -1, so the whole msid is kept.
                    String mediaId = msid.substring(msid.indexOf('_') + 1, msid.length());
                    ResourceState state = ResourceState.valueOf(streamObject.getInt("state"));
                    MediaType mediaType = MediaType.getMediaType(mediaTypeVal);
                    // APPLICATION 类型的资源不作为音视频流添加
                    if (mediaType != MediaType.APPLICATION) {
                        RongRTCAVInputStream inputStream = new RongRTCAVInputStream(msid, mediaType, uri, mediaId, userId, state);
                        user.addAVStream(inputStream);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends the loop, but streams parsed before it stay on the
                // returned user.
                e.printStackTrace();
            }
        }
        return user;
    }
}
