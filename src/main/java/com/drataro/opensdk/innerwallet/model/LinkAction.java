/*
 * link is left out of equality, so looking up a linked action in a list or set finds the unlinked
 * entry with the same contract and action, and the other way round.
 */
package com.drataro.opensdk.innerwallet.model;

import android.text.TextUtils;

/**
 * A contract action; link tells whether it is linked to a permission. Two are equal when contract
 * and action are.
 */
public class LinkAction {
    private String contract;
    private String action;
    private boolean link;

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LinkAction)) {
            return false;
        }
        LinkAction other = (LinkAction) o;
        // TextUtils.equals counts two nulls as equal, so two actions with null contracts can still
        // match.
        return TextUtils.equals(contract, other.contract) && TextUtils.equals(action, other.action);
    }

    @Override
    public int hashCode() {
        // This is built from the same two fields equals compares, so equal objects give equal
        // hashes. For example, ("eosio.token", "transfer") hashes the string
        // "eosio.token::transfer", and null parts become "null".
        return (contract + "::" + action).hashCode();
    }
}
