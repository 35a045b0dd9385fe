/*
 * Holds the string keys under which configuration values are stored. ChainSettings reads and
 * writes the node URL, plugin URL, package name and selected chain through PreferenceUtils under
 * these names.
 */
package com.drataro.opensdk.config;

/**
 * 用来保存各种config数据的key值的类
 */
public class ConfigKeys {
    public static final String CONFIG_FILE = "config";
    public static final String CONFIG_PREFS = "config";
    public static final String ACCOUNT_KEY = "accountKey";
    public static final String PLUGIN_URL = "pluginUrl";
    public static final String NODE_URL = "nodeUrl";
    public static final String PACKAGE_NAME = "packageName";
    public static final String BLOCK_CHAIN = "blockChain";
    public static final String SEED = "seed";
}
