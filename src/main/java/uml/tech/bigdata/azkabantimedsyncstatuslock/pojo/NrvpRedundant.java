/*
 * Carries one did and its lock status, 1 for locked or 0 for unlocked as SyncRunner sets it, from
 * the parsed realtime data to the batched database update.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock.pojo;

import java.io.Serializable;

public class NrvpRedundant implements Serializable {

    String did;
    int lockStatus;


    public NrvpRedundant() {
    }

    public NrvpRedundant(String did, int lockStatus) {
        this.did = did;
        this.lockStatus = lockStatus;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }
}
