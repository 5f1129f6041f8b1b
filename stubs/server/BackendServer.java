/*
 * Stand-in for the app's REST backend, which can't be had here: a small working server on the
 * JDK's HttpServer, with in-memory state seeded from server/seed.json. The app reaches it as its
 * HTTP proxy (http.proxyHost/http.proxyPort), so request lines carry absolute URIs; requests are
 * routed by the host's first label (api, app, img, or maps.googleapis.com) and the path. Plain
 * relative requests for the same paths work too. Errors answer {"error":{"item","message"}}.
 * Server timestamps look like 2017-06-01T15:00:00.000Z; times the app sends are kept as sent.
 */
package server;

import com.google.android.gms.location.places.StandInPlaceList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers the app's REST API, its Android config, images and two Google Maps web endpoints from
 * in-memory maps that reset() refills from server/seed.json, with new ids counted up from 10000.
 * The port it reports is ProxyFront's, built from the given port and the port of a JDK HttpServer
 * on a free localhost port. handle reads each request into a Req, then routes it under the
 * server's lock by host label, path and a key of method plus path in which numeric segments become
 * #. A thrown Fail becomes its status and an error object; any other exception becomes 500. Users
 * get an access token through a PIN code that generate prints and verify checks, and the public
 * synchronized methods let tests read that state.
 */
public final class BackendServer {

