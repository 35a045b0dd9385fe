/*
 * Checks the requests sent to the wallet app and how its answers reach the caller, both from
 * NativeUtils calls made as JavaScript would and from TPManager.transfer. Each call starts an
 * intent. walletRequest reads that intent back through WalletApp.request and checks the shared
 * dapp fields. WalletApp.answer then replies with approve, cancel or refuse, and the Outcome
 * receives the result. NativeUtils resolves its promise, while TPManager reports success, cancel
 * or error to its listener.
 */
package org.ixvimex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drataro.opensdk.base.TPManager;
import com.drataro.opensdk.simple.model.Transfer;
import com.facebook.react.bridge.WritableNativeMap;

import org.ixvimex.testing.App;
import org.ixvimex.testing.Outcome;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.wallet.WalletApp;

/**
 * Requests to the wallet app and its answers, from JavaScript's calls and from TPManager.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletRequestsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts its own App.
     */
    private final App app = new App();
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Options carrying the three dapp fields that every request is checked for, plus extra entries
     * given as key, value, key, value.
     */
    private WritableNativeMap opt(String... pairs) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("dappName", "Ixvimex");
        map.putString("dappIcon", "https://ixvimex.org/icon.png");
        map.putString("actionId", "a-1");
        for (int i = 0; i < pairs.length; i += 2) {
            map.putString(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The request the wallet got, checked for the dapp fields and the chain. */
    private Intent walletRequest(String action, String chainId) throws Exception {
        // Takes the intent most recently started from the application, which is how each request
        // reaches the wallet.
        Intent intent = shadowOf(application).getNextStartedActivity();
        JSONObject request = WalletApp.request(intent);
        assertEquals(action, request.getString("action"));
        assertEquals("Ixvimex", request.getString("dappName"));
        assertEquals("https://ixvimex.org/icon.png", request.getString("dappIcon"));
        assertEquals("a-1", request.getString("actionId"));
        // A null chainId skips the chain check; the transfer requests pass null.
        if (chainId != null) {
            JSONObject chain = request.getJSONArray("blockchains").getJSONObject(0);
            assertEquals("ethereum", chain.getString("network"));
            assertEquals(chainId, chain.getString("chainId"));
        }
        return intent;
    }

    /**
     * An approved answer has result 1 and echoes the action id and the account the wallet answered
     * with.
     */
    private static void assertApproved(Outcome outcome, String kind) throws Exception {
        outcome.await();
        assertEquals(kind, outcome.kind);
        JSONObject answer = new JSONObject(outcome.text());
        assertEquals(1, answer.getInt("result"));
        assertEquals("a-1", answer.getString("actionId"));
        assertEquals("0x1234", answer.getString("wallet"));
    }

    @Test
    public void tpLoginAsksTheWalletAndResolvesItsAnswer() throws Exception {
        Outcome outcome = new Outcome();
        app.nativeUtils.tpLogin(opt(), outcome);
        WalletApp.answer(application, walletRequest("login", "1"), WalletApp.APPROVE, "0x1234");
        assertApproved(outcome, "resolve");
    }

    @Test
    public void tpSignSendsMessageAndSignType() throws Exception {
        Outcome outcome = new Outcome();
        app.nativeUtils.tpSign(opt("message", "hello", "signType", "personal"), outcome);
        Intent request = walletRequest("sign", "1");
        assertEquals("hello", WalletApp.request(request).getString("message"));
        assertEquals("personal", WalletApp.request(request).getString("signType"));
        WalletApp.answer(application, request, WalletApp.APPROVE, "0x1234");
        assertApproved(outcome, "resolve");
    }

    @Test
    public void tpTransactionSendsTxDataAndTheChainIdOrOne() throws Exception {
        Outcome outcome = new Outcome();
        app.nativeUtils.tpTransaction(opt("txData", "{\"to\":\"0x9\"}", "chainId", "56"), outcome);
        Intent request = walletRequest("pushTransaction", "56");
        assertEquals("{\"to\":\"0x9\"}", WalletApp.request(request).getString("txData"));
        WalletApp.answer(application, request, WalletApp.APPROVE, "0x1234");
        assertApproved(outcome, "resolve");

        // Without a chainId option, the request's chain id is "1".
        app.nativeUtils.tpTransaction(opt("txData", "{}"), new Outcome());
        walletRequest("pushTransaction", "1");
    }

    @Test
    public void transferAsksTheWalletAndTheListenerGetsEachAnswer() throws Exception {
        Transfer transfer = new Transfer();
        transfer.setDappName("Ixvimex");
        transfer.setDappIcon("https://ixvimex.org/icon.png");
        transfer.setActionId("a-1");
        transfer.setFrom("alice");
        transfer.setTo("bob");
        transfer.setContract("eosio.token");
        transfer.setSymbol("EOS");
        transfer.setAmount("1.0000");
        transfer.setMemo("thanks");

        // The transfer is sent three times: approve gives success, cancel gives kind "cancel" with
        // result 0, and refuse gives "error" with result 2.
        Outcome approved = new Outcome();
        TPManager.getInstance().transfer(application, transfer, approved);
        Intent request = walletRequest("transfer", null);
        assertEquals("bob", WalletApp.request(request).getString("to"));
        assertEquals("1.0000", WalletApp.request(request).getString("amount"));
        WalletApp.answer(application, request, WalletApp.APPROVE, "0x1234");
        assertApproved(approved, "success");

        Outcome cancelled = new Outcome();
        TPManager.getInstance().transfer(application, transfer, cancelled);
        WalletApp.answer(application, walletRequest("transfer", null), WalletApp.CANCEL, "0x1234");
        assertEquals("cancel", cancelled.await().kind);
        assertEquals(0, new JSONObject(cancelled.text()).getInt("result"));

        Outcome refused = new Outcome();
        TPManager.getInstance().transfer(application, transfer, refused);
        WalletApp.answer(application, walletRequest("transfer", null), WalletApp.REFUSE, "0x1234");
        assertEquals("error", refused.await().kind);
        assertEquals(2, new JSONObject(refused.text()).getInt("result"));
    }

    @Test
    public void withNoWalletInstalledTheListenerGetsAnErrorAtOnce() throws Exception {
        // Once unresolvable intents throw, transfer reports "wallet not installed" before
        // returning, with no await, and no started activity is recorded.
        shadowOf(application).checkActivities(true);
        Outcome outcome = new Outcome();
        TPManager.getInstance().transfer(application, new Transfer(), outcome);
        assertEquals("error", outcome.kind);
        assertEquals("wallet not installed", new JSONObject(outcome.text()).getString("error"));
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
