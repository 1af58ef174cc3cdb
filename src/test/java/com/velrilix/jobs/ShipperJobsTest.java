/*
 * Checks the shipper's jobs end to end: finding an open cargo and proposing a price, following the
 * shipper's proposals through the trip, and viewing the route with its checkpoints. Each test
 * arranges clients, cargos and stages straight on the server, logs the shipper in and drives the
 * screens. It then checks the printed output and the cargo as its client reads it from the server.
 */
package com.velrilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velrilix.R;
import com.velrilix.view.user.shipper.ListCargoShipperActivity;

import org.junit.Test;

/** Jobs 10-12: the shipper finds cargos, sends proposals, makes the trip; the route with its checkpoints. */
public class ShipperJobsTest extends JobsBase {

    @Test
    public void job10_findCargosAndSendAProposal() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis");
        String k = cargo(ana, "Muebles", false);
        login(luis);
        // Opening the cargo list and its first row shows the client's name, the origin, the
        // destination and the cargo type.
        String out = run("click btn_left_option", "item grid_cargos 0");
        has(out, "Ana | Origen: | Bogotá, Colombia | Destino: | Medellín, Antioquia, Colombia",
                "txt_type_value AppCompatTextView \"Muebles\"");
        // Sending with no price shows an error on the price field and stays on the screen.
        has(run("click btn_send"), "error=\"Ingrese el precio\"");
        out = run("type txt_price 1500", "click btn_send");
        assertTop(ListCargoShipperActivity.class);
        // A sent proposal finishes SendProposalActivity and returns to the cargo list, which then
        // shows sin_cargas.
        has(out, "finish SendProposalActivity", str(R.string.sin_cargas));
        JsonObject p = ana.call("/cargo/" + k + "/client", null).getAsJsonArray("proposals").get(0).getAsJsonObject();
        assertEquals(1500, p.get("price").getAsDouble(), 0);
        // The proposal's creator is the id the shipper got at login.
        assertEquals(luis.id, p.getAsJsonObject("creator").get("_id").getAsString());
    }

    @Test
    public void job11_myProposalsAndTheTrip() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis"), beto = shipper("Beto");
        // Three cargos: Muebles with Luis's pending proposal, Libros where Beto's proposal is
        // confirmed over Luis's, and Sillas where Luis's is confirmed.
        propose(luis, cargo(ana, "Muebles", true), 100);
        String lost = cargo(ana, "Libros", true), won = cargo(ana, "Sillas", true);
        String pb = propose(beto, lost, 200);
        propose(luis, lost, 210);
        stage(ana, pb, "confirm");
        String pw = propose(luis, won, 300);
        stage(ana, pw, "confirm");
        login(luis);
        // newest first: won, lost, open
        has(run("click btn_right_option", "item grid_proposals 2"), str(R.string.informacion_propuesta));
        has(run("dialog Aceptar", "item grid_proposals 1"), str(R.string.informacion_otro_shipper));
        run("dialog Aceptar", "item grid_proposals 0");
        assertEquals("Confirmado", text("txt_state"));
        assertEquals(str(R.string.details_iniciar_viaje), text("btn_action"));
        run("click btn_action");
        assertEquals("En proceso", text("txt_state"));
        // The position is set before the checkpoint click, which records it, so the server later
        // returns [-74.5,5.0].
        host.setLocation(5.0, -74.5);
        run("click btn_checkpoint");
        assertEquals(str(R.string.details_marcar_entregado), text("btn_action"));
        run("click btn_action");
        // Once delivered, neither the action nor the checkpoint button is left on the screen.
        assertTrue(view("btn_action") == null && view("btn_checkpoint") == null);
        JsonObject k = ana.call("/cargo/" + won + "/client", null);
        assertEquals("delivered", k.get("state").getAsString());
        assertEquals("[-74.5,5.0]", k.getAsJsonArray("checkpoints").get(0).getAsJsonObject().get("location").toString());
    }

    @Test
    public void job12_routeWithCheckpoints() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis");
        String k = cargo(ana, "Sillas", true), p = propose(luis, k, 300);
        stage(ana, p, "confirm");
        stage(luis, p, "start");
        // The checkpoint is posted straight on the server after the trip started, at 5.0, -74.5.
        luis.call("/cargo/" + k + "/checkpoint", json("location", point(5.0, -74.5)));
        login(luis);
        String out = run("click btn_right_option", "item grid_proposals 0", "click btn_map");
        // The trailing newlines require each city marker line to end after its coordinates, with
        // nothing such as a draggable flag after it.
        has(out, "marker \"Bogotá, Colombia\" at 4.71099,-74.07209\n", "marker \"Medellín, Antioquia, Colombia\" at 6.24420,-75.58121\n",
                "polyline", "from 4.71099,-74.07209 to 6.24420,-75.58121");
        // A checkpoint marker is titled with its time as dd/dd/dddd dd:dd:dd and placed at the
        // checkpoint's position.
        assertTrue(out, out.matches("(?s).*marker \"\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\" at 5.00000,-74.50000.*"));
        // No marker on the shipper's route map can be dragged.
        assertFalse(out.contains("draggable"));
    }
}
