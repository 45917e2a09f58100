package com.synolio.dogup;

import java.net.URI;

/**
 * The DogUp server's address, a host or host:port, read each time a check runs: the system
 * property dogup.server, or the production server when it is not set.
 */
final class ServerAddress {
    private ServerAddress() {}

    static String get() {
        return System.getProperty("dogup.server", "203.0.113.10");
    }

    static String host() {
        return URI.create("http://" + get()).getHost();
    }
}
