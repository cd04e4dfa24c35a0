/*
 * Gives any implementing model, such as TeamSeason, one getter for its update time.
 */
package com.solvelin.Solvelin.model;

public interface Updateable {
	long getUpdatedAt();
}
