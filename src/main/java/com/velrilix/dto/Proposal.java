package com.velrilix.dto;

import java.io.Serializable;

/**
 * A shipper's price for a cargo.
 */
public class Proposal implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private double price;
	private Shipper shipper;
	private Cargo cargo;

	/**
	 * The price as the proposal grid shows it, truncated: 1500.75 gives "$1500 Ton".
	 */
	public String getStringPrice() {
		return "$".concat(String.valueOf((int) price).concat(" Ton"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Shipper getShipper() {
		return shipper;
	}

	public void setShipper(Shipper shipper) {
		this.shipper = shipper;
	}

	public Cargo getCargo() {
		return cargo;
	}

	public void setCargo(Cargo cargo) {
		this.cargo = cargo;
	}
}
