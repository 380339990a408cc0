/*
 * Renders one page of a table or view as HTML. The page has previous and next links, a form to
 * change the page size, column headers that re-sort the page, and, for base tables only, a per-row
 * link that opens the SQL page with a commented-out delete statement. make_page reads the request
 * parameters and do_browse builds the body. do_browse first looks up the relation's type through
 * the prepared catalog query. It then runs select * on the relation, skipping rows before the
 * offset and stopping after offset plus rows. The constructor creates the plain statement and the
 * prepared statement once, and every request to the same instance reuses them over one shared
 * connection.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_webserver.Server;

/**
 * Browse the rows of a table or view page by page.
 **/

public class ServBrowse extends Serv
{
	/**
	 * Holds the catalog type query text; do_browse also passes it to print_sql_exception when the
	 * row query fails.
	 */
	String sql;
	Connection con;
	Statement stmt;
	PreparedStatement pstmt;

	protected static final String pp = "net.os10000.bldsys.app_derby_netclient.ServBrowse.";

	public ServBrowse(Logger logger, Connection con, String jar_prefix)
	{
		super(logger, jar_prefix, "Browse", "_TITLE_");

		this.con = con;

		// create a statement up-front
		try {
			// If creation fails, stmt stays null, and the row query in do_browse later throws an
			// exception that its catch block turns into an error message in the page.
			stmt = con.createStatement();
		}
		catch (SQLException e) {
			do_sql_exception(logger, e);
		}

		// prepared statement for views vs. tables selection
		try {
			// Returns the type code of the named relation; the first placeholder is the schema
			// name and the second is the table name, and do_browse treats code "T" as a base
			// table.
			sql = "select st.tabletype "+
				"from sys.sysschemas ss, sys.systables st "+
				"where ss.schemaid=st.schemaid and ss.schemaname=? "+
				"and st.tablename=?";
			pstmt = con.prepareStatement(sql);
		}
		catch (Exception e) {
			logger.log_stacktrace(e);
		}
	}

	public String make_link(
		String schema,
		String relation,
		String order,
		String offset,
		String rows,
		String label
	) {
		// Every query value is URL-encoded, but the label is inserted as given.
		return "<a href=\"../operations/browse.html?"+
			"schema="+URL_Encode(schema)+
			"&relation="+URL_Encode(relation)+
			"&order="+URL_Encode(order)+
			"&offset="+URL_Encode(offset)+
			"&rows="+URL_Encode(rows)+
			"\">"+label+"</a>";
	}

	public String make_sort_header(
		String schema,
		String relation,
		String order,
		String offset,
		String rows,
		String header
	) {
		String info="";

		// Clicking the current sort column again restarts at offset 0 and shows "!" after the
		// name; for example, with order "NAME" the NAME header reads "NAME!" and links to offset
		// 0, while other headers keep the current offset.
		if (order.compareTo(header)==0) {
			info="!";
			offset="0";
		}

		return make_link(
			schema,
			relation,
			header,
			offset,
			rows,
			header+info
		);
	}

	// Compute the previous offset for rows. If offset is already 0
	// there is no previous one. Otherwise decrease but not below 0.

	String prev_offset(String offset,String rows)
	{
		int off=Integer.parseInt(offset);
		int rws=Integer.parseInt(rows);
		// Example: offset 1500 and rows 1000 give 500, while offset 300 gives -700, which is
		// clamped to 0; non-numeric input throws NumberFormatException, and do_browse calls this
		// outside its try block.
		int new_off=off-rws;

		if (new_off<0)
			new_off=0;

		return off==0? null : Integer.toString(new_off);
	}

	private static String quote_ident(String name)
	{
		// Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b";
		// quoted identifiers are case-sensitive in SQL, so the name must match the catalog
		// spelling exactly.
		return "\""+name.replace("\"","\"\"")+"\"";
	}

	String next_offset(String offset,String rows)
	{
		int off=Integer.parseInt(offset);
		int rws=Integer.parseInt(rows);

		// No upper bound is applied, so the next link appears even on the last page; for example,
		// 0 plus 1000 gives 1000.
		return Integer.toString(off+rws);
	}

	public String make_rowcount( String schema, String relation, String order, String offset, String rows )
	{
		// Only rows is editable; submitting posts the other four values back unchanged from hidden
		// fields.
		return	"<form action=\"../operations/browse.html\" "+
			"method=\"post\" enctype=\"application/x-www-form-urlencoded\">"+
			"<input type=\"hidden\" name=\"schema\" value=\""+
				URL_Encode(schema)+"\"></input>"+
			"<input type=\"hidden\" name=\"relation\" value=\""+
				URL_Encode(relation)+"\"></input>"+
			"<input type=\"hidden\" name=\"order\" value=\""+
				URL_Encode(order)+"\"></input>"+
			"<input type=\"hidden\" name=\"offset\" value=\""+
				URL_Encode(offset)+"\"></input>"+
			"<input type=\"text\" size=4 name=\"rows\" value=\""+
				URL_Encode(rows)+"\"></input>"+
			"<input type=\"submit\" name=\"s\" value=\"rows\"></input>"+
			"</form>";
	}

