package com.cydavik.ccnoc.common.java;

import com.cydavik.ccnoc.common.java.io.IOUtil;
import com.cydavik.ccnoc.common.java.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates the process for running commands.
 *
 */
public abstract class CommandExecutor {
    /**
     * Set once when the class loads. Null means no validator could be loaded, and every check then
     * skips the known-executable test and only warns about spaces.
     */
    private static final ExecutableValidator m_validator;    
    
    static {
        // Runs once per class loader, so a validator that becomes loadable later is never picked
        // up.
        m_validator = getExecutableValidator();
    }
    
    /**
     * Reflectively load a class instance for the class that validates
     * external processes.
     * 
     * @return The ExecutableValidator instance or null if one could not be instantiated
     */
    private static final ExecutableValidator getExecutableValidator() {
        ExecutableValidator retval = null;
        try {
            // Looked up by name so this class needs the validator's class only at run time. The
            // static getInstance method is invoked with a null receiver, and its result must be an
            // ExecutableValidator or the cast fails into the catch below.
            retval = (ExecutableValidator)Class.forName("org.opennms.netmgt.ExternalExecutableConstants")
                                               .getMethod("getInstance")
                                               .invoke(null);
        } catch (Throwable e) {
            ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
            log.warn("Could not instantiate an ExecutableValidator for the CommandExecutor class");
            if(log.isDebugEnabled()) {
                log.debug("Exception was: " + e.getMessage(), e);
            }
            retval = null;
        }
        return retval;
    }
    
    /**
     * Reads the lines of a process stream into a buffer, keeping those before
     * the first empty line.
     * 
     *
     */
    public static class BufferedReaderRunnable implements Runnable {
        /**
         * The buffered reader attached to the process
         */
        private BufferedReader br_ = null;
        /**
         * The results of the process' output
         */
        private StringBuffer results_ = null;
        
        /**
         * A boolean flag that indicates if this reader should stop it's
         * output after a certain amount
         */
        private boolean limited_ = false;
        
        public BufferedReaderRunnable(BufferedReader br, boolean limited) {
            br_ = br;
            results_ = new StringBuffer();
            limited_ = limited;
        }

        /**
         * Keeping stops at end of stream or at the first empty line, whichever comes first. With
         * limited set, at most five lines are kept; seven lines of output yield lines one to five.
         * Later lines are read to the end of the stream and dropped, so the process never blocks
         * on a full pipe. An IOException is logged and the lines read so far are kept.
         */
        public void run() {
            ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
            try {
                String line = br_.readLine();
                // read only 5 lines max if limited
                int i = 0;
                // An empty line ends the loop just as end of stream does.
                while (line != null && line.length() > 0) {
                    if (limited_) {
                        // i counts the lines already appended, so this check stops the loop before
                        // a sixth line is added.
                        if (i >= 5) {
                            line = null;
                            break;
                        }
                    }
                    results_.append(line).append("\n");
                    line = br_.readLine();
                    i++;
                }
                while (br_.readLine() != null) {
                    // dropped
                }
            } catch (IOException e) {
                log.error("Unable to read stream from process", e);
            }

        }

        /**
         * Returns the live buffer. While the reading thread is still running, its content can
         * still grow.
         */
        public StringBuffer getResults() {
            return results_;
        }

        public void setResults(StringBuffer results) {
            results_ = results;
        }

    }
    
    /**
     * Convenience method for returning a Process object for an executed command.
     * This process object can be used by calling code to cross-compare outputs
     * and results.
     * This is a convenience method for other classes that need the Java Process
     * class rather than defining it separately.
     * 
     * @param commandLine The command to register and execute.
     * 
     * @return The Process object of the newly-executed process.
     */
    public static final Process executeAndGetProcess(String commandLine) {
        // Returns null when exec throws IOException, as the array overload does.
        return executeAndGetProcess(Strings.splitExecArguments(commandLine));
    }
    
