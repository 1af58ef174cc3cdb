package com.velrilix.view.map;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A route from the Directions web service in its XML form
 * (DirectionsResponse/route/leg/step, each step with start_location, polyline/points and
 * end_location).
 */
public class GMapV2GetRouteDirection {

	/**
	 * The Directions answer for a route from start to end; mode is the travel mode ("driving").
	 * Null when the service cannot be reached or its answer is not XML.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		try {
			String url = MapsWebService.baseUrl() + "/directions/xml?origin="
					+ start.latitude + "," + start.longitude + "&destination="
					+ end.latitude + "," + end.longitude
					+ "&sensor=false&units=metric&mode=" + MapsWebService.encode(mode);
			String xml = MapsWebService.get(url);
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The route's points in order: for each step its start, the points of its encoded polyline
	 * and its end. Empty when there is no document or no step.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		if (doc == null) {
			return points;
		}
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(child(step, "start_location")));
			points.addAll(decodePoly(child(child(step, "polyline"), "points").getTextContent()));
			points.add(location(child(step, "end_location")));
		}
		return points;
	}

	/** The first child element of parent named name. */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("No <" + name + "> in <" + parent.getNodeName() + ">");
	}

	private static LatLng location(Element location) {
		return new LatLng(Double.parseDouble(child(location, "lat").getTextContent().trim()),
				Double.parseDouble(child(location, "lng").getTextContent().trim()));
	}

	/**
	 * Google's encoded polyline algorithm: each value is a signed delta from the previous point, in
	 * units of 1e-5 degrees, zig-zag encoded and written in 5-bit chunks (low first), each chunk
	 * plus 63 as one character, 0x20 set on every chunk but the last.
	 */
	private static ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		encoded = encoded.trim();
		int index = 0;
		int length = encoded.length();
		int lat = 0;
		int lng = 0;
		while (index < length) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b;
				int shift = 0;
				int result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
