/*
 * Checked exception for an ad that cannot be loaded, made with or without a message;
 * SimpleAd.handle declares it.
 */
package com.bellemex.widget;

/**
 * This Exception is thrown by {@link Ad} when an ad cannot be loaded.
 */
public class NoAdException extends Exception{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new no ad exception.
	 */
	public NoAdException(){
		super();
	}
		
	/**
	 * Instantiates a new no ad exception.
	 *
	 * @param message the message
	 */
	public NoAdException(String message){
		super(message);
	}
}
