/*
 * Runs a thread that listens on the local shutdown port and reads text lines from a client until
 * one starts with the word shutdown or the input ends. It then closes the sockets and calls the
 * JVMMgr's shutdown. The session is handled on the listening thread itself, so accept is not
 * called again until handle returns.
 */
package com.selletor.hexabine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class PdMgr extends Thread {
    ServerSocket sk;
    Socket s;
    JVMMgr mmgr;
    public PdMgr(JVMMgr mmgr) {
	super("tPdMgrC");
	this.mmgr = mmgr;
	// The thread starts from the constructor, so run may begin before the caller receives the
	// object.
	start();
    }
    protected static void println(OutputStream os, String s) {
	try {
	    os.write(s.getBytes());
	    os.write("\r\n".getBytes());
	} catch (IOException e) {}
    }

    public void run() {
        PNCService.setPid();

	try {
            // Binds only to the address that localhost resolves to, with a backlog of 50.
            sk = new ServerSocket(PdFiles.port, 50,
                                  InetAddress.getByName(PdFiles.hostname));
	    Socket user;
	    while ((user =sk.accept()) != null) {
		if (s == null) {
		    s = user;
		    handle();
		    continue;
		}
		try {
		    OutputStream a = user.getOutputStream();
		    a.write("GIGABINE Shutdown Manager is busy. Sorry.\r\n".getBytes());
		    user.close();
		} catch (IOException e) {
		    // User can disappear anytime. Keep listening
		}
	    }
	} catch (IOException e) {
	    System.out.println("I/O error at server socket");
	    e.printStackTrace();
	    return;
	}
    }

    private void handle() {

	InputStream in;
	OutputStream out;
	try {
	    in = s.getInputStream();
	    out = s.getOutputStream();
	} catch (IOException e) {
	    System.out.println("I/O error at service task initialize:"+e);
	    e.printStackTrace();
	    try {
		s.close();
	    } catch (IOException e2) {}
	    s = null;
	    return;
	}

        println(out, "200 GIGABINE Shutdown Manager.  Welcome.");

	OUTER:
	    while (true) {
		StringBuffer buf = new StringBuffer();
		while (true) {
		    int a;
		    try {
			// A read error is treated like end of input, which also ends the session with
			// shutdown.
			a= in.read();
		    } catch (IOException e) {
			a = -1;
		    }
		    switch (a) {
		    case -1:
			break;
		    case '\r':
		    case '\n':
			// A CR LF pair yields two line ends; the second sees an empty buffer, has no tokens
			// and is skipped. "Shutdown now" matches, since only the first token is compared,
			// case-insensitively.
			StringTokenizer st = new StringTokenizer(buf.toString());
			if (st.hasMoreElements() 
			    && 
			    st.nextToken().toLowerCase().equals(
								"shutdown")) {
			    println(out, "shutdown ...");
			    break;
			}
			continue OUTER;
		    default:
			buf.append((char)a);
			continue;
		    }
		    // end of input or shutdown command
		    println(out, "bye.");
		    try { 
			in.close(); out.close(); s.close(); sk.close();
		    } catch (IOException e) {}
		    s = null;
		    sk = null;
		    mmgr.shutdown();
		    break OUTER;
		}
	    }
    }
}
