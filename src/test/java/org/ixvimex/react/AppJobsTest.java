package org.ixvimex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.ixvimex.nft.MainActivity;
import org.ixvimex.testing.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void startRegistersBothModulesWithTheActivityAsCurrent() {
        App app = new App();
        assertEquals("NativeUtils", app.nativeUtils.getName());
        assertEquals("ConstantsModule", app.constants.getName());
        assertSame(app.activity, app.reactContext.getCurrentActivity());
        assertEquals(MainActivity.class, app.activity.getClass());
    }
}
