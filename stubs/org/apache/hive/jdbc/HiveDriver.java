package org.apache.hive.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Hive JDBC driver, since HiveServer2 can't run here: it accepts jdbc:hive2://host:port/db[?..]
 * and hands on to H2 over TCP at the same host and port, in MySQL mode, the query string dropped.
 */
public class HiveDriver implements Driver {

	private static final String PREFIX = "jdbc:hive2://";

	/** H2's settings of a database that stands in for Hive; the stand-in server creates it with the same. */
	public static final String SETTINGS = ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

	static {
		try {
			DriverManager.registerDriver(new HiveDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String address = url.substring(PREFIX.length()).split("\\?", 2)[0];
		return new org.h2.Driver().connect("jdbc:h2:tcp://" + address.replaceFirst("/", "/mem:") + SETTINGS, info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
