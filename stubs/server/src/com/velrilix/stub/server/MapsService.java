// Stand-in for Google's Maps web services (Places autocomplete and details, Directions in XML), served by StubServer under /maps/api.
package com.velrilix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers in Google's documented forms, computed from the request: places come from a small city
 * list (cities.txt); a route is a few steps along a gently bent line between the two points, each
 * step with its encoded polyline.
 */
final class MapsService {

    static final class Place {
        final String id, description;
        final double lat, lng;

        Place(String id, String description, double lat, double lng) {
            this.id = id;
            this.description = description;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final int STEPS = 4, POINTS_PER_STEP = 5;

    private MapsService() {
    }

    static StubServer.Reply answer(List<String> path, Map<String, String> query, List<Place> places) {
        String p = String.join("/", path);
        if (p.equals("place/autocomplete/json")) {
            return autocomplete(query.get("input"), places);
        }
        if (p.equals("place/details/json")) {
            String ref = query.containsKey("reference") ? query.get("reference")
                    : query.containsKey("placeid") ? query.get("placeid") : query.get("place_id");
            return details(ref, places);
        }
        if (p.equals("directions/xml")) {
            return directions(query, places);
        }
        return StubServer.Reply.json(404, StubServer.obj("status", "INVALID_REQUEST",
                "error_message", "Servicio desconocido: " + p));
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    private static StubServer.Reply autocomplete(String input, List<Place> places) {
        if (input == null || input.trim().isEmpty()) {
            return StubServer.Reply.json(200, status("INVALID_REQUEST"));
        }
        String wanted = plain(input);
        JsonArray predictions = new JsonArray();
        for (Place place : places) {
            // Matches an accent-free, lower-case substring of the description, and searches only
            // the given list, whereas Google's Places autocomplete searches its whole place
            // database.
            int at = plain(place.description).indexOf(wanted);
            if (at >= 0 && predictions.size() < 5) {
                JsonObject prediction = StubServer.obj("description", place.description,
                        "place_id", place.id, "reference", place.id);
                JsonArray matched = new JsonArray();
                matched.add(StubServer.obj("offset", at, "length", wanted.length()));
                prediction.add("matched_substrings", matched);
                JsonArray types = new JsonArray();
                types.add("locality");
                types.add("political");
                types.add("geocode");
                prediction.add("types", types);
                predictions.add(prediction);
            }
        }
        JsonObject o = status(predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        o.add("predictions", predictions);
        return StubServer.Reply.json(200, o);
    }

    private static StubServer.Reply details(String reference, List<Place> places) {
        if (reference == null || reference.isEmpty()) {
            return StubServer.Reply.json(200, status("INVALID_REQUEST"));
        }
        for (Place place : places) {
            if (place.id.equals(reference)) {
                // The name is the description up to its first comma. Google's details result has
                // more fields, such as address components and types, which this stub does not
                // give.
                JsonObject result = StubServer.obj("name", place.description.split(",")[0],
                        "formatted_address", place.description, "place_id", place.id, "reference", place.id,
                        "geometry", StubServer.obj("location", StubServer.obj("lat", place.lat, "lng", place.lng)));
                JsonObject o = status("OK");
                o.add("result", result);
                return StubServer.Reply.json(200, o);
            }
        }
        return StubServer.Reply.json(200, status("NOT_FOUND"));
    }

    private static JsonObject status(String status) {
        return StubServer.obj("status", status);
    }

    // ---------------------------------------------------------------- directions

    /** "lat,lng", or the name of a place of the list; null when neither. */
    private static double[] location(String text, List<Place> places) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length == 2) {
            try {
                double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
                if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                    return new double[]{lat, lng};
                }
            } catch (NumberFormatException notNumbers) {
                // maybe a place name
            }
        }
        // Any other text must be a prefix of a listed place's description. Google geocodes any
        // address, so an origin outside the list gives NOT_FOUND here.
        for (Place place : places) {
            if (plain(place.description).startsWith(plain(text))) {
                return new double[]{place.lat, place.lng};
            }
        }
        return null;
    }

