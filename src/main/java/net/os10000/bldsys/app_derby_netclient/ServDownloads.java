/*
 * Lists download links as an HTML list. The list starts with two fixed links for the whole
 * database, schema plus data and schema only. It then adds two links for each base table, one for
 * its data alone and one for its data with the create statement. Each table link names a
 * schema_table.sql file under the download_data or download_with path, and the relation dump
 * servlet splits that name back into schema and relation at the first underscore. make_page runs
 * the prepared catalog query through do_downloads and fills the page template.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_webserver.Server;

public class ServDownloads extends Serv
{
	String sql;
	Connection con;
	PreparedStatement pstmt;
	protected static final String pp = "net.os10000.bldsys.app_derby_netclient.ServDownloads.";

	public ServDownloads(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "Downloads", "_TITLE_");

		this.con = con;
		try {
			// Joining syscolumns yields one row per column, and distinct collapses these to one
			// row per table; tables of type 'T' that have no column rows are not listed.
			sql="select distinct ss.schemaname, st.tablename "+
				" from sys.sysschemas ss, sys.systables st, sys.syscolumns sc "+
				" where ss.schemaid=st.schemaid and st.tableid=sc.referenceid "+
				"and st.tabletype='T' "+
				" order by ss.schemaname, st.tablename";
			// If preparation fails, pstmt stays null, and do_downloads reports the resulting
			// exception in the list.
			pstmt=con.prepareStatement(sql);
		}
		catch (Exception e) {
			logger.log_stacktrace(e);
		}
	}

	// list download links for the whole database and for every table

	String do_downloads()
	{
		String dsc="download sql file for table ";

		StringBuffer body=new StringBuffer();
		body.append("<h1>Downloads</h1>\n");
		body.append("<ul>\n");
		body.append("<li>"+dsc+"<a href=\"../operations/schema_data.sql\">Schema + Data</a></li>\n");
		body.append("<li>"+dsc+"<a href=\"../operations/schema.sql\">Schema</a></li>\n");

		try {
			ResultSet rs=pstmt.executeQuery();
			while (rs.next()) {
				String schema=rs.getString(1);
				String table=rs.getString(2);

				// The schema and table are joined by an underscore in the file name and inserted
				// without encoding.
				String l1="<a href=\"../download_data/"+schema+"_"+table+".sql\">"+
					table+
					"</a>";
				String l2="<a href=\"../download_with/"+schema+"_"+table+".sql\">"+
					"with create"+
					"</a>";

				body.append("<li>"+dsc+l1+" ("+l2+")"+"</li>\n");
			}

			rs.close();
		}
		catch (Exception e) {
			// An error message is appended after any links already produced, and the list is still
			// closed.
			body.append(print_sql_exception(0, this.sql, e));
		}

		body.append("</ul>\n");

		return body.toString();
	}

	public byte[] make_page(HttpServletRequest req)
		throws ServletException, IOException
	{
		String body=do_downloads();

		String header=make_header("Downloads");
		String title="Downloads";
		String footer=make_footer();

		String out_page=page;
		out_page=Server.replace(out_page,"_HEADER_",header);
		out_page=Server.replace(out_page,"_FOOTER_",footer);
		out_page=Server.replace(out_page,"_TITLE_",title);
		out_page=Server.replace(out_page,"_BODY_",body);
		out_page=Server.replace(out_page,"_PAGE_",title);
		out_page=Server.replace(out_page,"_STATUS_","");

		return out_page.getBytes();
	}
}
