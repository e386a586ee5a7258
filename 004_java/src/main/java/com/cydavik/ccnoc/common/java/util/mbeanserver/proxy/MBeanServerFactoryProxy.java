/*
 * Wraps MBeanServerFactory.findMBeanServer behind one instance that is created eagerly, so MBean
 * server lookups by agent id go through a single method.
 */
package com.cydavik.ccnoc.common.java.util.mbeanserver.proxy;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class MBeanServerFactoryProxy
{
	private static MBeanServerFactoryProxy m_instance = new MBeanServerFactoryProxy();
	public static MBeanServerFactoryProxy getInstance()
	{
		return m_instance;
	}
	private MBeanServerFactoryProxy()
	{
	}

	/**
	 * Synchronized on the shared instance, so concurrent lookups run one at a time.
	 */
	public synchronized ArrayList<MBeanServer> findMBeanServer(String agentId)
	{
		return MBeanServerFactory.findMBeanServer(agentId);
	}
}
