/*
 * Carries JavaScript calls, under the module name "NativeUtils", to Android actions and to the
 * TPManager SDK. Activity-bound methods fetch the current Activity on each call and do nothing or
 * reject when there is none, and UI work is posted to the UI thread. The tp* methods fill an SDK
 * request model from a ReadableMap, pass it to TPManager with a listener, and settle the promise
 * from that listener.
 */
package org.ixvimex.react;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.drataro.opensdk.base.TPListener;
import com.drataro.opensdk.base.TPManager;
import com.drataro.opensdk.simple.model.Authorize;
import com.drataro.opensdk.simple.model.Blockchain;
import com.drataro.opensdk.simple.model.Signature;
import com.drataro.opensdk.simple.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.ixvimex.util.ShareUtils;

public class RNNativeUtilsModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private final ReactApplicationContext reactContext;

    public RNNativeUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registers the module for the context's activity events; the two callbacks at the end of
        // the class receive them.
        reactContext.addActivityEventListener(this);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void showToast(String message) {
        Activity activity = getCurrentActivity();
        if (activity == null || activity.isFinishing())
            return;
        // React methods run off the main thread, so the toast is posted to the Activity's UI
        // thread. A null or finishing Activity drops the message.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Rejects with code "-1" only when there is no live Activity. Otherwise it resolves "ok" once
     * ShareUtils returns, because ShareUtils catches and prints its own exceptions. An unknown
     * target also resolves "ok", while a null target throws before the promise is settled.
     */
    @ReactMethod
    public void shareImage(String imgUri, String target, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            promise.reject("-1", "activity finished");
            return;
        }
        ShareUtils.shareImageByTarget(activity, imgUri, target);
        promise.resolve("ok");
    }

    @ReactMethod
    public void setWindowBackground(String color) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Window changes must run on the UI thread, so the work is posted there. With no
            // current Activity the call does nothing.
            activity.runOnUiThread(() -> {
                Window window = activity.getWindow();
                if (window != null) {
                    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name.
                    try {
                        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                    } catch (IllegalArgumentException e) {
                        // any other form leaves the background as it is
                    }
                }
            });
        }
    }


    /**
     * Resolves with one package name for each activity that can view the URL, so a package with
     * two such activities appears twice. No match gives an empty array, and any exception rejects
     * with code "-1".
     */
    @ReactMethod
    public void getPackagesByUrl(String url, Promise promise) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> installedApp = getReactApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
            WritableNativeArray pkgList = new WritableNativeArray();
            for (ResolveInfo info : installedApp) {
                pkgList.pushString(info.activityInfo.packageName);
            }
            promise.resolve(pkgList);
        } catch (Exception e) {
            promise.reject("-1", e);
        }
    }

    @ReactMethod
    public void openURL(String url, String pkg, Promise promise) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An empty or null pkg lets the system pick the handler. A set package restricts the
        // choice, and if that package cannot open the URL, startActivity throws and the promise is
        // rejected.
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from the application
        // context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("-1",e);
        }
    }

    /**
     * Requests authorization for a single Blockchain entry with id "1"; dappName, dappIcon and
     * actionId come straight from opt.
     */
    @ReactMethod
    public void tpLogin(ReadableMap opt, Promise promise) {
        Authorize authorize = new Authorize();
        List<Blockchain> blockchains = new ArrayList();
        blockchains.add(new Blockchain("ethereum", "1"));
        authorize.setBlockchains(blockchains);
        authorize.setDappName(opt.getString("dappName"));
        authorize.setDappIcon(opt.getString("dappIcon"));
        authorize.setActionId(opt.getString("actionId"));
        // onSuccess, onError and onCancel all resolve with the SDK's string, so the promise is
        // never rejected and JavaScript must tell the outcome from that string.
        TPManager.getInstance().authorize(getReactApplicationContext(), authorize, new TPListener() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onError(String s) {
                promise.resolve(s);
            }

            @Override
            public void onCancel(String s) {
                promise.resolve(s);
            }
        });
    }


    /**
     * Follows the same flow as tpLogin with the same fixed chain entry, and adds message and
     * signType from opt.
     */
    @ReactMethod
    public void tpSign(ReadableMap opt, Promise promise) {
        Signature signature = new Signature();
        List<Blockchain> blockchains = new ArrayList();
        blockchains.add(new Blockchain("ethereum", "1"));
        signature.setBlockchains(blockchains);
        signature.setDappName(opt.getString("dappName"));
        signature.setDappIcon(opt.getString("dappIcon"));
        signature.setActionId(opt.getString("actionId"));
        signature.setMessage(opt.getString("message"));
        signature.setSignType(opt.getString("signType"));
        TPManager.getInstance().signature(getReactApplicationContext(), signature, new TPListener() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onError(String s) {
                promise.resolve(s);
            }

            @Override
            public void onCancel(String s) {
                promise.resolve(s);
            }
        });
    }

    /**
     * Reads the account list only to log it joined together, then sends txData from opt as a
     * "pushTransaction" action.
     */
    @ReactMethod
    public void tpTransaction(ReadableMap opt, Promise promise) {
        List<String> accountList = TPManager.getInstance().getAccounts(getReactApplicationContext());
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < accountList.size(); i++) {
            sb.append(accountList.get(i));
        }
        Log.e("tpTransaction", sb.toString());

        Transaction tpTransaction = new Transaction();
        List<Blockchain> blockchains = new ArrayList();
        String chainId = opt.getString("chainId");
        // TextUtils.isEmpty covers both null and "", so a missing or empty chainId falls back to
        // "1"; a value such as "56" is used as given.
        if (TextUtils.isEmpty(chainId)) {
            chainId = "1";
        }
        blockchains.add(new Blockchain("ethereum", chainId));
        tpTransaction.setBlockchains(blockchains);
        tpTransaction.setDappName(opt.getString("dappName"));
        tpTransaction.setDappIcon(opt.getString("dappIcon"));
        tpTransaction.setActionId(opt.getString("actionId"));
        tpTransaction.setAction("pushTransaction");
        tpTransaction.setTxData(opt.getString("txData"));
        Log.e("tx-data", opt.getString("txData"));


        // Each listener outcome is logged and then resolves the promise with the SDK's string.
        TPManager.getInstance().pushTransaction(getReactApplicationContext(), tpTransaction, new TPListener() {
            @Override
            public void onSuccess(String s) {
                Log.e("pushTransaction-onSuccess", s);
                promise.resolve(s);
            }

            @Override
            public void onError(String s) {
                Log.e("pushTransaction-onError", s);

                promise.resolve(s);
            }

            @Override
            public void onCancel(String s) {
                Log.e("pushTransaction-onCancel", s);
                promise.resolve(s);
            }
        });
    }


    /**
     * Passes the application context to TPManager.initSDK and returns nothing to JavaScript.
     */
    @ReactMethod
    public void tpInitSDK() {
        TPManager.getInstance().initSDK(getReactApplicationContext());
    }

    /**
     * Resolves with the accounts in the order TPManager returns them, or an empty array when there
     * are none; the joined buffer only feeds the log line.
     */
    @ReactMethod
    public void tpAccounts(Promise promise) {
        List<String> accountList = TPManager.getInstance().getAccounts(getReactApplicationContext());
         StringBuffer sb = new StringBuffer();
        WritableArray accounts = Arguments.createArray();
        for(int i = 0; i < accountList.size(); i++) {
            sb.append(accountList.get(i));
            accounts.pushString(accountList.get(i));
        }
        Log.e("tpTransaction","accountList->size>"+accountList.size() + " " + sb + " accounts: " + accounts );
        promise.resolve(accounts);
    }



    /**
     * JavaScript reaches this module's methods under this name.
     */
    @Override
    public String getName() {
        return "NativeUtils";
    }


    /**
     * Required by ActivityEventListener; both activity callbacks ignore their events.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
