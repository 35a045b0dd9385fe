/*
 * Keeps an in-memory string cache with two separate maps, one for values stored through the secure
 * methods and one for plain values, shared through a lazy singleton. Each key is suffixed with the
 * current chain name from ChainSettings before use, so the same key holds separate entries per
 * chain. For example, "eosio" becomes "eosioEOS" or "eosioBOS". Nothing is persisted.
 */
package com.drataro.opensdk.config2;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class KeyValueCache {
    private static KeyValueCache instance;

    public static KeyValueCache getInstance() {
        if (instance == null) {
            synchronized (KeyValueCache.class) {
                if (instance == null) {
                    instance = new KeyValueCache();
                }
            }
        }
        return instance;
    }

    private Map<String, String> plainValues = new HashMap<>();
    private Map<String, String> secureValues = new HashMap<>();

    /**
     * Returns "" for an empty key but null when the suffixed key was never stored.
     */
    public String getSecureValue(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        key += ChainSettings.getInstance().getChainName(context);
        return secureValues.get(key);
    }

    /**
     * Returns the previous value from HashMap.put, or null if there was none. An empty key returns
     * "" without storing anything.
     */
    public String putSecureValue(Context context, String key, String cacheValue) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        key += ChainSettings.getInstance().getChainName(context);
        return secureValues.put(key, cacheValue);
    }

    public String getPlainValue(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        key += ChainSettings.getInstance().getChainName(context);
        return plainValues.get(key);
    }

    /**
     * Null or empty values are stored as "", so getPlainValue returns "" for them rather than
     * null.
     */
    public void putValue(Context context, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        key += ChainSettings.getInstance().getChainName(context);
        plainValues.put(key, value);
    }

    /**
     * Removes only plain values; secure entries stay until they are overwritten.
     */
    public void removeValue(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        key += ChainSettings.getInstance().getChainName(context);
        plainValues.remove(key);
    }
}
