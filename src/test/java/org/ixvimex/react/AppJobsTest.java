/*
 * Calls the app's NativeUtils and ConstantsModule methods directly, as JavaScript would, on a
 * freshly started App whose MainActivity is the React context's current activity. Answers come
 * back through an Outcome that acts as the promise. Effects are read from Robolectric shadows:
 * started intents, toasts, the window background and the package manager. MediaStoreShadow records
 * the images inserted for sharing, so the share test can count them.
 */
package org.ixvimex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;

import org.ixvimex.nft.MainActivity;
import org.ixvimex.testing.App;
import org.ixvimex.testing.MediaStoreShadow;
import org.ixvimex.testing.Outcome;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The app's own jobs, called on the modules of the app's start as JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreShadow.class)
public class AppJobsTest {

    @Test
    public void startRegistersBothModulesWithTheActivityAsCurrent() {
        App app = new App();
        assertEquals("NativeUtils", app.nativeUtils.getName());
        assertEquals("ConstantsModule", app.constants.getName());
        // Methods that need an activity use the context's current one, which must be the started
        // MainActivity.
        assertSame(app.activity, app.reactContext.getCurrentActivity());
        assertEquals(MainActivity.class, app.activity.getClass());
    }

    @Test
    public void constantsGiveTheBuildAndTheNavigationBarInDp() {
        Map<String, Object> constants = new App().constants.getConstants();
        Resources system = Resources.getSystem();
        // The navigation bar height in pixels comes from the platform dimension. safeBottom must
        // equal that height divided by density and rounded up: 130 px at density 2.625 is about
        // 49.5, reported as 50.0.
        int px = system.getDimensionPixelSize(system.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(px > 0);
        assertEquals((float) Math.ceil(px / system.getDisplayMetrics().density), constants.get("safeBottom"));
        assertEquals("6ac2f5f8", constants.get("commitId"));
        assertEquals("gp", constants.get("channel"));
        assertEquals(false, constants.get("useBeta"));
        assertEquals("2.2.9", constants.get("versionName"));
        assertEquals(200045, constants.get("version"));
        assertEquals("", constants.get("miui"));
    }

    @Test
    public void showToastAndWindowBackgroundReachTheActivity() {
        App app = new App();
        app.nativeUtils.showToast("saved");
        app.nativeUtils.setWindowBackground("#112233");
        app.nativeUtils.setWindowBackground("#fff");
        // Idling the main looper runs the work queued on the main thread before the toast and
        // background are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        ColorDrawable background = (ColorDrawable) shadowOf(app.activity.getWindow()).getBackgroundDrawable();
        // "#112233" becomes the opaque color 0xFF112233, and the background still has that color
        // after the later "#fff" call.
        assertEquals(0xFF112233, background.getColor());
    }

    @Test
    public void shareImageStartsEachTargetsIntentWithTheImage() throws Exception {
        App app = new App();
        File png = new File(app.activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Each share target name, paired with the component (package/class) or the bare package
        // that its intent must address.
        String[][] targets = {
                {"WeChat", "com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI"},
                {"WeChatTimeline", "com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI"},
                {"Telegram", "org.telegram.messenger"},
                {"KakaoTalk", "com.kakao.talk"},
                {"QQ", "com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity"},
        };
        // Every share is wrapped in a chooser. The inner ACTION_SEND intent carries the image as a
        // media store content URI rather than the file URI that was passed in.
        for (String[] target : targets) {
            Outcome outcome = new Outcome();
            app.nativeUtils.shareImage(Uri.fromFile(png).toString(), target[0], outcome);
            assertEquals("ok", outcome.value);
            Intent chooser = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Targets given with a class are matched by their flattened component, the others by
            // their package.
            assertEquals(target[1], share.getComponent() != null ? share.getComponent().flattenToString() : share.getPackage());
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/*", share.getType());
            assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
        }
        // There is one media store entry per share, so each share inserts the image again.
        assertEquals(targets.length, MediaStoreShadow.stored.size());

        Outcome line = new Outcome();
        // The "Line" target starts a view intent instead of a chooser. Its URI points at a copy of
        // the image, and the copy's length must equal the original's.
        app.nativeUtils.shareImage(Uri.fromFile(png).toString(), "Line", line);
        assertEquals("ok", line.value);
        String uri = shadowOf(app.activity).getNextStartedActivity().getData().toString();
        assertTrue(uri, uri.startsWith("line://msg/image/"));
        File copy = new File(uri.substring("line://msg/image/".length()));
        assertEquals(png.length(), copy.length());
    }

    @Test
    public void withNoLiveActivityShareRejectsAndToastIsDropped() {
        App app = new App();
        // Pausing, stopping and destroying the activity leaves no live activity. Sharing then
        // rejects with "-1", and the toast is never shown.
        app.controller.pause().stop().destroy();
        Outcome outcome = new Outcome();
        app.nativeUtils.shareImage("file:///x.png", "QQ", outcome);
        assertEquals("reject", outcome.kind);
        assertEquals("-1", outcome.value);
        app.nativeUtils.showToast("lost");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void getPackagesByUrlListsTheViewers() {
        App app = new App();
        // Registers one activity that views https links, so the package query has exactly one
        // answer.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        Outcome outcome = new Outcome();
        app.nativeUtils.getPackagesByUrl("https://ixvimex.org", outcome);
        ReadableArray packages = (ReadableArray) outcome.value;
        assertEquals(1, packages.size());
        assertEquals("com.example.browser", packages.getString(0));
    }

    @Test
    public void openUrlWithAndWithoutPackage() {
        App app = new App();
        Outcome any = new Outcome();
        app.nativeUtils.openURL("https://ixvimex.org/a", "", any);
        // With an empty package the intent names none and carries FLAG_ACTIVITY_NEW_TASK. Android
        // requires that flag when an activity is started from the application context.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(true, any.value);
        assertEquals("https://ixvimex.org/a", started.getDataString());
        assertNull(started.getPackage());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Outcome chrome = new Outcome();
        app.nativeUtils.openURL("https://ixvimex.org/b", "com.android.chrome", chrome);
        assertEquals("com.android.chrome", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());

        // checkActivities makes starting an intent that no activity resolves throw, so a missing
        // package rejects with "-1".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Outcome none = new Outcome();
        app.nativeUtils.openURL("https://ixvimex.org/c", "com.missing", none);
        assertEquals("reject", none.kind);
        assertEquals("-1", none.value);
    }
}
