package com.cydavik.ccnoc.common.java;

/**
 * Exception that encompasses process failure types.
 * 
 *
 */
public class CommandExecutorException extends Exception {
	//Exception failure codes
	public static final String COMMAND_NOT_FOUND = "COMMAND_NOT_FOUND";
	/**
	 * Failure codes are plain strings set through setFailureCode. COMMAND_MISSING marks an empty
	 * command array.
	 */
	public static final String COMMAND_MISSING = "COMMAND_MISSING";
	public static final String FAILED_EXECUTION = "FAILED_EXECUTION";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String IO_ERROR = "IO_ERROR";
	public static final String INTERRUPTED = "INTERRUPTED";

	/**
	 * The failure code for the exception
	 */
	private String failureCode_ = null;
	/**
	 * A String representation of the command array that was executed
	 */
	private String commandArray_ = null;
	/**
	 * The results from stderr
	 */
	private String stdErr_ = null;
	/**
	 * The results from stdout
	 */
	private String stdOut_ = null;
	/**
	 * The data that was provided to stdin
	 */
	private String stdin_ = null;
	
	public CommandExecutorException() {
		
	}

	public CommandExecutorException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandExecutorException(String message) {
		super(message);
	}
	
	/**
	 * The only constructor that sets the failure code. The others leave it null until
	 * setFailureCode is called.
	 */
	public CommandExecutorException(String message, String failureCode) {
		super(message);
		failureCode_ = failureCode;
	}

    public CommandExecutorException(Throwable cause) {
    	super(cause);
    }

	public String getCommandArray() {
		return commandArray_;
	}

	public String getFailureCode() {
		return failureCode_;
	}

	public String getStdErr() {
		return stdErr_;
	}
	
	public String getStdin() {
		return stdin_;
	}

	public String getStdOut() {
		return stdOut_;
	}

	public void setCommandArray(String commandArray) {
		commandArray_ = commandArray;
	}

	public void setFailureCode(String failureCode) {
		failureCode_ = failureCode;
	}

	public void setStdErr(String stdErr) {
		stdErr_ = stdErr;
	}
	
	public void setStdin(String stdin) {
		stdin_ = stdin;
	}
	
	public void setStdOut(String stdOut) {
		stdOut_ = stdOut;
	}
	
	/**
	 * Logs all of the components of this exception to the log - this includes
	 *        the commandArray, stdin, stdErr, stdout and failure code if they are populated.
	 */
	public void logThisException(ThreadLogger logger) {
		// The failed-command line is always logged, even when commandArray_ is null. The other
		// parts are logged only when set.
		logger.error(this.getClass().getSimpleName() + " is logging a failure");
		logger.error("Failed command: " + commandArray_);
		if(stdin_ != null) {
			// Trimmed, so leading and trailing blank lines and the final newline from the readers
			// are dropped.
			logger.error("STDIN of failed command:\n" + stdin_.trim());
		}
		if(stdOut_ != null) {
			logger.error("STDOUT of failed command:\n" + stdOut_.trim());
		}
		if(stdErr_ != null) {
			logger.error("STDERR of failed command:\n" + stdErr_.trim());
		}
        if(failureCode_ != null) {
        	logger.error("Failure code of failed command: " + failureCode_);
        }
		// The exception object itself is logged last, after its parts.
		logger.error(this);
	}
}
