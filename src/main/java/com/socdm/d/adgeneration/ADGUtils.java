/*
 * Groups static helpers for the ad library into nested classes: network state, visible window
 * geometry, WebView cookie storage, JSON conversion, cookie-style GMT dates and the advertising
 * ID. Cookies and Jsons work as a pair: cookie2json reads the stored cookie string for a URL,
 * splits it into a map and wraps it as JSON, and json2cookie turns JSON back into text.
 * Cookies.init creates the CookieSyncManager instance that setCookie and stopSync later look up,
 * so it has to run before them. AdID keeps its result in volatile static fields that a background
 * thread fills and that checkProcess polls through the finished flag.
 */
package com.socdm.d.adgeneration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ADGUtils {

    static class Networks {

        /**
         * Returns true only when an active network exists and reports itself connected; a null
         * active network gives false instead of throwing.
         */
        public static boolean isNetworkConnected(Context context) {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            return activeNetInfo != null && activeNetInfo.isConnected();
        }


    }

    static class Displays {
        /**
         * 表示領域の幅と高さを取得する。
         * @param context 表示に使うcontext
         * @return 表示領域のサイズ
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public static Point getClientSize(Context context){
            // The context must be an Activity, or the cast below throws ClassCastException. Width
            // comes from the decor view's visible frame (the area the system bars leave free), and
            // height comes from the whole default display.
            Point size = new Point();
            Rect topRect = new Rect();

            ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(topRect);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            // Display.getSize only exists from API 13, so older devices read the height through
            // getHeight instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                size.y = disp.getHeight();
            }else{
                disp.getSize(size);
            }
            // Replaces x with the visible frame's width and keeps the display height. For example,
            // a frame from left 0 to right 1080 on a 1920-pixel-high display gives (1080, 1920).
            size.set(topRect.right - topRect.left, size.y);

            return size;
        }

        /**
         * 表示領域の座標を取得する。
         * @param context 表示に使うcontext
         * @return 表示領域の座標
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public static Point getClientOrigin(Context context){
            // Returns the visible frame's top-left corner, for example (0, 63) when a 63-pixel
            // status bar sits above it. The context must be an Activity.
            Point ori = new Point();
            Rect topRect = new Rect();

            ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(topRect);
            ori.set(topRect.left, topRect.top);

            return ori;
        }
    }

    static class Cookies {
        /**
         * 与えられたURLのcookieをストレージから取得する。
         * @param url cookieを取得する対象のURL
         * @return 取得したcookieを表す文字列
         */
        public static String getCookie(String url) {
            // CookieManager returns null when nothing is stored for the URL; cookieToMap accepts
            // that and gives an empty map.
            return CookieManager.getInstance().getCookie(url);
        }

        /**
         * cookie用のストレージを初期化する。
         * @param context 通信に使うcontext
         */
        public static void init(Context context) {
            // The sync manager singleton must be created before getInstance is called on it. The
            // method then turns on cookie acceptance and drops expired entries.
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();

            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeExpiredCookie();
        }

        /**
         * 与えられたURLをキーとしてcookieを保存する。
         * @param url cookieの保存場所を表すキー
         * @param name cookieの鍵
         * @param value cookieの値
         * @param expires cookieを有効化する期間
         */
        public static void setCookie(String url, String name, String value, String expires) {
            // A null or empty name writes nothing. The domain attribute depends on which host
            // string the URL contains, checked in this order, and the third host is the fallback.
            if (name != null && 0 < name.length()) {
                String domain;
                if (url.contains("serve.adhost.example")) {
                    domain = "serve.adhost.example";
                } else if (url.contains(".partnerhost.example")) {
                    domain = ".partnerhost.example";
                } else {
                    domain = "staging.adhost.example";
                }

                // Builds a Set-Cookie style string; for example, name "uid" and value "42" give
                // "uid=42; domain=<domain>; path=/;".
                String setCookie = name + "=" + value + "; "
                        + "domain=" + domain + "; "
                        + "path=/;";

                // 有効期限がある場合のみ期間指定
                if (expires != null && 0 < expires.length()) {
                    setCookie += "expires=" + expires + ";";
                }

                // sync pushes the cookie from memory to storage and needs the sync manager that
                // init created.
                CookieManager.getInstance().setCookie(url,setCookie);
                CookieSyncManager.getInstance().sync();
            }
        }

        /**
         * 与えられたCookie文字列をMapに変換する。
         * @param rawCookie 変換するCookie文字列
         * @return 変換結果
         */
        public static Map cookieToMap(String rawCookie) {
            // Raw-typed map from cookie name to value. Null or empty input gives an empty map,
            // never null.
            Map result = new HashMap();
            if (rawCookie != null && 0 < rawCookie.length()) {
                // Limit -1 keeps trailing empty entries, so "a=1;b=2;" splits into three parts;
                // the empty last part is dropped by the length check below.
                String[] entries = rawCookie.split(";", -1);

                for (String entry : entries) {
                    // Limit 2 keeps any '=' inside the value, so "a=b=c" maps a to "b=c". An entry
                    // with no '=' has no value and is skipped.
                    String[] entryArr = entry.trim().split("=", 2);
                    // Entries with an empty name are skipped. When a name appears twice, the later
                    // value replaces the earlier one.
                    if (1 < entryArr.length && 0 < entryArr[0].length()) {
                        result.put(entryArr[0], entryArr[1]);
                    }
                }
            }
            return result;
        }

        /**
         * CookieManagerでの保存処理を停止する。
         */
        public static void stopSync() {
            CookieSyncManager.getInstance().stopSync();
        }


    }

    static class Jsons {
        /**
         * 与えられたキーのcookieをjsonデータとして取得する。
         * @param url 取得したいcookieのあるkey
         * @return 取得したcookieを表すjsonデータ
         */
        public static JSONObject cookie2json(String url) {
            // With no stored cookie the map is empty, so the result is {} rather than null. Null
            // comes back only when the JSONObject constructor throws NullPointerException.
            String rawCookie = Cookies.getCookie(url);
            Map cookieMap = Cookies.cookieToMap(rawCookie);

            JSONObject json;
            try {
                json = new JSONObject(cookieMap);
            } catch (NullPointerException e) {
                ADGLogger.i("ADGJsonUtils", "cookie2Json:JsonParseError");
                json = null;
            }
            return json;
        }

        /**
         * jsonデータをcookie文字列として取得する
         * @param json cookie文字列に変換したいjsonデータ
         * @return 変換されたcookie文字列
         */
        public static String json2cookie(JSONObject json) {
            // Produces the same text as json2str, so a null object becomes "{}".
            return json2str(json);
        }

        /**
         * jsonデータを文字列として取得する。
         * @param json 文字列に変換したいjsonデータ
         * @return 変換された文字列　 jsonがnullの場合は空のjson表現を返す
         */
        public static String json2str(JSONObject json) {
            String rawStr = "{}";
            if (json != null) {
                rawStr = json.toString();
            }
            return rawStr;
        }

        /**
         * Jsonオブジェクトに指定した値を格納する。
         * @param jsonObj 格納先のJSONオブジェクト
         * @param key    JSON格納する鍵
         * @param value JSON格納する値
         */
        public static JSONObject put(JSONObject jsonObj, String key, String value) {
            // Returns the object it was given, so calls can be chained. A null or empty key leaves
            // it unchanged, and putOpt with a null value adds nothing.
            try{
                if(key != null && 0 < key.length()) {
                    jsonObj.putOpt(key, value);
                }
            }catch (JSONException e){
                ADGLogger.i("ADGJsonUtils", "put:JsonPutError");
            }
            return jsonObj;
        }

        /**
         * 与えられた文字列をjson型に変換する。
         * @param rawStr 文字列
         * @return jsonデータ
         */
        public static JSONObject str2json(String rawStr) {
            JSONObject json;
            try {
                // Null input is raised as a JSONException so that null and malformed text both
                // take the same path and return null.
                if(rawStr == null){
                    throw new JSONException("String is null");
                }
                json = new JSONObject(rawStr);
            }catch(JSONException e){
                ADGLogger.i("ADGJsonUtils", "str2Json:JsonParseError");
                json = null;
            }

            return json;
        }
    }

    static class Dates {
        /**
         * 現在の日付に指定した日数を加える。0の場合はnullを返す。
         * @param validDays 加えるvalidDays日数
         * @return validDayを加えた日付
         */
        public static Date addDates(Integer validDays) {
            // Zero days returns null, which formatDate turns into an empty string. Negative counts
            // move the date into the past; for example, 30 gives the same time of day 30 days from
            // now.
            if(validDays == 0) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, validDays);
            return calendar.getTime();
        }

        /**
         * 日付文字列（GMT@"EEE, dd-MMM-yyyy HH:mm:ss Z"）として取得する。
         * @param dateObj 日付形式
         * @return 文字列形式の日付
         */
        public static String formatDate(Date dateObj) {
            // Fixing US English names and the GMT zone keeps the text independent of device
            // settings. It gives a day name, two-digit day, month abbreviation, four-digit year,
            // time and the zone offset +0000.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String rtnStr = "";
            if (dateObj != null)
                rtnStr = sdf.format(dateObj);
            return rtnStr;
        }

        /**
         * 過去の日付か否かを判定し、過去の場合はtrueを返す。
         * @param strDate 文字列形式の日付
         * @return 判定結果
         */
        public static boolean isPast(String strDate){
            // A null, empty or unparseable string becomes a null date, and a null date counts as
            // past.
            return isPast(parseDate(strDate));
        }

        /**
         * 過去の日付か否かを判定し、過去の場合はtrueを返す。
         * @param date 日付形式
         * @return 判定結果
         */
        public static boolean isPast(Date date){
            // Null returns true, so a missing expiry reads as already passed.
            if(date == null){
                return true;
            }else{
                return date.getTime() < new Date().getTime();
            }
        }

        /**
         * 日付文字列（GMT@"EEE, dd-MMM-yyyy HH:mm:ss Z"）を日付として取得する。
         * @param strDate 文字列形式の日付
         * @return 日付
         */
        public static Date parseDate(String strDate){
            // Uses the same pattern, locale and zone as formatDate, so that method's output parses
            // back. Null or empty input returns null without trying to parse, and a parse failure
            // is logged and also returns null.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dateObj = null;

            try {
                if(strDate != null && 0 < strDate.length()){
                    dateObj = sdf.parse(strDate);
                }
            } catch (ParseException e) {
                ADGLogger.i("ADGDateUtils", "parseDate:ParseException");
            }
            return dateObj;
        }
    }

    static class AdID {
        /**
         * Empty until the worker thread receives a non-empty ID. It is volatile because that
         * thread writes it and other threads read it.
         */
        static volatile String adId = "";
        /**
         * 広告トラッキングを許可しているかどうかのフラグ
         * true:広告トラッキングを許可しない
         * false:広告トラッキングを許可する
         */
        static volatile boolean adOptOut = true;
        /**
         * 処理が終了したことを示すフラグ
         */
        static volatile boolean finished = false;

        /**
         * AdIDの取得を待つListener
         */
        public interface ProcessListener extends EventListener {
            /**
             * AdID를 가져와서 실행 할 처리의 구현
             */
            public void finishProcess();
        }

        /**
         * Set to false only when the advertising ID client class cannot be loaded.
         */
        private static boolean googlePlayServicesSet = true;

        /**
         * Google Play Services가 없는 환경을 판별하고, 있으면 AdID를 별도 스레드에서 가져오는 메소드
         */
        public static void initAdIdThread(final Context context) {
            try {
                // Probes for the advertising ID client class first. If the Play services library
                // is absent, the ClassNotFoundException branch finishes without fetching anything.
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                // When the library is present but Play services are not usable on the device, the
                // method finishes at once with the default empty ID and opt-out set to true.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                    finished = true;
                    resetState();
                } else {
                    // getAdvertisingIdInfo blocks, so it runs on a new thread. finished is set in
                    // finally, so pollers stop waiting after success or after any failure, and on
                    // failure the earlier values stay as they were.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                // An empty ID from the service keeps the current value, but the
                                // opt-out flag is still copied.
                                if (info.getId().length() > 0) {
                                    adId = info.getId();
                                }
                                adOptOut = info.isLimitAdTrackingEnabled();
                            } catch (NoClassDefFoundError e) {
                                traceFromException(e);
                            } catch (IOException e) {
                                traceFromException(e);
                            } catch (GooglePlayServicesRepairableException e) {
                                traceFromException(e);
                            } catch (GooglePlayServicesNotAvailableException e) {
                                traceFromException(e);
                            } finally {
                                finished = true;
                            }
                        }
                    }).start();
                }
            } catch (ClassNotFoundException e) {
                // Records that Play services are absent, then resets the state to an empty ID with
                // opt-out set to true.
                finished = true;
                googlePlayServicesSet = false;
                resetState();
            }
        }

        /**
         * 取得済みの広告IDを返す。
         * @return 広告ID
         */
        public static String getAdID() {
            return adId;
        }

        public static boolean getAdOptOut() {
            return adOptOut;
        }

        public static boolean getGooglePSSet() {
            return googlePlayServicesSet;
        }

        public static boolean isFinished() {return finished;}

        /**
         * Restores the defaults of no ID and tracking not allowed.
         */
        static private void resetState() {
            adId = "";
            adOptOut = true;
        }

        /**
         * A null listener does nothing, and a non-Activity context calls the listener at once
         * without waiting. For an Activity, the wait is posted to its UI thread.
         */
        public static void checkProcess(final Context context, final ProcessListener listener) {
            if (listener != null) {
                if (!(context instanceof Activity)) {
                    listener.finishProcess();
                } else {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Polls at most 10 times with 10 ms sleeps, about 100 ms in total,
                                // and then moves on whether or not the ID has arrived.
                                for (int cnt = 0; cnt < 10 && !finished; cnt++) {
                                    Thread.sleep(10);
                                }
                            } catch (InterruptedException e) {
                                traceFromException(e);
                            } finally {
                                // Runs in finally, so the listener fires even when the sleep is
                                // interrupted.
                                listener.finishProcess();
                            }
                        }
                    });
                }

            }
        }
        /**
         * Logs the full stack trace at debug level; nothing is rethrown.
         */
        public static void traceFromException(Throwable e) {
            Log.d("ADGAdIDUtils", Log.getStackTraceString(e));
        }
    }
}
