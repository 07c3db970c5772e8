/*
 * One locale row of a task define, mapped to t_sch_taskdefine_l. It is keyed by its own fpkid and
 * linked to its task define through fid.
 */
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.metadata.DbName;

@DbName("t_sch_taskdefine_l")
public class TaskDefineMainEntityL {
    @DbName(value = "fpkid", pk = true)
    private final String pkId;
    /**
     * The tests put the parent task define's id here.
     */
    @DbName("fid")
    private final String id;
    @DbName("flocaleid")
    private final String localeId;

    public TaskDefineMainEntityL(String pkId, String id, String localeId) {
        this.pkId = pkId;
        this.id = id;
        this.localeId = localeId;
    }

    public String getPkId() {
        return pkId;
    }

    public String getId() {
        return id;
    }

    public String getLocaleId() {
        return localeId;
    }
}
