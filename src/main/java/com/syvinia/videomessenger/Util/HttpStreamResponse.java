/*
 * Pairs an HTTP status code with a response body stream; -1 and null mean neither has been set.
 */
package com.syvinia.videomessenger.Util;

import java.io.InputStream;

public class HttpStreamResponse {
	public int responseCode = -1;
	public InputStream inputStream = null;
}
