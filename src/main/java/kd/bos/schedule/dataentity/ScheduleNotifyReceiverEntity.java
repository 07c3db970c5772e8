/*
 * One receiver row of a schedule notify entry, mapped to t_sch_schedule_receiver and holding only
 * its fpkid key.
 */
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_schedule_receiver")
public class ScheduleNotifyReceiverEntity {
    @DbName(value = "fpkid", pk = true)
    private final String pkId;

    public ScheduleNotifyReceiverEntity(String pkId) {
        this.pkId = pkId;
    }

    public String getPkId() {
        return pkId;
    }
}
