package org.ixvimex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drataro.opensdk.base.TPListener;
import com.facebook.react.bridge.Promise;

import java.util.function.BooleanSupplier;

/**
 * The one outcome a promise or a listener was handed, as JavaScript or a dapp would see it.
 */
public class Outcome implements Promise, TPListener {
    public volatile String kind;
    public volatile Object value;

    private void set(String kind, Object value) {
        this.value = value;
        this.kind = kind;
    }

    @Override public void resolve(Object v) { set("resolve", v); }
    @Override public void reject(String code, String message) { set("reject", code); }
    @Override public void reject(String code, Throwable throwable) { set("reject", code); }
    @Override public void onSuccess(String data) { set("success", data); }
    @Override public void onError(String error) { set("error", error); }
    @Override public void onCancel(String cancel) { set("cancel", cancel); }

    public Outcome await() {
        waitFor(() -> kind != null);
        return this;
    }

    public String text() {
        return (String) value;
    }

    /** What a page host does on each turn of the main looper while a test waits; null: none. */
    public static Runnable pump;

    /** Runs the main looper, where RPC answers and the page's results arrive, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (pump != null) {
                pump.run();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
