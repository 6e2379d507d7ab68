/*
 * Collects static helpers the screens call directly. The only shared state is the WebView
 * reference that loadUrl records and releaseWebView clears. The helpers read the Wi-Fi name, post
 * toasts on the UI thread, finish every open activity, start screens and the app's settings page,
 * and measure the navigation bar. They also size views by absolute frames inside a FrameLayout or
 * as list rows, and build rounded or pressed-state backgrounds. The same-signature methods
 * setViewFrame, setBounds, placeView, layoutView, setRoundedBorder, setRoundBackground and
 * styleView only forward to setFrame or setRoundBg.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renberio.camtechfpv.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: Wi-Fi name, toasts, starting screens, absolute view frames,
 * rounded backgrounds, web page loading and hex dumps.
 */
public class NetUtil {
    // The WebView last given to loadUrl, until releaseWebView lets it go.
    private static WebView webView = null;

    // Current Wi-Fi SSID without the quotes Android puts around it; "" when not connected, null
    // while there is no context to ask (SdkManager's watcher then keeps the last name it saw).
    public static String getWifiSsid(Context context) {
        if (context == null) return null;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // getSSID returns the literal "<unknown ssid>" when no name is available, so that case is
        // reported like having no connection.
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return "";
        }
        // Android wraps readable names in double quotes, so "\"Drone\"" becomes "Drone". The
        // length check keeps a lone quote character, which both starts and ends with a quote, from
        // being cut to an invalid range.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getSsid(Activity act) { return getWifiSsid(act); }

    public static String getDebugInfo() {
        Thread t = Thread.currentThread();
        // Gives text like "thread:worker(57) main:false", built from the current thread's name,
        // its id and the isMainThread test.
        return String.format(Locale.ENGLISH, "thread:%s(%d) main:%b", t.getName(), t.getId(), isMainThread());
    }