    private static final ObjectMapper M = new ObjectMapper();
    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    private static final String API = "/api/v1";
    private static final String TOKEN_HEADER = "X-HTTP-HOMEME-ACCESS-TOKEN";
    /** An image-url object (photos, icons) holds the same URL under each of these keys. */
    private static final String[] IMAGE_KEYS = {"1x", "2x", "3x", "small", "medium"};
    /** Kept with a user but never sent. */
    private static final List<String> HIDDEN = Arrays.asList("addresses", "facebook_access_token");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    private final HttpServer http;
    private final ProxyFront front;
    private final Random random = new Random();
    private long nextId;
    private ObjectNode config;
    private JsonNode credit;
    private final Map<Long, ObjectNode> properties = new LinkedHashMap<>(), plans = new LinkedHashMap<>(),
            units = new LinkedHashMap<>(), listings = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
            appointments = new LinkedHashMap<>(), roommates = new LinkedHashMap<>();
    private final List<ObjectNode> ratings = new ArrayList<>(), messages = new ArrayList<>();
    private final Map<Long, Set<Long>> favoriteListings = new HashMap<>(), favoriteUnits = new HashMap<>();
    private final Map<Long, List<ObjectNode>> searches = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), tokenPhones = new HashMap<>();
    private final Map<String, Long> tokenUsers = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    private BackendServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        front = new ProxyFront(port, http.getAddress().getPort());
    }

    /** Starts a server on localhost; port 0 takes a free port. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on localhost:" + server.getPort()
                + " (point the app's http.proxyHost and https.proxyHost at localhost:" + server.getPort()
                + " and javax.net.ssl.trustStore at server/standin-tls.p12, password standin)");
    }

    public int getPort() {
        return front.getPort();
    }

    public void stop() {
        front.stop();
        http.stop(0);
    }

    // ---------------------------------------------------------------- state for tests

    /** Puts everything back as the seed has it. */
    public synchronized void reset() {
        for (Map<?, ?> m : Arrays.asList(properties, plans, units, listings, users, appointments, roommates,
                favoriteListings, favoriteUnits, searches, codes, tokenPhones, tokenUsers, uploads)) {
            m.clear();
        }
        ratings.clear();
        messages.clear();
        nextId = 10000;
        JsonNode seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/seed.json")) {
            seed = M.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        config = (ObjectNode) images(seed.get("config"));
        credit = seed.get("credit_check");
        for (JsonNode p : seed.get("properties")) {
            loadProperty((ObjectNode) images(p));
        }
        for (JsonNode u : seed.get("users")) {
            users.put(u.get("id").asLong(), (ObjectNode) u);
        }
    }

    /** The last PIN code "sent by SMS" to that phone number, or null. */
    public synchronized String lastCodeSentTo(String phone) {
        return codes.get(digits(phone));
    }

    /** Signs in the user with that phone as PIN verify does; answers the access token, or null. */
    public synchronized String signIn(String phone) {
        ObjectNode u = userWithPhone(digits(phone));
        if (u == null) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenUsers.put(token, u.get("id").asLong());
        return token;
    }

    /** The user with that phone as GET /users/self shows it, or null. */
    public synchronized ObjectNode userByPhone(String phone) {
        ObjectNode u = userWithPhone(digits(phone));
        return u == null ? null : userJson(u);
    }

    public synchronized List<Long> favoriteListingIds(long userId) {
        return new ArrayList<>(set(favoriteListings, userId));
    }

    /** The user's appointments (cancelled ones too), each with its rating if rated. */
    public synchronized List<ObjectNode> appointments(long userId) {
        return appointmentsOf(userId).stream().map(this::appointmentJson).collect(Collectors.toList());
    }

    public synchronized List<ObjectNode> savedSearches(long userId) {
        return new ArrayList<>(searches.getOrDefault(userId, new ArrayList<>()));
    }

    /** Emails and calls the user posted: {type, user_id, listing_id, body, created_at}. */
    public synchronized List<ObjectNode> messages(long userId) {
        return messages.stream().filter(m -> m.get("user_id").asLong() == userId).collect(Collectors.toList());
    }

    /** Roommate requests sent by or to the user. */
    public synchronized List<ObjectNode> roommateRequests(long userId) {
        return roommates.values().stream().filter(r -> r.get("user_id").asLong() == userId || isFor(r, userId))
                .map(this::requestJson).collect(Collectors.toList());
    }

    /** The live config ({"environment":{...}}); a test may change it before the app reads it. */
    public ObjectNode config() {
        return config;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Fail extends RuntimeException {
        final int status;
        final String item;

        Fail(int status, String item, String message) {
            super(message, null, false, false);
            this.status = status;
            this.item = item;
        }
    }

    private static final class Req {
        String method, host, path, token;
        final Map<String, String> params = new HashMap<>();
        JsonNode json = F.objectNode();
        byte[] photo;

        /** The parameter, or null when missing or empty. */
        String p(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : v;
        }
    }

    private static final class Image {
        final String type;
        final byte[] data;

        Image(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req q = read(ex);
            Object result;
            synchronized (this) {
                result = route(q);
            }
            if (result instanceof Image) {
                type = ((Image) result).type;
                out = ((Image) result).data;
            } else {
                out = result == null ? new byte[0] : M.writeValueAsBytes(result);
            }
        } catch (Fail f) {
            status = f.status;
            out = M.writeValueAsBytes(error(f.item, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = M.writeValueAsBytes(error("server", String.valueOf(e)));
        }
        System.out.println("[backend] " + what + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static ObjectNode error(String item, String message) {
        ObjectNode e = F.objectNode();
        ObjectNode d = e.putObject("error");
        d.put("item", item);
        d.put("message", message);
        return e;
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        q.method = ex.getRequestMethod().toUpperCase(Locale.US);
        q.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        q.path = uri.getPath() == null ? "/" : uri.getPath();
        form(uri.getRawQuery(), q.params);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        }
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.US);
        if (type.startsWith("multipart/form-data")) {
            q.photo = part(body, ex.getRequestHeaders().getFirst("Content-Type"), "photo");
            if (q.photo == null) {
                throw new Fail(422, "photo", "photo is missing");
            }
        } else if (type.contains("json") || (body.length > 0 && body[0] == '{')) {
            try {
                q.json = body.length == 0 ? F.objectNode() : M.readTree(body);
            } catch (IOException e) {
                throw new Fail(400, "body", "the body is not JSON");
            }
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), q.params);
        }
        q.token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
        if (q.token == null || q.token.isEmpty()) {
            q.token = q.p("access_token");
        }
        return q;
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** The bytes of the multipart part with that name, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) {
            return null;
        }
        for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
                String data = p.substring(head + 4);
                return data.substring(0, data.endsWith("\r\n") ? data.length() - 2 : data.length())
                        .getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- routing

    private Object route(Req q) throws IOException {
        String label = q.host.contains(".") ? q.host.substring(0, q.host.indexOf('.')) : "";
        if (q.host.equals("maps.googleapis.com") || q.path.startsWith("/maps/api/")) {
            return google(q);
        }
        if (label.equals("img")) {
            byte[] upload = uploads.get(q.path);
            return upload != null ? new Image(upload[0] == (byte) 0x89 ? "image/png" : "image/jpeg", upload)
                    : new Image("image/png", png(120, 80, 0x404040 | (q.path.hashCode() & 0xbfbfbf)));
        }
        if (q.path.equals("/config/android.json") && !label.equals("api")) {
            return config;
        }
        if (q.path.startsWith(API + "/") && !label.equals("app")) {
            return api(q, q.path.substring(API.length()));
        }
        throw new Fail(404, "path", "not found");
    }

    private Object api(Req q, String path) {
        List<Long> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(q.method).append(' ');
        for (String s : path.split("/")) {
            if (s.matches("\\d{1,18}")) {
                ids.add(Long.parseLong(s));
                key.append("/#");
            } else if (!s.isEmpty()) {
                key.append('/').append(s);
            }
        }
        long id = ids.isEmpty() ? 0 : ids.get(ids.size() - 1);
        switch (key.toString()) {
            case "POST /auth/home_me/pincode/generate":
                return generate(q);
            case "POST /auth/home_me/pincode/verify":
                return verify(q);
            case "POST /users":
                return createUser(q);
            case "GET /listings/search":
                return search(q, optionalUser(q));
            case "GET /listings/map_search":
                return mapSearch(q, optionalUser(q));
            case "GET /listings/#":
                return listingSet(listing(id), optionalUser(q));
            case "GET /properties/#":
                return propertySet(property(id), optionalUser(q));
            case "GET /properties/#/floor_plans":
                return floorPlanSet(property(id), q, optionalUser(q));
            case "POST /listings/#/appointments":
                return book(user(q), listing(id), q);
            case "PUT /listings/#/appointments/#":
                return reschedule(user(q), ids.get(0), id, q);
            case "DELETE /listings/#/appointments/#":
                return cancel(user(q), ids.get(0), id, q);
            default:
        }
        if (!path.startsWith("/users/self")) {
            throw new Fail(404, "path", "not found");
        }
        ObjectNode u = user(q);
        long uid = u.get("id").asLong();
        switch (key.toString()) {
            case "GET /users/self":
                return self(u);
            case "PUT /users/self":
                return q.photo != null ? uploadPhoto(u, q.photo) : updateUser(u, q);
            case "POST /users/self/addresses":
                return addAddress(u, q);
            case "PUT /users/self/addresses/#":
                return updateAddress(u, id, q);
            case "DELETE /users/self/addresses/#":
                return deleteAddress(u, id);
            case "GET /users/self/saved_searches":
                return savedSearchesJson(uid);
            case "POST /users/self/saved_searches":
                return saveSearch(uid, q);
            case "DELETE /users/self/saved_searches/#":
                return deleteSearch(uid, id);
            case "GET /users/self/favorite_listings":
                return likes(u);
            case "POST /users/self/favorite_listings":
                set(favoriteListings, uid).add(listing(Long.parseLong(required(q, "listing_id", true))).get("id").asLong());
                return F.objectNode();
            case "DELETE /users/self/favorite_listings/#":
                return unfavorite(favoriteListings, uid, id, "listing_id");
            case "POST /users/self/favorite_units":
                set(favoriteUnits, uid).add(unit(Long.parseLong(required(q, "unit_id", true))).get("id").asLong());
                return F.objectNode();
            case "DELETE /users/self/favorite_units/#":
                return unfavorite(favoriteUnits, uid, id, "unit_id");
            case "GET /users/self/appointments":
                return tours(u);
            case "GET /users/self/appointments/#":
                return tourDetail(appointmentOf(uid, id));
            case "POST /users/self/appointments/#/ratings":
                return rate(appointmentOf(uid, id), q);
            case "POST /users/self/messages/email":
                return message(u, "email", q.json.path("email"));
            case "POST /users/self/messages/call":
                return message(u, "call", q.json.path("call"));
            case "GET /users/self/roommate_requests":
                return outgoing(uid);
            case "GET /users/self/roommate_requests/incoming":
                return incoming(uid);
            case "POST /users/self/roommate_requests":
                return invite(u, q);
            case "PUT /users/self/roommate_requests/#/accept":
                return answer(uid, id, "accepted");
            case "PUT /users/self/roommate_requests/#/reject":
                return answer(uid, id, "rejected");
            case "PUT /users/self/roommate_requests/#/remind":
                return remind(uid, id);
            case "DELETE /users/self/roommate_requests/#":
                return deleteRequest(uid, id);
            case "POST /users/self/credit_check/submit":
                return creditCheck(u);
            default:
                throw new Fail(404, "path", "not found");
        }
    }

    // ---------------------------------------------------------------- sign-in and users

    private Object generate(Req q) {
        String phone = digits(q.json.path("auth").path("phone_number").asText());
        if (phone.length() != 10) {
            throw new Fail(422, "phone_number", "phone_number must have 10 digits");
        }
        String code = Integer.toString(10000 + random.nextInt(90000));
        codes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + ": your code is " + code);
        return F.objectNode();
    }

    private Object verify(Req q) {
        String phone = digits(q.json.path("auth").path("phone_number").asText());
        String code = q.json.path("auth").path("verification_code").asText();
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            throw new Fail(401, "verification_code", "unauthorized");
        }
        codes.remove(phone);
        ObjectNode u = userWithPhone(phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        ObjectNode o = F.objectNode();
        o.put("access_token", token);
        if (u != null) {
            tokenUsers.put(token, u.get("id").asLong());
            o.put("user_id", u.get("id").asLong());
        } else {
            tokenPhones.put(token, phone);
            o.putNull("user_id");
        }
        return o;
    }

    private Object createUser(Req q) {
        if (q.token != null && tokenUsers.containsKey(q.token)) {
            throw new Fail(422, "phone_number", "a user with this phone number already exists");
        }
        String phone = q.token == null ? null : tokenPhones.get(q.token);
        if (phone == null) {
            throw new Fail(401, "access_token", "unauthorized");
        }
        ObjectNode u = F.objectNode();
        u.put("id", nextId++);
        u.put("phone_number", phone);
        for (String f : new String[]{"first_name", "last_name", "email"}) {
            u.put(f, required(q, f, false));
        }
        checkEmail(u.get("email").asText(), 0);
        users.put(u.get("id").asLong(), u);
        tokenPhones.remove(q.token);
        tokenUsers.put(q.token, u.get("id").asLong());
        ObjectNode o = F.objectNode();
        o.put("access_token", q.token);
        o.put("user", userJson(u));
        return o;
    }

    private ObjectNode optionalUser(Req q) {
        return q.token == null ? null : user(q);
    }

    private ObjectNode user(Req q) {
        Long id = q.token == null ? null : tokenUsers.get(q.token);
        if (id == null || !users.containsKey(id)) {
            throw new Fail(401, "access_token", "unauthorized");
        }
        return users.get(id);
    }

    private ObjectNode userWithPhone(String phone) {
        return users.values().stream().filter(u -> phone.equals(u.path("phone_number").asText()))
                .findFirst().orElse(null);
    }

    private ObjectNode self(ObjectNode u) {
        ObjectNode o = F.objectNode();
        o.put("user", userJson(u));
        return o;
    }

    /** The user as the app reads it (HmUser), with the computed fields. */
    private ObjectNode userJson(ObjectNode u) {
        ObjectNode o = F.objectNode();
        o.putAll(u);
        o.remove(HIDDEN);
        if (currentAddress(u) != null) {
            o.put("current_address", currentAddress(u));
        }
        for (String f : new String[]{"income", "tentative_roommate_count"}) {
            if (o.get(f) == null || o.get(f).isNull()) {
                o.put(f, 0); // a user that has not said yet has none
            }
        }
        if (o.get("move_in_text") == null || o.get("move_in_text").isNull()) {
            o.put("move_in_text", "");
        }
        o.put("combined_income", combinedIncome(u));
        o.put("can_submit_credit_check", renterComplete(u));
        o.put("can_submit_reservation", verified(u));
        return o;
    }

    /** The part of another user a roommate sees. */
    private ObjectNode publicUser(ObjectNode u) {
        ObjectNode o = F.objectNode();
        for (String f : new String[]{"id", "first_name", "last_name", "email", "phone_number", "photo_urls"}) {
            if (u.has(f)) {
                o.put(f, u.get(f));
            }
        }
        o.put("can_submit_credit_check", renterComplete(u));
        o.put("can_submit_reservation", verified(u));
        return o;
    }

    private boolean renterComplete(ObjectNode u) {
        return u.has("income") && u.has("ssn") && u.has("birthdate") && currentAddress(u) != null;
    }

    private static JsonNode currentAddress(ObjectNode u) {
        for (JsonNode a : u.path("addresses")) {
            if (a.path("current").asBoolean()) {
                return a;
            }
        }
        return null;
    }

    private static boolean verified(ObjectNode u) {
        return u.path("credit_score").asInt() > 0;
    }

    private Long combinedIncome(ObjectNode u) {
        if (!u.has("income")) {
            return null;
        }
        long sum = u.get("income").asLong();
        long id = u.get("id").asLong();
        for (ObjectNode r : roommates.values()) {
            if (r.get("status").asText().equals("accepted")) {
                ObjectNode other = r.get("user_id").asLong() == id ? users.get(r.path("requested_user_id").asLong())
                        : isFor(r, id) ? users.get(r.get("user_id").asLong()) : null;
                sum += other == null ? 0 : other.path("income").asLong();
            }
        }
        return sum;
    }

    private Object updateUser(ObjectNode u, Req q) {
        long id = u.get("id").asLong();
        ObjectNode c = F.objectNode();
        for (String f : new String[]{"first_name", "last_name", "default_market", "android_device_id", "device_token",
                "move_in_text", "facebook_access_token"}) {
            if (q.p(f) != null) {
                c.put(f, q.p(f));
            }
        }
        if (q.p("email") != null) {
            c.put("email", checkEmail(q.p("email"), id));
        }
        if (q.p("phone_number") != null) {
            String phone = digits(q.p("phone_number"));
            ObjectNode other = userWithPhone(phone);
            if (phone.length() != 10 || (other != null && other != u)) {
                throw new Fail(422, "phone_number", phone.length() != 10 ? "phone_number must have 10 digits"
                        : "phone_number has already been taken");
            }
            c.put("phone_number", phone);
        }
        if (q.p("income") != null) {
            c.put("income", (long) number(q, "income", false).doubleValue());
        }
        if (q.p("tentative_roommate_count") != null) {
            c.put("tentative_roommate_count", number(q, "tentative_roommate_count", false).intValue());
        }
        for (String f : new String[]{"is_first_time_renting", "has_been_evicted"}) {
            if (q.p(f) != null) {
                c.put(f, Boolean.parseBoolean(q.p(f)));
            }
        }
        String ssn = q.params.get("ssn");
        if (ssn != null && !digits(ssn).isEmpty() && digits(ssn).length() != 9) {
            throw new Fail(422, "ssn", "ssn must have 9 digits");
        }
        u.putAll(c);
        if (ssn != null && !digits(ssn).equals(u.path("ssn").asText())) {
            // a new SSN needs a new credit check
            u.remove(Arrays.asList("ssn", "credit_score", "credit_report_has_error", "credit_report_errors"));
            if (!digits(ssn).isEmpty()) {
                u.put("ssn", digits(ssn));
            }
        }
        String birthdate = q.params.get("birthdate");
        if (birthdate != null) {
            u.remove("birthdate");
            if (!birthdate.isEmpty()) {
                u.put("birthdate", birthdate.matches("\\d{4}-\\d\\d-\\d\\d.*") ? birthdate.substring(0, 10) : birthdate);
            }
        }
        return F.objectNode();
    }

    private String checkEmail(String email, long userId) {
        if (!EMAIL.matcher(email).matches()) {
            throw new Fail(422, "email", "email is invalid");
        }
        for (ObjectNode other : users.values()) {
            if (other.get("id").asLong() != userId && email.equalsIgnoreCase(other.path("email").asText())) {
                throw new Fail(422, "email", "email has already been taken");
            }
        }
        return email;
    }

    private Object uploadPhoto(ObjectNode u, byte[] photo) {
        String path = "/uploads/users/" + u.get("id").asLong() + "/" + (nextId++) + (photo.length > 0
                && photo[0] == (byte) 0x89 ? ".png" : ".jpg");
        uploads.put(path, photo);
        u.put("photo_urls", image("http://img.ixvero.example" + path));
        return F.objectNode();
    }

    private Object addAddress(ObjectNode u, Req q) {
        required(q, "street_address", false);
        ObjectNode a = F.objectNode();
        a.put("id", nextId++);
        boolean current = Boolean.parseBoolean(q.p("current"));
        ArrayNode all = u.has("addresses") ? (ArrayNode) u.get("addresses") : u.putArray("addresses");
        if (current) {
            for (JsonNode other : all) {
                ((ObjectNode) other).put("current", false);
            }
        }
        a.put("current", current);
        all.add(addressFields(a, q));
        return F.objectNode();
    }

    private Object updateAddress(ObjectNode u, long id, Req q) {
        addressFields((ObjectNode) address(u, id), q);
        return F.objectNode();
    }

    private Object deleteAddress(ObjectNode u, long id) {
        ArrayNode all = (ArrayNode) u.get("addresses");
        for (int i = 0; all != null && i < all.size(); i++) {
            if (all.get(i).get("id").asLong() == id) {
                all.remove(i);
                return F.objectNode();
            }
        }
        throw new Fail(404, "address", "not found");
    }

    private static JsonNode address(ObjectNode u, long id) {
        for (JsonNode a : u.path("addresses")) {
            if (a.get("id").asLong() == id) {
                return a;
            }
        }
        throw new Fail(404, "address", "not found");
    }

    private static ObjectNode addressFields(ObjectNode a, Req q) {
        for (String f : new String[]{"street_address", "unit_number", "city", "state", "zipcode", "move_in_date",
                "move_out_date"}) {
            if (q.params.containsKey(f)) {
                a.put(f, q.params.get(f));
            }
        }
        return a;
    }

    private Object creditCheck(ObjectNode u) {
        if (!renterComplete(u)) {
            throw new Fail(422, "credit_check", "income, ssn, birthdate and a current address are needed first");
        }
        if (u.get("ssn").asText().endsWith(credit.get("failing_ssn_suffix").asText())) {
            u.put("credit_score", -1);
            u.put("credit_report_has_error", true);
            u.put("credit_report_errors", credit.get("errors"));
        } else {
            u.put("credit_score", credit.get("score").asInt());
            u.put("credit_report_has_error", false);
            u.remove("credit_report_errors");
        }
        return F.objectNode();
    }

    // ---------------------------------------------------------------- listings and properties

    private void loadProperty(ObjectNode p) {
        long pid = p.get("id").asLong();
        Map<Integer, int[]> byBeds = new TreeMap<>();
        for (JsonNode fp : p.remove("floor_plans")) {
            ObjectNode plan = (ObjectNode) fp;
            plan.put("property_id", pid);
            ArrayNode unitIds = F.arrayNode();
            int min = Integer.MAX_VALUE, max = 0;
            for (JsonNode un : plan.remove("units")) {
                ((ObjectNode) un).put("floor_plan_id", plan.get("id").asLong());
                units.put(un.get("id").asLong(), (ObjectNode) un);
                unitIds.add(un.get("id").asLong());
                min = Math.min(min, un.get("price").asInt());
                max = Math.max(max, un.get("price").asInt());
            }
            plan.put("unit_ids", unitIds);
            plan.put("price_range", minMax(min, max));
            plans.put(plan.get("id").asLong(), plan);
            int sq = plan.get("square_footage").asInt();
            int[] agg = byBeds.computeIfAbsent(plan.get("bedroom_count").asInt(),
                    k -> new int[]{Integer.MAX_VALUE, 0, Integer.MAX_VALUE, 0});
            agg[0] = Math.min(agg[0], min);
            agg[1] = Math.max(agg[1], max);
            agg[2] = Math.min(agg[2], sq);
            agg[3] = Math.max(agg[3], sq);
        }
        ArrayNode aggregates = p.putArray("aggregate_floor_plan_data");
        for (Map.Entry<Integer, int[]> e : byBeds.entrySet()) {
            ObjectNode a = aggregates.addObject();
            a.put("bedroom_count", e.getKey());
            a.put("price", minMax(e.getValue()[0], e.getValue()[1]));
            a.put("square_footage", minMax(e.getValue()[2], e.getValue()[3]));
        }
        p.put("timezone", p.path("address").path("timezone").asText());
        for (JsonNode l : p.remove("listings")) {
            ObjectNode listing = (ObjectNode) l;
            long lid = listing.get("id").asLong();
            listing.put("id", Long.toString(lid));
            listing.put("property_id", Long.toString(pid));
            int min = Integer.MAX_VALUE, max = 0;
            for (ObjectNode plan : plansOf(listing, p)) {
                min = Math.min(min, plan.path("price_range").path("min").asInt());
                max = Math.max(max, plan.path("price_range").path("max").asInt());
            }
            listing.put("price_range", minMax(min, max));
            if (!listing.has("updated_at")) {
                listing.put("updated_at", listing.get("created_at").asText());
            }
            listings.put(lid, listing);
        }
        p.put("id", Long.toString(pid));
        properties.put(pid, p);
    }

    private static ObjectNode minMax(int min, int max) {
        ObjectNode o = F.objectNode();
        o.put("min", min);
        o.put("max", max);
        return o;
    }

    private ObjectNode listing(long id) {
        return found(listings.get(id), "listing");
    }

    private ObjectNode property(long id) {
        return found(properties.get(id), "property");
    }

    private ObjectNode unit(long id) {
        return found(units.get(id), "unit");
    }

    private static ObjectNode found(ObjectNode o, String item) {
        if (o == null) {
            throw new Fail(404, item, "not found");
        }
        return o;
    }

    private ObjectNode propertyOf(ObjectNode listing) {
        return properties.get(listing.get("property_id").asLong());
    }

    /** The property's floor plans within the listing's bedroom range. */
    private List<ObjectNode> plansOf(ObjectNode listing, ObjectNode p) {
        long pid = p.get("id").asLong();
        int lo = listing.path("bedroom_counts").path("min").asInt(), hi = listing.path("bedroom_counts").path("max").asInt();
        return plans.values().stream().filter(f -> f.get("property_id").asLong() == pid
                && f.get("bedroom_count").asInt() >= lo && f.get("bedroom_count").asInt() <= hi)
                .collect(Collectors.toList());
    }

    private List<ObjectNode> matching(Req q) {
        double[] box = box(q);
        String text = q.p("q") == null ? "" : q.p("q").split(",")[0].trim().toLowerCase(Locale.US);
        Double sqMin = number(q, "square_footage[min]", false), sqMax = number(q, "square_footage[max]", true);
        Double baMin = number(q, "bathroom_count[min]", false), baMax = number(q, "bathroom_count[max]", true);
        String type = q.p("unit_type");
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode l : listings.values()) {
            ObjectNode p = propertyOf(l);
            JsonNode a = p.path("address");
            String where = (p.path("name").asText() + "|" + a.path("street_address").asText() + "|"
                    + a.path("city").asText()).toLowerCase(Locale.US);
            boolean ok = where.contains(text)
                    && overlaps(l.get("price_range"), number(q, "price[min]", false), number(q, "price[max]", true))
                    && overlaps(l.get("bedroom_counts"), number(q, "bedroom_count[min]", false),
                    number(q, "bedroom_count[max]", true))
                    && (!"true".equals(q.p("allows_cats")) || p.path("pet_policy").path("allows_cats").asBoolean())
                    && (!"true".equals(q.p("allows_dogs")) || p.path("pet_policy").path("allows_dogs").asBoolean())
                    && (box == null || inside(box, a.path("latitude").asDouble(), a.path("longitude").asDouble()))
                    && plansOf(l, p).stream().anyMatch(f -> within(f.get("square_footage").asDouble(), sqMin, sqMax)
                    && within(leading(f.get("bathroom_count").asText()), baMin, baMax)
                    && (type == null || type.equals(f.path("unit_type_id").asText()) || type.equalsIgnoreCase(unitTypeName(f))));
            if (ok) {
                hits.add(l);
            }
        }
        return hits;
    }

    private String unitTypeName(ObjectNode plan) {
        for (JsonNode t : config.path("environment").path("definitions").path("unit_types")) {
            if (t.path("id").asText().equals(plan.path("unit_type_id").asText())) {
                return t.path("name").asText();
            }
        }
        return "";
    }

    private static boolean overlaps(JsonNode range, Double min, Double max) {
        return (max == null || range.get("min").asDouble() <= max) && (min == null || range.get("max").asDouble() >= min);
    }

    private static boolean within(double v, Double min, Double max) {
        return (min == null || v >= min) && (max == null || v <= max);
    }

    /** The leading number of a count or label ("2", "1.5", "2+"; "Studio" is 0), or null. */
    private static Double leading(String text) {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        return m.find() ? Double.valueOf(m.group(1)) : text != null && text.equalsIgnoreCase("studio") ? 0.0 : null;
    }

    /** A number parameter; an upper bound written "N+" has no limit. */
    private static Double number(Req q, String key, boolean upper) {
        String v = q.p(key);
        if (v == null || (upper && v.trim().endsWith("+"))) {
            return null;
        }
        Double d = leading(v);
        if (d == null) {
            throw new Fail(422, key, key + " is not a number");
        }
        return d;
    }

    /** {north, west, south, east} from geo_bounding_box[top_left] and [bottom_right], or null. */
    private static double[] box(Req q) {
        String tl = q.p("geo_bounding_box[top_left]"), br = q.p("geo_bounding_box[bottom_right]");
        if (tl == null || br == null) {
            return null;
        }
        try {
            String[] a = tl.split(","), b = br.split(",");
            return new double[]{Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(b[0]),
                    Double.parseDouble(b[1])};
        } catch (RuntimeException e) {
            throw new Fail(422, "geo_bounding_box", "geo_bounding_box corners must be \"lat,lng\"");
        }
    }

    private static boolean inside(double[] box, double lat, double lng) {
        return lat <= box[0] && lat >= box[2] && lng >= box[1] && lng <= box[3];
    }

    private Object search(Req q, ObjectNode u) {
        List<ObjectNode> hits = matching(q);
        Comparator<ObjectNode> order = Comparator.comparingLong(l -> l.get("id").asLong());
        if ("asc".equals(q.p("order[price]"))) {
            order = Comparator.comparingInt((ObjectNode l) -> l.path("price_range").path("min").asInt()).thenComparing(order);
        } else if ("desc".equals(q.p("order[price]"))) {
            order = Comparator.comparingInt((ObjectNode l) -> -l.path("price_range").path("max").asInt()).thenComparing(order);
        } else if (q.p("order[created_at]") != null) {
            Comparator<ObjectNode> byDate = Comparator.comparing(l -> l.get("created_at").asText());
            order = ("desc".equals(q.p("order[created_at]")) ? byDate.reversed() : byDate).thenComparing(order);
        }
        hits.sort(order);
        int page = Math.max(1, q.p("page") == null ? 1 : number(q, "page", false).intValue());
        int per = Math.max(1, q.p("per_page") == null ? 20 : number(q, "per_page", false).intValue());
        List<ObjectNode> shown = hits.subList(Math.min(hits.size(), (page - 1) * per), Math.min(hits.size(), page * per));
        ObjectNode o = F.objectNode();
        o.put("listings", arr(shown));
        o.put("properties", propertiesOf(shown));
        ObjectNode pagination = o.putObject("pagination");
        pagination.put("current_page", page);
        pagination.put("is_last_page?", page * per >= hits.size());
        o.put("current_user", listingUser(u, shown, true));
        return o;
    }

    private ArrayNode propertiesOf(Collection<ObjectNode> some) {
        ArrayNode a = F.arrayNode();
        some.stream().map(this::propertyOf).distinct().forEach(a::add);
        return a;
    }

    private ArrayNode addressesOf(Collection<ObjectNode> some) {
        ArrayNode a = F.arrayNode();
        some.stream().map(this::propertyOf).distinct().forEach(p -> a.add(p.get("address")));
        return a;
    }

    /** current_user of listing answers: {id, favorite_listing_ids, approvals}. */
    private ObjectNode listingUser(ObjectNode u, Collection<ObjectNode> some, boolean withId) {
        ObjectNode c = F.objectNode();
        if (withId) {
            c.put("id", u == null ? null : u.get("id").asLong());
            ArrayNode favorites = c.putArray("favorite_listing_ids");
            favorites(u).forEach(id -> favorites.add(Long.toString(id)));
        }
        c.put("approvals", approvals(u, some));
        return c;
    }

    private ArrayNode approvals(ObjectNode u, Collection<ObjectNode> some) {
        ArrayNode a = F.arrayNode();
        for (ObjectNode l : some) {
            ObjectNode ap = a.addObject();
            ap.put("listing_id", l.get("id").asLong());
            ap.put("status", status(u, l.path("price_range").path("min").asInt()));
        }
        return a;
    }

    /**
     * A renter's standing for a rent: "unverified" without a credit score, else "approved" when
     * the yearly combined income is at least 40 times the monthly rent, else "not_approved".
     */
    private String status(ObjectNode u, int rent) {
        if (u == null || !verified(u)) {
            return "unverified";
        }
        Long income = combinedIncome(u);
        return income != null && income >= 40L * rent ? "approved" : "not_approved";
    }

    private Set<Long> favorites(ObjectNode u) {
        return u == null ? new LinkedHashSet<>() : set(favoriteListings, u.get("id").asLong());
    }

    private Object mapSearch(Req q, ObjectNode u) {
        List<ObjectNode> hits = matching(q);
        double[] box = box(q);
        if (box == null) {
            box = new double[]{-90, 180, 90, -180};
            for (ObjectNode l : hits) {
                JsonNode a = propertyOf(l).get("address");
                double lat = a.get("latitude").asDouble(), lng = a.get("longitude").asDouble();
                box = new double[]{Math.max(box[0], lat), Math.min(box[1], lng), Math.min(box[2], lat), Math.max(box[3], lng)};
            }
        }
        // a 4 x 4 grid over the box; a cell whose listings stand in more than one place is a cluster
        Map<String, List<ObjectNode>> cells = new LinkedHashMap<>();
        for (ObjectNode l : hits) {
            JsonNode a = propertyOf(l).get("address");
            int row = cell(a.get("latitude").asDouble(), box[2], box[0]), col = cell(a.get("longitude").asDouble(), box[1], box[3]);
            cells.computeIfAbsent(row + "," + col, k -> new ArrayList<>()).add(l);
        }
        ArrayNode markers = F.arrayNode();
        for (List<ObjectNode> cell : cells.values()) {
            if (cell.stream().map(this::propertyOf).distinct().count() > 1) {
                markers.add(marker(cell));
            } else {
                cell.forEach(l -> markers.add(marker(Arrays.asList(l))));
            }
        }
        ObjectNode o = F.objectNode();
        o.put("total_results", hits.size());
        o.put("map_markers", markers);
        ObjectNode c = o.putObject("current_user");
        c.put("id", u == null ? null : u.get("id").asLong());
        ArrayNode favorites = c.putArray("favorite_listing_ids");
        favorites(u).forEach(favorites::add);
        return o;
    }

    private static int cell(double v, double from, double to) {
        return to - from <= 0 ? 0 : Math.max(0, Math.min(3, (int) ((v - from) / (to - from) * 4)));
    }

    private ObjectNode marker(List<ObjectNode> some) {
        double n = -90, w = 180, s = 90, e = -180, lat = 0, lng = 0;
        for (ObjectNode l : some) {
            JsonNode a = propertyOf(l).get("address");
            double la = a.get("latitude").asDouble(), ln = a.get("longitude").asDouble();
            n = Math.max(n, la);
            s = Math.min(s, la);
            w = Math.min(w, ln);
            e = Math.max(e, ln);
            lat += la / some.size();
            lng += ln / some.size();
        }
        ObjectNode m = F.objectNode();
        m.put("count", some.size());
        m.put("listing_id", some.get(0).get("id").asLong());
        m.put("pin", latLng(lat, lng));
        ObjectNode b = m.putObject("bounding_box");
        b.put("top_left", latLng(n, w));
        b.put("bottom_right", latLng(s, e));
        return m;
    }

    private static ObjectNode latLng(double lat, double lng) {
        ObjectNode o = F.objectNode();
        o.put("lat", lat);
        o.put("lng", lng);
        return o;
    }

    private Object listingSet(ObjectNode l, ObjectNode u) {
        ObjectNode o = F.objectNode();
        o.put("listing", l);
        o.put("current_user", listingUser(u, Arrays.asList(l), true));
        return o;
    }

    private Object propertySet(ObjectNode p, ObjectNode u) {
        long pid = p.get("id").asLong();
        ObjectNode o = F.objectNode();
        ArrayNode amenities = o.putArray("amenities");
        Set<Long> ids = new LinkedHashSet<>();
        p.path("amenity_ids").forEach(a -> ids.add(a.asLong()));
        for (JsonNode a : config.path("environment").path("definitions").path("property_amenities")) {
            if (ids.contains(a.path("id").asLong())) {
                amenities.add(a);
            }
        }
        o.put("property", p);
        // the property's first listing, for callers that open a property without one
        listings.values().stream().filter(l -> l.get("property_id").asLong() == pid).findFirst()
                .ifPresent(l -> o.put("listing", l));
        o.put("floor_plans", arr(plans.values().stream().filter(f -> f.get("property_id").asLong() == pid)
                .collect(Collectors.toList())));
        ObjectNode c = o.putObject("current_user");
        c.put("id", u == null ? null : u.get("id").asLong());
        c.put("combined_income", u == null ? null : combinedIncome(u));
        ArrayNode favorites = c.putArray("favorite_listing_ids");
        for (Long id : favorites(u)) {
            if (listings.containsKey(id) && listings.get(id).get("property_id").asLong() == pid) {
                favorites.add(Long.toString(id));
            }
        }
        ArrayNode approvals = c.putArray("approvals");
        for (JsonNode agg : p.path("aggregate_floor_plan_data")) {
            ObjectNode ap = approvals.addObject();
            ap.put("bedroom_count", agg.get("bedroom_count").asInt());
            ap.put("status", status(u, agg.path("price").path("min").asInt()));
        }
        return o;
    }

    private Object floorPlanSet(ObjectNode p, Req q, ObjectNode u) {
        long pid = p.get("id").asLong();
        Double beds = number(q, "bedroom_count", false);
        List<ObjectNode> some = plans.values().stream().filter(f -> f.get("property_id").asLong() == pid
                && (beds == null || f.get("bedroom_count").asDouble() == beds)).collect(Collectors.toList());
        ObjectNode o = F.objectNode();
        o.put("floor_plans", arr(some));
        ArrayNode unitList = o.putArray("units"), types = o.putArray("unit_types");
        some.forEach(f -> f.get("unit_ids").forEach(id -> unitList.add(units.get(id.asLong()))));
        for (JsonNode t : config.path("environment").path("definitions").path("unit_types")) {
            ArrayNode planIds = F.arrayNode();
            some.stream().filter(f -> f.path("unit_type_id").asText().equals(t.path("id").asText()))
                    .forEach(f -> planIds.add(f.get("id").asInt()));
            if (planIds.size() > 0) {
                ObjectNode type = types.addObject();
                type.put("id", t.path("id").asText());
                type.put("name", t.path("name").asText());
                type.put("icon_urls", t.path("icon_urls"));
                type.put("floor_plan_ids", planIds);
            }
        }
        o.putArray("addresses").add(p.get("address"));
        ArrayNode approvals = o.putObject("current_user").putArray("approvals");
        for (ObjectNode f : some) {
            ObjectNode ap = approvals.addObject();
            ap.put("floor_plan_id", f.get("id").asLong());
            ap.put("status", status(u, f.path("price_range").path("min").asInt()));
        }
        return o;
    }

    // ---------------------------------------------------------------- favorites and saved searches

    private static Set<Long> set(Map<Long, Set<Long>> map, long userId) {
        return map.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private static Object unfavorite(Map<Long, Set<Long>> map, long userId, long id, String item) {
        if (!set(map, userId).remove(id)) {
            throw new Fail(404, item, "not found");
        }
        return F.objectNode();
    }

    private Object likes(ObjectNode u) {
        List<ObjectNode> liked = favorites(u).stream().map(listings::get).collect(Collectors.toList());
        ObjectNode o = F.objectNode();
        o.put("favorite_listings", arr(liked));
        o.put("properties", propertiesOf(liked));
        o.put("addresses", addressesOf(liked));
        o.put("current_user", listingUser(u, liked, false));
        return o;
    }

    private Object savedSearchesJson(long uid) {
        ObjectNode o = F.objectNode();
        o.put("saved_searches", arr(searches.getOrDefault(uid, new ArrayList<>())));
        return o;
    }

    private Object saveSearch(long uid, Req q) {
        ObjectNode c = F.objectNode();
        c.put("id", Long.toString(nextId++));
        c.put("name", required(q, "name", false));
        if (q.p("q") != null) {
            c.put("q", q.p("q"));
        }
        for (String range : new String[]{"price", "square_footage", "bedroom_count", "bathroom_count"}) {
            String min = q.p(range + "[min]"), max = q.p(range + "[max]");
            if (min != null || max != null) {
                ArrayNode a = c.putArray(range);
                for (String v : new String[]{min, max}) {
                    if (v == null) {
                        a.addNull();
                    } else if (range.endsWith("_count")) {
                        a.add(v);
                    } else {
                        a.add(number(q, range + (v == min ? "[min]" : "[max]"), false).intValue());
                    }
                }
            }
        }
        if (q.p("unit_type") != null) {
            c.put("unit_type", q.p("unit_type"));
        }
        for (String pet : new String[]{"allows_cats", "allows_dogs"}) {
            if ("true".equals(q.p(pet))) {
                c.put(pet, true);
            } else {
                c.putNull(pet);
            }
        }
        searches.computeIfAbsent(uid, k -> new ArrayList<>()).add(c);
        return F.objectNode();
    }

    private Object deleteSearch(long uid, long id) {
        if (!searches.getOrDefault(uid, new ArrayList<>()).removeIf(s -> s.get("id").asText().equals(Long.toString(id)))) {
            throw new Fail(404, "saved_search", "not found");
        }
        return F.objectNode();
    }

    // ---------------------------------------------------------------- tours, ratings, messages

    private void requireScore(ObjectNode u, String what) {
        if (config.path("environment").path("definitions").path(what).path("require_credit_score").asBoolean()
                && !verified(u)) {
            throw new Fail(403, "credit_score", "a verified credit score is needed first");
        }
    }

    private Object book(ObjectNode u, ObjectNode l, Req q) {
        requireScore(u, "tour");
        String at = required(q, "scheduled_at", false);
        String now = now();
        ObjectNode a = F.objectNode();
        a.put("id", nextId++);
        a.put("listing_id", l.get("id").asText());
        a.put("user_id", u.get("id").asText());
        a.put("scheduled_at", at);
        a.put("created_at", now);
        a.put("updated_at", now);
        appointments.put(a.get("id").asLong(), a);
        return F.objectNode();
    }

    private ObjectNode appointmentOf(long uid, long id) {
        ObjectNode a = appointments.get(id);
        if (a == null || a.get("user_id").asLong() != uid) {
            throw new Fail(404, "appointment", "not found");
        }
        return a;
    }

    private ObjectNode appointmentOf(ObjectNode u, long listingId, long id) {
        ObjectNode a = appointmentOf(u.get("id").asLong(), id);
        if (a.get("listing_id").asLong() != listingId) {
            throw new Fail(404, "appointment", "not found");
        }
        return a;
    }

    private Object reschedule(ObjectNode u, long listingId, long id, Req q) {
        ObjectNode a = appointmentOf(u, listingId, id);
        a.put("scheduled_at", required(q, "scheduled_at", false));
        a.remove(Arrays.asList("cancelled_at", "cancel_message", "cancelled_by_user_id"));
        a.put("updated_at", now());
        return F.objectNode();
    }

    private Object cancel(ObjectNode u, long listingId, long id, Req q) {
        ObjectNode a = appointmentOf(u, listingId, id);
        if (a.has("cancelled_at")) {
            throw new Fail(422, "appointment", "the appointment is already cancelled");
        }
        a.put("cancelled_at", now());
        a.put("updated_at", a.get("cancelled_at").asText());
        a.put("cancel_message", q.p("cancel_message"));
        a.put("cancelled_by_user_id", u.get("id").asLong());
        return F.objectNode();
    }

    private List<ObjectNode> appointmentsOf(long uid) {
        return appointments.values().stream().filter(a -> a.get("user_id").asLong() == uid).collect(Collectors.toList());
    }

    private ObjectNode appointmentJson(ObjectNode a) {
        ObjectNode o = F.objectNode();
        o.putAll(a);
        for (ObjectNode r : ratings) {
            if (r.get("appointment_id").asLong() == a.get("id").asLong() && !r.has("listing_id")) {
                o.put("rating", r);
            }
        }
        return o;
    }

    private Object tours(ObjectNode u) {
        List<ObjectNode> mine = appointmentsOf(u.get("id").asLong());
        List<ObjectNode> toured = mine.stream().map(a -> listings.get(a.get("listing_id").asLong())).distinct()
                .collect(Collectors.toList());
        ObjectNode o = F.objectNode();
        o.put("appointments", arr(mine.stream().map(this::appointmentJson).collect(Collectors.toList())));
        o.put("properties", propertiesOf(toured));
        o.put("listings", arr(toured));
        o.put("addresses", addressesOf(toured));
        ObjectNode c = listingUser(u, toured, true);
        c.put("ratings", arr(ratings.stream().filter(r -> mine.stream().anyMatch(
                a -> a.get("id").asLong() == r.get("appointment_id").asLong())).collect(Collectors.toList())));
        o.put("current_user", c);
        return o;
    }

    private Object tourDetail(ObjectNode a) {
        ObjectNode l = listings.get(a.get("listing_id").asLong());
        ObjectNode o = F.objectNode();
        o.put("appointment", appointmentJson(a));
        o.put("property", propertyOf(l));
        o.put("listing", l);
        return o;
    }

    private Object rate(ObjectNode a, Req q) {
        long id = a.get("id").asLong();
        List<ObjectNode> added = new ArrayList<>();
        for (String kind : new String[]{"listing", "appointment"}) {
            JsonNode r = q.json.path("ratings").path(kind);
            if (r.has("score")) {
                int score = r.get("score").asInt();
                if (score < 1 || score > 5) {
                    throw new Fail(422, "score", "score must be from 1 to 5");
                }
                ObjectNode rating = F.objectNode();
                rating.put("id", nextId++);
                rating.put("appointment_id", id);
                if (kind.equals("listing")) {
                    rating.put("listing_id", a.get("listing_id").asLong());
                }
                rating.put("score", score);
                rating.put("comment", r.path("comment").asText());
                rating.put("created_at", now());
                rating.put("updated_at", rating.get("created_at").asText());
                added.add(rating);
            }
        }
        if (added.isEmpty()) {
            throw new Fail(422, "score", "score is missing");
        }
        ratings.removeIf(r -> r.get("appointment_id").asLong() == id);
        ratings.addAll(added);
        return F.objectNode();
    }

    private Object message(ObjectNode u, String type, JsonNode m) {
        requireScore(u, "contact");
        ObjectNode l = listing(m.path("listing").path("id").asLong());
        ObjectNode record = F.objectNode();
        record.put("type", type);
        record.put("user_id", u.get("id").asLong());
        record.put("listing_id", l.get("id").asLong());
        if (type.equals("email")) {
            String body;
            try {
                body = URLDecoder.decode(m.path("body").asText(), "UTF-8"); // the app sends it URL-encoded
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            if (body.trim().isEmpty()) {
                throw new Fail(422, "body", "body is missing");
            }
            record.put("body", body);
        }
        record.put("created_at", now());
        messages.add(record);
        System.out.println("[backend] " + type + " from user " + u.get("id") + " about listing " + l.get("id").asText());
        return F.objectNode();
    }

    // ---------------------------------------------------------------- roommates

    /** Whether the request goes to that user: by id, or by the email or phone it was sent to. */
    private boolean isFor(ObjectNode r, long userId) {
        if (r.has("requested_user_id")) {
            return r.get("requested_user_id").asLong() == userId;
        }
        ObjectNode u = users.get(userId);
        return u != null && ((r.has("email") && r.get("email").asText().equalsIgnoreCase(u.path("email").asText()))
                || (r.has("phone_number") && r.get("phone_number").asText().equals(u.path("phone_number").asText())));
    }

    private ObjectNode requestJson(ObjectNode r) {
        ObjectNode o = F.objectNode();
        o.putAll(r);
        if (!o.has("requested_user_id")) {
            users.keySet().stream().filter(id -> isFor(r, id)).findFirst().ifPresent(id -> o.put("requested_user_id", id));
        }
        return o;
    }

    private Object outgoing(long uid) {
        List<ObjectNode> mine = roommates.values().stream().filter(r -> r.get("user_id").asLong() == uid)
                .map(this::requestJson).collect(Collectors.toList());
        ObjectNode o = F.objectNode();
        o.put("roommate_requests", arr(mine));
        ArrayNode requested = o.putArray("requested_users");
        mine.stream().filter(r -> r.has("requested_user_id")).map(r -> users.get(r.get("requested_user_id").asLong()))
                .distinct().forEach(u -> requested.add(publicUser(u)));
        return o;
    }

    private Object incoming(long uid) {
        List<ObjectNode> theirs = roommates.values().stream().filter(r -> isFor(r, uid)).map(this::requestJson)
                .collect(Collectors.toList());
        ObjectNode o = F.objectNode();
        o.put("roommate_requests", arr(theirs));
        ArrayNode senders = o.putArray("users");
        theirs.stream().map(r -> users.get(r.get("user_id").asLong())).distinct().forEach(u -> senders.add(publicUser(u)));
        return o;
    }

    private Object invite(ObjectNode u, Req q) {
        ObjectNode r = F.objectNode();
        r.put("id", nextId++);
        r.put("invite_id", r.get("id").asLong());
        r.put("user_id", u.get("id").asLong());
        r.put("name", required(q, "name", false));
        if (q.p("email") != null) {
            if (!EMAIL.matcher(q.p("email")).matches()) {
                throw new Fail(422, "email", "email is invalid");
            }
            r.put("email", q.p("email"));
        }
        if (q.p("phone_number") != null) {
            r.put("phone_number", digits(q.p("phone_number")));
        }
        if (!r.has("email") && !r.has("phone_number")) {
            throw new Fail(422, "email", "an email or a phone number is needed");
        }
        if (isFor(r, u.get("id").asLong())) {
            throw new Fail(422, "email", "you can't invite yourself");
        }
        r.put("status", "pending");
        r.put("created_at", now());
        r.put("updated_at", r.get("created_at").asText());
        roommates.put(r.get("id").asLong(), r);
        System.out.println("[backend] roommate invite from user " + u.get("id") + " to " + contact(r));
        ObjectNode o = F.objectNode();
        ObjectNode json = requestJson(r);
        o.put("roommate_request", json);
        if (json.has("requested_user_id")) {
            o.put("requested_user", publicUser(users.get(json.get("requested_user_id").asLong())));
        }
        return o;
    }

    private static String contact(ObjectNode r) {
        return (r.has("email") ? r.get("email") : r.get("phone_number")).asText();
    }

    private ObjectNode request(long id) {
        return found(roommates.get(id), "roommate_request");
    }

    private Object answer(long uid, long id, String status) {
        ObjectNode r = request(id);
        if (!isFor(r, uid)) {
            throw new Fail(404, "roommate_request", "not found");
        }
        r.put("requested_user_id", uid);
        r.put("status", status);
        r.put("updated_at", now());
        return F.objectNode();
    }

    private Object remind(long uid, long id) {
        ObjectNode r = request(id);
        if (r.get("user_id").asLong() != uid) {
            throw new Fail(404, "roommate_request", "not found");
        }
        r.put("updated_at", now());
        System.out.println("[backend] roommate reminder to " + contact(r));
        return F.objectNode();
    }

    private Object deleteRequest(long uid, long id) {
        ObjectNode r = request(id);
        if (r.get("user_id").asLong() != uid && !isFor(r, uid)) {
            throw new Fail(404, "roommate_request", "not found");
        }
        roommates.remove(id);
        return F.objectNode();
    }

    // ---------------------------------------------------------------- Google's web APIs

    private Object google(Req q) throws IOException {
        // Google's Static Maps API draws a real map from the center, zoom and markers asked for;
        // here any staticmap request gets a PNG of one solid colour, and no parameter but size is
        // read. Google also refuses a request without a valid key, which this code never checks.
        if (q.path.equals("/maps/api/staticmap")) {
            String[] size = String.valueOf(q.p("size")).split("x");
            // A missing or malformed size falls back to 200 x 200 here, where Google answers an
            // error because size is required; a valid size has each side held to 1..640, so
            // size=1000x50 gives a 640 x 50 image.
            int w = 200, h = 200;
            if (size.length == 2 && size[0].matches("\\d+") && size[1].matches("\\d+")) {
                w = Math.max(1, Math.min(640, Integer.parseInt(size[0])));
                h = Math.max(1, Math.min(640, Integer.parseInt(size[1])));
            }
            return new Image("image/png", png(w, h, 0xd8e4cc));
        }
        ObjectNode o = F.objectNode();
        // Google answers INVALID_REQUEST when placeid is missing; here a missing placeid is looked
        // up as the string "null" and, unless an entry has that id, ends as NOT_FOUND.
        StandInPlaceList.Entry e = StandInPlaceList.byId(String.valueOf(q.p("placeid")));
        // Any other path under /maps/api/ answers status NOT_FOUND here, whereas Google serves
        // those APIs, such as geocoding or autocomplete, with their own results.
        if (!q.path.equals("/maps/api/place/details/json") || e == null) {
            o.put("status", "NOT_FOUND");
            return o;
        }
        o.put("status", "OK");
        // Google's details result carries more fields, such as types, a viewport and a url; here
        // only the place id, name, formatted address, address components and location are given.
        ObjectNode r = o.putObject("result");
        r.put("place_id", e.placeId);
        r.put("name", e.name);
        r.put("formatted_address", e.getFullText());
        ArrayNode parts = r.putArray("address_components");
        component(parts, e.streetNumber, e.streetNumber, "street_number");
        component(parts, e.route, e.route, "route");
        component(parts, e.city, e.city, "locality", "political");
        // Google gives the full state name as long_name for every state; here only TX, CO and OR
        // are spelled out, and any other code is repeated as its own long name.
        component(parts, state(e.stateShort), e.stateShort, "administrative_area_level_1", "political");
        component(parts, e.zip, e.zip, "postal_code");
        // The long name is fixed as United States whatever short name the entry has, unlike
        // Google, whose long_name matches the country.
        component(parts, "United States", e.country, "country", "political");
        r.putObject("geometry").put("location", latLng(e.lat, e.lng));
        return o;
    }

    private static String state(String shortName) {
        int i = Arrays.asList("TX", "CO", "OR").indexOf(shortName);
        return i < 0 ? shortName : new String[]{"Texas", "Colorado", "Oregon"}[i];
    }

    private static void component(ArrayNode parts, String longName, String shortName, String... types) {
        if (shortName != null) {
            ObjectNode c = parts.addObject();
            c.put("long_name", longName);
            c.put("short_name", shortName);
            ArrayNode t = c.putArray("types");
            for (String type : types) {
                t.add(type);
            }
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String required(Req q, String key, boolean number) {
        String v = q.p(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(422, key, key + " is missing");
        }
        if (number && !v.matches("\\d{1,18}")) {
            throw new Fail(422, key, key + " is not a number");
        }
        return v.trim();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** An image-url object with the URL under each key. */
    private static ObjectNode image(String url) {
        ObjectNode o = F.objectNode();
        for (String key : IMAGE_KEYS) {
            o.put(key, url);
        }
        return o;
    }

    /** Turns the seed's image URLs (images, icon_urls, photo_urls) into image-url objects. */
    private static JsonNode images(JsonNode node) {
        if (node.isObject()) {
            ObjectNode o = (ObjectNode) node;
            for (String key : new ArrayList<>(asList(o.getFieldNames()))) {
                JsonNode v = o.get(key);
                if ((key.equals("icon_urls") || key.equals("photo_urls")) && v.isTextual()) {
                    o.put(key, image(v.asText()));
                } else if (key.equals("images") && v.isArray()) {
                    ArrayNode a = F.arrayNode();
                    v.forEach(url -> a.add(url.isTextual() ? image(url.asText()) : url));
                    o.put(key, a);
                } else {
                    images(v);
                }
            }
        } else if (node.isArray()) {
            node.forEach(BackendServer::images);
        }
        return node;
    }

    private static ArrayNode arr(Collection<? extends JsonNode> some) {
        ArrayNode a = F.arrayNode();
        some.forEach(a::add);
        return a;
    }

    private static List<String> asList(java.util.Iterator<String> it) {
        List<String> l = new ArrayList<>();
        it.forEachRemaining(l::add);
        return l;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(header);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
