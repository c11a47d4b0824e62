package kd.isc.iscb.util.connector;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

/**
 * Stand-in for the host platform's table helpers.
 */
public class TableUtil {

	/**
	 * Binds every field of the table, in index order, to its narrowed value in data.
	 */
	public static void setParamsForInsert(Table table, PreparedStatement ps, Map<String, Object> data) throws SQLException {
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column f = table.getField(i);
			ps.setObject(i + 1, f.narrow(data.get(f.getName())), f.getSqlType());
		}
	}
}
