/*
 * Plain holder of the server-issued key and password and the profile fields. fromJSON builds it
 * from a server answer, and location-sharing calls send its key and password as Basic credentials.
 */
package com.valrorio.meridian.locationsharing;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The location-sharing user of this device: key and password given by the server, name and photo.
 */
public class User implements Serializable {

	private String key;
	private String password;
	private String fullName;
	private String photoURL;

	public User() {
	}

	static User fromJSON(JSONObject json) {
		User user = new User();
		user.key = json.optString("key", null);
		// isNull is tested first because optString turns a JSON null into the text "null". With
		// the test, a null field becomes Java null; the key on the line above has no such test.
		user.password = json.isNull("password") ? null : json.optString("password", null);
		user.fullName = json.isNull("full_name") ? null : json.optString("full_name", null);
		user.photoURL = json.isNull("photo_url") ? null : json.optString("photo_url", null);
		return user;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}
}
