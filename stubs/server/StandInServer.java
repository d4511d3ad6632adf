/*
 * Stand-in for the remote servers the app calls (sign-in, sign-up, captcha, password reset and user
 * on api.backend.example / api.service.example; articles, about data and the icon archive), which
 * are not part of the project. HttpClientProvider sends every request here when the system property
 * "elrenix.server" names this server's address; the host of the written URL is then ignored.
 *
 * Accounts live in memory: a registered account can log in, captchas are drawn and checked, and a
 * reset code is "mailed" (printed, and kept for lastMailedCode). Any other path is answered from
 * the data files under stubs/server/data: the path, plus the query as one more segment
 * (/a/list?id=3 -> a/list/id=3), with or without ".json"; a missing x.zip whose folder x exists is
 * sent as that folder zipped.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final String PROPERTY = "elrenix.server";

    private static StandInServer started;

    private final HttpServer http;
    private final File dataDir;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> mailedCodes = new ConcurrentHashMap<>();
    private volatile String lastCaptcha;

    static class Account {
        String uname, email, password;
    }

    public StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        // Binds only the loopback address, so unlike the remote hosts the app names, this server
        // is reachable only from the same machine; port 0 lets the system choose a free port,
        // which address() then reports.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String address() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Starts the server once (free port, data from stubs/server/data under the working directory)
     * and sets the "elrenix.server" property to its address. Tests and the start runner call this.
     */
    public static synchronized StandInServer ensureStarted() throws IOException {
        if (started == null) {
            started = new StandInServer(new File("stubs/server/data"), 0);
        }
        System.setProperty(PROPERTY, started.address());
        return started;
    }

    /** The text drawn in the captcha image of this token (what a user reads off the picture). */
    public String captchaOf(String token) {
        return captchas.get(token);
    }

    /** The text of the last captcha picture served. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    /** Registers an account directly, as a sign-up would. */
    public void addAccount(String uname, String email, String password) {
        Account a = new Account();
        a.uname = uname;
        a.email = email;
        a.password = password;
        accounts.put(uname, a);
    }

    /** The last reset code "mailed" to this address. */
    public String lastMailedCode(String email) {
        return mailedCodes.get(email);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.address());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/api/email_login":
                case "/api/uname_login":
                    login(ex, form(ex));
                    break;
                case "/user/get_user":
                    getUser(ex);
                    break;
                case "/api/token":
                    String token = UUID.randomUUID().toString();
                    captchas.put(token, String.valueOf(1000 + random.nextInt(9000)));
                    reply(ex, 0, token);
                    break;
                case "/api/images":
                    String code = captchas.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
                    if (code == null) reply(ex, 1, "Unknown captcha token");
                    else send(ex, 200, "image/png", Png.captcha(lastCaptcha = code));
                    break;
                case "/register/login":
                    register(ex);
                    break;
                case "/api/send_code":
                    sendCode(ex, form(ex));
                    break;
                case "/api/reset_password":
                    resetPassword(ex, form(ex));
                    break;
                default:
                    if (path.startsWith("/avatar/")) send(ex, 200, "image/png", Png.solid(path.hashCode()));
                    else serveFile(ex, path, ex.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Account find(String name) {
        for (Account a : accounts.values()) {
            if (name != null && (name.equals(a.uname) || name.equalsIgnoreCase(a.email))) return a;
        }
        return null;
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        Account account = find(form.containsKey("email") ? form.get("email") : form.get("uname"));
        if (account == null || !account.password.equals(form.get("password"))) {
            reply(ex, 1, "Wrong account or password");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> body = body(0, "Signed in");
        body.put("token", token);
        send(ex, body);
    }

    private void getUser(HttpExchange ex) throws IOException {
        Account a = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (a == null) {
            reply(ex, 401, "Not signed in");
            return;
        }
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("uname", a.uname);
        account.put("email", a.email);
        account.put("avatar", "http://" + ex.getRequestHeaders().getFirst("Host") + "/avatar/" + a.uname + ".png");
        account.put("state", 0);
        Map<String, Object> body = body(0, "ok");
        body.put("account", account);
        send(ex, body);
    }

    /** A captcha answer is good for one try. */
    private boolean captchaPasses(String token, String answer) {
        String code = token == null ? null : captchas.remove(token);
        return code != null && code.equalsIgnoreCase(answer);
    }

    @SuppressWarnings("unchecked")
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> f = gson.fromJson(new String(read(ex), StandardCharsets.UTF_8), Map.class);
        if (!captchaPasses(ex.getRequestHeaders().getFirst("token"), f.get("yzm"))) {
            reply(ex, 1, "Wrong captcha");
        } else if (find(f.get("uname")) != null || find(f.get("email")) != null) {
            reply(ex, 2, "This user name or email is taken");
        } else {
            addAccount(f.get("uname"), f.get("email"), f.get("password"));
            reply(ex, 0, "Signed up");
        }
    }

    private void sendCode(HttpExchange ex, Map<String, String> f) throws IOException {
        Account a = find(f.get("email"));
        if (!captchaPasses(ex.getRequestHeaders().getFirst("token"), f.get("yzm"))) {
            reply(ex, 1, "Wrong captcha");
        } else if (a == null) {
            reply(ex, 2, "No account has this email");
        } else {
            String code = String.valueOf(100000 + random.nextInt(900000));
            mailedCodes.put(a.email, code);
            System.out.println("stand-in server: mail to " + a.email + ": reset code " + code);
            reply(ex, 0, "A code was sent to " + a.email);
        }
    }

    private void resetPassword(HttpExchange ex, Map<String, String> f) throws IOException {
        Account a = find(f.get("email"));
        String code = a == null ? null : mailedCodes.get(a.email);
        if (code == null || !code.equals(f.get("code"))) {
            reply(ex, 1, "Wrong or expired code");
        } else {
            mailedCodes.remove(a.email);
            a.password = f.get("password");
            reply(ex, 0, "Password changed");
        }
    }

    private void serveFile(HttpExchange ex, String path, String query) throws IOException {
        File file = new File(dataDir, query == null ? path : path + "/" + URLDecoder.decode(query, "UTF-8"));
        if (!file.isFile()) file = new File(file.getPath() + ".json");
        if (file.isFile()) {
            String name = file.getName();
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".svg") ? "image/svg+xml"
                    : name.endsWith(".zip") ? "application/zip" : "text/plain; charset=utf-8";
            byte[] bytes = Files.readAllBytes(file.toPath());
            // A data file names this server's own files (an avatar) under {host}.
            if (name.endsWith(".json")) bytes = new String(bytes, StandardCharsets.UTF_8)
                    .replace("{host}", ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, type, bytes);
            return;
        }
        File folder = new File(dataDir, path.replaceAll("\\.zip$", ""));
        if (path.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zipFolder(zip, folder, "");
            }
            send(ex, 200, "application/zip", bytes.toByteArray());
            return;
        }
        reply(ex, 404, "Not found: " + path);
    }

    private static void zipFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                zipFolder(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(read(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static Map<String, Object> body(int status, String msg) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("msg", msg);
        return body;
    }

    private void reply(HttpExchange ex, int status, String msg) throws IOException {
        send(ex, body(status, msg));
    }

    private void send(HttpExchange ex, Map<String, Object> body) throws IOException {
        int status = (Integer) body.get("status");
        send(ex, status == 404 ? 404 : 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Small PNGs written by hand: no fonts or image libraries needed. */
    static class Png {
        /** 3x5 pixel digits, one row of three bits per digit row. */
        private static final String[] DIGITS = {"75557", "26227", "71747", "71717", "55711",
                "74717", "74757", "71111", "75757", "75717"};
        private static final int SCALE = 6;

        static byte[] captcha(String code) throws IOException {
            int w = (code.length() * 4 + 1) * SCALE, h = 7 * SCALE;
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, 0xFFFFFF);
            for (int i = 0; i < code.length(); i++) {
                String glyph = DIGITS[code.charAt(i) - '0'];
                for (int row = 0; row < 5; row++) {
                    int bits = glyph.charAt(row) - '0';
                    for (int col = 0; col < 3; col++) {
                        if ((bits & (4 >> col)) == 0) continue;
                        int x0 = ((i * 4 + 1) + col) * SCALE, y0 = (row + 1) * SCALE;
                        for (int y = y0; y < y0 + SCALE; y++)
                            for (int x = x0; x < x0 + SCALE; x++) px[y * w + x] = 0x202020;
                    }
                }
            }
            return encode(w, h, px);
        }

        static byte[] solid(int seed) throws IOException {
            int[] px = new int[48 * 48];
            java.util.Arrays.fill(px, (seed & 0x7F7F7F) | 0x404040);
            return encode(48, 48, px);
        }

        private static byte[] encode(int w, int h, int[] px) throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    raw.write(c >> 16);
                    raw.write(c >> 8);
                    raw.write(c);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater())) {
                raw.writeTo(z);
            }
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            writeInt(out, data.length);
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            out.write(t);
            out.write(data);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            writeInt(out, (int) crc.getValue());
        }

        private static void writeInt(ByteArrayOutputStream out, int v) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }
    }
}
