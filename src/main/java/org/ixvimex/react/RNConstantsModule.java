/*
 * Exposes values to JavaScript under the module name "ConstantsModule". getConstants collects
 * build values from BuildConfig, a bottom safe-area height converted from navigation bar pixels to
 * dp, and a system UI version string that readMIVersion reads by reflection. installedApp maps app
 * keys to installation flags, using the package names in Constants.
 */
package org.ixvimex.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableNativeMap;
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.ixvimex.nft.BuildConfig;
import org.ixvimex.util.Commons;
import org.ixvimex.util.Constants;
import org.ixvimex.util.ScreenUtil;

public class RNConstantsModule extends ReactContextBaseJavaModule {
    public RNConstantsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Calls the platform's hidden SystemProperties.get(String) by reflection, passing the Class
     * object as the receiver, which a static method ignores. On any reflection failure the stack
     * trace is printed and the starting empty string is returned.
     */
    private String readMIVersion() {
        String versionName = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            versionName = (String) get.invoke(c, "ro.miui.ui.version.name");

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    @Override
    public Map<String, Object> getConstants() {
        // safeBottom and miui are computed each time this runs; every other entry is fixed at build
        // time.
        Map<String, Object> constants = new HashMap<>();
        constants.put("commitId", BuildConfig.COMMIT_ID);
        constants.put("channel", BuildConfig.CHANNEL);
        constants.put("useBeta", false);
        // The pixel height is divided by display density and rounded up, so 126 px at density 3.0
        // gives 42.0 and 130 px gives 44.0.
        constants.put("safeBottom", ScreenUtil.px2dp(UltimateBarX.getNavigationBarHeight()));
        constants.put("versionName", BuildConfig.VERSION_NAME);
        constants.put("version", BuildConfig.VERSION_CODE);
        constants.put("miui", readMIVersion());
        return constants;
    }


    /**
     * Each flag holds what Commons.isAppInstalled reports for the matching package in Constants.
     * The keys are target strings that ShareUtils.shareImageByTarget accepts.
     */
    private WritableNativeMap installedApp() {
        WritableNativeMap result = new WritableNativeMap();
        // 微信
        result.putBoolean("WeChat", Commons.isAppInstalled(Constants.PACKAGE_WECHART));
        // telegram
        result.putBoolean("Telegram", Commons.isAppInstalled(Constants.PACKAGE_TELEGRAM));
        // line
        result.putBoolean("Line", Commons.isAppInstalled(Constants.PACKAGE_LINE));
        // KakaoTalk
        result.putBoolean("KakaoTalk", Commons.isAppInstalled(Constants.PACKAGE_KAKAO_TALK));
        // QQ
        result.putBoolean("QQ", Commons.isAppInstalled(Constants.PACKAGE_QQ));
        return result;
    }

    @Override
    public String getName() {
        return "ConstantsModule";
    }
}
