/*
 * One receiver row of a job notify entry, mapped to t_sch_job_receiver and carrying only its fpkid
 * key.
 */
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_job_receiver")
public class JobNotifyReceiverEntity {
    @DbName(value = "fpkid", pk = true)
    private final String pkId;

    public JobNotifyReceiverEntity(String pkId) {
        this.pkId = pkId;
    }

    public String getPkId() {
        return pkId;
    }
}
