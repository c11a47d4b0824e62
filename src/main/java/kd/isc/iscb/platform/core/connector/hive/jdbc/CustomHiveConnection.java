package kd.isc.iscb.platform.core.connector.hive.jdbc;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * The Hive driver's connection. Hive has no transactions, so the transaction controls that generic JDBC code
 * may call do nothing; all else is delegated.
 */
public class CustomHiveConnection extends DelegatingConnection<Connection> {

	public CustomHiveConnection(Connection cn) {
		super(cn);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}
}
