package com.cydavik.ccnoc.common.java.net;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An interface to operations concerning routes.
 * 
 */
public interface RouteManager
{
	/**
	 * Gets all routes associated with the current network interface.
	 * 
	 * @return an array of routes (an empty array if there are no routes).
	 * @throws FileNotFoundException
	 * @throws IOException
	 *             a problem executing the command.
	 */
	public Route[] getRoutes() throws FileNotFoundException, IOException;

	/**
	 * Computes the local network by combining the host address with the
	 * netmask.
	 * 
	 * @return the local address space.
	 */
	public String getLocalNetwork();

	/**
	 * Gets the local netmask.
	 * 
	 * @return the local netmask.
	 */
	public String getLocalNetmask();

	/**
	 * Finds a <b>specific</b> route to a given destination (no wildcard matches
	 * performed).
	 * 
	 * @param destination
	 *            the destination.
	 * @return the route associated with the given destination or null if a
	 *         route to the specified destination does not currently exist.
	 */
	public Route getRouteByDestination(final String destination)
			throws FileNotFoundException, IOException;

	/**
	 * Adds a route.
	 * 
	 * @param route
	 *            the route to add.
	 * @throws FileNotFoundException
	 * @throws IOException
	 *             a problem executing the command.
	 * @throws IllegalArgumentException
	 *             the route is null.
	 */
	public void addRoute(final Route route) throws IOException, FileNotFoundException;

	/**
	 * Deletes a route.
	 * 
	 * @param route
	 *            the route to delete.
	 * @throws FileNotFoundException
	 * @throws IOException
	 *             a problem executing the command.
	 */
	public void deleteRoute(final Route route) throws IOException, FileNotFoundException;
}
