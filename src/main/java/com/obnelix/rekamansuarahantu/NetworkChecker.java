/*
 * Checks connectivity by scanning the device's network interfaces rather than asking the
 * platform's connectivity service. An interface that is up only shows that a link exists, not that
 * any remote host can be reached.
 */
package com.obnelix.rekamansuarahantu;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
