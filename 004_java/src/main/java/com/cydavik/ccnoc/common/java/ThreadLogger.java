package com.cydavik.ccnoc.common.java;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class is provides a wrapper around log4j's Logger class.
 * 
 * A runtime modifiable string is prefixed to the category that the Logger belongs to.
 *
 * The prefixes form a per-thread stack that child threads inherit a copy of.
 *
 */

public final class ThreadLogger {
	/**
	 * Gives each child thread its own copy of the parent's prefix stack, so pushes and pops in the
	 * child never change the parent's list. A null parent value yields an empty list.
	 */
	private static class ThreadLocalLoggingPrefix extends InheritableThreadLocal<LinkedList<String>> {
		@Override
		protected LinkedList<String> childValue(LinkedList<String> parentValue){
			LinkedList<String> retval = new LinkedList<String>();
			if(parentValue != null){
				retval.addAll(parentValue);
			}
			return retval;
		}
	}
	
	/**
	 * get() returns null in a thread that has never pushed a prefix or inherited a stack, which is
	 * why every method below checks for null.
	 */
	private static ThreadLocalLoggingPrefix m_prefixStack = new ThreadLocalLoggingPrefix();

	private final Logger m_delegate;
	protected ThreadLogger(String name){
		m_delegate = Logger.getLogger(name);
	}
	
	/**
	 * log4j returns the same Logger for the same name, so this changes the level for every
	 * ThreadLogger sharing this category.
	 */
	public void setLevel(LogLevel level){
		m_delegate.setLevel(level);
	}
	
	public boolean isEnabledFor(LogLevel level){
		return m_delegate.isEnabledFor(level);		
	}
	
    public boolean isDebugEnabled() {
	return m_delegate.isDebugEnabled();
    }
    
	public boolean isInfoEnabled(){
		return m_delegate.isInfoEnabled();		
	}
	
	public void debug(Object message){
		m_delegate.debug(message);		
	}
	
	public void debug(Object message, Throwable t){
		m_delegate.debug(message, t);
	}
	
	public void info(Object message){
		m_delegate.info(message);
	}
	
	public void info(Object message, Throwable t){
		m_delegate.info(message, t);
	}
	
	public void warn(Object message){
		m_delegate.warn(message);
	}
	
	public void warn(Object message, Throwable t){
		m_delegate.warn(message, t);
	}
	
	public void error(Object message){
		m_delegate.error(message);
	}
	
	public void error(Object message, Throwable t){
		m_delegate.error(message, t);
	}
	
	public void fatal(Object message){
		m_delegate.fatal(message);
	}
	
	public void fatal(Object message, Throwable t){
		m_delegate.fatal(message, t);
	}
	
	/**
	 * Gets a thread logger corresponding to the caller's name.
     * The current category's name is prefixed to the class name, if the prefix list is empty, then the the class name is used
	 * 
	 * @param c the class to get the logger for
	 * @return a logger wrapping the log4j logger whose category is the class name with the prefix prepended
	 */
	public static final synchronized ThreadLogger getLogger(Class c){
		return getLogger(c.getName());
	}
	
	/**
	 * Gets a thread logger corresponding to the caller's name.
     * The current category's name is prefixed to the class name, if the prefix list is empty, then the the class name is used
	 * 
	 * @param className the class name to get the logger for
	 * @return a logger wrapping the log4j logger whose category is the class name with the prefix prepended
	 */
        public static final synchronized ThreadLogger
getLogger(String className){
            // Only the head of the stack (the most recent push) is used. For example, stack [b, a]
            // with class x.Y gives category "b.x.Y". The category is fixed when the logger is
            // created, so later pushes do not affect loggers already obtained.
            if(m_prefixStack.get() != null && m_prefixStack.get().size() > 0){
		return new ThreadLogger(m_prefixStack.get().getFirst()+"."+className);
            }
            return new ThreadLogger(className);
        }

	/**
	 * Gets a thread logger for the current prefix.
     * If the prefix list is empty, the category "UNCATEGORIZED" is used
	 * 
	 * @return a logger wrapping the log4j logger whose category is the current prefix
	 */
        public static final synchronized ThreadLogger getLogger(){
            if(m_prefixStack.get() != null && m_prefixStack.get().size() > 0){
		return new ThreadLogger(m_prefixStack.get().getFirst());
            }
            return new ThreadLogger("UNCATEGORIZED");
        }
	
        /**
         * The stack is cleared before pushPrefix validates its argument, so a null or empty prefix
         * leaves this thread with an empty stack and an exception.
         */
        public static final synchronized void setPrefix(String prefix){
            if(m_prefixStack.get() != null){
		m_prefixStack.get().clear();
            }
            pushPrefix(prefix);
        }

	/**
	 * Returns the head without removing it. Returns null, after logging a warning with a stack
	 * trace, when the stack is null or empty.
	 */
	public static final synchronized String getPrefix(){
	    if(m_prefixStack.get() == null){
		getLogger(ThreadLogger.class).warn("ThreadLogger.getPrefix() called while prefix stack is null, logging stack trace", new Exception());
		return null;
	    } else if(m_prefixStack.get().size() > 0) {
		return m_prefixStack.get().getFirst();
	    } else {
		getLogger(ThreadLogger.class).warn("ThreadLogger.getPrefix() called while prefix stack is empty, logging stack trace", new Exception());
		return null;
	    }
	}

	/**
	 * Whitespace-only prefixes are accepted; only null and "" are rejected. The list is created on
	 * first push.
	 */
	public static final synchronized void pushPrefix(final String prefix){
	    if(prefix == null){
		throw new IllegalArgumentException("Cannot take null logging prefix");
	    }
	    if("".equals(prefix)){
		throw new IllegalArgumentException("Cannot take blank logging prefix");
	    }
	    if(m_prefixStack.get() == null){
		m_prefixStack.set(new LinkedList<String>());
	    }
	    m_prefixStack.get().addFirst(prefix);
	}

	/**
	 * Removes and returns the head. Pops must match earlier pushes; an extra pop returns null and
	 * logs a warning.
	 */
	public static final synchronized String popPrefix(){
	    if(m_prefixStack.get() == null){
		getLogger(ThreadLogger.class).warn("ThreadLogger.popPrefix() called while prefix stack is null, logging stack trace", new Exception());
		return null;
	    } else if(m_prefixStack.get().size() > 0) {
		return m_prefixStack.get().removeFirst();
	    } else {
		getLogger(ThreadLogger.class).warn("ThreadLogger.popPrefix() called while prefix stack is empty, logging stack trace", new Exception());
		return null;
	    }
	}
}
