package com.cydavik.ccnoc.common.java.net;

/**
 * A class representing a route.
 * 
 */
public final class Route
{
	private String routeInterface;
	private String destination;
	private String gateway;
	private String flags;
	private int refcount;
	private int use;
	private int metric;
	private String mask;
	/**
	 * Starts as "net" and is overwritten by every successful setFlags call, so it stays in step
	 * with the H flag unless setRouteType is called afterwards.
	 */
	private String routeType = "net";

	/**
	 * Sets the interface associated with this route.
	 * 
	 * @param routeInterface
	 *            the interface, e.g., "eth0".
	 */
	public final void setInterface(final String routeInterface) {
		this.routeInterface = routeInterface;
	}

	/**
	 * Sets the destination IP address for this route.
	 * 
	 * @param destination
	 *            the destination IP address, in dotted decimal notation.
	 * @throws IllegalArgumentException
	 *             if not a valid IP address.
	 */
	public final void setDestinationIpAddress(final String destination) {
		// On invalid input the exception is thrown before assignment, so the previous destination
		// is kept.
		if (InetAddressUtil.isValidIpAddress(destination))
			this.destination = destination;
		else
			throw new IllegalArgumentException(
					"Invalid IP address in route destination: " + destination);
		
	}

	/**
	 * Sets the gateway IP address for this route.
	 * 
	 * @param gateway
	 *            the gateway IP address, in dotted decimal notation.
	 * @throws IllegalArgumentException
	 *             if not a valid IP address.
	 */
	public final void setGatewayIpAddress(final String gateway) {
		// On invalid input the previous gateway is kept.
		if (InetAddressUtil.isValidIpAddress(gateway))
			this.gateway = gateway;
		else
			throw new IllegalArgumentException(
					"Invalid IP address in route gateway: " + gateway);
		
	}

	/**
	 * Sets the flags for this route. Valid flags are the following:
	 * <ul>
	 * <li><b>U</b>: the route is up.
	 * <li><b>H</b>: the destination is a host (network if not specified).
	 * <li><b>G</b>: the route uses a gateway.
	 * <li><b>R</b>: reinstate route for dynamic routing.
	 * <li><b>D</b>: dynamically installed by daemon or redirect.
	 * <li><b>M</b>: modified from routing daemon or redirect.
	 * <li><b>A</b>: installed by addrconf.
	 * <li><b>C</b>: cache entry.
	 * <li><b>!</b>: reject route.
	 * </ul>
	 * 
	 * @param flags
	 *            the route flags concatenated together, e.g., "UGA".
	 * @throws IllegalArgumentException
	 *             if the flags are not one or more of the flags listed above.
	 */
	public final void setFlags(final String flags) {
		// At least one character is required, so an empty string is rejected; repeats and any
		// order pass, e.g. "UUG" or "GU".
		if (flags.matches("[UHGRDMAC!]+")) {
			this.flags = flags;

			// An H anywhere makes this a host route: "UGH" gives "host", "UG" gives "net". The
			// route type is recomputed on every call.
			if (this.flags.indexOf("H") != -1) {
				this.setRouteType("host");
			}
			else {
				this.setRouteType("net");
			}
		}
		else
			throw new IllegalArgumentException("Invalid route flags: " + flags);
	}

	/**
	 * Adds a flag for this route. Valid flags are the following:
	 * <ul>
	 * <li><b>U</b>: the route is up.
	 * <li><b>H</b>: the destination is a host (network if not specified).
	 * <li><b>G</b>: the route uses a gateway.
	 * <li><b>R</b>: reinstate route for dynamic routing.
	 * <li><b>D</b>: dynamically installed by daemon or redirect.
	 * <li><b>M</b>: modified from routing daemon or redirect.
	 * <li><b>A</b>: installed by addrconf.
	 * <li><b>C</b>: cache entry.
	 * <li><b>!</b>: reject route.
	 * </ul>
	 * 
	 * @param flag
	 *            the route flag to add.
	 * @throws IllegalArgumentException
	 *             if the flag added is not one of the flags listed above.
	 */
	public final void addFlag(final String flag) {
		// The combined string goes through setFlags again, so it is revalidated and the route type
		// recomputed, e.g. "UG" plus "H" gives "UGH" and type "host".
		this.setFlags((this.flags == null ? "" : this.flags) + flag);
	}

