/*
 * Message listing the media resources a user stopped publishing. It is built from a resource list
 * when sent and from raw bytes when received, and both are handed to the list superclass.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Resources a user stopped publishing.
 */
@MessageTag("RCRTC:UnpublishResource")
public class UnPublishResourceMessage extends ResourceListMessage {

    public UnPublishResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public UnPublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getUnPublishResource() {
        return resources;
    }
}
