package net.os10000.bldsys.lib_properties;

/**
 * Settings per class: the setting key of class cls is the Java system
 * property cls.getName() + "." + key, e.g.
 * -Dnet.os10000.bldsys.DB.Connection.port=1527
 **/

public class Properties
{
	public static String get(Class cls, String key, String def)
	{
		// def comes back when the property is unset. The property is read on every call, so later
		// System.setProperty changes take effect.
		return System.getProperty(cls.getName() + "." + key, def);
	}
}
