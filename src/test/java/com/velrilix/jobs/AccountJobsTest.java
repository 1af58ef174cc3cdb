/*
 * End-to-end checks of the account jobs. Each test sets up users through the Api helpers from
 * JobsBase, drives the screens with run's text commands, and checks run's output with has and the
 * front screen with assertTop. Some tests also read the stub server's data through Api.call, a
 * reflected field, or PreferenceUtil.
 */
package com.velrilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.velrilix.R;
import com.velrilix.stub.server.StubServer;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.user.MainActivity;
import com.velrilix.view.user.client.AddCargoActivity;
import com.velrilix.view.user.client.MenuClientActivity;
import com.velrilix.view.user.shipper.ListCargoShipperActivity;
import com.velrilix.view.user.shipper.MenuShipperActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-5, 16, 17: the account, the menus, the connection, the push token. */
public class AccountJobsTest extends JobsBase {

    /**
     * Writes the PNG bytes to the cache as me.png; the tests answer the picture pickers with this
     * file.
     */
    private File picture() throws Exception {
        File f = new File(ctx.getCacheDir(), "me.png");
        Files.write(f.toPath(), PNG);
        return f;
    }

    @Test
    public void job01_logIn() throws Exception {
        Api ana = user("client", "Ana");
        c.start();
        // The first click with empty fields gives both "empty" errors, and the wrong password
        // "mala" gives the invalid-credentials toast.
        String out = run("click btn_login", "type txt_username " + ana.email, "type txt_password mala", "click btn_login");
        has(out, "error=\"" + str(R.string.msjErrorUsuarioVacio), "error=\"" + str(R.string.msjErrorClaveVacio),
                "toast: Usuario o contraseña invalidos");
        // While offline the screen shows the no-internet message, and a login click after
        // dismissing it shows the message again.
        host.setConnected(false);
        has(run("screen"), str(R.string.msj_sin_internet));
        has(run("dialog Aceptar", "click btn_login"), str(R.string.msj_sin_internet));
        host.setConnected(true);
        // Once back online, the right password reaches the client menu and stores both the user id
        // and the type "client".
        run("dialog Aceptar", "type txt_password pw", "click btn_login");
        assertTop(MenuClientActivity.class);
        assertEquals(ana.id, PreferenceUtil.getUserIdLogged(ctx));
        assertEquals("client", PreferenceUtil.getTypeUser(ctx));
    }

    @Test
    public void job02_registerAShipperWithAvatar() throws Exception {
        c.start();
        // The confirmation "px" differs from "pw", so this first registration attempt is rejected
        // with the mismatch toast.
        String out = run("click btn_register", "click rdbtn_shipper", "click txt_choose_vehicle_type",
                "dialog Camioneta", "dialog Tractomula", "dialog OK", "type txt_name_value Luis",
                "type txt_email_value luis@mail.co", "type txt_password_value pw", "type txt_confirm_value px",
                "type txt_mobile 3001", "type txt_phone 6011", "type etAddress Calle 1", "type txt_tipo_carroceria Estacas",
                "type txt_placa ABC123", "type txt_modelo 2015", "type txt_marca Chevrolet", "type txt_color Rojo",
                "type txt_nombre_rc1 Transportes Ruta", "type txt_nombre_rp1 Marta", "click btn_register");
        has(out, "toast: las contraseñas no coinciden");
        // Fixing the confirmation and answering the library picker with the PNG lets the
        // registration go through.
        run("type txt_confirm_value pw", "click picture", "dialog Desde libreria", "reply " + picture(), "reply",
                "click btn_register");
        assertTop(MainActivity.class);
        Api luis = session("luis@mail.co");
        JsonObject u = luis.call("/user/" + luis.id, null);
        assertEquals("shipper", u.get("type").getAsString());
        // The two vehicle types picked in the dialog are stored as the ids "1" and "5".
        assertEquals("[\"1\",\"5\"]", u.get("vehicleTypes").toString());
        assertEquals("ABC123", u.get("plate").getAsString());
        assertEquals("Transportes Ruta", u.getAsJsonArray("comercialReferences").get(0).getAsJsonObject().get("name").getAsString());
        // The avatar ends up as a file served by the stub server.
        assertTrue(u.get("photoURL").getAsString().startsWith("http://localhost:8787/files/"));
    }

    @Test
    public void job03_editProfileWithANewPhoto() throws Exception {
        // An old photo is uploaded first and set on the new shipper, so the edit can be checked
        // for a different URL.
        String oldPhoto = upload();
        Api luis = shipper("Luis", "photoURL", oldPhoto);
        login(luis);
        // The edit form must open prefilled with the stored picture, plate and first vehicle type.
        String out = run("click btn_edit_profile");
        has(out, "picture AppCompatImageView (picture 2x2)", "txt_placa AppCompatEditText \"ABC123\"", "0: Camioneta");
        run("type txt_name_value Luis Eduardo", "click picture", "dialog Tomar foto", "reply " + picture(), "back",
                "click btn_register");  // the crop app closed: the camera's picture goes as it is
        assertTop(MenuShipperActivity.class);
        JsonObject u = luis.call("/user/" + luis.id, null);
        assertEquals("Luis Eduardo", u.get("name").getAsString());
        assertNotEquals(oldPhoto, u.get("photoURL").getAsString());
    }

