/*
 * Only getters are shown, and the two lists start empty rather than null, so callers can iterate
 * over keys and linked actions even when none were filled in.
 */
package com.drataro.opensdk.innerwallet.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One permission of an account, as the chain node's permission list gives it.
 */
public class Permission {
    private String permName;
    /**
     * A fresh RequiredAuth means getRequiredAuth().getKeys() can be called without a null check.
     */
    private RequiredAuth requiredAuth = new RequiredAuth();
    private List<LinkAction> linkActions = new ArrayList<>();

    public String getPermName() {
        return permName;
    }

    public RequiredAuth getRequiredAuth() {
        return requiredAuth;
    }

    public List<LinkAction> getLinkActions() {
        return linkActions;
    }

    public static class RequiredAuth {
        private List<Key> keys = new ArrayList<>();

        public List<Key> getKeys() {
            return keys;
        }
    }

    public static class Key {
        private String key;

        public String getKey() {
            return key;
        }
    }
}
