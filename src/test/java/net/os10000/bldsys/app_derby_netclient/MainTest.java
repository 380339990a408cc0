/*
 * Tests the program end to end against a Derby Network Server that requires a password. Class
 * setup starts Derby, points the DB.Connection settings at it, starts Main.start, and then fills
 * two tables and a view. Each test fetches pages over HTTP through the open, body and get helpers
 * and checks their exact text. The servers and ports are static fields shared by all tests, and
 * class teardown stops both servers.
 */
package net.os10000.bldsys.app_derby_netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The database connection, and each page read over HTTP from the program's own start,
 * against a Derby Network Server that requires a password. Runs in name order:
 * browse comes before anything that dumps a table.
 **/

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest
{
	/**
	 * Set once by class setup and read by every test.
	 */
	static NetworkServerControl derby;
	static Server server;
	static int derby_port;
	static String base;

	/**
	 * Port 0 lets the system choose a free port; the socket is closed so that port can be used
	 * afterwards.
	 */
	static int free_port() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Each run gets a new, empty Derby home, and every Derby property is set before
		// derby.start so the server boots with them.
		System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
		System.setProperty("derby.connection.requireAuthentication", "true");
		System.setProperty("derby.authentication.provider", "BUILTIN");
		// The property derby.user.<name> defines a built-in user and its password.
		System.setProperty("derby.user.dbuser", "s3cret");
		derby_port = free_port();
		derby = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), derby_port, "dbuser", "s3cret");
		derby.start(null);
		// The server starts in the background, so it is pinged until it answers: attempts i = 0 to
		// 100 each sleep 100 ms, and a failure at i = 101 is rethrown, which gives 102 tries over
		// about 10 s.
		for (int i = 0; ; i++) {
			try { derby.ping(); break; }
			catch (Exception e) { if (i > 100) throw e; Thread.sleep(100); }
		}

		// Keys follow the Properties form, class name plus "." plus key, and must be set before
		// Main.start because it opens a connection.
		String p = "net.os10000.bldsys.DB.Connection.";
		System.setProperty(p + "host", "127.0.0.1");
		System.setProperty(p + "port", Integer.toString(derby_port));
		System.setProperty(p + "database", "testdb");
		System.setProperty(p + "user", "dbuser");
		System.setProperty(p + "password", "s3cret");

		int port = free_port();
		server = Main.start(port);
		base = "http://127.0.0.1:" + port;

		Connection con = net.os10000.bldsys.DB.Connection.get_con();
		Statement st = con.createStatement();
		st.execute("create table files (discid varchar(10), discname varchar(20), filename varchar(20), size bigint, ts bigint, hash varchar(10))");
		// Rows go in out of order, and one filename holds a tab, so dump must sort the rows and
		// handle the tab.
		st.execute("insert into files values ('d2', 'disc', 'b.txt', 2, 20, 'h2'), ('d1', 'disc', 'a\tz.txt', 1, 10, 'h1')");
		st.execute("create table people (id integer, name varchar(20), born date, score double)");
		// The doubled quote, the angle brackets and the nulls test quoting and escaping on every
		// page.
		st.execute("insert into people values (1, 'O''Brien', '1970-01-02', 1.5), (2, 'Adams', '1980-03-04', 2.5), (3, 'Zed <i>', null, null)");
		st.execute("create view people_v as select id, name from people");
		con.close();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// server stays null if Main.start threw.
		if (server != null) server.stop();
		derby.shutdown();
	}

	static HttpURLConnection open(String method, String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	static String body(HttpURLConnection c) throws Exception
	{
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString();
		}
	}

	static String get(String path) throws Exception
	{
		return body(open("GET", path));
	}

	@Test
	public void connect() throws Exception
	{
		try (Connection con = net.os10000.bldsys.DB.Connection.get_con()) {
			// The URL shows that get_con builds a network URL with create=true.
			assertTrue(con.getMetaData().getURL().startsWith("jdbc:derby://127.0.0.1:" + derby_port + "/testdb;create=true"));
			assertEquals("dbuser", con.getMetaData().getUserName());
		}
	}

	@Test
	public void browse() throws Exception
	{
		// Ordered by NAME with rows=1 and offset=0, only the alphabetically first row appears, and
		// the next link moves to offset=1.
		String t = get("/operations/browse.html?schema=DBUSER&relation=PEOPLE&order=NAME&offset=0&rows=1");
		assertTrue(t, t.contains("<td>2</td><td>Adams</td><td>1980-03-04</td><td>2.5</td>"));
		assertFalse(t.contains("Brien"));
		assertTrue(t.contains("offset=1&rows=1\">--></a>"));
		assertTrue(t.contains("NAME!</a>"));
		assertTrue(t.contains("<a href=\"../operations/sql.html?sql=--+delete+from+DBUSER.PEOPLE+where+ID%3D2+and+NAME%3D%27Adams%27+and+BORN%3D%271980-03-04+00%3A00%3A00%27"));

		// A POST form body carries the same parameters as a query string.
		HttpURLConnection c = open("POST", "/operations/browse.html");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("schema=DBUSER&relation=PEOPLE_V&order=ID&offset=1&rows=1".getBytes());
		}
		String v = body(c);
		assertTrue(v, v.contains("<tr><td>1</td><td>2</td><td>Adams</td></tr>"));
		// View rows get no delete link.
		assertFalse(v.contains("sql.html?sql="));
		String n = get("/operations/browse.html?schema=DBUSER&relation=PEOPLE&order=ID&offset=2&rows=1");
		// Offset 2 by ID gives the third row, labelled 2, with markup escaped and null cells
		// printed as null.
		assertTrue(n, n.contains("</a> 2</td><td>3</td><td>Zed &lt;i&gt;</td><td>null</td><td>null</td></tr>"));
	}

	@Test
	public void browse_missing_relation() throws Exception
	{
		// %3Ci%3E decodes to <i>; the error page shows Derby's SQLState and the escaped relation
		// name.
		String t = get("/operations/browse.html?schema=DBUSER&relation=NOPE%3Ci%3E");
		assertTrue(t, t.contains("SQLState:   42X05"));
		assertTrue(t.contains("RELATION: DBUSER.NOPE&lt;i&gt;<br>"));
	}

	@Test
	public void definition() throws Exception
	{
		String t = get("/operations/definition.html?schema=DBUSER&table=PEOPLE");
		assertTrue(t, t.contains("create table DBUSER.PEOPLE ( ID INTEGER, NAME VARCHAR(20), BORN DATE, SCORE DOUBLE )"));
		assertTrue(t.contains("<a href=\"../operations/browse.html?schema=DBUSER&relation=PEOPLE\">PEOPLE</a>"));
		String v = get("/operations/definition.html?schema=DBUSER&view=PEOPLE_V");
		assertTrue(v, v.contains("<td>create view people_v as select id, name from people</td>"));
		// Request parameters echoed into the page must come out escaped.
		assertFalse(get("/operations/definition.html?schema=%3Ci%3E&table=%3Ci%3E").contains("<i>"));
	}

	@Test
	public void downloads() throws Exception
	{
		String t = get("/operations/downloads.html");
		assertTrue(t, t.contains("../operations/schema.sql") && t.contains("../operations/schema_data.sql"));
		for (String table : new String[] { "FILES", "PEOPLE" }) {
			assertTrue(t.contains("<a href=\"../download_data/DBUSER_" + table + ".sql\">" + table + "</a>"));
			assertTrue(t.contains("<a href=\"../download_with/DBUSER_" + table + ".sql\">with create</a>"));
		}
		// Views get no download links.
		assertFalse(t.contains("PEOPLE_V"));
	}

	@Test
	public void dump() throws Exception
	{
		// Only FILES is dumped: rows come out tab-separated and sorted (d1 before d2), and the tab
		// inside a filename becomes a space.
		assertEquals("d1\tdisc\ta z.txt\t1\t10\th1\nd2\tdisc\tb.txt\t2\t20\th2\n", get("/operations/dump.txt"));
	}

	@Test
	public void dump_relation() throws Exception
	{
		// The DATE value is written as a timestamp, and the quote is doubled again.
		String insert = "insert into DBUSER.PEOPLE ( ID, NAME, BORN, SCORE ) values ( 1, 'O''Brien', '1970-01-02 00:00:00', 1.5 )\n";
		String data = get("/download_data/DBUSER_PEOPLE.sql");
		assertTrue(data, data.startsWith(insert));
		assertEquals(3, data.split("\n").length);
		assertTrue(data.endsWith(" values ( 3, 'Zed <i>', null, null )\n"));
		// In the SQL dump the tab is written as the two characters backslash and t.
		assertTrue(get("/download_data/DBUSER_FILES.sql").contains(", 'a\\tz.txt', "));
		// download_with is the create statement followed by exactly the download_data text.
		assertEquals("create table DBUSER.PEOPLE ( ID INTEGER, NAME VARCHAR(20), BORN DATE, SCORE DOUBLE )\n" + data,
			get("/download_with/DBUSER_PEOPLE.sql"));
	}

	@Test
	public void dump_schema() throws Exception
	{
		assertEquals("create table DBUSER.FILES ( DISCID VARCHAR(10), DISCNAME VARCHAR(20), FILENAME VARCHAR(20), SIZE BIGINT, TS BIGINT, HASH VARCHAR(10) )\n"
			+ "create table DBUSER.PEOPLE ( ID INTEGER, NAME VARCHAR(20), BORN DATE, SCORE DOUBLE )\n"
			+ "create view people_v as select id, name from people\n",
			get("/operations/schema.sql"));
	}

	@Test
	public void dump_schema_data() throws Exception
	{
		String t = get("/operations/schema_data.sql");
		// The output is the schema dump followed by the data, FILES first and PEOPLE last.
		assertTrue(t, t.startsWith(get("/operations/schema.sql") + "insert into DBUSER.FILES "));
		assertTrue(t.endsWith(get("/download_data/DBUSER_PEOPLE.sql")));
	}

	@Test
	public void page_look() throws Exception
	{
		assertTrue(get("/jar/format.css").length() > 0);
		assertEquals("image/gif", open("GET", "/jar/copyleft.gif").getContentType());
		assertTrue(get("/operations/downloads.html").contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"../jar/format.css\">"));
	}

	@Test
	public void errors_and_methods() throws Exception
	{
		// An unsupported file extension gives 500.
		assertEquals(500, open("GET", "/download_data/DBUSER_PEOPLE.txt").getResponseCode());
		assertEquals(501, open("DELETE", "/operations/browse.html").getResponseCode());
		assertEquals(501, open("DELETE", "/operations/dump.txt").getResponseCode());
		// HEAD returns an empty body but still reports the full page length.
		HttpURLConnection h = open("HEAD", "/operations/downloads.html");
		assertEquals("", body(h));
		assertTrue(h.getContentLength() > 0);
	}
}
