/*
 * Gson-filled reply envelope with a code, a message and a typed result; the tests expect code 0 on
 * success.
 */
package com.project.diagsys.bean;

public class BaseResult<T> {
    private int code;
    private String message;
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
