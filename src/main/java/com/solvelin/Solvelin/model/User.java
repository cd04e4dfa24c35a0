/*
 * Holds the signed-in user's token, credentials and profile, and persists it as one JSON string in
 * SharedPreferences. write serializes the whole object with NetworkRequest's mapper under the key
 * "user", and read parses it back into a User.
 */
package com.solvelin.Solvelin.model;

import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.util.StringUtil;

public class User {
	private static final String TAG = User.class.getName();

	public static enum Sex {
		UNKNOWN(0),
		MALE(1),
		FEMALE(2);
		
		private int value;
		private Sex(int value) {
			this.value = value;
		}
	}
	
	private String token;
	private String name;
	private String password;
	@SerializedName("isFacebook")
	private boolean isFacebook;
	@SerializedName("tokenExpires")
	private long tokenExpires;

	/**
	 * Gson builds User through its no-arg constructor, so a stored JSON without favoriteTeam keeps
	 * Long.MIN_VALUE after read.
	 */
	@SerializedName("favoriteTeam")
	private long favoriteTeam = Long.MIN_VALUE;
	private String hometown;
	private Sex sex = Sex.UNKNOWN;
	@SerializedName("yearOfBirth")
	private int yearOfBirth = -1;

	public boolean isFacebook() {
		return isFacebook;
	}

	public void setFacebook(boolean facebook) {
		isFacebook = facebook;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * clear() wipes every key in these preferences, not only "user"; passing null therefore leaves
	 * them empty, which read reports as null. commit writes synchronously.
	 */
	public static void write(SharedPreferences sp, User user) {
		SharedPreferences.Editor e = sp.edit();
		e.clear();

		if (user != null) {
			e.putString("user", NetworkRequest.getMapper().toJson(user));
		}

		e.commit();
	}

	/**
	 * A missing or empty "user" entry gives null instead of a parse attempt.
	 */
	public static User read(SharedPreferences sp) {
		String user = sp.getString("user", "");

		return !StringUtil.isEmpty(user) ? NetworkRequest.getMapper().fromJson(user, User.class) : null;
	}
	
	/**
	 * Checks only for a non-null token; tokenExpires is not consulted.
	 */
	public boolean hasToken() {
		return this.token != null;
	}

	public void setTokenExpires(long tokenExpires) {
		this.tokenExpires = tokenExpires;
	}

	public long getTokenExpires() {
		return tokenExpires;
	}

	public long getFavoriteTeam() {
		return favoriteTeam;
	}

	public void setFavoriteTeam(long teamId) {
		this.favoriteTeam = teamId;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public String getHometown() {
		return this.hometown;
	}

	public void setSex(Sex sex) {
		this.sex = sex;
	}

	public Sex getSex() {
		return this.sex;
	}

	/**
	 * Years below 1900 are rejected: 1899 returns false and leaves the old value, 1985 is stored
	 * and returns true.
	 */
	public boolean setYearOfBirth(int year) {
		if (year >= 1900) {
			this.yearOfBirth = year;
		}
		return year >= 1900;
	}

	public int getYearOfBirth() {
		return this.yearOfBirth;
	}
}
