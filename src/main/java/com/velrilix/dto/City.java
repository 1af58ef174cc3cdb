/*
 * Names a place by its description and optionally holds its coordinates, as a serializable bean
 * with accessors.
 */
package com.velrilix.dto;

import java.io.Serializable;

/**
 * A place by its description; latitude and longitude stay null until known.
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * Boxed Double so null can mean unknown; callers must check for null before unboxing into a
	 * double.
	 */
	private Double latitude;
	private Double longitude;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
