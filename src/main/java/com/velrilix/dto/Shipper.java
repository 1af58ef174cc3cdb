/*
 * Extends User with a carrier's data: the vehicle types it accepts, its address and phone, its
 * vehicle details and two lists of references. getType marks it as a shipper, and
 * getVehiclesTypesString turns the vehicle-type list into one display line.
 */
package com.velrilix.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A user who carries cargos: vehicle, address and references.
 */
public class Shipper extends User {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so getVehiclesTypesString returns "" for a new shipper; setVehicleTypes must
	 * not pass null, or the join loop throws.
	 */
	private List<VehicleType> vehicleTypes = new ArrayList<VehicleType>();
	private String direccion;
	private String phone;
	private String tipoCarroceria;
	private String placa;
	private String marca;
	private String modelo;
	private String color;
	/**
	 * Defaults to false until set.
	 */
	private boolean satelite;
	private String nroCedula;
	/**
	 * Both reference lists start empty, and their getters return the live lists, so callers may
	 * add to them in place.
	 */
	private List<Reference> comercialReferences = new ArrayList<Reference>();
	private List<Reference> personalReferences = new ArrayList<Reference>();

	@Override
	public String getType() {
		// GcmBroadcastReceiver compares the stored user type with this same literal to pick the
		// shipper branch.
		return "shipper";
	}

	/**
	 * The descriptions of the vehicle types, joined by ", ".
	 */
	public String getVehiclesTypesString() {
		StringBuilder types = new StringBuilder();
		for (VehicleType vehicleType : vehicleTypes) {
			// The separator goes before every item but the first. For example, "Truck" then "Van"
			// gives "Truck, Van", while one item gives just its description.
			if (types.length() > 0) {
				types.append(", ");
			}
			// StringBuilder writes a null description as the text "null".
			types.append(vehicleType.getDescription());
		}
		return types.toString();
	}

	public List<VehicleType> getVehicleTypes() {
		return vehicleTypes;
	}

	public void setVehicleTypes(List<VehicleType> vehicleTypes) {
		this.vehicleTypes = vehicleTypes;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTipoCarroceria() {
		return tipoCarroceria;
	}

	public void setTipoCarroceria(String tipoCarroceria) {
		this.tipoCarroceria = tipoCarroceria;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public String getMarca() {
		return marca;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isSatelite() {
		return satelite;
	}

	public void setSatelite(boolean satelite) {
		this.satelite = satelite;
	}

	public String getNroCedula() {
		return nroCedula;
	}

	public void setNroCedula(String nroCedula) {
		this.nroCedula = nroCedula;
	}

	public List<Reference> getComercialReferences() {
		return comercialReferences;
	}

	public void setComercialReferences(List<Reference> comercialReferences) {
		this.comercialReferences = comercialReferences;
	}

	public List<Reference> getPersonalReferences() {
		return personalReferences;
	}

	public void setPersonalReferences(List<Reference> personalReferences) {
		this.personalReferences = personalReferences;
	}
}
