package com.drataro.opensdk.base;

/**
 * Each outcome carries JSON text, or "" where the SDK has nothing to add.
 */
public interface TPListener {
    void onSuccess(String data);

    void onError(String error);

    void onCancel(String cancel);
}
