// Stand-in for the media engine's media constraints (no real media).
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value constraints. The stand-in keeps them and otherwise ignores them.
 */
public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }
}
