/*
 * Keeps process-wide settings for the selected chain in a lazily created singleton. The node URL,
 * plugin URL, package name and selected net type live in preferences through PreferenceUtils under
 * ConfigKeys names. The seed is held only in memory and stays null until setSeed runs. getChainId,
 * getChainName and getEndpointUrl each derive their answer from the stored net type, which
 * AccountDatabase and KeyValueCache consult on every relevant call.
 */
package com.drataro.opensdk.config2;

import android.content.Context;
import android.text.TextUtils;

import com.drataro.opensdk.base.NetTypeEnum;
import com.drataro.opensdk.config.ConfigKeys;
import com.drataro.opensdk.config.EndpointUrls;
import com.drataro.opensdk.utils.PreferenceUtils;

public class ChainSettings {
    private static ChainSettings instance;

    /**
     * Created on the first call and shared by every later caller.
     */
    public static ChainSettings getInstance() {
        if (instance == null) {
            synchronized (ChainSettings.class) {
                if (instance == null) {
                    instance = new ChainSettings();
                }
            }
        }
        return instance;
    }

    public String getNodeUrl(Context context) {
        return (String) PreferenceUtils.getPreference(context, ConfigKeys.NODE_URL, "");
    }

    /**
     * Null or empty input is stored as "", so a cleared URL reads back as "" rather than as a
     * missing value.
     */
    public void setNodeUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        PreferenceUtils.putPreference(context, ConfigKeys.NODE_URL, url);
    }

    /**
     * Reads the stored int (0 when never set) and maps it through NetTypeEnum.typeOfValue;
     * setBlockChain stores the value this reads back.
     */
    public NetTypeEnum getNetType(Context context) {
        Integer chain = (Integer) PreferenceUtils.getPreference(context, ConfigKeys.BLOCK_CHAIN, 0);
        return NetTypeEnum.typeOfValue(chain);
    }

    public void setBlockChain(Context context, NetTypeEnum netTypeEnum) {
        PreferenceUtils.putPreference(context, ConfigKeys.BLOCK_CHAIN, netTypeEnum.getValue());
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    /**
     * Never persisted, so after a process restart it is null again until setSeed is called, and
     * AccountDatabase refuses key writes while it is null.
     */
    private String seed = null;

    public String getSeed() {
        return seed;
    }

    public String getPackageName(Context context, String packageName) {
        return (String) PreferenceUtils.getPreference(context, ConfigKeys.PACKAGE_NAME, "");
    }

    /**
     * Null or empty names are ignored, which keeps whatever was stored before.
     */
    public void setPackageName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        PreferenceUtils.putPreference(context, ConfigKeys.PACKAGE_NAME, packageName);
    }

    public String getPluginUrl(Context context) {
        String pluginUrl = (String) PreferenceUtils.getPreference(context, ConfigKeys.PLUGIN_URL, "");
        if (TextUtils.isEmpty(pluginUrl)) {
            pluginUrl = "";
        }
        return pluginUrl;
    }

    public void setPluginUrl(Context context, String pluginUrl) {
        if (TextUtils.isEmpty(pluginUrl)) {
            pluginUrl = "";
        }
        PreferenceUtils.putPreference(context, ConfigKeys.PLUGIN_URL, pluginUrl);
    }

    /**
     * EOS mainnet, Kylin and Jungle map to 4, while BOS mainnet and BOS test map to 6. Any other
     * net type falls back to 4, matching the "EOS" fallback of getChainName.
     */
    public int getChainId(Context context) {
        NetTypeEnum netType = getNetType(context);
        switch (netType) {
            case EOS_MAINNET:
            case KYLIN:
            case JUNGLE: {
                return 4;
            }
            case BOS_MAINNET:
            case BOS_TEST: {
                return 6;
            }
            default: {
                return 4;
            }
        }
    }

    /**
     * Uses the same grouping as getChainId. KeyValueCache appends this name, "EOS" or "BOS", to
     * each of its keys.
     */
    public String getChainName(Context context) {
        NetTypeEnum netType = getNetType(context);
        switch (netType) {
            case EOS_MAINNET:
            case KYLIN:
            case JUNGLE: {
                return "EOS";
            }
            case BOS_MAINNET:
            case BOS_TEST: {
                return "BOS";
            }
            default: {
                return "EOS";
            }
        }
    }

    /**
     * Each listed net type has its own endpoint constant, and any other type falls back to the EOS
     * mainnet URL.
     */
    public String getEndpointUrl(Context context) {
        NetTypeEnum netType = getNetType(context);
        switch (netType) {
            case EOS_MAINNET: {
                return EndpointUrls.EOS_MAINNET_URL;
            }
            case KYLIN: {
                return EndpointUrls.KYLIN_URL;
            }
            case JUNGLE: {
                return EndpointUrls.JUNGLE_URL;
            }
            case BOS_MAINNET: {
                return EndpointUrls.BOS_MAINNET_URL;
            }
            case BOS_TEST: {
                return EndpointUrls.BOS_TEST_URL;
            }
            default: {
                return EndpointUrls.EOS_MAINNET_URL;
            }
        }
    }

}
