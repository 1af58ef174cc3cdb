/*
 * Checks that GMapV2GetRouteDirection.getDirection turns a parsed Directions XML document into one
 * flat list of LatLng. For each step, in document order, the list holds the step's start location,
 * then the points of its encoded polyline, then its end location. A null document must give an
 * empty list.
 */
package com.velrilix.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class GMapV2GetRouteDirectionTest {

    /**
     * Builds one step element. start and end take ready lat/lng child markup, and points takes the
     * encoded polyline text as is.
     */
    private static String step(String start, String points, String end) {
        return "<step><travel_mode>DRIVING</travel_mode><start_location>" + start + "</start_location>"
                + "<polyline><points>" + points + "</points></polyline>"
                + "<end_location>" + end + "</end_location></step>";
    }

    private static void assertPoint(double lat, double lng, LatLng p) {
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lng, p.longitude, 1e-9);
    }

    @Test
    public void stepsGiveTheirEndsAndDecodedPolylinesInOrder() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg>"
                + step("<lat>38.5</lat><lng>-120.2</lng>", "_p~iF~ps|U_ulLnnqC_mqNvxq`@",
                        "<lat>43.252</lat><lng>-126.453</lng>")
                + step("<lat>43.252</lat><lng>-126.453</lng>", "\n  _p~iF~ps|U\n",
                        "<lat>38.5</lat><lng>-120.2</lng>")
                + "</leg></route></DirectionsResponse>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        List<LatLng> points = new GMapV2GetRouteDirection().getDirection(doc);
        // Eight comes from the first step's start, three polyline points and end (5), plus the
        // second step's start, one polyline point and end (3).
        assertEquals(8, points.size());
        assertPoint(38.5, -120.2, points.get(0));
        // The first polyline point equals the step start, and later joints repeat too (3 to 5, 6
        // to 7), so the expected list keeps duplicates rather than merging them.
        assertPoint(38.5, -120.2, points.get(1));
        assertPoint(40.7, -120.95, points.get(2));
        assertPoint(43.252, -126.453, points.get(3));
        assertPoint(43.252, -126.453, points.get(4));
        assertPoint(43.252, -126.453, points.get(5));
        assertPoint(38.5, -120.2, points.get(6));
        assertPoint(38.5, -120.2, points.get(7));
        // A null document must not throw; it must return an empty list.
        assertTrue(new GMapV2GetRouteDirection().getDirection(null).isEmpty());
    }
}
