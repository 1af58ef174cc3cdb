/*
 * Tests RestIntentService against a real JDK HttpServer on a loopback port, checking both what
 * goes out on the wire and what comes back through the ResultReceiver. The server's single handler
 * records each request into `seen`. It answers /login with 401 and a small JSON error, and every
 * other path with 200. Each test calls run(), which builds the Intent, calls onHandleIntent on the
 * test thread, and then idles the main looper so the receiver fills `code` and `data` before any
 * assertion. The tests cover query encoding, form and JSON POST bodies, cookie persistence, and a
 * refused connection.
 */
package com.velrilix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;
import com.velrilix.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests as a tiny local server sees them; every answer but /bare's sets a new cookie sid=N. */
@RunWith(RobolectricTestRunner.class)
public class RestIntentServiceTest {

    /** method, path?query, content type, body, cookie of one request */
    private final List<String[]> seen = new ArrayList<>();
    /**
     * A new server is started before each test and stopped after it, so `seen` and the cookie
     * numbering start fresh in every test.
     */
    private HttpServer server;
    /**
     * Built only after start(), because the port is chosen by the OS at bind time.
     */
    private String base;
    /**
     * Set to -1 before each run; any value of zero or more proves the receiver callback actually
     * ran.
     */
    private int code;
    private Bundle data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the OS for any free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The request body is drained completely before the reply is written, so POST bodies
            // can be compared as whole strings.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // The handler runs on a server thread while last() reads on the test thread, so both
            // sides lock `seen`.
            synchronized (seen) {
                seen.add(new String[]{ex.getRequestMethod(), ex.getRequestURI().toString(),
                        ex.getRequestHeaders().getFirst("Content-Type"), body.toString("UTF-8"),
                        ex.getRequestHeaders().getFirst("Cookie")});
                if (!ex.getRequestURI().getPath().equals("/bare")) {
                    // The cookie number is taken after the add, so it equals the 1-based position
                    // of the request in this test: the second request gets sid=2.
                    ex.getResponseHeaders().add("Set-Cookie", "sid=" + seen.size() + "; Path=/");
                }
            }
            boolean denied = ex.getRequestURI().getPath().equals("/login");
            // The success body holds a non-ASCII character, so the test can check that the
            // response is decoded as UTF-8.
            byte[] out = (denied ? "{\"code\":1}" : "{\"ok\":\"sí\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length is the byte count, not the character count, because the accented
            // character takes two bytes in UTF-8.
            ex.sendResponseHeaders(denied ? 401 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(String url, int verb, Bundle params, String json) {
        code = -1;
        data = null;
        Intent intent = new Intent(app, RestIntentService.class).setData(Uri.parse(url));
        intent.putExtra(RestIntentService.EXTRA_HTTP_VERB, verb);
        if (params != null) intent.putExtra(RestIntentService.EXTRA_PARAMS, params);
        if (json != null) intent.putExtra(RestIntentService.EXTRA_PARAMS_JSON, json);
        // The owner tag is derived from the verb, so the tests expect a GET to come back tagged
        // "owner1".
        intent.putExtra(RestIntentService.REST_OWNER, "owner" + verb);
        // The receiver posts to the main looper, so onReceiveResult does not run until the looper
        // is idled below.
        intent.putExtra(RestIntentService.EXTRA_RESULT_RECEIVER,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code = resultCode;
                        data = resultData;
                    }
                });
        // create() runs the service lifecycle, and onHandleIntent is then called directly, so the
        // HTTP exchange finishes synchronously instead of on a worker thread.
        Robolectric.buildIntentService(RestIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] last() {
        synchronized (seen) {
            return seen.get(seen.size() - 1);
        }
    }

    @Test
    public void getSendsQueryParamsAndHandsBackStatusBodyAndOwner() {
        Bundle params = new Bundle();
        params.putString("q", "Bogotá D.C.");
        run(base + "/vehicleTypes", RestIntentService.GET, params, null);
        assertEquals("GET", last()[0]);
        // A space must be sent as %20 rather than +, and the accented character as its UTF-8
        // percent bytes.
        assertEquals("/vehicleTypes?q=Bogot%C3%A1%20D.C.", last()[1]);
        assertEquals(200, code);
        assertEquals("{\"ok\":\"sí\"}", data.getString(RestIntentService.REST_RESULT));
        assertEquals("owner1", data.getString(RestIntentService.REST_OWNER));

        // A 401 reply must still deliver its status and error body through the receiver.
        run(base + "/login", RestIntentService.POST, null, "{}");
        assertEquals(401, code);
        assertEquals("{\"code\":1}", data.getString(RestIntentService.REST_RESULT));
    }

    @Test
    public void postSendsFormParamsOrJsonBody() throws Exception {
        Bundle params = new Bundle();
        params.putString("email", "ana+1@x.co");
        params.putString("password", "clave segura");
        run(base + "/login", RestIntentService.POST, params, null);
        String[] form = last();
        assertEquals("POST", form[0]);
        // Uses startsWith because a charset parameter may follow the media type.
        assertTrue(form[2], form[2].startsWith("application/x-www-form-urlencoded"));
        List<String> pairs = new ArrayList<>();
        // Each pair is decoded on its own and compared without regard to order. The '+' in the
        // email survives only if the service sent it percent-encoded, because a raw '+' would
        // decode to a space.
        for (String pair : form[3].split("&")) pairs.add(URLDecoder.decode(pair, "UTF-8"));
        assertEquals(2, pairs.size());
        assertTrue(pairs.toString(), pairs.contains("email=ana+1@x.co") && pairs.contains("password=clave segura"));

        String json = "{\"comments\":\"Frágil, con cuidado\",\"weight\":1200}";
        run(base + "/cargo", RestIntentService.POST, null, json);
        assertEquals("POST", last()[0]);
        assertTrue(last()[2], last()[2].startsWith("application/json"));
        // The JSON string must reach the server unchanged, including its accented characters.
        assertEquals(json, last()[3]);
        assertEquals(200, code);
    }

    @Test
    public void firstCookieIsKeptAndSentBack() {
        // /bare sets no cookie, so the following /login request must carry none.
        run(base + "/bare", RestIntentService.GET, null, null);
        assertEquals(200, code);
        run(base + "/login", RestIntentService.POST, null, "{}");
        assertNull(last()[4]);
        // The sid=2 cookie set by the /login reply is saved in PreferenceUtil's cookie store.
        assertTrue(PreferenceUtil.getCookieStore(app).contains("sid"));
        run(base + "/user/cargos/active", RestIntentService.GET, null, null);
        // Later replies set sid=3 and sid=4, yet requests keep sending sid=2. The first stored
        // cookie is not replaced.
        assertEquals("sid=2", last()[4]);
        run(base + "/cargos", RestIntentService.GET, null, null);
        assertEquals("sid=2", last()[4]);
    }

    @Test
    public void unreachableServerGivesOnlyTheOwner() throws Exception {
        int port;
        // Binds a free port and closes it again, so nothing is listening there and the connection
        // is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        run("http://127.0.0.1:" + port + "/login", RestIntentService.GET, null, null);
        // Even on failure, the receiver is called with the owner and no result body.
        assertTrue(code >= 0);
        assertNull(data.getString(RestIntentService.REST_RESULT));
        assertEquals("owner1", data.getString(RestIntentService.REST_OWNER));
    }
}
