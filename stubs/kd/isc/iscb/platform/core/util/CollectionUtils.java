package kd.isc.iscb.platform.core.util;

import java.util.Map;

/**
 * Stand-in for the host platform's collection helpers.
 */
public class CollectionUtils {

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
