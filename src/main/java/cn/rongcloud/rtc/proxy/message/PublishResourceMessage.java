/*
 * IM message listing the resources a user published, in ResourceListMessage's JSON form; the list
 * comes from the sender or is rebuilt from received bytes.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Resources a user published.
 */
@MessageTag("RCRTC:PublishResource")
public class PublishResourceMessage extends ResourceListMessage {

    public PublishResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public PublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getPublishResource() {
        return resources;
    }
}
