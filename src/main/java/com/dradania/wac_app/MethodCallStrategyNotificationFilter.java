/*
 * Answers Flutter MethodChannel calls about app notification filtering, one fixed anonymous
 * subclass per method name, picked by getTarget, with NONE replying notImplemented for any
 * unmatched name. Handlers read arguments from the MethodCall, then read or write on/off flags
 * through CasioLibPrefs or the stored per-package on-list through the CasioLib database helper,
 * and always reply through the Result. The app list is the installed packages narrowed to those
 * with a launcher activity, each marked with whether it is in the on-list. Icons are sent as PNG
 * bytes, and a drawable that is not exactly a BitmapDrawable is first rendered through the shared
 * static Canvas.
 */
package com.dradania.wac_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public abstract class MethodCallStrategyNotificationFilter {

    /**
     * Replies with one map per launchable installed app (keys name, packageName,
     * enabledNotification); passing null for both extra arguments makes the helper use the
     * CasioLib singleton and the default MAIN/LAUNCHER intent.
     */
    private static final MethodCallStrategyNotificationFilter GET_APPLICATION_LIST_WITHOUT_ICON =
            new MethodCallStrategyNotificationFilter("getApplicationListWithoutIcon") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {
                    ArrayList<HashMap<String, Object>> applicationList =
                        getApplicationListWithoutIcon(context, null, null);

                    result.success(applicationList);
                }
            };

    private static final MethodCallStrategyNotificationFilter GET_ICON_DATA =
            new MethodCallStrategyNotificationFilter("getIconData") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {

                    // call.argument yields null when the key is absent, so a missing packageName
                    // is reported through result.error instead of reaching getIconData.
                    String packageName = call.argument("packageName");
                    if (packageName != null) {

                        try {
                            byte[] iconData = getIconData(context, packageName);

                            result.success(iconData);
                        } catch (PackageManager.NameNotFoundException e) {
                            result.error("", "存在しないパッケージです", e.toString());
                        }
                    } else {
                        result.error("", "getIconDataの引数が不正です", "packageNameを渡してください");
                    }
                }
            };

    private static final MethodCallStrategyNotificationFilter SET_NOTIFICATION_FILTER =
            new MethodCallStrategyNotificationFilter("setNotificationFilter") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {
                    List<String> applicationList = call.argument("packages");
                    // An absent "packages" argument becomes an empty list, so the database helper
                    // is still called rather than skipped.
                    if (applicationList == null) {
                        applicationList = new ArrayList<>();
                    }
                    setNotificationFilterList(applicationList);

                    result.success(null);
                }
            };

    private static final MethodCallStrategyNotificationFilter GET_NOTIFICATION_ALL_ON =
            new MethodCallStrategyNotificationFilter("getNotificationAllOn") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {

                    boolean on = CasioLibPrefs.getNotificationFilterAllAppsOn(context);

                    result.success(on);
                }
            };

    private static final MethodCallStrategyNotificationFilter SET_NOTIFICATION_ALL_ON =
            new MethodCallStrategyNotificationFilter("setNotificationAllOn") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {
                    // Objects.equals(allOnBoolean, true) maps null and false to false, so only an
                    // explicit true from Dart stores true.
                    Boolean allOnBoolean = call.argument("allOn");

                    CasioLibPrefs.setNotificationFilterAllAppsOn(
                            context, Objects.equals(allOnBoolean, true) ? true : false);

                    result.success(null);
                }
            };

    private static final MethodCallStrategyNotificationFilter GET_NOTIFICATION_FILTER_TELEPHONY =
            new MethodCallStrategyNotificationFilter("getNotificationFilterTelephony") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {

                    boolean on = CasioLibPrefs.getNotificationFilterTelephonyOn(context);

                    result.success(on);
                }
            };

    private static final MethodCallStrategyNotificationFilter SET_NOTIFICATION_FILTER_TELEPHONY =
            new MethodCallStrategyNotificationFilter("setNotificationFilterTelephony") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {
                    // Same mapping as for allOn: a missing or false "enabled" stores false.
                    Boolean enabledBoolean = call.argument("enabled");

                    CasioLibPrefs.setNotificationFilterTelephonyOn(
                            context, Objects.equals(enabledBoolean, true) ? true : false);

                    result.success(null);
                }
            };

    /**
     * An empty name, so a call whose method is "" matches this entry directly; every other
     * unmatched name also ends here through getTarget's fallback.
     */
    private static final MethodCallStrategyNotificationFilter NONE =
            new MethodCallStrategyNotificationFilter("") {

                @Override
                public void dispatch(MethodCall call, MethodChannel.Result result, Context context) {

                    result.notImplemented();
                }
            };

    /**
     * Searched linearly by getTarget; the names are distinct, so order does not change which entry
     * is found.
     */
    private static final MethodCallStrategyNotificationFilter[] values = {
        MethodCallStrategyNotificationFilter.GET_APPLICATION_LIST_WITHOUT_ICON,
        MethodCallStrategyNotificationFilter.GET_ICON_DATA,
        MethodCallStrategyNotificationFilter.SET_NOTIFICATION_FILTER,
        MethodCallStrategyNotificationFilter.GET_NOTIFICATION_ALL_ON,
        MethodCallStrategyNotificationFilter.SET_NOTIFICATION_ALL_ON,
        MethodCallStrategyNotificationFilter.GET_NOTIFICATION_FILTER_TELEPHONY,
        MethodCallStrategyNotificationFilter.SET_NOTIFICATION_FILTER_TELEPHONY,
        MethodCallStrategyNotificationFilter.NONE
    };

    private final String mMethodName;

    /**
     * Private, so the only instances are the anonymous subclasses declared in this class.
     */
    private MethodCallStrategyNotificationFilter(String methodName) {
        mMethodName = methodName;
    }

    public abstract void dispatch(MethodCall call, MethodChannel.Result result, Context context);

    /**
     * Compares each entry's name with equals; a null methodName matches none and returns NONE.
     * Example: "getIconData" stops at the second entry.
     */
    public static MethodCallStrategyNotificationFilter getTarget(String methodName) {
        for (MethodCallStrategyNotificationFilter value : values) {
            if (value.mMethodName.equals(methodName)) {
                return value;
            }
        }

        return NONE;
    }

    private static void setNotificationFilterList(List<String> packageList) {
        CasioLib.getInstance().getDBHelper().replaceNotificationFilterApplicationOnList(packageList);
    }

    /**
     * Takes the CasioLib and Intent as parameters so the test wrapper can inject them; null
     * selects the singleton and the launcher intent.
     */
    private static ArrayList<HashMap<String, Object>> getApplicationListWithoutIcon(
            Context context, CasioLib casioLib, Intent mainIntent) {

        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packageList = pm.getInstalledPackages(0);

        Intent intent;
        if (mainIntent != null) {
            intent = mainIntent;
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // Launcher activities found here decide which installed packages are kept.
        List<ResolveInfo> resolveInfo =
                pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        // A package with several launcher activities appears here more than once, which is
        // harmless because only membership is checked below.
        List<String> labaranchPackageList = new ArrayList<>();
        for (ResolveInfo info : resolveInfo) {
            labaranchPackageList.add(info.activityInfo.packageName);
        }

        List<String> notificationFilterOnList;
        if (casioLib == null) {
            notificationFilterOnList =
                    CasioLib.getInstance().getDBHelper().getNotificationFilterApplicationOnList();
        } else {
            notificationFilterOnList = casioLib.getDBHelper().getNotificationFilterApplicationOnList();
        }
        final ArrayList<HashMap<String, Object>> applicationList = new ArrayList<>();

        // Iterating installed packages rather than resolve results gives each package at most one
        // entry, even with several launcher activities.
        for (PackageInfo pack : packageList) {
            if (!labaranchPackageList.contains(pack.packageName)) {
                continue;
            }

            HashMap<String, Object> m = new HashMap<>();
            // loadLabel returns a CharSequence, converted so the map holds a plain String for the
            // channel codec.
            m.put("name", pack.applicationInfo.loadLabel(pm).toString());
            m.put("packageName", pack.packageName);
            // True only when the package name is in the stored on-list; apps never saved there
            // report false.
            m.put("enabledNotification", notificationFilterOnList.contains(pack.packageName));

            applicationList.add(m);
        }

        return applicationList;
    }

    /**
     * Public wrapper that lets tests pass their own CasioLib and intent into the private builder.
     */
    public static ArrayList<HashMap<String, Object>> getApplicationListWithoutIconForTest(
            Context context, CasioLib casioLib, Intent mainIntent) {
        return getApplicationListWithoutIcon(context, casioLib, mainIntent);
    }

    /**
     * One Canvas shared by every icon call; each render rebinds it to a new bitmap with setBitmap,
     * so its width and height follow that bitmap.
     */
    final static Canvas canvas = new Canvas();

    private static byte[] getIconData(final Context context, final String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();

        final Drawable drawable = pm.getApplicationIcon(packageName);

        byte[] byteArray = null;

        final Bitmap iconBitmap;
        // Exact class comparison, so BitmapDrawable subclasses take the render path below instead
        // of this direct one.
        if (drawable.getClass() == BitmapDrawable.class) {
            iconBitmap = ((BitmapDrawable) drawable).getBitmap();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byteArray = baos.toByteArray();
        } else {
            // Renders at the drawable's intrinsic size, e.g. a 108×108 icon gives a 108×108
            // ARGB_8888 bitmap; a drawable reporting -1 (no intrinsic size) makes createBitmap
            // throw.
            iconBitmap =
                    Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            canvas.setBitmap(iconBitmap);
            // Bounds equal to the canvas, which equals the bitmap, so the drawable fills the whole
            // image.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byteArray = baos.toByteArray();
        }
        return byteArray;
    }
}
