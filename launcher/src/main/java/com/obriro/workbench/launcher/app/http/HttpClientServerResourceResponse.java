package com.obriro.workbench.launcher.app.http;

import aQute.bnd.annotation.ProviderType;

/**
 * Status code and body of a response read by {@link HttpClientServerResourceReader}.
 */
@ProviderType
public class HttpClientServerResourceResponse {

    private final int statusCode;
    /**
     * The array is stored and returned as the same reference, so a change made through getContent
     * is seen by every holder of this response.
     */
    private final byte[] content;

    public HttpClientServerResourceResponse(int statusCode, byte[] content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    /**
     * @return true for a 2xx status code
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * @return the response body, empty when the response had none
     */
    public byte[] getContent() {
        return content;
    }
}
