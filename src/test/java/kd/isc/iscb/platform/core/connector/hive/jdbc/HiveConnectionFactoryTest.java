/*
 * Runs HiveConnectionFactory's jobs through a JdbcConnectionWrapper against an H2 TCP server that
 * HiveServerStandIn starts once for the whole class. Each test gets its own connection from
 * factory.create and reruns stubs/demo.sql before it starts. One test deletes every row while
 * others expect rows 1 and 2, so the tests depend on that script restoring the table each time,
 * whatever order JUnit picks. Query results are drained through HiveObjectReader by the rows
 * helper. Refused calls are checked by exception type and, where a message is given, by its exact
 * text, so rewording a message breaks these tests.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.HiveServerStandIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

/**
 * Each job of the factory, called as the host calls it, on the Hive stand-in holding stubs/demo.sql: sales(id,
 * region, amount) with (1, north, 100) and (2, south, 250).
 */
class HiveConnectionFactoryTest {

	/**
	 * Shared by every test and started once; only its port leaks into the settings.
	 */
	private static Server server;
	private final HiveConnectionFactory factory = new HiveConnectionFactory();
	private JdbcConnectionWrapper cn;

	@BeforeAll
	static void startHive() throws Exception {
		// Port 0 lets the server take any free port; settings later read the real one from
		// server.getPort(). No script is passed here because connect runs the demo script itself
		// before each test.
		server = HiveServerStandIn.start(0, "test");
	}

	@AfterAll
	static void stopHive() {
		server.stop();
	}

	@BeforeEach
	void connect() throws Exception {
		cn = factory.create(settings(server.getPort()));
		try (Reader script = Files.newBufferedReader(Path.of("stubs/demo.sql"))) {
			// The script runs over the factory's own connection, so a failing create or a broken
			// wrapper shows up here, before any test body runs.
			RunScript.execute(cn, script);
		}
	}

	@AfterEach
	void close() throws Exception {
		// Each test opens a new connection, so closing here keeps connections from piling up on
		// the shared server across tests.
		cn.close();
	}

	/**
	 * The keys the factory is given by the host; the port goes in as an Integer, and charset is
	 * set even though the Example program omits it.
	 */
	static DynamicObject settings(int port) {
		DynamicObject cfg = new DynamicObject();
		cfg.set("server_ip", "localhost");
		cfg.set("server_port", port);
		cfg.set("sql_database", "test");
		cfg.set("user", HiveServerStandIn.USER);
		cfg.set("password", HiveServerStandIn.PASSWORD);
		cfg.set("charset", "UTF-8");
		return cfg;
	}

