/*
 * Each subclass fixes action through the protected constructor. The dapp name, icon, action id and
 * chains are set afterwards, and only action and actionId can be read back.
 */
package com.drataro.opensdk.simple.model;

import java.util.List;

/**
 * What every request to the wallet carries: its action name from SdkMethodNames and the dapp's
 * fields.
 */
public abstract class DappRequest {
    private String action;
    private String dappName;
    private String dappIcon;
    private String actionId;
    /**
     * Stays null until setBlockchains is called.
     */
    private List<Blockchain> blockchains;

    protected DappRequest(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * This replaces the action name that the subclass constructor fixed.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setDappName(String dappName) {
        this.dappName = dappName;
    }

    public void setDappIcon(String dappIcon) {
        this.dappIcon = dappIcon;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setBlockchains(List<Blockchain> blockchains) {
        this.blockchains = blockchains;
    }
}
