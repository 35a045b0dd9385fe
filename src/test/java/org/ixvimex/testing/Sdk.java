package org.ixvimex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drataro.opensdk.base.NetTypeEnum;
import com.drataro.opensdk.base.TPManager;
import com.drataro.opensdk.config2.AccountDatabase;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.utils.JSBrige;
import com.drataro.opensdk.webview.TPWebView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started and the SDK initialised as JavaScript does it (NativeUtils.tpInitSDK), with the
 * SDK's own account store at hand.
 */
public class Sdk {
    public final App app = new App();
    public final AccountDatabase store;

    public Sdk() {
        TPWebView before = webView();
        app.nativeUtils.tpInitSDK();
        Outcome.waitFor(() -> webView() != before);
        store = new AccountDatabase(app.reactContext);
    }

    /** Points the SDK at the chain node and its plugin, as a dapp does. */
    public void useNode(String url) {
        TPManager.getInstance().setBlockChain(app.reactContext, NetTypeEnum.EOS_MAINNET, url);
        TPManager.getInstance().setAppPluginNode(app.reactContext, url);
    }

    public AccountData account(String name, String perm, String publicKey, String privateKey, NetTypeEnum netType) {
        AccountData data = new AccountData();
        data.setAccount(name);
        data.setPerm(perm);
        data.setKey(publicKey);
        data.setPk(privateKey);
        data.setNetType(netType);
        store.addOrReplaceAccount(app.reactContext, data);
        return data;
    }

    public List<String> stored(String name) {
        List<String> rows = new ArrayList<>();
        for (AccountData data : store.queryAllAccounts(app.reactContext)) {
            if (data.getAccount().equals(name)) {
                rows.add(data.getNetType() + " " + data.getPerm() + " " + data.getKey() + " " + data.getPk());
            }
        }
        return rows;
    }

    /** The next Intent the app started, once it has. */
    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        Outcome.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The hidden WebView that JSBrige made last. */
    public static TPWebView webView() {
        try {
            Field field = JSBrige.class.getDeclaredField("mWebView");
            field.setAccessible(true);
            return (TPWebView) field.get(JSBrige.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
