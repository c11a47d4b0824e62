package demo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.hive.jdbc.HiveConnectionFactory;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Does the host's part, and no more: settings from the arguments, then create, getEntityInfo, the batch write
 * when rows are given, and a query of the table's fields sorted by the first, each result printed.
 * Arguments: server port database table [rows as a JSON array, judge field].
 */
public class Example {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		DynamicObject cfg = new DynamicObject();
		cfg.set("server_ip", args[0]);
		cfg.set("server_port", Integer.parseInt(args[1]));
		cfg.set("sql_database", args[2]);
		cfg.set("user", HiveServerStandIn.USER);
		cfg.set("password", HiveServerStandIn.PASSWORD);
		String table = args[3];
		HiveConnectionFactory factory = new HiveConnectionFactory();
		try (JdbcConnectionWrapper cn = factory.create(cfg)) {
			Map<String, Object> info = factory.getEntityInfo(cn, table).get(0);
			System.out.println("Entity: " + info);
			if (args.length > 5) {
				List<Map<String, Object>> rows = JSON.parseObject(args[4], new TypeReference<List<Map<String, Object>>>() {
				});
				List<Response> responses = factory.doBatchBizAction(cn, table, rows, (String) info.get("primary_key"),
						Map.of("$", List.of(args[5])), "_INSERT", null);
				for (Response response : responses) {
					System.out.println("Response: " + response.getType());
				}
				for (Map<String, Object> row : rows) {
					System.out.println("Written: " + row);
				}
			}
			Map<String, Object> requires = new LinkedHashMap<>();
			for (Map<String, Object> field : (List<Map<String, Object>>) info.get("fields")) {
				requires.put((String) field.get("name"), field.get("type"));
			}
			String first = requires.keySet().iterator().next();
			ObjectReader<Map<String, Object>> reader = factory.query(cn, table, requires, List.of(),
					List.of(Map.of("sort_field", first)));
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				System.out.println("Row: " + row);
			}
			reader.close();
		}
	}
}
