// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.bridge;

import android.os.Bundle;

/** Makes the maps and arrays that native code hands to JS. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    /** Copies a Bundle; nested Bundles become maps, and numbers doubles. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                value = fromBundle((Bundle) value);
            } else if (value instanceof Number) {
                value = ((Number) value).doubleValue();
            }
            map.put(key, value);
        }
        return map;
    }
}
