/*
 * A transfer request fixed to methodTransfer. All six fields are strings set one by one, the
 * amount included, so the amount keeps whatever formatting the caller gives it. None of them has a
 * getter.
 */
package com.drataro.opensdk.simple.model;

public class Transfer extends DappRequest {
    private String from;
    private String to;
    private String contract;
    private String symbol;
    private String amount;
    private String memo;

    public Transfer() {
        super(SdkMethodNames.methodTransfer);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
