/*
 * Sends the database schema followed by the data of all tables as one SQL text stream. It uses the
 * inherited dump_schema and then dump_tables. GET and POST receive the content, HEAD receives only
 * the headers, and any other method gets a 501 error.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Dump the database schema and the data of all tables as SQL
 * <p>
 *
 **/

public class ServDumpSchemaData extends Serv
{
	Connection con;

	public ServDumpSchemaData(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "DumpSchemaData", "_TITLE_");

		this.con=con;
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		String method=req.getMethod();
		boolean headOnly;

		if (method.equalsIgnoreCase("get"))
			headOnly=false;
		else
		if (method.equalsIgnoreCase("post"))
			headOnly=false;
		else
		if (method.equalsIgnoreCase("head"))
			headOnly=true;
		else {
			res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		// The current time as Last-modified, together with no-cache, makes each download look
		// freshly generated.
		long lastMod=System.currentTimeMillis();

		res.setStatus(HttpServletResponse.SC_OK);
		res.setHeader("Cache-Control","no-cache");
		res.setDateHeader("Last-modified",lastMod);
		res.setContentType("application/octet-stream");

		// A HEAD request stops here, after the status and headers are set and before any database
		// work.
		if (headOnly)
			return;

		String q="select discid, discname, filename, size, ts, hash "+
			"from files "+
			"order by discname, filename";

		OutputStream out=res.getOutputStream();
		// The schema is written before any table data in the same stream, and the stream is closed
		// only after both calls return.
		dump_schema(out, logger, con);
		dump_tables(out, logger, con);
		out.close();
	}
}
