package net.os10000.bldsys.lib_logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to standard error; the newest Logger made is
 * kept in last_logger for those that have none handed to them.
 **/

public class Logger
{
	/**
	 * Every constructor replaces this, so the newest Logger wins. It stays null until one is made.
	 */
	public static Logger last_logger = null;

	public Logger()
	{
		last_logger = this;
	}

	public void logln(String line)
	{
		System.err.println(line);
	}

	public void loglnts(String line)
	{
		// The prefix is local time to the second, followed by one space.
		logln(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
	}

	public static String make_stacktrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		// The trace includes the cause chain, as printStackTrace does.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public void log_stacktrace(Exception e)
	{
		logln(make_stacktrace(e));
	}

	// never returns: the caller cannot go on
	public void loop_indefinitely()
	{
		while (true) {
			// Interrupts are swallowed, so even an interrupted thread stays here.
			try {
				Thread.sleep(60000);
			}
			catch (InterruptedException e) { }
		}
	}
}
