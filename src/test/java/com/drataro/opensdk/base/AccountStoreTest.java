/*
 * The tests drive the shared TPManager against a new Sdk fixture in each test. Every test that
 * stores accounts first calls setSeed with an empty seed, so private keys go in as plain text
 * before any real seed is set. Accounts are stored with sdk.account and read back through
 * TPManager, the React bridge or the store itself. Seed tests then check each stored key by
 * decrypting it with KeyCipher.
 */
package com.drataro.opensdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.drataro.opensdk.config.EndpointUrls;
import com.drataro.opensdk.config2.ChainSettings;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.net.custom.Json;
import com.drataro.opensdk.utils.JSBrige;
import com.drataro.opensdk.utils.KeyCipher;
import com.facebook.react.bridge.ReadableArray;

import org.ixvimex.testing.Outcome;
import org.ixvimex.testing.Sdk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's jobs that need no outside party: initialisation, settings, the account store and its
 * seed.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private final TPManager manager = TPManager.getInstance();

    @Test
    public void initSdkOpensTheStoreAndLoadsThePage() {
        Sdk sdk = new Sdk();
        // Building the fixture already loads compress/main.html from the asset folder that
        // WebPathUtils gives.
        assertEquals("file:///android_asset/compress/main.html", shadowOf(Sdk.webView()).getLastLoadedUrl());
        // An empty seed is accepted on a fresh store.
        assertTrue(manager.setSeed(sdk.app.reactContext, ""));
        sdk.account("opened", "active", "EOS1", "5K1", NetTypeEnum.EOS_MAINNET);
        // stored lists one entry for each stored row with that account name.
        assertEquals(1, sdk.stored("opened").size());
    }

    @Test
    public void accountsAreThoseOfTheCurrentNetTypeInStoreOrder() {
        Sdk sdk = new Sdk();
        manager.setSeed(sdk.app.reactContext, "");
        sdk.account("alice", "active", "EOS1", "5K1", NetTypeEnum.EOS_MAINNET);
        sdk.account("bob", "active", "EOS2", "5K2", NetTypeEnum.KYLIN);
        sdk.account("carol", "active", "EOS3", "5K3", NetTypeEnum.EOS_MAINNET);
        Outcome outcome = new Outcome();
        sdk.app.nativeUtils.tpAccounts(outcome);
        ReadableArray accounts = (ReadableArray) outcome.value;
        // With no net type set, only the two EOS_MAINNET accounts come back; bob on KYLIN is left
        // out. The order is the order they were stored.
        assertEquals(2, accounts.size());
        assertEquals("alice", accounts.getString(0));
        assertEquals("carol", accounts.getString(1));

        // Switching the net type alone changes what getAccounts lists: now only the KYLIN account.
        manager.setBlockChain(sdk.app.reactContext, NetTypeEnum.KYLIN, "http://127.0.0.1:9/");
        assertEquals(Arrays.asList("bob"), manager.getAccounts(sdk.app.reactContext));
    }

    @Test
    public void aCallToAPageThatNeverLoadsIsAnsweredWithAnError() {
        new Sdk();
        Json[] answer = new Json[1];
        // The fixture's page never finishes loading, so callJS still calls back, with an error in
        // extra. waitFor polls until that happens.
        JSBrige.getInstance().callJS("getExpiration", new Json("{}"), (code, extra) -> answer[0] = extra);
        Outcome.waitFor(() -> answer[0] != null);
        assertEquals("Init error", answer[0].getString("error"));
    }

    @Test
    public void blockChainAndPluginNodeAreSaved() {
        Sdk sdk = new Sdk();
        Context context = sdk.app.reactContext;
        ChainSettings settings = ChainSettings.getInstance();
        manager.setBlockChain(context, NetTypeEnum.BOS_TEST, "http://127.0.0.1:8888");
        manager.setAppPluginNode(context, "http://127.0.0.1:8889");
        assertEquals(NetTypeEnum.BOS_TEST, settings.getNetType(context));
        assertEquals("http://127.0.0.1:8888", settings.getNodeUrl(context));
        // The endpoint is the EndpointUrls constant for BOS_TEST, read back from the settings.
        assertEquals(EndpointUrls.BOS_TEST_URL, settings.getEndpointUrl(context));
        assertEquals(6, settings.getChainId(context));
        assertEquals("http://127.0.0.1:8889", settings.getPluginUrl(context));
        // A null node URL is saved and read back as "".
        manager.setBlockChain(context, NetTypeEnum.JUNGLE, null);
        assertEquals(NetTypeEnum.JUNGLE, settings.getNetType(context));
        assertEquals("", settings.getNodeUrl(context));
    }

    @Test
    public void theFirstSeedEncryptsKeysAndModifySeedReEncryptsThem() {
        Sdk sdk = new Sdk();
        Context context = sdk.app.reactContext;
        manager.setSeed(context, "");
        sdk.account("erin", "active", "EOS5", "5KErin", NetTypeEnum.EOS_MAINNET);
        sdk.account("erin", "active", "EOS5", "5KErinKylin", NetTypeEnum.KYLIN);

        // The first non-empty seed encrypts every stored key, on every net type, so both keys open
        // with it afterwards.
        assertTrue(manager.setSeed(context, "first seed"));
        assertEquals(Arrays.asList("5KErin", "5KErinKylin"), keysOpenedWith(sdk, "first seed"));
        // The same seed is accepted again. A wrong one is refused, and after that getSeed gives
        // null.
        assertTrue(manager.setSeed(context, "first seed"));
        assertFalse(manager.setSeed(context, "wrong seed"));
        assertEquals(null, ChainSettings.getInstance().getSeed());

        // A wrong old seed leaves the keys encrypted under the first seed.
        manager.modifySeed(context, "not the seed", "second seed");
        assertEquals(Arrays.asList("5KErin", "5KErinKylin"), keysOpenedWith(sdk, "first seed"));
        manager.modifySeed(context, "first seed", "second seed");
        assertEquals(Arrays.asList("5KErin", "5KErinKylin"), keysOpenedWith(sdk, "second seed"));
        // After modifySeed the new seed is accepted and the old one is refused.
        assertTrue(manager.setSeed(context, "second seed"));
        assertFalse(manager.setSeed(context, "first seed"));
    }

    private static List<String> keysOpenedWith(Sdk sdk, String seed) {
        List<String> keys = new ArrayList<>();
        for (AccountData data : sdk.store.queryAllAccounts(sdk.app.reactContext)) {
            // decrypt gives null for a key this seed does not open, so a wrong seed shows up as
            // null entries in the list.
            keys.add(KeyCipher.decrypt(sdk.app.reactContext, data.getPk(), seed));
        }
        return keys;
    }

    @Test
    public void clearAuthRemovesOnlyTheCurrentNetTypesAccount() {
        Sdk sdk = new Sdk();
        manager.setSeed(sdk.app.reactContext, "");
        sdk.account("dave", "active", "EOS4", "5K4", NetTypeEnum.EOS_MAINNET);
        sdk.account("dave", "active", "EOS4", "5K4", NetTypeEnum.KYLIN);
        manager.clearAuth(sdk.app.reactContext, "dave");
        // Only the KYLIN row is left because the current net type is EOS_MAINNET. The entry shows
        // the net type, perm, public key and private key.
        assertEquals(Arrays.asList("KYLIN active EOS4 5K4"), sdk.stored("dave"));
    }
}
