/*
 * Overrides Hikari's getConnection so that each call opens a new DriverManager connection from the
 * configured URL and credentials and wraps it in CustomHiveConnection.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class HiveHikariDataSource extends HikariDataSource {

	@Override
	public Connection getConnection() throws SQLException {
		Connection cn = DriverManager.getConnection(super.getJdbcUrl(), super.getUsername(), super.getPassword());

		return new CustomHiveConnection(cn);
	}
}
