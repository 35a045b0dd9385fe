/*
 * A signing request: the action is fixed to methodSign, and message and signType are set before
 * sending and have no getters.
 */
package com.drataro.opensdk.simple.model;

public class Signature extends DappRequest {
    private String message;
    private String signType;

    public Signature() {
        super(SdkMethodNames.methodSign);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }
}
