/*
 * Static helpers for drawables, debug logging, saving bitmaps, MD5 hex strings, checking and
 * launching installed packages, and opening links. The drawable helpers take dp-style sizes and
 * multiply them by the density passed in. The link helpers chain together: openLink tries a direct
 * launch of a browser package first and otherwise hands over to startIntentUri. No helper keeps
 * state apart from the debugEnabled flag that gates logError.
 */
package com.talretix.redpacket.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class RedPacketUtils {


    /**
     * 设定状态按钮
     * @param defaultColor 默认时按钮颜色
     * @param pressedColor 按下时按钮颜色
     * @param cornerRadius 圆角(大于0则代表有圆角)
     */
    public static StateListDrawable createStateDrawable(float density,int defaultColor, int pressedColor, float cornerRadius,int strokeWidth,int strokeColor) {
        // Converts the radius to pixels: with density 2 and cornerRadius 4 the corners become 8
        // px; a radius of 0 gives square corners.
        cornerRadius *= density;
        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setColor(defaultColor);
        defaultDrawable.setCornerRadius(cornerRadius);
        // Only the default state gets a stroke; the cast truncates, so a strokeWidth of 1 at
        // density 1.5 becomes 1 px.
        defaultDrawable.setStroke((int) (strokeWidth * density), strokeColor);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(pressedColor);
        pressedDrawable.setCornerRadius(cornerRadius);
        StateListDrawable drawable = new StateListDrawable();
        // The two state sets are mutually exclusive, so exactly one drawable matches at any time,
        // and the pressed one has no stroke.
        drawable.addState(new int[]{-android.R.attr.state_pressed}, defaultDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        return drawable;
    }

    /**
     * Same scaling as createStateDrawable, but for a single state: the radius and stroke width are
     * both multiplied by density, and the stroke is truncated to whole pixels.
     */
    public static GradientDrawable createRoundedDrawable(float density,float cornerRadius, int color, float strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius * density);
        drawable.setStroke((int) (strokeWidth * density), strokeColor);
        return drawable;
    }

    /**
     * Public and mutable; while it stays false, logError prints nothing, and this includes the
     * save results that saveBitmap reports.
     */
    public static boolean debugEnabled = false;

    public static void logError(String msg)
    {
        if(debugEnabled && msg != null)
            Log.e("tiantianhongbao", msg);
    }


    /**
     * 保存bitmap到SD上
     * @param imageName 图片名字
     * @param path 文件路径
     * @param bitmap 要保存的Bitmap
     * @param isDelete 是否删除之前的以前存在的文件 true为删除
     * @param quality 图片压缩质量
     * @return 保存成功的文件，失败时为null
     */
    public static File saveBitmap(String imageName, String path,Bitmap bitmap,int quality,boolean isDelete) {
        // With a null bitmap nothing is created on disk and the caller gets null.
        if(bitmap == null) {
            return null;
        }
        File file = null;
        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File appDir = new File(basePath + path +"/");
        if (!appDir.exists()) {
            // mkdirs creates every missing directory level; its result is only logged.
            RedPacketUtils.logError(String.valueOf(appDir.mkdirs()));
        }
        // The target is the external storage root, then path, then imageName; the directory step
        // above does not stop on failure, so a missing directory shows up as an IOException below.
        file = new File(basePath + path +"/" , imageName);
        if (file.exists() && isDelete) {
            file.delete();//如果已经存在则先删除
        }
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            // FileOutputStream opened without append truncates any existing file, whether or not
            // it was deleted above.
            fos = new FileOutputStream(file);
            // The file is always PNG, compressed at the given quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            fos.flush();
            fos.close();
            RedPacketUtils.logError("保存图片" + imageName + "成功");
        } catch (IOException e) {
            e.printStackTrace();
            RedPacketUtils.logError("保存图片" + imageName + "失败：" + e.getMessage());
            // On failure null is returned even though an empty file may have been created.
            file = null;
        }
        return file;
    }



    /**
     * Returns null for null or empty input, "" if hashing throws, and otherwise 32 lowercase hex
     * digits.
     */
    public static String md5(String string) {
        String ret = null;
        try {
            if(string != null && string.length() > 0) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(string.getBytes("UTF-8"));
                // BigInteger with signum 1 treats the digest as unsigned and drops leading zero
                // bytes; %032x pads them back, so a digest starting with 0x0f still yields 32
                // characters instead of 31.
                ret = String.format("%032x", new BigInteger(1, md5.digest()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        PackageInfo pi = null;
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException is the
            // not-installed case.
            pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        return pi != null;
    }

    public static boolean launchApp(final Context context,final String targetPackageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if(pm != null) {
                // Returns null when the package is missing or has no launchable activity; that
                // case ends up returning false.
                Intent launchIntent = pm.getLaunchIntentForPackage(targetPackageName);
                if(launchIntent != null) {
                    // NEW_TASK lets a non-activity context, such as an application or service,
                    // start the activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 优先用Chrome打开链接，失败时用选择器打开
     */
    public static boolean openLink(Context context, String url,int flags, String title){
        // Null, empty or whitespace-only URLs are rejected before any intent is built.
        if(url==null||url.trim().length()<=0) {
            return false;
        }
        try {
            Intent chromeIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.chrome");
            if (chromeIntent != null) {
                // setFlags replaces any flags on the launch intent with NEW_TASK alone, and the
                // URL is attached as the intent's data.
                chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri content_url = Uri.parse(url);
                chromeIntent.setData(content_url);
                context.startActivity(chromeIntent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // Reached when the browser package has no launch intent or starting it threw; the
            // flags are passed on for parsing the URL, not as activity flags.
            return startIntentUri(context,url,flags,title);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startIntentUri(Context context,String uri,int flags,String title) {
        try {
            // parseUri accepts intent: URIs according to flags, and plain URLs become a view
            // intent with the URL as data; a malformed URI throws and the method returns false.
            Intent intent = Intent.parseUri(uri, flags);
            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser also needs NEW_TASK because it is the intent actually started from a
                // context that may not be an activity.
                Intent chooser = Intent.createChooser(intent, title);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
