package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.dt.D;

/**
 * Stand-in for the host platform's reflection helpers.
 */
public class ReflectionUtil {

	public static Class<?> getClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw D.e(e);
		}
	}
}
