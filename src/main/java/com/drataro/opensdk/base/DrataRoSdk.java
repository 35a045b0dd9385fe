/*
 * Manages accounts on an EOS-style chain for an Android app. It stores per-network accounts with
 * their keys in a local database and guards those keys with a user seed whose digest is kept in
 * preferences. It signs and pushes transactions, and it runs an authorization flow that decides
 * whether a local key can be used or whether the wallet app must be asked. Chain permission data
 * is fetched over RPC and cached per account in KeyValueCache. Key generation and arbitrary
 * signing go through a JavaScript bridge. An authorization in progress is carried through its
 * callbacks in the static pendingAuthorize field.
 */
package com.drataro.opensdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drataro.opensdk.chain.rpc.ChainRpc;
import com.drataro.opensdk.config2.AccountDatabase;
import com.drataro.opensdk.config2.ChainSettings;
import com.drataro.opensdk.config2.KeyValueCache;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.innerwallet.model.AuthorizePerm;
import com.drataro.opensdk.innerwallet.model.LinkAction;
import com.drataro.opensdk.innerwallet.model.Permission;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.simple.model.Transaction;
import com.drataro.opensdk.transaction.TransactionHelper;
import com.drataro.opensdk.utils.JSBrige;
import com.drataro.opensdk.utils.KeyCipher;
import com.drataro.opensdk.utils.PreferenceUtils;
import com.drataro.opensdk.utils.TimeUtils;
import com.drataro.opensdk.webview.ResultCallback;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is static and process-wide. Until init has run with a non-null context, every entry
 * point returns early or reports "sdk not init".
 */
public class DrataRoSdk {
    /**
     * Set only as the last step of init, so if any earlier step of init throws, the SDK stays
     * uninitialized.
     */
    private static boolean initialized;
    /**
     * The request of the most recent authorize call. The later auth steps read and rewrite it, so
     * starting a second authorization before the first finishes replaces the data the first one
     * will answer with.
     */
    private static AuthorizePerm pendingAuthorize;
    /**
     * Created in init. Every method that reads it runs only after the initialized check, except
     * the permission-data handlers, which are reached only from checks that passed it.
     */
    private static AccountDatabase accountStore;

    private static void log(String msg){
    }

    /**
     * A null context leaves the SDK uninitialized. The chain settings, the account database and
     * both helpers are set up before the flag is raised.
     */
    protected static void init(Context context) {
        if (context == null) {
            return;
        }
        ChainSettings.getInstance().setPackageName(context, getAppLabel(context));
        accountStore = new AccountDatabase(context);
        SdkContext.init(context);
        JSBrige.getInstance().init(context);
        initialized = true;
    }

    /**
     * Stores the network type and node URL, then pushes the same chain id and endpoint to the
     * JavaScript side. That side performs key generation and signing, so it needs the network too.
     * The bridge's result code is ignored.
     */
    protected static void updateNetConfig(Context context, NetTypeEnum netType, String endpoint) {
        if (!initialized) {
            return;
        }
        ChainSettings.getInstance().setBlockChain(context, netType);
        ChainSettings.getInstance().setNodeUrl(context, endpoint);
        Json json = new Json("{}");
        json.putInt("blockChainId", ChainSettings.getInstance().getChainId(context));
        json.putString("httpServer", endpoint);
        json.putString("chainId", ChainSettings.getInstance().getEndpointUrl(context));
        // The "chainId" entry holds getEndpointUrl's value while "httpServer" holds the endpoint
        // argument; the keys are kept as the bridge expects them.
        JSBrige.getInstance().callJS("updateEosBaseConfig", json, new ResultCallback() {
            @Override
            public void onResult(int code, Json json) {
            }
        });
    }

