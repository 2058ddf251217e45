/*
 * Stand-in for the app's own API server and its file store (an S3-style bucket), which cannot be
 * had here. One JDK HttpServer on 127.0.0.1 serves both, in memory: the versioned JSON API that
 * ApiClient posts to (accounts, tokens, message sync lists with recipients, read and delete marks,
 * devices, startup info with the account's plan), signed PUTs of upload parts and GETs of stored
 * files. It lists no coupon codes and promotes nobody: an account's plan is the free one unless the
 * app reported another. Tests and the README's start command run it; it is not part of the app.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    public static final String API = "/v20120501";
    public static final String BUCKET = "videomessenger-media";
    static final long TOKEN_LIFE_S = 30L * 24 * 3600;
    static final long MAX_SKEW_S = 15 * 60;
    /** The app's free plan; a reported plan lasts as long as the app grants it (a day pass one day, others 30). */
    static final String FREE_PLAN = "com.ravid.v20120128.freeuser";
    static final long DAY_S = 24 * 3600;
    static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

    public static class Account {
        public final String email;
        /** Every address that names this account (sign-up email, alternates, phone gateway emails) with its password. */
        public final Map<String, String> identities = new LinkedHashMap<>();
        public final Set<String> verified = new LinkedHashSet<>();
        public final List<String> verificationRequests = new ArrayList<>();
        public final Map<String, ObjectNode> devices = new LinkedHashMap<>();
        public final List<JsonNode> purchases = new ArrayList<>();
        public final List<String> passwordResets = new ArrayList<>();
        public final List<JsonNode> invites = new ArrayList<>();
        public String token, accessKey, secretKey, firstName, lastName, productSku, testSet, countryCode;
        public long expiresAt, firstRunAt, demotedAt, productExpiresAt;
        public boolean askForRating = true;
        Account(String email, String password) { this.email = email; identities.put(email, password); }

        /** A phone recipient matches a gateway address whose local part carries the same number. */
        boolean matches(String type, String value) {
            if (value == null) return false;
            for (String id : identities.keySet()) {
                String local = id.split("@")[0];
                if ("phone".equals(type) ? local.matches("\\+?[0-9]+") && lastTen(local).equals(lastTen(value)) : id.equalsIgnoreCase(value)) return true;
            }
            return false;
        }
    }

    public static class Recipient {
        public final String id, type, name, value, value2;
        public boolean read, deleted, syncConfirmed, dataSyncConfirmed, downloaded, gcmReceived;
        public int downloadErrors;
        Recipient(String id, JsonNode c) { this.id = id; type = str(c, "type"); name = str(c, "name"); value = str(c, "value"); value2 = str(c, "value2"); }
    }

    public static class Message {
        public final String guid;
        public final Account sender;
        public final JsonNode upload;
        public final List<Recipient> recipients = new ArrayList<>();
        public boolean senderDeleted;
        Message(String guid, Account sender, JsonNode upload) { this.guid = guid; this.sender = sender; this.upload = upload; }
        public String file() { return guid + "." + str(upload, "fileextension"); }
    }

    static class StoredObject {
        final byte[] data; final String type; final Account owner;
        StoredObject(byte[] data, String type, Account owner) { this.data = data; this.type = type; this.owner = owner; }
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private HttpServer http;
    private String url;
    private volatile boolean upgradeRequired;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Account> identities = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> accessKeys = new HashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, StoredObject> objects = new HashMap<>();
    private final List<String[]> pushes = new ArrayList<>();
    private int nextRecipientId = 1;

    /** Starts listening on a free port of 127.0.0.1 and returns the base URL for the API and upload host settings. */
    public String start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        return url;
    }

    public String url() { return url; }

    // ---- test hooks ----

    /** While on, every API call is answered 426, as the real server does for an outdated client. */
    public void answerUpgradeRequired(boolean on) { upgradeRequired = on; }

    /** Fields a test adds to every startup_info answer, in place of the stand-in's own of the same name. */
    public final ObjectNode startupInfoExtras = json.createObjectNode();


    public synchronized Account account(String email) { return identities.get(email.toLowerCase()); }

    public synchronized Message message(String guid) { return messages.get(guid); }

    /** Pushes the server would send: {gcm_id, vmr_id} for each registered device of a recipient. */
    public synchronized List<String[]> pushes() { return new ArrayList<>(pushes); }

    /** Signs up another account as email_register does and returns its token. */
    public synchronized String addAccount(String email, String password) {
        return register(email, password).token;
    }

    /** Sends a message from an existing account, as its device would: upload one part, then create. */
    public synchronized String addMessage(String fromEmail, byte[] video, String text, String... to) {
        Account sender = account(fromEmail);
        String guid = UUID.randomUUID().toString();
        objects.put(BUCKET + "/" + guid + "-0001", new StoredObject(video, "video/mp4", sender));
        ObjectNode m = json.createObjectNode().put("guid", guid).put("numparts", 1).put("fileextension", "mp4")
                .put("sent_at", now()).put("orientation", "LANDSCAPE").put("text_content", text).put("is_private", false)
                .put("universal_smartphone_file", true).put("upload_file_size", video.length);
        ArrayNode rs = m.putArray("recipients");
        for (String r : to) rs.addObject().put("type", r.contains("@") ? "email" : "phone").put("value", r);
        createMessage(sender, m);
        return guid;
    }

    // ---- HTTP ----

    private void handle(HttpExchange h) {
        try {
            byte[] body = h.getRequestBody().readAllBytes();
            String path = h.getRequestURI().getRawPath();
            String method = h.getRequestMethod();
            if (path.startsWith(API + "/") || path.equals("/get_current_datetime.json")) {
                if (upgradeRequired) throw new Fail(426, "upgrade required");
                if (!method.equals("POST")) throw new Fail(405, "POST only");
                JsonNode result;
                synchronized (this) { result = api(path, params(new String(body, StandardCharsets.UTF_8))); }
                send(h, 200, "application/json", json.writeValueAsBytes(result));
            } else if (method.equals("PUT")) {
                putObject(h, path, body);
            } else if (method.equals("GET")) {
                StoredObject o;
                synchronized (this) { o = objects.get(path.substring(1)); }
                if (o == null) send(h, 404, "application/xml", s3Error("NoSuchKey", path));
                else send(h, 200, o.type, o.data);
            } else {
                throw new Fail(404, "no such endpoint: " + path);
            }
        } catch (Fail f) {
            send(h, f.code, "application/json", ("{\"error\":" + quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(h, 500, "application/json", ("{\"error\":" + quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange h, int code, String type, byte[] data) {
        try {
            h.getResponseHeaders().set("Content-Type", type);
            h.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) h.getResponseBody().write(data);
        } catch (Exception ignored) {
        } finally {
            h.close();
        }
    }

    /** Bodies are JSON objects; a form-encoded body is read into the same shape. */
    private JsonNode params(String body) throws Exception {
        if (body.trim().startsWith("{")) return json.readTree(body);
        ObjectNode p = json.createObjectNode();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return p;
    }

    // ---- API ----

    private JsonNode api(String path, JsonNode p) {
        switch (path.startsWith(API) ? path.substring(API.length()) : path) {
            case "/get_current_datetime.json":
                return json.createObjectNode().put("current_date_time", ZonedDateTime.now(ZoneOffset.UTC).format(SERVER_TIME));
            case "/user/email_register.json": {
                Account a = register(str(p, "email"), str(p, "password"));
                a.testSet = str(p, "test_set");
                a.countryCode = str(p, "country_code");
                return auth(a);
            }
            case "/user/email_login.json": {
                Account a = identities.get(lower(str(p, "email")));
                if (a == null || !a.identities.get(lower(str(p, "email"))).equals(str(p, "password")))
                    throw new Fail(400, "Invalid email or password");
                if (a.token == null || a.expiresAt < now()) newToken(a);
                return auth(a);
            }
            case "/user/reset_password.json": {
                String email = lower(str(p, "email"));
                Account a = email == null ? null : identities.get(email);
                if (a == null) throw new Fail(400, "No account uses the email " + str(p, "email"));
                a.passwordResets.add(email);
                return json.createObjectNode().put("message", "Instructions to reset your password have been sent to " + email + ".");
            }
        }
        Account a = tokenAccount(str(p, "ravid_token"));
        switch (path.substring(API.length())) {
            case "/user/email_register_alt.json": {
                String alt = lower(str(p, "alt_email"));
                if (alt == null || alt.isEmpty()) throw new Fail(400, "An email is required");
                Account owner = identities.get(alt);
                if (owner != null && owner != a) throw new Fail(400, "That email is already taken");
                a.identities.put(alt, str(p, "alt_password"));
                identities.put(alt, a);
                return ok();
            }
            case "/user/email_request_verification.json": {
                String email = lower(str(p, "email"));
                if (email == null || !a.identities.containsKey(email)) throw new Fail(400, "That email is not on your account");
                a.verificationRequests.add(email);
                return ok();
            }
            case "/user/first_run.json":
                if (a.firstRunAt == 0) a.firstRunAt = now();
                return ok();
            case "/user/device_register": {
                ObjectNode d = (ObjectNode) p.deepCopy();
                d.remove("ravid_token");
                ObjectNode old = a.devices.get(str(p, "device_id"));
                if (old != null && !d.has("gcm_id") && old.has("gcm_id")) d.set("gcm_id", old.get("gcm_id"));
                a.devices.put(str(p, "device_id"), d);
                return ok();
            }
            case "/get_s3info.json":
                if (a.accessKey == null) {
                    a.accessKey = "AK" + hex(UUID.randomUUID().toString()).substring(0, 18).toUpperCase();
                    a.secretKey = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)).substring(0, 40);
                    accessKeys.put(a.accessKey, a);
                }
                return json.createObjectNode().put("access_key", a.accessKey).put("secret_key", a.secretKey).put("bucket_name", BUCKET);
            case "/message/create.json":
                createMessage(a, p);
                return ok();
            case "/messages/sent/sync.json": {
                ArrayNode list = json.createArrayNode();
                for (Message m : messages.values()) {
                    if (m.sender != a || m.senderDeleted) continue;
                    ObjectNode o = list.addObject().put("guid", m.guid).put("sent_at", m.upload.path("sent_at").asLong())
                            .put("video_url", filesUrl() + m.file()).put("postprocess_path", filesUrl())
                            .put("universal_smartphone_file", m.file()).put("thumbnail_file", "")
                            .put("text_content", str(m.upload, "text_content")).put("orientation", str(m.upload, "orientation"));
                    ArrayNode rs = o.putArray("recipients");
                    for (Recipient r : m.recipients) rs.addObject().put("type", r.type).put("name", r.name).put("value", r.value).put("value2", r.value2);
                }
                return list;
            }
            case "/messages/received/sync.json": {
                ArrayNode list = json.createArrayNode();
                for (Message m : messages.values()) {
                    boolean listed = false;
                    for (Recipient r : m.recipients) listed |= a.matches(r.type, r.value) && !r.deleted && !r.syncConfirmed;
                    if (!listed) continue;
                    list.addObject().put("guid", m.guid).put("sent_at", m.upload.path("sent_at").asLong())
                            .put("postprocess_path", filesUrl()).put("universal_smartphone_file", m.file()).put("thumbnail_file", "")
                            .put("text_content", str(m.upload, "text_content")).put("is_private", String.valueOf(m.upload.path("is_private").asBoolean()))
                            .putObject("sender").put("type", "email").put("name", name(m.sender)).put("value", m.sender.email);
                }
                return list;
            }
            case "/message/sent/soft_delete.json": {
                Message m = messages.get(str(p, "guid"));
                if (m == null || m.sender != a) throw new Fail(404, "No such message");
                m.senderDeleted = true;
                return ok();
            }
            case "/message/received/soft_delete.json":
                for (Recipient r : received(a, str(p, "guid"))) r.deleted = true;
                return ok();
            case "/message/received/sync_confirm.json":
                for (Recipient r : received(a, str(p, "guid"))) r.syncConfirmed = true;
                return ok();
            case "/message/received/data_sync_confirm.json":
                for (Recipient r : received(a, str(p, "guid"))) r.dataSyncConfirmed = true;
                return ok();
            case "/message/received/read.json":
                for (Recipient r : received(a, str(p, "guid"))) r.read = true;
                return ok();
            case "/message/received/file_downloaded.json":
                for (Recipient r : received(a, str(p, "guid"))) r.downloaded = true;
                return ok();
            case "/message/received/file_download_error.json":
                for (Recipient r : received(a, str(p, "guid"))) r.downloadErrors++;
                return ok();
            case "/message/received/gcm_received.json":
                for (Message m : messages.values()) {
                    for (Recipient r : m.recipients) {
                        if (r.id.equals(str(p, "id")) && a.matches(r.type, r.value)) { r.gcmReceived = true; return ok(); }
                    }
                }
                throw new Fail(404, "No such message recipient");
            case "/user/update.json":
                if (p.has("first_name")) a.firstName = str(p, "first_name");
                if (p.has("last_name")) a.lastName = str(p, "last_name");
                if (p.has("product_sku")) plan(a, str(p, "product_sku"));
                return ok();
            case "/user/startup_info.json": {
                ObjectNode o = json.createObjectNode();
                ObjectNode v = o.putObject("VERIFICATION_INFO");
                for (String id : a.identities.keySet()) v.put(id, a.verified.contains(id));
                String from = a.firstName != null ? name(a) : a.email;
                boolean paid = a.productSku != null && a.productExpiresAt > now();
                o.put("product_id", paid ? a.productSku : FREE_PLAN);
                o.put("product_expiration", paid ? a.productExpiresAt : now() + 30 * DAY_S);
                o.put("ASK_FOR_RATING", a.askForRating);
                o.put("INVITE_TXT_MESSAGE", from + " wants to trade video messages with you. Get the app on Google Play and send one back.");
                o.put("INVITE_TWITTER_MESSAGE", "Trading short video messages with friends. Get the app on Google Play and send me one.");
                o.put("INVITE_EMAIL_MESSAGE", from + " invites you to send and receive short video messages by email or phone number. Get the app on Google Play and reply to " + a.email + ".");
                o.put("INVITE_FACEBOOK_MESSAGE", from + " is sending short video messages. Get the app on Google Play and join in.");
                return o.setAll(startupInfoExtras);
            }
            case "/user/android_iab_purchase.json":
                if (!p.has("purchase_json")) throw new Fail(400, "purchase_json is required");
                a.purchases.add(p.get("purchase_json"));
                plan(a, str(p.get("purchase_json"), "productId"));
                return ok();
            case "/invite/create.json": {
                ObjectNode i = (ObjectNode) p.deepCopy();
                i.remove("ravid_token");
                a.invites.add(i);
                return ok();
            }
            case "/user/android_demotetofree.json":
                a.demotedAt = now();
                a.productSku = null;
                return ok();
        }
        throw new Fail(404, "no such endpoint: " + path);
    }

    private Account register(String email, String password) {
        email = lower(email);
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) throw new Fail(400, "An email and a password are required");
        if (identities.containsKey(email)) throw new Fail(400, "That email is already taken");
        Account a = new Account(email, password);
        identities.put(email, a);
        newToken(a);
        return a;
    }

    private static void plan(Account a, String sku) {
        a.productSku = sku;
        a.productExpiresAt = now() + (sku != null && sku.endsWith(".daypass") ? 1 : 30) * DAY_S;
    }

    private void newToken(Account a) {
        if (a.token != null) tokens.remove(a.token);
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.expiresAt = now() + TOKEN_LIFE_S;
        tokens.put(a.token, a);
    }

    private Account tokenAccount(String token) {
        Account a = token == null ? null : tokens.get(token);
        if (a == null || a.expiresAt < now()) throw new Fail(401, "Unknown or expired token");
        return a;
    }

    private ObjectNode auth(Account a) {
        return json.createObjectNode().put("ravid_token", a.token).put("expires_at", a.expiresAt);
    }

    private ObjectNode ok() { return json.createObjectNode(); }

    /** Joins the uploaded parts <guid>-0001..N into <guid>.<ext>, the file recipients download. */
    private void createMessage(Account a, JsonNode p) {
        String guid = str(p, "guid");
        if (guid == null || guid.isEmpty()) throw new Fail(400, "guid is required");
        Message old = messages.get(guid);
        if (old != null) {
            if (old.sender != a) throw new Fail(400, "guid is taken");
            return;
        }
        int parts = p.path("numparts").asInt();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int i = 1; i <= parts; i++) {
            StoredObject part = objects.get(BUCKET + "/" + guid + "-" + String.format("%04d", i));
            if (part == null) throw new Fail(400, "Part " + i + " of " + parts + " was not uploaded");
            file.writeBytes(part.data);
        }
        Message m = new Message(guid, a, p.deepCopy());
        ((ObjectNode) m.upload).remove("ravid_token");
        for (JsonNode c : p.path("recipients")) m.recipients.add(new Recipient(Integer.toString(nextRecipientId++), c));
        objects.put(BUCKET + "/" + m.file(), new StoredObject(file.toByteArray(), "video/mp4", a));
        messages.put(guid, m);
        for (Account to : new LinkedHashSet<>(identities.values())) {
            for (Recipient r : m.recipients) {
                if (!to.matches(r.type, r.value)) continue;
                for (ObjectNode d : to.devices.values()) if (d.hasNonNull("gcm_id")) pushes.add(new String[] {d.get("gcm_id").asText(), r.id});
            }
        }
    }

    /** The recipient entries of a message that name this account (a contact may be listed by email and phone). */
    private List<Recipient> received(Account a, String guid) {
        Message m = messages.get(guid);
        List<Recipient> mine = new ArrayList<>();
        if (m != null) for (Recipient r : m.recipients) if (a.matches(r.type, r.value)) mine.add(r);
        if (mine.isEmpty()) throw new Fail(404, "No such received message");
        return mine;
    }

    private String filesUrl() { return url + "/" + BUCKET + "/"; }

    // ---- file store ----

    /** S3 v2 style: Authorization "AWS <access>:<base64 HMAC-SHA1 of PUT\n<md5>\n<type>\n<date>\n/<bucket>/<key>>". */
    private void putObject(HttpExchange h, String path, byte[] body) throws Exception {
        if (!path.startsWith("/" + BUCKET + "/") || path.length() == BUCKET.length() + 2) {
            send(h, 404, "application/xml", s3Error("NoSuchBucket", path));
            return;
        }
        String md5 = header(h, "Content-MD5"), type = header(h, "Content-Type"), date = header(h, "Date");
        String authz = header(h, "Authorization");
        Account owner;
        // A PUT with no Authorization header also gets InvalidAccessKeyId here, while S3 treats
        // such a request as anonymous and answers AccessDenied unless the bucket grants anonymous
        // writes.
        synchronized (this) { owner = authz.startsWith("AWS ") && authz.contains(":") ? accessKeys.get(authz.substring(4, authz.lastIndexOf(':'))) : null; }
        if (owner == null) {
            send(h, 403, "application/xml", s3Error("InvalidAccessKeyId", path));
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(owner.secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The string signed here has only the verb, Content-MD5, Content-Type, Date and path. S3's
        // version 2 signing also puts the canonical x-amz- headers before the resource, and it
        // leaves the date line empty when an x-amz-date header is sent.
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(("PUT\n" + md5 + "\n" + type + "\n" + date + "\n" + path).getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), authz.substring(authz.lastIndexOf(':') + 1).getBytes(StandardCharsets.UTF_8))) {
            send(h, 403, "application/xml", s3Error("SignatureDoesNotMatch", path));
            return;
        }
        long sent;
        try {
            sent = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            send(h, 403, "application/xml", s3Error("AccessDenied", path));
            return;
        }
        if (Math.abs(sent - now()) > MAX_SKEW_S) {
            send(h, 403, "application/xml", s3Error("RequestTimeTooSkewed", path));
            return;
        }
        // The body is stored without being checked against its Content-MD5 header, while S3
        // refuses a body whose digest differs from that header with BadDigest.
        synchronized (this) { objects.put(path.substring(1), new StoredObject(body, type.isEmpty() ? "application/octet-stream" : type, owner)); }
        h.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        send(h, 200, "application/xml", new byte[0]);
    }

    /**
     * Error bodies carry only Code and Resource here, while S3's error documents also carry
     * Message, RequestId and HostId.
     */
    private static byte[] s3Error(String code, String resource) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Resource>" + resource + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- small helpers ----

    private static String header(HttpExchange h, String name) {
        String v = h.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    static String str(JsonNode n, String key) { return n.hasNonNull(key) ? n.get(key).asText() : null; }

    private static String lower(String s) { return s == null ? null : s.trim().toLowerCase(); }

    private static String name(Account a) {
        String n = ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
        return n.isEmpty() ? null : n;
    }

    static String lastTen(String s) {
        String d = s.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String hex(String s) { return hex(s.getBytes(StandardCharsets.UTF_8)); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String quote(String s) {
        try { return json.writeValueAsString(s); } catch (Exception e) { return "\"\""; }
    }
}
