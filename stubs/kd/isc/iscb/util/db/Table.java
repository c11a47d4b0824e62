package kd.isc.iscb.util.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's table: its name, primary key and columns in order. toString() is the name,
 * since the SQL builders append the table itself.
 */
public class Table implements Schema {

	private final String name;
	private final String primaryKeyName;
	private final List<Column> fields;
	private final Map<String, Column> fieldsByName = new HashMap<>();

	public Table(String name, String primaryKeyName, List<Column> fields) {
		this.name = name;
		this.primaryKeyName = primaryKeyName;
		this.fields = fields;
		for (Column field : fields) {
			fieldsByName.put(field.getName(), field);
		}
	}

	public String getName() {
		return name;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public int getFieldCount() {
		return fields.size();
	}

	public Column getField(int index) {
		return fields.get(index);
	}

	@Override
	public Column getField(String name) {
		return fieldsByName.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
