/*
 * Checks CargoState under Robolectric. getStateCargo turns a server state string into a stage
 * depending on the stored user type, mapState gives a label per stage, and getColorState gives a
 * colour resource per label. The stage helper builds a bare Cargo with only its state set, so each
 * result depends only on that string and on the preference written through ctx.
 */
package com.velrilix.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CargoStateTest {

    /**
     * This is Robolectric's application, and the PreferenceUtil writes go through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private int stage(String state) {
        Cargo cargo = new Cargo();
        cargo.setState(state);
        return CargoState.getStateCargo(cargo, ctx);
    }

    @Test
    public void shipperSeesShipperStages() {
        // With type "shipper", "open" gives CONFIRMED_SIDE_SHIPER, the same stage as "confirmed".
        PreferenceUtil.setTypeUser("shipper", ctx);
        assertEquals(CargoState.CONFIRMED_SIDE_SHIPER, stage("confirmed"));
        assertEquals(CargoState.START_SIDE_SHIPER, stage("started"));
        assertEquals(CargoState.DELIVERED_SIDE_SHIPER, stage("delivered"));
        assertEquals(CargoState.ACK_SHIPER_CLIENT, stage("ack"));
        assertEquals(CargoState.CONFIRMED_SIDE_SHIPER, stage("open"));
    }

    @Test
    public void clientSeesClientStagesAlsoWithNoStoredType() {
        // Before any type is stored, the client stages come back. The same checks are repeated
        // after storing "client" to show nothing changes.
        assertEquals(CargoState.OPEN_PROPOSAL_SIDE_CLIENT, stage("open"));
        assertEquals(CargoState.CONFIRMED_SIDE_CLIENT, stage("confirmed"));
        PreferenceUtil.setTypeUser("client", ctx);
        assertEquals(CargoState.OPEN_PROPOSAL_SIDE_CLIENT, stage("open"));
        assertEquals(CargoState.CONFIRMED_SIDE_CLIENT, stage("confirmed"));
        assertEquals(CargoState.START_SIDE_CLIENT, stage("started"));
        assertEquals(CargoState.DELIVERED_SIDE_CLIENT, stage("delivered"));
        // "ack" gives the same ACK_SHIPER_CLIENT stage for both sides.
        assertEquals(CargoState.ACK_SHIPER_CLIENT, stage("ack"));
    }

    @Test
    public void labelsAndColoursTellStagesApart() {
        // The open proposal stage and the number 3 both give the empty label, and the empty label
        // maps to black.
        assertEquals("", CargoState.mapState(CargoState.OPEN_PROPOSAL_SIDE_CLIENT));
        assertEquals("", CargoState.mapState(3));
        assertEquals("Confirmado", CargoState.mapState(CargoState.CONFIRMED_SIDE_CLIENT));
        assertEquals("Confirmado", CargoState.mapState(CargoState.CONFIRMED_SIDE_SHIPER));
        // All four started and delivered stages share "En proceso", and so share one colour.
        for (int s : new int[]{CargoState.START_SIDE_CLIENT, CargoState.START_SIDE_SHIPER,
                CargoState.DELIVERED_SIDE_CLIENT, CargoState.DELIVERED_SIDE_SHIPER}) {
            assertEquals("En proceso", CargoState.mapState(s));
        }
        assertEquals("Finalizado", CargoState.mapState(CargoState.ACK_SHIPER_CLIENT));

        int process = CargoState.getColorState(CargoState.mapState(CargoState.START_SIDE_SHIPER));
        int done = CargoState.getColorState(CargoState.mapState(CargoState.ACK_SHIPER_CLIENT));
        int confirmed = CargoState.getColorState(CargoState.mapState(CargoState.CONFIRMED_SIDE_CLIENT));
        assertEquals(R.color.in_process, process);
        assertEquals(R.color.finished, done);
        assertEquals(R.color.confirmed, confirmed);
        assertEquals(android.R.color.black, CargoState.getColorState(""));
        // The resource ids are resolved to actual colours, so the checks prove the three colours
        // differ and not just their ids.
        int a = ctx.getResources().getColor(process), b = ctx.getResources().getColor(done),
                c = ctx.getResources().getColor(confirmed);
        assertNotEquals(a, b);
        assertNotEquals(b, c);
        assertNotEquals(a, c);
    }
}