    // Hex text of the first len bytes, after an optional prefix; spaced puts a blank between bytes.
    public static String bytesToHex(String prefix, boolean spaced, byte[] data, int len) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        if (data == null) return sb.toString();
        // Only min(len, data.length) bytes are printed, so a len larger than the array prints the
        // whole array instead of throwing, and a len of 0 or less gives just the prefix. Example:
        // prefix "rx:", spaced, {0x0A, (byte) 0xFF}, len 5 gives "rx:0A FF".
        int n = Math.min(len, data.length);
        for (int i = 0; i < n; i++) {
            if (spaced && i > 0) sb.append(' ');
            // The & 0xff turns the signed byte into 0..255, so -1 prints as FF rather than as a
            // sign-extended FFFFFFFF.
            sb.append(String.format(Locale.ENGLISH, "%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static void logHex(String tag, boolean spaced, byte[] data, int len) {
        Log.d(tag, bytesToHex(null, spaced, data, len));
    }

    public static void showToast(final Activity act, final String msg) {
        // Posting through runOnUiThread lets worker threads call this; when the caller is already
        // on the UI thread, the toast is shown at once.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Finishes every screen of the app that is still open.
    public static void exitApp() {
        List<Activity> open;
        // The snapshot is taken under the list's own lock, and finish is called outside it, so the
        // loop never walks the shared list while screens are being finished.
        synchronized (MyApplication.activities) {
            open = new ArrayList<>(MyApplication.activities);
        }
        for (Activity a : open) {
            a.finish();
        }
    }

    public static void openActivity(Activity act, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(act, cls);
        if (extras != null) intent.putExtras(extras);
        act.startActivity(intent);
    }

    public static void openAppSettings(Activity act) {
        // The package: URI opens this app's own details page in system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null));
        act.startActivity(intent);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // A navigation bar exists when the real display is larger than the area given to the app.
    public static boolean hasNavigationBar(Activity act) {
        DisplayMetrics real = new DisplayMetrics(), usable = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        act.getWindowManager().getDefaultDisplay().getMetrics(usable);
        // Example: a 1920x1080 display that gives the app 1794x1080 has a bar; equal real and
        // usable sizes give false.
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    public static int getNavigationBarHeight(Activity act) {
        // The platform dimension holds the standard bar height whether or not a bar is shown. The
        // result is 0 when the resource is not found.
        int id = act.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void setFullScreen(Activity act, boolean full) {
        if (full) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void loadUrl(WebView view, String url, WebViewClient client) {
        // The view stays referenced from this static field until releaseWebView is called.
        webView = view;
        view.setWebViewClient(client);
        view.loadUrl(url);
    }

    // Stops the page loadUrl started and drops the reference, so the WebView can be destroyed.
    public static void releaseWebView() {
        if (webView != null) {
            // stopLoading halts the page load that is in progress. The view itself is not
            // destroyed here, only the reference is dropped.
            webView.stopLoading();
            webView = null;
        }
    }

    public static boolean hasExtension(String name, String... exts) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String ext : exts) {
            // The dot is added and both sides are lower-cased, so hasExtension("A.MP4", "mp4") is
            // true but "amp4" is not; with no extensions given, the result is false.
            if (lower.endsWith("." + ext.toLowerCase(Locale.ENGLISH))) return true;
        }
        return false;
    }

    // Shows resId normally and pressedResId while pressed.
    public static void setSelectorBg(Context context, View v, int resId, int pressedResId) {
        StateListDrawable sld = new StateListDrawable();
        Drawable pressed = pressedResId != 0 ? context.getResources().getDrawable(pressedResId) : null;
        Drawable normal = resId != 0 ? context.getResources().getDrawable(resId) : null;
        // Pressed must be added before the empty state set, because a StateListDrawable uses the
        // first entry that matches and the empty set matches every state. An id of 0 leaves that
        // state out.
        if (pressed != null) sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        if (normal != null) sld.addState(new int[]{}, normal);
        v.setBackground(sld);
    }

    /**
     * Places v at (x, y) with size w x h in pixels inside its FrameLayout parent. A negative size
     * keeps its meaning as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    public static void setFrame(float x, float y, float w, float h, View v) {
        // The float values are truncated toward zero, so 10.9 becomes 10 pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        // Only the left and top margins are set and the new params carry no gravity, so the
        // position is measured from the parent's top-left corner.
        lp.setMargins((int) x, (int) y, 0, 0);
        v.setLayoutParams(lp);
    }

    public static void setViewFrame(float x, float y, float w, float h, View v) { setFrame(x, y, w, h, v); }

    public static void setBounds(float x, float y, float w, float h, View v) { setFrame(x, y, w, h, v); }

    public static void placeView(float x, float y, float w, float h, View v) { setFrame(x, y, w, h, v); }

    public static void layoutView(float x, float y, float w, float h, View v) { setFrame(x, y, w, h, v); }

    // A list row is sized by its list, which only takes list layout params (no position).
    public static void placeRow(float x, float y, float w, float h, View v) {
        // x and y are ignored here; only the width and height reach the row.
        v.setLayoutParams(new AbsListView.LayoutParams((int) w, (int) h));
    }

    // Rounded rectangle background: fill colour, stroke width and colour (no stroke when 0), corner radius.
    public static void setRoundBg(int fillColor, int strokeWidth, int strokeColor, float radius, View v) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        gd.setCornerRadius(radius);
        // A stroke width of 0 or less draws no border at all.
        if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
        v.setBackground(gd);
    }

    public static void setRoundedBorder(int fillColor, int strokeWidth, int strokeColor, float radius, View v) { setRoundBg(fillColor, strokeWidth, strokeColor, radius, v); }

    public static void setRoundBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View v) { setRoundBg(fillColor, strokeWidth, strokeColor, radius, v); }

    public static void styleView(int fillColor, int strokeWidth, int strokeColor, float radius, View v) { setRoundBg(fillColor, strokeWidth, strokeColor, radius, v); }
}
