/*
 * Finds an IPv4 address of this device by scanning its network interfaces.
 */
package com.zenmeren.commons.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

	/** The first IPv4 address of this device that is not loopback, or null when there is none. */
	public static String getLocalIpAddress() {
		try {
			// Interfaces are scanned in the order the system lists them, so with several networks
			// up the first non-loopback IPv4 address wins; IPv6 addresses are skipped.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return null;
	}
}
