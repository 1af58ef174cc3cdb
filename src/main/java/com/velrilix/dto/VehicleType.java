package com.velrilix.dto;

import java.io.Serializable;

/**
 * An entry of the vehicle-type catalogue. Two types are equal when their ids are; lists and
 * spinners show the description.
 */
public class VehicleType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VehicleType)) {
			return false;
		}
		return id != null && id.equals(((VehicleType) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
