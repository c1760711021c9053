package com.pelmevex.android.service;

import java.io.InputStream;

/**
 * Reply of an API post: its Status and its Payload as a stream.
 */
public class ApiResponse {
    /**
     * This class never reads the payload stream; it only holds it.
     */
    private String status;
    private InputStream payload;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPayload(InputStream payload) {
        this.payload = payload;
    }
}
