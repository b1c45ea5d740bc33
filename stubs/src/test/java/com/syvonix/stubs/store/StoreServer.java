package com.syvonix.stubs.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the applet store server (the "apiServer" the SDK is initialized with). It answers
 * the endpoints of appstore/api/FinStoreApi.kt and the other store endpoints the SDK names, on
 * 127.0.0.1 and a free port, from applets kept as files in a folder:
 *
 * <pre>
 * root/applets/&lt;appId&gt;/info.json        the applet's store info (FinStoreApp fields: appId, codeId, name,
 *                                          version, sequence, logo, groupId, groupName, developerId, ...)
 * root/applets/&lt;appId&gt;/applet.zip        the applet's package
 * root/applets/&lt;appId&gt;/packages/*.zip    its sub-packages (optional; the file name is the package root)
 * root/applets/&lt;appId&gt;/privacy.html, privacy-setting.json   its privacy guide and setting (optional)
 * root/framework/framework-&lt;version&gt;.zip the frameworks; the highest version is the latest
 * root/report-config.json, root/license-config.json, root/domain-crt.json (optional)
 * root/sdk-secrets.json                    {"&lt;sdkKey&gt;": "&lt;sdkSecret&gt;"} for the encrypted answers (optional)
 * </pre>
 *
 * Every answer is computed from the request and these files: file URLs point back at this server,
 * md5 values are those of the files, "encrypted" (v2) answers are AES/ECB with the MD5 of the
 * requesting store's sdkSecret (from the fin-applet-store-config-json header, or by mop-sdk-key from
 * sdk-secrets.json when the SDK's interceptor has dropped that header), and an
 * unknown appId gives HTTP 404 with the error shape ApiResponse the client parses
 * ({"data":null,"errcode":"FS_APP_ID_NOT_FOUND","error":"..."}).
 */
public class StoreServer {

    private static final String HEADER_STORE_CONFIG = "fin-applet-store-config-json";

    private final File root;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private HttpServer server;

    /** The bodies of the private APM reports received, in order. */
    public final List<String> privateReports = new java.util.concurrent.CopyOnWriteArrayList<>();

    public StoreServer(File root) {
        this.root = root;
    }

