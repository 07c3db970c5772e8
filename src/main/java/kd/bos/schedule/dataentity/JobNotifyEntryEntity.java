/*
 * One notify entry of a job, mapped to t_sch_job_notify and keyed by fentryid. Its receiver list
 * starts empty, and callers add rows to the list the getter returns.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_job_notify")
public class JobNotifyEntryEntity {
    @DbName(value = "fentryid", pk = true)
    private final String entryId;
    private final List<JobNotifyReceiverEntity> receivers = new ArrayList<>();

    public JobNotifyEntryEntity(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }

    public List<JobNotifyReceiverEntity> getReceivers() {
        return receivers;
    }
}
