package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.isc.iscb.util.dt.D;

/**
 * Stand-in for the host platform's JDBC helpers: values are bound as parameters with their types.
 */
public class DbUtil {

	public static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types)
			throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i), types.get(i));
		}
		return ps;
	}

	/**
	 * The first row, or null.
	 */
	public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? new DataRow(rs) : null;
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	/**
	 * The first value of the first row, or null.
	 */
	public static Object executeScalar(Connection cn, String sql, List<Object> values, List<Integer> types) {
		DataRow row = executeRow(cn, sql, values, types);
		return row == null ? null : row.getValue(0);
	}

	public static void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// nothing more to release
		}
	}
}
