/*
 * Holds one cargo request as a serializable bean: its start and end cities, cargo and vehicle
 * type, weight, delivery moment, state, selected proposal, the positions reported during the trip
 * and the client who posted it. Every field has a getter and a setter, and getDeliverAtString is
 * the only derived value.
 */
package com.velrilix.dto;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A cargo a client asks to be carried.
 */
public class Cargo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private City cityStart;
	private City cityFinish;
	private String comments;
	private String typeCargo;
	private VehicleType vehicleType;
	private float weight;
	private Date deliverAt;
	private String state;
	private String selectedProposal;
	/**
	 * Starts as an empty list so a new cargo has no checkpoints rather than null; the getter hands
	 * out this same list, so adding to it changes the cargo.
	 */
	private List<Checkpoint> checkpoints = new ArrayList<Checkpoint>();
	private Client client;

	/**
	 * The delivery date and time as the lists show it, e.g. "25/12/2016 02:30 PM"; empty when
	 * unknown.
	 */
	public String getDeliverAtString() {
		// A cargo without a delivery moment shows as an empty cell instead of making the formatter
		// fail on null.
		if (deliverAt == null) {
			return "";
		}
		// A new SimpleDateFormat is built on each call because that class is not thread-safe. hh
		// with aa gives a 12-hour clock plus a marker, and the default locale decides the marker
		// text.
		return new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.getDefault()).format(deliverAt);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public City getCityStart() {
		return cityStart;
	}

	public void setCityStart(City cityStart) {
		this.cityStart = cityStart;
	}

	public City getCityFinish() {
		return cityFinish;
	}

	public void setCityFinish(City cityFinish) {
		this.cityFinish = cityFinish;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getTypeCargo() {
		return typeCargo;
	}

	public void setTypeCargo(String typeCargo) {
		this.typeCargo = typeCargo;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public Date getDeliverAt() {
		return deliverAt;
	}

	public void setDeliverAt(Date deliverAt) {
		this.deliverAt = deliverAt;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSelectedProposal() {
		return selectedProposal;
	}

	public void setSelectedProposal(String selectedProposal) {
		this.selectedProposal = selectedProposal;
	}

	public List<Checkpoint> getCheckpoints() {
		return checkpoints;
	}

	/**
	 * Replaces the list itself, so a null passed here is what getCheckpoints returns.
	 */
	public void setCheckpoints(List<Checkpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
}