	/**
	 * Render one page of rows of the given relation as an HTML table.
	 *
	 **/

	String do_browse(String schema, String relation, String order, String offset, String rows)
	{
		// prior to an SQL operation, we need to know, whether we operate on a view or
		// a table. If it is a view, we have to skip producing the delete command
		// but a table

		String tpe="";
		// If the lookup finds no row or fails, tpe stays empty and no delete links are produced.
		try {
			pstmt.setString(1,schema);
			pstmt.setString(2,relation);
			ResultSet rs=pstmt.executeQuery();
			if (rs.next())
				tpe=rs.getString(1);
			rs.close();
		}
		catch (SQLException sqle) {
			do_sql_exception(logger, sqle);
		}

		// Missing parameters default to no ordering, offset 0 and 1000 rows per page.
		order=order==null? "" : order;
		offset=offset==null? "0" : offset;
		rows=rows==null? "1000" : rows;

		StringBuffer body=new StringBuffer();
		body.append("RELATION: "+html_escape(schema+"."+relation)+"<br>\n");

		String rowcount=make_rowcount(schema,relation,order,offset,rows);
		String prev=prev_offset(offset,rows);
		// At offset 0 the back arrow is plain text rather than a link.
		prev=prev==null? "<--" : make_link(schema,relation,order,prev,rows,"<--");
		String next=make_link(schema,relation,order,next_offset(offset,rows),rows,"-->");

		body.append(
			"<table><tr><td>"+prev+"</td><td>"+rowcount+"</td><td>"+next+"</td></tr></table>\n"
		);

		body.append("<table border=1>\n");

		try {
			// An empty order adds nothing to the query, so rows come back in the database's own
			// order.
			String order_by=order.length()==0?
				order :
				" order by "+quote_ident(order);

			ResultSet rs=stmt.executeQuery("select * from "+quote_ident(schema)+"."+quote_ident(relation)+order_by);
			ResultSetMetaData md=rs.getMetaData();
			int cols=md.getColumnCount();

			String[] headers=new String[cols];

			// The first column shows each row's zero-based position in the full result, not its
			// position on the page.
			body.append("<tr><th align=right>row</th><th>");

			String sep="";
			for (int i=0;i<cols;i++) {
				// Column labels serve both as sort headers and as column names in the delete
				// statement.
				headers[i]=md.getColumnLabel(i+1);
				body.append(sep+make_sort_header(
					schema,
					relation,
					order,
					offset,
					rows,
					headers[i]
				));
				sep="</th><th>";
			}
			body.append("</th></tr>\n");

			int off=Integer.parseInt(offset);
			int rws=Integer.parseInt(rows);

			// Example: offset 1000 and rows 1000 give a limit of 2000, so counts 0 to 999 are
			// skipped, 1000 to 1999 are shown, and the loop ends at 2000; rs.next() runs before
			// the limit test, so one row past the page is fetched but not shown.
			int limit=off+rws;
			int count=0;
			while (rs.next() && count<limit) {
				if (count>=off) {
					// Builds a delete statement that matches every column of this row, with values
					// rendered by sql_val; the leading "--" keeps it commented out until the user
					// edits it on the SQL page.
					String sql="-- delete from "+schema+"."+relation+" where ";
					sep="";
					for (int i=0;i<cols;i++) {
						sql+=sep+headers[i]+"="+sql_val(rs,md,i);
						sep=" and ";
					}
					String del="";
					// Only base tables get the delete link; views and unknown types do not.
					if (tpe.compareTo("T")==0)
						del="<a href=\"../operations/sql.html?sql="+URL_Encode(sql)+"\">-</a> ";

					body.append("<tr><td>"+del+Integer.toString(count)+"</td><td>");
					sep="";
					for (int i=0;i<cols;i++) {
						body.append(sep+html_escape(rs.getString(i+1)));
						sep="</td><td>";
					}
					body.append("</td></tr>\n");
				}
				count++;
			}
			rs.close();
		}
		catch (Exception e) {
			// The error message replaces the remaining rows, and the table is still closed after
			// it.
			body.append(print_sql_exception(0, this.sql, e));
		}
		body.append("</table>\n");

		return body.toString();
	}

	/**
	 * Only the first value of each parameter is used, and absent parameters arrive at do_browse as
	 * null.
	 */
	public byte[] make_page(HttpServletRequest req)
		throws ServletException, IOException
	{
		// parse encoded parameters
		String[] s=req.getParameterValues("schema");
		String schema=s==null? null : s[0];
		String[] r=req.getParameterValues("relation");
		String relation=r==null? null : r[0];
		String[] o=req.getParameterValues("order");
		String order=o==null? null : o[0];
		String[] f=req.getParameterValues("offset");
		String offset=f==null? null : f[0];
		String[] w=req.getParameterValues("rows");
		String rows=w==null? null : w[0];

		String body=do_browse(schema,relation,order,offset,rows);

		String header=make_header("Browse");
		String title="Browse";
		String footer=make_footer();

		// The template page has its placeholders replaced one by one; the bytes use the platform
		// default charset.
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
