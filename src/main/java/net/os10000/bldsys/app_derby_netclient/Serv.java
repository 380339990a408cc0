/*
 * Abstract base for the Derby Netclient servlets. The constructor loads an HTML template from the
 * classpath and registers the instance in a static map keyed by its file name. Each request runs
 * service, then make_page, then render_page, which fills the template's placeholders with the
 * header, the footer, the title and the body from make_body, which subclasses override. The class
 * also holds helpers that read Derby's sys catalog and write create and insert statements as text,
 * plus HTML and URL escaping for error pages. The static date format df is shared by all instances
 * and is locked around every use.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public abstract class Serv extends HttpServlet {
    protected String prefix; 
    /**
     * Template text loaded in the constructor; render_page fills in its placeholders.
     */
    protected String page; 
    /**
     * Classpath directory that fetch puts in front of every resource name.
     */
    protected String jar_prefix; 
    protected Logger logger;
    /**
     * Maps each template file name to the servlet built for it; the first constructor call creates
     * the map.
     */
    protected static Map servlets = null;
    protected static final String quote = "\"";
    protected static final String pp = 
        "net.os10000.bldsys.app_derby_netclient.";

    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * SimpleDateFormat is not thread-safe, so every use of the shared df locks it.
     */
    public static String format_ts (long ts) {
      if(df == null) {
	df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }
      synchronized (df) { return df.format(new Date(ts)); }

    }

    /**
     * Writes create-table statements for all tables (tabletype 'T') first, then the stored
     * definitions of all views ('V'), so each table is defined before any view that reads it. SQL
     * errors go through do_sql_exception and other errors are logged as stack traces, both through
     * the instance logger, not l. Anything already written stays in out.
     */
    public void dump_schema(OutputStream out, Logger l, Connection con) {
      try {
        try {
          Statement stmt = con.createStatement();
	  String 
	    schema,
	    table,
	    view,
            q 
	    ;
	  String qs[] = {
	    "select distinct ss.schemaname, st.tablename " +
	    " from sys.sysschemas ss, sys.systables st " +
	    " where ss.schemaid=st.schemaid and st.tabletype='T' " +
	    " order by ss.schemaname, st.tablename" ,

	    "select distinct ss.schemaname, st.tablename " +
	    " from sys.sysschemas ss, sys.systables st " +
	    " where ss.schemaid=st.schemaid and st.tabletype='V' " +
	    " order by ss.schemaname, st.tablename" 
	  };

	  q = qs[0];
	  ResultSet rs = stmt.executeQuery( q );
          while(rs.next()) {
            schema = rs.getString(1);
            table  = rs.getString(2);
	    l.logln("schema=" + schema + ", " + "table=" + table);
	    out.write(make_create_table(con, schema, table).getBytes());
          }
          rs.close();

	  q = qs[1];
	  rs = stmt.executeQuery( q );
          while(rs.next()) {
            schema = rs.getString(1);
            view   = rs.getString(2);
	    l.logln("schema=" + schema + ", " + "view=" + view);
	    out.write(make_create_view(con, schema, view).getBytes());
          }
          rs.close();
          stmt.close();
        }
        catch( SQLException   sqle )  {
          do_sql_exception(logger, sqle);
        }
     } catch (Exception e) { logger.log_stacktrace(e); }
    }

    /**
     * Reuses the table-listing query and writes only insert statements for each table, without
     * create statements.
     */
    public void dump_tables(OutputStream out, Logger l, Connection con) {
      try {
        try {
	  String 
	    schema,
	    table,
            q 
	    ;
	  q = "select distinct ss.schemaname, st.tablename " +
	    " from sys.sysschemas ss, sys.systables st " +
	    " where ss.schemaid=st.schemaid and st.tabletype='T' " +
	    " order by ss.schemaname, st.tablename" ;

	  Statement stmt = con.createStatement();
	  ResultSet rs = stmt.executeQuery (q);
          while(rs.next()) {
            schema = rs.getString(1);
            table  = rs.getString(2);
	    dump_table(out, l, con, schema, table, false);
          }
          rs.close();
          stmt.close();
        }
        catch( SQLException   sqle )  {
          do_sql_exception(logger, sqle);
        }
     } catch (Exception e) { logger.log_stacktrace(e); }
    }
    
    /**
     * Backslashes are doubled first so the escapes added for newline and tab are not doubled
     * again. For example, it's followed by a newline becomes 'it''s\n' with a literal backslash-n.
     * Null becomes the bare word null, without quotes.
     */
    public String quote(String x) {
       if(x == null) x = "null" ;
       else {
	 x = x.replace("\\",  "\\\\");
	 x = x.replace("\n",  "\\n");
	 x = x.replace("\t",  "\\t");
	 x = x.replaceAll("'",   "''"); 	// do ' -> ''
	 x = "'" + x + "'" ; // do string quoting.
       }
       return x;
    }

    /**
     * col is zero-based, while JDBC columns start at 1, hence col + 1. NUMERIC and DECIMAL values
     * are written as quoted strings, and DATE values as quoted text in df's date-time pattern. Any
     * other column type throws, which ends dump_table for that table.
     */
    public String sql_val(ResultSet rs, ResultSetMetaData md, int col)
      throws Exception
      {
      String 
	val = "";

      int tpe = md.getColumnType(col + 1);
      switch (tpe) {
	case Types.CLOB:
	case Types.CHAR:
	case Types.VARCHAR:
        case Types.NUMERIC:
	case Types.DECIMAL: val = quote(rs.getString(col + 1)); break;
	case Types.DATE: synchronized (df) { val = rs.getDate(col + 1) == null ? "null" : quote(df.format(rs.getDate(col + 1))); } break;
	case Types.BIGINT: val = Long.toString(rs.getLong(col + 1));    break;
	case Types.INTEGER: val = Integer.toString(rs.getInt(col + 1));  break;
	case Types.FLOAT: val = Float.toString(rs.getFloat(col + 1));  break;
	case Types.DOUBLE: val = Double.toString(rs.getDouble(col + 1));  break;
        default: 
          throw new Exception("cannot deal with fields of type " + tpe + "." )
	  ;
      }
      // getLong, getInt and the other primitive getters return 0 for SQL NULL, so wasNull is what
      // turns those into the literal null.
      if (rs.wasNull()) val = "null";

      return val;
    }


    /**
     * Builds the insert prefix once from the result-set metadata, then writes one line per row.
     * For table S.T with columns A and B and a row (1, 'x'), the line is "insert into S.T ( A, B )
     * values ( 1, 'x' )" with a newline and no semicolon.
     */
    public void dump_table(OutputStream out, Logger l, Connection con,
      String schema, String table, boolean with_create) {
      try {
        // sql_val synchronizes on df, and synchronizing on null would throw, so df is recreated
        // here if it is null.
        if(df == null) {
	  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        try {
	  String
	    sep = "",
	    pfx,
	    data
	    ;
          if (with_create ) { out.write(make_create_table(con, schema, table).getBytes()); }
	  Statement stmt = con.createStatement();
	  ResultSet rs = stmt.executeQuery(
	    "select * from " + schema + "." + table 
	    );
	  ResultSetMetaData md = rs.getMetaData();
	  int cols = md.getColumnCount();

	  pfx = "insert into " + schema + "." + table + " ( " ;
          sep = "";
	  for(int i=0; i<cols; i++) {
	    pfx += sep + md.getColumnLabel(i+1) ;
	    sep = ", ";
	  }
	  pfx += " ) values ( " ;

          while(rs.next()) {
	    data = "" ;
	    sep  = "";
	    for(int i=0; i<cols; i++) {
              data += sep + sql_val(rs, md, i) ;
	      sep = ", " ;
	    }
	    out.write((pfx + data + " )\n").getBytes());
          }
          rs.close();
          stmt.close();
        }
        catch( SQLException   sqle )  {
          do_sql_exception(logger, sqle);
        }
     } catch (Exception e) { logger.log_stacktrace(e); }
    }

    /**
     * Walks the whole getNextException chain; the error code is printed under the label Severity.
     */
    public static void do_sql_exception (Logger l,  SQLException sqle ) {
           while ( sqle != null ) {
               l.logln("\n---SQLException Caught---");
               l.logln("SQLState:   " + sqle.getSQLState());
               l.logln("Severity: " + sqle.getErrorCode());
               l.logln("Message:  " + sqle.getMessage());
               l.logln("");
               sqle = sqle.getNextException();
           }
     }

    /**
     * Prepared on the first call against the connection given then, and reused by later calls
     * whatever con they pass.
     */
    PreparedStatement mct = null;
    public String make_create_table(Connection con, String schema, String table)
      throws SQLException
      {
      String 
	sep = "",
	res = "create table " + schema + "." + table + " ( " 
	;

      if(mct==null) {
	String sql = 

	"select sc.columnname, sc.columndatatype "
	+
	" from sys.sysschemas ss, sys.systables st, sys.syscolumns sc "
	+
	" where ss.schemaid=st.schemaid and st.tableid=sc.referenceid "
	+
	" and ss.schemaname=? and st.tablename=? "
	+
	" order by sc.columnnumber"

	;
	mct = con.prepareStatement(sql);
      }

      mct.setString(1, schema);
      mct.setString(2, table);

      ResultSet rs = mct.executeQuery();

      // Each catalog row is one column in columnnumber order, with its columndatatype text used as
      // written. A table with no rows found gives "create table S.T (  )".
      while(rs.next()) {
         String 
	   name = rs.getString(1),
	   type = rs.getString(2)
	   ; 
         res  += sep + name + " " + type;
	 sep = ", " ;
      }
      rs.close();

      res += " )\n" ;

      return res;
      }
    

    PreparedStatement mcv = null;
    /**
     * Returns the stored view definition text plus a newline, or an empty string when no view
     * matches; like mct, mcv is prepared only once per instance.
     */
    public String make_create_view(Connection con, String schema, String view)
      throws SQLException
      {
      String 
	sep = "",
	res = ""
	;

      if(mcv==null) {
	String sql = 

	"select sv.viewdefinition "
	+
	" from sys.sysschemas ss, sys.systables st, sys.sysviews sv "
	+
	" where ss.schemaid=st.schemaid and st.tableid=sv.tableid "
	+
	" and ss.schemaname=? and st.tablename=?"
	;
	mcv = con.prepareStatement(sql);
      }

      mcv.setString(1, schema);
      mcv.setString(2, view);

      ResultSet rs = mcv.executeQuery();

      if (rs.next()) {
         res  = rs.getString(1) + "\n";
      }
      rs.close();

      return res;
      }
    

    /**
     * Builds an HTML fragment for a failed statement: the statement's number and escaped text,
     * then, for SQLException, the state, code, message and trace of each chained exception. For
     * any other exception only its trace is written, with newlines turned into <br>.
     */
    public static String print_sql_exception( 
       int count, String line, Exception e ) {
      String res = "" 
        + "line[" + Integer.toString(count) + "]: "  // line number
        + html_escape(line) + "<br>\n"
        ;
      if(e instanceof SQLException) {
        SQLException   sqle = (SQLException) e ;
        while ( sqle != null )  {
          res += "SQLState:   " + html_escape(sqle.getSQLState()) + "<br>\n" ;
          res += "Severity: "   + sqle.getErrorCode()  + "<br>\n" ;
          res += "Message:  "   + html_escape(sqle.getMessage())  + "<br>\n" ;
          res += html_escape(Logger.make_stacktrace(sqle))  + "<br>\n" ;
          sqle = sqle.getNextException();
        }
      } else {
	res += html_escape(Logger.make_stacktrace(e)).replaceAll("\n", "<br>\n");
      }
      return res;
    }

    /**
     * Escapes the five HTML-significant characters, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;; null becomes the text null.
     */
    protected static String html_escape(String s) {
      if (s == null) return "null";
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        switch (ch) {
          case '&':  sb.append("&amp;");  break;
          case '<':  sb.append("&lt;");   break;
          case '>':  sb.append("&gt;");   break;
          case '"':  sb.append("&quot;"); break;
          case '\'': sb.append("&#39;");  break;
          default:   sb.append(ch);
        }
      }
      return sb.toString();
    }

    /**
     * Reads the whole file in 4096-char chunks using the default charset; it returns null if
     * anything fails.
     */
    String read_textfile(String fn) {
	String res = null;
	try {
	  StringBuffer sb = new StringBuffer();
	  FileReader fr = new FileReader(fn);
	  char[] buf = new char[ 4096 ];
	  int     c  = fr.read(buf); 
	  while (c  > -1 ) { 
	    sb.append(buf, 0, c); 
	    c = fr.read(buf); 
	  }
	  fr.close();
	  res = sb.toString();
	} catch (Exception e) { }
	return res;
    }

    /**
     * The resource name is jar_prefix + "/" + fn, so a jar_prefix of x and the constructor's
     * "mail/list.html" look up x/mail/list.html through the context class loader.
     */
    public String fetch(String fn) {
	String filename = "" +  jar_prefix + "/" + fn;
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[10000];
        try {
          URL u = Thread.currentThread()
                      .getContextClassLoader().getResource(filename);
          InputStreamReader in = new InputStreamReader(u.openStream());
          int cnt = in.read(buf, 0, buf.length);
          while (cnt > -1) {
            sb.append(buf, 0, cnt);
            cnt = in.read(buf, 0, buf.length);
          }
          in.close();
        } catch (Exception e) {
              logger.logln("Serv.java/fetch(" + filename + "): exception (streamreader didn't work).");
              logger.log_stacktrace(e);
              logger.loop_indefinitely();
        }
        return sb.toString();
    }

    /**
     * Null passes through unchanged; if encoding throws, the error is logged and an empty string
     * is returned. URL_Decode works the same way.
     */
    protected String URL_Encode(String x) {
	if(x==null) return x;
	String res  = "";
	try {
	res = URLEncoder.encode (x, "UTF-8");
	} catch(Exception e) { logger.log_stacktrace(e); }
	return res;
    }

    protected String URL_Decode(String x) {
	if(x==null) return x;
	String res  = "";
	try {
	res = URLDecoder.decode (x, "UTF-8");
	} catch(Exception e) { logger.log_stacktrace(e); }
	return res;
    }

    /**
     * Form that posts the chosen file as multipart field sqlfile to the upload page.
     */
    String make_upload() {
	String res  = "" 
	+
	"<form action=\"../operations/upload.html\" "
	+
	"method=\"post\" enctype=\"multipart/form-data\">"
	+
	"<input type=\"file\" name=\"sqlfile\"></input><br>"
	+
	"<input type=\"submit\" name=\"s\" value=\"Upload\"></input>"
	+
	"</form>"
	;
	return res;
    }

    /**
     * Navigation bar whose links are relative (../operations/...), so pages must sit one level
     * below a sibling of operations and jar.
     */
    protected String make_header(String title) {
	String res  = "" 
	+	
	"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\n"
	+
	"<html>\n" 
	+	
	"<head>\n" 
	+	
	"<meta http-equiv=\"expires\" content=\"0\">\n" 
	+	
	"<title> "  + title +" </title>\n"
	+
	"<link rel=\"stylesheet\" "
	        + "type=\"text/css\" href=\""
                + "../jar/format.css" + "\">\n"
	+
	"</head>\n" 
	+
	"<body>\n" 
	+
	"<table width=\"100%\">\n" 
	+
	"        <tr>\n"
	+
	"\t\t<td align=\"center\"><a href=\"http://www.derby-netclient.example/fs/java/app_derby_netclient/index.html\"><img src=\"../jar/copyleft.gif\"></img></a></td>\n"
	+
	"\t\t<td align=\"center\"><h1>The Derby Netclient</h1></td>\n"
	+
	"                <td align=\"center\"><a href=\"../operations/list.html\">Schema</a></td>\n"
	+
	"                <td align=\"center\"><a href=\"../operations/tables.html\">Tables</a></td>\n"
	+
	"                <td align=\"center\"><a href=\"../operations/sql.html\">Interactive</a></td>\n"
	+
	"                <td align=\"center\"><a href=\"../operations/insert.html\">Insert</a></td>\n"
	+
	"                <td align=\"center\"><a href=\"../operations/downloads.html\">Downloads</a></td>\n"
	+
	"                <td align=\"center\">" + make_upload() + "</td>\n"
	+
	"</table>\n" 
	+
	"<hr>\n"
	+
	"";
	return res;
    }

    protected String make_footer() {
	String res  = "" 
	+	
	"<hr>\n" 
	+
	"</body>\n" 
	+	
	"</html>\n" 
	;
	return res;
    }


    /**
     * A later instance built with the same fn replaces the earlier one in servlets.
     */
    public Serv (Logger logger, String jar_prefix, String fn, String title) {
	this.logger = logger;
	this.jar_prefix = jar_prefix;
        if(servlets == null) servlets = new HashMap() ;
	page = fetch("mail/" + fn + ".html");
	servlets.put(fn, this);
    }

    @Override
    public String getServletInfo() {
        return "servlet to provide Derby Netclient functionality";
    }

    /**
     * GET and POST render the same page. HEAD builds the page and sets the same headers, including
     * Content-Length, but writes no body. Any other method gets 501.
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) 
      throws 
         ServletException, 
         IOException 
    {
        boolean headOnly;

	String 
	method = req.getMethod();
        if (method.equalsIgnoreCase("get")) headOnly = false;
        else if (method.equalsIgnoreCase("post")) headOnly = false;
        else if (method.equalsIgnoreCase("head")) headOnly = true;
        else { res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED); return; }

	byte[] output = make_page(req);
        if (output != null) {
           long lastMod = System.currentTimeMillis();
           res.setStatus(HttpServletResponse.SC_OK);
           res.setContentLength(output.length);
           res.setHeader("Cache-Control", "no-cache");
           res.setDateHeader("Last-modified", lastMod);
           res.setContentType(getServletContext()
                              .getMimeType(req.getRequestURI()));
           if (!headOnly) {
              OutputStream out = res.getOutputStream();
              out.write(output);
              out.close();
           }

        }
    }

    /**
     * make_body runs before any substitution; _TITLE_ and _PAGE_ both receive the title, and
     * _STATUS_ is cleared.
     */
    public byte[] render_page(String title) {
	String 
	body = make_body(title, page),
	header = make_header(title),
        footer = make_footer(),
	out_page = page
	;

	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_",  title);
	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_",  body);
	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_",   title);
	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");
    	return  out_page.getBytes();
    }

    /**
     * The title is the last path segment without its extension: for /app/operations/list.html, beg
     * points just after the last '/', end = length - 5 drops ".html", and the result is list.
     */
    public byte[] make_page(HttpServletRequest req) 
       throws 
          ServletException,
          IOException 
    {
	String title;
        String uri = req.getRequestURI();
        if (!uri.endsWith(".html")) {
            throw new ServletException("uri=" + uri + ", should end on '.html'!");
        }
        int beg = uri.lastIndexOf('/')+1;
        int end = uri.length()-5;
        title = uri.substring(beg, end);
        return render_page(title);
    }

    /**
     * Fallback body; each concrete servlet overrides this to build its page content from the title
     * and the template.
     */
    public String make_body(String title, String page) {
	return "you should never get here!" ;
    }
}
