package com.app.nexgame.network;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The one shared input UDP socket of a session. It is opened on first use; ResetSocket closes it
 * so that the next getSocket opens a fresh one.
 */
public enum InputSingletonDatagramSocket {
    INSTANCE;

    DatagramSocket socket;

    /**
     * All three methods lock the single instance, so a reset from another thread cannot close a
     * socket while it is being opened or replaced.
     */
    public synchronized DatagramSocket getSocket() {
        if (socket == null || socket.isClosed()) {
            try {
                // This binds to any free local port. If opening fails, getSocket returns whatever
                // the field held before, either null or a closed socket.
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return socket;
    }

    /**
     * Closes the current socket and binds a new one to the given port.
     */
    public synchronized DatagramSocket SetSocketPort(int port) {
        ResetSocket();
        try {
            // If the port cannot be bound, the field stays null and null is returned. Port 0 binds
            // any free port.
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return socket;
    }

    public synchronized void ResetSocket() {
        if (socket != null) {
            socket.close();
        }
        socket = null;
    }
}
