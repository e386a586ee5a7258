/*
 * Exercises CommandExecutor on real processes (sh, cat, yes, head, sleep), so it needs a POSIX
 * shell: return codes, input fed to standard input, separate capture of standard output and error,
 * the failure codes in CommandExecutorException for failing, timed-out and empty commands, and
 * arguments that are written to standard input instead of the command line.
 */
package com.cydavik.ccnoc.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CommandExecutorTest {


    /**
     * Returns the exception that executeAndThrowError throws for the command, with no input, or
     * fails the test with an AssertionError when it returns normally.
     */
    static CommandExecutorException failure(String[] command, long timeout) {
        try {
            CommandExecutor.executeAndThrowError(command, null, timeout);
        } catch (CommandExecutorException e) {
            return e;
        }
        throw new AssertionError("no exception for " + Arrays.asList(command));
    }

    /**
     * The 60-second limit turns a process that never ends, or a pipe that is never drained, into a
     * test failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void returnCodesStandardInputAndStandardError() throws Exception {
        assertEquals(3, CommandExecutor.executeAndGetReturnCode(new String[] {"sh", "-c", "exit 3"}, null));
        assertEquals(0, CommandExecutor.executeAndGetReturnCode("true", null));
        // The script reads one line, abcd, and exits with its length, 4, which shows the input
        // string reached standard input.
        assertEquals(4, CommandExecutor.executeAndGetReturnCode(new String[] {"sh", "-c", "read line; exit ${#line}"}, "abcd\n"));

        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // The third argument receives standard error; echo adds the newline.
        CommandExecutor.executeAndGetReturnCode(new String[] {"sh", "-c", "echo oops >&2"}, null, stderr);
        assertEquals("oops\n", stderr.toString("UTF-8"));
        // standard output beyond the pipe's size is read while standard error is copied
        stderr.reset();
        // head writes 200000 bytes to standard output before the shell reaches echo, so the call
        // returns only if that output is drained.
        assertEquals(0, CommandExecutor.executeAndGetReturnCode(
                new String[] {"sh", "-c", "yes | head -c 200000; echo oops >&2"}, null, stderr));
        assertEquals("oops\n", stderr.toString("UTF-8"));
        // A command that cannot be started gives -1, not an exception.
        assertEquals(-1, CommandExecutor.executeAndGetReturnCode(new String[] {"/no/such/command"}, null));

        InputStream out = CommandExecutor.executeAndGetInputStream(new String[] {"cat"}, "through cat");
        assertEquals("through cat", new String(out.readAllBytes(), StandardCharsets.UTF_8));
        Process process = CommandExecutor.executeAndGetProcess("echo started");
        assertEquals("started\n", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, process.waitFor());
    }

    @Test(timeout = 60000)
    public void throwingFormsReportEachFailure() throws Exception {
        CommandExecutor.executeAndThrowError("true");
        // an empty line, then more output than the pipe holds
        CommandExecutor.executeAndThrowError(new String[] {"sh", "-c", "echo; yes | head -c 200000"}, null, 0);
        // Element 0 holds standard output and element 1 standard error; cat copies the input line
        // in\n to output.
        StringBuffer[] output = CommandExecutor.executeAndReturnStdOutAndStdErr(
                new String[] {"sh", "-c", "cat; echo err >&2"}, "in\n", 5000);
        assertEquals("in\n", output[0].toString());
        assertEquals("err\n", output[1].toString());

        // Exit status 2 gives FAILED_EXECUTION; getStdErr is also the assertion message, so a
        // failure shows what was captured.
        CommandExecutorException failed = failure(new String[] {"sh", "-c", "echo out; echo bad >&2; exit 2"}, 5000);
        assertEquals(CommandExecutorException.FAILED_EXECUTION, failed.getFailureCode());
        assertTrue(failed.getStdErr(), failed.getStdErr().contains("bad"));
        // sleep 5 outlasts a timeout of 300, giving TIMEOUT; an empty command array gives
        // COMMAND_MISSING.
        assertEquals(CommandExecutorException.TIMEOUT, failure(new String[] {"sleep", "5"}, 300).getFailureCode());
        assertEquals(CommandExecutorException.COMMAND_MISSING, failure(new String[0], 0).getFailureCode());
        try {
            // false exits 1, so the capturing form throws instead of returning its buffers.
            CommandExecutor.executeAndReturnStdOutAndStdErr(new String[] {"false"}, null, 5000);
            fail("failing command accepted");
        } catch (CommandExecutorException e) {
            assertEquals(CommandExecutorException.FAILED_EXECUTION, e.getFailureCode());
        }
        try {
            CommandExecutor.executeAndReturnStdOutAndStdErr(new String[] {"sleep", "5"}, null, 300);
            fail("timeout not reported");
        } catch (CommandExecutorException e) {
            assertEquals(CommandExecutorException.TIMEOUT, e.getFailureCode());
        }
    }

    @Test
    public void streamedArgumentsGoToStandardInput() throws Exception {
        // the script sees "-n" and "5" as arguments and reads "key=secret" from standard input
        String script = "read line; test \"$1 $2 $line\" = \"-n 5 key=secret\"";
        // sh -c takes the word after the script as $0, so the prefix -n and value 5 become $1 and
        // $2, and the streamed key= secret argument arrives as the line key=secret on standard
        // input; test then exits 0.
        assertEquals(0, CommandExecutor.executeWithStreamedArguments("sh", Arrays.asList(
                new Argument(null, "-c", false), new Argument(null, script, false), new Argument(null, "sh", false),
                new Argument("-n", "5", false), new Argument("key=", "secret", true))));
        // Changing only the streamed value makes the comparison fail, and sh passes on test's exit
        // status, 1.
        assertEquals(1, CommandExecutor.executeWithStreamedArguments("sh", Arrays.asList(
                new Argument(null, "-c", false), new Argument(null, script, false), new Argument(null, "sh", false),
                new Argument("-n", "5", false), new Argument("key=", "other", true))));

        CommandExecutor.executeWithStreamedArgumentsAndThrowError("sh", Arrays.asList(
                new Argument(null, "-c", false), new Argument(null, script, false), new Argument(null, "sh", false),
                new Argument("-n", "5", false), new Argument("key=", "secret", true)), 5000);
        try {
            // Without -n 5, the compared text becomes two spaces and key=other, so test exits 1
            // and the throwing form reports FAILED_EXECUTION.
            CommandExecutor.executeWithStreamedArgumentsAndThrowError("sh", Arrays.asList(
                    new Argument(null, "-c", false), new Argument(null, script, false),
                    new Argument(null, "sh", false), new Argument("key=", "other", true)), 5000);
            fail("failing command accepted");
        } catch (CommandExecutorException e) {
            assertEquals(CommandExecutorException.FAILED_EXECUTION, e.getFailureCode());
        }
    }
}
