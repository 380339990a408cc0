package net.os10000.bldsys.DB;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * This serves as a centralised Provider of DB-connections. The actual
 * creation-code lives in subclasses ( Connection_??? ), so users of
 * connection have one call without the need to concern themselves with
 * the technical details.
 *
 * init() tries a fixed list of "Connection_" implementations and keeps
 * the first one that can be loaded.
 */

public abstract class Connection
{
     public abstract java.sql.Connection get_con_internal();
     public static Connection c = null;

     public static Logger get_logger() {
	   return Logger.last_logger;
     }

     /**
      * Tries the names in list order and keeps the first one that loads, so Pg takes priority over
      * embedded Derby, which takes priority over client Derby.
      */
     public static void init() {

       String implementations[] = {
	  "Connection_Pg",
	  "Connection_Derby_Embed",
	  "Connection_Derby_Client" 
       };

       for (int i=0,j=implementations.length ; i < j; i++) {
       	 String cn = "net.os10000.bldsys.DB." + implementations[i];
       	 // Once c is set, the remaining names are skipped. A class that fails to load or
       	 // instantiate is skipped without any message.
       	 if(c == null) {
	  try {
	    System.err.println(cn);
 	    // forName runs the class's static initializer. For Connection_Derby_Client that
 	    // initializer already assigns c, so c stays set even if newInstance then throws.
 	    Class c2 = Class.forName(cn);
	    c = (Connection) c2.newInstance();
            get_logger().loglnts("class '"+cn+"' loaded." );
	  } catch (Exception e) {  } ;
	 }
	}
     }

    /**
     * Returns a connection from the loaded implementation, loading one
     * first if necessary; null if none could be loaded.
     */

     public static java.sql.Connection  get_con() {
      java.sql.Connection res = null;
      // Loads an implementation lazily on the first call; if none loads, every call retries
      // init().
      if(c == null) {
         init();
      }
      if(c != null) {
        res = c.get_con_internal();
      }
      return res;
     }
}
