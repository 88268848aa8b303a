package com.nortafen.sdk.residential.network.legacy.response;

/**
 * What a legacy request's connection gave: whether it succeeded, its JSON body (the error body on
 * failure) and the status codes. The setters return this, so they chain.
 */
public class KevoResponse<T> {
    private boolean success;
    private T payload;
    private int responseCode;
    private int responseSubCode;

    public boolean getSuccess() {
        return success;
    }

    public KevoResponse<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public T getPayload() {
        return payload;
    }

    public KevoResponse<T> setPayload(T payload) {
        this.payload = payload;
        return this;
    }

    /**
     * The HTTP status code, as setResponseCode recorded it.
     */
    public int getStatusCode() {
        return responseCode;
    }

    public KevoResponse<T> setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public KevoResponse<T> setResponseSubCode(int responseSubCode) {
        this.responseSubCode = responseSubCode;
        return this;
    }
}
