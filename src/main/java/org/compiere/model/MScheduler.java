/*
 * Loads, validates and saves AD_Scheduler rows, which hold a process run on either a fixed
 * frequency or a cron pattern, plus its parameters, recipients and run logs. beforeSave is the
 * main path: it first defaults and checks the automation queue type, then runs the
 * System-automation rules from validateSystemAutomation, normalises the schedule fields, checks
 * the table, process and record links, and finally recomputes the next run date through
 * SchedulerTimePolicy. Parameters and recipients are cached per instance until a reload is
 * requested. recordConfirmedTimeoutCancellation is static and updates the row directly in SQL
 * without loading a model.
 */
package org.compiere.model;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.adempiere.core.domains.models.X_AD_Scheduler;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Msg;

/**
 * Adempiere Scheduler Model.
 */
public class MScheduler extends X_AD_Scheduler
        implements AdempiereProcessor, AdempiereProcessor2 {

    // Automation queue types supported by the scheduler
    public static final String ABI_QUEUETYPE_AI = "AI";
    /**
     * These are the only non-empty values beforeSave accepts, together with ABI_QUEUETYPE_AI
     * above; ERP is the default when the process has no required queue type.
     */
    public static final String ABI_QUEUETYPE_ABI = "ABI";
    public static final String ABI_QUEUETYPE_EML = "EML";
    public static final String ABI_QUEUETYPE_COL = "COL";
    public static final String ABI_QUEUETYPE_ERP = "ERP";

    private static final long serialVersionUID = 6563650236096742870L;

    /**
     * Get all active schedulers
     *
     * @param ctx context
     * @return active schedulers
     */
    public static MScheduler[] getActive(Properties ctx) {
        // Passes no transaction, so the read sees only committed rows, and only active schedulers
        // are returned.
        final List<MScheduler> list = new Query(ctx, MScheduler.Table_Name, null, null).setOnlyActiveRecords(true)
                .list();
        MScheduler retValue[] = new MScheduler[list.size()];
        list.toArray(retValue);
        return retValue;
    } // getActive

    /**
	 * Constructor for derived persistent object.
	 * 
	 * @param ctx
	 * @param AD_Scheduler_ID
	 * @param trxName
	 */
    public MScheduler(Properties ctx, int AD_Scheduler_ID, String trxName) {
        // An ID of 0 means a new unsaved record, which gets the defaults below: schedule type "F",
        // frequency type "D" and 7 days of log retention.
        super(ctx, AD_Scheduler_ID, trxName);
        if (AD_Scheduler_ID == 0) {
            setScheduleType("F");
            setFrequencyType("D");
            setKeepLogDays(7);
        }

    } // MScheduler

    /**
	 * Constructor for derived persistent object.
	 * 
	 * @param ctx
	 * @param rs
	 * @param trxName
	 */
    public MScheduler(Properties ctx, ResultSet rs, String trxName) {
        super(ctx, rs, trxName);

    } // MScheduler

    /** Process Parameter */
    private MSchedulerPara[] m_parameter = null;
    /**
     * Holds the recipient rows until getRecipients(true) runs; m_parameter above plays the same
     * role for getParameters.
     */
    private MSchedulerRecipient[] m_recipients = null;

    /**
	 * Get Server ID
	 * 
	 * @return server id
	 */
    public String getServerID() {
        return "Scheduler" + get_ID(); // Scheduler100
    }

    /**
	 * Get Date Next Run
	 * 
	 * @param requery
	 *            requery database
	 * @return date next run
	 */
    public Timestamp getDateNextRun(boolean requery) {
        // Reloading within the current transaction picks up a next run date that was written
        // elsewhere after this object was loaded.
        if (requery)
            load(get_TrxName());
        return getDateNextRun();
    }

    /**
     * Get Array of all scheduler logs
     * 
     * @return logs
     */
    public AdempiereProcessorLog[] getLogs() {
        // Rows come back newest first because they are ordered by Created DESC.
        final String whereClause = "AD_Scheduler_ID=?";
        final List<MSchedulerLog> list = new Query(getCtx(), MSchedulerLog.Table_Name, whereClause, get_TrxName())
                .setParameters(getAD_Scheduler_ID()).setOrderBy("Created DESC").list();

        MSchedulerLog[] retValue = new MSchedulerLog[list.size()];
        list.toArray(retValue);
        return retValue;
    } // getLogs

    /**
	 * Remove Log
	 * 
	 * @return no of logs deleted
	 */
    public int deleteLog() {
        // A retention of 0 or less turns cleanup off completely instead of deleting every log.
        if (getKeepLogDays() < 1)
            return 0;
        // Adding KeepLogDays to Created is day arithmetic in the database; with 7 days, a log
        // created 8 days ago satisfies Created+7 < SysDate and is deleted.
        final String sql = "DELETE AD_SchedulerLog WHERE AD_Scheduler_ID="
                + getAD_Scheduler_ID()
                + " AND (Created+"
                + getKeepLogDays() + ") < SysDate";
        return DB.executeUpdateEx(sql, get_TrxName());
    } // deleteLog

    /**
	 * Get Process
	 * 
	 * @return process
	 */
    public MProcess getProcess() {
        return MProcess.get(getCtx(), getAD_Process_ID());
    }

    /**
     * Get automation queue type; empty when the column does not exist or is not set
     *
     * @return queue type
     */
    public String getABIQueueType() {
        // The column may be missing from this table's metadata; returning "" lets callers test
        // length() instead of checking for null.
        if (get_ColumnIndex("ABI_QueueType") < 0)
            return "";
        String value = get_ValueAsString("ABI_QueueType");
        return value == null ? "" : value.trim();
    }

    /**
     * Record a confirmed timeout cancellation, keeping the latest cancellation time
     *
     * @param schedulerId scheduler
     * @param cancelledAt cancellation time
     */
    public static void recordConfirmedTimeoutCancellation(
            int schedulerId, Timestamp cancelledAt) {
        // Fails fast before touching the database, so a bad ID or a null time never reaches the
        // UPDATE.
        if (schedulerId <= 0 || cancelledAt == null)
            throw new IllegalArgumentException("schedulerId/cancelledAt");
        // The CASE only moves LastTimeoutCancelAt forward: if 10:05 is stored and 10:00 arrives,
        // 10:05 is kept. The row still counts as updated either way.
        String sql = "UPDATE AD_Scheduler SET LastTimeoutCancelAt=CASE "
                + "WHEN LastTimeoutCancelAt IS NULL OR "
                + "LastTimeoutCancelAt<? THEN ? ELSE LastTimeoutCancelAt END "
                + "WHERE AD_Scheduler_ID=?";
        // A null transaction name runs the update on its own, outside any transaction the caller
        // holds.
        int updated = DB.executeUpdateEx(sql,
                new Object[] { cancelledAt, cancelledAt, schedulerId }, null);
        // A count other than 1, for example for a scheduler ID that does not exist, ends in an
        // exception instead of being ignored silently.
        if (updated != 1)
            throw new IllegalStateException("No se actualizó la Agenda "
                    + schedulerId);
    }

    /**
     * Get Parameters
     * 
     * @param reload
     *            reload data
     * @return parameters
     */
    public MSchedulerPara[] getParameters(boolean reload) {
        // The cached array is returned unless a reload is requested; the first call always
        // queries.
        if (!reload && m_parameter != null)
            return m_parameter;
        // Get Parameter
        final String whereClause = "AD_Scheduler_ID=?";
        final List<MSchedulerPara> list = new Query(getCtx(), MSchedulerPara.Table_Name, whereClause, get_TrxName())
                .setParameters(getAD_Scheduler_ID()).setOnlyActiveRecords(true).list();

        m_parameter = new MSchedulerPara[list.size()];
        list.toArray(m_parameter);
        return m_parameter;
    } // getParameters

    /**
     * Get Recipients
     * 
     * @param reload
     *            reload data
     * @return recipients
     */
    public MSchedulerRecipient[] getRecipients(boolean reload) {
        if (!reload && m_recipients != null)
            return m_recipients;
        // Get Recipients
        final String whereClause = "AD_Scheduler_ID=?";
        final List<MSchedulerRecipient> list = new Query(getCtx(), MSchedulerRecipient.Table_Name, whereClause,
                get_TrxName()).setParameters(getAD_Scheduler_ID())
                .setOnlyActiveRecords(true).list();

        m_recipients = new MSchedulerRecipient[list.size()];
        list.toArray(m_recipients);
        return m_recipients;
    } // getRecipients

    /**
     * Get Recipients as User IDs
     * 
     * @return recipients
     */
    public Integer[] getRecipientByUserIds() {
        final TreeSet<Integer> list = new TreeSet<Integer>();

        // Reloads the recipients on every call. Users can come in directly and through every
        // active member of a recipient role.
        for (final MSchedulerRecipient schedulerRecipient : getRecipients(true)) {
            if (schedulerRecipient.isActive()) {
                if (schedulerRecipient.getAD_User_ID() != 0) {
                    list.add(schedulerRecipient.getAD_User_ID());
                }
                if (schedulerRecipient.getAD_Role_ID() != 0) {
                    for (final MUserRoles userRoles : MUserRoles.getOfRole(getCtx(),
                            schedulerRecipient.getAD_Role_ID())) {
                        if (userRoles.isActive()) {
                            list.add(userRoles.getAD_User_ID());
                        }
                    }
                }
            }
        }
        // The TreeSet removes duplicates and sorts the IDs, so a user listed both directly and
        // through a role appears once. When no recipient yields a user, the supervisor is used
        // instead.
        if (list.size() == 0) {
            list.add(getSupervisor_ID());
        }
        return list.toArray(new Integer[list.size()]);
    } // getRecipientByUserIds

    /**
     * Before Save
     * 
     * @param newRecord
     *            new
     * @return true if it can be saved
     */
    @Override
    protected boolean beforeSave(boolean newRecord) {
        // processValue stays null when there is no process, and expectedQueueType is then asked
        // about null.
        final String processValue = getAD_Process_ID() > 0 ? getProcess().getValue() : null;
        final String requiredQueueType = SystemAutomationSchedule.expectedQueueType(processValue);
        // The queue type is defaulted only for new records with an empty value, so an existing
        // record keeps the value it has.
        if (newRecord && get_ColumnIndex("ABI_QueueType") >= 0 && getABIQueueType().length() == 0) {
            set_ValueOfColumn("ABI_QueueType", requiredQueueType == null ? ABI_QUEUETYPE_ERP : requiredQueueType);
        }
        final String queueType = getABIQueueType();
        // An empty queue type passes this check; any other value must be one of the five
        // constants.
        if (queueType.length() > 0
                && !ABI_QUEUETYPE_ERP.equals(queueType)
                && !ABI_QUEUETYPE_AI.equals(queueType)
                && !ABI_QUEUETYPE_ABI.equals(queueType)
                && !ABI_QUEUETYPE_EML.equals(queueType)
                && !ABI_QUEUETYPE_COL.equals(queueType)) {
            log.saveError("Error", "Tipo de cola de scheduler no soportado: " + queueType);
            return false;
        }
        // This runs after the queue type has been defaulted, so its queue-type comparison sees the
        // value just set.
        if (!validateSystemAutomation(processValue, requiredQueueType)) 
        	return false;
        // Frequency schedules get frequency type "D" and a frequency of at least 1 (0 becomes 1).
        // The cron pattern is cleared so a leftover pattern does not stay on the row.
        if ("F".equals(getScheduleType())) {
            if (getFrequencyType() == null)
                setFrequencyType("D");
            if (getFrequency() < 1)
                setFrequency(1);
            setCronPattern(null);
        } else if ("C".equals(getScheduleType())) {
            // A blank pattern passes; only a non-blank pattern that cron4j rejects blocks the
            // save.
            String pattern = getCronPattern();
            if (pattern != null && pattern.trim().length() > 0 && !SchedulingPattern.validate(pattern)) {
                log.saveError("Error", "InvalidCronPattern"); // TODO: Translate
                return false;
            }
        }

        // Make sure, that process is associated with table
        if (getAD_Table_ID() > 0) {
            // 28 = button reference
            final int colid = new Query(getCtx(), MColumn.Table_Name, "AD_Table_ID=? AND "
                    + "AD_Reference_ID=? AND AD_Process_ID=?", get_TrxName())
                    .setOnlyActiveRecords(true)
                    .setParameters(getAD_Table_ID(), DisplayType.Button, getAD_Process_ID())
                    .firstId();
            // The table must have an active button column that calls this same process, otherwise
            // the save is refused.
            if (colid <= 0) {
                log.saveError("Error", Msg.getMsg(getCtx(), "TableMustHaveProcessButton"));
                return false;
            }
        } else
            setRecord_ID(0);
        // Record given, but not in table
        if (getRecord_ID() != 0) {
            if (getAD_Table_ID() <= 0) {
                log.saveError("Error", Msg.getMsg(getCtx(), "MustFillTable"));
                return false;
            }
            // Get Table
            final MTable table = MTable.get(getCtx(), getAD_Table_ID());
            // The record must load, have a positive ID and belong to the same client as the
            // scheduler.
            final PO po = table.getPO(getRecord_ID(), get_TrxName());
            if (po == null || po.get_ID() <= 0 || po.getAD_Client_ID() != getAD_Client_ID()) {
                log.saveError("Error", Msg.getMsg(getCtx(), "NoRecordID"));
                return false;
            }
        }
        // Recalculate next run when the schedule changes
        if (newRecord || is_ValueChanged("ScheduleType") || is_ValueChanged("FrequencyType")
                || is_ValueChanged("Frequency") || is_ValueChanged("CronPattern")
                || is_ValueChanged("WeekDay") || is_ValueChanged("MonthDay")
                || (get_ColumnIndex("AJ_DateNextRun") >= 0
                && is_ValueChanged("AJ_DateNextRun"))) {
            // When AJ_DateNextRun changed, the stored next run is cleared before
            // SchedulerTimePolicy.onStartup is asked for a new value based on the current time.
            if (get_ColumnIndex("AJ_DateNextRun") >= 0 && is_ValueChanged("AJ_DateNextRun"))
                setDateNextRun(null);
            setDateNextRun(SchedulerTimePolicy.onStartup(this,
                    new Timestamp(System.currentTimeMillis())));
        }
        return true;
    } // beforeSave

    /**
     * Validate System automation schedules: System/* ownership, cadence,
     * queue type and uniqueness per process
     */
    private boolean validateSystemAutomation(String processValue, String requiredQueueType) {
        // A result of 0 means the process is not a System automation, and none of these rules
        // apply.
        final int defaultMinutes = SystemAutomationSchedule.defaultMinutes(processValue);
        if (defaultMinutes == 0)
            return true;
        // The schedule must belong to client 0 and org 0.
        if (getAD_Client_ID() != 0 || getAD_Org_ID() != 0) {
            log.saveError("Error", "La agenda " + processValue + " debe pertenecer a System/*.");
            return false;
        }
        // AJ_DateNextRun is read only when the column exists and is passed to the cadence check as
        // the configured time.
        final Timestamp fixedTime = get_ColumnIndex("AJ_DateNextRun") >= 0
                ? (Timestamp) get_Value("AJ_DateNextRun") : null;
        if (!SystemAutomationSchedule.validCadence(processValue, getScheduleType(),
                getFrequencyType(), getFrequency(), fixedTime)) {
            // The message depends on the process: daily with a set time, any positive number of
            // minutes, or 1 to 1440 minutes.
            log.saveError("Error", "La agenda " + processValue
                    + ("CollectionMailAutomation".equals(processValue)
                    || "CustomerCreditNightly".equals(processValue)
                    ? " debe usar frecuencia diaria y una hora configurada."
                    : "EurekaTasksChatAutomation".equals(processValue)
                    ? " debe usar una frecuencia positiva en minutos."
                    : " debe usar una frecuencia de 1 a 1440 minutos."));
            return false;
        }
        if (!requiredQueueType.equals(getABIQueueType())) {
            log.saveError("Error", "La agenda " + processValue
                    + " debe usar la cola " + requiredQueueType + ".");
            return false;
        }
        // Excluding this scheduler's own ID lets an existing record be saved again. A new record
        // has ID 0, so every matching System schedule for the process is counted.
        final String duplicateSql = "SELECT COUNT(*) FROM AD_Scheduler s "
                + "JOIN AD_Process p ON p.AD_Process_ID=s.AD_Process_ID "
                + "WHERE s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND p.Value=? "
                + "AND s.AD_Scheduler_ID<>?";
        if (DB.getSQLValueEx(get_TrxName(), duplicateSql, processValue, getAD_Scheduler_ID()) != 0) {
            log.saveError("Error", "Ya existe una agenda System para el proceso " + processValue + ".");
            return false;
        }
        return true;
    }

    /**
     * Get Name
     * 
     * @return name/id
     */
    @Override
    public String toString() {
        // The text comes out as, for example, "MScheduler[100-Nightly]".
        StringBuffer sb = new StringBuffer("MScheduler[");
        sb.append(get_ID()).append("-").append(getName()).append("]");
        return sb.toString();
    } // toString

}
