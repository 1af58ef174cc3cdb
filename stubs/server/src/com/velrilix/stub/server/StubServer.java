// Stand-in for the app's REST server (R.string.url_base = http://localhost:8787): a small in-memory replacement.
package com.velrilix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's REST server as the clients of com.velrilix.rest call it: sessions by cookie, users,
 * the vehicle-type catalogue, cargos, proposals and their stages, checkpoints, chat messages, the
 * avatar upload and the files it serves back, the pushes of each event to the other party's
 * token (held for GCM, fetched by the phone at /gcm/TOKEN), and (through {@link MapsService}) the
 * Maps web services under /maps/api. Everything is kept in memory; {@link #reset()} forgets it.
 *
 * Use: {@code StubServer.start(8787)} or {@code StubServer.startIfNotRunning()}, {@code stop()},
 * {@code reset()}; or run {@code main} (optional argument: the port).
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8787;
    /** The app's JSONUtil.DATE_PATTERN, written and read in UTC. */
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String COOKIE = "sid";
    private static final String JSON = "application/json; charset=utf-8";

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Object LOCK = new Object();

    private static List<String[]> vehicleTypes;
    private static List<MapsService.Place> places;

    // In-memory state; reset() clears it.
    private static final Map<String, String> sessions = new HashMap<>();          // session id -> user id
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, JsonObject> cargos = new LinkedHashMap<>();   // "creator" holds the client's id
    private static final Map<String, JsonObject> proposals = new LinkedHashMap<>(); // "creator" shipper id, "cargo" cargo id
    private static final List<Message> messages = new ArrayList<>();
    private static final Map<String, StoredFile> files = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();           // user id -> token
    private static final Map<String, JsonArray> pushQueues = new HashMap<>();        // token -> pushes GCM holds
    private static long idTime = System.currentTimeMillis() / 1000, idCounter, lastMessageTime;

    private StubServer() {
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in REST server on http://localhost:" + port);
    }

    /** Starts the server on the port (0: any free one) and returns the port it listens on. */
    public static synchronized int start(int port) {
        if (server != null) {
            stop();
        }
        loadData();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Starts the server on {@link #DEFAULT_PORT} unless it already runs in this JVM or something
     * else listens there. Returns true when it started one.
     */
    public static synchronized boolean startIfNotRunning() {
        if (server != null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT), 500);
            return false;
        } catch (IOException none) {
            start(DEFAULT_PORT);
            return true;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** Forgets every session, user, cargo, proposal, message and uploaded file. */
    public static void reset() {
        synchronized (LOCK) {
            sessions.clear();
            users.clear();
            cargos.clear();
            proposals.clear();
            messages.clear();
            files.clear();
            pushTokens.clear();
            pushQueues.clear();
            idTime = System.currentTimeMillis() / 1000;
            idCounter = 0;
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Ends a request with an error status and a JSON body. */
    private static final class Failure extends RuntimeException {
        final int status;
        final JsonObject body;

        Failure(int status, String message) {
            this(status, obj("message", message));
        }

        Failure(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final class Request {
        final String method, sid, contentType;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Request(HttpExchange ex, String sid) throws IOException {
            this.sid = sid;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(s);
                }
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                parsePairs(raw, StandardCharsets.UTF_8, query);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        boolean is(String verb, int size) {
            return method.equals(verb) && path.size() == size;
        }

        /** The body as an object: a form (login) or JSON (every other call). */
        JsonObject params() {
            String lower = contentType.toLowerCase(Locale.ROOT);
            Charset charset = charset(lower.startsWith("application/x-www-form-urlencoded")
                    ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            String text = new String(body, charset).trim();
            JsonObject result = new JsonObject();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> pairs = new LinkedHashMap<>();
                parsePairs(text, charset, pairs);
                pairs.forEach(result::addProperty);
            } else if (!text.isEmpty()) {
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (!e.isJsonObject()) {
                        throw new Failure(400, "Se esperaba un objeto JSON");
                    }
                    result = e.getAsJsonObject();
                } catch (RuntimeException e) {
                    if (e instanceof Failure) {
                        throw e;
                    }
                    throw new Failure(400, "JSON inválido");
                }
            }
            return result;
        }

        Charset charset(Charset fallback) {
            Matcher m = Pattern.compile("charset=\"?([^\";]+)").matcher(contentType);
            try {
                return m.find() ? Charset.forName(m.group(1).trim()) : fallback;
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    private static void parsePairs(String text, Charset charset, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        // The app keeps the first cookie it is given and fails on a first answer without one:
        // every request that comes without the session cookie gets a new session.
        String sid = sessionCookie(ex.getRequestHeaders());
        if (sid == null) {
            sid = UUID.randomUUID().toString().replace("-", "");
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        }
        Reply reply;
        try {
            Request request = new Request(ex, sid);
            synchronized (LOCK) {
                reply = route(request);
            }
        } catch (Failure f) {
            reply = Reply.json(f.status, f.body);
        } catch (RuntimeException e) {
            reply = Reply.json(500, obj("message", "Error interno: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String sessionCookie(Headers headers) {
        List<String> lines = headers.get("Cookie");
        if (lines != null) {
            for (String line : lines) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) {
                        return kv[1].replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static Reply route(Request r) {
        String s1 = r.seg(1), s2 = r.seg(2);
        switch (r.seg(0)) {
            case "login":
                if (r.is("POST", 1)) return login(r);
                break;
            case "logout":
                if (r.is("POST", 1)) return logout(r);
                break;
            case "ping":
                if (r.is("POST", 1)) return ping(r);
                break;
            case "vehicleTypes":
                if (r.is("GET", 1)) return vehicleTypes();
                break;
            case "user":
                if (r.is("POST", 1)) return createUser(r);
                if (r.is("GET", 3) && s1.equals("check")) return checkEmail(s2);
                if (r.is("GET", 3) && s1.equals("cargos")) return userCargos(r, finalized(s2));
                if (r.is("GET", 3) && s1.equals("proposals")) return userProposals(r, finalized(s2));
                if (r.is("GET", 2)) return getUser(r, s1);
                if (r.is("POST", 2)) return updateUser(r, s1);
                break;
            case "cargos":
                if (r.is("GET", 1)) return openCargos(r);
                break;
            case "cargo":
                if (r.is("POST", 1)) return createCargo(r);
                if (r.is("POST", 2)) return updateRoute(r, s1);
                if (r.is("GET", 3) && s2.equals("client")) return cargoWithProposals(r, s1);
                if (r.is("POST", 3) && s2.equals("checkpoint")) return checkpoint(r, s1);
                if (r.is("POST", 3) && s2.equals("proposal")) return createProposal(r, s1);
                break;
            case "proposal":
                if (r.is("POST", 3) && Arrays.asList("confirm", "start", "deliver", "ack").contains(s2)) {
                    return changeStage(r, s1, s2);
                }
                if (r.is("GET", 3) && s2.equals("messages")) return getMessages(r, s1);
                if (r.is("POST", 3) && s2.equals("message")) return postMessage(r, s1);
                break;
            case "mobile":
                if (r.is("POST", 2) && s1.equals("upload.php")) return upload(r);
                break;
            case "files":
                if (r.is("GET", 2)) return file(s1);
                break;
            case "gcm":
                // Pushes for a token are kept in memory and handed over, then dropped, only when
                // something sends a GET to /gcm/TOKEN. A token with nothing queued, or one already
                // fetched, gets an empty array. In this stub a push reaches a phone only if the
                // phone asks for it here, unlike Google Cloud Messaging, which delivers each
                // message to the device itself.
                if (r.is("GET", 2)) return Reply.json(200, pushQueues.containsKey(s1) ? pushQueues.remove(s1) : new JsonArray());
                break;
            case "maps":
                // In this stub MapsService answers requests under /maps/api from the places read
                // from cities.txt by loadData, not Google's Maps web services. Only GET is routed
                // here; any other method falls through to the 404 below.
                if (r.method.equals("GET") && s1.equals("api")) {
                    return MapsService.answer(r.path.subList(2, r.path.size()), r.query, places);
                }
                break;
            default:
                break;
        }
        throw new Failure(404, "No existe: " + r.method + " /" + String.join("/", r.path));
    }

    private static boolean finalized(String which) {
        if (which.equals("active")) return false;
        if (which.equals("finalized")) return true;
        throw new Failure(404, "No existe: " + which);
    }

    // ---------------------------------------------------------------- sessions and users

    private static JsonObject loggedUser(Request r) {
        String uid = sessions.get(r.sid);
        JsonObject user = uid == null ? null : users.get(uid);
        if (user == null) {
            throw new Failure(401, obj("code", 0, "message", "Unauthorized"));
        }
        return user;
    }

    private static String id(JsonObject o) {
        return o.get("_id").getAsString();
    }

    private static boolean isShipper(JsonObject user) {
        return "shipper".equals(str(user, "type"));
    }

    private static JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private static Reply login(Request r) {
        JsonObject p = r.params();
        JsonObject user = userByEmail(str(p, "email"));
        if (user == null || !str(user, "password").equals(str(p, "password")) || str(p, "password").isEmpty()) {
            throw new Failure(401, obj("code", 1, "message", "Usuario o contraseña inválidos"));
        }
        sessions.put(r.sid, id(user));
        return Reply.json(200, obj("_id", id(user), "type", str(user, "type")));
    }

    private static Reply logout(Request r) {
        JsonObject p = r.params();
        String uid = sessions.remove(r.sid);
        if (uid != null && p.has("subscriberId") && str(p, "subscriberId").equals(pushTokens.get(uid))) {
            pushQueues.remove(pushTokens.remove(uid));
        }
        return Reply.json(200, obj("message", "Sesión cerrada"));
    }

    private static Reply ping(Request r) {
        JsonObject user = loggedUser(r);
        String token = str(r.params(), "token");
        if (token.isEmpty()) {
            throw new Failure(400, "Falta el token");
        }
        pushTokens.put(id(user), token);
        return Reply.json(200, obj("message", "Token registrado"));
    }

    /** Queues a push for the user's token, if one was sent to /ping; GCM holds it for the phone. */
    private static void push(String uid, String type, JsonObject cargo, String proposal, String text) {
        String token = pushTokens.get(uid);
        if (token != null) {
            pushQueues.computeIfAbsent(token, t -> new JsonArray())
                    .add(obj("type", type, "cargo", id(cargo), "proposal", proposal, "message", text));
        }
    }

    private static Reply checkEmail(String email) {
        if (userByEmail(email) != null) {
            throw new Failure(403, "El email ya está registrado");
        }
        return Reply.json(200, obj("email", email, "available", true));
    }

    private static Reply createUser(Request r) {
        JsonObject p = r.params();
        String type = str(p, "type");
        for (String key : new String[]{"email", "password", "name"}) {
            if (str(p, key).trim().isEmpty()) {
                throw new Failure(400, "Falta " + key);
            }
        }
        if (!type.equals("client") && !type.equals("shipper")) {
            throw new Failure(400, "Tipo de usuario inválido: " + type);
        }
        if (userByEmail(str(p, "email")) != null) {
            throw new Failure(403, "El email ya está registrado");
        }
        JsonObject user = p.deepCopy();
        user.addProperty("_id", newId());
        user.addProperty("active", true);
        user.addProperty("createAt", format(new Date()));
        if (type.equals("shipper") && !(user.get("vehicleTypes") instanceof JsonArray)) {
            user.add("vehicleTypes", new JsonArray());
        }
        users.put(id(user), user);
        return Reply.json(200, fullUser(user));
    }

    private static Reply getUser(Request r, String uid) {
        loggedUser(r);
        JsonObject user = users.get(uid);
        if (user == null) {
            throw new Failure(404, "Usuario no encontrado");
        }
        return Reply.json(200, fullUser(user));
    }

    private static Reply updateUser(Request r, String uid) {
        JsonObject user = loggedUser(r);
        if (!id(user).equals(uid)) {
            throw new Failure(403, "Solo se puede editar el perfil propio");
        }
        List<String> fixed = Arrays.asList("_id", "email", "password", "type", "active", "createAt");
        for (Map.Entry<String, JsonElement> e : r.params().entrySet()) {
            if (!fixed.contains(e.getKey())) {
                user.add(e.getKey(), e.getValue());
            }
        }
        return Reply.json(200, fullUser(user));
    }

    /** The user as parseFullUser reads it (a shipper's vehicleTypes are the ids it sent). */
    private static JsonObject fullUser(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.addProperty("name", str(user, "name"));
        o.addProperty("email", str(user, "email"));
        return o;
    }

    /** A user as a cargo's creator, a proposal's cargoCreator or a message's sender. */
    private static JsonElement userRef(String uid) {
        JsonObject user = users.get(uid);
        if (user == null) {
            return new com.google.gson.JsonPrimitive(uid);
        }
        JsonObject o = obj("_id", uid, "type", str(user, "type"), "name", str(user, "name"));
        for (String key : new String[]{"email", "mobilePhone", "photoURL"}) {
            if (user.has(key)) {
                o.add(key, user.get(key));
            }
        }
        return o;
    }

    private static Reply vehicleTypes() {
        JsonArray array = new JsonArray();
        for (String[] type : vehicleTypes) {
            array.add(obj("id", type[0], "description", type[1]));
        }
        return Reply.json(200, array);
    }

    // ---------------------------------------------------------------- cargos

    private static JsonObject cargo(String cid) {
        JsonObject cargo = cargos.get(cid);
        if (cargo == null) {
            throw new Failure(404, "Carga no encontrada");
        }
        return cargo;
    }

    /** A cargo with every field parseCargo requires and its client as an object under creator. */
    private static JsonObject cargoJson(JsonObject cargo) {
        JsonObject o = cargo.deepCopy();
        for (String key : new String[]{"cityStart", "cityFinish", "comments", "type", "vehicleType", "deliverAt"}) {
            o.addProperty(key, str(cargo, key));
        }
        if (!o.has("weight") || o.get("weight").isJsonNull()) {
            o.addProperty("weight", 0);
        }
        o.add("creator", userRef(str(cargo, "creator")));
        return o;
    }

    private static JsonArray cargoList(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {   // newest first
            array.add(cargoJson(list.get(i)));
        }
        return array;
    }

    private static Reply createCargo(Request r) {
        JsonObject user = loggedUser(r);
        if (isShipper(user)) {
            throw new Failure(403, "Solo un cliente puede pedir una carga");
        }
        JsonObject p = r.params();
        for (String key : new String[]{"cityStart", "cityFinish", "vehicleType", "deliverAt"}) {
            if (str(p, key).isEmpty()) {
                throw new Failure(400, "Falta " + key);
            }
        }
        JsonObject cargo = p.deepCopy();
        for (String key : new String[]{"selectedProposal", "proposals"}) {
            cargo.remove(key);
        }
        cargo.addProperty("_id", newId());
        cargo.addProperty("creator", id(user));
        cargo.addProperty("state", "open");
        cargo.add("checkpoints", new JsonArray());
        cargo.addProperty("createdAt", format(new Date()));
        cargos.put(id(cargo), cargo);
        for (JsonObject shipper : users.values()) {
            if (isShipper(shipper)) {
                push(id(shipper), "cargo", cargo, "", "Nueva carga: " + str(cargo, "cityStart") + " - " + str(cargo, "cityFinish"));
            }
        }
        return Reply.json(200, cargoJson(cargo));
    }

    private static Reply userCargos(Request r, boolean finalized) {
        String uid = id(loggedUser(r));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject cargo : cargos.values()) {
            if (str(cargo, "creator").equals(uid) && str(cargo, "state").equals("ack") == finalized) {
                list.add(cargo);
            }
        }
        return Reply.json(200, cargoList(list));
    }

    /** Open cargos a shipper has not yet sent a proposal for. */
    private static Reply openCargos(Request r) {
        JsonObject user = loggedUser(r);
        if (!isShipper(user)) {
            throw new Failure(403, "Solo para transportistas");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject cargo : cargos.values()) {
            if (str(cargo, "state").equals("open") && proposalOf(id(user), id(cargo)) == null) {
                list.add(cargo);
            }
        }
        return Reply.json(200, cargoList(list));
    }

    /** The cargo with its proposals: all of them for its client, a shipper's own for a shipper. */
    private static Reply cargoWithProposals(Request r, String cid) {
        String uid = id(loggedUser(r));
        JsonObject cargo = cargo(cid);
        boolean owner = str(cargo, "creator").equals(uid);
        JsonArray list = new JsonArray();
        for (JsonObject proposal : proposals.values()) {
            if (str(proposal, "cargo").equals(cid) && (owner || str(proposal, "creator").equals(uid))) {
                JsonObject o = proposal.deepCopy();
                o.add("creator", fullUser(users.get(str(proposal, "creator"))));
                list.add(o);
            }
        }
        if (!owner && list.size() == 0) {
            throw new Failure(403, "Sin acceso a esta carga");
        }
        JsonObject o = cargoJson(cargo);
        o.add("proposals", list);
        return Reply.json(200, o);
    }

    private static Reply updateRoute(Request r, String cid) {
        JsonObject cargo = cargo(cid);
        if (!str(cargo, "creator").equals(id(loggedUser(r)))) {
            throw new Failure(403, "Solo el cliente de la carga cambia su ruta");
        }
        JsonObject p = r.params();
        for (String key : new String[]{"addressStart", "addressFinish", "cityStart", "cityFinish", "pointStart", "pointFinish"}) {
            if (p.has(key) && !p.get(key).isJsonNull()) {
                cargo.add(key, p.get(key));
            }
        }
        return Reply.json(200, cargoJson(cargo));
    }

    private static Reply checkpoint(Request r, String cid) {
        String uid = id(loggedUser(r));
        JsonObject cargo = cargo(cid);
        JsonObject selected = proposals.get(str(cargo, "selectedProposal"));
        if (selected == null || !str(selected, "creator").equals(uid) || !str(cargo, "state").equals("started")) {
            throw new Failure(403, "Solo el transportista de un viaje iniciado envía puntos de control");
        }
        JsonObject checkpoint = new JsonObject();
        checkpoint.add("location", point(r.params()));
        checkpoint.addProperty("createdAt", format(new Date()));
        cargo.getAsJsonArray("checkpoints").add(checkpoint);
        return Reply.json(200, cargoJson(cargo));
    }

    /** The body's "location" as [longitude, latitude]. */
    private static JsonArray point(JsonObject p) {
        try {
            JsonArray location = p.getAsJsonArray("location");
            double lng = location.get(0).getAsDouble(), lat = location.get(1).getAsDouble();
            if (location.size() == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                JsonArray array = new JsonArray();
                array.add(lng);
                array.add(lat);
                return array;
            }
        } catch (RuntimeException bad) {
            // answered below
        }
        throw new Failure(400, "Falta location: [longitud, latitud]");
    }

    // ---------------------------------------------------------------- proposals

    private static JsonObject proposal(String pid) {
        JsonObject proposal = proposals.get(pid);
        if (proposal == null) {
            throw new Failure(404, "Propuesta no encontrada");
        }
        return proposal;
    }

    private static JsonObject proposalOf(String shipperId, String cid) {
        for (JsonObject proposal : proposals.values()) {
            if (str(proposal, "creator").equals(shipperId) && str(proposal, "cargo").equals(cid)) {
                return proposal;
            }
        }
        return null;
    }

    /** A proposal as the shipper's lists read it: creator an id, the cargo and its client as objects. */
    private static JsonObject shipperProposal(JsonObject proposal) {
        JsonObject o = proposal.deepCopy();
        JsonObject cargo = cargos.get(str(proposal, "cargo"));
        o.add("cargo", cargoJson(cargo));
        o.add("cargoCreator", userRef(str(cargo, "creator")));
        return o;
    }

    private static Reply createProposal(Request r, String cid) {
        JsonObject user = loggedUser(r);
        JsonObject cargo = cargo(cid);
        if (!isShipper(user)) {
            throw new Failure(403, "Solo un transportista envía propuestas");
        }
        if (!str(cargo, "state").equals("open")) {
            throw new Failure(403, "La carga ya no recibe propuestas");
        }
        if (proposalOf(id(user), cid) != null) {
            throw new Failure(403, "Ya enviaste una propuesta para esta carga");
        }
        double price;
        try {
            price = Double.parseDouble(str(r.params(), "price").trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Precio inválido");
        }
        if (!(price >= 0) || Double.isInfinite(price)) {
            throw new Failure(400, "Precio inválido");
        }
        JsonObject proposal = obj("_id", newId(), "price", price, "creator", id(user), "cargo", cid,
                "createdAt", format(new Date()));
        proposals.put(id(proposal), proposal);
        push(str(cargo, "creator"), "proposal", cargo, id(proposal), str(user, "name") + " envió una propuesta por su carga");
        return Reply.json(200, shipperProposal(proposal));
    }

    private static Reply userProposals(Request r, boolean finalized) {
        String uid = id(loggedUser(r));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject proposal : proposals.values()) {
            String state = str(cargos.get(str(proposal, "cargo")), "state");
            if (str(proposal, "creator").equals(uid) && state.equals("ack") == finalized) {
                list.add(proposal);
            }
        }
        Collections.reverse(list);   // newest first
        JsonArray array = new JsonArray();
        for (JsonObject proposal : list) {
            array.add(shipperProposal(proposal));
        }
        return Reply.json(200, array);
    }

    /**
     * confirm (the cargo's client, cargo open), start (the chosen shipper, confirmed), deliver
     * (the chosen shipper, started), ack (the client, delivered). Anything else is refused.
     */
    private static Reply changeStage(Request r, String pid, String action) {
        JsonObject user = loggedUser(r);
        String uid = id(user);
        JsonObject proposal = proposal(pid);
        JsonObject cargo = cargo(str(proposal, "cargo"));
        String state = str(cargo, "state");
        boolean client = str(cargo, "creator").equals(uid);
        boolean chosenShipper = str(proposal, "creator").equals(uid) && str(cargo, "selectedProposal").equals(pid);
        String next = null;
        if (action.equals("confirm") && client && state.equals("open")) {
            cargo.addProperty("selectedProposal", pid);
            next = "confirmed";
        } else if (action.equals("start") && chosenShipper && state.equals("confirmed")) {
            next = "started";
        } else if (action.equals("deliver") && chosenShipper && state.equals("started")) {
            next = "delivered";
        } else if (action.equals("ack") && client && state.equals("delivered") && str(cargo, "selectedProposal").equals(pid)) {
            next = "ack";
        }
        if (next == null) {
            throw new Failure(403, "No se puede '" + action + "' esta propuesta ahora (carga en estado " + state + ")");
        }
        cargo.addProperty("state", next);
        String name = str(user, "name");
        if (client) {
            push(str(proposal, "creator"), next.equals("ack") ? "state" : "confirmation", cargo, pid,
                    next.equals("ack") ? name + " confirmó la entrega" : name + " aceptó su propuesta");
        } else {
            push(str(cargo, "creator"), "state", cargo, pid,
                    next.equals("started") ? name + " inició el viaje de su carga" : name + " entregó su carga");
        }
        return Reply.json(200, cargoJson(cargo));
    }

    // ---------------------------------------------------------------- messages

    private static final class Message {
        String id, proposal, sender, text;
        JsonArray location;
        long time;

        JsonObject json(JsonElement senderJson) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", id);
            o.add("sender", senderJson);
            o.addProperty("createdAt", format(new Date(time)));
            if (text != null) {
                o.addProperty("message", text);
            }
            if (location != null) {
                o.add("location", location.deepCopy());
            }
            return o;
        }
    }

    /** Only the proposal's shipper and its cargo's client talk about it. */
    private static String party(Request r, String pid) {
        String uid = id(loggedUser(r));
        JsonObject proposal = proposal(pid);
        if (!str(proposal, "creator").equals(uid) && !str(cargos.get(str(proposal, "cargo")), "creator").equals(uid)) {
            throw new Failure(403, "Solo las partes de la propuesta ven su chat");
        }
        return uid;
    }

    /** ?limit=N the last N, ?since=DATE those at or after, ?before=DATE those before; oldest first. */
    private static Reply getMessages(Request r, String pid) {
        party(r, pid);
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.proposal.equals(pid)) {
                list.add(m);
            }
        }
        if (r.query.containsKey("since")) {
            long since = parseDate(r.query.get("since"));
            list.removeIf(m -> m.time < since);
        }
        if (r.query.containsKey("before")) {
            long before = parseDate(r.query.get("before"));
            list.removeIf(m -> m.time >= before);
        }
        if (r.query.containsKey("limit")) {
            int limit;
            try {
                limit = Math.max(0, Integer.parseInt(r.query.get("limit").trim()));
            } catch (NumberFormatException e) {
                throw new Failure(400, "limit inválido");
            }
            list = list.subList(Math.max(0, list.size() - limit), list.size());
        }
        JsonArray array = new JsonArray();
        for (Message m : list) {
            array.add(m.json(new com.google.gson.JsonPrimitive(m.sender)));
        }
        JsonObject o = new JsonObject();
        o.add("messages", array);
        return Reply.json(200, o);
    }

    private static Reply postMessage(Request r, String pid) {
        String uid = party(r, pid);
        JsonObject p = r.params();
        Message m = new Message();
        if (p.has("location")) {
            m.location = point(p);
        } else if (!str(p, "message").isEmpty()) {
            m.text = str(p, "message");
        } else {
            throw new Failure(400, "Falta message o location");
        }
        m.id = newId();
        m.proposal = pid;
        m.sender = uid;
        // strictly increasing times, so since/before split the chat exactly
        m.time = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        lastMessageTime = m.time;
        messages.add(m);
        JsonObject proposal = proposals.get(pid), cargo = cargos.get(str(proposal, "cargo"));
        String name = str(users.get(uid), "name");
        push(uid.equals(str(proposal, "creator")) ? str(cargo, "creator") : str(proposal, "creator"), "message", cargo, pid,
                m.text != null ? name + ": " + m.text : name + " compartió su ubicación");
        return Reply.json(200, m.json(userRef(uid)));
    }

    // ---------------------------------------------------------------- upload and files

    private static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Multipart upload; the file comes in the field "archivo". Answers {"url": ...}. */
    private static Reply upload(Request r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !b.find()) {
            throw new Failure(400, "Se esperaba multipart/form-data");
        }
        byte[] body = r.body;
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // the first boundary has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("(?i)content-disposition:[^\\r\\n]*[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("archivo")) {
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(fileName.find() ? fileName.group(1) : "");
                String stored = newId() + (ext.find() ? "." + ext.group(1).toLowerCase(Locale.ROOT) : "");
                files.put(stored, new StoredFile(type.find() ? type.group(1).trim() : "application/octet-stream",
                        Arrays.copyOfRange(body, headersEnd + 4, next)));
                return Reply.json(200, obj("url", "http://localhost:" + server.getAddress().getPort() + "/files/" + stored));
            }
            pos = next + 2;
        }
        throw new Failure(400, "Falta el archivo (campo archivo)");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply file(String name) {
        StoredFile f = files.get(name);
        if (f == null) {
            throw new Failure(404, "Archivo no encontrado");
        }
        return new Reply(200, f.contentType, f.data);
    }

    // ---------------------------------------------------------------- helpers and data

    private static String newId() {
        return String.format("%08x%016x", idTime, ++idCounter);
    }

    static String format(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    private static long parseDate(String text) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(text.trim()).getTime();
        } catch (ParseException e) {
            throw new Failure(400, "Fecha inválida: " + text);
        }
    }

    /** A member as text; "" when missing, null or not a plain value. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String key = (String) keyValues[i];
            if (v instanceof Number) {
                o.addProperty(key, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(key, (Boolean) v);
            } else if (v instanceof JsonElement) {
                o.add(key, (JsonElement) v);
            } else {
                o.addProperty(key, String.valueOf(v));
            }
        }
        return o;
    }

    private static synchronized void loadData() {
        if (vehicleTypes == null) {
            vehicleTypes = new ArrayList<>();
            for (String[] line : readData("vehicle_types.txt", 2)) {
                vehicleTypes.add(line);
            }
            places = new ArrayList<>();
            for (String[] line : readData("cities.txt", 4)) {
                places.add(new MapsService.Place(line[0], line[1],
                        Double.parseDouble(line[2]), Double.parseDouble(line[3])));
            }
        }
    }

    /** Lines "a|b|..." of a data file beside this class on the class path; # starts a comment line. */
    private static List<String[]> readData(String name, int fields) {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("Missing data file on the class path: com/velrilix/stub/server/" + name);
        }
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] parts = line.split("\\|");
                    if (parts.length == fields) {
                        lines.add(parts);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
