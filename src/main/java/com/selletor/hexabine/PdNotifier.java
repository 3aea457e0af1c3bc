/*
 * Command-line client that connects to port 1098 on localhost, writes the word shutdown and exits.
 * writeChars sends each character as two bytes, high byte first. The exit status tells failures
 * apart: 1 unknown host, 2 connection refused, 3 no route, 4 any other I/O error.
 */
package com.selletor.hexabine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

public class PdNotifier {
    private static int port = 1098;
    private static String hostname = "localhost";
    private static String command = "shutdown";

    public static void main(String args[]) {
	try {
	    Socket s = new Socket(hostname, port);
	    DataOutputStream out = new DataOutputStream(s.getOutputStream());
	    out.writeChars(command);
	    out.close();
	    s.close();
	} catch (UnknownHostException e) {
	    e.printStackTrace();
	    System.exit(1);
	} catch (ConnectException e) {
	    e.printStackTrace();
	    System.exit(2);
	} catch (NoRouteToHostException e) {
	    e.printStackTrace();
	    System.exit(3);
	} catch (IOException e) {
	    e.printStackTrace();
	    System.exit(4);
	}
    }
}