	/**
	 * Sets the reference count for this route.
	 * 
	 * @param refcount
	 *            the reference count.
	 */
	public final void setRefcount(final int refcount) {
		this.refcount = refcount;
	}

	/**
	 * Sets the use count for this route.
	 * 
	 * @param use
	 *            the use count.
	 */
	public final void setUse(final int use) {
		this.use = use;
	}

	/**
	 * Sets the metric for this route. The metric is the "distance" to the
	 * target, usually measured in the number of hops required.
	 * 
	 * @param metric
	 *            the metric for this route.
	 */
	public final void setMetric(final int metric) {
		this.metric = metric;
	}

	/**
	 * Sets the netmask for this route.
	 * 
	 * @param mask
	 *            the mask, in dotted decimal notation.
	 * @throws IllegalArgumentException
	 *             if not a valid IP address.
	 */
	public final void setDestinationNetmask(String mask) {
		// On invalid input the previous mask is kept.
		if (InetAddressUtil.isValidIpAddress(mask))
			this.mask = mask;
		else
			throw new IllegalArgumentException(
					"Invalid IP address in route netmask: " + mask);
	}

	// --------------------------------------------------
	// Getters
	// --------------------------------------------------

	/**
	 * Gets the interface associated with this route.
	 * 
	 * @return the interface, e.g., "eth0".
	 */
	public final String getInterface() {
		return routeInterface;
	}

	/**
	 * Gets the destination IP address for this route.
	 * 
	 * @return the destination IP address, in dotted decimal notation.
	 */
	public final String getDestinationIpAddress() {
		return destination;
	}

	/**
	 * Gets the gateway IP address for this route.
	 * 
	 * @return the gateway IP address, in dotted decimal notation.
	 */
	public final String getGatewayIpAddress() {
		return gateway;
	}

	/**
	 * Gets the flags for this route. Valid flags are the following:
	 * <ul>
	 * <li><b>U</b>: the route is up.
	 * <li><b>H</b>: the destination is a host (network if not specified).
	 * <li><b>G</b>: the route uses a gateway.
	 * <li><b>R</b>: reinstate route for dynamic routing.
	 * <li><b>D</b>: dynamically installed by daemon or redirect.
	 * <li><b>M</b>: modified from routing daemon or redirect.
	 * <li><b>A</b>: installed by addrconf.
	 * <li><b>C</b>: cache entry.
	 * <li><b>!</b>: reject route.
	 * </ul>
	 * 
	 * @return the route flags concatenated together, e.g., "UGA".
	 */
	public final String getFlags() {
		return flags;
	}

	/**
	 * Gets the reference count for this route.
	 * 
	 * @return the reference count.
	 */
	public final int getRefcount() {
		return refcount;
	}

	/**
	 * Gets the use count for this route.
	 * 
	 * @return the use count.
	 */
	public final int getUse() {
		return use;
	}

	/**
	 * Gets the metric for this route. The metric is the "distance" to the
	 * target, usually measured in the number of hops required.
	 * 
	 * @return the metric for this route.
	 */
	public final int getMetric() {
		return metric;
	}

	/**
	 * Gets the netmask for this route.
	 * 
	 * @return the mask, in dotted decimal notation.
	 */
	public final String getDestinationNetmask() {
		return mask;
	}

	/**
	 * For the most part, the route type should be "net" unless we are adding a
	 * "host" route.
	 */
	public void setRouteType(String routeType) {
		// No check is made here. Any string is accepted, and the next setFlags call replaces it.
		this.routeType = routeType;
	}

	/**
	 * For the most part, the route type should be "net" unless we are adding a
	 * "host" route.
	 * 
	 * @return the route type "net" or "host".
	 */
	public String getRouteType() {
		return this.routeType;
	}
}
