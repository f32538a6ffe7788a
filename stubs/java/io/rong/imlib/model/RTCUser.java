// Stand-in for the IM library's RTC room member model, in memory; not the real library.
package io.rong.imlib.model;

import java.util.Map;

/**
 * A room member and its user-scope data.
 */
public class RTCUser {
    private final String uid;
    private final Map<String, String> data;

    public RTCUser(String uid, Map<String, String> data) {
        this.uid = uid;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RTCUser{uid=" + uid + ", data=" + data + "}";
    }
}
