package com.cydavik.ccnoc.common.java.net;

import com.cydavik.ccnoc.common.java.CommandExecutor;
import com.cydavik.ccnoc.common.java.ConfigurationFileException;
import com.cydavik.ccnoc.common.java.io.FileBackup;
import com.cydavik.ccnoc.common.java.io.filemanager.NetworkScriptManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An implementation of the <code>RouteManager</code> interface that sits
 * on top of Centos.  It reads the local network configuration from the
 * network script file, uses the /sbin/route command to manage routes and
 * persists added routes in the static routes file.
 * 
 */
public class RouteManagerCentosImpl implements RouteManager
{
	// --------------------------------------------------
	// Private properties
	// --------------------------------------------------

	private static final String GET_ROUTES_COMMAND = "/sbin/route -n";

	/**
	 * The trailing space matters because the options are appended directly after it.
	 */
	private static final String ADD_ROUTE_COMMAND = "/sbin/route add ";

	/**
	 * The trailing space matters because the options are appended directly after it.
	 */
	private static final String DELETE_ROUTE_COMMAND = "/sbin/route del ";

	private static final String PERSIST_ROUTE_FILE = "/etc/sysconfig/static-routes";

	public static final String DEFAULT_ROUTE_DEVICE = "eth0";

	private static final String DEFAULT_NETWORK_SCRIPT_FILE_PATH = "/etc/sysconfig/network-scripts/ifcfg-eth0";

	private final NetworkScriptManager m_networkScriptManager;

	/**
	 * Any failure reading the interface script is rethrown as ConfigurationFileException, so an
	 * instance never exists without a script manager.
	 */
	public RouteManagerCentosImpl() {
		NetworkScriptManager networkScriptManager = null;
		try {
			networkScriptManager = new NetworkScriptManager(DEFAULT_NETWORK_SCRIPT_FILE_PATH);
		}
		catch (Exception ex) {
			throw new ConfigurationFileException(
					"Could not read local network configuration",
					ex, new File(DEFAULT_NETWORK_SCRIPT_FILE_PATH));
		}

		m_networkScriptManager = networkScriptManager;
	}

	/**
	 * Gets all routes associated with the current network interface.
	 * 
	 * @return an array of routes (an empty array if there are no routes).
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Override
	public final Route[] getRoutes() throws FileNotFoundException, IOException {
		List<Route> routes = new ArrayList<Route>();
		InputStreamReader streamReader = new InputStreamReader(
			CommandExecutor.executeAndGetInputStream(GET_ROUTES_COMMAND,
				null), "ISO-8859-1");
		BufferedReader bufferedReader =
			new BufferedReader(streamReader);

		// Strip the first two lines. These lines are a header.
		bufferedReader.readLine();
		bufferedReader.readLine();

		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				// Every remaining line must hold eight space-separated fields. A short or malformed
				// line makes parseRoute throw, and that aborts the whole call.
				routes.add(parseRoute(line));
			}
		} finally {
			bufferedReader.close();
		}

		return routes.toArray(new Route[] {});
	}

	/**
	 * Computes the local network by combining the host address with the
	 * netmask.
	 * 
	 * @return the local address space.
	 */
	@Override
	public final String getLocalNetwork() {
		String hostAddressString = m_networkScriptManager.getHostAddress();
		String hostNetmaskString = m_networkScriptManager.getNetmask();

		// Both the address and the netmask must be present in the script before the network can be
		// computed.
		if (hostAddressString == null)
			throw new IllegalStateException("The host address is null, "
				+ "cannot compute local network.");
		if (hostNetmaskString == null)
			throw new IllegalStateException("The netmask is null, "
				+ "cannot compute local network.");

		long hostAddressLong = InetAddressUtil.convertToLong(hostAddressString);
		long netmaskLong = InetAddressUtil.convertToLong(hostNetmaskString);

		long network = hostAddressLong & netmaskLong;

		return InetAddressUtil.toInetAddressString(network);
	}

	/**
	 * Gets the local netmask.
	 * 
	 * @return the local netmask.
	 */
	@Override
	public final String getLocalNetmask() {
		return m_networkScriptManager.getNetmask();
	}

	/**
	 * Finds a <b>specific</b> route to a given destination (no wildcard matches
	 * performed).
	 * 
	 * @param destination
	 *            the destination.
	 * @return the route associated with the given destination or null if a
	 *         route to the specified destination does not currently exist.
	 */
	@Override
	public final Route getRouteByDestination(
		final String destination) throws FileNotFoundException, IOException
	{
		// The route command runs again on every lookup.
		Route[] routes = getRoutes();

		Route route = null;
		for (int i = 0; i < routes.length; i++) {
			// This is an exact string comparison, and the first matching line wins.
			if (routes[i].getDestinationIpAddress().equals(destination)) {
				route = routes[i];
				break;
			}
		}

		return route;
	}

	/**
	 * Helper function to parse a line of output from the "route" command.
	 * 
	 * @param line
	 *            the line of output.
	 * @return the route parsed from this line of output.
	 */
	private Route parseRoute(String line) {
		Route route = new Route();

		// Fields are read in the column order of "route -n": Destination, Gateway, Genmask, Flags,
		// Metric, Ref, Use, Iface. Only spaces separate tokens.
		StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
		route.setDestinationIpAddress(stringTokenizer.nextToken());
		route.setGatewayIpAddress(stringTokenizer.nextToken());
		route.setDestinationNetmask(stringTokenizer.nextToken());
		// This also sets the route type from the H flag.
		route.setFlags(stringTokenizer.nextToken());
		route.setMetric(Integer.parseInt(stringTokenizer.nextToken()));
		route.setRefcount(Integer.parseInt(stringTokenizer.nextToken()));
		route.setUse(Integer.parseInt(stringTokenizer.nextToken()));
		route.setInterface(stringTokenizer.nextToken());

		return route;
	}

