package kd.isc.iscb.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's row: the current row of a result set, in select order.
 */
public class DataRow {

	private final String[] labels;
	private final Object[] values;

	public DataRow(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		labels = new String[meta.getColumnCount()];
		values = new Object[labels.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = meta.getColumnLabel(i + 1);
			values[i] = rs.getObject(i + 1);
		}
	}

	public Object getValue(int index) {
		return values[index];
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < labels.length; i++) {
			map.put(labels[i], values[i]);
		}
		return map;
	}
}
