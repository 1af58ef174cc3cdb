/*
 * Tests how RestResultReceiver dispatches on result code and on the Context it was given. An
 * anonymous subclass counts handleOkResult and commonBehavior calls and keeps the last body.
 * deliver() sets the context, packs the body and owner into a Bundle (or sends null data), sends,
 * and idles the main looper. The RestApiManager singleton is cleared by reflection around every
 * test and rebuilt on the test application in setUp. A 401 behaves differently on the login
 * screen, the register screen and any other screen.
 */
package com.velrilix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.user.ActivityRegister;
import com.velrilix.view.user.MainActivity;
import com.velrilix.view.user.client.ListCargosActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestResultReceiverTest {

    /**
     * Call counters for the two overridable hooks. They are checked to tell apart the success path
     * from the error paths.
     */
    private int ok, common;
    private String okBody;
    private final Context app = RuntimeEnvironment.getApplication();
    private final RestResultReceiver receiver = new RestResultReceiver() {
        @Override
        public void handleOkResult(Bundle resultData) {
            ok++;
            okBody = resultData.getString(RestIntentService.REST_RESULT);
        }

        @Override
        public void commonBehavior() {
            common++;
        }
    };

    private static void resetApiManager() throws Exception {
        // Reaches the private static field named mInstance by reflection. Renaming that field
        // breaks these tests.
        Field f = RestApiManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetApiManager();
        RestApiManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        resetApiManager();
    }

    private void deliver(Context context, int code, String body) {
        receiver.setContext(context);
        Bundle data = null;
        if (body != null) {
            data = new Bundle();
            data.putString(RestIntentService.REST_RESULT, body);
            data.putString(RestIntentService.REST_OWNER, "owner");
        }
        // Sends the result and then idles the main looper, so any toast or activity change has
        // happened before the assertions.
        receiver.send(code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeSession(Context c) {
        // Writes the four session values that assertSessionCleared later expects to read back as
        // empty strings.
        PreferenceUtil.setCookieStore("{\"name\":\"sid\"}", c);
        PreferenceUtil.setTypeUser("shipper", c);
        PreferenceUtil.setUserLoggedId("s1", c);
        PreferenceUtil.setIdNotification("tok", c);
    }

    private void assertSessionCleared(Context c) {
        assertEquals("", PreferenceUtil.getCookieStore(c));
        assertEquals("", PreferenceUtil.getTypeUser(c));
        assertEquals("", PreferenceUtil.getUserIdLogged(c));
        assertEquals("", PreferenceUtil.getIdNotification(c));
    }

    @Test
    public void okRunsHandlerThenCommonBehavior() {
        // A 200 with data calls handleOkResult once and then commonBehavior once.
        deliver(app, 200, "[{\"_id\":\"k1\"}]");
        assertEquals(1, ok);
        assertEquals("[{\"_id\":\"k1\"}]", okBody);
        assertEquals(1, common);
    }

    @Test
    public void unauthorizedOnLoginShowsWrongPasswordAndClearsSession() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).get();
        storeSession(login);
        deliver(login, 401, "{\"code\":1,\"message\":\"Usuario o contraseña inválidos\"}");
        // The expected text has no accent, unlike the server message. The toast uses fixed text
        // rather than echoing the body.
        assertEquals("Usuario o contraseña invalidos", ShadowToast.getTextOfLatestToast());
        assertSessionCleared(login);
        assertEquals(0, ok);
        assertEquals(1, common);
        // On the login screen a 401 clears the session but leaves the activity open.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void unauthorizedOnRegisterSaysEmailTaken() {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).get();
        // The body is HTML, not JSON, so the register-screen message cannot depend on parsing the
        // body.
        deliver(register, 401, "<html>401 Unauthorized</html>");
        assertEquals("El email no se encuentra disponible", ShadowToast.getTextOfLatestToast());
        assertEquals(1, common);
    }

    @Test
    public void unauthorizedElsewhereLogsOut() {
        Activity screen = Robolectric.buildActivity(ListCargosActivity.class).get();
        storeSession(screen);
        deliver(screen, 401, "{\"message\":\"Sin sesión\"}");
        assertSessionCleared(screen);
        // On any other screen a 401 finishes the activity and starts MainActivity.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, ok);
        assertEquals(1, common);
    }

    @Test
    public void forbiddenAndNoDataShowTheirToasts() {
        deliver(app, 403, "{\"message\":\"El email ya está registrado\"}");
        assertEquals("La dirección de email ya existe, ingrese otra por favor", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ok);
        assertEquals(1, common);

        // With null data, neither handler runs and commonBehavior stays at 1.
        deliver(app, 207, null);
        assertEquals("Se ha perdido la conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ok);
        assertEquals(1, common);
        deliver(app, 200, null);
        assertEquals(0, ok);
        assertEquals(1, common);
        // The 403 toast, the 207 toast and one more from the 200-with-null-data delivery make
        // three.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
