// A small stand-in for the app's servers (sign-in, member info, note sync, price list, avatar,
// update check), used by the tests and the start class. All host names point here (stubs/hosts);
// it answers http on 127.0.0.1:80 and https on 127.0.0.1:443 with the key in stubs/stub.p12.
// State lives in memory only; every answer is computed from what was posted.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static String keyStoreFile = "stubs/stub.p12";
    public static String pricesFile = "stubs/server/prices.txt";
    public static String updateFile = "stubs/server/update.txt";

    public static class Account {
        public int id;
        public String name;
        public String password;          // the plain password
        public long vipEndMillis;        // 0: unpaid; only test code sets it
        public byte[] avatar;            // the uploaded image, null when none
        public long avatarDate;          // seconds of the upload
        public final Map<String, Rec> notes = new LinkedHashMap<>();
        public final Map<String, Rec> groups = new LinkedHashMap<>();
    }

    /** One note or group as GetUpdateRecord sends it: 25 fields (decoded text) and its change stamp. */
    public static class Rec {
        public String[] f = new String[25];
        public long stamp;
    }

    public static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public static final List<Map<String, String>> visitRecords = new ArrayList<>();
    public static long syncCounter = 0;
    private static boolean started = false;

    public static synchronized void start() {
        if (started) return;
        try {
            listen();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        started = true;
    }

    private static void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    public static void main(String[] a) {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443");
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/data/avatar/") && path.endsWith(".jpg")) {
                Account acc;
                synchronized (StubServer.class) {
                    acc = accountOf(path.substring(13, path.length() - 4));
                }
                if (acc == null || acc.avatar == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, "image/jpeg", acc.avatar);
                return;
            }
            if (path.equals("/update/mjanote.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "PK stand-in apk".getBytes());
                return;
            }
            Map<String, String> p = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), p);
            } else {
                form(ex.getRequestURI().getRawQuery(), p);
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            String answer;
            synchronized (StubServer.class) {
                answer = answer(path, p);
            }
            if (answer == null) send(ex, 404, "text/plain", "not found".getBytes());
            else send(ex, 200, answer.startsWith("{") ? "application/json" : "text/plain; charset=utf-8",
                    answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static String answer(String path, Map<String, String> p) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Account acc = accountOf(p.get("UserID"));
        switch (name) {
            case "reg.php": {
                String user = p.getOrDefault("username", "");
                if (accountByName(user) != null) return "-4";
                Account n = new Account();
                n.id = accounts.size() + 1;
                n.name = user;
                n.password = decode(p.getOrDefault("password", ""));
                accounts.put(n.id, n);
                return String.valueOf(n.id);
            }
            case "login.php": {
                Account l = accountByName(p.getOrDefault("uname", ""));
                if (l == null || !l.password.equals(decode(p.getOrDefault("pwd", "")))) return "-1";
                return String.valueOf(l.id);
            }
            case "GetSyncTime.php":
                return syncCounter + "_ok";
            case "api.php":
                if ("get_vip_price".equals(p.get("act"))) return prices();
                if ("save_visit_deposit_record".equals(p.get("act"))) {
                    visitRecords.add(p);
                    return "ok";
                }
                return "error";
            case "version.php": {
                Map<String, String> v = readData(updateFile);
                return v.get("versionCode") + "|" + v.get("versionName") + "|" + v.get("apkUrl") + "|";
            }
            case "uploadHeader.php":
                if (acc == null || !pd(acc).equals(p.get("pwd"))) return "error_login";
                if (!p.containsKey("file")) return "error";
                acc.avatar = p.get("file").getBytes(StandardCharsets.ISO_8859_1);
                acc.avatarDate = System.currentTimeMillis() / 1000;
                return "ok";
        }
        if (!name.endsWith(".php")) return null;
        if (acc == null || !pd(acc).equals(p.get("pd"))) return "error_login";
        switch (name) {
            case "getmemInfo.php": {
                long remain = Math.max(0, (acc.vipEndMillis - System.currentTimeMillis()) / 1000);
                String[] f = new String[16];
                Arrays.fill(f, "");
                f[0] = String.valueOf(acc.id);
                f[1] = acc.name;
                if (acc.avatar != null) {
                    f[11] = String.valueOf(acc.avatarDate);
                    f[12] = "http://avatar.example/data/avatar/" + acc.id + ".jpg";
                }
                f[14] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() + remain * 1000));
                f[15] = String.valueOf(remain);
                return join(f) + "_loadok";
            }
            case "GetUpdateRecord.php": {
                long last;
                try {
                    last = Long.parseLong(p.getOrDefault("LastSyncTime", "0"));
                } catch (NumberFormatException e) {
                    last = 0;
                }
                StringBuilder sb = new StringBuilder();
                for (Map<String, Rec> m : List.of(acc.groups, acc.notes))
                    for (Rec r : m.values())
                        if (r.stamp > last) sb.append(join(r.f));
                return sb.length() == 0 ? "no_sync" : sb.toString();
            }
            case "up_note_modify.php": {
                List<String> n = fields(p.getOrDefault("strNotes", ""));
                for (int i = 0; i + 21 <= n.size(); i += 21) {
                    String[] f = blank();
                    int[] from = {0, -1, 1, 2, 3, -1, 4, 6, 7, 8, 5, 9, 10, 11, 12, 13, 14, 15};
                    for (int k = 0; k < from.length; k++)
                        if (from[k] >= 0) f[k] = unmask(n.get(i + from[k]));
                    f[1] = "2";
                    f[5] = "0";
                    store(acc.notes, f);
                }
                return "ok";
            }
            case "up_group_modify.php": {
                List<String> g = fields(p.getOrDefault("strGroups", ""));
                for (int i = 0; i + 5 <= g.size(); i += 5) {
                    String[] f = blank();
                    f[0] = unmask(g.get(i));
                    f[1] = "1";
                    f[2] = unmask(g.get(i + 1));
                    f[7] = f[8] = unmask(g.get(i + 2));
                    store(acc.groups, f);
                }
                return "ok";
            }
            case "up_note_del.php":
                delete(acc.notes, p.getOrDefault("delNotesGUID", ""));
                return "ok";
            case "up_group_del.php":
                delete(acc.groups, p.getOrDefault("delGroupsGUID", ""));
                return "ok";
        }
        return null;
    }

    private static Account accountOf(String id) {
        try {
            return accounts.get(Integer.parseInt(id));
        } catch (Exception e) {
            return null;
        }
    }

    private static Account accountByName(String name) {
        for (Account a : accounts.values())
            if (a.name.equals(name)) return a;
        return null;
    }

    private static String decode(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "\u0000bad";
        }
    }

    /** The pd the app sends for this account: EncodeStr(md5(md5(plain))). */
    private static String pd(Account a) throws Exception {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(md5(md5(a.password)).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String[] blank() {
        String[] f = new String[25];
        Arrays.fill(f, "");
        for (int k : new int[]{3, 4, 5, 9, 10, 11, 12, 13, 15, 16}) f[k] = "0";
        return f;
    }

    private static void store(Map<String, Rec> m, String[] f) {
        Rec r = new Rec();
        r.f = f;
        r.stamp = ++syncCounter;
        m.put(f[0], r);
    }

    private static void delete(Map<String, Rec> m, String guids) {
        for (String g : guids.split(",")) {
            Rec r = m.get(g);
            if (r == null) continue;
            r.f[5] = "1";
            r.stamp = ++syncCounter;
        }
    }

    /** '|'-terminated fields; text after the last '|' is dropped. */
    private static List<String> fields(String s) {
        List<String> l = new ArrayList<>(Arrays.asList(s.split("\\|", -1)));
        l.remove(l.size() - 1);
        return l;
    }

    private static String unmask(String s) {
        return s.replace("#mja_and#", "&").replace("#mja_vertical#", "|")
                .replace("#mja_percent#", "%").replace("#mja_add#", "+");
    }

    private static String join(String[] f) {
        StringBuilder sb = new StringBuilder();
        for (String s : f) sb.append(s.replace("|", "#mja_vertical#")).append('|');
        return sb.toString();
    }

    private static String prices() throws Exception {
        Map<String, String> d = readData(pricesFile);
        StringBuilder sb = new StringBuilder("{\"code\":0,\"cfg_depost_tips\":\"" + b64(d.get("tips"))
                + "\",\"cfg_depost_title\":\"" + b64(d.get("title"))
                + "\",\"cfg_def_pay_years\":\"" + d.get("def_pay_years") + "\",\"arr_price\":[");
        for (String line : Files.readAllLines(Paths.get(pricesFile), StandardCharsets.UTF_8)) {
            if (!line.startsWith("plan=")) continue;
            String[] v = line.substring(5).split("\\|", -1);
            if (!sb.toString().endsWith("[")) sb.append(',');
            sb.append("{\"year\":").append(v[0]).append(",\"price\":").append(v[1])
                    .append(",\"original_price\":").append(v[2]).append(",\"save\":").append(v[3])
                    .append(",\"givedays\":").append(v[4]).append(",\"giveluck\":").append(v[5])
                    .append(",\"descrip\":\"").append(b64(v[6])).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** key=value lines; lines starting with # are comments. */
    private static Map<String, String> readData(String file) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            int i = line.indexOf('=');
            if (i > 0 && !line.startsWith("#")) m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return m;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts are put as UTF-8 text, the "file" part as ISO-8859-1 text (one char per byte). */
    private static void multipart(byte[] body, String boundary, Map<String, String> p) {
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (h < 0 || n < 0 || n > h) continue;
            String key = part.substring(n + 6, part.indexOf('"', n + 6));
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            p.put(key, key.equals("file") ? value
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
