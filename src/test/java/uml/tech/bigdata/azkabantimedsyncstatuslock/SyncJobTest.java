/*
 * Integration tests for a job that reads device sessions from a Redis sorted set, looks up each
 * device's realtime JSON record, and writes a lock status into the nrvp_redundant table. Each test
 * seeds Redis and the table through seed, runs the real application in a child JVM via runSync,
 * then reads the table back through rows. Rows are seeded at status 9, so any row still at 9 was
 * left untouched by the sync. The schema loads once, and clean empties the farm keys, the table
 * and the test trigger before every test, so no test depends on another's order.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.core.util.StrUtil;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import uml.tech.bigdata.azkabantimedsyncstatuslock.pojo.NrvpRedundant;
import uml.tech.bigdata.azkabantimedsyncstatuslock.runner.SyncRunner;
import uml.tech.bigdata.azkabantimedsyncstatuslock.service.LockService;
import uml.tech.bigdata.azkabantimedsyncstatuslock.util.Constant;

/**
 * Runs against the Redis and MariaDB on this machine; the sync itself runs in a child JVM, as users start it.
 */
// Batched inserts go out as one statement, so seeding thousands of rows stays quick. Another database is
// primary here, so updates only reach nrvp when the service itself picks it.
@SpringBootTest(properties = {"spring.datasource.dynamic.datasource.nrvp.url=jdbc:mysql://127.0.0.1:3306/nrvp?rewriteBatchedStatements=true",
        "spring.datasource.dynamic.primary=other", "spring.datasource.dynamic.datasource.other.url=jdbc:mysql://127.0.0.1:3306/mysql",
        "spring.datasource.dynamic.datasource.other.username=root"})
class SyncJobTest {

    // Keeps the runner, and its System.exit, out of this test context.
    @MockitoBean
    SyncRunner syncRunner;

    // Shared by seed and clean; the child JVM reads the same Redis, so the data written here is
    // what the sync sees.
    @Autowired
    StringRedisTemplate redis;

    // Built per test in clean instead of injected, because the primary datasource is the other
    // database and only the nrvp one holds the table.
    JdbcTemplate jdbc;

    @Autowired
    LockService lockService;

