/*
 * Reads and saves a company's cost review monitor settings on its AJ_ClientCustomization row, and
 * supports the two System scheduler entries that run the analysis and correction stages.
 * readPreferences merges the loaded config with counts of AD_Scheduler rows tied to the scheduled
 * process. savePreferences checks permissions, applies JSON values to the row, validates them and
 * commits in its own transaction. On the scheduler side, systemSchedulerContext copies a System
 * context, requireSchedulerInvocation checks that the calling entry matches the stage, and
 * enabledCompanyContexts derives one context per opted-in company, which executeAnalysis can then
 * use. Most paths first confirm that the auto-analyze column exists in both the database and the
 * dictionary.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.telnolia.ai.integration.ollama.OllamaModelCatalog;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MClientCustomization;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Cost review monitor preferences and scheduler support. */
public final class CostReviewScheduling {
	public static final String AUTO_ANALYZE = "IsCostReviewAutoAnalyze";
	public static final String AGENDA_DISABLED_MESSAGE = "Proceso de agenda desactivado. Contactar a NovaSoft";
	/**
	 * Standard five-field cron: minute 0 of hour 1 on day-of-week 6, so correction runs two hours
	 * after analysis on the same day.
	 */
	public static final String ANALYSIS_CRON = "0 1 * * 6";
	public static final String CORRECTION_CRON = "0 3 * * 6";
	/**
	 * Scheduler rows are matched by these exact names, so an entry with any other name is never
	 * counted as part of the agenda.
	 */
	public static final String ANALYSIS_NAME = "Monitor costos - análisis";
	public static final String CORRECTION_NAME = "Monitor costos - corrección";

	private CostReviewScheduling() {
	}

