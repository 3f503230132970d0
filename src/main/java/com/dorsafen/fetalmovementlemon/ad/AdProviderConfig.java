/*
 * Keeps the CSJ app ID and CSJ splash slot ID as constants in a class that cannot be instantiated.
 */
package com.dorsafen.fetalmovementlemon.ad;

public final class AdProviderConfig {
    public static final String CSJ_APP_ID = "YOUR_CSJ_APP_ID";
    public static final String CSJ_SPLASH_SLOT_ID = "YOUR_CSJ_SPLASH_SLOT_ID";

    private AdProviderConfig() {
    }
}
