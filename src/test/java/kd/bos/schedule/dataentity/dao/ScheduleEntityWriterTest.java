/*
 * Tests ScheduleEntityWriter against the sys database. Saving an entity with the same id replaces
 * its whole stored tree, a failed batch leaves the earlier rows in place, and script deployment
 * goes past a blank script. Before each test the schedule, job and task-define tables are emptied.
 * The builder helpers create small trees with predictable ids, and rows() reads back one sorted
 * column so the asserts do not depend on query order.
 */
package kd.bos.schedule.dataentity.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.JobMainEntityL;
import kd.bos.schedule.dataentity.JobNotifyEntryEntity;
import kd.bos.schedule.dataentity.JobNotifyReceiverEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntityL;
import kd.bos.schedule.dataentity.ScheduleNotifyEntryEntity;
import kd.bos.schedule.dataentity.ScheduleNotifyReceiverEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntityL;

class ScheduleEntityWriterTest {
    private static final DBRoute SYS = DBRoute.of("sys");

    @BeforeEach
    void emptyTables() {
        // Covers t_sch_schedule, t_sch_schedule_l, t_sch_schedule_notify and
        // t_sch_schedule_receiver, and the same four for job. The task-define tables are cleared
        // separately because there are only two of them.
        for (String entity : new String[]{"schedule", "job"}) {
            for (String table : new String[]{"", "_l", "_notify", "_receiver"}) {
                DB.update(SYS, "delete from t_sch_" + entity + table);
            }
        }
        DB.update(SYS, "delete from t_sch_taskdefine");
        DB.update(SYS, "delete from t_sch_taskdefine_l");
    }

    /**
     * Returns the first column of every row, sorted. The expected lists are therefore
     * alphabetical, e.g. "s1-en" comes before "s1-zh-new".
     */
    private static List<String> rows(String table, String column) {
        List<String> values = DB.query(SYS, new SqlBuilder().append("select " + column + " from " + table), resultSet -> {
            List<String> found = new ArrayList<>();
            while (resultSet.next()) {
                found.add(resultSet.getString(1));
            }
            return found;
        });
        Collections.sort(values);
        return values;
    }

    /**
     * Builds a schedule with two locale rows and one notify entry, id-n, holding receivers id-r1
     * and id-r2. The zh_CN row uses the given pk and the en_US row uses id-en. Only the zh_CN pk
     * changes between calls, so the asserts can tell which save's rows survived.
     */
    private static ScheduleMainEntity schedule(String id, String zhPkId) {
        ScheduleMainEntity schedule = new ScheduleMainEntity(id);
        schedule.getLocaleCollection().add(new ScheduleMainEntityL(zhPkId, id, "zh_CN"));
        schedule.getLocaleCollection().add(new ScheduleMainEntityL(id + "-en", id, "en_US"));
        ScheduleNotifyEntryEntity entry = new ScheduleNotifyEntryEntity(id + "-n");
        entry.getReceivers().add(new ScheduleNotifyReceiverEntity(id + "-r1"));
        entry.getReceivers().add(new ScheduleNotifyReceiverEntity(id + "-r2"));
        schedule.getNotifyEntry().add(entry);
        return schedule;
    }

    /**
     * A smaller job tree: one zh_CN locale row and one notify entry, id-n, with a single receiver,
     * id-r1.
     */
    private static JobMainEntity job(String id, String zhPkId) {
        JobMainEntity job = new JobMainEntity(id);
        job.getLocaleCollection().add(new JobMainEntityL(zhPkId, id, "zh_CN"));
        JobNotifyEntryEntity entry = new JobNotifyEntryEntity(id + "-n");
        entry.getReceivers().add(new JobNotifyReceiverEntity(id + "-r1"));
        job.getNotifyEntry().add(entry);
        return job;
    }

