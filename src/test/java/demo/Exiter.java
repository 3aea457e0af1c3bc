package demo;

/**
 * Test pinclet whose start() tries to end the manager.
 */
public class Exiter extends Echo {
    public void start() {
        // The manager refuses the exit, so start throws SecurityException instead.
        System.exit(3);
    }
}
