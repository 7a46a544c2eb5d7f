/*
 * Sends one JPEG together with text fields as a multipart/form-data POST and returns the reply
 * body, or "" for a non-200 status or any exception.
 */
package com.valnerex.www.mjastickynote.baseFun;

import android.graphics.Bitmap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class httpFun {

    //以multipart/form-data方式上传图片和参数，返回服务器的应答文本，失败返回""
    public static String toUploadFile(Bitmap bitmap, String fileKey, String strUrl, Map<String, String> params) {
        // A random UUID serves as the part boundary, a string the field values and the image bytes
        // are unlikely to contain.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
                // Each field becomes its own part; values are written raw as UTF-8, with no
                // escaping.
                sb.append(entry.getValue()).append("\r\n");
            }
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"header.jpg\"\r\n");
            sb.append("Content-Type: image/jpeg\r\n\r\n");
            out.write(sb.toString().getBytes("utf-8"));
            // The bitmap is compressed at quality 90 straight into the request stream, after the
            // file part's headers and before the closing boundary, which ends in "--".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            return new String(baseFun.readAll(conn.getInputStream()), "utf-8");
        } catch (Exception e) {
            return "";
        }
    }
}
