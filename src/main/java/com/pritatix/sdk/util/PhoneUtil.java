/*
 * Collects device and display facts: cutout inset, night mode, locale, hardware identifiers,
 * resolution, OS version and model. It also sets immersive full screen. The identifier getters
 * turn null into "", and all of them except getAndroidId also catch exceptions and return "".
 * getOAID does no lookup and always reports an empty oaid with code -1001. The Wd variants call
 * getMac and getImei directly.
 */
package com.pritatix.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.pritatix.sdk.callback.Callable;

import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneUtil {

    /**
     * 刘海高度回调，无刘海为0
     */
    public static void getNotchRectSize(Activity activity, Window window, Callable<Integer> callable) {
        int notchHeight = 0;
        try {
            // getRootWindowInsets is null until the decor view is attached; that case is treated
            // as no cutout, so the callback gets 0.
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                // Taking the larger of the top and left safe insets covers a cutout in portrait or
                // landscape; for example, top 80 and left 0 gives 80.
                notchHeight = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback runs synchronously on the calling thread; a null callable is simply
        // skipped.
        if (callable != null) {
            callable.call(notchHeight);
        }
    }

    public static boolean isSupportDarkMode(Context context) {
        // Masking uiMode keeps only the night bits, so the result is true only while the current
        // configuration is in night mode.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // For example, US English gives en-US, and a locale without a country gives en- with a
        // trailing dash.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 回调map：oaid 与 oaidCode；本机无oaid服务时 oaidCode 为 -1001（不缓存）
     */
    public static void getOAID(Context context, Callable<Object> callable) {
        Map<String, Object> result = new HashMap<>();
        result.put("oaid", "");
        result.put("oaidCode", -1001);
        callable.call(result);
    }

    public static String getWdMac(Context context) {
        return getMac(context);
    }

    public static String getMac(Context context) {
        try {
            // Reads the hardware address of the interface named wlan0; if that interface or its
            // address is missing, the result is "".
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two lower-case hex digits joined by colons; for example, bytes
                // 0x0a and 0xff give 0a:ff.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getLocalMacAddressFromWifiInfo(Context context) {
        try {
            // The Wi-Fi service is taken from the application context, so the manager does not
            // keep the passed Activity.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, for example 1080*2340 in portrait.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceMODEL() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException thrown for a missing phone-state permission is caught and gives
            // "".
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWdImei(Context context) {
        return getImei(context);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getBlueToothAddress(Context context) {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth; the resulting
            // NullPointerException is caught and gives "".
            String address = BluetoothAdapter.getDefaultAdapter().getAddress();
            return address == null ? "" : address;
        } catch (Exception e) {
            return "";
        }
    }

    public static void setFullScreen(Activity activity) {
        // These flags hide the status and navigation bars, keep the layout stable, and make bars
        // swiped into view hide again on their own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
