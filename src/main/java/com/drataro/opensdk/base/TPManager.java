/*
 * Provides a single shared entry point for wallet operations. Setup, seed, authorization and
 * permission calls forward straight to static DrataRoSdk methods. authorize, transfer and
 * signature serialize their model with Gson and hand the JSON to RequestSender through
 * sendRequest. pushTransaction reads the actor and permission from each action's first
 * authorization and rejects mixed permissions. It then either pushes directly with stored account
 * data or falls back to a wallet request, checking the permission first when an account is stored.
 * The getTx helpers write perm and link actions onto the Transaction, and pushTransaction reads
 * those link actions, so they must be set before it runs.
 */
package com.drataro.opensdk.base;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drataro.opensdk.config2.ChainSettings;
import com.drataro.opensdk.config2.KeyValueCache;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.innerwallet.model.AuthorizePerm;
import com.drataro.opensdk.innerwallet.model.LinkAction;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.simple.model.Authorize;
import com.drataro.opensdk.simple.model.Signature;
import com.drataro.opensdk.simple.model.Transaction;
import com.drataro.opensdk.simple.model.Transfer;
import com.drataro.opensdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TPManager {
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static TPManager instance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private TPManager() {

    }

    /**
     * Every JSON request goes out through the RequestSender singleton; the listener is null when a
     * short overload was used.
     */
    private void sendRequest(Context context, String request, TPListener listener) {
        RequestSender.getInstance().send(context, request, listener);
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static TPManager getInstance() {
        if (instance == null) {
            synchronized (TPManager.class) {
                if (instance == null) {
                    instance = new TPManager();
                }
            }
        }
        return instance;
    }

    /**
     * 授权
     *
     * @param context
     * @param perm
     * @param tpAuthResult 回调监听
     */
    public void auth(Context context, AuthorizePerm perm, TPListener tpAuthResult) {
        DrataRoSdk.authorize(context, perm, tpAuthResult);
    }

    /**
     * 设置区块链
     *
     * @param context
     * @param netTypeEnum
     * @param endpoint
     */
    public void setBlockChain(Context context, NetTypeEnum netTypeEnum, String endpoint) {
        DrataRoSdk.updateNetConfig(context, netTypeEnum, endpoint);
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void initSDK(Context context) {
        DrataRoSdk.init(context);
    }

    /**
     * 修改助记词
     *
     * @param context
     * @param oldMnemonic
     * @param newMnemonic
     */
    public void modifySeed(Context context, String oldMnemonic, String newMnemonic) {
        DrataRoSdk.changeSeed(context, oldMnemonic, newMnemonic);
    }


    /**
     * 添加助记词
     *
     * @param context
     * @param seed
     */
    public boolean setSeed(Context context, String seed) {
        return DrataRoSdk.setSeed(context, seed);
    }

    /**
     * 清除授权
     *
     * @param context
     * @param account
     */
    public void clearAuth(Context context, String account) {
        DrataRoSdk.clearAuth(context, account);
    }

    /**
     * 是否拥有该权限
     * @param context
     * @param account
     * @param perm
     */

    public void isPermExisted(Context context, String account, String perm, TPListener tpListener) {
        DrataRoSdk.checkPermExist(context, account, perm, tpListener);
    }

    /**
     *
     * @param context
     * @param authorize
     */
    public void authorize(Context context, Authorize authorize){
        // No callback is supplied; callers that need the outcome use the overload taking a
        // listener.
        authorize(context, authorize, null);
    }
    /**
     *
     * @param context
     * @param authorize
     */
    public void authorize(Context context, Authorize authorize, TPListener listener) {
        // The whole Authorize model becomes the request body, with Gson turning its fields into
        // JSON keys.
        Gson gson = new Gson();
        String request = gson.toJson(authorize);
        sendRequest(context, request, listener);
    }

    /**
     * 转账
     *
     * @param context
     * @param transfer
     */
    public void transfer(Context context, Transfer transfer) {
        transfer(context, transfer, null);
    }

    public void transfer(Context context,Transfer transfer,TPListener listener){
        Gson gson = new Gson();
        String request = gson.toJson(transfer);
        sendRequest(context, request, listener);

    }

    /**
     * 签名
     *
     * @param context
     * @param signature
     */
    public void signature(Context context, Signature signature){
        signature(context, signature, null);
    }

    /**
     * 签名
     * @param context
     * @param signature
     * @param listener
     */
    public void signature(Context context, Signature signature, TPListener listener) {
        Gson gson = new Gson();
        String request = gson.toJson(signature);
        sendRequest(context, request, listener);
    }

    /**
     * 合约调用
     *
     * @param context
     * @param transaction
     */
    public void pushTransaction(Context context, Transaction transaction){
        pushTransaction(context, transaction, null);
    }

    /**
     * 合约调用
     *
     * @param context
     * @param transaction
     */
    public void pushTransaction(Context context, Transaction transaction, TPListener listener) {
        // The actor is taken only from the first authorization of the first action; the "{}", "[]"
        // and "" arguments act as fallbacks when an entry is absent.
        Json actions = new Json(transaction.getActions());
        int length = actions.getLength();
        Json firstAction = actions.getObject(0, "{}");
        Json authorizations = firstAction.getArray("authorization", "[]");
        Json json = authorizations.getObject(0, "{}");
        String account = json.getString("actor", "");
        AccountData accountData = DrataRoSdk.getAccount(context, account);
        // Stays empty until an action supplies a non-empty permission, which then becomes the
        // reference for the rest.
        String perm = "";

        //校验所有权限是否一致
        for (int i = 0; i < length; i++) {
            Json action = actions.getObject(i, "{}");
            Json actionAuthorizations = action.getArray("authorization", "[]");
            Json actionAuthorization = actionAuthorizations.getObject(0, "{}");
            if (TextUtils.isEmpty(perm)) {
                perm = actionAuthorization.getString("permission");
            } else {
                if (!TextUtils.equals(perm, actionAuthorization.getString("permission"))) {
                    if (listener != null) {
                        listener.onError(DrataRoSdk.buildErrorJson("permission error").toString());
                    }
                    return;
                }
            }
        }

        //校验合约是否有权限
        List<LinkAction> linkActions = transaction.getLinkActions();
        boolean isLinkAll = true;
        // There is no early exit, so a single unlinked action is enough to clear the flag.
        for (LinkAction linkAction : linkActions) {
            if (!linkAction.isLink()) {
                isLinkAll = false;
            }
        }
        Logger.debug("TPManager","pushTransaction transaction" + new Json(transaction).toString());
        //没有账号 开授权
        if (accountData == null) {
            // Blanks the permission before the transaction is serialized into the wallet request.
            transaction.setPerm("");
            Logger.debug("TPManager","pushTransaction accountData null");
            pullWalletToPushTransaction(context, account, transaction, listener);
        } else if (TextUtils.equals(accountData.getPerm(), perm) && isLinkAll) {
            DrataRoSdk.pushTx(context, transaction, accountData, listener);
        } else {
            //有账号 没有授权 开授权
            authorizeThenPush(context, accountData.getAccount(), transaction, listener);
        }
    }

    /**
     * The plugin node URL is kept by ChainSettings rather than by this class.
     */
    public void setAppPluginNode(Context context, String pluginUrl) {
        ChainSettings.getInstance().setPluginUrl(context, pluginUrl);
    }


    /**
     * Whichever way the permission check ends, a wallet request follows. On error the perm is
     * blanked first. On cancel nothing happens, so the caller's listener receives no callback in
     * that case.
     */
    private void authorizeThenPush(final Context context, final String account, final Transaction transaction, final TPListener listener) {
        DrataRoSdk.checkPermAddToAccount(context, account, transaction.getPerm(), new TPListener() {
            @Override
            public void onSuccess(final String jsonData) {
                pullWalletToPushTransaction(context, account, transaction, listener);

            }

            @Override
            public void onError(String error) {
                transaction.setPerm("");
                pullWalletToPushTransaction(context, account, transaction, listener);
            }

            @Override
            public void onCancel(String cancel) {

            }
        });
    }

    private void pullWalletToPushTransaction(final Context context, final String account, Transaction transaction, final TPListener listener) {
        // Builds the request from the transaction, then replaces its "actions" entry with a Json
        // wrapper of getActions().
        Json json = new Json(transaction);
        Json jsonActions = new Json(transaction.getActions());
        json.put("actions", jsonActions);
        Logger.debug("TPManager","pullWalletToPushTransaction  "+new Json(transaction).toString());
        // On success or error the KeyValueCache entry keyed by the account is removed; on cancel
        // it is kept. Each outcome is forwarded only when the caller gave a listener.
        sendRequest(context, json.toString(), new TPListener() {
            @Override
            public void onError(String error) {
                KeyValueCache.getInstance().removeValue(context, account);
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onCancel(String cancel) {
                if (listener != null) {
                    listener.onCancel(cancel);
                }
            }

            @Override
            public void onSuccess(String data) {
                KeyValueCache.getInstance().removeValue(context, account);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        });
    }

    public List<String> getAccounts(Context context){
        return DrataRoSdk.getAccounts(context);
    }

    /**
     * actor
     * @param transaction
     * @return
     */
    public String getTxActor(Transaction transaction) {
        // Follows the same first-action, first-authorization path as pushTransaction, so both
        // agree on the actor.
        Json actions = new Json(transaction.getActions());
        Json firstAction = actions.getObject(0, "{}");
        Json authorizations = firstAction.getArray("authorization", "[]");
        Json json = authorizations.getObject(0, "{}");
        return json.getString("actor", "");
    }

    /**
     *
     * @param context
     * @param transaction
     * @return
     */
    public String getTxPerm(Context context, Transaction transaction) {
        // Besides returning the permission, this writes it onto the transaction: the stored
        // account's perm, or "" when no account is stored for the actor.
        Json actions = new Json(transaction.getActions());
        Json firstAction = actions.getObject(0, "{}");
        Json authorizations = firstAction.getArray("authorization", "[]");
        Json json = authorizations.getObject(0, "{}");
        String account = json.getString("actor", "");
        AccountData accountData = DrataRoSdk.getAccount(context, account);
        if(accountData==null){
            transaction.setPerm("");
        }else{
            transaction.setPerm(accountData.getPerm());
        }
        return transaction.getPerm();
    }

    public List<LinkAction> getTxActions(Transaction transaction){
        // Builds one LinkAction per action from its "name" and "account". An action missing either
        // value is dropped, so [{account:"token", name:"transfer"}, {name:"x"}] yields one entry.
        // The list is stored on the transaction for pushTransaction to read.
        Json actions = new Json(transaction.getActions());
        int length = actions.getLength();
        List<LinkAction> linkActionList = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            Json action = actions.getObject(index, "{}");
            LinkAction linkAction = new LinkAction();
            linkAction.setAction(action.getString("name"));
            linkAction.setContract(action.getString("account"));
            if(!TextUtils.isEmpty(linkAction.getContract())&&!TextUtils.isEmpty(linkAction.getAction())){
                linkActionList.add(linkAction);
            }
        }
        transaction.setLinkActions(linkActionList);
        return linkActionList;

    }

    /**
     * 是否支持合约
     * @param context
     * @param transaction
     * @param listener
     */
    public void isPermLinkAction(Context context, Transaction transaction, TPListener listener){
        // Runs getTxActions and getTxPerm before the check, which also leaves the link actions and
        // perm set on the transaction.
        List<LinkAction> linkActionList = getTxActions(transaction);
        String actor = getTxActor(transaction);
        String perm = getTxPerm(context, transaction);
        DrataRoSdk.checkPermLinkAction(context, actor, perm, linkActionList, listener);
    }

    /**
     * Checks caller-supplied values directly, without reading or changing any transaction.
     */
    public void isPermLinkAction(Context context,String account,String perm,List<LinkAction> linkActionList,TPListener listener){
        DrataRoSdk.checkPermLinkAction(context, account, perm, linkActionList, listener);
    }
}
