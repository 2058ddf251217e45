/*
 * Checked exception that carries only a message about the required verification.
 */
package com.syvinia.videomessenger.Util;

public class VerificationRequiredException extends Exception {
	
	public VerificationRequiredException(String msg){
		super(msg);
	}
}
