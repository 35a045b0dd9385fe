/*
 * Runs named JavaScript functions inside a WebView page and hands each asynchronous answer to a
 * ResultCallback. init creates the WebView, registers this object in the page as client and loads
 * the page; the page-load callbacks set the ready flag, then push chain settings to the page.
 * callJS waits for that flag, polling when needed, and executeCallJS tags the JSON argument with a
 * fresh call id, stores the callback under it, arms a timeout and injects the call. The page
 * answers through notifyWeb3Result with that id, and whichever of answer or timeout comes first
 * removes the callback.
 */
package com.drataro.opensdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drataro.opensdk.config2.ChainSettings;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.webview.ResultCallback;
import com.drataro.opensdk.webview.TPWebView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class JSBrige {

    private final static String TAG = "JsBrige";
    /**
     * Set only in onPageFinished for BASE_URL and cleared by init and by a new load of BASE_URL;
     * callJS runs calls at once while it is true and polls otherwise.
     */
    private boolean isInit = false;
    /**
     * Last call id issued; it is pre-incremented, so ids start at 1 and a result without callid,
     * read as -1, matches no entry.
     */
    private int mCallID = 0;
    private Context mContext;
    /**
     * Callbacks awaiting an answer, keyed by call id. Every read and write here runs on the main
     * looper (executeCallJS through observeOn, results and timeouts through mHandler), so
     * registration and removal never interleave across threads.
     */
    private HashMap<Integer, ResultCallback> mCallbackHashMap = new HashMap<>();
    private TPWebView mWebView;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * URL that counts as the bridge page; init overwrites this starting value, and the page
     * callbacks compare each loaded URL against it exactly.
     */
    private String BASE_URL = "file:///android_asset/web3.html";

    /**
     * Created eagerly, so every caller shares one WebView, one id counter and one callback map.
     */
    private static JSBrige instance = new JSBrige();

    /**
     * Default wait per call in milliseconds (25 s), used by the three-argument callJS.
     */
    private static final long JS_TIMEOUT = 25 * 1000;
    /**
     * True from onPageStarted until onPageFinished or onReceivedError; while true, init returns
     * without doing anything.
     */
    private boolean isPageLoading = false;

    private JSBrige() {

    }

    /**
     * 获取单例
     */
    public static JSBrige getInstance() {
        return instance;
    }

    public void callJS(final String function, final Json param, ResultCallback callback) {
        callJS(function, param, JS_TIMEOUT, callback);
    }

    /**
     * Checks the arguments, then runs the call on the main thread once the page is ready; early
     * failures reach the callback as ret -1 with an error field in extra.
     */
    public void callJS(final String function, final Json param, final long timeout, final ResultCallback callback) {

        // A null or empty function name or a null param fails at once; with a null callback nobody
        // is told.
        if (function == null || function.length() <= 0 || param == null) {
            if (callback != null) {
                Json result = new Json("{}");
                result.putString("error", "Params error please check");
                callback.onResult(-1, result);
            }
            return;
        }

        if (isInitSuccess()) {
            // Already ready: one item is emitted on a new thread and observed on the main thread,
            // where the WebView has to be driven.
            Observable<String> observable = Observable.just("").subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());

            observable.subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    executeCallJS(function, param, timeout, callback);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                    Json result = new Json("{}");
                    result.putString("error", "Init error");
                    callback.onResult(-1, result);
                }
            });
        } else {
            // 每 500ms 检查一次是否初始化完成，最多 20 次
            // Still not ready after the last check, the call is answered with ret -1.
            Observable<Long> observable = Observable.interval(500, TimeUnit.MILLISECONDS).take(20).takeUntil(new Predicate<Long>() {
                @Override
                public boolean test(Long aLong) throws Exception {
                    return isInitSuccess();
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());

            observable.subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    if (isInitSuccess()) {
                        executeCallJS(function, param, timeout, callback);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                    Json result = new Json("{}");
                    result.putString("error", "Init error");
                    callback.onResult(-1, result);
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    // Completion also follows a successful run, so the flag is checked again to
                    // avoid a second, failing answer.
                    if (!isInitSuccess()) {
                        Json result = new Json("{}");
                        result.putString("error", "Init error");
                        callback.onResult(-1, result);
                    }
                }
            });
        }
    }

    /**
     * Posted to mHandler by executeCallJS; when it fires it answers ret -1 only if its call id is
     * still pending.
     */
    class TimeoutTask implements Runnable {
        private int callId;

        public TimeoutTask(int callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            // remove makes the timeout and notifyWeb3Result exclusive: a result that arrived first
            // leaves null here, and a result arriving after this finds nothing.
            ResultCallback callback = mCallbackHashMap.remove(callId);
            if (callback != null) {
                Json result = new Json("{}");
                result.putString("error", "opt timeout, please try again later ");
                callback.onResult(-1, result);
            }
        }

    }

    /**
     * 执行页面中的JS方法
     *
     * @param function  方法名
     * @param param     参数
     * @param timeout   超时时间  单位 ms
     */
    private void executeCallJS(String function, Json param, long timeout,
                               ResultCallback callback) {

        // The id goes into the argument so the page can echo it back; the third call, for example,
        // sends "callid":3 and its callback is stored under 3.
        param.putInt("callid", ++mCallID);

        mCallbackHashMap.put(mCallID, callback);

        String p = param.toString();

        TimeoutTask timeoutTask = new TimeoutTask(mCallID);

        // The timeout stays posted even after a result arrives; TimeoutTask then finds no entry
        // and does nothing.
        mHandler.postDelayed(timeoutTask, timeout);

        // Makes the JSON fit inside a single-quoted JavaScript string: each backslash is doubled
        // first, then each ' becomes \', since the reverse order would double the backslashes just
        // added. For example {"n":"it's"} becomes {"n":"it\'s"}.
        String replace = p.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("'", "\\\\'");

        try {
            // Injects function('json') inside a try; if the JavaScript throws, the page builds
            // {ret:-1, callid, extra:{error}} itself and passes it to client.notifyWeb3Result, so
            // failures come back by the normal result path under the same id.
            mWebView.loadUrl("javascript:void(function(){" +
                    "try{" +
                    function + "('" + replace + "');" +
                    "}catch(e){console.error('callJS error, function:" + function + ", msg:' + e.toString()); var result = new Object();var extra = new Object(); extra.error=e.toString(); result.ret = -1; result.callid=" + mCallID + "; result.extra = extra; client.notifyWeb3Result(JSON.stringify(result));}" +
                    "}())");
        } catch (Throwable e) {
            // If loadUrl itself throws, the callback is answered directly with ret -1.
            if (callback != null) {
                Json result = new Json("{}");
                result.putString("error", "opt timeout ");
                callback.onResult(-1, result);
            }
        }
    }

    private boolean isInitSuccess() {
        return isInit;
    }

    /**
     * Sends values read from ChainSettings for the saved context to the page function
     * updateEosBaseConfig through the normal callJS path; the answer is ignored.
     */
    private void updateEosBaseConfig() {
        Json json = new Json("{}");
        json.putInt("blockChainId", ChainSettings.getInstance().getChainId(mContext));
        json.putString("httpServer", ChainSettings.getInstance().getNodeUrl(mContext));
        json.putString("chainId", ChainSettings.getInstance().getEndpointUrl(mContext));
        getInstance().callJS("updateEosBaseConfig",json, new ResultCallback() {
            @Override
            public void onResult(int ret, Json extra) {
            }
        });
    }

    /**
     * 初始化
     */
    public void init(final Context context) {
        // While a load is in progress a repeated init is a no-op, and the earlier context is kept.
        if (isPageLoading) {
            return;
        }
        mContext = context;
        // Cleared before the reload so calls made meanwhile poll instead of reaching an old page.
        isInit = false;
        // The bridge page lives at compress/main.html under the WebPathUtils web root;
        // onPageStarted and onPageFinished must see this exact string to change isInit.
        BASE_URL = "file://" + WebPathUtils.getWebRootPath(mContext) + "compress/main.html";
        Observable.just("").subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // Runs on the main thread, where the WebView is created. A WebView
                                // from an earlier init is released first.
                                if (mWebView != null) {
                                    mWebView.destroy();
                                }
                                mWebView = new TPWebView(context);
                                // Exposes this object to the page as client; from JavaScript only
                                // methods annotated @JavascriptInterface, here notifyWeb3Result,
                                // can be called.
                                mWebView.addJavascriptInterface(JSBrige.this, "client");
                                mWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);
                                        isPageLoading = false;
                                        // Only the bridge page marks the bridge ready; other
                                        // finished URLs leave isInit as it was.
                                        if (TextUtils.equals(BASE_URL, url)) {
                                            isInit = true;
                                        }
                                        // Runs after every finished load; because isInit is set
                                        // first, the config call on the bridge page executes at
                                        // once rather than polling.
                                        updateEosBaseConfig();
                                    }

                                    @Override
                                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                        super.onPageStarted(view, url, favicon);
                                        isPageLoading = true;
                                        if (TextUtils.equals(BASE_URL, url)) {
                                            isInit = false;
                                        }
                                    }

                                    @Override
                                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                        super.onReceivedError(view, request, error);
                                        // An error ends the loading state so a later init can run,
                                        // but it does not set isInit.
                                        isPageLoading = false;
                                    }
                                });
                                loadJs();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
    }

    private void loadJs() {
        mWebView.loadUrl(BASE_URL);
    }

    @JavascriptInterface
    public void notifyWeb3Result(final String resultText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Json result = new Json(resultText);

                     // A missing ret is read as -1, the failure code.
                     int ret = result.getInt("ret", -1);
                    int callid = result.getInt("callid", -1);

                    // A callid already removed by TimeoutTask, unknown or missing matches nothing,
                    // and the result is dropped.
                    ResultCallback callback = mCallbackHashMap.get(callid);
                    if (callback != null) {
                        mCallbackHashMap.remove(callid);
                        // extra falls back to an empty object when the page sent none.
                        Json extra = result.getObject("extra", "{}");
                        callback.onResult(ret, extra);
                    }

                } catch (Exception e) {
                    // Text that fails to parse is only logged; its callback stays pending until
                    // the timeout answers it.
                    e.printStackTrace();

                }
            }
        });
    }
}
