package net.os10000.bldsys.mod_webserver;

public class Server
{
	// every occurrence of from, taken literally, replaced by to
	public static String replace(String text, String from, String to)
	{
		// An empty from puts to before every character and at the end. Null arguments throw.
		return text.replace(from, to);
	}
}
