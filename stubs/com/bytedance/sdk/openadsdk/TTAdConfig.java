// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt here:
// it serves one plain local ad so that every path of the app's splash flow runs. See README.md.
package com.bytedance.sdk.openadsdk;

/** What the app starts the SDK with; the stand-in keeps the app id and the privacy controller. */
public class TTAdConfig {
    private final String appId;
    private final TTCustomController customController;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        customController = builder.customController;
    }

    public String getAppId() {
        return appId;
    }

    public TTCustomController getCustomController() {
        return customController;
    }

    public static class Builder {
        private String appId;
        private TTCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /** Names the app on the ad network's side, which the stand-in does not have. */
        public Builder appName(String appName) {
            return this;
        }

        /** The stand-in is one network and mediates nothing. */
        public Builder useMediation(boolean useMediation) {
            return this;
        }

        /** The stand-in runs in the calling process only. */
        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        /** The stand-in writes no debug log. */
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder customController(TTCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
