package com.velrilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrilix.stub.device.Console;
import com.velrilix.stub.device.Host;
import com.velrilix.stub.server.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs as a user does them: the phone (device stand-in) runs the app against the server
 * stand-in in this JVM. State another job's test covers through the screens is arranged here
 * straight through the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected Host host;
    protected Console c;

    @Before
    public void startPhone() {
        StubServer.startIfNotRunning();
        assertTrue("another process holds port 8787", StubServer.isRunning());
        StubServer.reset();
        host = new Host();
        c = new Console(host);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Runs device commands; fails on one the phone could not do. Returns what they printed. */
    protected String run(String... commands) {
        StringBuilder all = new StringBuilder();
        for (String cmd : commands) {
            String out = c.run(cmd);
            if (!out.matches("(?s)(== |host: |toast: |notification: ).*")) {
                fail(cmd + " -> " + out);
            }
            all.append(out);
        }
        return all.toString();
    }

    /** Launches the app and logs in through the login screen. */
    protected String login(Api user) {
        c.start();
        return run("type txt_username " + user.email, "type txt_password pw", "click btn_login");
    }

    /** Fails unless the printed screens show every part. */
    protected static void has(String screens, String... parts) {
        for (String part : parts) assertTrue("missing \"" + part + "\" in:\n" + screens, screens.contains(part));
    }

    protected String str(int res) {
        return ctx.getString(res);
    }

    protected Activity top() {
        return host.top();
    }

    protected void assertTop(Class<?> screen) {
        assertEquals(screen, top() == null ? null : top().getClass());
    }

    protected View view(String id) {
        return c.screen.find(id);
    }

    protected String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    // ---- the server, straight through HTTP ----

    /** A user's session on the server. */
    protected static class Api {
        String cookie, id, email;

        /** GET (no body) or POST of JSON; fails unless 200. An answer that is no object comes as {"r": answer}. */
        JsonObject call(String path, Object body) throws IOException {
            HttpURLConnection h = (HttpURLConnection) new URL("http://localhost:8787" + path).openConnection();
            if (cookie != null) h.setRequestProperty("Cookie", cookie);
            if (body != null) {
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json");
                h.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = h.getResponseCode();
            if (cookie == null) cookie = h.getHeaderField("Set-Cookie").split(";")[0];
            InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(path + " " + text, 200, code);
            JsonObject o = new JsonObject();
            o.add("r", JsonParser.parseString(text));
            return o.get("r").isJsonObject() ? o.getAsJsonObject("r") : o;
        }
    }

    /** A small PNG image (2x2, red). */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /** Uploads {@link #PNG} as an avatar; returns its URL on the server. */
    protected static String upload() throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL("http://localhost:8787/mobile/upload.php").openConnection();
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream o = h.getOutputStream()) {
            o.write(("--b0\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"a.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(PNG);
            o.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject().get("url").getAsString();
    }

    static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof JsonElement) o.add((String) keyValues[i], (JsonElement) v);
            else o.addProperty((String) keyValues[i], String.valueOf(v));
        }
        return o;
    }

    static JsonArray point(double lat, double lng) {
        JsonArray a = new JsonArray();
        a.add(lng);
        a.add(lat);
        return a;
    }

    /** A user (password "pw") made and logged in on the server. */
    protected static Api user(String type, String name, Object... more) throws IOException {
        String email = name.toLowerCase() + "@mail.co";
        JsonObject u = json("type", type, "email", email, "password", "pw", "name", name, "mobilePhone", "300123");
        JsonObject extra = json(more);
        extra.entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        new Api().call("/user", u);
        return session(email);
    }

    /** A shipper with every field of the register screen filled, vehicle type 1. */
    protected static Api shipper(String name, Object... more) throws IOException {
        JsonArray types = new JsonArray();
        types.add("1");
        JsonArray refs = new JsonArray();
        refs.add(json("name", "Transportes Ruta", "address", "Cra 7", "phone", "601555"));
        refs.add(json("name", "Marta", "address", "Cra 8", "phone", "601666"));
        Object[] all = {"plate", "ABC123", "brand", "Chevrolet", "model", "2015", "colour", "Rojo",
                "bodywork", "Estacas", "address", "Calle 10", "phone", "601222", "idCardNumber", "79123",
                "vehicleTypes", types, "comercialReferences", refs, "familyReferences", refs};
        return user("shipper", name, Stream.concat(Arrays.stream(all), Arrays.stream(more)).toArray());
    }

    /** A session of the user with this e-mail (password "pw"). */
    protected static Api session(String email) throws IOException {
        Api a = new Api();
        a.email = email;
        a.id = a.call("/login", json("email", email, "password", "pw")).get("_id").getAsString();
        return a;
    }

    /** An open cargo Bogotá - Medellín; with its route (the points) when route is true. */
    protected static String cargo(Api client, String type, boolean route) throws IOException {
        JsonObject o = json("cityStart", "Bogotá, Colombia", "cityFinish", "Medellín, Antioquia, Colombia",
                "type", type, "vehicleType", "1", "weight", 5, "comments", "Frágil",
                "deliverAt", "2031-01-15T15:00:00.000Z");
        if (route) {
            o.add("pointStart", point(4.71099, -74.07209));
            o.add("pointFinish", point(6.24420, -75.58121));
        }
        return client.call("/cargo", o).get("_id").getAsString();
    }

    protected static String propose(Api shipper, String cargo, int price) throws IOException {
        return shipper.call("/cargo/" + cargo + "/proposal", json("price", price)).get("_id").getAsString();
    }

    /** The proposal moved on by its parties: "confirm" (client), "start", "deliver" (shipper), "ack". */
    protected static void stage(Api who, String proposal, String action) throws IOException {
        who.call("/proposal/" + proposal + "/" + action, json());
    }
}
