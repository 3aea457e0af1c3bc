package com.selletor.hexabine;

/**
 * Base class of every plug-in that PincletManager loads and runs.
 */
public abstract class Pinclet {
    /**
     * If this throws, the pinclet is not started and the manager replies 406 naming the exception.
     */
    public abstract void init();

    public abstract void start();

    public abstract void stop();

    public abstract void powerdown();
}
