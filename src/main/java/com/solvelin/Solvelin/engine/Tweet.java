/*
 * Holds one tweet for display. The text and creation date are stored as given, while the author
 * name and profile image URL are read from the twitter4j User each time they are asked for.
 */
package com.solvelin.Solvelin.engine;

import java.util.Date;

import twitter4j.User;

public class Tweet {
	private User user;

	private Date createdAt;

	private CharSequence mtext;
	public Tweet(User user, String text, Date createdAt) {
		super();
		this.user = user;
		this.mtext = text;
		this.createdAt = createdAt;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * Reads through the stored User, so a Tweet built with a null user throws here.
	 */
	public CharSequence getFromUser()  {
		return user.getName();
	}

	public String getProfileImageUrl() {
		return user.getProfileImageURL();
	}

	public CharSequence getText() {
		return mtext;
	}
}
