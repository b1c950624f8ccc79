/*
 * Generic reply wrapper whose data is typed by T. Callers check status before trusting data, and
 * the screens here show message whether or not the request succeeded.
 */
package com.seltalia.wisdomclean.mvp.model;

/**
 * The backend's reply envelope: status 200 is success, 401 an unknown session.
 */
public class BaseResponse<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
