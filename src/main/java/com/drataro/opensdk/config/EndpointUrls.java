package com.drataro.opensdk.config;

/**
 * The chain id of each net type; the page signs transactions for it.
 */
public class EndpointUrls {
    public static final String EOS_MAINNET_URL = "aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906";
    public static final String KYLIN_URL = "5fff1dae8dc8e2fc4d5b23b2c7665c97f9e9d8edf2b6485a86ba311c25639191";
    public static final String JUNGLE_URL = "e70aaab8997e1dfce58fbfac80cbbb8fecec7b99cf982a9444273cbc64c41473";
    public static final String BOS_MAINNET_URL = "d5a3d18fbb3c084e3b1f3fa98c21014b5f3db536cc15d08f9f6479517c6a3d86";
    public static final String BOS_TEST_URL = "33cc2426f1b258ef8c798c34c0360b31732ea27a2d7e35a65797850a86d1ba85";
}
