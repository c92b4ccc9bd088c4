package org.telnolia.eurekatasks;

import java.util.Map;
import java.util.Properties;

import org.compiere.model.MScheduler;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.telnolia.ai.AssistantTestData;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleEnvironment;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;

import standin.Host;

/**
 * Data the help-desk jobs need, set up as the ERP's administrator would: the session role as a
 * Eureka Tasks administrator, the boards, the support mailbox connected through Google's OAuth
 * flow (the Google stand-in), live mail delivery, and System schedules for the automations, run
 * from their window.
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
	 * The System schedule (client 0, every minutes on its queue) of the process, saved as the
	 * administrator does in the Process Scheduler window, with the server's EnvironmentKey where the
	 * process takes one.
	 */
	public static int schedule(String processValue, String queueType, int minutes) {
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value=?", processValue);
		int id = DB.getSQLValueEx(null, "SELECT AD_Scheduler_ID FROM adempiere.AD_Scheduler WHERE AD_Process_ID=?", processId);
		if (id <= 0) {
			id = Host.save("AD_Scheduler", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "Name", processValue, "AD_Process_ID",
					processId, "ScheduleType", "F", "FrequencyType", "M", "Frequency", minutes, "ABI_QueueType", queueType,
					"KeepLogDays", 7, "Supervisor_ID", 100)).get_ID();
			int paraId = DB.getSQLValueEx(null, "SELECT AD_Process_Para_ID FROM adempiere.AD_Process_Para "
					+ "WHERE AD_Process_ID=? AND ColumnName='EnvironmentKey'", processId);
			if (paraId > 0)
				Host.save("AD_Scheduler_Para", 0, Map.of("AD_Scheduler_ID", id, "AD_Process_Para_ID", paraId,
						"ParameterDefault", EurekaTasksGoogleEnvironment.environmentKey()));
		}
		return id;
	}

	/** Runs the process's System schedule now, as the administrator does from its window. */
	public static ProcessInfo runScheduled(String processValue, String queueType, int minutes) {
		return Host.runProcess("EKProcessRunSchedulerNow", MScheduler.Table_ID, schedule(processValue, queueType, minutes), Map.of());
	}

	/** Help-desk chats and Pía turned on for the client. */
	public static void enableChats(int clientId) {
		AssistantTestData.companyConfigured(clientId);
		DB.executeUpdateEx("UPDATE adempiere.AJ_ClientCustomization SET PIALevel='CHAT',IsTaskConsultationsEnabled='Y' "
				+ "WHERE AD_Client_ID=? AND AD_Org_ID=0", new Object[] { clientId }, null);
	}

	/** Runs the call as a user of client 11 (not a System user), logged in with role 102. */
	public static <T> T asClientUser(java.util.function.Function<Principal, T> call) {
		admin();
		int userId = DB.getSQLValueEx(null, "SELECT AD_User_ID FROM adempiere.AD_User WHERE Value='cliente-ana'");
		if (userId <= 0) {
			userId = DB.getNextID(0, "AD_User", null);
			DB.executeUpdateEx("INSERT INTO adempiere.AD_User(AD_User_ID,AD_Client_ID,AD_Org_ID,Value,Name,EMail,IsLoginUser,"
					+ "NotificationType) VALUES(?,11,0,'cliente-ana','Ana Cliente','ana@cliente.test','Y','X')",
					new Object[] { userId }, null);
			DB.executeUpdateEx("INSERT INTO adempiere.AD_User_Roles(AD_User_ID,AD_Role_ID,AD_Client_ID,AD_Org_ID) VALUES(?,102,11,0)",
					new Object[] { userId }, null);
		}
		Properties ctx = Env.getCtx();
		int previous = Env.getAD_User_ID(ctx);
		Host.loginAs(userId);
		try {
			Principal principal = EurekaTasksSecurity.resolvePrincipal(ctx);
			if (principal == null)
				throw new IllegalStateException("No Eureka Tasks principal for the client user");
			return call.apply(principal);
		} finally {
			Host.loginAs(previous);
		}
	}
}
