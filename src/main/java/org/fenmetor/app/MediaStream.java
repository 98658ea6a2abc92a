package org.fenmetor.app;

import java.util.Map;

/** One downloadable stream: its URL, the request headers it needs, and what is known of it. */
public final class MediaStream {
    public final String url;
    public final Map<String, String> headers;
    public final Integer height;
    public final String ext;
    public final Long size;

    public MediaStream(String url, Map<String, String> headers, Integer height, String ext, Long size) {
        this.url = url;
        this.headers = headers;
        this.height = height;
        this.ext = ext;
        this.size = size;
    }
}
