/*
 * Enumerates three service connection states, each paired with an integer code from 0 to 2.
 */
package com.draratro.singstar.mic;

public enum ConnectionStatus {
    NO_CONNECTION(0),
    BOUND_SERVICE(1),
    CONNECTED_SERVICE(2);

    private final int status;

    ConnectionStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
