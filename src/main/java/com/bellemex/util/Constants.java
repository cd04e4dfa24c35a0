/*
 * Holds fixed version and mode strings plus the API level numbers of three Android releases.
 */
package com.bellemex.util;

public class Constants {

	public static final String VERSION = "3.4.1.12";
	
	public static final String MODE = "0";

    public static final int ECLAIR = 5;
    public static final int FROYO = 8;
    public static final int HONEYCOMB = 11;
}
