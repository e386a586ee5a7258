package com.cydavik.ccnoc.common.java.util.concurrent.scheduler;

/**
 * Supplies a Scheduler; implementations decide how it is built.
 *
 * @param <S> the kind of Scheduler supplied.
 */
public interface SchedulerFactory<S extends Scheduler> {

	public S getScheduler();	
}
