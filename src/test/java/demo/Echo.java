package demo;

import com.selletor.hexabine.Pinclet;
import com.selletor.hexabine.PincletManager;

/**
 * Test pinclet: each call records its first argument as the system property echo.CALL.
 */
public class Echo extends Pinclet {
    public void init() {
        note("init");
    }

    public void start() {
        note("start");
    }

    public void stop() {
        note("stop");
    }

    public void powerdown() {
        note("powerdown");
    }

    void note(String call) {
        // Started without arguments, this throws ArrayIndexOutOfBoundsException, which the manager
        // reports as an init failure.
        System.setProperty("echo." + call, PincletManager.getContext(this).getArgument(0));
    }
}