	/**
	 * Adds a route.
	 * 
	 * @param route
	 *            the route to add.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Override
	public final void addRoute(final Route route)
		throws IOException, FileNotFoundException
	{
		if (route == null)
			throw new IllegalArgumentException("Cannot add a null route.");

		// Add the route
		StringBuffer routeCommand = new StringBuffer(ADD_ROUTE_COMMAND);
		routeCommand.append("-").append(route.getRouteType()).append(" ");
		routeCommand.append(route.getDestinationIpAddress());
		// route refuses a netmask with a host route
		if (route.getRouteType().equals("net") && route.getDestinationNetmask() != null &&
			!(route.getDestinationNetmask().trim().equals("")))
		{
			routeCommand.append(" netmask ").append(
				route.getDestinationNetmask());
		}
		if (route.getGatewayIpAddress() != null &&
			!(route.getGatewayIpAddress().trim().equals("")))
		{
			routeCommand.append(" gw ").append(route.getGatewayIpAddress());
		}
		routeCommand.append(" dev ").append(route.getInterface());

		// The static routes file is written only after the command has succeeded.
		if (CommandExecutor.executeAndGetReturnCode(
			routeCommand.toString(), null) != 0)
			throw new IOException("Could not add route: " + routeCommand);

		// Persist the route
		persistRoute(route);
	}

	/**
	 * Deletes a route.
	 * 
	 * @param route
	 *            the route to delete.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Override
	public final void deleteRoute(final Route route)
		throws IOException, FileNotFoundException
	{
		if (route == null)
			throw new IllegalArgumentException("Cannot delete a null route.");

		// Delete the route
		StringBuffer routeCommand = new StringBuffer(DELETE_ROUTE_COMMAND);
		routeCommand.append("-").append(route.getRouteType()).append(" ");
		routeCommand.append(route.getDestinationIpAddress());
		// A net route gets its netmask here, as in add, which skips a blank mask.
		if (route.getRouteType().equals("net") && route.getDestinationNetmask() != null &&
			!(route.getDestinationNetmask().trim().equals(""))) {
			routeCommand.append(" netmask ").append(
				route.getDestinationNetmask());
		}
		if (route.getGatewayIpAddress() != null &&
			!(route.getGatewayIpAddress().trim().equals("")))
		{
			routeCommand.append(" gw ").append(route.getGatewayIpAddress());
		}
		routeCommand.append(" dev ").append(route.getInterface());

		CommandExecutor.executeAndGetReturnCode(
			routeCommand.toString(), "");

		// Remove the persisted route
		unpersistRoute(route.getDestinationIpAddress());
	}

	/**
	 * Persist the given route in the persistent routes file.
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void persistRoute(Route route) throws IOException, FileNotFoundException {
		// Back up the old file
		File staticRoutesFile = new File(PERSIST_ROUTE_FILE);
		// A backup is made only if the file exists. The writer opens in append mode and creates
		// the file when it is missing.
		if (staticRoutesFile.exists())
			FileBackup.makeBackup(PERSIST_ROUTE_FILE, PERSIST_ROUTE_FILE + ".bak");

		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
			PERSIST_ROUTE_FILE, true));

		StringBuffer buffer = new StringBuffer("any");
		buffer.append(" ");
		buffer.append(route.getRouteType());
		buffer.append(" ");
		buffer.append(route.getDestinationIpAddress());
		if (route.getRouteType().equals("net") && route.getDestinationNetmask() != null &&
			!(route.getDestinationNetmask().trim().equals(""))) {
			buffer.append(" netmask ");
			buffer.append(route.getDestinationNetmask());
		}
		if (route.getGatewayIpAddress() != null &&
			!(route.getGatewayIpAddress().trim().equals("")))
		{
			buffer.append(" gw ").append(route.getGatewayIpAddress());
		}
		buffer.append(" ").append(route.getInterface());

		bufferedWriter.write(buffer.toString());
		bufferedWriter.newLine();
		bufferedWriter.flush();

		bufferedWriter.close();
	}

	/**
	 * Removes the given route from the persistent routes file.
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void unpersistRoute(String destinationIpAddress) throws IOException, FileNotFoundException {
		// Back up the old file
		File oldPersistRouteFile = new File(PERSIST_ROUTE_FILE);
		// With no static routes file there is nothing to remove, so the method returns quietly.
		if (oldPersistRouteFile == null || !oldPersistRouteFile.exists() || !oldPersistRouteFile.isFile()) {
			return;
		}

		// The original file is truncated below, so the lines must be read from this copy, a new
		// temporary file that only this process can write.
		File dupFile = File.createTempFile("static-routes", ".dup");
		FileBackup.makeBackup(PERSIST_ROUTE_FILE, dupFile.getPath());
		BufferedReader dupReader =
			new BufferedReader(
				new InputStreamReader(
					new FileInputStream(dupFile),
					"ISO-8859-1"));

		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
			PERSIST_ROUTE_FILE, false));

		String line = null;
		while ((line = dupReader.readLine()) != null) {
			// Lines that are kept are written back trimmed.
			line = line.trim();
			// The destination is the third field: any host|net <destination> ...
			String[] fields = line.split("\\s+");
			if (fields.length < 3 || !fields[2].equals(destinationIpAddress)) {
				/* Route does not match. Write it back out. */
				bufferedWriter.write(line);
				bufferedWriter.newLine();
			}
		}

		dupReader.close();
		dupFile.delete();
		bufferedWriter.flush();
		bufferedWriter.close();
	}
}