    private static StubServer.Reply directions(Map<String, String> query, List<Place> places) {
        // Only mode, origin and destination are read. Google's parameters such as waypoints,
        // alternatives and avoid are ignored, and each mode gets a fixed speed (60, 5, 15 or 40
        // km/h).
        String mode = query.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        double speed;   // metres a second
        switch (mode) {
            case "driving": speed = 60 / 3.6; break;
            case "walking": speed = 5 / 3.6; break;
            case "bicycling": speed = 15 / 3.6; break;
            // Transit is just a straight line at 40 km/h here. Its steps carry none of the transit
            // details, such as lines or stops, that Google's transit routes give.
            case "transit": speed = 40 / 3.6; break;
            default: speed = 0;
        }
        if (!query.containsKey("origin") || !query.containsKey("destination") || speed == 0) {
            return xml("<status>INVALID_REQUEST</status>\n");
        }
        double[] from = location(query.get("origin"), places), to = location(query.get("destination"), places);
        if (from == null || to == null) {
            return xml("<status>NOT_FOUND</status>\n");
        }
        // points along the line, bent sideways by up to 6% of its length, rounded as the polyline keeps them
        int count = STEPS * POINTS_PER_STEP;
        double[][] points = new double[count + 1][];
        double dLat = to[0] - from[0], dLng = to[1] - from[1];
        for (int i = 0; i <= count; i++) {
            // The route is this bent line rather than a road network. For example, from (0,0) to
            // (1,0) at t = 0.5, bend is 0.06 and the point is (0.5, 0.06).
            double t = (double) i / count, bend = 0.06 * Math.sin(Math.PI * t);
            points[i] = new double[]{round5(from[0] + dLat * t - dLng * bend), round5(from[1] + dLng * t + dLat * bend)};
        }
        String travelMode = mode.toUpperCase(Locale.ROOT);
        StringBuilder steps = new StringBuilder();
        double totalDistance = 0, totalTime = 0;
        for (int s = 0; s < STEPS; s++) {
            int a = s * POINTS_PER_STEP, b = a + POINTS_PER_STEP;
            double distance = 0;
            List<double[]> line = new ArrayList<>();
            for (int i = a; i <= b; i++) {
                line.add(points[i]);
                if (i > a) {
                    distance += metres(points[i - 1], points[i]);
                }
            }
            double time = distance / speed;
            totalDistance += distance;
            totalTime += time;
            String heading = heading(points[a], points[b]);
            // Instructions are always these Spanish phrases built from a compass heading, whatever
            // language is asked for. Google writes street-level instructions in the requested
            // language.
            String instruction = s == 0 ? "Dirígete hacia el <b>" + heading + "</b>"
                    : s == STEPS - 1 ? "Continúa hacia el <b>" + heading + "</b> hasta el destino"
                    : "Continúa hacia el <b>" + heading + "</b>";
            steps.append("   <step>\n    <travel_mode>").append(travelMode).append("</travel_mode>\n")
                    .append(loc("start_location", points[a], "    "))
                    .append(loc("end_location", points[b], "    "))
                    .append("    <polyline>\n     <points>").append(escape(encode(line))).append("</points>\n    </polyline>\n")
                    .append(amount("duration", time, timeText(time), "    "))
                    .append("    <html_instructions>").append(escape(instruction)).append("</html_instructions>\n")
                    .append(amount("distance", distance, distanceText(distance), "    "))
                    .append("   </step>\n");
        }
        List<double[]> all = new ArrayList<>();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] point : points) {
            all.add(point);
            minLat = Math.min(minLat, point[0]);
            maxLat = Math.max(maxLat, point[0]);
            minLng = Math.min(minLng, point[1]);
            maxLng = Math.max(maxLng, point[1]);
        }
        String body = "<status>OK</status>\n <route>\n  <summary>Ruta " + escape(name(from, places)) + " - "
                + escape(name(to, places)) + "</summary>\n  <leg>\n" + steps
                + amount("duration", totalTime, timeText(totalTime), "   ")
                + amount("distance", totalDistance, distanceText(totalDistance), "   ")
                + loc("start_location", points[0], "   ") + loc("end_location", points[count], "   ")
                + "   <start_address>" + escape(name(from, places)) + "</start_address>\n"
                + "   <end_address>" + escape(name(to, places)) + "</end_address>\n  </leg>\n"
                + "  <copyrights>Datos de mapa: servidor de prueba</copyrights>\n"
                + "  <overview_polyline>\n   <points>" + escape(encode(all)) + "</points>\n  </overview_polyline>\n"
                + "  <bounds>\n" + loc("southwest", new double[]{minLat, minLng}, "   ")
                + loc("northeast", new double[]{maxLat, maxLng}, "   ") + "  </bounds>\n </route>\n";
        return xml(body);
    }

    private static StubServer.Reply xml(String inner) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n " + inner + "</DirectionsResponse>\n";
        return new StubServer.Reply(200, "application/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The place of the list at that point, else the coordinates. */
    private static String name(double[] point, List<Place> places) {
        for (Place place : places) {
            if (Math.abs(place.lat - point[0]) < 0.01 && Math.abs(place.lng - point[1]) < 0.01) {
                return place.description;
            }
        }
        return String.format(Locale.ROOT, "%.5f,%.5f", point[0], point[1]);
    }

    private static String loc(String tag, double[] point, String indent) {
        return String.format(Locale.ROOT, "%s<%s>\n%s <lat>%.7f</lat>\n%s <lng>%.7f</lng>\n%s</%s>\n",
                indent, tag, indent, point[0], indent, point[1], indent, tag);
    }

    private static String amount(String tag, double value, String text, String indent) {
        return indent + "<" + tag + ">\n" + indent + " <value>" + Math.round(value) + "</value>\n"
                + indent + " <text>" + escape(text) + "</text>\n" + indent + "</" + tag + ">\n";
    }

    private static String timeText(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        return minutes < 60 ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    private static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m"
                : String.format(Locale.ROOT, "%.1f km", metres / 1000).replace('.', ',');
    }

    private static String heading(double[] a, double[] b) {
        double angle = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
        String[] names = {"norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste"};
        return names[Math.floorMod(Math.round(angle / 45), 8)];
    }

    private static double metres(double[] a, double[] b) {
        double r = 6371000, dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double round5(double v) {
        return Math.round(v * 1e5) / 1e5;
    }

    /** Google's encoded polyline algorithm (precision 1e5). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
