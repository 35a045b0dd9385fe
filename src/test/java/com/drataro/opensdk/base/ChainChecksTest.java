/*
 * Drives TPManager's permission and link checks against a local chain node, and checks the push
 * path that hands a transaction to the wallet app. Each test registers permissions on the node and
 * stores an account through the Sdk helper. It then calls the manager with an Outcome and waits on
 * it for the success or error kind. The manager is one shared instance, so start points it at the
 * fresh node and sets its seed before every test, and stop closes the node after each one.
 */
package com.drataro.opensdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.drataro.opensdk.innerwallet.model.LinkAction;
import com.drataro.opensdk.simple.model.Transaction;

import org.ixvimex.testing.Outcome;
import org.ixvimex.testing.Sdk;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.chain.ChainNode;
import standin.wallet.WalletApp;

/**
 * Permission and link checks against the chain node, and a push that the wallet must authorize.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainChecksTest {
    /**
     * A single process-wide instance, so settings made through it, such as the node URL and the
     * seed, persist across tests unless start sets them again.
     */
    private final TPManager manager = TPManager.getInstance();
    private ChainNode node;
    private Sdk sdk;
    private Context context;

    @Before
    public void start() throws Exception {
        node = new ChainNode();
        sdk = new Sdk();
        context = sdk.app.reactContext;
        // Routes the SDK's chain calls to this test's node, so permission lookups are answered
        // from what each test adds with addPermission.
        sdk.useNode(node.url());
        manager.setSeed(context, "");
    }

    @After
    public void stop() {
        node.close();
    }

    /**
     * Waits for the outcome, requires the error kind and returns the "error" field of its JSON
     * text. An empty text returns an empty string instead of failing to parse, which lets the
     * tests tell an error with no message from a named one.
     */
    private static String error(Outcome outcome) throws Exception {
        assertEquals("error", outcome.await().kind);
        return outcome.text().isEmpty() ? "" : new JSONObject(outcome.text()).getString("error");
    }

    private static LinkAction link(String contract, String action) {
        LinkAction link = new LinkAction();
        link.setContract(contract);
        link.setAction(action);
        return link;
    }

    /**
     * Builds a Transaction whose actions JSON holds one action per "contract::action" argument,
     * each authorized by the given actor and permission, with empty data. split with limit -1
     * keeps a trailing empty part, so "arcade::" gives contract "arcade" and name "" rather than a
     * one-element array on which parts[1] would throw.
     */
    private static Transaction transaction(String actor, String permission, String... contractActions) {
        StringBuilder actions = new StringBuilder("[");
        for (String contractAction : contractActions) {
            String[] parts = contractAction.split("::", -1);
            // The builder starts as "[" of length 1, so a comma is written only once an action has
            // been appended, and never before the first.
            actions.append(actions.length() > 1 ? "," : "").append("{\"account\":\"").append(parts[0])
                    .append("\",\"name\":\"").append(parts[1]).append("\",\"authorization\":[{\"actor\":\"")
                    .append(actor).append("\",\"permission\":\"").append(permission).append("\"}],\"data\":{}}");
        }
        Transaction transaction = new Transaction();
        transaction.setActions(actions.append("]").toString());
        return transaction;
    }

    @Test
    public void isPermExistedWantsThePermWithTheStoredKey() throws Exception {
        // Both permissions exist on the node, but the stored account holds only the key of
        // "trade". Because "nokey" has a different key, it must be reported as not existing.
        node.addPermission("permowner", "trade", "EOS_KEY_A");
        node.addPermission("permowner", "nokey", "EOS_KEY_B");
        sdk.account("permowner", "trade", "EOS_KEY_A", "5KA", NetTypeEnum.EOS_MAINNET);

        Outcome found = new Outcome();
        manager.isPermExisted(context, "permowner", "trade", found);
        assertEquals("success", found.await().kind);
        Outcome otherKey = new Outcome();
        manager.isPermExisted(context, "permowner", "nokey", otherKey);
        assertEquals("perm not existed", error(otherKey));
        Outcome unknown = new Outcome();
        manager.isPermExisted(context, "permowner", "ghost", unknown);
        assertEquals("perm not existed", error(unknown));

        // A node closed before use gives a URL that nothing answers. The lookup therefore fails
        // with the fetch error, not with "perm not existed".
        ChainNode gone = new ChainNode();
        gone.close();
        manager.setAppPluginNode(context, gone.url());
        Outcome unanswered = new Outcome();
        manager.isPermExisted(context, "nobodyhere", "trade", unanswered);
        assertEquals("get perm info error", error(unanswered));
    }

    @Test
    public void isPermLinkActionReadsTheTransaction() throws Exception {
        node.addPermission("linker", "game", "EOS_KEY_L", "arcade::play");
        sdk.account("linker", "game", "EOS_KEY_L", "5KL", NetTypeEnum.EOS_MAINNET);
        // The actions are written with permission "active", yet getTxPerm returns "game", the
        // permission stored for the account. The second action has an empty name and is not in
        // getTxActions, which leaves only arcade::play.
        Transaction transaction = transaction("linker", "active", "arcade::play", "arcade::");

        assertEquals("linker", manager.getTxActor(transaction));
        assertEquals("game", manager.getTxPerm(context, transaction));
        assertEquals(Collections.singletonList(link("arcade", "play")), manager.getTxActions(transaction));
        Outcome linked = new Outcome();
        manager.isPermLinkAction(context, transaction, linked);
        assertEquals("success", linked.await().kind);
        // A successful check sets the link flag on the transaction's own LinkAction objects.
        assertTrue(transaction.getLinkActions().get(0).isLink());

        // A Transaction with no actions gives an empty actor and an empty permission instead of
        // throwing.
        Transaction empty = new Transaction();
        assertEquals("", manager.getTxActor(empty));
        assertEquals("", manager.getTxPerm(context, empty));
    }

    @Test
    public void isPermLinkActionErrors() throws Exception {
        node.addPermission("linker2", "game", "EOS_KEY_M", "arcade::play", "eosio.token::transfer");
        sdk.account("linker2", "game", "EOS_KEY_M", "5KM", NetTypeEnum.EOS_MAINNET);

        // On the node only arcade::play is linked to "game"; arcade::quit is not.
        List<LinkAction> partly = Arrays.asList(link("arcade", "play"), link("arcade", "quit"));
        partly.get(1).setLink(true); // a flag from an earlier check does not count
        Outcome unlinked = new Outcome();
        manager.isPermLinkAction(context, "linker2", "game", partly, unlinked);
        // The error has no message text. Afterwards each link flag follows the node alone: it is
        // set on the linked action and cleared on the one that was preset to true.
        assertEquals("", error(unlinked));
        assertTrue(partly.get(0).isLink());
        assertFalse(partly.get(1).isLink());

        // The node links eosio.token::transfer to "game", yet this check ends in an error. So does
        // asking under "active" for an action that is linked only to "game".
        Outcome system = new Outcome();
        manager.isPermLinkAction(context, "linker2", "game", Arrays.asList(link("eosio.token", "transfer")), system);
        assertEquals("", error(system));
        Outcome active = new Outcome();
        manager.isPermLinkAction(context, "linker2", "active", Arrays.asList(link("arcade", "play")), active);
        assertEquals("", error(active));
        Outcome none = new Outcome();
        manager.isPermLinkAction(context, "linker2", "game", Collections.emptyList(), none);
        // An empty action list fails with exactly "param error ", including the trailing space.
        assertEquals("param error ", error(none));
    }

    @Test
    public void pushWithAnotherPermGoesToTheWalletWithThePermTheNodeHas() throws Exception {
        node.addPermission("pusher", "trade", "EOS_KEY_P");
        node.addPermission("pusher", "game", "EOS_KEY_Q");
        sdk.account("pusher", "trade", "EOS_KEY_P", "5KP", NetTypeEnum.EOS_MAINNET);

        // The actions name "active", but setPerm switches to "game". The node has "game" while the
        // stored account holds "trade", so the push is handed to the wallet with perm "game".
        // Sdk.nextStarted returns the intent the manager started.
        Transaction onChain = transaction("pusher", "active", "arcade::play");
        onChain.setPerm("game");
        Outcome approved = new Outcome();
        manager.pushTransaction(context, onChain, approved);
        Intent request = Sdk.nextStarted();
        JSONObject sent = WalletApp.request(request);
        assertEquals("game", sent.getString("perm"));
        assertEquals("play", sent.getJSONArray("actions").getJSONObject(0).getString("name"));
        // When the wallet approves for the same account, the original listener gets success.
        WalletApp.answer(context, request, WalletApp.APPROVE, "pusher");
        assertEquals("success", approved.await().kind);

        // With a permission the node does not have, the wallet still gets a request, but its perm
        // field is empty.
        Transaction offChain = transaction("pusher", "active", "arcade::play");
        offChain.setPerm("ghost");
        manager.pushTransaction(context, offChain, new Outcome());
        assertEquals("", WalletApp.request(Sdk.nextStarted()).getString("perm"));
    }
}
