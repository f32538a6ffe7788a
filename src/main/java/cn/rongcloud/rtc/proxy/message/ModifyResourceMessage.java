/*
 * IM message listing media resources whose state a user changed; encoding and decoding come from
 * ResourceListMessage, and getModifyResource returns that list itself, not a copy.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Resources whose state a user changed (mute, disable).
 */
@MessageTag("RCRTC:ModifyResource")
public class ModifyResourceMessage extends ResourceListMessage {

    public ModifyResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public ModifyResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getModifyResource() {
        return resources;
    }
}