	/**
	 * Convenience method for returning a Process object for an executed command.
	 * This process object can be used by calling code to cross-compare outputs
	 * and results.
     * This is a convenience method for other classes that need the Java Process
     * class rather than defining it separately.
	 * 
     * @param commandArray The command array to register and execute.
     * 
	 * @return The Process object of the newly-executed process.
	 */
	public static final Process executeAndGetProcess(String[] commandArray) {
		ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
		// This check only logs. An unknown or empty command still reaches exec.
		checkCommandArguments(commandArray);
		try {
			log.info("Executing command: " + Arrays.asList(commandArray).toString());
			// Each array element reaches the process as one argument, with no shell interpreting
			// it.
			return Runtime.getRuntime().exec(commandArray);
		} catch (IOException e) {
			log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), e);
		}
		// Null means exec failed, so callers must check before using the Process.
		return null;
	}

	/**
	 * Convenience method for getting a return code.
	 * 
	 * @param commandLine The command to execute
     * @param stdin data to be streamed to the command's standard input, if null none will
     *        be streamed
	 * 
	 * @return the return code value provided by the executed process
	 */
	public static final int executeAndGetReturnCode(String commandLine, String stdin) {
		return executeAndGetReturnCode(Strings.splitExecArguments(commandLine), stdin);
	}

	/**
	 * Executes and returns a return code from an executed process.
	 * 
	 * @param commandArray The command array to execute
	 * @param stdin data to be streamed to the command's standard input, if null none will
	 *        be streamed
	 * 
	 * @return the result code of the executed process.
	 */
	public static final int executeAndGetReturnCode(String[] commandArray, String stdin) {
		// No stderr destination, so standard error is not copied anywhere.
		return executeAndGetReturnCode(commandArray, stdin, null);
	}
	

    /**
     * Executes and returns a return code from an executed process. The process
     * is polled for up to 30 seconds; if it has not finished by then, it is
     * destroyed and the returned code is -1, as it is when it cannot be run.
     * 
     * @param commandArray The command array to execute 
     * @param stdin data to be streamed to the command's standard input, if null none will
     *        be streamed
     * @param stderr destination for data from standard error of the executing process.
     *        May be null if not validating the content of stderr.
     * 
     * @return the result code of the executed process.
     */
    public static final int executeAndGetReturnCode(String[] commandArray, String stdin, OutputStream stderr) {
        ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        // Changed only when exitValue succeeds, so exec failure, interruption and timeout all
        // return -1.
        int returnCode = -1;
        try {
            checkCommandArguments(commandArray);
            
            log.info("Executing command: " + Arrays.asList(commandArray).toString());
            Process command = Runtime.getRuntime().exec(commandArray);
            
            // Stdin is written and closed before the wait, so the process sees end of input. A
            // null stdin leaves the process's input open.
            if(stdin != null) {
                //Stream in values
                BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(command.getOutputStream()));
                if(log.isDebugEnabled()) {
                    log.debug("Streamed arguments: " + stdin);
                }
                processInput.write(stdin);
                processInput.flush();
                processInput.close();
            }
            
            BufferedReader processOutput = new BufferedReader(new InputStreamReader(command.getInputStream()));
            // Standard output is read while the process runs, so it never blocks on a full pipe.
            BufferedReaderRunnable outputReader = new BufferedReaderRunnable(processOutput, false);
            Thread orThread = new Thread(outputReader);
            orThread.start();
            Thread erThread = null;
            if (stderr != null) {
                // Only when a destination is given; otherwise standard error is never read here.
                // It is copied on its own thread, beside standard output.
                final InputStream errorStream = command.getErrorStream();
                erThread = new Thread() {
                    public void run() {
                        try {
                            IOUtil.streamToStream(errorStream, stderr);
                        } catch (IOException e) {
                            ThreadLogger.getLogger(CommandExecutor.class).error("Unable to copy standard error", e);
                        }
                    }
                };
                erThread.start();
            }


            //Stop waiting for the process after 30 seconds.
            long timeout = 30 * 1000;
            // Wall-clock timing with one poll per second. The last poll can happen at 29999 ms and
            // be followed by a full sleep, so the wait can last up to about 31 seconds.
            long start = System.currentTimeMillis();
            String commandResult = "Command timed out (30 seconds)";
            
            while ((System.currentTimeMillis() - start) < timeout) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running; that exception is the "not finished yet" signal.
                    returnCode = command.exitValue();
                    commandResult = "Command completed with return code " + returnCode;
                    break;
                } catch (IllegalThreadStateException ise) {
                    Thread.sleep(1000L);
                }
            }    
            if (returnCode == -1) {
                // timed out: the process is not left running
                command.destroy();
            }
            orThread.join(1000);
            if (erThread != null) {
                erThread.join(1000);
            }
                
            if (processOutput != null) {
                log.info("Process output:");                
                // Standard output up to the first empty line.
                log.info(outputReader.getResults());
            }
            
            if(log.isDebugEnabled()) {
                log.debug(commandResult);
            }
        } catch (IOException e) {
            log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), e);
        } catch (InterruptedException e) {
            log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), e);
            Thread.currentThread().interrupt();
        }
        return returnCode;
    }
    
	/**
	 * Executes a command and fetches an input stream for the standard out of the process.
	 * 
	 * @param commandLine The command to execute
     * @param stdin data to be streamed to the command's standard input, if null none will
     *        be streamed
	 * 
	 * @return an InputStream for the process that was executed.
	 */	
	public static final InputStream executeAndGetInputStream(String commandLine, String stdin) {
		return executeAndGetInputStream(Strings.splitExecArguments(commandLine), stdin);
	}

	/**
	 * Executes and returns an input stream.
	 * 
	 * @param commandArray The command to execute
	 * @param stdin data to be streamed to the command's standard input, if null none will
	 *        be streamed
	 * 
	 * @return an InputStream for the process that was executed.
	 */
	public static final InputStream executeAndGetInputStream(String[] commandArray, String stdin) {
		ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
		InputStream inputStream = null;
		try {
			checkCommandArguments(commandArray);
			
			log.info("Executing command: " + Arrays.asList(commandArray).toString());
						
			Process command = Runtime.getRuntime().exec(commandArray);
			// The caller owns the returned stream and the process behind it. Nothing here waits
			// for exit or reads stderr.
			inputStream = command.getInputStream();
			
			if(stdin != null) {				
				//Stream in values
				BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(command.getOutputStream()));
		        if(log.isDebugEnabled()) {
		            log.debug("Streamed arguments: " + stdin);
		        }

		        
		        processInput.write(stdin);
		        processInput.flush();
		        processInput.close();
			}
		} catch (IOException e) {
			log.error("Error executing command " + Arrays.asList(commandArray).toString(), e);
		}
		// Null if exec fails. If only the stdin write fails, the stream obtained before it is
		// still returned.
		return inputStream;
	}
	
	/**
     * Executes a provided command and takes the arguments provided and,
     * if they are tagged as "streamed," will put them into the stdin stream
     * when they are processed by this command.
     * 
     * @param commandLine The initial command line before any values are
     *                    streamed.
     * @param arguments The List of arguments (Argument class) with their
     *                  values and streamed boolean set.
     *                     
     * @return the return code of the executed command.
     */    
    public static final int executeWithStreamedArguments(String commandLine, List arguments) {
        ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        // The first element is the whole commandLine as one string.
        List<String> commandList = new ArrayList<String>();
        // Stays null unless some argument is streamed, and in that case the process's stdin is
        // left untouched.
        String streamBuffer = null;
        // The split done inside this check is used only for validation. The list still receives
        // commandLine unsplit.
        checkCommandArguments(commandLine);
        commandList.add(commandLine);
    
        for (int i = 0; i < arguments.size(); i++) {
            // Every element must be an Argument; any other type fails with ClassCastException.
            Argument curArg = (Argument)arguments.get(i);
            if(curArg.isStreamed() == false) {
                //Add substitution
                if(curArg.getSubstitution() != null && curArg.getSubstitution().trim().equals("") == false) {
                    commandList.add(curArg.getSubstitution());
                }
                
                //Add actual value
                if(curArg.getValue() != null && curArg.getValue().trim().equals("") == false) {
                    commandList.add(curArg.getValue());
                }else {
                    log.error("UNEXPECTED CONDITION: The value was null or blank");
                }
            }else {
                //Streamed value - add to buffer
                if(streamBuffer == null) {
                    // Streamed parts are joined with no separator. Substitution "a=" with value
                    // "1", followed by value "2", gives "a=12".
                    streamBuffer = "";
                }
                
                //Add substitution
                if(curArg.getSubstitution() != null && curArg.getSubstitution().trim().equals("") == false) {
                    streamBuffer += curArg.getSubstitution();
                }
                
                //Add actual value
                if(curArg.getValue() != null && curArg.getValue().trim().equals("") == false) {
                    streamBuffer += curArg.getValue();
                }else {
                    log.error("UNEXPECTED CONDITION: The streamed value was null or blank");
                }
            }
        }
        
        //Convert the command list to an array
        String[] commandArray = new String[commandList.size()];
        // Array order matches the order of the argument list.
        commandArray = commandList.toArray(commandArray);
        
        if(log.isDebugEnabled()) {
            log.debug(commandList);
        }

        // Same 30-second polling as executeAndGetReturnCode, so a timeout also returns -1.
        return executeAndGetReturnCode(commandArray, streamBuffer);
    }

    /**
     * Checks command line arguments if given a single string arg, will
     * split it into a substring array
     * 
     * @param commandLine
     */
    private static final void checkCommandArguments(String commandLine) {
        String[] commandArray = Strings.splitExecArguments(commandLine);
        checkCommandArguments(commandArray);
    }
    
    /**
     * Checks command line arguments to ensure that they match known executable
     * patterns.  This function will not throw an exception, it will just
     * log the results if the resulting commands do not match an external
     * executable that OpenNMS is aware of.  
     * 
     * @param commandArray The array of the command arguments for this command
     */
    private static final void checkCommandArguments(String[] commandArray) {
        ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        // An empty array only logs an error here, and callers go on to exec.
        if(commandArray.length > 0) {
            // A first element that splits into several parts is still passed whole to exec, where
            // it is taken as a single program path.
            if(Strings.splitExecArguments(commandArray[0]).length > 1) {
                log.warn("UNEXPECTED CONDITION: The main command string contains spaces, this may cause unexpected" +
                         " results: " + commandArray[0]);
            }
                        
            // With no validator, any executable passes without a warning.
            if(m_validator != null) {
                // An unknown executable only produces a warning; execution is never blocked.
                if(m_validator.isKnownExecutable(commandArray[0]) == false) {
                    log.warn("UNEXPECTED CONDITION: The command being executed is not a validated external executable: " + commandArray[0]);
                }
            }
        }else {
            log.error("UNEXPECTED CONDITION: Tried to validate blank command");
        }
    }
    
    /**
     * Checks command line arguments to ensure that they match known executable
     * patterns.  This function will throw an exception because it will
     * be called by the executeAndThrowError methods.  
     * 
     * @param commandArray The array of the command arguments for this command
     */
    private static final void validateCommandArguments(String[] commandArray) throws CommandExecutorException {
        ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        // Same checks as checkCommandArguments, except that an empty array throws COMMAND_MISSING
        // instead of continuing. An unknown executable still only warns.
        if(commandArray.length > 0) {
            if(Strings.splitExecArguments(commandArray[0]).length > 1) {
                log.warn("UNEXPECTED CONDITION: The main command string contains spaces, this may cause unexpected" +
                         " results: " + commandArray[0]);
            }
                        
            if(m_validator != null) {
                if(m_validator.isKnownExecutable(commandArray[0]) == false) {
                    log.warn("UNEXPECTED CONDITION: The command being executed is not a validated external executable: " + commandArray[0]);
                }
            }
        }else {
            log.error("UNEXPECTED CONDITION: Tried to validate blank command");
            // No process exists yet, so no stdout or stderr is attached. buildException also logs
            // the exception.
            throw buildException(null, commandArray, null, null, null, "Empty command Array", 
                    CommandExecutorException.COMMAND_MISSING , null);
        }
    }
    
    /**
     * Builds the command from the streamed arguments and calls
     * executeAndThrowError, which throws an exception if the result code
     * is a non-zero int return value.
     * 
     * @param commandLine The command to execute
     * @param arguments The list of Arguments for the command
     * @param timeout If greater than zero, the timeout in milliseconds
     * 
     * @throws CommandExecutorException
     */
    public static final void executeWithStreamedArgumentsAndThrowError(String commandLine, 
                                                                       List arguments, long timeout) 
            throws CommandExecutorException {
        ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        List<String> commandList = new ArrayList<String>();
        String streamBuffer = null;
        // Validation only logs here. The stricter check happens in executeAndThrowError.
        checkCommandArguments(commandLine);
        commandList.add(commandLine);
    
        for (int i = 0; i < arguments.size(); i++) {
            Argument curArg = (Argument)arguments.get(i);
            if(curArg.isStreamed() == false) {
                //Add substitution
                if(curArg.getSubstitution() != null && curArg.getSubstitution().trim().equals("") == false) {
                    commandList.add(curArg.getSubstitution());
                }
                
                //Add actual value
                if(curArg.getValue() != null && curArg.getValue().trim().equals("") == false) {
                    commandList.add(curArg.getValue());
                }else {
                    log.error("UNEXPECTED CONDITION: The value was null or blank");
                }
            }else {
                //Streamed value - add to buffer
                if(streamBuffer == null) {
                    streamBuffer = "";
                }
                
                //Add substitution
                if(curArg.getSubstitution() != null && curArg.getSubstitution().trim().equals("") == false) {
                    streamBuffer += curArg.getSubstitution();
                }
                
                //Add actual value
                if(curArg.getValue() != null && curArg.getValue().trim().equals("") == false) {
                    streamBuffer += curArg.getValue();
                }else {
                    log.error("UNEXPECTED CONDITION: The streamed value was null or blank");
                }
            }
        }
        
        //Convert the command list to an array
        String[] commandArray = new String[commandList.size()];
        commandArray = commandList.toArray(commandArray);
        
        if(log.isDebugEnabled()) {
            log.debug(commandList);
        }

        // A timeout of 0 or less waits for the process without limit.
        executeAndThrowError(commandArray, streamBuffer, timeout);
    }
    
    public static final void executeAndThrowError(String command) throws CommandExecutorException {
    	if ( command == null ) {
    		throw new IllegalArgumentException("Cannot take null parameters.");
    	}
    	// Uses Strings.split on a single space, not splitExecArguments as the other String
    	// overloads do.
    	String[] params = Strings.split(command, " ");
    	// No stdin and a timeout of 0, so this waits for the process without limit.
    	executeAndThrowError(params, null, 0);
    }

    /**
     * Executes a command and throws an exception if the results are not zero.
     * 
     * @param commandArray The array command line
     * @param stdin The optional standard input to stream into the process
     * @param timeout If greater than zero, this will define a timeout for the method in milliseconds
     *                from the start of the method.
     * 
     * @throws CommandExecutorException If the process does not finish with an exitValue of zero (0)
     *              or if the timeout occurs.
     */
	public static final void executeAndThrowError(String[] commandArray, 
                                                  String stdin,
                                                  long timeout) throws CommandExecutorException {
		ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        // -1 means no exit value has been seen yet; the timeout check below depends on it.
        int returnCode = -1;
        
        // Declared outside the try so the catch blocks can hand the process to buildException,
        // which destroys it.
        Process command = null;
		try {
		    //Validate the arguments for this command
		    validateCommandArguments(commandArray);
		    
			log.info("Executing command: " + Arrays.asList(commandArray).toString());
						
			command = Runtime.getRuntime().exec(commandArray);
			
			//Start threads to process standard out and standard error.  Put
			//the output into string buffers and log them if the process exits
			//with an error code.
			BufferedReader processOutput = new BufferedReader(new InputStreamReader(command.getInputStream()));
			BufferedReader processError = new BufferedReader(new InputStreamReader(command.getErrorStream()));
		
			// Both output streams are drained on their own threads, started before stdin is
			// written and before the wait. This keeps the process from blocking on a full output
			// pipe while this thread waits. Both readers keep only the lines before the first empty line.
			BufferedReaderRunnable outputReader = new BufferedReaderRunnable(processOutput, false);
	        BufferedReaderRunnable errorReader = new BufferedReaderRunnable(processError, false);
	        
	        // Once the process has exited, these threads are given up to a second each to finish
	        // reading, so the captured output is complete when the results are fetched.
	        Thread orThread = new Thread(outputReader);
	        Thread erThread = new Thread(errorReader);
	        
	        orThread.start();
	        erThread.start();
			
			if(stdin != null) {				
				//Stream in values
				BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(command.getOutputStream()));
		        if(log.isDebugEnabled()) {
		            log.debug("Streamed arguments: " + stdin);
		        }
		        
		        processInput.write(stdin);
		        processInput.flush();
		        processInput.close();
			}
			
			//Check for a timeout parameter
			if(timeout > 0) {
				//Iterate until the timeout has been hit or until the
				//return code returns a value
				long start = System.currentTimeMillis();
				// Polled every 100 ms. With a timeout of 250 the process is checked at about 0,
				// 100 and 200 ms, and the last sleep can overrun the limit by up to 100 ms.
				while((System.currentTimeMillis() - start) < timeout) {
					//Check to see if the exit code is updated yet.  If not,
					//catch it and continue the loop.
					try {
						returnCode = command.exitValue();
						
						//If we got here, than the command has exited and we
						//should break out.
						break;
					}catch(IllegalThreadStateException itse) {
						//This is the expected failure - the exit code
						//will not change until the process finishes.
                        try {
                            // The interrupt is swallowed, so it cannot end the wait early.
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            //Keep polling until the timeout is reached
                        }
					}
				}
				
				//If the task timed out, then the return code will still be -1.  
				//Throw an exception because of it.
				if(returnCode == -1) {
					// The process is still running at this point; buildException destroys it.
					throw buildException(command, 
										 commandArray,
										 stdin,
                                         outputReader,
                                         errorReader,
										 "Command timed out before completion. Timeout was (in milliseconds): " + timeout,
										 CommandExecutorException.TIMEOUT,
										 null);
				}
			}else {
				//Sit until the command completes
				returnCode = command.waitFor();
			}
			orThread.join(1000);
			erThread.join(1000);
			
			if(returnCode == 0) {
				log.info(Arrays.asList(commandArray).toString() + " Completed Successfully.");
            }else {
                //Failed command
                throw buildException(command,
									 commandArray,
									 stdin,
                                     outputReader,
                                     errorReader,
									 "Command failed with a return code of: " + returnCode,
									 CommandExecutorException.FAILED_EXECUTION,
									 null);
            }
		}catch(IOException ioe) {
		    log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), ioe);
			// No readers are passed, so an IO error carries no captured output. A process that was
			// started is destroyed.
			throw buildException(command,
							     commandArray,
								 stdin,
                                 null,
                                 null,
								 "Command failed due to an IO Error with a return code of: " + returnCode,
								 CommandExecutorException.IO_ERROR,
								 ioe);
		} catch (InterruptedException e) {
		    log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), e);
			// Only waitFor and the reader joins can raise this, because the polling loop catches its own interrupts.
			throw buildException(command,
								 commandArray,
								 stdin,
								 null,
                                 null,
								 "Command failed due to an interruption with a return code of: " + returnCode,
								 CommandExecutorException.INTERRUPTED,
								 e);
		}
	}
	
	/**
	 * Executes a command and returns its standard output and standard error,
	 * throwing an exception if the results are not zero.
	 * 
	 * @param commandArray
	 * @param stdin
	 * @param timeout
	 * 
	 * @throws CommandExecutorException
	 */
	public static final StringBuffer[] executeAndReturnStdOutAndStdErr(String[] commandArray, 
                                                                       String stdin,
                                                                       long timeout) throws CommandExecutorException {
		ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
        int returnCode = -1;
        
        Process command = null;
        // Index 0 holds stdout and index 1 holds stderr. Both are filled only when the exit code
        // is 0.
        StringBuffer[] retVal = new StringBuffer[2];
		try {
		    //Validate the arguments for this command
		    validateCommandArguments(commandArray);
		    
			log.info("Executing command: " + Arrays.asList(commandArray).toString());
						
			command = Runtime.getRuntime().exec(commandArray);
			
			//Start threads to process standard out and standard error.  Put
			//the output into string buffers and log them if the process exits
			//with an error code.
			BufferedReader processOutput = new BufferedReader(new InputStreamReader(command.getInputStream()));
			BufferedReader processError = new BufferedReader(new InputStreamReader(command.getErrorStream()));
		
			// Same reader setup as executeAndThrowError. Only output up to the first empty line of
			// each stream is captured.
			BufferedReaderRunnable outputReader = new BufferedReaderRunnable(processOutput, false);
	        BufferedReaderRunnable errorReader = new BufferedReaderRunnable(processError, false);
	        
	        Thread orThread = new Thread(outputReader);
	        Thread erThread = new Thread(errorReader);
	        
	        orThread.start();
	        erThread.start();
			
			if(stdin != null) {				
				//Stream in values
				BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(command.getOutputStream()));
		        if(log.isDebugEnabled()) {
		            log.debug("Streamed arguments: " + stdin);
		        }
		        
		        processInput.write(stdin);
		        processInput.flush();
		        processInput.close();
			}
			
			//Check for a timeout parameter
			if(timeout > 0) {
				//Iterate until the timeout has been hit or until the
				//return code returns a value
				long start = System.currentTimeMillis();
				while((System.currentTimeMillis() - start) < timeout) {
					//Check to see if the exit code is updated yet.  If not,
					//catch it and continue the loop.
					try {
						returnCode = command.exitValue();
						
						//If we got here, than the command has exited and we
						//should break out.
						break;
					}catch(IllegalThreadStateException itse) {
						//This is the expected failure - the exit code
						//will not change until the process finishes.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            //Keep polling until the timeout is reached
                        }
					}
				}
				
				//If the task timed out, then the return code will still be -1.  
				//Throw an exception because of it.
				if(returnCode == -1) {
					throw buildException(command, 
										 commandArray,
										 stdin,
                                         outputReader,
                                         errorReader,
										 "Command timed out before completion. Timeout was (in milliseconds): " + timeout,
										 CommandExecutorException.TIMEOUT,
										 null);
				}
			}else {
				//Sit until the command completes
				returnCode = command.waitFor();
			}
			orThread.join(1000);
			erThread.join(1000);
			
			if(returnCode == 0) {
				log.info(Arrays.asList(commandArray).toString() + " Completed Successfully.");

				//Get the results from stdout
                retVal[0] = outputReader.getResults();
                if(log.isDebugEnabled()) {
                    log.debug("executeAndReturnStdOutAndStdErr: stdout from command: "
                              + retVal[0]);
                }
                		
                retVal[1] = errorReader.getResults();
                if(log.isDebugEnabled()) {
                    log.debug("executeAndReturnStdOutAndStdErr: stderr from command: "
                              + retVal[1]);
                }
                
                // The returned buffers are the readers' own, so they can still change while a
                // reader thread is running.
                return retVal;
		    }else {
                //Failed command
                throw buildException(command,
									 commandArray,
									 stdin,
                                     outputReader,
                                     errorReader,
									 "Command failed with a return code of: " + returnCode,
									 CommandExecutorException.FAILED_EXECUTION,
									 null);
            }
		}catch(IOException ioe) {
		    log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), ioe);
			throw buildException(command,
							     commandArray,
								 stdin,
                                 null,
                                 null,
								 "Command failed due to an IO Error with a return code of: " + returnCode,
								 CommandExecutorException.IO_ERROR,
								 ioe);
		} catch (InterruptedException e) {
		    log.error("Error executing command array: " + Arrays.asList(commandArray).toString(), e);
			throw buildException(command,
								 commandArray,
								 stdin,
								 null,
                                 null,
								 "Command failed due to an interruption with a return code of: " + returnCode,
								 CommandExecutorException.INTERRUPTED,
								 e);
		}
	}
	
	/**
	 * Builds and logs the exception and returns it; callers throw it. The process is destroyed
	 * whenever one is passed, even if it has already exited.
	 */
	private static final CommandExecutorException buildException(Process command,
											   					 String[] commandArray, 
											   					 String stdin,
                                                                 BufferedReaderRunnable outputReader,
                                                                 BufferedReaderRunnable errorReader,
											   					 String message,
											   					 String failureCode,
											   					 Throwable t) {
		ThreadLogger log = ThreadLogger.getLogger(CommandExecutor.class);
		CommandExecutorException retVal = null;
		
		if(t == null) {
			retVal = new CommandExecutorException(message);
		}else {
			retVal = new CommandExecutorException(message, t);
		}
		
		// commandArray must not be null, or Arrays.asList throws NullPointerException.
		retVal.setCommandArray(Arrays.asList(commandArray).toString());
		retVal.setFailureCode(failureCode);
		retVal.setStdin(stdin);
		
		// stdout and stderr are attached only when a process is given; without one, the readers
		// are ignored.
		if (command != null) {
			//Kill the process if it is still open to prevent it from
			//staying in memory forever.
			command.destroy();
			
			//Add stdout and stderr to this exception so they can be
			//logged by the code that catches this exception.
			StringBuffer stderr = null;
            StringBuffer stdout = null;
            //Retrieve stderr if it was available
            if(errorReader != null) {
                // Holds the lines read so far, each ending in "\n".
                stderr = errorReader.getResults();
			    retVal.setStdErr(stderr.toString());
            }
            
            //Retrieve stdout if it was available
            if(outputReader != null) {
                stdout = outputReader.getResults();
                retVal.setStdOut(stdout.toString());	
			}
		}
		
		// Every exception is logged here before the caller throws it, so code that catches and
		// logs it again logs it twice.
		retVal.logThisException(log);
		return retVal;
	}
}
