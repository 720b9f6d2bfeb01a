package com.velvinex.tongchengservice.model;

/** The server's reply envelope without its data: the result flag and the message to show. */
public class BaseResponse {
    private boolean result;
    private String message;

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
