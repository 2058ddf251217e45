/*
 * Checks network reachability by opening a TCP connection to a host and port read from system
 * properties, blocking for up to ten seconds. isReachable returns true only if the connect
 * succeeds; isNotReachable negates it, making a fresh attempt on each call.
 */
package com.syvinia.videomessenger.Util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class Reachability {
	public static boolean isReachable()
    {
        boolean val = false;

        try
        {
            // The port defaults to 80 when the property is missing or not an integer.
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("videomessenger.reachability.host", "messenger-host.example"), Integer.getInteger("videomessenger.reachability.port", 80));
            Socket sock = new Socket();
            int timeoutMS = 10000;   // 10 seconds
            sock.connect(sockaddr, timeoutMS);
            val = true;
            sock.close();
        }

        catch(SocketTimeoutException ex)
        {
            val = false;
        }

        catch(Exception ex)
        {
            // Any other failure, including one thrown by close after a successful connect, also
            // yields false.
            val = false;
        }
        
        return val;
    }
	
	public static boolean isNotReachable() {
		return !isReachable();
	}
}
