/*
 * Root of a job record tree mapped to t_sch_job. The job owns its locale rows and notify entries,
 * and each entry owns its receivers. Both lists start empty and are filled through the lists the
 * getters return, since there are no setters.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_job")
public class JobMainEntity {
    @DbName(value = "fid", pk = true)
    private final String id;
    private final List<JobMainEntityL> localeCollection = new ArrayList<>();
    private final List<JobNotifyEntryEntity> notifyEntry = new ArrayList<>();

    public JobMainEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<JobMainEntityL> getLocaleCollection() {
        return localeCollection;
    }

    public List<JobNotifyEntryEntity> getNotifyEntry() {
        return notifyEntry;
    }
}
