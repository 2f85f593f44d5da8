/*
 * Persists the lock records that SyncRunner builds, in one call per run.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock.service;

import java.util.List;

import uml.tech.bigdata.azkabantimedsyncstatuslock.pojo.NrvpRedundant;

public interface LockService {


    void updateLockStatus(List<NrvpRedundant> locks);
}
