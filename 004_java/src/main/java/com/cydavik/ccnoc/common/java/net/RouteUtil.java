package com.cydavik.ccnoc.common.java.net;

/**
 * A utility class for route management.
 * 
 */
public abstract class RouteUtil
{
	public static final boolean isLocalNetwork(
		final RouteManager routeManager, final Route route)
	{
		// This may throw IllegalStateException from getLocalNetwork when the interface script
		// lacks an address or a netmask.
		if (route.getDestinationIpAddress().equals(
			routeManager.getLocalNetwork()) == true ||
			route.getDestinationIpAddress().equals("169.254.0.0")) {
			// 169.254.0.0 is a link local address.
			return true;
		} else
			return false;
	}

	/**
	 * Check if a default gateway route "0.0.0.0" have been set
	 */
	public static final boolean isDefaultGateway(
		final Route route)
	{
		// This is an exact string match on the destination only.
		if (route.getDestinationIpAddress().equals("0.0.0.0"))
			return true;
		else
			return false;
	}

	public static final boolean isLoopback(
		final Route route)
	{
		if (route.getDestinationIpAddress().equals("127.0.0.0"))
			return true;
		else
			return false;
	}
}
