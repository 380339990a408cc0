package net.os10000.bldsys.app_derby_netclient;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Dump a single table as SQL
 * <p>
 *
 **/

public class ServDumpRelation extends Serv
{
	Connection con;

	public ServDumpRelation(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "DumpRelation", "_TITLE_");

		this.con=con;
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		String method=req.getMethod();
		boolean headOnly;

		// GET and POST return the dump, HEAD returns only the headers, and any other method gets
		// 501.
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

		// the URI has to end on schema_relation.sql for this to operate

		String uri=req.getRequestURI();
		if (!uri.endsWith(".sql"))
			throw new ServletException("uri="+uri+", should end on '.sql'!");

		// strip off any leading path
		int beg=uri.lastIndexOf('/')+1;
		// Drops the 4-character ".sql". Example: "/download_with/APP_MY_TAB.sql" leaves
		// "APP_MY_TAB".
		int end=uri.length()-4;

		// schema and relation are joined by an underscore, so
		// schema names cannot contain underscores, while
		// relation names can

		String[] parts=uri.substring(beg,end).split("_",2);
		// With the limit of 2, "APP_MY_TAB" splits into APP and MY_TAB. A name with no underscore
		// yields one part, and parts[1] then throws.
		String schema=parts[0];
		String relation=parts[1];

		long lastMod=System.currentTimeMillis();

		// The headers are set before the HEAD check so HEAD gets the same headers as GET.
		res.setStatus(HttpServletResponse.SC_OK);
		res.setHeader("Cache-Control","no-cache");
		res.setDateHeader("Last-modified",lastMod);
		res.setContentType("application/octet-stream");

		if (headOnly)
			return;

		String q="select discid, discname, filename, size, ts, hash "+
			"from files "+
			"order by discname, filename";

		OutputStream out=res.getOutputStream();
		// Only paths containing /download_with/ include the CREATE statement; other paths get data
		// only.
		boolean with_create=uri.indexOf("/download_with/")>-1;
		dump_table(out, logger, con, schema, relation, with_create);
		out.close();
	}
}
