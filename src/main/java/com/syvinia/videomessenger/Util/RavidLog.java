/*
 * Offers debug, verbose and error log calls, each with an optional Throwable; every body is empty,
 * so the calls have no effect.
 */
package com.syvinia.videomessenger.Util;

public class RavidLog {

	public static void d(String logStatement) {
	}
	
	public static void d(String logStatement,Throwable tr) {
	}

	
	public static void v(String logStatement) {
	}

	public static void v(String logStatement,Throwable tr) {
	}

		
	public static void e(String logStatement) {
	}
	public static void e(String logStatement, Throwable tr) {
	}
}