    @Test
    public void job04_logOutAndAnExpiredSession() throws Exception {
        Api ana = user("client", "Ana");
        login(ana);
        run("click btn_logout");
        assertTop(MainActivity.class);
        assertEquals("", PreferenceUtil.getUserIdLogged(ctx));
        run("type txt_username " + ana.email, "type txt_password pw", "click btn_login");
        // StubServer.reset drops the server's state, so the next logout call fails. The error
        // toast still shows, but the app logs out locally and clears the user id.
        StubServer.reset();
        has(run("click btn_right_option"), "toast: Error al salir de la app");
        assertTop(MainActivity.class);
        assertEquals("", PreferenceUtil.getUserIdLogged(ctx));
    }

    @Test
    public void job05_menuBadgesFromPushes() throws Exception {
        Api luis = shipper("Luis"), ana = user("client", "Ana");
        login(luis);
        // Pushes expected: two cargo pushes (one per created cargo), one confirmation and one
        // message. That gives left badge 2, right badge 1, and a total of 3.
        String p = propose(luis, cargo(ana, "Muebles", false), 100);
        cargo(ana, "Sillas", false);
        stage(ana, p, "confirm");
        ana.call("/proposal/" + p + "/message", json("message", "Hola"));
        has(run("screen"), "host: push cargo; push cargo; push confirmation; push message",
                "notification: Ana aceptó su propuesta", "alerta_left AppCompatTextView \"2\"",
                "alerta_right AppCompatTextView \"1\"", ctx.getString(R.string.notificaciones_total, 3));
        has(run("click btn_left_option"), "Entrega: | 15/01/2031 03:00 PM | Nuevo");
        // Opening the list and one cargo, then going back twice, clears the left badge; the right
        // badge stays at 1 and the total drops to 1.
        String out = run("item grid_cargos 0", "back", "back");
        assertTop(MenuShipperActivity.class);
        assertFalse(out, out.contains("alerta_left"));
        has(out, "alerta_right AppCompatTextView \"1\"", ctx.getString(R.string.notificaciones_total, 1));
    }

    @Test
    public void job16_offlineMenusWarnOtherScreensClose() throws Exception {
        login(user("client", "Ana"));
        run("click btn_left_option");
        assertTop(AddCargoActivity.class);
        // Losing the network closes AddCargoActivity and warns on the menu. While offline, the
        // menu stays on top and refuses the left option.
        has(run("network off"), "finish AddCargoActivity", str(R.string.msj_sin_internet));
        assertTop(MenuClientActivity.class);
        has(run("dialog Aceptar", "click btn_left_option"), str(R.string.msj_sin_internet));
        assertTop(MenuClientActivity.class);
        run("dialog Aceptar", "network on", "click btn_left_option");
        assertTop(AddCargoActivity.class);
        // Counts the receivers registered for the connectivity action, to detect double
        // registration.
        LongSupplier receivers = () -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
        ActivityController<AddCargoActivity> screen = Robolectric.buildActivity(AddCargoActivity.class).setup();
        // The count is taken after setup, so any receiver registered on resume is already
        // included.
        long registered = receivers.getAsLong();
        screen.pause().resume();  // paused, not stopped: its receiver is not registered twice
        assertEquals(registered, receivers.getAsLong());
    }

    @Test
    public void job17_pushTokenSentAndDroppedOnLogout() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis");
        login(ana);
        Field f = StubServer.class.getDeclaredField("pushTokens");  // what the server holds: user id -> token
        f.setAccessible(true);
        Map<?, ?> tokens = (Map<?, ?>) f.get(null);
        // A non-empty token is stored locally, and the server holds the same token for Ana's id.
        assertFalse(PreferenceUtil.getIdNotification(ctx).isEmpty());
        assertEquals(PreferenceUtil.getIdNotification(ctx), tokens.get(ana.id));
        propose(luis, cargo(ana, "Muebles", false), 100);
        // A new proposal arrives as a proposal push, a notification and a right badge of 1.
        has(run("screen"), "host: push proposal", "notification: Luis envió una propuesta por su carga",
                "alerta_right AppCompatTextView \"1\"");
        String out = run("click btn_logout");
        // Logging out shows no notification and removes Ana's token from the server.
        assertFalse(out, out.contains("notification: "));
        assertFalse(tokens.containsKey(ana.id));
    }
}
