/*
 * Exercises the jobs TPManager runs through JavaScript in a hidden WebView: calling page
 * functions, authorizing a permission and signing with a locally stored key. Each test starts a
 * local chain node and a PageHost, sets a seed on the shared manager and stores accounts whose
 * private keys are encrypted with that seed. When the node shows the permission with the stored
 * key and linked to the wanted action, auth and push finish without starting an activity.
 * Otherwise the manager sends a request to the wallet app and waits for its answer. Each signature
 * is verified by recovering its public key through the page.
 */
package com.drataro.opensdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.drataro.opensdk.config.EndpointUrls;
import com.drataro.opensdk.config2.KeyValueCache;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.innerwallet.model.AuthorizePerm;
import com.drataro.opensdk.innerwallet.model.LinkAction;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.simple.model.Transaction;
import com.drataro.opensdk.utils.JSBrige;
import com.drataro.opensdk.utils.KeyCipher;

import org.ixvimex.testing.Outcome;
import org.ixvimex.testing.PageHost;
import org.ixvimex.testing.Sdk;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;

import standin.chain.ChainNode;
import standin.wallet.WalletApp;

/**
 * The jobs that run through the page in the hidden WebView: authorization and local signing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSigningTest {
    /**
     * The public half of the key pair stored for accounts that sign locally; every recovery check
     * below must return this key.
     */
    private static final String PUBLIC_KEY = "EOS6aEU4hpM84Cncg9a2ES9tmUWoqjFDPQA6vGdYgn67G8X6gEDXY";
    private static final String PRIVATE_KEY = "5JPM5UL8Z6v8WjhgaoLJIluPMope8KywE2kPe2gSFlAJkovgdm8";
    /**
     * The seed that encrypts stored private keys; KeyCipher.decrypt needs the same seed to read
     * them back.
     */
    private static final String SEED = "seed words";

    private final TPManager manager = TPManager.getInstance();
    private ChainNode node;
    private PageHost page;
    private Sdk sdk;
    private Context context;

    @Before
    public void start() throws Exception {
        node = new ChainNode();
        page = new PageHost();
        sdk = new Sdk();
        context = sdk.app.reactContext;
        sdk.useNode(node.url());
        // setSeed returns true for this seed, and returns false for a different one later in
        // pushTransactionSignsLocallyAndPushesToTheNode.
        assertTrue(manager.setSeed(context, SEED));
    }

    @After
    public void stop() {
        page.close();
        node.close();
    }

    /**
     * An authorization for permission "trade" limited to arcade::play, with action id "x1". The
     * local signature in authWithThePermOnChainAndLinkedSignsLocally covers that id.
     */
    private static AuthorizePerm authorizePerm(String account) {
        LinkAction play = new LinkAction();
        play.setContract("arcade");
        play.setAction("play");
        AuthorizePerm perm = new AuthorizePerm();
        perm.setAccount(account);
        perm.setPerm("trade");
        perm.setActions(Collections.singletonList(play));
        perm.setActionId("x1");
        return perm;
    }

    @Test
    public void theLoadedPageAnswersCallJs() {
        Json[] answer = new Json[2];
        int[] ret = new int[2];
        Json param = new Json("{}");
        param.putString("headBlockTime", "2026-12-17T10:00:00.500");
        JSBrige.getInstance().callJS("getExpiration", param, (code, extra) -> { ret[0] = code; answer[0] = extra; });
        JSBrige.getInstance().callJS("noSuchFunction", new Json("{}"), (code, extra) -> { ret[1] = code; answer[1] = extra; });
        Outcome.waitFor(() -> answer[0] != null && answer[1] != null);
        assertEquals(0, ret[0]);
        // The expected expiration is the given head block time one minute later, with the
        // milliseconds dropped.
        assertEquals("2026-12-17T10:01:00", answer[0].getString("expiration"));
        // An unknown function answers with code -1 and an error text that names the function.
        assertEquals(-1, ret[1]);
        assertTrue(answer[1].getString("error").contains("noSuchFunction"));
    }

    /** The wallet's request for a new key, approved for the account; the account saved with that key. */
    private void approveNewKey(AuthorizePerm perm, String walletAccount) throws Exception {
        Outcome outcome = new Outcome();
        // auth sends the wallet a new public key to add, with the node's get_permission endpoint
        // as pluginUrl.
        manager.auth(context, perm, outcome);
        Intent request = Sdk.nextStarted();
        JSONObject sent = WalletApp.request(request);
        assertEquals("authorizePerm", sent.getString("action"));
        assertEquals(node.url() + "/v1/info/get_permission", sent.getString("pluginUrl"));
        String publicKey = sent.getString("publicKey");
        assertTrue(publicKey, publicKey.startsWith("EOS"));
        // The wallet approves for walletAccount, which can differ from the account that was asked
        // for. In authWithNoAccountAsksTheWalletWithANewKey the requested account is empty.
        WalletApp.answer(context, request, WalletApp.APPROVE, walletAccount);
        assertEquals("success", outcome.await().kind);

        AccountData saved = sdk.store.queryAccount(context, walletAccount, NetTypeEnum.EOS_MAINNET);
        assertEquals(publicKey, saved.getKey());
        assertEquals("trade", saved.getPerm());
        // The saved private key is stored encrypted with the seed. Decrypting it, signing "check"
        // and recovering the signer must give the saved public key, which proves the two halves
        // match.
        String privateKey = KeyCipher.decrypt(context, saved.getPk(), SEED);
        assertTrue(privateKey.startsWith("5"));
        assertEquals(publicKey, page.recover("recover", signed(privateKey, "check"), "check"));
    }

    /**
     * Signs the data with the private key through the page's arbitrarySignature function and
     * blocks until the signature returns.
     */
    private String signed(String privateKey, String data) {
        Json param = new Json("{}");
        param.putString("privateKey", privateKey);
        param.putString("data", data);
        Json[] answer = new Json[1];
        JSBrige.getInstance().callJS("arbitrarySignature", param, (code, extra) -> answer[0] = extra);
        Outcome.waitFor(() -> answer[0] != null);
        return answer[0].getString("signature");
    }

    @Test
    public void authWithThePermNotOnChainAsksTheWalletWithANewKey() throws Exception {
        // On the node the account has only "active", with another key, so "trade" is missing and
        // the wallet is asked to add a new key.
        node.addPermission("newbie", "active", "EOS_OTHER");
        approveNewKey(authorizePerm("newbie"), "newbie");
    }

    @Test
    public void authWithNoAccountAsksTheWalletWithANewKey() throws Exception {
        approveNewKey(authorizePerm(""), "freshacct");
    }

    @Test
    public void authWithThePermOnChainButNotLinkedAsksTheWalletAndKeepsTheStoredKey() throws Exception {
        // Here "trade" exists with the stored key but no action is linked to it. The wallet
        // request carries that existing public key, not a new one, and the stored private key
        // stays the same after approval.
        node.addPermission("relinker", "trade", PUBLIC_KEY);
        sdk.account("relinker", "trade", PUBLIC_KEY, PRIVATE_KEY, NetTypeEnum.EOS_MAINNET);
        Outcome outcome = new Outcome();
        manager.auth(context, authorizePerm("relinker"), outcome);
        Intent request = Sdk.nextStarted();
        assertEquals(PUBLIC_KEY, WalletApp.request(request).getString("publicKey"));
        WalletApp.answer(context, request, WalletApp.APPROVE, "relinker");
        assertEquals("success", outcome.await().kind);
        AccountData saved = sdk.store.queryAccount(context, "relinker", NetTypeEnum.EOS_MAINNET);
        assertEquals(PRIVATE_KEY, KeyCipher.decrypt(context, saved.getPk(), SEED));
    }

    @Test
    public void authWithThePermOnChainAndLinkedSignsLocally() throws Exception {
        // Permission, key and link all match on the node, so auth finishes without starting any
        // activity.
        node.addPermission("signer", "trade", PUBLIC_KEY, "arcade::play");
        sdk.account("signer", "trade", PUBLIC_KEY, PRIVATE_KEY, NetTypeEnum.EOS_MAINNET);
        Outcome outcome = new Outcome();
        manager.auth(context, authorizePerm("signer"), outcome);
        JSONObject answer = new JSONObject(outcome.await().text());
        assertEquals("success", outcome.kind);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, answer.getInt("result"));
        assertEquals("signer", answer.getString("wallet"));
        // The signed data is the answer's timestamp, the account and the action id, followed by a
        // fixed suffix, joined with no separators. Recovering the signer over that text must give
        // the stored public key.
        String data = answer.getLong("timestamp") + "signer" + "x1" + "DrataRo";
        assertEquals(PUBLIC_KEY, page.recover("recover", answer.getString("sign"), data));
    }

    @Test
    public void pushTransactionSignsLocallyAndPushesToTheNode() throws Exception {
        node.addPermission("trader", "trade", PUBLIC_KEY, "arcade::play");
        // The node serves an ABI for arcade that defines the play action's fields. The ABI is then
        // found cached under the contract name after the push.
        node.setAbi("arcade", new JSONObject("{\"version\":\"eosio::abi/1.1\",\"structs\":[{\"name\":\"play\",\"base\":\"\","
                + "\"fields\":[{\"name\":\"player\",\"type\":\"name\"},{\"name\":\"score\",\"type\":\"uint32\"}]}],"
                + "\"actions\":[{\"name\":\"play\",\"type\":\"play\",\"ricardian_contract\":\"\"}]}"));
        sdk.account("trader", "trade", PUBLIC_KEY, PRIVATE_KEY, NetTypeEnum.EOS_MAINNET);
        Transaction transaction = new Transaction();
        transaction.setActionId("t1");
        transaction.setActions("[{\"account\":\"arcade\",\"name\":\"play\",\"authorization\":[{\"actor\":\"trader\","
                + "\"permission\":\"trade\"}],\"data\":{\"player\":\"trader\",\"score\":7}}]");

        Outcome outcome = new Outcome();
        manager.pushTransaction(context, transaction, outcome);
        JSONObject answer = new JSONObject(outcome.await().text());
        assertEquals("success", outcome.kind);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        JSONObject pushed = node.pushed.get(0);
        String packed = pushed.getString("packed_trx");
        HexFormat hex = HexFormat.of();
        // The transaction id is the SHA-256 hash of the packed transaction bytes, so it is
        // recomputed here from the hex the node received.
        String id = hex.formatHex(MessageDigest.getInstance("SHA-256").digest(hex.parseHex(packed)));
        assertEquals(id, answer.getString("txID"));
        assertEquals("trader", answer.getString("wallet"));
        assertEquals("t1", answer.getString("actionId"));
        // recover-tx gets the mainnet endpoint setting and the packed transaction, and must
        // recover the stored public key from the pushed signature.
        assertEquals(PUBLIC_KEY, page.recover("recover-tx", pushed.getJSONArray("signatures").getString(0),
                EndpointUrls.EOS_MAINNET_URL, packed));
        assertNotNull(KeyValueCache.getInstance().getSecureValue(context, "arcade"));

        // A second signature carries its own actions' ABIs alone.
        Outcome again = new Outcome();
        manager.pushTransaction(context, transaction, again);
        again.await();
        String signCall = shadowOf(Sdk.webView()).getLastLoadedUrl();
        // Only one ABI appears in the URL of the second signing call. The count of "eosio::abi"
        // markers is the split length minus one, and limit -1 keeps a marker at the very end
        // counted.
        assertEquals(1, signCall.split("eosio::abi", -1).length - 1);

        // setSeed refuses a wrong seed, and the next push then ends with the error "seed error".
        assertFalse(manager.setSeed(context, "wrong seed"));
        Outcome refused = new Outcome();
        manager.pushTransaction(context, transaction, refused);
        assertEquals("error", refused.await().kind);
        assertEquals("seed error", new JSONObject(refused.text()).getString("error"));
    }
}