    /** Starts on 127.0.0.1, on a free port; returns the apiServer address ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getApiServer();
    }

    public String getApiServer() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            JsonObject json = body.length > 0 && isJson(body)
                    ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            JsonObject storeConfig = storeConfigOf(exchange);

            boolean v2 = path.startsWith("/api/v2/mop/");
            String route;
            if (path.startsWith("/api/v1/mop/") || v2) {
                route = path.substring("/api/v1/mop/".length());
            } else if (path.startsWith("/mop/qr/")) {
                answerQrInfo(exchange, path.substring("/mop/qr/".length()), query);
                return;
            } else {
                sendError(exchange, 404, "FS_NOT_FOUND", "no such endpoint: " + path);
                return;
            }

            if (route.startsWith("runtime/files/")) {
                sendFile(exchange, route.substring("runtime/files/".length()));
            } else if (route.startsWith("runtime/app/") && route.endsWith("/privacy-doc")) {
                answerPrivacyDoc(exchange, route.substring("runtime/app/".length(), route.length() - "/privacy-doc".length()));
            } else if (route.startsWith("runtime/app/") && route.endsWith("/privacy-setting")) {
                answerPrivacySetting(exchange, route.substring("runtime/app/".length(), route.length() - "/privacy-setting".length()));
            } else if (route.startsWith("runtime/app/") && "GET".equals(method)) {
                // runtime/app/{appId}/{version}
                String[] parts = route.substring("runtime/app/".length()).split("/");
                answerApplet(exchange, findApplet(parts[0]), false, storeConfig, query.get("uuid"));
            } else if (route.equals("runtime/app/version/info")) {
                answerApplet(exchange, findApplet(str(json, "appId")), true, storeConfig, str(json, "uuid"));
            } else if (route.equals("runtime/gray-release/app")) {
                answerApplet(exchange, findApplet(str(json, "appId")), v2, storeConfig, str(json, "uuid"));
            } else if (route.equals("runtime/build/app-info")) {
                answerApplet(exchange, findByCode(str(json, "codeId")), v2, storeConfig, str(json, "uuid"));
            } else if (route.equals("runtime/gray-release/batch/app")) {
                answerBatch(exchange, json, v2, storeConfig);
            } else if (route.equals("runtime/latest-basic-pack")) {
                answerFramework(exchange, v2, storeConfig, query.get("uuid"));
            } else if (route.equals("runtime/search/app")) {
                answerSearch(exchange, query.getOrDefault("searchText", ""));
            } else if (route.equals("runtime/qrcode/app")) {
                answerWxQrCode(exchange, query.getOrDefault("qrcode", ""));
            } else if (route.equals("runtime/control/config-info")) {
                answerCipherFile(exchange, "license-config.json", "configCipherText");
            } else if (route.equals("runtime/domain/crt")) {
                answerDomainCrt(exchange, str(json, "organId"));
            } else if (route.equals("runtime/data-report/config") || route.equals("runtime/data-report/apm/private")) {
                if (route.endsWith("private")) privateReports.add(new String(body, StandardCharsets.UTF_8));
                answerReportConfig(exchange);
            } else if (route.equals("runtime/data-report/apm/common")) {
                sendData(exchange, JsonNull.INSTANCE);
            } else if (route.equals("runtime/manage/app-list")) {
                answerAppList(exchange);
            } else if (route.equals("runtime/manage/ver-list")) {
                answerVersionList(exchange, str(json, "appId"));
            } else {
                sendError(exchange, 404, "FS_NOT_FOUND", "no such endpoint: " + route);
            }
        } catch (Exception e) {
            sendError(exchange, 500, "FS_SYSTEM_CALL", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- applets

    private File appletsDir() {
        return new File(root, "applets");
    }

    /** The info of the applet with this id, completed with its computed file fields; null when unknown. */
    private JsonObject findApplet(String appId) throws Exception {
        if (appId == null || appId.isEmpty()) return null;
        File dir = new File(appletsDir(), appId);
        File info = new File(dir, "info.json");
        if (!info.isFile() || !dir.getCanonicalPath().startsWith(appletsDir().getCanonicalPath())) return null;
        JsonObject app = JsonParser.parseString(read(info)).getAsJsonObject();
        if (!app.has("appId")) app.addProperty("appId", appId);
        if (!app.has("codeId")) app.addProperty("codeId", appId);
        complete(app, dir);
        return app;
    }

    private JsonObject findByCode(String codeId) throws Exception {
        for (JsonObject app : allApplets()) {
            if (codeId != null && (codeId.equals(str(app, "codeId")) || codeId.equals(str(app, "appId")))) {
                return app;
            }
        }
        return null;
    }

