/*
 * Reports whether any network interface is up and not loopback, by walking the JVM's interface
 * list; an interface being up does not show that a server can be reached.
 */
package com.renverix.Megan.thee.stallion;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {

    /**
     * @return true if the device has a network interface that is up and is not a loopback
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interfaces can be listed
        }
        return false;
    }
}
