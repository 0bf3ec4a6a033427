// Stand-in for Fetch 1.x (com.tonyodev.fetch) Request.
package com.tonyodev.fetch.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final String url;
    private final String filePath;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Request(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public Request addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
