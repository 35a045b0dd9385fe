/*
 * Holds the package names of the apps that ShareUtils shares to and that RNConstantsModule checks
 * for installation.
 */
package org.ixvimex.util;

public class Constants {
    public static final String PACKAGE_WECHART = "com.tencent.mm";
    public static final String PACKAGE_TELEGRAM = "org.telegram.messenger";
    public static final String PACKAGE_LINE = "jp.naver.line.android";
    public static final String PACKAGE_KAKAO_TALK = "com.kakao.talk";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";
}
