package com.selletor.hexabine;

/**
 * Security manager for Pinclets. Exiting the VM is refused
 * until allowExit() has been called.
 */
public class PincletSecurityManager extends NullSecurityManager {

    /**
     * Static, so once any caller allows exit it stays allowed for every instance.
     */
    private static boolean bAllowExit = false;

    static void allowExit() {
    	 bAllowExit=true;
    }

    public void checkExit(int status) {
        if (!bAllowExit) {
            throw new SecurityException();
        }
    }

}
