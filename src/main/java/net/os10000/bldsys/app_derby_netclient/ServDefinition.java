/*
 * Shows the definition of one view or table as a single-row HTML table. make_page reads the
 * schema, view and table parameters and passes them to do_definition. do_definition fetches the
 * view text from the catalog through the prepared statement if a view is named, and otherwise gets
 * table DDL from make_create_table. It then adds a link to the browse page. Any exception during
 * the lookup becomes an error message inside the table.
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

public class ServDefinition extends Serv
{
	String sql;
	Connection con;
	PreparedStatement pstmt;
	protected static final String pp = "net.os10000.bldsys.app_derby_netclient.ServDefinition.";

	public ServDefinition(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "Definition", "_TITLE_");

		this.con = con;

		try {
			// Joins schemas, tables and views to find the stored view text, which is the third
			// column, for one schema and view name.
			sql=	"select ss.schemaname, st.tablename, sv.viewdefinition "+
				" from sys.sysschemas ss, sys.systables st, sys.sysviews sv "+
				" where ss.schemaid=st.schemaid and st.tableid=sv.tableid "+
				"  and ss.schemaname=? and st.tablename=? "+
				" order by ss.schemaname, st.tablename";
			// If preparation fails, pstmt stays null, and make_view_definition later throws an
			// exception that do_definition reports in the page.
			pstmt=con.prepareStatement(sql);
		}
		catch (Exception e) {
			logger.log_stacktrace(e);
		}
	}

	public String make_view_definition(String schema, String view) throws Exception
	{
		String res="";

		// Returns an empty string when no view matches, so a wrong name shows an empty definition
		// rather than an error.
		pstmt.setString(1,schema);
		pstmt.setString(2,view);
		ResultSet rs=pstmt.executeQuery();

		if (rs.next())
			res=rs.getString(3);

		rs.close();

		return res;
	}

	public String make_table_definition(String schema, String table) throws Exception
	{
		return make_create_table(con, schema, table);
	}

	public String make_relation_link(String schema, String relation )
	{
		String sn=URL_Encode(schema);
		String rn=URL_Encode(relation);
		// Omits order, offset and rows, so the browse page uses its defaults of no ordering,
		// offset 0 and 1000 rows.
		return "<a href=\"../operations/browse.html?schema="+sn+"&relation="+rn+"\">"+html_escape(relation)+"</a>";
	}

	/**
	 * Render the definition of a view, or else of a table, as an HTML table.
	 *
	 **/

	String do_definition(String schema,String view,String table)
	{
		StringBuffer body=new StringBuffer("<table border=1>\n");
		body.append("<tr><th>Schema</th><th>Name</th><th>Definition</th></tr>\n");

		try {
			String relation, res;

			// A view name takes precedence when both view and table are given.
			if (view!=null) {
				relation=view;
				res=make_view_definition(schema,relation);
			}
			else {
				relation=table;
				res=make_table_definition(schema,relation);
			}
			String rl=make_relation_link(schema,relation);

			// The definition text is HTML-escaped, so SQL such as a < b comparisons displays
			// literally.
			body.append("<tr><td>"+html_escape(schema)+"</td><td>"+rl+"</td><td>"+html_escape(res)+"</td></tr>\n");
		}
		catch (Exception e) {
			body.append(print_sql_exception(0, this.sql, e));
		}
		body.append("</table>\n");

		return body.toString();
	}

	public byte[] make_page(HttpServletRequest req)
		throws ServletException, IOException
	{
		// parse encoded parameters
		String[] s=req.getParameterValues("schema");
		String schema=s==null? null : s[0];
		String[] v=req.getParameterValues("view");
		String view=v==null? null : v[0];
		String[] t=req.getParameterValues("table");
		String table=t==null? null : t[0];

		String body=do_definition(schema,view,table);

		String header=make_header("Definition");
		String title="Definition";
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
