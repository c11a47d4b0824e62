package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's record: here the connector's settings, set by the host and read by name.
 */
public class DynamicObject {

	private final Map<String, Object> values = new HashMap<>();

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		return (String) values.get(name);
	}

	public int getInt(String name) {
		Object value = values.get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}
}
