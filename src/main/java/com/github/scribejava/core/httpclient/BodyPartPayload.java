/*
 * Holds one part of a multipart body, its raw payload bytes and its headers, each read back
 * through a getter.
 */
package com.github.scribejava.core.httpclient;

import java.util.Map;

/**
 * A simple container for multipart parts.
 */
@Deprecated
public class BodyPartPayload {
    private byte[] payload;
    private Map<String, String> headers;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }
}