    private List<JsonObject> allApplets() throws Exception {
        List<JsonObject> list = new ArrayList<>();
        File[] dirs = appletsDir().listFiles(File::isDirectory);
        if (dirs == null) return list;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            JsonObject app = findApplet(dir.getName());
            if (app != null) list.add(app);
        }
        return list;
    }

    /** Adds customData.sourceFile (package URL, its md5, framework version, sub-packages). */
    private void complete(JsonObject app, File dir) throws Exception {
        String appId = str(app, "appId");
        JsonObject customData = app.has("customData") ? app.getAsJsonObject("customData") : new JsonObject();
        JsonObject sourceFile = new JsonObject();
        File zip = new File(dir, "applet.zip");
        sourceFile.addProperty("name", "applet.zip");
        sourceFile.addProperty("url", "/api/v1/mop/runtime/files/applets/" + appId + "/applet.zip");
        sourceFile.addProperty("fileMd5", zip.isFile() ? md5(Files.readAllBytes(zip.toPath())) : "");
        File framework = latestFramework();
        sourceFile.addProperty("basicPackVer", framework == null ? "" : versionOf(framework));
        JsonArray packages = new JsonArray();
        File[] subs = new File(dir, "packages").listFiles((d, n) -> n.endsWith(".zip"));
        if (subs != null) {
            Arrays.sort(subs);
            for (File sub : subs) {
                String name = sub.getName().substring(0, sub.getName().length() - 4);
                JsonObject p = new JsonObject();
                p.addProperty("name", name);
                p.addProperty("root", name);
                p.addProperty("filename", sub.getName());
                p.addProperty("fileUrl", "/api/v1/mop/runtime/files/applets/" + appId + "/packages/" + sub.getName());
                p.addProperty("fileMd5", md5(Files.readAllBytes(sub.toPath())));
                p.addProperty("independent", false);
                p.add("pages", new JsonArray());
                packages.add(p);
            }
        }
        sourceFile.add("packages", packages);
        JsonArray sourceFiles = new JsonArray();
        sourceFiles.add(sourceFile);
        customData.add("sourceFile", sourceFiles);
        app.add("customData", customData);
    }

    private void answerApplet(HttpExchange ex, JsonObject app, boolean encrypted, JsonObject storeConfig,
                              String uuid) throws Exception {
        if (app == null) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "applet not found");
            return;
        }
        JsonObject response = response(encrypted ? encryptInfo(app, storeConfig, uuid) : app);
        response.addProperty("hashcode", md5(app.toString().getBytes(StandardCharsets.UTF_8)));
        send(ex, 200, response);
    }

    private void answerBatch(HttpExchange ex, JsonObject req, boolean encrypted, JsonObject storeConfig) throws Exception {
        JsonArray list = new JsonArray();
        JsonArray ids = req.has("appIdList") ? req.getAsJsonArray("appIdList") : new JsonArray();
        for (JsonElement id : ids) {
            JsonObject app = findApplet(id.getAsString());
            if (app != null) list.add(app);
        }
        JsonObject data = new JsonObject();
        data.add("appList", list);
        sendData(ex, encrypted ? encryptInfo(data, storeConfig, str(req, "uuid")) : data);
    }

    private void answerSearch(HttpExchange ex, String text) throws Exception {
        JsonArray list = new JsonArray();
        String needle = text.toLowerCase();
        for (JsonObject app : allApplets()) {
            String name = str(app, "name");
            String appId = str(app, "appId");
            if ((name != null && name.toLowerCase().contains(needle)) || appId.toLowerCase().contains(needle)) {
                JsonObject item = new JsonObject();
                item.addProperty("appId", appId);
                item.addProperty("appName", name);
                item.addProperty("logo", str(app, "logo"));
                JsonObject customData = app.getAsJsonObject("customData");
                item.addProperty("desc", customData == null ? null : str(customData, "detailDescription"));
                item.addProperty("organName", str(app, "groupName"));
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", list);
        sendData(ex, data);
    }

    /** A WeChat QR code stands for the applet whose id it carries (as its last path segment or anywhere in it). */
    private void answerWxQrCode(HttpExchange ex, String qrCode) throws Exception {
        String last = qrCode.substring(qrCode.lastIndexOf('/') + 1);
        JsonObject found = findApplet(last);
        if (found == null) {
            for (JsonObject app : allApplets()) {
                if (qrCode.contains(str(app, "appId"))) {
                    found = app;
                    break;
                }
            }
        }
        if (found == null) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "no applet for this qrcode");
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("appId", str(found, "appId"));
        Map<String, String> q = parseQuery(qrCode.contains("?") ? qrCode.substring(qrCode.indexOf('?') + 1) : null);
        data.addProperty("path", q.get("path"));
        data.addProperty("query", q.get("query"));
        sendData(ex, data);
    }

    /**
     * Applet QR codes ("apiServer/mop/qr/&lt;appId&gt;"): the first request (uuid, timestamp, sign)
     * gets {"data":{"url": ...?info=...}} where info is the start info in the content coding of
     * the licence library stand-in (Base64 of its JSON).
     */
    private void answerQrInfo(HttpExchange ex, String appId, Map<String, String> query) throws Exception {
        JsonObject app = findApplet(appId);
        if (app == null) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "applet not found");
            return;
        }
        JsonObject startInfo = new JsonObject();
        startInfo.addProperty("apiServer", getApiServer());
        startInfo.addProperty("appId", appId);
        startInfo.addProperty("codeId", str(app, "codeId"));
        startInfo.addProperty("type", query.getOrDefault("type", "release"));
        startInfo.addProperty("uuid", query.getOrDefault("uuid", UUID.randomUUID().toString()));
        String info = Base64.getEncoder().encodeToString(startInfo.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("url", getApiServer() + "/mop/qr/" + appId + "?info=" + java.net.URLEncoder.encode(info, "UTF-8"));
        sendData(ex, data);
    }

    private void answerAppList(HttpExchange ex) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonObject app : allApplets()) list.add(app);
        sendData(ex, list);
    }

    private void answerVersionList(HttpExchange ex, String appId) throws Exception {
        JsonObject app = findApplet(appId);
        if (app == null) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "applet not found");
            return;
        }
        JsonArray list = new JsonArray();
        list.add(app);
        sendData(ex, list);
    }

    /** root/applets/&lt;appId&gt;/privacy.html as {"htmlStr": ...}. */
    private void answerPrivacyDoc(HttpExchange ex, String appId) throws Exception {
        if (findApplet(appId) == null) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "applet not found");
            return;
        }
        File f = new File(new File(appletsDir(), appId), "privacy.html");
        JsonObject data = new JsonObject();
        data.addProperty("htmlStr", f.isFile() ? read(f) : "");
        sendData(ex, data);
    }

    /** root/applets/&lt;appId&gt;/privacy-setting.json (a PrivacySetting). */
    private void answerPrivacySetting(HttpExchange ex, String appId) throws Exception {
        File f = new File(new File(appletsDir(), appId), "privacy-setting.json");
        if (findApplet(appId) == null || !f.isFile()) {
            sendError(ex, 404, "FS_APP_ID_NOT_FOUND", "no privacy setting");
            return;
        }
        sendData(ex, JsonParser.parseString(read(f)));
    }

    // ---------------------------------------------------------------- framework, configs

    private File latestFramework() {
        File[] files = new File(root, "framework").listFiles((d, n) -> n.startsWith("framework-") && n.endsWith(".zip"));
        if (files == null || files.length == 0) return null;
        File latest = files[0];
        for (File f : files) {
            if (compareVersions(versionOf(f), versionOf(latest)) > 0) latest = f;
        }
        return latest;
    }

    private static String versionOf(File framework) {
        String n = framework.getName();
        return n.substring("framework-".length(), n.length() - ".zip".length());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr(x[i]) : 0, q = i < y.length ? parseIntOr(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseIntOr(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void answerFramework(HttpExchange ex, boolean encrypted, JsonObject storeConfig, String uuid) throws Exception {
        File framework = latestFramework();
        if (framework == null) {
            sendError(ex, 404, "BASIC_NOT_EXIST", "no framework");
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("sdkPlat", "Android");
        info.addProperty("sdkVer", "");
        info.addProperty("version", versionOf(framework));
        info.addProperty("downUrl", "/api/v1/mop/runtime/files/framework/" + framework.getName());
        info.addProperty("downMd5", md5(Files.readAllBytes(framework.toPath())));
        File[] all = framework.getParentFile().listFiles((d, n) -> n.startsWith("framework-") && n.endsWith(".zip"));
        info.addProperty("sequence", all == null ? 1 : all.length);
        sendData(ex, encrypted ? encryptInfo(info, storeConfig, uuid) : info);
    }

    private void answerReportConfig(HttpExchange ex) throws Exception {
        File f = new File(root, "report-config.json");
        if (!f.isFile()) {
            sendError(ex, 404, "FS_REPORT_CONFIG_NOT_FOUND", "no report config");
            return;
        }
        sendData(ex, JsonParser.parseString(read(f)));
    }

    /** A file's JSON in the licence library stand-in's content coding (Base64), under the given key. */
    private void answerCipherFile(HttpExchange ex, String name, String key) throws Exception {
        File f = new File(root, name);
        if (!f.isFile()) {
            sendError(ex, 404, "FS_LICENSE_INVALID_ERR", "no " + name);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty(key, Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
        sendData(ex, data);
    }

    private void answerDomainCrt(HttpExchange ex, String organId) throws Exception {
        File f = new File(root, "domain-crt.json");
        JsonObject resp = f.isFile() ? JsonParser.parseString(read(f)).getAsJsonObject() : new JsonObject();
        if (!resp.has("domains")) resp.add("domains", new JsonArray());
        resp.addProperty("organId", organId);
        sendData(ex, new com.google.gson.JsonPrimitive(
                Base64.getEncoder().encodeToString(resp.toString().getBytes(StandardCharsets.UTF_8))));
    }

    // ---------------------------------------------------------------- files

    private void sendFile(HttpExchange ex, String relative) throws IOException {
        String decoded = URLDecoder.decode(relative, "UTF-8");
        File file = new File(root, decoded);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            sendError(ex, 404, "FS_FILE_NOT_FOUND", "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().add("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- responses

    private JsonObject response(JsonElement data) {
        JsonObject r = new JsonObject();
        r.add("data", data);
        r.addProperty("errcode", "OK");
        r.addProperty("error", "");
        return r;
    }

    private void sendData(HttpExchange ex, JsonElement data) throws IOException {
        send(ex, 200, response(data));
    }

    private void sendError(HttpExchange ex, int status, String errcode, String error) throws IOException {
        JsonObject r = new JsonObject();
        r.add("data", JsonNull.INSTANCE);
        r.addProperty("errcode", errcode);
        r.addProperty("error", error);
        r.addProperty("errMsg", error);
        send(ex, status, r);
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** {"encryptInfo": Base64(AES/ECB/PKCS5(key = md5hex(sdkSecret)), {"data":data,"uuid":uuid})}. */
    private JsonObject encryptInfo(JsonElement data, JsonObject storeConfig, String uuid) throws Exception {
        String secret = storeConfig == null ? "" : str(storeConfig, "sdkSecret");
        JsonObject plain = new JsonObject();
        plain.add("data", data);
        plain.addProperty("uuid", uuid == null ? "" : uuid);
        StringBuilder key = new StringBuilder(md5((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8)));
        while (key.length() < 32) key.append('0');
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] enc = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject r = new JsonObject();
        r.addProperty("encryptInfo", Base64.getEncoder().encodeToString(enc));
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject storeConfigOf(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst(HEADER_STORE_CONFIG);
        if (header == null || header.isEmpty()) return secretOf(ex.getRequestHeaders().getFirst("mop-sdk-key"));
        try {
            return JsonParser.parseString(header).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SDK's interceptor drops the store-config header; the secret of its mop-sdk-key is in root/sdk-secrets.json. */
    private JsonObject secretOf(String sdkKey) {
        File f = new File(root, "sdk-secrets.json");
        if (sdkKey == null || !f.isFile()) return null;
        try {
            JsonObject config = new JsonObject();
            config.add("sdkSecret", JsonParser.parseString(read(f)).getAsJsonObject().get(sdkKey));
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isJson(byte[] body) {
        for (byte b : body) {
            if (!Character.isWhitespace(b)) return b == '{';
        }
        return false;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            try {
                if (i < 0) map.put(URLDecoder.decode(pair, "UTF-8"), "");
                else map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String md5(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
