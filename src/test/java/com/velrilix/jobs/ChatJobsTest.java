/*
 * Drives the app through the device console as a logged-in client and checks the chat on a
 * proposal, the single-location map and avatar loading. Each test first builds its users, cargos
 * and proposals straight on the server with the JobsBase helpers, then logs in and runs device
 * commands. The printed screens are checked with has, and the server's stored data with Api.call.
 * The host's location is set before any step that sends or shows a position.
 */
package com.velrilix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrilix.R;
import com.velrilix.view.chat.Location;
import com.velrilix.view.chat.MapLocation;
import com.velrilix.view.map.RouteMapActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 13-15: the chat about a proposal, one location on a map, the avatars. */
public class ChatJobsTest extends JobsBase {

    @Test
    public void job13_chat() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis");
        String p = propose(luis, cargo(ana, "Muebles", true), 100);
        stage(ana, p, "confirm");
        // Odd i are sent by Luis and even i by Ana, so twelve messages m1 to m12 exist before the
        // client opens the chat.
        for (int i = 1; i <= 12; i++) {
            (i % 2 == 0 ? ana : luis).call("/proposal/" + p + "/message", json("message", "m" + i));
        }
        login(ana);
        String out = run("click btn_right_option", "item android:list 0", "item grid_proposals 0", "click btn_chat");
        // The first page shows m3 through m12, with m12 at row 9, so ten rows; m1 and m2 are left
        // for the pull.
        has(out, "txt_head_name AppCompatTextView \"Luis\"", "m3 |", "9: m12 |");
        assertFalse(out.contains("m2 |"));
        // Pulling the list loads the older messages, so m1 becomes row 0 and m12 moves to row 11.
        has(run("pull lst_chat"), "m1 |", "11: m12 |");
        // Sending with an empty text field shows the msj_vacio message instead of posting.
        has(run("click btn_send"), str(R.string.msj_vacio));
        // The position must be set before iv_location is clicked, because that click sends the
        // current location as message 13.
        host.setLocation(5.0, -74.5);
        // The Aceptar dialog closes the empty-message warning before the text is typed.
        run("dialog Aceptar", "type txt_message Hola", "click btn_send", "click iv_location");
        // Posted straight on the server, so it reaches the open chat as a push and lands at row
        // 14.
        luis.call("/proposal/" + p + "/message", json("message", "Voy en camino"));
        out = run("screen");
        has(out, "host: push message", "12: Hola |", "13: iv_location", "Esta es mi ubicación actual", "14: Voy en camino |");
        JsonArray all = ana.call("/proposal/" + p + "/messages", null).getAsJsonArray("messages");
        assertEquals("Hola", all.get(12).getAsJsonObject().get("message").getAsString());
        // The server keeps a location as [lng, lat], so 5.0, -74.5 comes back as [-74.5,5.0].
        assertEquals("[-74.5,5.0]", all.get(13).getAsJsonObject().get("location").toString());
        // Row 13 is the location message; confirming the dialog opens the route map centred on
        // that point.
        out = run("item lst_chat 13", "dialog Entendido");
        assertTop(RouteMapActivity.class);
        has(out, "marker \"Esta es mi ubicación actual\" at 5.00000,-74.50000", "camera 5.00000,-74.50000");
    }

    @Test
    public void job14_oneLocationOnAMap() throws Exception {
        Location l = new Location();
        l.setLat(5.5);
        l.setLng(-74.2);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        ctx.startActivity(new Intent(ctx, MapLocation.class).putExtra(MapLocation.PARAM_LOCATION, l)
                .putExtra(MapLocation.PARAM_DISABLE_BAR, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // settle lets the host finish starting the activity before the top screen is checked.
        host.settle();
        assertTop(MapLocation.class);
        has(run("screen"), "camera 5.50000,-74.20000 zoom 15.0", "marker \"Posicion\" at 5.50000,-74.20000");
        // PARAM_DISABLE_BAR true keeps the bar view out of the layout.
        assertNull(view("rltvBar"));
    }

    @Test
    public void job15_avatarsInListsAndHeads() throws Exception {
        // Luis's photoURL is the server URL returned by upload(), so his avatar can be downloaded.
        Api ana = user("client", "Ana"), luis = user("shipper", "Luis", "photoURL", upload()),
                beto = shipper("Beto", "photoURL", "http://localhost:8787/files/nada.png");  // not on the server
        String k = cargo(ana, "Muebles", true);
        propose(luis, k, 100);
        propose(beto, k, 200);
        login(ana);
        String out = run("click btn_right_option", "item android:list 0");
        // Luis shows the downloaded 2x2 picture, while Beto falls back to the shipper placeholder.
        has(out, "iv_user(picture 2x2) | Luis", "iv_user(@drawable/shipper_placeholder) | Beto");
        // A downloaded avatar is stored in the app's files dir under the user's id, byte for byte
        // equal to PNG; Beto's failed download leaves no file.
        assertArrayEquals(PNG, Files.readAllBytes(new File(ctx.getFilesDir(), luis.id).toPath()));
        assertFalse(new File(ctx.getFilesDir(), beto.id).exists());
        // The detail head of the first proposal reuses the picture already downloaded.
        has(run("item grid_proposals 0"), "iv_head_user AppCompatImageView (picture 2x2)");
    }
}
