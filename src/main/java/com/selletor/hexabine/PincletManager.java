/*
 * Handles start, stop, powerdown and list commands for Pinclet classes. Instances, their states
 * and their contexts live in static Hashtables that init creates, so init must run before any
 * command. Init also installs the Pinclet security manager for the whole VM. A class is loaded and
 * instantiated once and cached by name, so a later start after stop reuses the same object.
 * Replies are strings led by a numeric code.
 */
package com.selletor.hexabine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command handler that starts, stops, powers down and lists Pinclets.
 */
public class PincletManager implements JVMMgrCommandInterface {

    static Hashtable pinclets;

    static Hashtable states;

    static JVMMgrClassLoader loader;

    /**
     * The three state markers are compared by identity, never by content.
     */
    static Object START = new Object();

    static Object STOP = new Object();

    static Object POWERDOWN = new Object();

    static PincletSecurityManager sm;

    private static void setContext(Pinclet pinclet, PincletContext c) {
	contexts.put(pinclet, c);
    }

    public static PincletContext getContext(Pinclet pinclet) {
	return (PincletContext) contexts.get(pinclet);
    }

    String start(String className, Vector arg) {
	if (states.get(className) == START) {
	    return "404 Already started.";
	}
	PincletContext c = new PincletContext();
	c.setArgument(arg);
	// Only a cached instance skips loading, construction and init. A Pinclet whose init threw is
	// not cached and is built afresh on the next start.
	Pinclet pinclet = (Pinclet)pinclets.get(className);
	if (pinclet == null) {
	    Class cls = null;
	    try {
		cls = loader.loadClass(className);
	    } catch (NoClassDefFoundError e) {
                e.printStackTrace(System.err);
		return "491 No such class.";
 	    } catch (ClassNotFoundException e) {
		return "401 No such class.";
	    }
	    if (cls == null) {
		return "581 Internal error: Class.forName returns null";
	    }
	    try {
		pinclet = (Pinclet) cls.newInstance();
	    } catch (ClassCastException e) {
		return "504 Designated class is not a subclass of Pinclet.";
	    } catch (InstantiationException e) {
		return "507 Instantiation Error:" + e;
	    } catch (IllegalAccessException e) {
		return "509 Default constructor is not public.";
	    } catch (Throwable th) {
		// newInstance passes on any exception the constructor throws, so it is reported here
		// instead of escaping the handler.
		return "502 Constructor throws exception: " + th;
	    }
	    if (pinclet == null) {
		return "582 Internal error: Class.newInstance returns null.";
	    }
	    // The context is set before init so that init can call getContext.
	    setContext(pinclet, c);
	    try {
		pinclet.init();
	    } catch (Throwable th) {
		return "406 init() throws exception:" + th;
	    }
	    pinclets.put(className, pinclet);
	}
	// Set again so that a restarted cached instance sees the arguments of this start command.
	setContext(pinclet, c);
	try {
	    pinclet.start();
	} catch (Throwable th) {
	    return "401 start() throws exception:" + th;
	}
	states.put(className, START);
	return "201 ok.";
    }


    String stop(String className) {
	Pinclet pinclet = (Pinclet)pinclets.get(className);
	Object state = states.get(className);
	if (pinclet != null && state == START) {
	    try {
		 pinclet.stop();
	    } catch (Throwable th) {
		return "403 Pinclet.stop() throws exception:" + th;
	    }
	    states.put(className, STOP);
	    return "201 ok.";
	} else {
	    return "402 Designated Pinclet is not started.";
	}
    }


    String powerdown() {
	// Visits every cached Pinclet whatever its state, and stops at the first one whose powerdown
	// throws, leaving the remaining ones unchanged.
	for (Enumeration e = pinclets.keys(); e.hasMoreElements(); ) {
	    String className = (String) e.nextElement();
	    Pinclet pinclet = (Pinclet)pinclets.get(className);
	    if (pinclet == null) {
		return "594 Internal error: Enumeration of Pinclets gets null";
	    }
	    try {
		pinclet.powerdown();
	    } catch (Throwable th) {
		return "402 Pinclet.powerdown() throws exception:" + th;
	    }
	    states.put(className, POWERDOWN);
	}
	return "201 ok.";
    }
    

    synchronized String list() {
	StringBuffer sb = new StringBuffer();
	sb.append("211 List follows.\r\n");
	for (Enumeration e = pinclets.keys(); e.hasMoreElements(); ) {
	    String className = (String) e.nextElement();
	    Pinclet pinclet = (Pinclet)pinclets.get(className);
	    Object state = states.get(className);
	    if (pinclet == null) {
		return "594 Internal error: Enumeration of Pinclets gets null";
	    }
	    // A started class gets two spaces, any other a dash. With A started and B stopped, the
	    // reply is "211 List follows.\r\n  A\r\n- B\r\n." in Hashtable order.
	    sb.append(state == START ?"  " : "- ").append(className).append("\r\n");
	}
	sb.append(".");
    	return sb.toString();
    }

    static Hashtable contexts;
    public void init() {
	contexts = new Hashtable();
	pinclets = new Hashtable();
	states = new Hashtable();
	loader = new JVMMgrClassLoader();
	sm = new PincletSecurityManager();
	System.setSecurityManager(sm);
	new OrderManager(this);
    }

    public void loginOk() {
    }

    public void disconnected() {
    }

    public String help() {
	return "START STOP POWERDOWN LIST";
    }

    public void exit() {
	powerdown();
    }
    
    public String handleCommand(StringTokenizer st) {
	if (st.hasMoreTokens()) {
	    String cmd=st.nextToken();
	    if ("start".equalsIgnoreCase(cmd)) {
		if (!st.hasMoreTokens()) {
		    return "501 start takes one argument [Class name of Pinclet].";
		}
		String className = st.nextToken();
		Vector av = new Vector();
		// Tokens after the class name become the arguments, so "start Foo a b" gives
		// getArgument(0) = "a".
		while (st.hasMoreTokens()) {
		    av.addElement(st.nextToken());
		}
		return start(className, av);
	    }
	    if ("stop".equalsIgnoreCase(cmd)) {
		if (!st.hasMoreTokens()) {
		    return "501 stop takes one argument [Class name of Pinclet].";
		}
		String className = st.nextToken();
		return stop(className);
	    }
	    if ("list".equalsIgnoreCase(cmd)) {
		return list();
	    }
	    if ("powerdown".equalsIgnoreCase(cmd)) {
		return powerdown();
	    }
	}
	// Null means there was no token or the command was not recognised.
	return null;
    }
}