    @BeforeAll
    static void loadSchema() throws Exception {
        // Connects without a database, so schema.sql itself must create or pick the database it
        // fills.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
        }
    }

    @BeforeEach
    void clean(@Autowired DynamicRoutingDataSource dataSource) {
        // Asks the routing source for nrvp by name, since a plain injected JdbcTemplate would
        // reach the primary database instead.
        jdbc = new JdbcTemplate(dataSource.getDataSource("nrvp"));
        redis.delete(redis.keys("farm:*"));
        jdbc.update("DELETE FROM nrvp_redundant");
        // The trigger from the rollback test would otherwise refuse updates in every later test.
        jdbc.execute("DROP TRIGGER IF EXISTS refuse_did");
    }

    @Test
    void syncWritesInWindowStatusesOnly() throws Exception {
        Map<String, String> records = new HashMap<>();
        records.put("a", "{\"did\":\"a\",\"3203\":\"1\",\"4257\":\"0\"}");
        records.put("b", "{\"did\":\"b\",\"3203\":\"0\",\"4257\":\"3\"}");
        records.put("c", "{\"did\":\"c\",\"4257\":\"6\"}");
        records.put("d", "{\"did\":\"d\",\"4257\":7}");
        records.put("e", "{\"did\":\"e\"}");
        records.put("f", "not json");
        records.put("g", null);
        // BATCH_SIZE extra sessions push the total past one batch, so the sync has to write more
        // than one batch.
        for (int i = 0; i < Constant.BATCH_SIZE; i++) {
            records.put("n" + i, "{\"did\":\"n" + i + "\",\"4257\":\"1\"}");
        }
        seed(records, 0);
        // A session six minutes old is meant to fall outside the default window, so old must stay
        // at 9.
        seed(Map.of("old", "{\"did\":\"old\",\"3203\":\"1\"}"), 6);

        assertEquals(0, runSync());
        Map<String, Integer> rows = rows();
        // Every one of the BATCH_SIZE n rows must have moved from 9 to 1.
        assertEquals(Constant.BATCH_SIZE.longValue(), rows.keySet().stream().filter(d -> d.startsWith("n") && rows.get(d) == 1).count());
        // Drops the n rows so the exact map below covers only the hand-written cases.
        rows.keySet().removeIf(d -> d.startsWith("n"));
        // The expected values follow getLockStatus: c at 4257 "6" gives 1, d at numeric 7 gives 0.
        // Rows e (no status fields), f (not JSON) and g (no record) stay at 9.
        assertEquals(Map.of("a", 1, "b", 0, "c", 1, "d", 0, "e", 9, "f", 9, "g", 9, "old", 9), rows);
    }

    @Test
    void offsetFieldSetsWindowAndNonNumericKeepsDefault() throws Exception {
        seed(Map.of("w", "{\"did\":\"w\",\"3203\":\"1\"}"), 8);
        // With the offset at 10, the session 8 minutes old falls inside the window and w becomes
        // 1.
        redis.opsForHash().put(Constant.FARM_SESSION_OFFSET, Constant.FARM_SESSION_OFFSET_LOCK_KEY, "10");
        assertEquals(0, runSync());
        assertEquals(1, rows().get("w"));

        // Resets every row to 9, so the second run's writes can be told apart from the first
        // run's.
        jdbc.update("UPDATE nrvp_redundant SET lock_status = ?", 9);
        seed(Map.of("u", "{\"did\":\"u\",\"3203\":\"1\"}"), 4);
        // A non-numeric offset leaves the default window, which reaches u at 4 minutes but not w
        // at 8.
        redis.opsForHash().put(Constant.FARM_SESSION_OFFSET, Constant.FARM_SESSION_OFFSET_LOCK_KEY, "ten");
        assertEquals(0, runSync());
        assertEquals(Map.of("w", 9, "u", 1), rows());
    }

    @Test
    void failedLaterBatchRollsBackEarlierBatches() {
        List<NrvpRedundant> locks = new ArrayList<>();
        for (int i = 0; i <= Constant.BATCH_SIZE; i++) {
            locks.add(new NrvpRedundant("n" + i, 1));
        }
        // Inserts BATCH_SIZE + 1 rows at status 0, so the first batch is full and the second holds
        // one row.
        jdbc.batchUpdate("INSERT INTO nrvp_redundant VALUES (?, 0)", locks.stream().map(l -> new Object[]{l.getDid()}).toList());
        // Refuses the last did, which lies alone in the second batch.
        jdbc.execute("CREATE TRIGGER refuse_did BEFORE UPDATE ON nrvp_redundant FOR EACH ROW "
                + "IF NEW.did = 'n" + Constant.BATCH_SIZE + "' THEN SIGNAL SQLSTATE '45000'; END IF");

        assertThrows(Exception.class, () -> lockService.updateLockStatus(locks));
        // No row reached 1, so the first batch, which the trigger never refused, was undone along
        // with the failing one.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM nrvp_redundant WHERE lock_status = ?", Integer.class, 1));
        // The first batch alone goes through, and lands in nrvp although another database is primary.
        lockService.updateLockStatus(locks.subList(0, Constant.BATCH_SIZE));
        assertEquals(Constant.BATCH_SIZE, jdbc.queryForObject("SELECT COUNT(*) FROM nrvp_redundant WHERE lock_status = ?", Integer.class, 1));
    }

    @Test
    void getLockStatusBoundaries() {
        // Only getLockStatus runs here, so the template never connects and the second argument can
        // be null.
        SyncRunner runner = new SyncRunner(new StringRedisTemplate(), null);
        assertEquals(0, runner.getLockStatus(Map.of("4257", "0")));
        assertEquals(1, runner.getLockStatus(Map.of("4257", "1")));
        assertEquals(1, runner.getLockStatus(Map.of("4257", "6")));
        assertEquals(0, runner.getLockStatus(Map.of("4257", "7")));
        assertEquals(0, runner.getLockStatus(Map.of("3203", "2", "4257", "3")));
        // With neither status field present the result is -1, which the sync treats as leaving the
        // row unchanged.
        assertEquals(-1, runner.getLockStatus(Map.of("did", "x")));
    }

    /**
     * Adds sessions the given minutes old, their realtime records (null for none) and their rows at status 9.
     */
    void seed(Map<String, String> records, int minutesAgo) {
        // Scores are epoch milliseconds; 6 minutes ago is now minus 360000. The long literal keeps
        // the product in long arithmetic.
        double score = System.currentTimeMillis() - minutesAgo * 60_000L;
        Set<TypedTuple<String>> sessions = new HashSet<>();
        Map<String, String> values = new HashMap<>();
        records.forEach((did, json) -> {
            sessions.add(TypedTuple.of(did, score));
            if (json != null) {
                // Records are stored under the realtime key formatted with each did; a null record
                // adds the session with no key at all.
                values.put(StrUtil.format(Constant.FARM_REALTIME_PREFIX, did), json);
            }
        });
        redis.opsForZSet().add(Constant.FARM_SESSION, sessions);
        redis.opsForValue().multiSet(values);
        // Every seeded did, including those without a record, gets a row at 9.
        jdbc.batchUpdate("INSERT INTO nrvp_redundant VALUES (?, 9)", records.keySet().stream().map(d -> new Object[]{d}).toList());
    }

    Map<String, Integer> rows() {
        Map<String, Integer> rows = new HashMap<>();
        // Maps each did to its status; a duplicate did would keep only the last row read.
        jdbc.query("SELECT did, lock_status FROM nrvp_redundant", rs -> {
            rows.put(rs.getString(1), rs.getInt(2));
        });
        return rows;
    }

    int runSync() throws Exception {
        // Starts the application's main class on this test's own classpath. The exit code returned
        // by waitFor is what the tests expect to be 0.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                AzkabanTimedsyncStatusLockApplication.class.getName()).inheritIO().start().waitFor();
    }
}
