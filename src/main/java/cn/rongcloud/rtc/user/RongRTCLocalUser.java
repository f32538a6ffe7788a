/*
 * The local participant in a room owns the list of local output streams it publishes and wraps the
 * room-scoped user attribute calls. The list starts with the capture singleton as default video
 * and a new audio stream, and release() releases every stream and then puts back just those two.
 * Publishing and unpublishing hand either the whole list or a one-element list to
 * RongRTCPubSubClient. The attribute methods pass roomId and the constant 2 to the IM client and
 * report any IM error code as RongRTCCodeIMError.
 */
package cn.rongcloud.rtc.user;

import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RongRTCLocalUser extends RongRTCUser {
    private static final String TAG = "RongRTCLocalUser";
    private String roomId;
    private RongRTCAVOutputStream defaultVideoStream;
    private RongRTCAVOutputStream defaultAudioStream;
    private List<RongRTCAVOutputStream> localAvStreams;

    public RongRTCLocalUser(String roomId, String userId, String userName) {
        super(userId, userName);
        this.roomId = roomId;
        localAvStreams = new ArrayList<>();
        // The capture singleton serves as the default video stream, so every local user built here
        // shares that one object. Its media type is forced to VIDEO below.
        defaultVideoStream = RongRTCCapture.getInstance();
        // The audio stream is new for each user and is tagged with CenterManager.RONG_TAG.
        defaultAudioStream = new RongRTCAVOutputStream(MediaType.AUDIO, CenterManager.RONG_TAG);
        defaultVideoStream.setMediaType(MediaType.VIDEO);
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
    }

    @Override
    public void release() {
        Log.i(TAG, "release()");
        // The defaults are released too and then added back, so after release() the list holds
        // exactly the two defaults, in the order video then audio.
        for (RongRTCAVOutputStream localStream : localAvStreams) {
            localStream.release();
        }
        localAvStreams.clear();
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
    }

    public List<RongRTCAVOutputStream> getLocalAvStreams() {
        return localAvStreams;
    }

    /**
     * A stream matches by media id rather than by identity. The argument's media id must not be
     * null, because equals is called on it.
     */
    public boolean contains(RongRTCAVOutputStream outputStream) {
        for (RongRTCAVOutputStream stream : localAvStreams) {
            String mId = stream.getMediaId();
            if (outputStream.getMediaId().equals(mId)) {
                return true;
            }
        }
        return false;
    }

    public void publishDefaultAVStream(RongRTCResultUICallBack callBack) {
        FinLog.v(TAG, "publishDefaultAVStream()");
        // This publishes the whole list, so any stream added earlier through publishAVStream, and
        // not unpublished since, is published again along with the defaults.
        RongRTCPubSubClient.getInstance().publishResource(localAvStreams, callBack);
    }

    public void unPublishDefaultAVStream(RongRTCResultUICallBack callBack) {
        FinLog.v(TAG, "unPublishDefaultAVStream()");
        // Every stream in the list is unpublished, the defaults included, but the list itself
        // stays unchanged.
        RongRTCPubSubClient.getInstance().unPublishResource(localAvStreams, callBack);
    }

    public void publishAVStream(RongRTCAVOutputStream outputStream, RongRTCResultUICallBack callBack) {
        // The defaults are skipped because the constructor and release() always keep them in the
        // list. Any other stream is appended once, however often it is published.
        if (outputStream != defaultAudioStream && outputStream != defaultVideoStream && indexOf(outputStream) < 0) {
            localAvStreams.add(outputStream);
        }
        // Only the given stream goes to the server, even though it was also appended to the list
        // above.
        List<RongRTCAVOutputStream> avList = new ArrayList<>();
        avList.add(outputStream);
        RongRTCPubSubClient.getInstance().publishResource(avList, callBack);
    }

    public void unPublishAVStream(RongRTCAVOutputStream outputStream, RongRTCResultUICallBack callBack) {
        // Any other stream than the defaults leaves the list, so publishDefaultAVStream does not
        // publish it again.
        int index = indexOf(outputStream);
        // The index is looked up by identity before the check, so a stream that was never added
        // leaves the list untouched but is still sent for unpublishing.
        if (outputStream != defaultAudioStream && outputStream != defaultVideoStream && index >= 0) {
            localAvStreams.remove(index);
        }
        List<RongRTCAVOutputStream> avList = new ArrayList<>();
        avList.add(outputStream);
        RongRTCPubSubClient.getInstance().unPublishResource(avList, callBack);
    }

    /**
     * Position of this very stream in the local list, or -1. Streams not published yet all have a
     * null media id, so equals does not tell them apart.
     */
    private int indexOf(RongRTCAVOutputStream outputStream) {
        for (int i = 0; i < localAvStreams.size(); i++) {
            if (localAvStreams.get(i) == outputStream) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 设置属性
     *
     * @param key      属性的 Key
     * @param value    属性的 Value
     * @param content  消息对象
     * @param callback 操作结果回调
     */
    public void setAttributeValue(final String key, final String value, MessageContent content, final RongRTCResultCallBack callback) {
        // Without content, both the object name and the content string stay null and go to the IM
        // client that way.
        String objectName = null;
        String contentAsString = null;
        if (content != null) {
            MessageTag messageTag = content.getClass().getAnnotation(MessageTag.class);
            // The object name is the value of the MessageTag annotation on the content's class.
            objectName = messageTag.value();
            // The encoded bytes become a String through the platform default charset.
            contentAsString = new String(content.encode());
        }
        RongIMClient.OperationCallback operationCallback = new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        // A null callback sends null to the IM client, so the wrapper above, which would call into
        // the callback, is never used.
        if (callback == null) {
            operationCallback = null;
        }
        // The constant 2 is the same one passed to the delete and get calls below.
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 2, key, value, objectName, contentAsString, operationCallback);
    }

    /**
     * 删除指定属性
     *
     * @param keys     属性的 Key 列表
     * @param content  消息对象
     * @param callback 操作结果回调
     */
    public void deleteAttributes(List<String> keys, MessageContent content, final RongRTCResultCallBack callback) {
        String objectName = null;
        String contentAsString = null;

        if (content != null) {
            MessageTag messageTag = content.getClass().getAnnotation(MessageTag.class);
            objectName = messageTag.value();
            contentAsString = new String(content.encode());
        }
        // The IM client takes a String array, so the keys are copied into one of the same size. An
        // empty list gives an empty array.
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);
        RongIMClient.OperationCallback operationCallback = new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };

        // The same null-callback rule as in setAttributeValue applies here.
        if (callback == null) {
            operationCallback = null;
        }

        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 2, keyArray, objectName, contentAsString, operationCallback);
    }

    /**
     * 获取指定属性
     *
     * @param keys     属性的 Key 列表
     * @param callback 会返回一个Map<String, String>的属性Map
     */
    public void getAttributes(List<String> keys, final RongRTCUsersResultCallBack<Map<String, String>> callback) {
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);

        IRongCallback.IRtcIODataCallback attrListCallback = new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> values) {
                // The map from the IM client is passed on as is.
                callback.onSuccess(values);
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 2, keyArray, attrListCallback);
    }

    public RongRTCAVOutputStream getDefaultVideoStream() {
        return defaultVideoStream;
    }

    public RongRTCAVOutputStream getDefaultAudioStream() {
        return defaultAudioStream;
    }
}
