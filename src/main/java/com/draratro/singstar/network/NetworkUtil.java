package com.draratro.singstar.network;

import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Reads the phone's Wi-Fi identity and the netmask of the network it is on.
 */
public class NetworkUtil {

	public static String getMacAddress(WifiManager wifiManager) {
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * WifiInfo holds the first octet in the lowest byte; "0.0.0.0" means no network.
	 */
	public static String getIpAddress(WifiManager wifiManager) {
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		byte[] octets = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(octets).getHostAddress();
		} catch (UnknownHostException e) {
			return "0.0.0.0";
		}
	}

	/**
	 * The dotted netmask of the interface that holds ipAddress.
	 * @throws IllegalArgumentException when no interface holds it
	 */
	public static String getSubnetMask(String ipAddress) throws IllegalArgumentException {
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			if (networkInterface != null) {
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					if (address.equals(interfaceAddress.getAddress())) {
						int mask = interfaceAddress.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - interfaceAddress.getNetworkPrefixLength());
						return ((mask >>> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
					}
				}
			}
		} catch (UnknownHostException | SocketException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("No network interface holds " + ipAddress);
	}
}
