/*
 * Checks the client's jobs end to end: creating a cargo, browsing cargos and their proposals,
 * confirming a proposal and acknowledging delivery, and drawing a route. Each test builds its
 * state straight on the server with the JobsBase helpers, logs the client in and runs device
 * commands. It then checks both the printed screens and the cargo as the server returns it to the
 * client. Steps that need the shipper's side, such as start and deliver, are made on the server in
 * between the client's screen actions.
 */
package com.velrilix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.user.DetailsCargoProposalActivity;
import com.velrilix.view.user.client.CargoCreatedActivity;
import com.velrilix.view.user.client.CargoProposalsActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6-9: the client's cargos, their proposals and the route. */
public class ClientJobsTest extends JobsBase {

    /**
     * A GET, since the body is null, returning the cargo as its client sees it, including state,
     * points and proposals.
     */
    private JsonObject cargoOnServer(Api client, String id) throws Exception {
        return client.call("/cargo/" + id + "/client", null);
    }

    @Test
    public void job06_requestACargo() throws Exception {
        Api ana = user("client", "Ana");
        login(ana);
        // Next year keeps the picked date in the future; the first submit carries no date and must
        // fail with msj_date_invalid.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Weight is typed with a decimal comma and must be stored as 3.5, and spinner item 2 is
        // stored as vehicleType "3".
        String out = run("click btn_left_option", "type txt_city_start_value Bog", "item txt_city_start_value 0",
                "type txt_city_finish_value Med", "item txt_city_finish_value 0", "type txt_type_cargo_value Muebles",
                "type txt_weight_value 3,5", "item spnnr_type_vehicle_value 2", "click btn_find_ship");
        has(out, "suggestions: 0=\"Bogotá, Colombia\"", str(R.string.msj_date_invalid));
        // The date command picks 15 March of that year, which the server stores as a deliverAt
        // starting with year-03-15.
        run("dialog Aceptar", "click txt_deliver_date_at_value", "date " + year + " 3 15", "click btn_find_ship");
        assertTop(CargoCreatedActivity.class);
        // Index 0 of the active list is the newest cargo, as the second check further down relies
        // on.
        JsonObject k = ana.call("/user/cargos/active", null).getAsJsonArray("r").get(0).getAsJsonObject();
        assertEquals("Bogotá, Colombia", k.get("cityStart").getAsString());
        assertEquals("Medellín, Antioquia, Colombia", k.get("cityFinish").getAsString());
        assertEquals("3", k.get("vehicleType").getAsString());
        assertEquals(3.5, k.get("weight").getAsDouble(), 0);
        // Points picked from suggestions are sent as [lng, lat] strings, unlike the numeric points
        // the cargo helper posts.
        assertEquals("[\"-74.07209\",\"4.71099\"]", k.get("pointStart").toString());
        assertTrue(k.get("deliverAt").getAsString().startsWith(year + "-03-15"));
        // a start typed over a picked suggestion sends no route
        run("back", "click btn_left_option", "type txt_city_start_value Bog", "item txt_city_start_value 0",
                "type txt_city_start_value Calle 80", "type txt_city_finish_value Med", "item txt_city_finish_value 0",
                "type txt_type_cargo_value Sillas", "type txt_weight_value 2", "click txt_deliver_date_at_value",
                "date " + year + " 3 15", "click btn_find_ship");
        k = ana.call("/user/cargos/active", null).getAsJsonArray("r").get(0).getAsJsonObject();
        assertEquals("Calle 80", k.get("cityStart").getAsString());
        // Neither point may be present, and the message prints the whole cargo if one is.
        assertFalse(k.toString(), k.has("pointStart") || k.has("pointFinish"));
    }

