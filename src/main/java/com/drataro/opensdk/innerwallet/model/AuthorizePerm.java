/*
 * Each field name is a JSON key when the object is turned into JSON through Gson, as Json(Object)
 * does, so renaming a field changes what the wallet receives. blockchain, pluginUrl and
 * permExisted have setters but no getters. Gson reads fields directly, so they are still written
 * out.
 */
package com.drataro.opensdk.innerwallet.model;

import com.drataro.opensdk.simple.model.SdkMethodNames;

import java.util.List;

/**
 * A request to add a permission with its linked actions to an account; sent to the wallet as JSON.
 */
public class AuthorizePerm {
    /**
     * The action is fixed at construction and has no setter, so every serialised AuthorizePerm
     * names the same method under the key "action".
     */
    private final String action = SdkMethodNames.methodAuthorizePerm;
    private String account;
    private String perm;
    private List<LinkAction> actions;
    private boolean selectAll;
    private String actionId;
    private String publicKey;
    /**
     * This is a single string, unlike DappRequest's list of Blockchain objects.
     */
    private String blockchain;
    private String pluginUrl;
    private boolean permExisted;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPerm() {
        return perm;
    }

    public void setPerm(String perm) {
        this.perm = perm;
    }

    public List<LinkAction> getActions() {
        return actions;
    }

    public void setActions(List<LinkAction> actions) {
        this.actions = actions;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setBlockchain(String blockchain) {
        this.blockchain = blockchain;
    }

    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    public void setPermExisted(boolean permExisted) {
        this.permExisted = permExisted;
    }
}
