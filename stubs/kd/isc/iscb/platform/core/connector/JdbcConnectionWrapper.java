package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.DelegatingConnection;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Stand-in for the host platform's JDBC connection wrapper: a JDBC connection that also reads tables from the
 * database's metadata and runs SQL with bound values.
 */
public class JdbcConnectionWrapper extends DelegatingConnection<Connection> implements ConnectionWrapper {

	public JdbcConnectionWrapper(Connection cn) {
		super(cn);
	}

	/**
	 * The host throttles its connections here; the stand-in has nothing to throttle.
	 */
	@Override
	public void ensureFluidControl() {
	}

	@Override
	public Table getTable(String name) {
		try {
			DatabaseMetaData meta = getMetaData();
			String primaryKeyName = null;
			try (ResultSet rs = meta.getPrimaryKeys(null, null, name)) {
				if (rs.next()) {
					primaryKeyName = rs.getString("COLUMN_NAME");
				}
			}
			List<Column> fields = new ArrayList<>();
			try (ResultSet rs = meta.getColumns(null, null, name, null)) {
				while (rs.next()) {
					fields.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
							rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
				}
			}
			return new Table(name, primaryKeyName, fields);
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		try {
			PreparedStatement ps = DbUtil.prepare(this, sql, values, types);
			ResultSet rs = ps.executeQuery();
			return new ObjectReader<DataRow>() {
				private int count;

				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						count++;
						return new DataRow(rs);
					} catch (SQLException e) {
						throw D.e(e);
					}
				}

				@Override
				public int getTotalCount() {
					return count;
				}

				@Override
				public void close() {
					DbUtil.close(ps);
				}
			};
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	@Override
	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		try (PreparedStatement ps = DbUtil.prepare(this, sql, values, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw D.e(e);
		}
	}
}
