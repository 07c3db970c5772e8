/*
 * Stores schedule, job and task-definition entities by replacing their rows, and deploys scripts.
 * Each save method first gathers the keys of the main entities, their locale rows and, for
 * schedules and jobs, their notify entries and receivers. It then adds the keys of locale rows
 * already stored for the same ids and locales. Inside one transaction it deletes all of those rows
 * and saves the main entities. The data writer and the script deployer are reached by reflection,
 * and their classes and methods are looked up by name on first use and cached in static fields.
 */
package kd.bos.schedule.dataentity.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

public class ScheduleEntityWriter {

    private static final Log log = LogFactory.getLog(ScheduleEntityWriter.class);

    /**
     * Cached handle to the writer's save(IDataEntityType, Object[]), filled by getSaveMethod.
     */
    private static Method businessDataWrite_save;

    private static Method businessDataWrite_delete;

    /**
     * Writer class found by name; whichever of getSaveMethod or getDeleteMethod runs first fills
     * it, and it is passed as the invoke receiver.
     */
    public static Class<?> businessDataWriter;

    /**
     * Holds the MetadataDao class; it and the deployScript(String, String, String) handle below
     * are both filled by getScriptDeployMethod.
     */
    private static Class<?> metadataDao;
    private static Method metadataDao_deployScript;

