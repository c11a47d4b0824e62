package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource lookup: there are no translations here, so the given text is the
 * text.
 */
public class ResManager {

	public static String loadKDString(String text, String id, String project, Object... args) {
		return text;
	}
}
