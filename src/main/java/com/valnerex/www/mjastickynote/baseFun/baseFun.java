/*
 * Static helpers shared across the app: status-bar colouring, a network check, form POST and image
 * download over HttpURLConnection, string encoding and hashing, and date and list formatting. The
 * network methods block, and they return "" or null on failure rather than throwing. decodeCString
 * is the parser that callers apply to the server's separator-terminated replies.
 */
package com.valnerex.www.mjastickynote.baseFun;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.WindowManager;

import com.valnerex.www.mjastickynote.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class baseFun {

    //状态栏使用标题栏颜色
    public static void setTitlebarColor(Activity activity, boolean isLight) {
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag is added first.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

    //网络是否可用
    public static boolean checkNetWorkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //密码在协议中的编码（可逆）
    public static String EncodeStr(String str) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', NO_WRAP drops line breaks and
        // NO_PADDING drops the trailing '=', so the result fits in a form value; two input bytes
        // give three characters instead of four.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    //以表单方式POST提交，返回服务器的应答文本，失败返回""
    public static String submitPostData(String strUrl, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Only values are URL-encoded, in the given charset, and keys go in as they are,
                // so an entry ver -> "12" becomes the body "ver=12".
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode));
            }
            byte[] data = body.toString().getBytes(encode);
            // This is blocking network I/O and must run off the main thread, as UpdateManager does
            // from a worker thread.
            HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Any status other than 200, including other 2xx codes, returns the same "" as a
            // network error, so callers cannot tell them apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            return new String(readAll(conn.getInputStream()), encode);
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static boolean checkIsEmail(String email) {
        // At least one dot-separated part must follow the label after '@', so a domain with no dot
        // is rejected.
        return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    //每项都以分隔符结尾，最后一个分隔符之后的内容丢弃："2,3," -> [2,3]
    public static List<String> decodeCString(String str, char split) {
        List<String> list = new ArrayList<>();
        int start = 0;
        // Text after the last separator is dropped, an empty string gives an empty list, and two
        // separators in a row give an empty item: "a,,b" -> ["a", ""].
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == split) {
                list.add(str.substring(start, i));
                start = i + 1;
            }
        }
        return list;
    }

    public static Date LongTimeToDate(long time) {
        return new Date(time);
    }

    //列表显示的日期：今天只显示时间，今年显示月日，否则显示年月日
    public static String LongTimeToDateStr(long time) {
        Date date = new Date(time);
        String now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        // Both dates are formatted in the default time zone, so today and this year follow the
        // device's local calendar; the year test compares the first four characters.
        if (day.equals(now)) return new SimpleDateFormat("HH:mm").format(date);
        if (day.substring(0, 4).equals(now.substring(0, 4))) return new SimpleDateFormat("MM-dd").format(date);
        return day;
    }

    public static long GetNowIimeLong() {
        return System.currentTimeMillis();
    }

    public static String GetNowTimeStr() {
        return String.valueOf(GetNowIimeLong());
    }

    public static String CreateGuid() {
        return UUID.randomUUID().toString();
    }

    public static String stringToMD5(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff keeps a negative byte as two hex digits (-1 -> "ff"), so a
            // successful digest is 32 lowercase characters.
            for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    //下载图片，失败返回null
    public static Bitmap returnBitMap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            byte[] data = readAll(conn.getInputStream());
            // decodeByteArray also yields null when the bytes are not a decodable image, so
            // callers get null both for a failed download and for bad data.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    //星期代码 1=周日 .. 7=周六，如 "2,3," -> "周一 周二"
    public static String weeksToName(String weeks) {
        String[] names = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        StringBuilder sb = new StringBuilder();
        for (String w : decodeCString(weeks, ',')) {
            if (sb.length() > 0) sb.append(' ');
            // Each code must be 1 to 7: other numbers push the index outside the array, and
            // non-digits make parseInt throw.
            sb.append(names[Integer.parseInt(w) - 1]);
        }
        return sb.toString();
    }
}