    /**
     * Unlocks the SDK with a seed and returns whether it was accepted. With no digest stored, the
     * seed is accepted and saved as the first one. Otherwise its digest must equal the stored one,
     * and a mismatch sets the seed to null. pushTx and the signing branch of the auth flow refuse
     * to sign while the seed is null. An empty seed means no encryption, and keys are used exactly
     * as stored.
     */
    protected static boolean setSeed(Context context, String seed) {
        if (!initialized) {
            log("setseed sdk not init");
            return false;
        }
        if(seed == null){
            // A null seed is treated as empty, so the first-time branch stores "" and never calls
            // digest on null.
            seed = "";
        }
        String seedCache = (String) PreferenceUtils.getPreference(context, "seed", "");
        // An empty seed is saved as the empty string, not as its digest. A later call therefore
        // still finds no cached digest and takes this first-time branch again.
        if (TextUtils.isEmpty(seedCache)) {
            String seedDigest = TextUtils.isEmpty(seed)?seed:KeyCipher.digest(seed);
            PreferenceUtils.putPreference(context, "seed", seedDigest);
            ChainSettings.getInstance().setSeed(seed);
            List<AccountData> allValues = accountStore.queryAllAccounts(context);
            if (TextUtils.isEmpty(seed)){
                log("setseed true 11");
                return true;
            }
            // Every stored account is passed back to updateAccountPrivateKey once a real seed is
            // first set. The comment in permExistedWhileAuth says saving encrypts the key it is
            // given, so keys stored before the seed existed get re-saved here.
            for (AccountData accountData : allValues) {
                accountStore.updateAccountPrivateKey(context, accountData);
            }
            return true;
        }
        if (TextUtils.equals(KeyCipher.digest(seed), seedCache)) {
            ChainSettings.getInstance().setSeed(seed);
            log("setseed true");
            return true;
        }
        ChainSettings.getInstance().setSeed(null);
        log("setseed  false");
        return false;
    }

    /**
     * Works only when oldSeed's digest matches the stored one. A wrong old seed makes the method
     * return without any change or any error signal.
     */
    protected static void changeSeed(Context context, String oldSeed, String newSeed){
        if (!initialized) {
            return;
        }
        String oldSeedDigest =  KeyCipher.digest(oldSeed) ;
        if (TextUtils.equals(oldSeedDigest, (String) PreferenceUtils.getPreference(context, "seed", ""))) {
            ChainSettings.getInstance().setSeed(newSeed) ;
            PreferenceUtils.putPreference(context, "seed", KeyCipher.digest(newSeed));
            List<AccountData> allValues = accountStore.queryAllAccounts(context);
            // Each key is decrypted with the old seed and handed back to the store. The stored
            // digest and the ChainSettings seed already point to newSeed at this point.
            for (AccountData accountData : allValues) {
                String pk = accountData.getPk() ;
                pk = KeyCipher.decrypt(context, pk, oldSeed) ;
                accountData.setPk(pk);
                accountStore.updateAccountPrivateKey(context, accountData);
            }
        }
    }

    /**
     * Returns the names of stored accounts that belong to the current network type only. For
     * example, with accounts "a" on mainnet and "b" on testnet and testnet selected, the result is
     * ["b"]. Before init the result is an empty list, not null.
     */
    protected static List<String> getAccounts(Context context) {
        if (!initialized) {
            log("getAccounts  sdk not init");
            return new ArrayList<>();
        }
        List<AccountData> allAccountDatas = accountStore.queryAllAccounts(context);
        Json json = new Json(allAccountDatas);
        log("getAccounts  values " + json.toString());
        List<String> allAccounts = new ArrayList<>();
        for (AccountData accountData : allAccountDatas) {
            if (accountData.getNetType() == ChainSettings.getInstance().getNetType(context)) {
                allAccounts.add(accountData.getAccount());
            }
        }
        return allAccounts;
    }

    /**
     * Returns the first stored account whose name and network type both match, or null. Null also
     * comes back before init and for an empty name.
     */
    protected static AccountData getAccount(Context context, String account) {
        if (!initialized) {
            log("getAccount  sdk not init");
            return null;
        }
        if (TextUtils.isEmpty(account)) {
            log("getAccount  account empty");
            return null;
        }
        List<AccountData> accountDatas = accountStore.queryAllAccounts(context);
        for (AccountData accountData : accountDatas) {
            if (TextUtils.equals(accountData.getAccount(), account) && accountData.getNetType() == ChainSettings.getInstance().getNetType(context)) {
                log("getAccount  value" + new Json(accountData).toString());
                return accountData;
            }
        }
        return null;
    }

    /**
     * Delegates to addOrReplaceAccount, so saving an account that already exists replaces it.
     */
    protected static void addAccount(Context context, AccountData data) {
        if (!initialized) {
            log("addAccount  sdk not init");
            return;
        }
        if (data == null) {
            log("addAccount  data null");
            return;
        }
        accountStore.addOrReplaceAccount(context, data);
    }

