/*
 * Holds what HttpClient needs for one call, assembled through the chained Builder and read back by
 * package-level getters; the method defaults to GET and headers keep the order they were added.
 */
package cn.rongcloud.rtc.media.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request for HttpClient: url, method, headers and a text body.
 */
public class Request {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The builder's map is shared, not copied, so headers added to the builder after build()
        // also appear on requests it already built.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    String getUrl() {
        return url;
    }

    String getMethod() {
        return method;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Passed unchecked to HttpURLConnection.setRequestMethod, which rejects an unknown method
         * with a ProtocolException when the request runs; that reaches onError.
         */
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Adds a header. A header with a null value is left out.
         */
        public Builder header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
