package org.ixvimex.nft;

import org.ixvimex.testing.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README: "Start"): MainActivity under the manifest's application, then does
 * JavaScript's part once -- lists the registered modules and reads ConstantsModule's constants.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        App app = new App();
        System.out.println("started " + app.activity.getClass().getSimpleName());
        System.out.println("modules: " + app.constants.getName() + ", " + app.nativeUtils.getName());
        System.out.println("ConstantsModule: " + app.constants.getConstants());
    }
}
