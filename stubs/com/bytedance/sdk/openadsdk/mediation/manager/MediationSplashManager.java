// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt here:
// it serves one plain local ad so that every path of the app's splash flow runs. See README.md.
package com.bytedance.sdk.openadsdk.mediation.manager;

/** Mediation facts about one splash ad. */
public class MediationSplashManager {
    /** The stand-in holds no auction, so no shown ad has a price: always null. */
    public MediationAdEcpmInfo getShowEcpm() {
        return null;
    }
}
