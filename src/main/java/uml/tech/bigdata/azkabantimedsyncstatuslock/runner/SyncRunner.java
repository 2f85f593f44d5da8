/*
 * Runs once at startup as a one-pass sync. It reads a window length in minutes from a Redis hash
 * and takes the dids whose session score falls in that window. It then fetches each did's realtime
 * JSON in batches and turns it into a lock status with getLockStatus. The resulting records go to
 * LockService, and the JVM exits. The fields are set at construction and only run uses them.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.azkabantimedsyncstatuslock.pojo.NrvpRedundant;
import uml.tech.bigdata.azkabantimedsyncstatuslock.service.LockService;
import uml.tech.bigdata.azkabantimedsyncstatuslock.util.Constant;

@Component
public class SyncRunner implements CommandLineRunner {

    Log log = LogFactory.get();

    final StringRedisTemplate stringRedisTemplate;

    final LockService lockService;

    HashOperations<String, String, String> hashOperations;

    ObjectMapper objectMapper = new ObjectMapper();

    public SyncRunner(StringRedisTemplate stringRedisTemplate, LockService lockService) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.hashOperations = stringRedisTemplate.opsForHash();
        this.lockService = lockService;
    }

    @Override
    public void run(String... args) throws Exception {
        // The window length in minutes is negated so the window reaches back from now; it is five
        // minutes unless the hash field overrides it.
        int offset = -5;
        String lockOffset = hashOperations.get(Constant.FARM_SESSION_OFFSET, Constant.FARM_SESSION_OFFSET_LOCK_KEY);
        // Only a non-empty numeric field replaces the default; e.g. "10" gives offset -10, which
        // selects the last ten minutes.
        if (ObjectUtil.isNotEmpty(lockOffset) && NumberUtil.isNumber(lockOffset)) {
            offset = -Integer.parseInt(lockOffset);
        }
        // Scores are compared against epoch milliseconds, so this returns the members scored
        // between now minus the window and now.
        Set<String> onlines = stringRedisTemplate.opsForZSet().rangeByScore(Constant.FARM_SESSION,
                DateUtil.date().offset(DateField.MINUTE, offset).getTime(), DateUtil.date().getTime());
        // The list is synchronized because the parallel stream adds from several threads; key
        // order is lost, which is harmless since each value carries its own did.
        List<String> keys = Collections.synchronizedList(new ArrayList<>());
        onlines.parallelStream().forEach(did -> {
            keys.add(StrUtil.format(Constant.FARM_REALTIME_PREFIX, did));
        });
        List<String> realtimeInfo = new ArrayList<>();
        // Keys are fetched in chunks of BATCH_SIZE; e.g. 25000 keys become three calls of 10000,
        // 10000 and 5000 keys, whose results are appended in order.
        if (keys.size() > Constant.BATCH_SIZE) {
            List<List<String>> split = ListUtil.split(keys, Constant.BATCH_SIZE);
            for (int i = 0; i < split.size(); i++) {
                realtimeInfo.addAll(stringRedisTemplate.opsForValue().multiGet(split.get(i)));
            }
        } else {
            realtimeInfo = stringRedisTemplate.opsForValue().multiGet(keys);
        }
        List<NrvpRedundant> locks = Collections.synchronizedList(new ArrayList<>());
        // multiGet returns null for missing keys, and the empty check skips those.
        realtimeInfo.parallelStream().forEach(realtime -> {
            if (ObjectUtil.isNotEmpty(realtime)) {
                try {
                    Map<String, String> realtimeMap = objectMapper.readValue(realtime, new TypeReference<Map<String, String>>() {
                    });
                    int lockStatus = getLockStatus(realtimeMap);
                    // A status of -1 means neither status field is present, so no record is
                    // written for that did.
                    if (lockStatus > -1) {
                        locks.add(new NrvpRedundant(realtimeMap.get("did"), lockStatus));
                    }
                } catch (Exception e) {
                    // A parse failure drops only this entry; the other entries are still
                    // processed.
                    e.printStackTrace();
                }
            }
        });
        // The service, and with it the transaction, is skipped when no record was built.
        if (CollUtil.isNotEmpty(locks)) {
            lockService.updateLockStatus(locks);
        }
        log.info("同步完成");
        // Ends the JVM after one pass, so the application stops once the sync is done.
        System.exit(0);
    }

    /**
     * Returns 1 if locked, 0 if unlocked, -1 if neither status field is present.
     */
    public int getLockStatus(Map<String, String> realtime) {
        int lockStatus = -1;
        // F3203 takes precedence when both fields exist: "1" is locked and any other value is
        // unlocked.
        if (realtime.containsKey(Constant.F3203)) {
            if (realtime.get(Constant.F3203).equals("1")) {
                lockStatus = 1;
            } else {
                lockStatus = 0;
            }
        } else if (realtime.containsKey(Constant.F4257)) {
            // Values 1 through 6 inclusive mean locked; e.g. "4" gives 1, while "0" or "7" gives
            // 0.
            if (Integer.parseInt(realtime.get(Constant.F4257)) >= 1 && Integer.parseInt(realtime.get(Constant.F4257)) <= 6) {
                lockStatus = 1;
            } else {
                lockStatus = 0;
            }
        }
        return lockStatus;
    }
}
