/*
 * The public methods each pick a path and a body, and nodeCall or getPermission adds the base URL,
 * which is read from ChainSettings on every call, so a changed node takes effect from the next
 * call. call wraps the blocking post so that nothing is sent until someone subscribes. post writes
 * the body, reads the answer with read and turns any status outside 2xx into an IOException.
 * getRefBlockInfo is the one call that reshapes an answer: it maps getInfo's result by adding a
 * field to it.
 */
package com.drataro.opensdk.chain.rpc;

import android.content.Context;

import com.drataro.opensdk.config2.ChainSettings;
import com.drataro.opensdk.net.custom.Json;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The chain node's HTTP API: JSON posted to the node URL of ChainSettings, the permission list to
 * its plugin URL. Each call runs on an I/O thread and answers on the main thread; a node that
 * answers with an error, or cannot be reached, fails the Observable.
 */
public class ChainRpc {
    private static final String GET_INFO = "/v1/chain/get_info";
    private static final String GET_BLOCK = "/v1/chain/get_block";
    private static final String GET_ABI = "/v1/chain/get_abi";
    private static final String PUSH_TRANSACTION = "/v1/chain/push_transaction";
    private static final String GET_PERMISSION = "/v1/info/get_permission";

    public static Observable<Json> getInfo(Context context) {
        return nodeCall(context, GET_INFO, "{}");
    }

    public static Observable<Json> getBlock(Context context, long blockNum) {
        Json params = new Json("{}");
        // The block number goes out as a JSON number under the key the node reads, for example
        // {"block_num_or_id":42}.
        params.putLong("block_num_or_id", blockNum);
        return nodeCall(context, GET_BLOCK, params.toString());
    }

    public static Observable<Json> getAbi(Context context, String account) {
        Json params = new Json("{}");
        params.putString("account_name", account);
        return nodeCall(context, GET_ABI, params.toString());
    }

    public static Observable<Json> pushTransaction(Context context, String signedTransaction) {
        // The signed transaction is posted exactly as given, so the caller must pass the complete
        // JSON body.
        return nodeCall(context, PUSH_TRANSACTION, signedTransaction);
    }

    public static Observable<Json> getPermission(Context context, String params) {
        // Unlike the other calls, this one posts to the plugin URL, and the caller's params text
        // is the whole body.
        return call(ChainSettings.getInstance().getPluginUrl(context) + GET_PERMISSION, params);
    }

    /**
     * The chain info with ref_block_prefix added: the reference block is the last irreversible one,
     * and its prefix is the 32-bit little-endian word at bytes 8 to 11 of its id.
     */
    public static Observable<Json> getRefBlockInfo(Context context) {
        // Bytes 8 to 11 of the id are hex characters 16 to 23. The loop starts at i = 3, which is
        // byte 11, so the last byte ends up in the high bits. If those characters are "01020304",
        // the loop takes "04", "03", "02" and then "01", which gives 0x04030201. A long holds the
        // value, so it stays positive even when the top bit is set.
        return getInfo(context).map(info -> {
            // A missing id gives "", and then substring throws; map turns that exception into an
            // error of the Observable.
            String id = info.getString("last_irreversible_block_id", "");
            long prefix = 0;
            for (int i = 3; i >= 0; i--) {
                prefix = (prefix << 8) | Integer.parseInt(id.substring(16 + 2 * i, 18 + 2 * i), 16);
            }
            // The field is written into the same info object that is returned, so subscribers get
            // the full chain info with ref_block_prefix added.
            info.putLong("ref_block_prefix", prefix);
            return info;
        });
    }

    private static Observable<Json> nodeCall(Context context, String path, String body) {
        return call(ChainSettings.getInstance().getNodeUrl(context) + path, body);
    }

    private static Observable<Json> call(String url, String body) {
        // fromCallable defers post until subscription, and each new subscription sends the request
        // again.
        return Observable.fromCallable(() -> post(url, body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Json post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Both timeouts are 15 seconds. When one runs out it surfaces as an IOException, which
            // fails the Observable the same way an HTTP error does.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // On a failure the body comes from the error stream, so the exception message carries
            // the node's own error text.
            String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                throw new IOException("HTTP " + code + " " + answer);
            }
            // Text that is not JSON makes Json throw IllegalArgumentException, which also fails
            // the Observable. A bare JSON scalar gives an empty Json.
            return new Json(answer);
        } finally {
            // disconnect runs on both paths, including after the HTTP error is thrown.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, and this turns that case into an empty message.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All the bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads is still decoded whole.
            return out.toString("UTF-8");
        }
    }
}
