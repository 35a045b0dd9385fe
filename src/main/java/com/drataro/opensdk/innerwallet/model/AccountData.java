/*
 * A mutable holder for one account. id, account, perm, key, pk and netType match the columns of
 * AccountDbHelper's table. actions, selectAll and permExisted have no column; they mirror the
 * fields of the same names in AuthorizePerm.
 */
package com.drataro.opensdk.innerwallet.model;

import com.drataro.opensdk.base.NetTypeEnum;

import java.util.List;

/**
 * A stored account: key is the public key, pk the private key (encrypted while a seed is set).
 */
public class AccountData {
    /**
     * This is the table's autoincrement key. It stays 0 until it is set.
     */
    private long id;
    private String account;
    private String perm;
    private String key;
    private String pk;
    /**
     * In the table this is an INTEGER column. NetTypeEnum.typeOfValue turns an unknown integer
     * into EOS_MAINNET.
     */
    private NetTypeEnum netType;
    /**
     * Stays null until set, and the list is kept as given, so later changes to the caller's list
     * show through here.
     */
    private List<LinkAction> actions;
    private boolean selectAll;
    private boolean permExisted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public NetTypeEnum getNetType() {
        return netType;
    }

    public void setNetType(NetTypeEnum netType) {
        this.netType = netType;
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

    public boolean isPermExisted() {
        return permExisted;
    }

    public void setPermExisted(boolean permExisted) {
        this.permExisted = permExisted;
    }
}
