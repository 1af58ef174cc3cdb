/*
 * Tests PreferenceUtil's per-user badge counters, its per-item news flags, and its map and session
 * defaults. Counters and flags are read after switching the logged user id, to show that each
 * user's values are stored apart and restored on switching back.
 */
package com.velrilix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** counts as cargos shipper, proposals shipper, cargos client */
    private int[] counts() {
        // Always in the order cargos shipper, proposals shipper, cargos client, which assertCounts
        // relies on.
        return new int[]{PreferenceUtil.getCargosShipperNotification(ctx),
                PreferenceUtil.getProposalsShipperNotification(ctx),
                PreferenceUtil.getCargosClientNotification(ctx)};
    }

    private void assertCounts(int cargosShipper, int proposalsShipper, int cargosClient) {
        // Strips brackets and spaces from Arrays.toString to compare against "a,b,c", so a failure
        // shows all three counters at once.
        assertEquals(cargosShipper + "," + proposalsShipper + "," + cargosClient,
                java.util.Arrays.toString(counts()).replaceAll("[\\[\\] ]", ""));
    }

    @Test
    public void badgeCountersArePerCounterAndPerUserAndNeverNegative() {
        // The counters belong to whichever user id is set here, and a new user starts at zero.
        PreferenceUtil.setUserLoggedId("s1", ctx);
        assertCounts(0, 0, 0);
        PreferenceUtil.addCargosShipperNotification(ctx);
        PreferenceUtil.addCargosShipperNotification(ctx);
        PreferenceUtil.addCargosShipperNotification(ctx);
        PreferenceUtil.addProposalsShipperNotification(ctx);
        PreferenceUtil.addProposalsShipperNotification(ctx);
        PreferenceUtil.addCargosClientNotification(ctx);
        assertCounts(3, 2, 1);
        PreferenceUtil.lessCargosShipperNotification(ctx);
        PreferenceUtil.lessProposalsShipperNotification(ctx);
        PreferenceUtil.lessCargosClientNotification(ctx);
        // A second decrement at zero leaves the counter at 0, so the expected value is 0 and not
        // -1.
        PreferenceUtil.lessCargosClientNotification(ctx);
        assertCounts(2, 1, 0);

        PreferenceUtil.setUserLoggedId("c1", ctx);
        // A different user sees zeros. The values for s1 are kept and come back at the next
        // switch.
        assertCounts(0, 0, 0);
        PreferenceUtil.addCargosClientNotification(ctx);
        PreferenceUtil.setUserLoggedId("s1", ctx);
        assertCounts(2, 1, 0);
        PreferenceUtil.clearCargosShipperNotification(ctx);
        assertCounts(0, 1, 0);
        PreferenceUtil.clearProposalsShipperNotification(ctx);
        // Decrementing after a clear stays at 0.
        PreferenceUtil.lessProposalsShipperNotification(ctx);
        assertCounts(0, 0, 0);
        PreferenceUtil.setUserLoggedId("c1", ctx);
        // The increment made while c1 was logged in is still there.
        assertCounts(0, 0, 1);
        PreferenceUtil.clearCargosClientNotification(ctx);
        assertCounts(0, 0, 0);
    }

    @Test
    public void newsFlagsArePerItemKindAndUser() {
        PreferenceUtil.setUserLoggedId("u1", ctx);
        // Each flag is keyed by item kind, item id and the logged user.
        PreferenceUtil.setCargoShipperNotification(ctx, "k1", true);
        PreferenceUtil.setProposalShipperNotification(ctx, "p1", true);
        PreferenceUtil.setCargoClientNotification(ctx, "k2", true);
        PreferenceUtil.setProposalClientNotification(ctx, "p2", true);
        assertTrue(PreferenceUtil.isCargoShipperNotification(ctx, "k1"));
        assertTrue(PreferenceUtil.isProposalShipperNotification(ctx, "p1"));
        assertTrue(PreferenceUtil.isCargoClientNotification(ctx, "k2"));
        assertTrue(PreferenceUtil.isProposalClientNotification(ctx, "p2"));
        // The same id under a different kind is not set.
        assertFalse(PreferenceUtil.isCargoShipperNotification(ctx, "k2"));
        assertFalse(PreferenceUtil.isCargoClientNotification(ctx, "k1"));
        assertFalse(PreferenceUtil.isProposalShipperNotification(ctx, "p2"));
        assertFalse(PreferenceUtil.isProposalClientNotification(ctx, "p1"));

        PreferenceUtil.setUserLoggedId("u2", ctx);
        // Flags set for u1 are invisible to u2.
        assertFalse(PreferenceUtil.isCargoShipperNotification(ctx, "k1"));
        assertFalse(PreferenceUtil.isProposalClientNotification(ctx, "p2"));
        PreferenceUtil.setUserLoggedId("u1", ctx);
        PreferenceUtil.setCargoShipperNotification(ctx, "k1", false);
        assertFalse(PreferenceUtil.isCargoShipperNotification(ctx, "k1"));
        // Clearing one flag leaves the others unchanged.
        assertTrue(PreferenceUtil.isProposalShipperNotification(ctx, "p1"));
    }

    @Test
    public void mapFlagsAndSessionDefaults() {
        // Defaults before any write: both map flags are true, the user type is "client", and the
        // id and cookie are empty strings.
        assertTrue(PreferenceUtil.getShowMapHelpt(ctx));
        assertTrue(PreferenceUtil.isEditedMap(ctx));
        assertEquals("client", PreferenceUtil.getTypeUser(ctx));
        assertEquals("", PreferenceUtil.getUserIdLogged(ctx));
        assertEquals("", PreferenceUtil.getCookieStore(ctx));
        PreferenceUtil.setShowMapHelp(false, ctx);
        assertFalse(PreferenceUtil.getShowMapHelpt(ctx));
        // The two map flags are stored independently: changing one leaves the other as it was.
        assertTrue(PreferenceUtil.isEditedMap(ctx));
        PreferenceUtil.setEditedMap(false, ctx);
        assertFalse(PreferenceUtil.isEditedMap(ctx));
        assertFalse(PreferenceUtil.getShowMapHelpt(ctx));
        PreferenceUtil.setShowMapHelp(true, ctx);
        assertTrue(PreferenceUtil.getShowMapHelpt(ctx));
    }
}