    /**
     * Replaces the given schedules in storage. The list and each entity's locale, notify and
     * receiver collections are iterated directly, so none may be null.
     */
    public static void saveSchedule(List<ScheduleMainEntity> schMainEntityList) {
        List<String> schMainEntityIds = new ArrayList<>(schMainEntityList.size());
        // Maps each locale id to the ids found on in-memory locale rows, so that one query per
        // locale finds the stored rows. For example, two schedules that each have zh_CN and en_US
        // rows give two queries, each with two ids.
        Map<String, Set<Object>> oldLocaleFids = new HashMap<>(3);

        List<Object> localePks = new ArrayList<>(schMainEntityIds.size());
        List<Object> notifyMsgEntryPkIds = new ArrayList<>(3);
        List<Object> receiverEntryPkIds = new ArrayList<>(3);

        for (ScheduleMainEntity it : schMainEntityList) {
            schMainEntityIds.add(it.getId());

            //whether updating already existed locale schedule
            for (ScheduleMainEntityL locale : it.getLocaleCollection()) {
                oldLocaleFids.putIfAbsent(locale.getLocaleId(), new HashSet<>());
                oldLocaleFids.get(locale.getLocaleId()).add(locale.getId());
                // In-memory locale keys are deleted, and so are the stored keys that queryLocalePk finds.
                // The list may hold the same key twice.
                localePks.add(locale.getPkId());
            }

            // Notify-entry and receiver keys come only from memory; unlike locale rows, no stored
            // keys are looked up for them.
            for (ScheduleNotifyEntryEntity notifyEntry : it.getNotifyEntry()) {
                notifyMsgEntryPkIds.add(notifyEntry.getEntryId());

                for (ScheduleNotifyReceiverEntity receiver : notifyEntry.getReceivers()) {
                    receiverEntryPkIds.add(receiver.getPkId());
                }
            }
        }

        IDataEntityType mainDt = OrmUtils.getDataEntityType(ScheduleMainEntity.class);
        IDataEntityType localeDt = OrmUtils.getDataEntityType(ScheduleMainEntityL.class);
        IDataEntityType notifyEntryDt = OrmUtils.getDataEntityType(ScheduleNotifyEntryEntity.class);
        IDataEntityType receiverEntryDt = OrmUtils.getDataEntityType(ScheduleNotifyReceiverEntity.class);

        // Adds the keys of stored locale rows that match these ids and this locale, so stored rows
        // absent from memory are removed as well.
        for (Map.Entry<String, Set<Object>> it : oldLocaleFids.entrySet()) {
            localePks.addAll(queryLocalePk(mainDt, localeDt, it.getValue().toArray(new Object[it.getValue().size()]), it.getKey()));
        }

        // Deleting every collected row before saving makes the save a full replacement, with one
        // delete call per table; an empty key list is skipped inside delete.
        try (TXHandle tx = TX.required()) {
            try {
                delete(mainDt, schMainEntityIds.toArray(new Object[schMainEntityIds.size()]));
                delete(localeDt, localePks.toArray(new Object[localePks.size()]));
                delete(notifyEntryDt, notifyMsgEntryPkIds.toArray());
                delete(receiverEntryDt, receiverEntryPkIds.toArray());

                save(mainDt, schMainEntityList.toArray(new ScheduleMainEntity[schMainEntityList.size()]));
            } catch (Exception e) {
                // Any failure, including a RuntimeException already thrown by delete or save,
                // marks the transaction for rollback before try-with-resources closes the handle,
                // then is rethrown wrapped.
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Returns the fpkid of each row in the locale table (named by its alias, on the sys route)
     * whose fid is in fids and whose flocaleid equals langTag. The set drops keys repeated within
     * one query before they are copied into the list.
     */
    private static List<Object> queryLocalePk(IDataEntityType mainDt, IDataEntityType localeDt, Object[] fids, String langTag) {
        SqlBuilder localeQuerySql = new SqlBuilder();
        List<Object> pkIds = new ArrayList<>(fids.length);
        localeQuerySql.append("select fpkid from ").append(localeDt.getAlias())
                .append(" where ").appendIn("fid", fids)
                .append(" and ").appendIn("flocaleid", new Object[]{langTag});

        ResultSetHandler<Set<Object>> handler = new ResultSetHandler<Set<Object>>() {
            @Override
            public Set<Object> handle(ResultSet resultSet) throws Exception {
                Set<Object> ids = new HashSet<>(10);
                while (resultSet.next()) {
                    ids.add(resultSet.getObject("fpkid"));
                }
                return ids;
            }
        };
        pkIds.addAll(DB.query(DBRoute.of("sys"), localeQuerySql, handler));
        return pkIds;
    }

    /**
     * Does the same replacement as saveSchedule for jobs: main, locale, notify-entry and receiver
     * rows are deleted, then the main entities are saved, all in one transaction.
     */
    public static void saveJob(List<JobMainEntity> jobMainEntityList) {
        List<String> jobMainEntityIds = new ArrayList<>(jobMainEntityList.size());
        Map<String, Set<Object>> oldLocaleFids = new HashMap<>(3);
        List<Object> localePks = new ArrayList<>(jobMainEntityList.size());
        List<Object> notifyMsgEntryPkIds = new ArrayList<>(3);
        List<Object> receiverEntryPkIds = new ArrayList<>(3);

        for (JobMainEntity it : jobMainEntityList) {
            jobMainEntityIds.add(it.getId());

            //whether updating already existed locale schedule
            for (JobMainEntityL locale : it.getLocaleCollection()) {
                oldLocaleFids.putIfAbsent(locale.getLocaleId(), new HashSet<>());
                oldLocaleFids.get(locale.getLocaleId()).add(locale.getId());
                localePks.add(locale.getPkId());
            }

            for (JobNotifyEntryEntity notifyEntry : it.getNotifyEntry()) {
                notifyMsgEntryPkIds.add(notifyEntry.getEntryId());

                for (JobNotifyReceiverEntity receiver : notifyEntry.getReceivers()) {
                    receiverEntryPkIds.add(receiver.getPkId());
                }
            }
        }

        IDataEntityType mainDt = OrmUtils.getDataEntityType(JobMainEntity.class);
        IDataEntityType localeDt = OrmUtils.getDataEntityType(JobMainEntityL.class);
        IDataEntityType notifyEntryDt = OrmUtils.getDataEntityType(JobNotifyEntryEntity.class);
        IDataEntityType receiverEntryDt = OrmUtils.getDataEntityType(JobNotifyReceiverEntity.class);

        for (Map.Entry<String, Set<Object>> it : oldLocaleFids.entrySet()) {
            localePks.addAll(queryLocalePk(mainDt, localeDt, it.getValue().toArray(new Object[it.getValue().size()]), it.getKey()));
        }

        try (TXHandle tx = TX.required()) {
            try {
                delete(mainDt, jobMainEntityIds.toArray(new Object[jobMainEntityIds.size()]));
                delete(localeDt, localePks.toArray(new Object[localePks.size()]));
                delete(notifyEntryDt, notifyMsgEntryPkIds.toArray());
                delete(receiverEntryDt, receiverEntryPkIds.toArray());

                save(mainDt, jobMainEntityList.toArray(new JobMainEntity[jobMainEntityList.size()]));
            } catch (Exception e) {
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Task definitions carry only locale rows, so only the main and locale tables are cleared
     * before the save.
     */
    public static void saveTaskDefine(List<TaskDefineMainEntity> taskMainEntityList) {
        List<String> taskMainEntityIds = new ArrayList<>(taskMainEntityList.size());
        Map<String, Set<Object>> oldLocaleFids = new HashMap<>(3);
        List<Object> localePks = new ArrayList<>(taskMainEntityList.size());

        for (TaskDefineMainEntity it : taskMainEntityList) {
            taskMainEntityIds.add(it.getId());

            //whether updating already existed locale schedule
            for (TaskDefineMainEntityL locale : it.getLocaleCollection()) {
                oldLocaleFids.putIfAbsent(locale.getLocaleId(), new HashSet<>());
                oldLocaleFids.get(locale.getLocaleId()).add(locale.getId());
                localePks.add(locale.getPkId());
            }
        }

        IDataEntityType mainDt = OrmUtils.getDataEntityType(TaskDefineMainEntity.class);
        IDataEntityType localeDt = OrmUtils.getDataEntityType(TaskDefineMainEntityL.class);

        for (Map.Entry<String, Set<Object>> it : oldLocaleFids.entrySet()) {
            localePks.addAll(queryLocalePk(mainDt, localeDt, it.getValue().toArray(new Object[it.getValue().size()]), it.getKey()));
        }

        try (TXHandle tx = TX.required()) {
            try {
                delete(mainDt, taskMainEntityIds.toArray(new Object[taskMainEntityIds.size()]));
                delete(localeDt, localePks.toArray(new Object[localePks.size()]));

                save(mainDt, taskMainEntityList.toArray(new Object[taskMainEntityList.size()]));
            } catch (Exception e) {
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Passes each script's content to deployScript with the other two arguments null. A null list
     * does nothing, and a failing script is logged with its file name while the remaining scripts
     * still run.
     */
    public static void saveScript(List<DeployScriptEntity> deployScriptEntities) {

        if (deployScriptEntities != null) {
            for (DeployScriptEntity deployScriptEntity : deployScriptEntities) {
                try {
                    // getScriptDeployMethod is evaluated before metadataDao is read as the
                    // receiver, so the field is already set on the first call.
                    getScriptDeployMethod().invoke(metadataDao, deployScriptEntity.getScriptContent(), null, null);
                } catch (Exception e) {
                    log.error("Schedule***schedule deploy script error,scriptName={}",
                            deployScriptEntity.getFileName(), e);
                }
            }
        }
    }


    private static void delete(IDataEntityType dt, Object[] pks) {
        // Returning here on an empty array skips the reflective lookup and the call.
        if (pks.length == 0) return;
        try {
            // As in saveScript, passing the Class as receiver requires delete to be static.
            getDeleteMethod().invoke(businessDataWriter, dt, pks);

        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            // Reflection failures, and exceptions thrown inside the writer (wrapped in
            // InvocationTargetException), reach the caller as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands the entity array to the writer's save and returns its result cast to Object[];
     * failures are wrapped the same way as in delete.
     */
    private static Object[] save(IDataEntityType dt, Object[] pks) {

        try {
            return (Object[]) getSaveMethod().invoke(businessDataWriter, dt, pks);

        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the writer class and its save method by name on the first call and reuses them
     * afterwards; a missing class or method surfaces as the checked exception that save wraps.
     */
    private static Method getSaveMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (businessDataWriter == null) {

            businessDataWriter = Class.forName("kd.bos.data.BusinessDataWriter");
        }
        if (businessDataWrite_save == null) {
            businessDataWrite_save = businessDataWriter.getMethod("save", IDataEntityType.class, Object[].class);
        }

        return businessDataWrite_save;
    }

    /**
     * Uses the same lazy lookup as getSaveMethod and shares the cached writer class with it.
     */
    private static Method getDeleteMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (businessDataWriter == null) {

            businessDataWriter = Class.forName("kd.bos.data.BusinessDataWriter");
        }
        if (businessDataWrite_delete == null) {
            businessDataWrite_delete = businessDataWriter.getMethod("delete", IDataEntityType.class, Object[].class);
        }

        return businessDataWrite_delete;
    }

    /**
     * Uses the same lazy lookup for MetadataDao.deployScript; its exceptions are caught and logged
     * per script by saveScript.
     */
    private static Method getScriptDeployMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (metadataDao == null) {

            metadataDao = Class.forName("kd.bos.metadata.dao.MetadataDao");
        }
        if (metadataDao_deployScript == null) {
            metadataDao_deployScript = metadataDao.getMethod("deployScript", String.class, String.class, String.class);
        }

        return metadataDao_deployScript;
    }
}
