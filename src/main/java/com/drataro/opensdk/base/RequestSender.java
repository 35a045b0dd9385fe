package com.drataro.opensdk.base;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drataro.opensdk.net.custom.Json;

/**
 * The round trip to the wallet app. A request opens the wallet with its JSON; the wallet answers
 * with a broadcast to this receiver, declared in the manifest, which hands the answer to the
 * listener of the latest request.
 */
public class RequestSender extends BroadcastReceiver {
    public static final String ACTION_REQUEST = "com.drataro.opensdk.action.WALLET_REQUEST";
    public static final String ACTION_RESULT = "com.drataro.opensdk.action.WALLET_RESULT";
    /** The request's or the answer's JSON text. */
    public static final String EXTRA_PARAM = "param";
    /** The package the wallet answers to. */
    public static final String EXTRA_PACKAGE = "packageName";

    private static RequestSender instance;
    private static TPListener pendingListener;

    public static RequestSender getInstance() {
        if (instance == null) {
            synchronized (RequestSender.class) {
                if (instance == null) {
                    instance = new RequestSender();
                }
            }
        }
        return instance;
    }

    /**
     * A later request replaces the listener of one the wallet has not answered yet.
     */
    public void send(Context context, String request, TPListener listener) {
        Intent intent = new Intent(ACTION_REQUEST);
        intent.putExtra(EXTRA_PARAM, request);
        intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingListener = listener;
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            pendingListener = null;
            if (listener != null) {
                listener.onError(DrataRoSdk.buildErrorJson("wallet not installed").toString());
            }
        }
    }

    /**
     * "result" 1 is a success, 0 a cancel, anything else an error.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String answer = intent.getStringExtra(EXTRA_PARAM);
        TPListener listener = pendingListener;
        pendingListener = null;
        if (answer == null || listener == null) {
            return;
        }
        int result = new Json(answer).getInt("result", -1);
        if (result == 1) {
            listener.onSuccess(answer);
        } else if (result == 0) {
            listener.onCancel(answer);
        } else {
            listener.onError(answer);
        }
    }
}
