/*
 * Receives a bridge call's outcome: a ret code, -1 on failure, and extra JSON.
 */
package com.drataro.opensdk.webview;

import com.drataro.opensdk.net.custom.Json;

public interface ResultCallback {
    void onResult(int ret, Json extra);
}
