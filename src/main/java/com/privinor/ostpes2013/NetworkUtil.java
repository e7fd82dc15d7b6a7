/*
 * A static helper that judges connectivity only from the state of the local interfaces.
 */
package com.privinor.ostpes2013;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up. No address is contacted.
     */
    static boolean isOnline() {
        try {
            // Any interface that is up and is not loopback counts, whether or not it can reach a
            // server.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interface can be read: offline.
        }
        return false;
    }
}
