/*
 * Streams every row of the files table as tab-separated text, one line per row, ordered by disc
 * name and then file name. GET and POST receive the data, HEAD receives only the headers, and any
 * other method gets a 501 error. Values are flattened with clean so that each field stays within
 * its column and each row stays on one line.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Dump the files table as tab separated text
 * <p>
 *
 **/

public class ServDump extends Serv
{
	Connection con;

	public ServDump(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "Dump", "_TITLE_");

		this.con=con;
	}

	String clean(String x)
	{
		// Example: "a\tb\nc" becomes "a b c", so an embedded tab or newline cannot split a field
		// or a row.
		return x.replaceAll("[\t\r\n]"," ");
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

		// Last-modified is always the current time, and together with no-cache this keeps clients
		// from reusing an old dump.
		long lastMod=System.currentTimeMillis();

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
		try {
			Statement stmt=con.createStatement();
			ResultSet rs=stmt.executeQuery(q);
			while (rs.next()) {
				String discid=clean(rs.getString(1));
				String discname=clean(rs.getString(2));
				String file=clean(rs.getString(3));
				// Size and timestamp are read as longs, so a SQL NULL in these columns is written
				// as 0.
				String size=clean(Long.toString(rs.getLong(4)));
				String ts=clean(Long.toString(rs.getLong(5)));
				String hash=clean(rs.getString(6));

				// Bytes use the platform default charset.
				out.write((discid+"\t"+discname+"\t"+file+"\t"+size+"\t"+ts+"\t"+hash+"\n").getBytes());
			}
			rs.close();
			stmt.close();
		}
		catch (SQLException sqle) {
			// On an SQL error the failure is logged, lines already written stay in the response,
			// and the stream is still closed.
			do_sql_exception(logger, sqle);
		}

		out.close();
	}
}
