/*
 * Walks the network interfaces and returns true at the first one that is up and not loopback. It
 * returns false if there are none or listing them fails. It does not check that any server is
 * reachable.
 */
package com.music.SunandaSharmaSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface that is up and is not the loopback.
 */
public final class ConnectivityChecker
{
	private ConnectivityChecker() {}

	static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while((interfaces != null) && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && (! networkInterface.isLoopback()))
					return true;
			}
		}
		catch (SocketException x) {}
		return false;
	}
}
