package com.selletor.hexabine;

/**
 * Shared settings for the shutdown listener; PdNotifier keeps its own copies of these values.
 */
public interface PdFiles {
	// port number of the GIGABINE Shutdown Manager Server.
        public static final int port = 1098;

        // host name running GIGABINE Shutdown Manager Server
        public static final String hostname = "localhost";
        public static final String command = "shutdown";
}
