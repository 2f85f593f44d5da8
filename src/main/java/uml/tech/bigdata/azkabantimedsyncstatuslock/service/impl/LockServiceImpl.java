package uml.tech.bigdata.azkabantimedsyncstatuslock.service.impl;

import cn.hutool.core.collection.ListUtil;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uml.tech.bigdata.azkabantimedsyncstatuslock.mapper.nrvp.NrvpMapper;
import uml.tech.bigdata.azkabantimedsyncstatuslock.pojo.NrvpRedundant;
import uml.tech.bigdata.azkabantimedsyncstatuslock.service.LockService;
import uml.tech.bigdata.azkabantimedsyncstatuslock.util.Constant;

@Service
public class LockServiceImpl implements LockService {

    final NrvpMapper nrvpMapper;

    public LockServiceImpl(NrvpMapper nrvpMapper) {
        this.nrvpMapper = nrvpMapper;
    }

    /**
     * One transaction spans all batches, so a failure in any batch also rolls back earlier
     * batches.
     * It opens on nrvp, the mapper's datasource, as a transaction keeps the one it opened on.
     */
    @Override
    @DS("nrvp")
    @Transactional(rollbackFor = Exception.class)
    public void updateLockStatus(List<NrvpRedundant> alllist) {
        // Keeps each mapper call bounded, so 25000 entries make three calls.
        List<List<NrvpRedundant>> split = ListUtil.split(alllist, Constant.BATCH_SIZE);
        split.forEach(list -> {
            nrvpMapper.updateLock(list);
        });
    }
}