    /**
     * A task define has only locale children; this builds one zh_CN row with the given pk.
     */
    private static TaskDefineMainEntity taskDefine(String id, String zhPkId) {
        TaskDefineMainEntity taskDefine = new TaskDefineMainEntity(id);
        taskDefine.getLocaleCollection().add(new TaskDefineMainEntityL(zhPkId, id, "zh_CN"));
        return taskDefine;
    }

    @Test
    void saveScheduleReplacesTheStoredTree() {
        // The second save of s1 differs only in the zh_CN pk. The asserts expect "s1-zh-old" to be
        // gone, so old child rows are replaced, not added to.
        ScheduleEntityWriter.saveSchedule(List.of(schedule("s1", "s1-zh-old")));
        ScheduleEntityWriter.saveSchedule(List.of(schedule("s1", "s1-zh-new")));

        assertEquals(List.of("s1"), rows("t_sch_schedule", "fid"));
        // "s1-en" is written by both saves but appears once, and "s1-zh-new" has replaced
        // "s1-zh-old".
        assertEquals(List.of("s1-en", "s1-zh-new"), rows("t_sch_schedule_l", "fpkid"));
        assertEquals(List.of("s1-n"), rows("t_sch_schedule_notify", "fentryid"));
        assertEquals(List.of("s1-r1", "s1-r2"), rows("t_sch_schedule_receiver", "fpkid"));
    }

    @Test
    void saveJobAndTaskDefineReplaceTheStoredTrees() {
        // Same replace rule for job and task define, each saved twice with a new zh_CN pk.
        ScheduleEntityWriter.saveJob(List.of(job("j1", "j1-zh-old")));
        ScheduleEntityWriter.saveJob(List.of(job("j1", "j1-zh-new")));
        ScheduleEntityWriter.saveTaskDefine(List.of(taskDefine("t1", "t1-zh-old")));
        ScheduleEntityWriter.saveTaskDefine(List.of(taskDefine("t1", "t1-zh-new")));

        assertEquals(List.of("j1"), rows("t_sch_job", "fid"));
        assertEquals(List.of("j1-zh-new"), rows("t_sch_job_l", "fpkid"));
        assertEquals(List.of("j1-n"), rows("t_sch_job_notify", "fentryid"));
        assertEquals(List.of("j1-r1"), rows("t_sch_job_receiver", "fpkid"));
        assertEquals(List.of("t1"), rows("t_sch_taskdefine", "fid"));
        assertEquals(List.of("t1-zh-new"), rows("t_sch_taskdefine_l", "fpkid"));
    }

    @Test
    void failedSaveKeepsTheOldRows() {
        ScheduleEntityWriter.saveSchedule(List.of(schedule("s1", "s1-zh-old")));
        // The batch holds s1 twice and is expected to throw. Afterwards the rows from the first
        // save remain exactly, and "s1-zh-new" is absent, so the failed batch leaves no partial
        // change behind.
        assertThrows(RuntimeException.class,
                () -> ScheduleEntityWriter.saveSchedule(List.of(schedule("s1", "s1-zh-new"), schedule("s1", "s1-zh-twice"))));

        assertEquals(List.of("s1"), rows("t_sch_schedule", "fid"));
        assertEquals(List.of("s1-en", "s1-zh-old"), rows("t_sch_schedule_l", "fpkid"));
        assertEquals(List.of("s1-r1", "s1-r2"), rows("t_sch_schedule_receiver", "fpkid"));
    }

    @Test
    void saveScriptDeploysTheGoodScriptsPastABadOne() {
        // The count taken here lets the assert compare only the scripts this call deployed,
        // ignoring earlier ones.
        int before = MetadataDao.getDeployedScripts().size();
        ScheduleEntityWriter.saveScript(List.of(new DeployScriptEntity("a.js", "var a = 1;"),
                new DeployScriptEntity("blank.js", " "), new DeployScriptEntity("b.js", "var b = 2;")));

        List<String> deployed = MetadataDao.getDeployedScripts();
        assertEquals(List.of("var a = 1;", "var b = 2;"), deployed.subList(before, deployed.size()));
    }
}
