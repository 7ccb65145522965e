/*
 * Reports whether the device counts as online, meaning that some network interface other than
 * loopback is up. It only reads interface state and sends nothing over the network.
 */
package com.DalviNex.santridigital;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is online.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * @return true while a network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, and then the
            // result is offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up is enough; whether the internet can be reached is not
                // checked.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read: offline.
        }
        return false;
    }
}
