package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * Supplies a Scheduler; implementations decide how it is built.
 */
public interface SchedulerFactory {

	public Scheduler getScheduler();	
}
