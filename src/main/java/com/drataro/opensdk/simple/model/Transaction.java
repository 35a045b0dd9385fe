/*
 * A push-transaction request that adds a permission name and the linked actions to the DappRequest
 * fields. txData has a setter only, while actions, perm and linkActions can also be read back.
 */
package com.drataro.opensdk.simple.model;

import com.drataro.opensdk.innerwallet.model.LinkAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A contract call: txData for the wallet's chains, or actions, the JSON text of EOS actions.
 */
public class Transaction extends DappRequest {
    private String txData;
    /**
     * This is the JSON text of the actions, kept as a string and not parsed here.
     */
    private String actions;
    private String perm;
    /**
     * Starts as an empty list rather than null. setLinkActions can still replace it with null.
     */
    private List<LinkAction> linkActions = new ArrayList<>();

    public Transaction() {
        super(SdkMethodNames.methodPushTransaction);
    }

    public void setTxData(String txData) {
        this.txData = txData;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getPerm() {
        return perm;
    }

    public void setPerm(String perm) {
        this.perm = perm;
    }

    public List<LinkAction> getLinkActions() {
        return linkActions;
    }

    public void setLinkActions(List<LinkAction> linkActions) {
        this.linkActions = linkActions;
    }
}
