package com.velrilix.dto;

/**
 * A user who posts cargos.
 */
public class Client extends User {

	private static final long serialVersionUID = 1L;

	@Override
	public String getType() {
		return "client";
	}
}
