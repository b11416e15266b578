/*
 * Holds a whole multipart body: the boundary string, the top-level headers and the ordered list of
 * BodyPartPayload parts. Each getter returns the stored field as it is.
 */
package com.github.scribejava.core.httpclient;

import java.util.List;
import java.util.Map;

/**
 * A simple container for Multipart payloads.
 */
@Deprecated
public class MultipartPayload {
    private String boundary;
    private Map<String, String> headers;
    private List<BodyPartPayload> bodyParts;

    public List<BodyPartPayload> getBodyParts() {
        return bodyParts;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBoundary() {
        return boundary;
    }
}
