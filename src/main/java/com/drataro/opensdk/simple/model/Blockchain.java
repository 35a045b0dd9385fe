package com.drataro.opensdk.simple.model;

/**
 * A chain a request is for, such as ("ethereum", "1").
 */
public class Blockchain {
    private String network;
    private String chainId;

    public Blockchain(String network, String chainId) {
        this.network = network;
        this.chainId = chainId;
    }
}
