/*
 * Root of a task-define record mapped to t_sch_taskdefine. It owns only locale rows, kept in a
 * list that starts empty and is filled through its getter.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_taskdefine")
public class TaskDefineMainEntity {
    @DbName(value = "fid", pk = true)
    private final String id;
    private final List<TaskDefineMainEntityL> localeCollection = new ArrayList<>();

    public TaskDefineMainEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<TaskDefineMainEntityL> getLocaleCollection() {
        return localeCollection;
    }
}
