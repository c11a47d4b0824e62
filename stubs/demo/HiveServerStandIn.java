package demo;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import org.apache.hive.jdbc.HiveDriver;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Stand-in for a Hive server: H2's TCP server on a given port, with given SQL scripts run into a given
 * in-memory database, in the mode that the Hive driver's stand-in connects with.
 * Arguments: port database [script ...]; port 0 takes a free one.
 */
public class HiveServerStandIn {

	public static final String USER = "hive";
	public static final String PASSWORD = "hive";

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Hive stand-in listening on port " + server.getPort() + ", database " + args[1]);
	}

	public static Server start(int port, String database, String... scripts) throws Exception {
		Properties login = new Properties();
		login.put("user", USER);
		login.put("password", PASSWORD);
		try (Connection cn = new org.h2.Driver().connect("jdbc:h2:mem:" + database + HiveDriver.SETTINGS, login)) {
			for (String script : scripts) {
				try (Reader reader = Files.newBufferedReader(Path.of(script))) {
					RunScript.execute(cn, reader);
				}
			}
		}
		return Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
	}
}
