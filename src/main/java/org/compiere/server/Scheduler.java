/*
 * Stands in for ADempiere's server-module org.compiere.server.Scheduler (io.github.adempiere:server is
 * not served), with only the members the tree calls. A Scheduler is a thread bound to one AD_Scheduler
 * row: while it lives it sleeps until SchedulerTimePolicy says the row is due, runs the row's process in
 * the row's lane of NativeSchedulerQueue, logs the run in AD_SchedulerLog and moves DateNextRun on.
 * runNowWithResult runs the process once, at once, in the calling thread.
 */
package org.compiere.server;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.util.ProcessUtil;
import org.compiere.model.AdempiereProcessor;
import org.compiere.model.MPInstance;
import org.compiere.model.MProcess;
import org.compiere.model.MScheduler;
import org.compiere.model.MSchedulerLog;
import org.compiere.model.MSchedulerPara;
import org.compiere.model.SchedulerTimePolicy;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.telnolia.email.CompanyGmailFailureNotice;

/**
 * Hilo de Agenda: ejecuta el proceso de un AD_Scheduler cuando corresponde.
 */
public class Scheduler extends Thread {

	private static final CLogger LOG = CLogger.getCLogger(Scheduler.class);

	private final MScheduler model;

	public Scheduler(MScheduler model) {
		super("Scheduler-" + model.getAD_Scheduler_ID());
		this.model = model;
	}

	public AdempiereProcessor getModel() {
		return model;
	}

	/**
	 * Sleeps until the schedule is due and runs it, until interrupted or until the schedule has no
	 * next run.
	 */
	@Override
	public void run() {
		while (!isInterrupted()) {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Timestamp due = SchedulerTimePolicy.dueTime(model, now);
			if (due == null)
				return;
			try {
				long wait = due.getTime() - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
			try {
				NativeSchedulerQueue.execute(lane(), model.getAD_Scheduler_ID(), () -> {
							try {
								execute("SCHEDULED");
							} catch (RuntimeException e) {
								LOG.log(Level.SEVERE, model.getName(), e);
							}
						});
			} catch (RuntimeException e) {
				LOG.log(Level.SEVERE, model.getName(), e);
			}
			Timestamp next = SchedulerTimePolicy.afterRun(model, new Timestamp(System.currentTimeMillis()));
			model.setDateNextRun(next);
			model.saveEx();
			if (next == null)
				return;
		}
	}

	/**
	 * Runs the process once now. The check runs right before the process, inside the scheduler's
	 * lane, and may refuse the run by throwing.
	 *
	 * @return the process summary
	 */
	public String runNowWithResult(Runnable check) {
		AtomicReference<String> result = new AtomicReference<>();
		AtomicReference<RuntimeException> failure = new AtomicReference<>();
		boolean ran = NativeSchedulerQueue.execute(lane(), model.getAD_Scheduler_ID(), () -> {
					try {
						if (check != null)
							check.run();
						result.set(execute("MANUAL"));
					} catch (RuntimeException e) {
						failure.set(e);
					}
				});
		if (failure.get() != null)
			throw failure.get();
		if (!ran)
			throw new AdempiereException("La Agenda " + model.getName() + " ya está en ejecución.");
		return result.get();
	}

	/** The scheduler's lane; the collection queue (COL) sends mail, so it shares the mail lane. */
	private NativeSchedulerQueue.Lane lane() {
		return NativeSchedulerQueue.laneForQueueType(MScheduler.ABI_QUEUETYPE_COL.equals(model.getABIQueueType())
				? MScheduler.ABI_QUEUETYPE_EML : model.getABIQueueType());
	}

	/** Runs the process with the scheduler's parameters and context, and logs the run. */
	private String execute(String runMode) {
		MProcess process = model.getProcess();
		if (process == null || process.get_ID() <= 0)
			throw new AdempiereException("La Agenda " + model.getName() + " no tiene proceso.");
		Properties ctx = context(runMode);
		MPInstance instance = new MPInstance(ctx, process.getAD_Process_ID(), model.getRecord_ID());
		instance.saveEx();
		int seq = 10;
		for (MSchedulerPara para : model.getParameters(true)) {
			Object value = value(ctx, para);
			if (value != null)
				instance.createParameter(seq, para.getColumnName(), value);
			seq += 10;
		}
		ProcessInfo info = new ProcessInfo(process.getName(), process.getAD_Process_ID(),
				model.getAD_Table_ID(), model.getRecord_ID());
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		info.setClassName(process.getClassname());
		info.setAD_Client_ID(model.getAD_Client_ID());
		info.setAD_User_ID(Env.getAD_User_ID(ctx));
		// Mail that fails during a scheduled run alerts the company administrators once per run.
		try (CompanyGmailFailureNotice.Scope notices = CompanyGmailFailureNotice.beginRun(true)) {
			ProcessUtil.startJavaProcess(ctx, info, null, true);
		}
		String summary = info.getSummary();
		MSchedulerLog log = new MSchedulerLog(model, summary, null);
		log.setIsError(info.isError());
		log.setReference(runMode);
		log.saveEx();
		model.setDateLastRun(new Timestamp(System.currentTimeMillis()));
		model.saveEx();
		if (info.isError())
			throw new AdempiereException(summary);
		return summary;
	}

	/**
	 * The run context: the scheduler's client and org, its supervisor as user with the first of
	 * the supervisor's active roles in that client, and the scheduler id and run mode.
	 */
	private Properties context(String runMode) {
		Properties ctx = new Properties();
		Env.setContext(ctx, "#AD_Language", Env.getAD_Language(Env.getCtx()));
		Env.setContext(ctx, "#AD_Client_ID", model.getAD_Client_ID());
		Env.setContext(ctx, "#AD_Org_ID", model.getAD_Org_ID());
		int userId = model.getSupervisor_ID() > 0 ? model.getSupervisor_ID() : model.getUpdatedBy();
		Env.setContext(ctx, "#AD_User_ID", userId);
		int roleId = DB.getSQLValueEx(null, "SELECT MIN(ur.AD_Role_ID) FROM AD_User_Roles ur "
				+ "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
				+ "WHERE ur.AD_User_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=?", userId, model.getAD_Client_ID());
		Env.setContext(ctx, "#AD_Role_ID", Math.max(roleId, 0));
		Env.setContext(ctx, "#Date", new Timestamp(System.currentTimeMillis()));
		Env.setContext(ctx, "#AD_Scheduler_ID", model.getAD_Scheduler_ID());
		Env.setContext(ctx, "#AD_Scheduler_RunMode", runMode);
		return ctx;
	}

	/**
	 * The parameter's default, typed by its process parameter's display type. Other than text, it
	 * may name context values of the run (@#AD_Client_ID@, @#Date@), filled in first; text keeps
	 * its @, as in a mail address.
	 */
	private static Object value(Properties ctx, MSchedulerPara para) {
		String text = para.getParameterDefault();
		int displayType = para.getDisplayType();
		if (text != null && text.indexOf('@') >= 0 && !DisplayType.isText(displayType))
			text = Env.parseContext(ctx, 0, text, false);
		if (text == null || text.trim().isEmpty())
			return null;
		text = text.trim();
		if (DisplayType.isID(displayType) || displayType == DisplayType.Integer)
			return Integer.valueOf(text);
		if (DisplayType.isNumeric(displayType))
			return new BigDecimal(text);
		if (DisplayType.isDate(displayType))
			return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		if (displayType == DisplayType.YesNo)
			return Boolean.valueOf("Y".equals(text) || "true".equalsIgnoreCase(text));
		return text;
	}
}
