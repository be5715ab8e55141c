/*
 * Holds one backend answer as four plain fields with getters and setters. T fixes the payload
 * type. A new instance starts with errcode 0, now 0, and null strings and data.
 */
package com.example.tangping.request;

/**
 * One answer of the backend: {"errcode", "errMsg", "now" (seconds), "data"}.
 */
public class ApiResponse<T> {
    private int errcode;
    private String errMsg;
    private long now;
    private T data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public long getNow() {
        return now;
    }

    public void setNow(long now) {
        this.now = now;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
