/*
 * One notify entry of a schedule, mapped to t_sch_schedule_notify and keyed by fentryid. Its
 * receiver list starts empty, and callers add to the list the getter returns.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_schedule_notify")
public class ScheduleNotifyEntryEntity {
    @DbName(value = "fentryid", pk = true)
    private final String entryId;
    private final List<ScheduleNotifyReceiverEntity> receivers = new ArrayList<>();

    public ScheduleNotifyEntryEntity(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }

    public List<ScheduleNotifyReceiverEntity> getReceivers() {
        return receivers;
    }
}
