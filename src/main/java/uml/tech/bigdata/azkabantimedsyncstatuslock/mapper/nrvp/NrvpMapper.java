/*
 * MyBatis mapper routed to the nrvp datasource by @DS; LockServiceImpl calls updateLock once for
 * each batch of at most BATCH_SIZE lock records.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock.mapper.nrvp;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.azkabantimedsyncstatuslock.pojo.NrvpRedundant;

@Component
@DS("nrvp")
public interface NrvpMapper {


    void updateLock(@Param("list") List<NrvpRedundant> list);
}
