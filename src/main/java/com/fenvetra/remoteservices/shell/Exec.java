package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.util.StringTokenizer;

/** Executes a command given an array of strings. */

public class Exec {

    private Logger m_logger;

    private Consumer m_stdoutConsumer;
    private Consumer m_stderrConsumer;
    private Producer m_stdinProducer;

    private String[] m_args;

    private int m_exitcode = -1;

    private static final int CONSTRUCTING = 0;
    private static final int CONSTRUCTED = 1;
    private static final int RUNNING = 2;
    private static final int DONE = 3;

    private int m_state = CONSTRUCTING;

    public Exec(String command) {
	this(toArray(command));
    }

    /** Convert a string to an array of strings by breaking on white space. 
     * This isn't a perfect solution, because it will not work with args with quoted spaces in them, but it is a start.*/
    public static String[] toArray(String src) {
	StringTokenizer tokenizer = new StringTokenizer(src);
	int numTokens = tokenizer.countTokens();
	String[] array = new String[numTokens];
	for (int i=0; i < numTokens; i++) {
	    String token = tokenizer.nextToken();
	    array[i] = token;
	}
	return array;
    }

    /** This constructor takes only a String array and constructs DevNull producers and StringConsumers for stdin-stderr. */
    public Exec(String[] args) {
	this(args, new DevNull(), new StringConsumer(), new StringConsumer());
    }

    public Exec(String[] args, Producer stdin, Consumer stdout, Consumer stderr) {
	m_logger = LogbackFactory.getLogger(this.getClass());
	if (args==null || args.length==0)
	    throw new IllegalArgumentException ("Null or zero-length argument array passed to Exec.");
	m_args = args;
	m_stdinProducer = stdin;
	m_stdoutConsumer = stdout;
	m_stderrConsumer = stderr;
	m_state = CONSTRUCTED;
    }

    public int run () 
    {
	// An instance runs once: a second call finds DONE and throws, so a new Exec is needed for each
	// run.
	if (m_state != CONSTRUCTED) { // internal error
	    String reason = (m_state < CONSTRUCTED) ? "too early" : "after run has already been invoked.";
	    throw new IllegalStateException ("Exec's run method called " + reason);
	}
	m_state = RUNNING;

	// 0 stays the result only if waitFor returns 0; the catch blocks below set 1 when the process
	// cannot be started or the wait is interrupted.
	m_exitcode = 0; // means we successfully invoked the process.
	String argv0;
        if (m_args != null && m_args.length != 0) {
	    argv0 = m_args[0];
        } else {
            argv0 = "";
        }
	Process process = null;
	try {
	    process = Runtime.getRuntime().exec (m_args);
	    // Both streams are drained on their own threads before waitFor, since a process that fills
	    // its output pipe can block and never exit.
	    m_stdoutConsumer.setProcess (process);
	    m_stdoutConsumer.consume (process.getInputStream ());
	    m_stderrConsumer.consume (process.getErrorStream ());
	    m_stdinProducer.produce (process.getOutputStream ());
	    // The exit code is known before the output is complete, so the consumers are waited on
	    // afterwards before the text is read.
	    m_exitcode = process.waitFor (); // blocks
	    // Wait for return values.
	    m_stdoutConsumer.waitForResult(); 
	    m_stderrConsumer.waitForResult();
	    process.destroy ();
	} catch (InterruptedException intexn) { // got by blocking on process waitFor.
	    m_logger.error ("Error: thread interrupted while executing " + argv0, intexn);
	    m_exitcode = 1;
	    // The process is ended, which also ends the threads reading its output, and the caller
	    // keeps its interrupt status.
	    process.destroy ();
	    Thread.currentThread ().interrupt ();
	} catch (IOException ioexn) { // can occur when process.exec is trying to execute non-existant command.
	    m_logger.error ("Error, probably meaning file-not-found, while executing " + argv0 +": " + ioexn, ioexn);
	    m_exitcode = 1;
	}
	m_state = DONE;
	return m_exitcode;
    }

// Accessors:
    public int getExitCode ()
    {
	return m_exitcode;
    }

    public boolean isSuccess() {
        return (m_exitcode == 0);
    }
    public boolean isFailure() {
        return (m_exitcode != 0);
    }

    public String[] getArgs () { return m_args; }
    public Consumer getErrorConsumer() { return m_stderrConsumer; }
    public Producer getInputProducer() { return m_stdinProducer; }
    public Consumer getOutputConsumer() { return m_stdoutConsumer; }

    /** Convenience method, returns the stdout text returned by the process.
     * Works only for Exec's whose consumers are StringConsumers. */
    public String getOutputText ()
    {
        return m_stdoutConsumer.toString ();
    }
    /** Convenience method, returns the stdout text returned by the process, split into lines.
     * Works only for Exec's whose consumers are StringConsumers. */
    public String[] getOutputTextLines ()
    {
        String outputText = getOutputText ();
        if (outputText == null)
            outputText = ""; //  avoids calling split on a null String.
        // An empty output still yields one element, the empty string, so callers never get a
        // zero-length array.
        String[] lines = outputText.split ("\\n");
        return lines;
    }

    /** Convenience method, returns the error text returned by the process.
     * Works only for Exec's whose consumers are StringConsumers. */
    public String getErrorText ()
    {
        return m_stderrConsumer.toString ();
    }
}
