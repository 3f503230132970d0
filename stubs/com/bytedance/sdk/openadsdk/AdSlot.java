// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt here:
// it serves one plain local ad so that every path of the app's splash flow runs. See README.md.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String codeId;
    private final float expressViewAcceptedWidth;
    private final float expressViewAcceptedHeight;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        expressViewAcceptedWidth = builder.width;
        expressViewAcceptedHeight = builder.height;
    }

    public String getCodeId() {
        return codeId;
    }

    /** The size, in dp, that the ad is drawn at. */
    public float getExpressViewAcceptedWidth() {
        return expressViewAcceptedWidth;
    }

    public float getExpressViewAcceptedHeight() {
        return expressViewAcceptedHeight;
    }

    public static class Builder {
        private String codeId;
        private float width;
        private float height;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            width = widthDp;
            height = heightDp;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
