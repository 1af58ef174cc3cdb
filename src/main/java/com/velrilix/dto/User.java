package com.velrilix.dto;

import java.io.Serializable;

/**
 * A user of the app, either a {@link Client} or a {@link Shipper}.
 */
public abstract class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String surname;
	private String email;
	private String password;
	private String mobile;
	private String urlPicture;

	/**
	 * "client" or "shipper", the value the server knows the kind of user by.
	 */
	public abstract String getType();

	public static boolean isShipper(User user) {
		return user instanceof Shipper;
	}

	/**
	 * Name and surname joined by a space; a missing part is left out.
	 */
	public String getNameSurname() {
		StringBuilder nameSurname = new StringBuilder();
		if (name != null) {
			nameSurname.append(name);
		}
		if (surname != null) {
			if (nameSurname.length() > 0) {
				nameSurname.append(" ");
			}
			nameSurname.append(surname);
		}
		return nameSurname.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUrlPicture() {
		return urlPicture;
	}

	public void setUrlPicture(String urlPicture) {
		this.urlPicture = urlPicture;
	}
}
