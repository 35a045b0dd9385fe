/*
 * Builds and signs a chain transaction for a list of actions through a sequence of asynchronous
 * steps on one shared singleton. sign fetches reference block info, gets an expiration from the
 * JavaScript bridge and builds the transaction, then resolveActions gathers an ABI per action from
 * KeyValueCache or ChainRpc. onActionResult counts the replies, and once all have arrived
 * requestSignature has the bridge sign and reports through ResultCallback. If the reference block
 * request fails, fetchChainInfo, requestExpiration and fetchBlockAndBuild rebuild the transaction
 * from chain info and a fetched block.
 */
package com.drataro.opensdk.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drataro.opensdk.chain.rpc.ChainRpc;
import com.drataro.opensdk.config2.KeyValueCache;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.utils.JSBrige;

import io.reactivex.functions.Consumer;

public class TransactionHelper {
    /**
     * Set by sign and read by later callbacks, so both hold the values from the most recent sign
     * call.
     */
    private Context context;
    private AccountData account;

    private static TransactionHelper instance;

    public static TransactionHelper getInstance() {
        if (instance == null) {
            synchronized (TransactionHelper.class) {
                if (instance == null) {
                    instance = new TransactionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Receives the signed transaction on success. On failure it receives either the bridge's error
     * JSON or an object with an "error" string.
     */
    public interface ResultCallback {
        void onSuccess(Json result);

        void onFailure(Json errorResult);
    }

    /**
     * Reset by resolveActions. Signing starts when the completed count equals the expected count,
     * so every action must report exactly once.
     */
    private int expectedActionCount = 0;
    private int completedActionCount = 0;
    private Json abis = new Json("[]");

    /**
     * Expiration and the reference values come from the caller. Resource limits and delay are
     * fixed at 0, and the context-free action and extension lists are empty.
     */
    private Json buildTransaction(long refBlockPrefix, Json actions, long refBlockNum, String expiration) {
        Json transaction = new Json("{}");
        transaction.putString("expiration", expiration);
        // Keeps the low 16 bits of the block number, e.g. 70000 & 65535 = 4464.
        transaction.putLong("ref_block_num", refBlockNum & REF_BLOCK_NUM_MASK);
        transaction.putLong("ref_block_prefix", refBlockPrefix);
        transaction.putLong("max_net_usage_words", 0);
        transaction.putLong("max_cpu_usage_ms", 0);
        transaction.put("actions", actions);
        transaction.put("context_free_actions", new Json("[]"));
        transaction.put("transaction_extensions", new Json("[]"));
        transaction.putLong("delay_sec", 0);
        return transaction;
    }

    /**
     * A failed lookup (non-zero code) or a system action (null result) still counts toward
     * completion but adds no ABI. Each successful result is appended at the end of abis.
     */
    private void onActionResult(int returnCode, Json result, ResultCallback callback) {
        completedActionCount++;
        if (returnCode == 0 && result != null) {
            abis.put(abis.getLength(), result);
        }
        if (completedActionCount == expectedActionCount) {
            requestSignature(callback);
        }
    }

    /**
     * Package-private field, written by sign or fetchBlockAndBuild and read by resolveActions and
     * requestSignature.
     */
    Json transaction;

    /**
     * 获取各个action对应的abi
     */
    final void resolveActions(final ResultCallback callback) {
        completedActionCount = 0;
        abis = new Json("[]");
        Json actions = transaction.getArray("actions", "[]");
        expectedActionCount = actions.getLength();
        for (int i = 0; i < expectedActionCount; i++) {
            Json action = actions.getObject(i, "{}");
            final String accountName = action.getString("account", "");
            String actionName = action.getString("name", "");
            String abi = KeyValueCache.getInstance().getSecureValue(context, accountName);
            if (TextUtils.isEmpty(abi)) {
                if (!isSystemAction(accountName, actionName)) {
                    ChainRpc.getAbi(context, accountName).subscribe(new Consumer<Json>() {
                        @Override
                        public void accept(Json result) throws Exception {
                            // Tagging the result with the account and caching it as a string sends
                            // later transactions for this contract on the same chain down the
                            // cache branch.
                            result.putString("account", accountName);
                            KeyValueCache.getInstance().putSecureValue(context, accountName, result.toString());
                            onActionResult(0, result, callback);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onActionResult(-1, new Json("{}"), callback);
                        }
                    });
                } else {
                    onActionResult(0, null, callback);
                }
            } else {
                Log.e("Helper", "use cache abi");
                onActionResult(0, new Json(abi), callback);
            }
        }
    }

    private void fetchBlockAndBuild(final Json actions, final long blockNum, final String expiration, final ResultCallback callback) {
        ChainRpc.getBlock(context, blockNum).subscribe(new Consumer<Json>() {
            @Override
            public void accept(Json blockInfo) throws Exception {
                // A null callback stops the sequence here, since every later step reports only
                // through the callback.
                if (callback == null) {
                    return;
                }
                // ref_block_prefix is read as a string and parsed to long; a missing field becomes
                // 0.
                transaction = buildTransaction(Long.parseLong(blockInfo.getString("ref_block_prefix", "0")),
                        actions, blockNum, expiration);
                resolveActions(callback);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (callback != null) {
                    Json result = new Json("{}");
                    result.putString("error", "get block error");
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * get chain_info
     */
    private void fetchChainInfo(final Json actions, final ResultCallback callback) {
        ChainRpc.getInfo(context).subscribe(new Consumer<Json>() {
            @Override
            public void accept(Json result) throws Exception {
                requestExpiration(actions, result, callback);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (callback != null) {
                    Json result = new Json("{}");
                    result.putString("error", "get info error");
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * 2. get expiration
     */
    private void requestExpiration(final Json actions, final Json chainInfo, final ResultCallback callback) {
        // Only head_block_time is passed to the bridge's getExpiration. Its answer, with any "Z"
        // removed, becomes the expiration, and last_irreversible_block_num selects the block to
        // fetch.
        Json json = new Json("{}");
        json.putString("headBlockTime", chainInfo.getString("head_block_time", ""));
        JSBrige.getInstance().callJS("getExpiration", json, new com.drataro.opensdk.webview.ResultCallback() {
            @Override
            public void onResult(int code, Json result) {
                fetchBlockAndBuild(actions, chainInfo.getLong("last_irreversible_block_num", 0),
                        result.getString("expiration", "").replaceAll("Z", ""), callback);
            }
        });
    }

    private void callEosSign(Json params, com.drataro.opensdk.webview.ResultCallback resultCallback) {
        params.putInt("blockChainId", 4);
        JSBrige.getInstance().callJS("eosBaseSign", params, resultCallback);
    }

    /**
     * Returns true only for the listed eosio system actions and for eosio.token transfer. For
     * these, resolveActions requests no ABI when the cache has none.
     */
    private boolean isSystemAction(String account, String action) {
        if (TextUtils.equals(account, "eosio")) {
            if (TextUtils.equals("voteproducer", action)) {
                return true;
            }
            if (TextUtils.equals("newaccount", action)) {
                return true;
            }
            if (TextUtils.equals("buyrambytes", action)) {
                return true;
            }
            if (TextUtils.equals("delegatebw", action)) {
                return true;
            }
            if (TextUtils.equals("undelegatebw", action)) {
                return true;
            }
            if (TextUtils.equals("refund", action)) {
                return true;
            }
            if (TextUtils.equals("regproxy", action)) {
                return true;
            }
            if (TextUtils.equals("updateauth", action)) {
                return true;
            }
            if (TextUtils.equals("sellram", action)) {
                return true;
            }
            if (TextUtils.equals("buyram", action)) {
                return true;
            }
        } else if (TextUtils.equals(account, "eosio.token")) {
            if (TextUtils.equals("transfer", action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 3. sign through the JS bridge
     */
    private void requestSignature(final ResultCallback callback) {
        Json params = new Json("{}");
        params.putString("privateKey", account.getPk());
        params.put("trdata", transaction);
        params.putInt("blockChainId", 4);
        params.put("abis", abis);
        callEosSign(params, new com.drataro.opensdk.webview.ResultCallback() {
            @Override
            public void onResult(int code, Json json) {
                if (code == 0) {
                    callback.onSuccess(json.getObject("signedTransaction", "{}"));
                } else {
                    callback.onFailure(json);
                }
            }
        });
    }

    static final long REF_BLOCK_NUM_MASK = 65535;

    /**
     * Entry point that stores the context and account, then builds from the head block time, last
     * irreversible block and prefix returned by getRefBlockInfo, stripping any "Z" from the
     * expiration.
     */
    public void sign(Context c, final Json actions, AccountData accountData, final ResultCallback callback) {
        this.account = accountData;
        this.context = c;
        ChainRpc.getRefBlockInfo(c).subscribe(new Consumer<Json>() {
            @Override
            public void accept(final Json block) throws Exception {
                Json json = new Json("{}");
                json.putString("headBlockTime", block.getString("head_block_time", ""));
                JSBrige.getInstance().callJS("getExpiration", json, new com.drataro.opensdk.webview.ResultCallback() {
                    @Override
                    public void onResult(int code, Json result) {
                        transaction = buildTransaction(
                                block.getLong("ref_block_prefix", 0)
                                , actions, block.getLong("last_irreversible_block_num", 0),
                                result.getString("expiration", "").replaceAll("Z", ""));
                        resolveActions(callback);
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any error from the reference block request switches to the fetchChainInfo path,
                // which ends in the same resolveActions call.
                fetchChainInfo(actions, callback);
            }
        });
    }
}
