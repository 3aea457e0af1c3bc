package com.selletor.hexabine;

/**
 * <b>Description</b>:
 * This class provides access to the system error logger.
 * If possible, syslog will reside outside the jvm so <BR>
 * that the jvm does not need to be running for other components <BR>
 * of the system  to be able to log errors.<BR>
 */
public class Syslog extends Thread {
    private static java.net.DatagramSocket ds;
    private static java.net.DatagramPacket dp;
    private static byte[] dataBuf;
    private static String head;

    static {
        String server = System.getProperty("syslog.server", "localhost");
        String p = System.getProperty("syslog.port", "0");
        int port = 0;
        try {
            port = Integer.parseInt(p);
        } catch (NumberFormatException e) {
        }
        // A missing, zero or unparsable syslog.port falls back to the standard syslog UDP port
        // 514.
        if (port == 0) {
            port = 514;
        }

        try {
            // Each message is cut to 576 bytes, so longer messages lose their tail.
            dataBuf = new byte[576];

            ds = new java.net.DatagramSocket();
            dp = new java.net.DatagramPacket(dataBuf,
		    dataBuf.length,
		    java.net.InetAddress.getByName(server),
		    port);

        } catch (java.io.IOException ioe) {
            // With no socket, _log writes to stderr instead of sending.
            ds = null;
            dp = null;
        }

        head = null;
    }

    /**
     * Provided for testing purposes only.<BR>
     */
    public static void main(String[] args) {
	log(args[0]);
    }

    /**
     * Send the specified string to the syslog server as a single datagram.
     * Print the string to STDERR, if no syslog socket is available.
     * @param s string to be logged to the syslog.
     */
    public static synchronized void _log(String s) {
    	
    	if (s==null) {
    		s= "Null log entry\n";
    	}
    	
        if (ds != null &&
            dp != null) {
            try {
                // Encoded with the platform default charset; the cut at 576 bytes can split a
                // multi-byte character.
                byte[] barray = s.getBytes();
                int len = ((barray.length > dataBuf.length) ? dataBuf.length : barray.length);
                System.arraycopy(barray, 0, dataBuf, 0, len);
                dp.setLength(len);
                ds.send(dp);
            } catch (Throwable t) {
                // A failed send is only reported on stderr; the message itself is not printed
                // there.
                System.err.println(t.toString());
            }
        } else {
            System.err.print(s);
            System.err.flush();
        }
    }
    
	 public static void syslog(int priority, String message) {
		 if (head != null) {
    		message = head + ": " + message;
    	}
		 
	     // The priority in angle brackets starts the datagram, then the pid and thread name as in
	     // log().
	     _log("<" + priority + ">" + PNCService.getPid() + " (" + Thread.currentThread().getName() + "):" + message);
	 }
	 public static void openlog(String ident, int logopt, int facility){

		 // Only ident is kept; logopt and facility are not used, so the priority number is all
		 // that is sent.
		 Syslog.head  = ident;
	 }
	 
	 
	/**
	 * Log the specified string, prefixed with the process id and the current thread name.
	 * @param s string to be logged to the syslog.
	 */
	public static void log(String s)
	{	
		
		_log(PNCService.getPid() + " (" + Thread.currentThread().getName() + "):" + s);
	}
	
    
}
