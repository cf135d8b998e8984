/*
 * Collects static helpers used across the app: entity decoding and escaping, hex MD5 and SHA-1
 * digests, email and password checks, and network-state tests. It also copies maps, highlights
 * text, controls the keyboard and animations, shows dialogs, converts between dp and px, and
 * stores one-shot private files. Apart from the refreshColorIds array and the preference flag read
 * by shortCutIcon, the methods share no state. Several work in pairs: isConnectedNetwork falls
 * through to showNetworkAlert, which builds its dialog through customDialog, and readFromFile
 * consumes, then deletes, what writeToFile stored. The private constructor prevents instances.
 */
package com.peldavo.touchclass.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCLoginActivity;
import com.peldavo.touchclass.view.common.TCBadgeDailog;
import com.peldavo.touchclass.view.common.TCDialog;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCUtil {

    /**
     * Requires the whole string to be 8 to 16 characters from the final bracket. Lookaheads demand
     * at least one digit, one letter and one listed symbol, so abcd123! matches while abcdefgh,
     * having no digit, does not.
     */
    private static final String PASSWORD_PATTERN = "(?=.*\\d)(?=.*[a-z,A-Z])(?=.*[~!@#%<>^&*])^([a-z,A-Z0-9-~!@#%<>^&*]{8,16})";
    public static int[] refreshColorIds = {R.color.v3_blue_color};

    private TCUtil() {

    }

    public static void sendStartGoogleAnalytics(Context context) {
    }

    public static void sendStopGoogleAnalytics(Context context) {

    }

    public static void sendNameGoogleAnalytics(Application context, String name) {

    }

    /**
     * Large and extra-large screens, as judged by isTablet, report Tablet; all others report
     * Android.
     */
    public static String getAgent(Context context) {
        if (isTablet(context)) {
            return "Tablet";
        } else {
            return "Android";
        }
    }

    /**
     * Strings come back unchanged and Doubles through Double.toString, so 3 stored as a Double
     * becomes 3.0. A missing key or any other type gives 0.
     */
    public static String getStringNumberFromMap(String key, Map map) {
        Object object= map.get(key);
        if (object instanceof String) {
            return (String)object;
        }
        if (object instanceof Double) {
            return ((Double)object).toString();
        }

        return "0";
    }

    /**
     * Decodes five HTML entities in sequence, handling &amp; first. A null input is returned as
     * is.
     */
    public static String convertEntity(String originStr) {
        if (originStr == null) return  originStr;
        originStr = originStr.replaceAll("&amp;","&");
        originStr = originStr.replaceAll("&quot;", "\"");
        originStr = originStr.replaceAll("&#039;", "'");
        originStr = originStr.replaceAll("&lt;","<");
        originStr = originStr.replaceAll("&gt;",">");
        return originStr;
    }
    /**
     * Escapes only angle brackets, e.g. a<b becomes a&lt;b; ampersands are left unchanged.
     */
    public static String convertNativeEntity(String originStr) {
        if (originStr == null) return  originStr;
        originStr = originStr.replaceAll("<", "&lt;");
        originStr = originStr.replaceAll(">", "&gt;");
        return originStr;
    }

    /**
     * Yields the 32-character lowercase hex MD5 of the string.
     */
    public static String converUrlForMD5(String originStr) {
        return md5(originStr);
    }

    /**
     * Hashes the hex MD5 of the input again with SHA-1 and returns 40 lowercase hex characters.
     * Because the MD5 hex is ASCII, the char length passed to update equals its UTF-8 byte length.
     * Returns an empty string if an algorithm or the encoding is unavailable.
     */
    public static final String secretP(String pString)
    {
        try
        {
            String mString = md5(pString);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            md.update(mString.toString().getBytes("UTF-8"), 0, mString.toString().length());
            sha1hash = md.digest();

            StringBuilder hashString = new StringBuilder();
            for (byte mValue : sha1hash)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop pads to two
                // digits, so byte 0x0a gives 0a rather than a.
                String mStr = Integer.toHexString(mValue & 0xFF);
                while(mStr.length() < 2)
                {
                    mStr = "0" + mStr;
                }
                hashString.append(mStr);
            }

            return hashString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static final String md5(String pString)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // Uses the platform default charset. A null input throws NullPointerException here,
            // and the catch below does not handle it.
            digest.update(pString.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte element : messageDigest)
            {
                String mStr = Integer.toHexString(element & 0xFF);
                while(mStr.length() < 2)
                {
                    mStr = "0" + mStr;
                }
                hexString.append(mStr);
            }

            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Inserts a blur directory before the last path segment, e.g. a/b/c.png becomes
     * a/b/blur/c.png; null or empty input gives an empty string.
     */
    public static String convertBlurUrl(String originUrl) {
        if (originUrl == null || originUrl.equals(""))
            return "";

        String dir = "";
        int idx = originUrl.lastIndexOf("/");


        dir = originUrl.substring(0, idx) + "/blur" + originUrl.substring(idx, originUrl.length());

        return dir;
    }

    public static boolean isEmail(String email) {
        if (email == null) return false;
        return Pattern.matches("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+",
                email.trim());
    }

    /**
     * The pattern is compiled on every call and must match the entire string, not just a part of
     * it.
     */
    public static boolean isValidePassword(String pass) {
        if (pass == null) return false;

        Pattern p = Pattern.compile(PASSWORD_PATTERN);
        Matcher m = p.matcher(pass);
        return m.matches();
    }

    /**
     * Decodes the raw resource through the application's resources, then closes the stream; a
     * failure to close is ignored.
     */
    public static BitmapDrawable getDrawable(Activity context, int resid) {

        InputStream iStream = context.getApplicationContext().getResources()
                .openRawResource(resid);

        BitmapDrawable bmpDraw = new BitmapDrawable(context
                .getApplicationContext()
                .getResources(), iStream);
        try {
            iStream.close();
        } catch (IOException e) {
        }
        return bmpDraw;
    }

    /**
     * Below KITKAT this always reports true.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            return true;
        }
    }

    /**
     * Counts a Wi-Fi network that is still connecting as connected.
     */
    public static boolean isConnectedWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING));
    }

    /**
     * Compares the screen-size bits of screenLayout, so both large and extra-large screens count
     * as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Wi-Fi counts when connected or connecting, but mobile data only when fully connected; no
     * other network type is checked.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING)) {
            return true;
        }else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same test as isConnected, but on failure also shows the network alert unless the
     * context is a Service.
     */
    public static boolean isConnectedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING)) {
            return true;
        }else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }

        // no popup when called from a service
        if (context instanceof Service == false) {
            showNetworkAlert(context);
        }

        return false;
    }

    /**
     * A non-null context must be an Activity, because it is cast to one to check that it is not
     * finishing; the OK listener runs no code of its own.
     */
    public static void showNetworkAlert(final Context context) {
        if (context != null && ((Activity)context).isFinishing() == false) {
            TCUtil.customDialog(context, context.getResources().getString(R.string.tc_error),
                    context.getResources().getString(R.string.tc_check_network),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, null, null, null);
        }
    }

    /**
     * Runs the same test as isConnected and never shows a dialog.
     */
    public static boolean isConnectedNetworkNoPopup(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING)) {
            return true;
        }else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Makes a shallow copy into a new HashMap. Keys are cast to String, so a non-String key throws
     * ClassCastException; null input gives null.
     */
    public static HashMap convertStringMapToHashMap(Map param) {
        if (param == null) {
            return null;
        }
        HashMap mParam = new HashMap();
        Set set = param.keySet();

        Iterator it = set.iterator();
        while(it.hasNext()){
            String key = (String)it.next();
            mParam.put(key, param.get(key));
        }
        return mParam;
    }

    /**
     * Works like the copy above but recurses into nested Maps, so each nested map becomes a fresh
     * HashMap while other values are shared.
     */
    public static Map convertHashMapToStringMap(Map param) {

        if (param == null) {
            return null;
        }
        Map mParam = new HashMap();

        Set set = param.keySet();

        Iterator it = set.iterator();
        while(it.hasNext()){
            String key = (String)it.next();
            Object obj = param.get(key);
            if (obj instanceof Map) {
                Map converMap = convertHashMapToStringMap((Map)obj);
                mParam.put(key, converMap);
            } else {
                mParam.put(key, obj);
            }
        }
        return mParam;
    }

    /**
     * Colors every non-overlapping occurrence of searchWord; a backgroundColor of -1 means no
     * background span is added.
     */
    public static CharSequence setTextColorAndBackground(String text, String searchWord, int color, int backgroundColor) {
        Spannable spannable = new SpannableString(text);

        int len = searchWord.length();
        // An empty search word would match at the same index forever, so the text is returned
        // unstyled.
        if (len == 0) {
            return spannable;
        }

        int startIdx = 0;
        int index = 0;
        while((index = text.indexOf(searchWord, startIdx)) >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (backgroundColor != -1) {
                spannable.setSpan(new BackgroundColorSpan(backgroundColor), index, index + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Resuming after the match keeps hits from overlapping: aa in aaaa marks 0 to 2 and 2
            // to 4.
            startIdx = index + len;
        }
        return spannable;
    }
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Rotates the view about its center from start to end degrees over 500 ms and keeps the final
     * angle. With zero repeats, the REVERSE mode has no effect.
     */
    public static void exPandableAnimation(View view, float start, float end) {
        RotateAnimation anim = new RotateAnimation(start, end,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setFillAfter(true);
        view.setAnimation(anim);
    }

    /**
     * Shows the badge dialog at once, with outside touches unable to dismiss it, and returns it
     * for the caller to close.
     */
    public static TCBadgeDailog showBadgeDialog(Context activity, Map param) {
        TCBadgeDailog progress = new TCBadgeDailog(activity, param);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        return progress;
    }

    public static TCDialog showAlertDialog(Context activity, String title, String message){
        return customDialog(activity, title, message, null, null, null, null);
    }

    /**
     * Builds, shows and returns a TCDialog that an outside touch cannot cancel; null listeners and
     * labels from callers are passed to TCDialog unchanged.
     */
    public static TCDialog customDialog(Context activity, String title, String message,
                                         View.OnClickListener okButtonClick,
                                         View.OnClickListener cancelButtonClick, String okString, String cancelString) {
        TCDialog tcDialog = new TCDialog(activity, title, message, okButtonClick, cancelButtonClick, okString, cancelString);
        tcDialog.setCanceledOnTouchOutside(false);
        tcDialog.show();
        return tcDialog;
    }

    /**
     * Uses the tc_error string as the title.
     */
    public static void showAlertDialog(Context activity, String message) {
        customDialog(activity, activity.getString(R.string.tc_error), message, null, null, null, null);
    }

    /**
     * A null or empty message hides the message view instead of showing blank text.
     */
    public static TCProgressDialog showLoadingProgress(Context activity, String message) {
        TCProgressDialog progress = new TCProgressDialog(activity, R.style.TCAlertDialog);
        progress.setTitle("");
        progress.setContentView(R.layout.tc_alertdialog);
        if (message == null || message.length() == 0) {
            progress.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) progress.findViewById(R.id.message);
            txt.setText(message);
        }
        progress.setCanceledOnTouchOutside(false);

        // layout 이 match_parent일경우 gravity값이 먹히지 않는다.
        // 그래서 windowManager.LayoutParams에 gravity 값을 넣는다.
        progress.getWindow().getAttributes().gravity = Gravity.CENTER;

        // no dimming behind the dialog
        WindowManager.LayoutParams lpWindow = progress.getWindow().getAttributes();
        lpWindow.dimAmount = 0.0f;

        progress.getWindow().setAttributes(lpWindow);
        progress.show();
        return progress;
    }

    /**
     * Does nothing for null or for a dialog that is not showing.
     */
    public static void dismissProgress(TCProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * StringTokenizer treats each character of delim as a separator and drops empty tokens, so
     * a,,b split on a comma gives [a, b].
     */
    public static ArrayList<String> strTokenizetr(String text, String delim) {
        StringTokenizer starToken = new StringTokenizer(text, delim);
        ArrayList<String> arrayList = new ArrayList<String>();

        while(starToken.hasMoreElements())
            arrayList.add(starToken.nextToken());

        return arrayList;
    }

    /**
     * Colors are ARGB with alpha 0x55, so highlights are translucent. txt_under and unknown types
     * return -1, which setTextColorAndBackground reads as no background.
     */
    public static int getHighlightColorInt(String type) {
        int color = -1;

        if (type.equals("hi_pink")) {
            color = 0x55FFAFAF;
        } else if (type.equals("hi_yellow")) {
            color = 0x55FFFAAF;
        } else if (type.equals("hi_blue")) {
            color = 0x55AFDEFF;
        } else if (type.equals("hi_green")) {
            color = 0x55AFFF8C;
        } else if (type.equals("txt_under")) {
            // keeps the default color
        }
        return color;
    }

    /**
     * Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20 px; the result matches
     * convertDpToPixel.
     */
    public static float dipToPixels(Context context, float dpValue) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }


    /**
     * Inverse of convertDpToPixel: 20 px at density 2.0 gives 10 dp.
     */
    public static float convertPixelToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / metrics.density;
        return dp;
    }

    /**
     * True only when the View entry is the string 1. Values are cast to String, so a non-String
     * entry throws ClassCastException.
     */
    public static boolean isGamificationView(Map param) {
        if (param == null)
            return false;

        String mView = (String)param.get("View");

        if (mView != null && mView.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Requires both View and isUse to equal 1.
     */
    public static boolean isGamificationViewUse(Map param) {
        if (isGamificationView(param)) {
            String mUse = (String) param.get("isUse");

            if (mUse != null && mUse.equals("1"))
                return true;
        }
        return false;
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. Errors are caught and logged or
     * printed, never thrown.
     */
    public static void writeToFile(Context context, String data, String fileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write onFailed: " + e.toString());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the file once and removes it, so a second call returns an empty string. Lines are
     * joined without separators, so a and b on two lines give ab; a missing file or any error
     * yields an empty string.
     */
    public static String readFromFile(Context context, String fileName) {

        String ret = "";
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = context.openFileInput(fileName);

            // Deleting right after opening removes the name while the open stream still reads the
            // data, as the underlying Linux file system allows; the second delete below then finds
            // nothing to remove.
            context.deleteFile(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
            context.deleteFile(fileName);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
            catch (IOException e) {

            }
        }
        return ret;
    }

    /**
     * Groups thousands with the default locale's separator, e.g. 1234567 gives 1,234,567 in an
     * English locale.
     */
    public static String getNumberCommaString(int viewTime) {
        DecimalFormat myFormatter = new DecimalFormat("###,###");
        return myFormatter.format(viewTime);
    }

    public static void printStatckTrack(Exception e) {
    }

    /**
     * Acts only under one package name. The preference flag is set after the first call whether or
     * not the pin request is accepted, so the user is asked at most once.
     */
    public static void shortCutIcon(Context activity) {
        if (activity.getPackageName().equals("com.peldavo.touchclass.lottecard")) {
            if (TCPreferences.getInstance().getBoolPreferences("app_icon_shortcut_check", false) == false) {

                ShortcutManagerCompat.requestPinShortcut(activity, new ShortcutInfoCompat.Builder(activity, "#1") //short id
                        .setIntent(new Intent(activity, TCLoginActivity.class).setAction(Intent.ACTION_MAIN)) //short id and cls
                        .setShortLabel(activity.getString(R.string.app_name)) //short name
                        .setIcon(IconCompat.createWithResource(activity, R.drawable.ic_launcher)) // short ico
                        .build(), null);
            }
            TCPreferences.getInstance().setBoolPreferences("app_icon_shortcut_check", true);
        }


    }

    /**
     * Always returns the same fixed cp id.
     */
    public static String getRefererCpId() {
        return "kb";
    }

    /**
     * Maps null to an empty string; any other URL is returned unchanged.
     */
    public static String convertUrl(String oldUrl) {
        if (oldUrl == null)
            return "";
        return oldUrl;
    }

}
