/*
 * Starts an embedded Jetty server on the given port that serves the database operation pages. One
 * Logger and one database connection are made first, and each servlet is built with both of them
 * and the classpath template folder. start returns the running server so a caller can stop it.
 * main takes the port from settings and blocks until the server ends.
 */
package net.os10000.bldsys.app_derby_netclient;

import java.sql.Connection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

/**
 * Start of the Derby Netclient: connects to the database and hosts
 * the servlets in an embedded Jetty.
 **/

public class Main
{
	// classpath folder of the page templates (mail/) and of what /jar/ serves
	static final String jar_prefix = "app_derby_netclient";

	public static Server start(int port) throws Exception
	{
		Logger logger = new Logger();
		// This one connection is shared by every servlet, so they all use the same database
		// session.
		Connection con = net.os10000.bldsys.DB.Connection.get_con();

		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		ctx.addServlet(new ServletHolder(new ServBrowse(logger, con, jar_prefix)), "/operations/browse.html");
		ctx.addServlet(new ServletHolder(new ServDefinition(logger, con, jar_prefix)), "/operations/definition.html");
		ctx.addServlet(new ServletHolder(new ServDownloads(logger, con, jar_prefix)), "/operations/downloads.html");
		ctx.addServlet(new ServletHolder(new ServDump(logger, con, jar_prefix)), "/operations/dump.txt");
		ctx.addServlet(new ServletHolder(new ServDumpSchema(logger, con, jar_prefix)), "/operations/schema.sql");
		ctx.addServlet(new ServletHolder(new ServDumpSchemaData(logger, con, jar_prefix)), "/operations/schema_data.sql");

		// one servlet for both: it tells them apart by the URI
		ServletHolder relation = new ServletHolder(new ServDumpRelation(logger, con, jar_prefix));
		ctx.addServlet(relation, "/download_data/*");
		ctx.addServlet(relation, "/download_with/*");

		ServletHolder jar = ctx.addServlet(DefaultServlet.class, "/jar/*");
		// If the folder is not on the classpath, getResource yields null and start fails here,
		// before any server is built.
		jar.setInitParameter("resourceBase", Main.class.getClassLoader().getResource(jar_prefix).toExternalForm());
		// Only the part after /jar/ is looked up, so /jar/format.css resolves to format.css inside
		// the jar_prefix folder.
		jar.setInitParameter("pathInfoOnly", "true");

		Server server = new Server(port);
		server.setHandler(ctx);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		// The setting key is net.os10000.bldsys.app_derby_netclient.Main.port, with 8080 as the
		// default; join keeps the main thread waiting while Jetty serves.
		start(Integer.parseInt(Properties.get(Main.class, "port", "8080"))).join();
	}
}
