/*
 * Checked exception that carries only a message string, passed on to Exception.
 */
package com.syvinia.videomessenger.Util;

public class NewVersionRequiredException extends Exception {
	public NewVersionRequiredException(String error){
		super(error);
	}
	
}
