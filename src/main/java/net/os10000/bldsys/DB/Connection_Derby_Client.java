/*
 * Supplies JDBC connections to a Derby network server. Connection.init loads this class by name,
 * and its static block installs the instance in the shared Connection.c. get_con_internal chooses
 * default credentials by OS user name, passes each setting through Properties.get with the
 * hard-coded value as fallback, and builds a Derby client URL from the results.
 */
package net.os10000.bldsys.DB;

import java.sql.DriverManager;

import net.os10000.bldsys.lib_properties.Properties;

public class Connection_Derby_Client extends Connection {

     static {
       // Class.forName in Connection.init runs this initialiser, so this assignment is what
       // installs the instance in the shared field.
       c = new Connection_Derby_Client();
     }

     private Connection_Derby_Client() {

     }

     @Override
     public java.sql.Connection get_con_internal() {
     
      java.sql.Connection res = null;

      try {
       String user_name = System.getProperty("user.name");
       String 
	  derby_database,
	  derby_user,
	  derby_password,
          derby_host,
          derby_port
	  ;
       // The account name only picks the defaults; Properties.get still receives each one as its
       // fallback.
       if(user_name.equals("localuser")) {
         derby_database = "my";
       	 derby_user     = "appuser";
         derby_password = "CHANGE_ME";
       } else {
         derby_database = "server";
       	 derby_user     = "dbuser";
         derby_password = "CHANGE_ME";
       }

       // Properties are looked up under Connection.class, not this subclass.
       Class cls = Connection.class;
       derby_database = Properties.get(cls, "database",   derby_database);
       derby_user     = Properties.get(cls, "user",       derby_user);
       derby_password = Properties.get(cls, "password",   derby_password);
       derby_host     = Properties.get(cls, "host",       "127.0.0.1");
       derby_port     = Properties.get(cls, "port",       "1527");
      // Loading the driver class registers it with DriverManager before getConnection is called.
      Class.forName("org.apache.derby.jdbc.ClientDriver");
        
		String x_dbse =                      derby_database;
		String x_user = ";user="           + derby_user;
		String x_pass = ";password="       + derby_password;
		String x_crte = ";create="         + "true";
		String x_msgs = ";retrieveMessagesFromServerOnGetMessage=true";

		String connect = "jdbc:derby://" + derby_host + ":" + derby_port + "/" + x_dbse + x_user + x_pass + x_crte + x_msgs;
		res = DriverManager.getConnection(connect);

       get_logger().loglnts("got database connection to client/server derby: " +
	   "db="   + derby_database + ", "  +
	   "user=" + derby_user     + ", "  +
           "host=" + derby_host     + ", "  +
           "port=" + derby_port
	   );
      } catch (Exception x) {
	 // On any failure res stays null, and Connection.get_con hands that null to its caller.
	 get_logger().log_stacktrace(x);
      }
      return res;
     }
}
