/*
 * Wraps device services behind static calls: a native library supplies LED, clock and process-id
 * operations, external commands bring a PPP link up or down, and logging goes to Syslog. The
 * library is loaded once when the class initializes, so every native method depends on that static
 * block having succeeded. The remaining methods return fixed values.
 */
package com.selletor.hexabine;

import java.io.IOException;

public class PNCService {
    static {
	System.loadLibrary("lcsservice");
    }

    public static final int STAT_ERR1 = 0;
    public static final int STAT_ERR2 = 1;
    public static final int STAT_ERR3 = 2;


    public static int pppDialup() {
	Process p;
	try {
	    // Runs the external command and blocks until it exits. The exit status is ignored, so 0
	    // only means the command was launched and finished.
	    p = Runtime.getRuntime().exec("pppDialup");
	    p.waitFor();
	    return 0;
	} catch (java.lang.InterruptedException e) {
	    return -1;
	} catch (IOException e) {
	    return -1;
	}
    }

    public static int pppHangup() {
	Process p;
	try {
	    p = Runtime.getRuntime().exec("pppHangup");
	    p.waitFor();
	    return 0;
	} catch (java.lang.InterruptedException e) {
	    return -1;
	} catch (IOException e) {
	    return -1;
	}
    }	

    // Error LED
    public static void setLed(int err) {
	int k = 0x000F000F;
	// Maps each status constant to a bit mask for the native call; any other value returns without
	// touching the LEDs.
	switch (err) {
	case STAT_ERR1:
	    k = 0x000F000F;
	    break;
	case STAT_ERR2:
	    k = 0xf0f0f0f0;
	    break;
	case STAT_ERR3:
	    k = 0x0F000FFF;
	    break;
	default:
	    return;
	}
	lcsLedHighSetStatus(k);
    }

    private static native void lcsLedHighSetStatus(int x);

    public static void clearLed(int err) {
	int k = 0x000F000F;
	switch (err) {
	case STAT_ERR1:
	    k = 0x000F000F;
	    break;
	case STAT_ERR2:
	    k = 0xf0f0f0f0;
	    break;
	case STAT_ERR3:
	    k = 0x0F000FFF;
	    break;
	default:
	    return;
	}
	lcsLedHighResetStatus(k);
    }

    private static native void lcsLedHighResetStatus(int x);

    public static void setDate(long t) {
	lcsSetDate(t);
    }

    public static long getDate() {
	return lcsGetDate();
    }

    public static long getPid() {
	return lcsGetPid();
    }

    public static void setPid() {
	// Passes the calling thread's name as bytes in the platform default charset, so the result
	// depends on which thread calls it.
	String s = Thread.currentThread().getName();
	byte b[] = s.getBytes();
	lcsSetPid(b);
    }

    private static native void lcsSetDate (long t);

    private static native long lcsGetDate();

    private static native int lcsGetPid();

    private static native void lcsSetPid(byte[] b);
	

    public static void logMsg(String msg) {
	Syslog.log(msg);
    }
    

    public static void sntpcGetTime(String addr, int timeout) {
	// Always throws, whatever the arguments.
	throw new RuntimeException("setDate is no longer supported in H2");
    }

    protected static String getUserName() {
	return "";
    }

    protected static String getPassword() {
	return "";
    }

    protected static boolean isSecured() {
	return false;
    }
    
    public static boolean isRouter() {
	return false;
    }

    public static byte[] getNeuronId(int k) {
	return null;
    }
}
