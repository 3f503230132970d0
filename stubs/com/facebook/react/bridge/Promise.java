// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.bridge;

/**
 * The answer a native module method owes JS. With no JS engine, it keeps the first value or error
 * code it was settled with, for JS's part to read.
 */
public class Promise {
    private boolean settled;
    private Object value;
    private String errorCode;

    public void resolve(Object value) {
        if (settled) return;
        settled = true;
        this.value = value;
    }

    public void reject(String code, String message) {
        if (settled) return;
        settled = true;
        errorCode = code;
    }

    public void reject(String code, Throwable error) {
        reject(code, error == null ? null : error.getMessage());
    }

    public Object getValue() {
        return value;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
