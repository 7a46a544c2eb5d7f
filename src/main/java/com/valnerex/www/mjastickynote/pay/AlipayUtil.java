/*
 * Opens a payment code in the payment app through its URL scheme, with the code URL-encoded as a
 * query value, and reports whether an activity was started.
 */
package com.valnerex.www.mjastickynote.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

public class AlipayUtil {
    //用支付宝打开付款码，没有应用能打开时返回false
    public static boolean startAlipayClient(Activity activity, String qrcode) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qrcode, "utf-8")));
            // Checking for a handler first returns false instead of letting startActivity throw
            // when no app takes the scheme.
            if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
