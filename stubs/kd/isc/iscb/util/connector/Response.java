package kd.isc.iscb.util.connector;

import java.util.Map;

/**
 * Stand-in for the host platform's answer to a write: the record's id and what was done.
 */
public class Response {

	private final String id;
	private final SaveDataType type;

	public Response(String id, SaveDataType type, Map<String, String> entryMapping) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}
}
