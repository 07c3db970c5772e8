/*
 * Root of a schedule record tree mapped to t_sch_schedule. The schedule owns its locale rows and
 * notify entries, and each entry owns its receivers. Both lists start empty and callers fill them
 * through the lists the getters return.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_schedule")
public class ScheduleMainEntity {
    @DbName(value = "fid", pk = true)
    private final String id;
    private final List<ScheduleMainEntityL> localeCollection = new ArrayList<>();
    private final List<ScheduleNotifyEntryEntity> notifyEntry = new ArrayList<>();

    public ScheduleMainEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<ScheduleMainEntityL> getLocaleCollection() {
        return localeCollection;
    }

    public List<ScheduleNotifyEntryEntity> getNotifyEntry() {
        return notifyEntry;
    }
}