    @Test
    public void job07_myCargosAndTheirProposals() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis"), beto = shipper("Beto");
        // Muebles stays open with two proposals, while Libros is taken through confirm, start,
        // deliver and ack so it counts as closed.
        String open = cargo(ana, "Muebles", false);
        propose(luis, open, 1500);
        propose(beto, open, 1800);
        String p = propose(luis, cargo(ana, "Libros", false), 900);
        stage(ana, p, "confirm");
        stage(luis, p, "start");
        stage(luis, p, "deliver");
        stage(ana, p, "ack");
        login(ana);
        String out = run("click btn_right_option");
        has(out, "Muebles");
        // Closed cargos are kept off tab 0 and appear only on tab 1.
        assertFalse(out.contains("Libros"));
        has(run("item android:tabhost 1"), "Libros");
        out = run("item android:tabhost 0", "item android:list 0");
        // Each proposal row shows the shipper's name and the price as "$price Ton".
        has(out, "txt_type_value AppCompatTextView \"Muebles\"", "Luis | $1500 Ton", "Beto | $1800 Ton");
        // Row 1 is Beto's proposal at 1800.
        run("item grid_proposals 1");
        assertTop(DetailsCargoProposalActivity.class);
        assertEquals("Beto", text("txt_head_name"));
        run("back", "back");  // the closed proposals screen listens no more
        // Class names of inner and anonymous classes start with their outer class's name, so this
        // counts every receiver belonging to the proposals screen; zero shows it unregistered on
        // close.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(CargoProposalsActivity.class.getName())).count());
    }

    @Test
    public void job08_confirmAProposalThenAcknowledgeDelivery() throws Exception {
        Api ana = user("client", "Ana"), luis = shipper("Luis"), beto = shipper("Beto");
        String k = cargo(ana, "Muebles", false), p = propose(luis, k, 1500);
        propose(beto, k, 1800);
        login(ana);
        String out = run("click btn_right_option", "item android:list 0", "item grid_proposals 0");
        // The details show the fields shipper() fills in: plate ABC123 and the first commercial
        // reference.
        has(out, "txt_nombre AppCompatTextView \"Luis\"", "txt_placa AppCompatTextView \"ABC123\"",
                "txt_nombre_rc1 AppCompatTextView \"Transportes Ruta\"");
        // An unconfirmed proposal offers details_aceptar_propuesta as its action.
        assertEquals(str(R.string.details_aceptar_propuesta), text("btn_action"));
        run("click btn_action");
        assertEquals("Confirmado", text("txt_state"));
        assertEquals("confirmed", cargoOnServer(ana, k).get("state").getAsString());
        // Once Luis's proposal is confirmed, opening Beto's shows msj_otra_propuesta instead of
        // its actions.
        has(run("back", "item grid_proposals 1"), str(R.string.msj_otra_propuesta));
        stage(luis, p, "start");
        stage(luis, p, "deliver");
        // Aceptar closes the other-proposal dialog; reopening Luis's proposal then shows its
        // delivered state.
        run("dialog Aceptar", "item grid_proposals 0");
        assertEquals(str(R.string.details_confirmar_recepcion), text("btn_action"));
        run("click btn_action");
        assertEquals("Finalizado", text("txt_state"));
        // A finished proposal's state is drawn in the finished colour.
        assertEquals(ctx.getColor(R.color.finished), ((TextView) view("txt_state")).getCurrentTextColor());
        assertEquals("ack", cargoOnServer(ana, k).get("state").getAsString());
        run("back");
        out = run("back");
        // After ack the cargo leaves the open list that the back navigation returns to.
        has(out, "== ListCargosActivity");
        assertFalse(out.contains("Muebles"));
    }

    @Test
    public void job09_drawAndSaveTheRoute() throws Exception {
        Api ana = user("client", "Ana");
        String k = cargo(ana, "Muebles", false);
        propose(shipper("Luis"), k, 1500);
        login(ana);
        // The first map visit shows the help dialog; "No volver a mostrar" stores the choice, and
        // saving with no points shows msh_puntos_vacios.
        String out = run("click btn_right_option", "item android:list 0", "item grid_proposals 0", "click btn_map",
                "dialog No volver a mostrar", "click ivSave");
        has(out, "Cómo trazar la ruta", str(R.string.msh_puntos_vacios));
        assertFalse(PreferenceUtil.getShowMapHelpt(ctx));
        // Two taps set start and finish, and dragging the Fin marker replaces the tapped finish
        // with 6.3, -75.6.
        out = run("dialog Aceptar", "menu action_route", "maptap 4.7 -74.07", "maptap 6.2 -75.5", "drag Fin 6.3 -75.6",
                "click ivSearch", "type editDireccionOrigen Calle 1, Bogotá", "type editDireccionDestino Calle 2, Medellín",
                "click ivSave");
        has(out, "marker \"Fin\" at 6.30000,-75.60000", "to 6.30000,-75.60000", "toast: La ruta ha sido guardada exitosamente");
        JsonObject saved = cargoOnServer(ana, k);
        // Points are saved as [lng, lat]: the tap at 4.7, -74.07 gives [-74.07,4.7] and the
        // dragged finish gives [-75.6,6.3].
        assertEquals("[-74.07,4.7]", saved.get("pointStart").toString());
        assertEquals("[-75.6,6.3]", saved.get("pointFinish").toString());
        run("back");
        assertTop(DetailsCargoProposalActivity.class);
        // The origin address typed in the search form becomes the start shown on the details
        // screen.
        assertEquals("Calle 1, Bogotá", text("txt_start_value"));
    }
}
