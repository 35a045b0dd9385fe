/*
 * Shares a local image to one chosen messaging app. shareImageByTarget maps a target key to one of
 * three routes: an explicit activity, a chooser limited to one package, or a copy into DCIM opened
 * through a custom-scheme URI. The first two routes first insert the image into MediaStore and
 * send its content URI. Each route catches and prints its own exceptions.
 */
package org.ixvimex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.RNFetchBlob.R;

public class ShareUtils {
    /**
     * @param target 分享到平台
     */
    public static void shareImageByTarget(
            Context context,
            String imgUri,
            String target
    ) {
        // target must not be null, since a switch on a null String throws NullPointerException. An
        // unrecognised key falls to default and shares nothing.
        switch (target) {
            case "WeChat": {
                shareImage(context, imgUri, Constants.PACKAGE_WECHART, "com.tencent.mm.ui.tools.ShareImgUI");
                break;
            }
            case "WeChatTimeline": {
                shareImage(context, imgUri, Constants.PACKAGE_WECHART, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                break;
            }
            case "Telegram": {
                shareImageByPackageName(context, imgUri, Constants.PACKAGE_TELEGRAM);
                break;
            }
            case "Line": {
                shareImageToLine(context, imgUri);
                break;
            }
            case "KakaoTalk": {
                shareImageByPackageName(context, imgUri, Constants.PACKAGE_KAKAO_TALK);
                break;
            }
            case "QQ": {
                shareImage(context, imgUri, Constants.PACKAGE_QQ, "com.tencent.mobileqq.activity.JumpActivity");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a new path under a fixed subfolder of the public DCIM directory, named from the
     * current time in milliseconds plus ".jpg".
     */
    private static String getSavePath() {
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath()
                + "/pionex/"
                + System.currentTimeMillis()
                + ".jpg";
    }

    private static Uri fileUriToMediaUri(Context context, String imgUri) throws Exception{
        return Uri.parse(MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                Uri.parse(imgUri).getPath(),
                "pionex_" + System.currentTimeMillis(),
                null));
    }

    /**
     * A null packageName leaves the chooser open to any app that accepts images; the chooser
     * carries the read-URI grant flag.
     */
    private static void shareImageByPackageName(Context context,String imgUri, String packageName) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (packageName != null) {
                shareIntent.setPackage(packageName);
            }
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUriToMediaUri(context ,imgUri));
            Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.app_name));
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the image to a fresh DCIM path first, then appends that path to a custom-scheme URI
     * that Intent.parseUri turns into the intent to start.
     */
    private static void shareImageToLine(Context context, String imgUri) {
        try {
            String imgPath = getSavePath();
            FileUtil.copyFile(Uri.parse(imgUri).getPath(), imgPath);
            context.startActivity(Intent.parseUri("line://msg/image/" + imgPath, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void shareImage(Context context, String imgUri, String packageName, String activityName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUriToMediaUri(context ,imgUri));
            // setFlags replaces any earlier flags with FLAG_ACTIVITY_NEW_TASK alone, and the
            // component pins the share to the given package and activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("image/*");
            intent.setComponent(new ComponentName(packageName, activityName));
            context.startActivity(Intent.createChooser(intent, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