    /**
     * Only the record for the currently selected network is deleted; the same name on another
     * network stays.
     */
    protected static void clearAuth(Context context, String account) {
        if (!initialized) {
            log("clearAuth sdk not init");
            return;
        }
        accountStore.deleteAccount(account, ChainSettings.getInstance().getNetType(context));
    }

    /**
     * Signs the transaction's actions with the account's key and pushes them to the chain. The
     * outcome reaches the listener as a JSON string from buildResultJson. A null seed fails with
     * "seed error" before any signing. With a non-empty seed, the key is decrypted in place on the
     * given AccountData, so the caller's object afterwards holds the plain key.
     */
    protected static void pushTx(Context context, Transaction transaction, AccountData accountData, TPListener listener) {
        if (!initialized) {
            log("pushTx sdk not init");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        Json actions = new Json(transaction.getActions());
        String seed = ChainSettings.getInstance().getSeed();
        if(seed== null){
            log("pushTx seed null");
            listener.onError(buildErrorJson("seed error").toString());
            return;
        }
        log("pushTx seed 11 " + seed);
        if (!TextUtils.isEmpty(seed)) {
            String pk = accountData.getPk();
            pk = KeyCipher.decrypt(context, pk, seed);
            accountData.setPk(pk);
        }

        requestActionSignature(context, actions, accountData, new ResultCallback() {
            @Override
            public void onResult(int code, Json json) {
                if (listener == null) {
                    return;
                }
                log("pushTx pushActions " + json.toString() + " transaction " + new Json(transaction));
                // Only code 0 counts as success. requestActionSignature sends 0 or -1 here, so
                // buildResultJson reports failures with result 2 and the error JSON as the
                // message.
                if (code == 0) {
                    listener.onSuccess(buildResultJson(accountData, transaction, code, json));
                } else {
                    listener.onError(buildResultJson(accountData, transaction, code, json));
                }
            }
        });
    }

    /**
     * Runs in two stages: sign via TransactionHelper, then push the signed JSON through ChainRpc.
     * Success reports code 0 with the RPC reply. A push error reports -1 with {"error": message},
     * and a signing failure reports -1 with the helper's own JSON. No code path reports any other
     * code.
     */
    private static void requestActionSignature(final Context context, Json actions, final AccountData localKeys, final ResultCallback callback) {
        TransactionHelper.getInstance().sign(context, actions, localKeys, new TransactionHelper.ResultCallback() {
            @Override
            public void onSuccess(Json json) {
                log("pushActions sign " + json.toString());
                ChainRpc.pushTransaction(context, json.toString()).subscribe(new Consumer<Json>() {
                    @Override
                    public void accept(Json json) throws Exception {
                        callback.onResult(0, json);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onResult(-1, buildErrorJson(throwable.getMessage()));
                    }
                });
            }

            @Override
            public void onFailure(Json json) {
                callback.onResult(-1, json);
            }
        });
    }

    /**
     * Starts authorization and takes one of three paths. If the account is stored for this
     * network, its saved key is kept and its permission is checked on chain. If no account is
     * named, a fresh key pair is generated and the wallet is asked directly, with no chain checks.
     * If a name is given but not stored, a keyless record is built and checked on chain.
     */
    protected static void authorize(Context context, AuthorizePerm authorizePerm, final TPListener listener) {
        log("auth");
        if (!initialized) {
            log("auth sdk not init");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        if (authorizePerm == null) {
            log("authorizePerm null");
            listener.onError(buildErrorJson("param error").toString());
            return;
        }
        // Must be stored before any branch below runs, because authWithWallet and the signing step
        // read it instead of taking it as an argument.
        pendingAuthorize = authorizePerm;

        final String account = authorizePerm.getAccount();
        final String perm = authorizePerm.getPerm();

        AccountData accountData = accountStore.queryAccount(context, account, ChainSettings.getInstance().getNetType(context));
        // A stored account keeps its saved key and encrypted private key. Only the requested
        // permission, actions and select-all flag are taken from the request.
        if (accountData != null) {
            log("auth accountData " + accountData.toString());
            accountData.setPerm(perm);
            accountData.setActions(authorizePerm.getActions());
            accountData.setSelectAll(authorizePerm.isSelectAll());
        } else {
            if (TextUtils.isEmpty(account)) {
                // no account given: generate a new key pair and go to the wallet
                log("auth account empty ");
                generateKey(context, new ResultCallback() {
                    @Override
                    public void onResult(int code, Json json) {
                        if (code != 0) {
                            listener.onError(json.toString());
                            return;
                        }
                        AccountData localKey = new AccountData();
                        // An empty name is sent to the wallet. On success authWithWallet replaces
                        // it with the name the wallet returns.
                        localKey.setAccount("");
                        localKey.setPerm(perm);
                        localKey.setActions(authorizePerm.getActions());
                        localKey.setKey(json.getString("publicKey"));
                        localKey.setPk(json.getString("privateKey"));
                        localKey.setSelectAll(authorizePerm.isSelectAll());
                        authWithWallet(context, localKey, listener);
                    }
                });
                return;
            }
            log("auth account not empty ");
            accountData = new AccountData();
            accountData.setAccount(account);
            accountData.setPerm(perm);
            accountData.setSelectAll(authorizePerm.isSelectAll());
            accountData.setActions(authorizePerm.getActions());
        }
        // For a name with no stored record, the chain check in checkPermExist cannot find a local
        // key, so it reports an error and the flow goes on to generate a new key.
        checkPermWhileAuth(context, accountData, listener);
    }

    /**
     * Turns the result of checkPermExist into a branch. Any error counts as "not existed",
     * including empty input and a failed RPC, and leads to a new key. A cancel is ignored and ends
     * the flow without calling the listener.
     */
    private static void checkPermWhileAuth(final Context context, final AccountData accountData, final TPListener listener) {
        if (!initialized) {
            log("checkPermWhileAuth sdk not init ");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        checkPermExist(context, accountData.getAccount(), accountData.getPerm(), new TPListener() {
            @Override
            public void onSuccess(String data) {
                log("checkPermWhileAuth " + accountData.getAccount() + " perm " + accountData.getPerm() + " existed");
                permExistedWhileAuth(context, accountData, listener);
            }

            @Override
            public void onError(String error) {
                log("checkPermWhileAuth " + accountData.getAccount() + " perm " + accountData.getPerm() + "not existed");
                permNotExistedWhileAuth(context, accountData, listener);
            }

            @Override
            public void onCancel(String error) {
            }
        });
    }

    /**
     * Handles a permission that already holds the local key. If every requested action is linked
     * to that permission, the SDK answers by itself with a signature over a login string.
     * Otherwise it falls back to the wallet. For active and owner, checkPermLinkAction always
     * reports an error, so those permissions always go to the wallet.
     */
    private static void permExistedWhileAuth(final Context context, final AccountData accountData, final TPListener listener) {
        if (!initialized) {
            log("permExistedWhileAuth sdk not init ");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        accountData.setPermExisted(true);
        checkPermLinkAction(context, accountData.getAccount(), accountData.getPerm(), accountData.getActions(), new TPListener() {
            @Override
            public void onSuccess(String data) {
                log("permExistedWhileAuth isPermLinkAction success " + accountData.getAccount() + " perm " + accountData.getPerm());
                final long authTime = TimeUtils.getTimestamp();
                // The timestamp, account, action id and a fixed suffix are concatenated without
                // separators. For example, time 1000, account "alice" and actionId "7" give
                // "1000aliceDrataRo" with "7" before the suffix, i.e. "1000alice7DrataRo".
                // The same authTime is returned as "timestamp", so the string can be rebuilt.
                String dataToSign = authTime + accountData.getAccount() + pendingAuthorize.getActionId() + "DrataRo";
                Json signJson = new Json("{}");
                signJson.putInt("blockChainId", ChainSettings.getInstance().getChainId(context));
                signJson.putString("data", dataToSign);
                signJson.putBoolean("isHash", false);

                String seed = ChainSettings.getInstance().getSeed();
                // A null seed means setSeed rejected the seed, so the key cannot be decrypted. The
                // request is echoed back with result 0.
                if(seed == null){
                    log("permExistedWhileAuth isPermLinkAction success seed error  " );
                    Json response = new Json(pendingAuthorize);
                    response.putInt("result", 0);
                    listener.onError(response.toString());
                    return;
                }
                log("permExistedWhileAuth isPermLinkAction success seed " + seed);
                if (!TextUtils.isEmpty(seed)) {
                    String pk = accountData.getPk();
                    pk = KeyCipher.decrypt(context, pk, seed);
                    accountData.setPk(pk);
                }
                // The plain private key goes to the JavaScript signer with isHash false, which
                // marks the data as raw text rather than a hash.
                signJson.putString("privateKey", accountData.getPk());
                JSBrige.getInstance().callJS("arbitrarySignature", signJson, new ResultCallback() {
                    @Override
                    public void onResult(int code, Json json) {
                        // On this path authWithWallet has not run, so the wallet, publickey and
                        // permissions fields echo pendingAuthorize as passed to authorize. The
                        // result is 1 on a signature and 0 on failure.
                        Json response = new Json(pendingAuthorize);
                        log("permExistedWhileAuth isPermLinkAction success authData " + response.toString() + " signature result" + json );
                        if (code == 0) {
                            response.putString("sign", json.getString("signature", ""));
                            response.putString("wallet", pendingAuthorize.getAccount());
                            response.putString("ref", "DrataRo");
                            response.putLong("timestamp", authTime);
                            response.putString("publickey", pendingAuthorize.getPublicKey());
                            response.putString("permissions", pendingAuthorize.getPerm());
                            response.putInt("result", 1);
                            listener.onSuccess(response.toString());
                        } else {
                            response.putInt("result", 0);
                            listener.onError(response.toString());
                        }
                    }
                });
            }

            @Override
            public void onError(String errors) {
                log("permExistedWhileAuth isPermLinkAction fail " );
                // The stored key is encrypted, and saving the account encrypts the key it is given.
                String seed = ChainSettings.getInstance().getSeed();
                // A null or empty seed skips decryption, and the key is passed on as stored.
                if (!TextUtils.isEmpty(seed)) {
                    accountData.setPk(KeyCipher.decrypt(context, accountData.getPk(), seed));
                }
                authWithWallet(context, accountData, listener);
            }

            @Override
            public void onCancel(String error) {
            }
        });
    }

    /**
     * The permission on chain does not hold a local key, so a new key pair is made and sent to the
     * wallet. On success, authWithWallet saves it under the account the wallet names. Any stored
     * key on this record is replaced.
     */
    private static void permNotExistedWhileAuth(final Context context, final AccountData accountData, final TPListener listener) {
        log("permNotExistedWhileAuth");
        accountData.setPermExisted(false);
        generateKey(context, new ResultCallback() {
            @Override
            public void onResult(int code, Json json) {
                log("permNotExistedWhileAuth generate key " + json.toString());
                if (code != 0) {
                    listener.onError(json.toString());
                    return;
                }
                accountData.setKey(json.getString("publicKey"));
                accountData.setPk(json.getString("privateKey"));
                authWithWallet(context, accountData, listener);
            }
        });
    }

    /**
     * Asks the JavaScript bridge for a key pair on the current chain id. The caller reads
     * "publicKey" and "privateKey" from the JSON when the code is 0.
     */
    private static void generateKey(Context context, ResultCallback callback) {
        if (!initialized) {
            log("generateKey  sdk not init");
            callback.onResult(-1, buildErrorJson("sdk not init"));
            return;
        }
        Json json = new Json("{}");
        json.putInt("blockChainId", ChainSettings.getInstance().getChainId(context));
        JSBrige.getInstance().callJS("generateEosBaseKey", json, callback);
    }

    /**
     * Copies the account's permission, actions and public key into pendingAuthorize, sends it to
     * the wallet app as JSON, and saves the account once the wallet accepts. A null
     * pendingAuthorize means no authorize call came first, and the result is "param error".
     */
    private static void authWithWallet(final Context context, final AccountData accountData, final TPListener callback) {
        if (!initialized) {
            log("authWithWallet sdk not init");
            callback.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        if(pendingAuthorize == null){
            log("authWithWallet mAuthorizePerm null");
            if(callback != null){
                callback.onError(buildErrorJson("param error").toString());
            }
            return;
        }
        pendingAuthorize.setAccount(accountData.getAccount());
        pendingAuthorize.setPerm(accountData.getPerm());
        pendingAuthorize.setActions(accountData.getActions());
        pendingAuthorize.setPublicKey(accountData.getKey());
        pendingAuthorize.setBlockchain(ChainSettings.getInstance().getChainName(context));
        pendingAuthorize.setSelectAll(accountData.isSelectAll());
        // The wallet receives a full URL for permission lookups, formed from the plugin base URL
        // plus "/v1/info/get_permission".
        pendingAuthorize.setPluginUrl(ChainSettings.getInstance().getPluginUrl(context) + "/v1/info/get_permission");
        pendingAuthorize.setPermExisted(accountData.isPermExisted());
        // The current network type is set here so the saved record is found by later queries for
        // this network.
        accountData.setNetType(ChainSettings.getInstance().getNetType(context));
        // For active or owner no new key is proposed. The public key and action list sent to the
        // wallet are blanked, and the stored record gets empty key fields.
        if (isActiveOrOwner(pendingAuthorize.getPerm())) {
            pendingAuthorize.setPublicKey("");
            pendingAuthorize.setActions(new ArrayList<LinkAction>());
            accountData.setPk("");
            accountData.setKey("");
        }
        log("authWithWallet mAuthorizePerm value" + new Json(pendingAuthorize).toString());
        RequestSender.getInstance().send(context, new Json(pendingAuthorize).toString(), new TPListener() {
            @Override
            public void onSuccess(String data) {
                log("authWithWallet  success" + data);
                // The cached permission list is dropped under the name sent to the wallet, before
                // that name is replaced by the wallet's. The next check fetches fresh chain data.
                KeyValueCache.getInstance().removeValue(context, accountData.getAccount());
                Json json = new Json(data);
                // Uses the reply's "wallet" field, or "account" if that is absent. For example, a
                // request sent with account "" and answered with {"wallet":"bob"} is saved as
                // "bob".
                accountData.setAccount(json.getString("wallet", json.getString("account")));
                // The private key handed to addOrReplaceAccount is plain at this point, because it
                // was just generated or decrypted earlier in the flow.
                accountStore.addOrReplaceAccount(context, accountData);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onCancel(String cancel) {
                if (callback != null) {
                    callback.onCancel(cancel);
                }
            }
        });
    }

    /**
     * Reports success only when the named permission lists the stored public key of the local
     * account for this network. Permission data comes from the per-account cache when present.
     * Otherwise it is fetched with get-permission RPC and then cached. An empty account or
     * permission fails with "perm not existed".
     */
    protected static void checkPermExist(final Context context, final String account, final String perm, final TPListener listener) {
        if (!initialized) {
            log("isPermExist sdk not init ");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(perm)) {
            log("isPermExist account or perm not existed " + account + " " + perm);
            if (listener != null) {
                listener.onError(buildErrorJson("perm not existed").toString());
            }
            return;
        }
        String permInfo = KeyValueCache.getInstance().getPlainValue(context, account);
        if (TextUtils.isEmpty(permInfo)) {
            ChainSettings.getInstance().getPluginUrl(context);
            Json json = new Json("{}");
            json.putString("account_name", account);
            ChainRpc.getPermission(context, json.toString()).subscribe(new Consumer<Json>() {
                @Override
                public void accept(Json json) throws Exception {
                    String perms = json.getArray("permissions", "[]").toString();
                    // needCache is true only for freshly fetched data, so a cache hit is not
                    // written again.
                    onGetPermDataWhenGetExisted(context, account, perm, perms, true, listener);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    listener.onError(buildErrorJson("get perm info error").toString());
                }
            });
            return;
        }
        onGetPermDataWhenGetExisted(context, account, perm, permInfo, false, listener);
    }

    /**
     * Parses the permission list and caches it if asked. The first entry whose name equals perm
     * decides the result. It succeeds only if one of its required-auth keys equals the local
     * public key. A missing local account, a missing permission or an empty list ("[]" parses to
     * no entries) all fail with "perm not existed".
     */
    private static void onGetPermDataWhenGetExisted(final Context context, final String account, final String perm,
                                                    final String permInfo, boolean needCache, final TPListener listener) {
        AccountData localAccount = accountStore.queryAccount(context, account, ChainSettings.getInstance().getNetType(context));
        List<Permission> permissions = new Gson().fromJson(permInfo, new TypeToken<List<Permission>>() {
        }.getType());
        if (needCache) {
            KeyValueCache.getInstance().putValue(context, account, permInfo);
        }

        for (Permission permission : permissions) {
            if (TextUtils.equals(permission.getPermName(), perm)) {
                if (localAccount != null) {
                    // traverse the perm's keys to see if the local key is one of them
                    List<Permission.Key> keys = permission.getRequiredAuth().getKeys();
                    for (Permission.Key key : keys) {
                        if (TextUtils.equals(key.getKey(), localAccount.getKey())) {
                            log("onGetPermDataWhenGetExisted permexisted " + account + " " + perm);
                            listener.onSuccess("");
                            return;
                        }
                    }
                }
                log("onGetPermDataWhenGetExisted not permexisted " + account + " " + perm);
                listener.onError(buildErrorJson("perm not existed").toString());
                return;
            }
        }
        log("onGetPermDataWhenGetExisted not  ssd permexisted " + account + " " + perm);
        listener.onError(buildErrorJson("perm not existed").toString());
    }

    /**
     * Exact, case-sensitive match on the two built-in permission names; "Active" does not match.
     */
    private static boolean isActiveOrOwner(String perm) {
        if (TextUtils.equals(perm, "active") || TextUtils.equals(perm, "owner")) {
            return true;
        }
        return false;
    }

    /**
     * Checks only that a permission with this name exists on the account, not which keys it holds.
     * Active and owner succeed at once without RPC. Other names always fetch fresh chain data,
     * which also refreshes the cache.
     */
    protected static void checkPermAddToAccount(final Context context, final String account, final String perm, final TPListener listener) {
        if (!initialized) {
            log("isPermAddToAccount  sdk not init");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(perm)) {
            log("isPermAddToAccount  account or perm null");
            if (listener != null) {
                listener.onError(buildErrorJson("perm not existed").toString());
            }
            return;
        }
        if (isActiveOrOwner(perm)) {
            log("isPermAddToAccount isActivityOrOwner " + perm);
            if (listener != null) {
                listener.onSuccess("");
            }
            return;
        }

        Json json = new Json("{}");
        json.putString("account_name", account);
        ChainRpc.getPermission(context, json.toString()).subscribe(new Consumer<Json>() {
            @Override
            public void accept(Json json) throws Exception {
                String perms = json.getArray("permissions", "[]").toString();
                onGetPermDataWhenCheckAdd(context, account, perm, perms, true, listener);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                listener.onError(buildErrorJson("get perm info error").toString());
            }
        });
    }

    private static void onGetPermDataWhenCheckAdd(final Context context, final String account, final String perm, String permInfo, boolean needCache, final TPListener listener) {
        List<Permission> permissions = new Gson().fromJson(permInfo, new TypeToken<List<Permission>>() {
        }.getType());
        if (needCache) {
            KeyValueCache.getInstance().putValue(context, account, permInfo);
        }
        for (Permission permission : permissions) {
            if (TextUtils.equals(permission.getPermName(), perm)) {
                log("onGetPermDataWhenCheckAdd perm " + perm + " add to " + account);
                listener.onSuccess("");
                return;
            }
        }
        log("onGetPermDataWhenCheckAdd perm " + perm + " not add to " + account);
        listener.onError(buildErrorJson("perm not existed").toString());
    }

    /**
     * Succeeds only if every requested action is linked to the given permission on chain. Empty
     * input fails with "param error ". Active or owner reports onError("") on purpose, and the
     * auth flow reads that as "not linked" and goes to the wallet.
     */
    protected static void checkPermLinkAction(final Context context, final String account, final String perm,
                                              final List<LinkAction> actions, final TPListener listener) {

        if (!initialized) {
            log("isPermLinkAction sdk not init ");
            listener.onError(buildErrorJson("sdk not init").toString());
            return;
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(perm) || actions == null || actions.size() == 0) {
            log("isPermLinkAction param error ");
            if (listener != null) {
                listener.onError(buildErrorJson("param error ").toString());
            }
            return;
        }
        if (isActiveOrOwner(perm)) {
            log("isPermLinkAction isActiveOrOwner " + perm);
            if (listener != null) {
                listener.onError("");
            }
            return;
        }

        String value = KeyValueCache.getInstance().getPlainValue(context, account);
        if (TextUtils.isEmpty(value)) {
            Json json = new Json("{}");
            json.putString("account_name", account);
            ChainRpc.getPermission(context, json.toString()).subscribe(new Consumer<Json>() {
                @Override
                public void accept(Json json) throws Exception {
                    String permInfo = json.getArray("permissions", "[]").toString();
                    onGetPermDataWhenGetLink(context, account, perm, permInfo, actions, listener);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    listener.onError(buildErrorJson("get perm info error").toString());
                }
            });
            return;
        }
        onGetPermDataWhenGetLink(context, account, perm, value, actions, listener);
    }

    /**
     * Actions of the eosio.token and eosio contracts never count as linked, even when the chain
     * lists them under the permission.
     */
    private static boolean isSystemAction(LinkAction action) {
        if(TextUtils.equals(action.getContract(), "eosio.token") || TextUtils.equals(action.getContract(), "eosio")){
            return true;
        }
        return false;
    }

    /**
     * Marks each requested action's link flag in place and then requires all of them to be set.
     * The cache is written on every call, including when the data came from the cache. Flags
     * change only for a permission with this name while a local account exists for this network.
     * Otherwise each action keeps the flag it came in with.
     */
    private static void onGetPermDataWhenGetLink(final Context context, final String account, final String perm,
                                                 String permInfo, List<LinkAction> actions, TPListener listener) {
        List<Permission> permissions = new Gson().fromJson(permInfo, new TypeToken<List<Permission>>() {
        }.getType());
        KeyValueCache.getInstance().putValue(context, account, permInfo);
        AccountData localAccount = accountStore.queryAccount(context, account, ChainSettings.getInstance().getNetType(context));
        for (Permission permission : permissions) {
            if (TextUtils.equals(permission.getPermName(), perm) && localAccount != null) {
                List<LinkAction> linkActions = permission.getLinkActions();
                for (LinkAction action : actions) {
                    boolean linked = false;
                    for (LinkAction linkAction : linkActions) {
                        // Matching uses LinkAction.equals. For example, a requested action on
                        // "mytoken" that the permission lists is linked, while one on
                        // "eosio.token" is not, so the whole check fails.
                        if (action.equals(linkAction) && !isSystemAction(action)) {
                            action.setLink(true);
                            linked = true;
                            break;
                        }
                    }
                    if (!linked) {
                        action.setLink(false);
                    }
                }
            }
        }
        // A single unlinked action makes the result onError(""). The empty string marks "not
        // linked" as distinct from the JSON errors used elsewhere.
        boolean isActionLink = true;
        for (LinkAction action : actions) {
            if (!action.isLink()) {
                isActionLink = false;
            }
        }
        if (listener != null) {
            if (!isActionLink) {
                log("onGetPermDataWhenGetLink isActionLink false" + new Json(actions).toString());
                listener.onError("");
            } else {
                log("onGetPermDataWhenGetLink isActionLink true" + new Json(actions).toString());
                listener.onSuccess("");
            }
        }
    }

    /**
     * Gives the common error shape, for example "sdk not init" becomes {"error":"sdk not init"}.
     */
    protected static Json buildErrorJson(String errorMsg) {
        Json json = new Json("{}");
        json.putString("error", errorMsg);
        return json;
    }

    /**
     * Resolves the app's label from its string resource. Any exception is printed and null is
     * returned. For example, a label set as literal text has labelRes 0, the lookup throws, and
     * null goes to ChainSettings.
     */
    private static String getAppLabel(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            return context.getResources().getString(info.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the reply for pushTx. On success it has txID and processed; on failure the message
     * holds the error JSON for -1 and "Cancel" for other codes. It also carries wallet, publickey,
     * permissions, action and actionId. The result field is 1 on success and 2 otherwise.
     */
    private static String buildResultJson(AccountData accountData, Transaction transaction, int code, Json json) {
        Json response = new Json("{}");
        String message;
        if (code == 0) {
            // The id is read from "transaction_id", then from "tx_hash", and is "" if neither is
            // present.
            response.putString("txID", json.getString("transaction_id", json.getString("tx_hash", "")));
            response.put("processed", json.getObject("processed", "{}"));
            message = "Success";
        } else {
            message = code == -1 ? json.toString() : "Cancel";
        }
        response.putString("message", message);
        response.putString("ref", "DrataRo");
        response.putString("wallet", accountData.getAccount());
        response.putString("publickey", accountData.getKey());
        String perm = accountData.getPerm();
        String[] strings = null;
        if (!TextUtils.isEmpty(perm)) {
            // A permission value may hold several names joined by "|". For example,
            // "active|transfer" becomes ["active","transfer"]. The regex escape is needed because
            // a bare "|" would split between every character.
            strings = perm.split("\\|");
        }
        response.put("permissions", new Json(strings));
        response.putString("action", transaction.getAction());
        response.putString("actionId", transaction.getActionId());
        response.putInt("result", code == 0 ? 1 : 2);
        return response.toString();
    }
}