	/**
	 * A mutable HashMap typed Object, so tests can pass an id as the String "1" or "5" and check
	 * that it is narrowed to the INTEGER column.
	 */
	static Map<String, Object> row(Object id, String region, Object amount) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("region", region);
		row.put("amount", amount);
		return row;
	}

	/**
	 * The SQL has no placeholders, so the value and type lists are empty; reading stops at the
	 * first null and the reader is closed afterwards.
	 */
	List<Map<String, Object>> rows(String sql) {
		ObjectReader<Map<String, Object>> reader = new HiveObjectReader(cn.executeQuery(sql, List.of(), List.of()));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
			rows.add(row);
		}
		reader.close();
		return rows;
	}

	@Test
	void connectsThroughTheHiveConnectionWhereTransactionsDoNothing() throws Exception {
		// getDelegate is the connection inside the wrapper, which must be the Hive connection for
		// the next steps to prove anything.
		assertInstanceOf(CustomHiveConnection.class, cn.getDelegate());
		cn.setAutoCommit(false);
		cn.executeUpdate("DELETE FROM sales", List.of(), List.of());
		// Auto-commit is off and a rollback follows the delete, yet the table is expected to be
		// empty: both calls do nothing.
		cn.rollback();
		assertEquals(0, rows("select * from sales").size());

		int port;
		// Binding port 0 and closing the socket gives a port that was free a moment ago and has no
		// listener, so create is expected to fail with a RuntimeException.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertThrows(RuntimeException.class, () -> factory.create(settings(port)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void describesAnEntityAlsoNamedWithAPartition() {
		// The same checks run for the bare name and for the name with a PARTITION clause, so the
		// columns must come from the table alone.
		for (String name : List.of("sales", "sales PARTITION (dt='x')")) {
			Map<String, Object> info = factory.getEntityInfo(cn, name).get(0);
			assertEquals("ENTITY", info.get("type"));
			// full_name keeps the name exactly as given, partition clause included; title is its
			// upper-case form and name is Hash.mur32 of that whole string.
			assertEquals(name, info.get("full_name"));
			assertEquals(name.toUpperCase(), info.get("title"));
			assertEquals(Hash.mur32(name), info.get("name"));
			assertEquals("id", info.get("primary_key"));
			// The type names are those H2 reports, such as CHARACTER VARYING, and nullable follows
			// the column's NOT NULL rule.
			assertEquals(List.of(Map.of("name", "id", "type", "INTEGER", "nullable", false),
					Map.of("name", "region", "type", "CHARACTER VARYING", "nullable", false),
					Map.of("name", "amount", "type", "INTEGER", "nullable", true)), info.get("fields"));
			List<Map<String, Object>> actions = (List<Map<String, Object>>) info.get("actions");
			assertEquals(1, actions.size());
			assertEquals("_INSERT", actions.get(0).get("type"));
		}
	}

	@Test
	void queriesWithFiltersAndSort() {
		// Adds rows 3 (west, 300) and 4 (east, 10), so the table holds four rows for the filter
		// trace below.
		cn.executeUpdate("INSERT INTO sales VALUES (3, 'west', 300), (4, 'east', 10)", List.of(), List.of());
		Map<String, Object> requires = new LinkedHashMap<>();
		requires.put("id", "INTEGER");
		requires.put("region", "VARCHAR");
		// The expected filter is (region = 'north' OR amount > 200) AND id in (1,2,3,4) AND id not
		// in (3), and the blank amount < item is dropped. Row 1 passes on north, row 2 passes on
		// 250 > 200, row 3 fails only on not in, and row 4 fails the bracket. amount DESC then
		// puts 2 (250) before 1 (100).
		List<Map<String, Object>> filters = List.of(
				Map.of("filter_left_bracket", "(", "filter_column", "region", "filter_compare", "=", "filter_value", "north",
						"filter_link", "OR"),
				Map.of("filter_column", "amount", "filter_compare", ">", "filter_value", "200", "filter_right_bracket", ")"),
				Map.of("filter_column", "id", "filter_value", List.of(1, 2, 3, 4)),
				Map.of("filter_column", "id", "filter_compare", "not in", "filter_value", " [3] "),
				Map.of("filter_column", "amount", "filter_compare", "<", "filter_value", " "));
		ObjectReader<Map<String, Object>> reader = factory.query(cn, "sales", requires, filters,
				List.of(Map.of("sort_field", "amount", "sort_mode", "DESC")));
		// Only the two required fields come back; amount is used for filtering and sorting but is
		// not selected.
		assertEquals(Map.of("id", 2, "region", "south"), reader.read());
		assertEquals(Map.of("id", 1, "region", "north"), reader.read());
		assertEquals(null, reader.read());
		// getTotalCount is read after the reader is drained and counts the two rows.
		assertEquals(2, reader.getTotalCount());
		reader.close();

		// The same filters with no required fields are expected to be refused with KDBizException.
		assertThrows(KDBizException.class, () -> factory.query(cn, "sales", Map.of(), filters, List.of()));
	}

	@Test
	void writesOneRecordUnlessItsJudgeFieldsFindOne() {
		// The map under "$" names the fields used to look for an existing record before any
		// insert.
		Map<String, List<String>> judge = Map.of("$", List.of("region"));
		Response inserted = factory.doBizAction(cn, "sales", row(3, "west", 300), judge, List.of("_INSERT"), null);
		assertEquals(SaveDataType.INSERT, inserted.getType());
		assertEquals("3", inserted.getId());
		// Region west already matches row 3, so nothing is written and the response carries the
		// found record's id, 3, rather than the given 4; the query below confirms a single west
		// row with amount 300.
		Response found = factory.doBizAction(cn, "sales", row(4, "west", 5), judge, List.of("_INSERT"), null);
		assertEquals(SaveDataType.NOP, found.getType());
		assertEquals("3", found.getId());
		assertEquals(List.of(Map.of("id", 3, "amount", 300)), rows("select id, amount from sales where region = 'west'"));

		// _SAVE and _UPDATE each get their own refusal message, and a list with two actions is
		// refused even when both are _INSERT.
		Map<List<String>, String> refused = Map.of(List.of("_SAVE"), "操作类型_SAVE不支持，仅支持_INSERT",
				List.of("_UPDATE"), "操作类型 [_UPDATE] 不符合要求。",
				List.of("_INSERT", "_INSERT"), "只允许指定1个操作类型，当前的操作列表是：[_INSERT, _INSERT]");
		refused.forEach((actions, message) -> assertEquals(message, assertThrows(IscBizException.class,
				() -> factory.doBizAction(cn, "sales", row(5, "up", 1), judge, actions, null)).getMessage()));
		// A null value in a judge field is refused before any lookup, with a message naming the
		// field.
		assertEquals("目标字段（region）值为空。", assertThrows(IscBizException.class,
				() -> factory.doBizAction(cn, "sales", row(5, null, 1), judge, List.of("_INSERT"), null)).getMessage());
	}

	@Test
	void writesABatchByOneOrSeveralJudgeFields() {
		List<Response> byId = factory.doBatchBizAction(cn, "sales", List.of(row("1", "x", 1), row(3, "west", 300)), "id",
				Map.of("$", List.of("id")), "_INSERT", null);
		assertEquals(List.of(SaveDataType.INSERT, SaveDataType.NOP), byId.stream().map(Response::getType).toList());
		// Here the judge uses two fields together, region and amount, rather than the key alone.
		List<Response> byTwo = factory.doBatchBizAction(cn, "sales", List.of(row(2, "south", 250), row(4, "north", 40)), "id",
				Map.of("$", List.of("region", "amount")), "_INSERT", null);
		assertEquals(List.of(SaveDataType.INSERT, SaveDataType.NOP), byTwo.stream().map(Response::getType).toList());
		// Only ids 3 and 4 are new across the two batches, so the table ends with ids 1 to 4 and
		// no duplicate of 1 or 2.
		assertEquals(List.of(Map.of("id", 1), Map.of("id", 2), Map.of("id", 3), Map.of("id", 4)),
				rows("select id from sales order by id"));

		// Within one batch, the ids "5" and 5 are equal once narrowed to INTEGER, and the batch is
		// expected to be refused.
		assertThrows(IscBizException.class, () -> factory.doBatchBizAction(cn, "sales",
				List.of(row(5, "a", 1), row("5", "b", 2)), "id", Map.of("$", List.of("id")), "_INSERT", null));
	}

	@Test
	void previewsSql() {
		// topSQL wraps the query so that it yields at most the given count of rows: 1 row here out
		// of 2.
		assertEquals(1, rows(factory.topSQL(cn, "select * from sales", 1)).size());
		// The same SQL with a leading space is expected to be refused, so the text must start
		// directly with select.
		assertThrows(IllegalArgumentException.class, () -> factory.topSQL(cn, " select * from sales", 1));
	}

	@Test
	void tellsItsCapabilities() {
		// Only the ENTITY type is reported as known; TABLE is not.
		assertTrue(factory.hasMetaData("sales", "ENTITY", cn));
		assertFalse(factory.hasMetaData("sales", "TABLE", cn));
		assertTrue(factory.supportsBizBatchAction(cn));
		// No transaction support, which matches the Hive connection's no-op commit and rollback.
		assertFalse(factory.supportsTransaction());
		assertEquals('`', factory.getQuot());
	}

	@Test
	void refusesUnsupportedOperations() {
		// Each of these three jobs is refused with UnsupportedOperationException and a fixed
		// message.
		assertEquals("Hive连接器不支持“同步元数据列表”操作",
				assertThrows(UnsupportedOperationException.class, () -> factory.getMetaList(cn)).getMessage());
		assertEquals("Hive连接器仅支持实体类型，不支持数据表类型", assertThrows(UnsupportedOperationException.class,
				() -> factory.doDataAction(cn, row(1, "a", 1), null, null, null, List.of("_INSERT"))).getMessage());
		assertEquals("不支持", assertThrows(UnsupportedOperationException.class,
				() -> factory.classify(cn, null, null, null, null, null)).getMessage());
	}
}