	/**
	 * Requires a real company and monitor permission, then reports stored settings, whether this
	 * role may edit them, and scheduler state.
	 */
	public static JSONObject readPreferences(final Properties ctx) {
		requireConfigRead(ctx);
		final CostReviewConfig cfg = CostReviewConfig.load(ctx);
		final boolean schema = hasAutoAnalyzeColumn();
		// When the column is missing, auto-analyze is reported as false without querying it.
		final boolean auto = schema && readAutoAnalyze(ctx);
		// A non-positive id means no active scheduled process was found, and every scheduler flag
		// below then stays zero or false.
		final int process = scheduledProcessId();
		final int active = process <= 0 ? 0 : DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM adempiere.AD_Scheduler WHERE AD_Process_ID=? AND IsActive='Y' AND Name IN (?,?)",
			process, ANALYSIS_NAME, CORRECTION_NAME);
		final int total = process <= 0 ? 0 : DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM adempiere.AD_Scheduler WHERE AD_Process_ID=? AND Name IN (?,?)",
			process, ANALYSIS_NAME, CORRECTION_NAME);
		// Both named entries must exist and both must be active, e.g. total 2 with active 1 gives
		// false; a duplicated name makes total 3 and also gives false.
		final boolean agenda = total == 2 && active == 2;
		// Comparing with 1 treats a stage whose name appears twice as inactive.
		final boolean analysisActive = process > 0 && DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM adempiere.AD_Scheduler WHERE AD_Process_ID=? AND IsActive='Y' AND Name=?",
			process, ANALYSIS_NAME) == 1;
		final boolean correctionActive = process > 0 && DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM adempiere.AD_Scheduler WHERE AD_Process_ID=? AND IsActive='Y' AND Name=?",
			process, CORRECTION_NAME) == 1;
		// COALESCE turns an unset model into 0 so the client sees a number rather than null.
		final int modelId = DB.getSQLValueEx(null,
			"SELECT COALESCE(CostReviewModel_ID,0) FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? "
				+ "AND AD_Org_ID=0 AND IsActive='Y'", Env.getAD_Client_ID(ctx));
		// Thresholds are scaled by movePointRight(2), so a stored 0.15 is sent as 15.
		return new JSONObject()
			.put("schemaReady", schema)
			.put("canEditSettings", canEditSettings(ctx))
			.put("enabled", cfg.enabled)
			.put("autoAnalyze", auto)
			.put("autoCorrect", cfg.autoCorrect)
			.put("autoMissingCost", cfg.autoMissingCost)
			.put("months", cfg.months)
			.put("costPercent", cfg.costThreshold.movePointRight(2))
			.put("marginPercent", cfg.marginThreshold.movePointRight(2))
			.put("productionPercent", cfg.productionThreshold.movePointRight(2))
			.put("includePending", cfg.includePending)
			.put("minHistory", cfg.minHistory)
			.put("maxCases", cfg.maxCases)
			.put("maxProducts", cfg.maxProducts)
			.put("timeoutSeconds", cfg.requestTimeoutSeconds)
			.put("model", cfg.model == null ? JSONObject.NULL : cfg.model)
			.put("modelId", modelId)
			.put("analysisActive", analysisActive)
			.put("correctionActive", correctionActive)
			.put("scheduleActive", agenda)
			.put("analysisCron", ANALYSIS_CRON)
			.put("correctionCron", CORRECTION_CRON)
			.put("scheduleMessage", agenda ? JSONObject.NULL : AGENDA_DISABLED_MESSAGE);
	}

	/**
	 * A null payload is rejected with the same message as a missing migration.
	 */
	public static void savePreferences(final Properties ctx, final JSONObject values) {
		if (values == null || !hasAutoAnalyzeColumn()) {
			throw new IllegalStateException("Aplique primero la migración de configuración del monitor.");
		}
		requireConfigWrite(ctx);
		AssistantSecurity.requireFieldsWrite(ctx, MClientCustomization.Table_ID,
			"IsCostReviewEnabled", "CostReviewMonths", "CostReviewCostPct", "CostReviewMarginPct",
			"CostReviewMinHistory", "CostReviewModel_ID", "CostReviewMaxCases", "CostReviewMaxProducts",
			"CostReviewTimeout", "IsCostReviewAutoCorrect", "IsCostReviewMissingCost", AUTO_ANALYZE,
			"CostReviewProductionPct", "IsCostReviewIncludePending");
		// A dedicated transaction lets the row read, the validation queries and the save share one
		// unit that is rolled back on any failure.
		final String tx = Trx.createTrxName("CostReviewPrefs");
		final Trx trx = Trx.get(tx, true);
		try {
			final MClientCustomization row = MClientCustomization.read(ctx, tx);
			apply(row, values);
			validate(row);
			row.saveEx();
			if (!trx.commit(true)) {
				throw new IllegalStateException("No se pudo guardar la configuración del monitor.");
			}
		} catch (Exception ex) {
			trx.rollback();
			// Runtime exceptions, including validation messages, reach the caller unchanged;
			// checked ones are wrapped.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new IllegalStateException("No se pudo guardar la configuración del monitor.", ex);
		} finally {
			trx.close();
		}
	}

	/**
	 * Only a System context (client 0) with a positive user is accepted; putAll copies the
	 * source's own entries but not its defaults chain.
	 */
	public static Properties systemSchedulerContext(final Properties source) {
		if (source == null || Env.getAD_Client_ID(source) != 0 || Env.getAD_User_ID(source) <= 0) {
			throw new SecurityException("La agenda global requiere contexto System y un supervisor válido.");
		}
		final Properties result = new Properties();
		result.putAll(source);
		return result;
	}

	/**
	 * Stage "A" means analysis and any other value means correction; the running scheduler id must
	 * name one active System entry for this process and that stage.
	 */
	public static void requireSchedulerInvocation(final Properties ctx, final String stage) {
		final int scheduler = Env.getContextAsInt(ctx, "#AD_Scheduler_ID");
		if (scheduler <= 0) {
			throw new SecurityException("La agenda solo puede ejecutarse desde Scheduler.");
		}
		final int process = scheduledProcessId();
		final String name = "A".equals(stage) ? ANALYSIS_NAME : CORRECTION_NAME;
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Scheduler WHERE "
			+ "AD_Scheduler_ID=? AND AD_Client_ID=0 AND IsActive='Y' AND AD_Process_ID=? AND Name=?",
			scheduler, process, name) != 1) {
			throw new SecurityException("La entrada de agenda no está activa o no corresponde a la etapa solicitada.");
		}
	}

	/**
	 * Returns an empty list before the migration; otherwise one context per company whose settings
	 * opt into the stage and where the System user holds a qualifying role.
	 */
	public static List<Properties> enabledCompanyContexts(final Properties system, final String stage) {
		if (!"A".equals(stage) && !"C".equals(stage)) {
			throw new IllegalArgumentException("Etapa inválida.");
		}
		final List<Properties> result = new ArrayList<>();
		if (!hasAutoAnalyzeColumn()) {
			return result;
		}
		final int user = Env.getAD_User_ID(system);
		// Correction needs both auto-correct and missing-cost flags, the same pairing validate
		// uses for autoCorrect.
		final String flag = "A".equals(stage) ? "c." + AUTO_ANALYZE + "='Y'"
			: "c.IsCostReviewAutoCorrect='Y' AND c.IsCostReviewMissingCost='Y'";
		// DISTINCT ON with this ORDER BY keeps the lowest role id per company, e.g. roles 1000010
		// and 1000005 give 1000005; the role must access all orgs and hold read-write access to
		// the active AJ_CostReview process, or the company is skipped.
		final String sql = "SELECT DISTINCT ON (c.AD_Client_ID) c.AD_Client_ID,r.AD_Role_ID "
			+ "FROM adempiere.AJ_ClientCustomization c "
			+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=? AND ur.IsActive='Y' "
			+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
			+ "AND r.AD_Client_ID=c.AD_Client_ID AND r.IsAccessAllOrgs='Y' "
			+ "JOIN adempiere.AD_Process_Access pa ON pa.AD_Role_ID=r.AD_Role_ID "
			+ "AND pa.AD_Process_ID=(SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value='AJ_CostReview' AND IsActive='Y') "
			+ "AND pa.IsActive='Y' AND pa.IsReadWrite='Y' "
			+ "WHERE c.AD_Org_ID=0 AND c.IsActive='Y' AND c.IsCostReviewEnabled='Y' AND " + flag
			+ " ORDER BY c.AD_Client_ID,r.AD_Role_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, user);
			try (ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					// Each candidate copies the System context and overrides client, role and org,
					// so the contexts do not share entries.
					final Properties candidate = new Properties();
					candidate.putAll(system);
					Env.setContext(candidate, "#AD_Client_ID", rs.getInt(1));
					Env.setContext(candidate, "#AD_Role_ID", rs.getInt(2));
					Env.setContext(candidate, "#AD_Org_ID", 0);
					result.add(candidate);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron seleccionar las empresas configuradas para la agenda.", ex);
		}
		return result;
	}

	/**
	 * Returns quietly when the monitor is off, auto-analyze is off, or no model name is set.
	 */
	public static void executeAnalysis(final Properties ctx, final Consumer<String> log) {
		final CostReviewConfig cfg = CostReviewConfig.load(ctx);
		if (!cfg.enabled || !readAutoAnalyze(ctx) || cfg.model == null || cfg.model.trim().isEmpty()) {
			return;
		}
		// Products are capped at 10: a maxProducts of 25 passes 10 and 4 passes 4.
		CostReviewService.executeScheduledAnalysis(ctx, cfg.model, Math.min(10, cfg.maxProducts), log);
	}

	public static boolean isAutomaticAnalysisEnabled(final Properties ctx) {
		return hasAutoAnalyzeColumn() && readAutoAnalyze(ctx);
	}

	private static int scheduledProcessId() {
		return DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process "
			+ "WHERE Classname='org.telnolia.process.CostReviewScheduledProcess' AND IsActive='Y'");
	}

	/**
	 * The physical column is checked through information_schema with lowercase names, and an
	 * active AD_Column must also exist; both are required.
	 */
	private static boolean hasAutoAnalyzeColumn() {
		return DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere' "
				+ "AND table_name='aj_clientcustomization' AND column_name='iscostreviewautoanalyze'") > 0
			&& DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Column c JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
					+ "WHERE t.TableName='AJ_ClientCustomization' AND c.ColumnName=? AND c.IsActive='Y'",
				AUTO_ANALYZE) > 0;
	}

	/**
	 * Reading through to_jsonb avoids naming the column in SQL, so the query still runs without
	 * the migration and yields false for a missing row, missing key or any value other than "Y".
	 */
	private static boolean readAutoAnalyze(final Properties ctx) {
		return "Y".equals(DB.getSQLValueStringEx(null,
			"SELECT to_jsonb(c)->>'iscostreviewautoanalyze' FROM adempiere.AJ_ClientCustomization c "
				+ "WHERE c.AD_Client_ID=? AND c.AD_Org_ID=0 AND c.IsActive='Y'",
			Env.getAD_Client_ID(ctx)));
	}

	/**
	 * Client 0 is rejected, so System cannot read company preferences here.
	 */
	private static void requireConfigRead(final Properties ctx) {
		if (Env.getAD_Client_ID(ctx) <= 0) {
			throw new SecurityException("Seleccione una compañía válida.");
		}
		CostReviewSecurity.requireMonitorPreferences(ctx);
	}

	/**
	 * Window write access is checked only when the table has an active tab; the tab with the
	 * lowest id decides which window.
	 */
	private static void requireConfigWrite(final Properties ctx) {
		if (!ClientCustomizationAdministrationService.canEditConfiguration(ctx, Env.getAD_Client_ID(ctx))) {
			throw new SecurityException("El rol no puede editar la configuración de la compañía.");
		}
		final int table = MTable.getTable_ID("AJ_ClientCustomization");
		AssistantSecurity.requireTableWrite(ctx, table);
		final int window = DB.getSQLValueEx(null,
			"SELECT AD_Window_ID FROM adempiere.AD_Tab WHERE AD_Table_ID=? AND IsActive='Y' "
				+ "AND AD_Window_ID>0 ORDER BY AD_Tab_ID " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1", table);
		if (window > 0) {
			AssistantSecurity.requireWindowWrite(ctx, window);
		}
	}

	/**
	 * Any permission failure becomes false, so read-only roles can still load preferences.
	 */
	private static boolean canEditSettings(final Properties ctx) {
		try {
			requireConfigWrite(ctx);
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Keys that are absent or null leave the column unchanged; Booleans become "Y"/"N", numbers
	 * BigDecimal (a whole 12 is stored in a decimal column as 12.5 is, and the row turns it back to
	 * an Integer for an integer column) and other values are passed as they are.
	 */
	private static void apply(final MClientCustomization row, final JSONObject values) {
		for (final String[] mapping : new String[][]{
			{"IsCostReviewEnabled", "enabled"}, {"IsCostReviewAutoCorrect", "autoCorrect"},
			{"IsCostReviewMissingCost", "autoMissingCost"}, {AUTO_ANALYZE, "autoAnalyze"},
			{"CostReviewMonths", "months"}, {"CostReviewCostPct", "costPercent"},
			{"CostReviewMarginPct", "marginPercent"}, {"CostReviewProductionPct", "productionPercent"},
			{"IsCostReviewIncludePending", "includePending"}, {"CostReviewMinHistory", "minHistory"},
			{"CostReviewMaxCases", "maxCases"}, {"CostReviewMaxProducts", "maxProducts"},
			{"CostReviewTimeout", "timeoutSeconds"}}) {
			if (values.has(mapping[1]) && !values.isNull(mapping[1])) {
				Object value = values.get(mapping[1]);
				if (value instanceof Boolean) {
					value = ((Boolean) value) ? "Y" : "N";
				} else if (value instanceof Number) {
					value = new BigDecimal(value.toString());
				}
				row.set_ValueOfColumnReturningBoolean(mapping[0], value);
			}
		}
		// Parsing through BigDecimal accepts 12, "12" or 12.0 as 12, while intValueExact throws on
		// 12.5, which rolls the save back.
		if (values.has("modelId") && !values.isNull("modelId")) {
			row.set_ValueOfColumnReturningBoolean("CostReviewModel_ID",
				new BigDecimal(values.get("modelId").toString()).intValueExact());
		}
	}

	/**
	 * Checks the row after apply, before saving; any exception here aborts savePreferences.
	 */
	private static void validate(final MClientCustomization r) {
		final java.math.BigDecimal cost = decimal(r.get_Value("CostReviewCostPct"));
		final java.math.BigDecimal margin = decimal(r.get_Value("CostReviewMarginPct"));
		// An unset production percentage is validated as 20.
		Object production = r.get_Value("CostReviewProductionPct");
		if (production == null) {
			production = new java.math.BigDecimal("20");
		}
		// The config is built and discarded, so any exception its constructor raises on these
		// values rejects the save.
		new CostReviewConfig(r.get_ValueAsBoolean("IsCostReviewEnabled"), r.get_ValueAsInt("CostReviewMonths"),
			cost, margin, r.get_ValueAsInt("CostReviewMinHistory"), null, r.get_ValueAsInt("CostReviewMaxCases"),
			r.get_ValueAsInt("CostReviewMaxProducts"), r.get_ValueAsInt("CostReviewTimeout"),
			r.get_ValueAsBoolean("IsCostReviewAutoCorrect"), r.get_ValueAsBoolean("IsCostReviewMissingCost"),
			decimal(production), r.get_ValueAsBoolean("IsCostReviewIncludePending"));
		// Either automatic stage requires the assistant enabled and an active System model whose
		// id is stored on the row.
		final boolean autoAnalyze = r.get_ValueAsBoolean(AUTO_ANALYZE);
		final boolean autoCorrect = r.get_ValueAsBoolean("IsCostReviewAutoCorrect")
			&& r.get_ValueAsBoolean("IsCostReviewMissingCost");
		final int modelId = r.get_ValueAsInt("CostReviewModel_ID");
		// Automatic stages need Pía enabled and an active System model
		if ((autoAnalyze || autoCorrect) && (!PIAClientAccess.isEnabled(r.getCtx()) || modelId <= 0
			|| DB.getSQLValueEx(r.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_PIA_Model "
				+ "WHERE AJ_PIA_Model_ID=? AND AD_Client_ID=0 AND IsActive='Y'", modelId) != 1)) {
			throw new IllegalArgumentException("El análisis automático requiere Pía habilitada y un modelo System activo.");
		}
		// Even without automatic stages, a chosen model must appear in the catalog for this
		// company and be chat-capable.
		if (modelId > 0 && PIAClientAccess.isEnabled(r.getCtx())) {
			final boolean available = AssistantSecurity.readAuthorized(r.getCtx(), () -> new OllamaModelCatalog().list(r.getCtx()))
				.stream().anyMatch(model -> model.getId() == modelId && model.isChatCapable());
			if (!available) {
				throw new IllegalArgumentException("Selecciona un modelo de conversación disponible para Pía en esta empresa.");
			}
		}
	}

	/**
	 * Non-decimal values are converted via toString, e.g. Integer 15 becomes 15; a missing value
	 * is rejected.
	 */
	private static BigDecimal decimal(final Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value == null) {
			throw new IllegalArgumentException("Falta un porcentaje del monitor.");
		}
		return new BigDecimal(value.toString());
	}
}
