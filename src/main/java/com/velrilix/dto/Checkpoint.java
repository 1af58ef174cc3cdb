/*
 * Holds one reported position as a serializable bean: a latitude, a longitude and the moment it
 * was created, each with a getter and a setter.
 */
package com.velrilix.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A position the shipper sent during the trip, with its time.
 */
public class Checkpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive doubles default to 0.0, so an unset coordinate reads as zero, not as missing.
	 */
	private double latitude;
	private double longitude;
	private Date createdAt;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
