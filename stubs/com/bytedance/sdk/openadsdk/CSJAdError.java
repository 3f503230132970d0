// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt here:
// it serves one plain local ad so that every path of the app's splash flow runs. See README.md.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
