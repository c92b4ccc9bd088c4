package org.telnolia.eurekatasks;

import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleEnvironment;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;

/**
 * Data the help-desk jobs need, set up as the ERP's administrator would: the session role as a
 * Eureka Tasks administrator, the boards, the support mailbox connected through Google's OAuth
 * flow (the Google stand-in), live mail delivery, and System schedules for the automations.
 */
public final class EurekaTasksTestData {
	public static final String SUPPORT = "soporte@eureka.test";

	private EurekaTasksTestData() {
	}

	/** The logged-in user 100 / role 102 / client 11 as a Eureka Tasks administrator. */
	public static Principal admin() {
		DB.executeUpdateEx("UPDATE adempiere.AD_Role SET Type='0' WHERE AD_Role_ID=102", null);
		DB.executeUpdateEx("INSERT INTO adempiere.EKT_Role(AD_Client_ID,AD_Role_ID,TaskRole) SELECT 0,102,'ADMIN' "
				+ "WHERE NOT EXISTS (SELECT 1 FROM adempiere.EKT_Role WHERE AD_Role_ID=102)", null);
		Principal principal = EurekaTasksSecurity.resolvePrincipal(Env.getCtx());
		if (principal == null)
			throw new IllegalStateException("No Eureka Tasks principal for the session");
		new EurekaTasksService().ensureDefaults(principal);
		return principal;
	}

	/** Connects the support mailbox (OAuth code exchange at the stand-in) and turns on live delivery. */
	public static String connectSupportMailbox() {
		Principal admin = admin();
		EurekaTasksGoogleOAuthService oauth = new EurekaTasksGoogleOAuthService();
		oauth.saveClient(admin, 11, SUPPORT, 100, "in:inbox", "eureka-client-id", "eureka-secret");
		// The stand-in takes the authorization code as the account that signed in.
		oauth.completeAuthorization(admin, "http://127.0.0.1/oauth/callback", SUPPORT);
		DB.executeUpdateEx("INSERT INTO adempiere.EKT_MailConfiguration(AD_Client_ID,IsLiveDeliveryEnabled,"
				+ "IsAutomaticEmailEnabled) SELECT 0,'Y','Y' WHERE NOT EXISTS (SELECT 1 FROM adempiere.EKT_MailConfiguration "
				+ "WHERE AD_Client_ID=0)", null);
		return SUPPORT;
	}

	/**
	 * A System schedule (client 0, every minutes) of the process and the scheduler id in the
	 * context, as the native scheduler runs it.
	 */
	public static int schedule(String processValue, String queueType, int minutes) {
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value=?", processValue);
		int id = DB.getSQLValueEx(null, "SELECT AD_Scheduler_ID FROM adempiere.AD_Scheduler WHERE AD_Process_ID=?", processId);
		if (id <= 0) {
			id = DB.getNextID(0, "AD_Scheduler", null);
			DB.executeUpdateEx("INSERT INTO adempiere.AD_Scheduler(AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,"
					+ "AD_Process_ID,ScheduleType,FrequencyType,Frequency,ABI_QueueType,KeepLogDays,Supervisor_ID) "
					+ "VALUES(?,0,0,?,?,'F','M',?,?,7,100)", new Object[] { id, processValue, processId, minutes, queueType },
					null);
			int paraId = DB.getSQLValueEx(null, "SELECT AD_Process_Para_ID FROM adempiere.AD_Process_Para "
					+ "WHERE AD_Process_ID=? AND ColumnName='EnvironmentKey'", processId);
			if (paraId > 0)
				DB.executeUpdateEx("INSERT INTO adempiere.AD_Scheduler_Para(AD_Scheduler_ID,AD_Process_Para_ID,"
						+ "AD_Client_ID,AD_Org_ID,ParameterDefault) VALUES(?,?,0,0,?)",
						new Object[] { id, paraId, EurekaTasksGoogleEnvironment.environmentKey() }, null);
		}
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Scheduler_ID", id);
		return id;
	}

	public static void unschedule() {
		Env.getCtx().remove("#AD_Scheduler_ID");
	}
}
