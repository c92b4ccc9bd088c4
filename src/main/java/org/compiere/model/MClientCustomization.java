/*
 * Models each company's customization row, which lives on Organization 0, and enforces the rules
 * for saving it. The read and requireLimit methods use the company's active row as it is stored.
 * When the company has no row at all, they validate the System row's ConfigurationDefaults JSON
 * and apply it instead; read returns it as an unsaved record flagged as inherited, which
 * beforeSave refuses to persist. When the company has only an inactive row, both methods throw
 * rather than fall back to defaults. On update, beforeSave locks the company's AD_Client row,
 * refuses to lower dashboard or draft limits below current active counts, and hands report-limit
 * reductions to ReportQuotaPolicy.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.print.ReportQuotaPolicy;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/**
 * Client customization record: validation, locked reads, and limit enforcement.
 */
public class MClientCustomization extends PO
{
	private static final long serialVersionUID = 20260930L;

	public static final String Table_Name = "AJ_ClientCustomization";

	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/**
	 * Shared by validateDefaults and by columns(). validateDefaults accepts every name here except
	 * the key, client, org, active and ConfigurationDefaults columns. columns() hands out a clone,
	 * so callers cannot alter this array.
	 */
	private static final String[] COLUMNS = {
		"AJ_ClientCustomization_ID", "AD_Client_ID", "AD_Org_ID", "IsActive",
		"PIALevel", "FawziLevel", "IlwaLevel", "IsTaskConsultationsEnabled",
		"IsAdvancedUIEnabled",
		"MaxActiveDashboards", "MaxChartsPerDashboard", "MaxActiveReports",
		"MaxDashboardDrafts", "MaxReportDrafts", "MaxDashboardQueries",
		"IlwaInitialModel_ID", "MobileConfiguration", "ContractualTerms",
		"ConfigurationDefaults" };

	/**
	 * Set only by read when the record was built from System defaults; while it is true,
	 * beforeSave throws.
	 */
	private boolean inheritedDefaults;

	/** Company-wide limits enforced server-side. */
	public enum Limit
	{
		/**
		 * Each constant carries its column name. That name is also the key looked up in
		 * ConfigurationDefaults, and requireLimit concatenates it into its SQL text, so it must
		 * stay a valid column identifier.
		 */
		MAX_ACTIVE_DASHBOARDS("MaxActiveDashboards"),
		MAX_CHARTS_PER_DASHBOARD("MaxChartsPerDashboard"),
		MAX_ACTIVE_REPORTS("MaxActiveReports"),
		MAX_DASHBOARD_DRAFTS("MaxDashboardDrafts"),
		MAX_REPORT_DRAFTS("MaxReportDrafts"),
		MAX_DASHBOARD_QUERIES("MaxDashboardQueries");

		private final String column;

		Limit(String column)
		{
			this.column = column;
		}

		String column()
		{
			return column;
		}
	}

	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}

	public MClientCustomization(Properties ctx, int AJ_ClientCustomization_ID, String trxName)
	{
		super(ctx, AJ_ClientCustomization_ID, trxName);
	}

	public MClientCustomization(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	protected int get_AccessLevel()
	{
		return 6;
	}

	/**
	 * Read the single administrable client record for the active context.
	 *
	 * @param ctx active context
	 * @return stored active record or a non-persistent System default fallback
	 */
	public static MClientCustomization read(Properties ctx)
	{
		return read(ctx, null);
	}

	/**
	 * Needs #AD_Client_ID in the context and a non-negative client id. An active Organization 0
	 * row for that company is loaded directly. Otherwise only a company with no row at all gets a
	 * new unsaved record filled from System defaults.
	 */
	public static MClientCustomization read(Properties ctx, String trxName)
	{
		if (ctx == null || !ctx.containsKey("#AD_Client_ID"))
			throw new AdempiereException("Falta el contexto de compa\u00f1\u00eda para la configuraci\u00f3n de Eureka.");
		int clientId = Env.getAD_Client_ID(ctx);
		if (clientId < 0)
			throw new AdempiereException("No hay compa\u00f1\u00eda v\u00e1lida para la configuraci\u00f3n de Eureka.");
		int id = DB.getSQLValueEx(trxName,
			"SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization "
				+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",
			clientId);
		if (id > 0)
			return new MClientCustomization(ctx, id, trxName);

		// Throws if an inactive row exists, so an inactive company row is never silently replaced
		// by System defaults.
		requireAbsent(trxName, clientId);
		JSONObject defaults = readDefaults(trxName);
		MClientCustomization value = new MClientCustomization(ctx, 0, trxName);
		value.setAD_Client_ID(clientId);
		value.setAD_Org_ID(0);
		// Keys are already limited to allowed columns by validateDefaults. Each value is converted
		// for set_ValueOfColumnReturningBoolean: JSON null becomes null, nested objects become
		// their JSON text, and numbers become BigDecimal (5 becomes BigDecimal 5). A rejected
		// column aborts the whole read.
		for (String column : defaults.keySet())
		{
			Object configured = defaults.get(column);
			if (configured == JSONObject.NULL)
				configured = null;
			if (configured instanceof JSONObject)
				configured = configured.toString();
			if (configured instanceof Number)
				configured = new BigDecimal(configured.toString());
			if (!value.set_ValueOfColumnReturningBoolean(column, configured))
				throw new AdempiereException("No se pudo aplicar el valor predeterminado de " + column + ".");
		}
		// Set after every value is applied, so beforeSave rejects any attempt to save this
		// fallback.
		value.inheritedDefaults = true;
		return value;
	}

	/**
	 * The company's Organization 0 row that the billing settings are saved on: the stored row
	 * when id is positive, otherwise a new row of the context company (a record, not a view of
	 * System defaults, so it can be saved).
	 */
	public static MClientCustomization forBilling(Properties ctx, int id, String trxName)
	{
		if (id > 0)
			return new MClientCustomization(ctx, id, trxName);
		// Unlike read, this skips the inactive-row and defaults checks and never sets
		// inheritedDefaults, so the new record can be saved.
		MClientCustomization value = new MClientCustomization(ctx, 0, trxName);
		value.setAD_Client_ID(Env.getAD_Client_ID(ctx));
		value.setAD_Org_ID(0);
		return value;
	}

	/**
	 * Counts Organization 0 rows whether active or not. Callers reach it only after finding no
	 * active row, so any hit means the row is inactive.
	 */
	private static void requireAbsent(String trxName, int clientId)
	{
		if (DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AJ_ClientCustomization "
				+ "WHERE AD_Client_ID=? AND AD_Org_ID=0",
			clientId) > 0)
			throw new AdempiereException("La configuraci\u00f3n de la compa\u00f1\u00eda est\u00e1 inactiva.");
	}

	/**
	 * Validate System default configuration before it can persist.
	 *
	 * @param source JSON object
	 * @return normalized copy
	 */
	public static JSONObject validateDefaults(String source)
	{
		JSONObject value;
		try
		{
			// Any parse failure from JSONObject is rethrown as AdempiereException with the cause
			// kept.
			value = new JSONObject(source);
		}
		catch (RuntimeException ex)
		{
			throw new AdempiereException("Predeterminados debe contener un objeto JSON v\u00e1lido.", ex);
		}
		// These four keys are removed before the unknown-key check, so JSON containing them still
		// validates and the returned object lacks them.
		for (String legacy : new String[] {
			"ChatReviewProcessName", "ChatReviewIntervalMinutes",
			"PiaReviewProcessName", "PiaReviewIntervalMinutes" })
			value.remove(legacy);
		Set<String> allowed = new HashSet<>(Arrays.asList(COLUMNS));
		allowed.removeAll(Arrays.asList("AJ_ClientCustomization_ID", "AD_Client_ID",
			"AD_Org_ID", "IsActive", "ConfigurationDefaults"));
		for (String key : value.keySet())
		{
			if (!allowed.contains(key))
				throw new AdempiereException("Campo predeterminado desconocido: " + key);
		}
		// All three levels are required and must match one of their exact uppercase strings. A
		// missing key makes opt return null and fails, and so does lowercase "off".
		for (String key : new String[] { "PIALevel", "FawziLevel", "IlwaLevel" })
		{
			Object level = value.opt(key);
			String[] levels = "PIALevel".equals(key)
				? new String[] { "OFF", "CHAT", "COMMENTS" }
				: "FawziLevel".equals(key)
					? new String[] { "OFF", "FULL" }
					: new String[] { "OFF", "ADVISE", "FILL", "EXECUTE" };
			if (!(level instanceof String) || !java.util.Arrays.asList(levels).contains(level))
				throw new AdempiereException("Nivel predeterminado inv\u00e1lido: " + key);
		}
		// IsTaskConsultationsEnabled is required as exactly Y or N. IsAdvancedUIEnabled is instead
		// inserted as N when absent and then held to the same rule.
		if (!"Y".equals(value.optString("IsTaskConsultationsEnabled"))
			&& !"N".equals(value.optString("IsTaskConsultationsEnabled")))
			throw new AdempiereException("Consultas Task debe ser Y o N en Predeterminados.");
		if (!value.has("IsAdvancedUIEnabled"))
			value.put("IsAdvancedUIEnabled", "N");
		if (!"Y".equals(value.optString("IsAdvancedUIEnabled"))
			&& !"N".equals(value.optString("IsAdvancedUIEnabled")))
			throw new AdempiereException("Permitir ventanas avanzadas debe ser Y o N en Predeterminados.");
		// Every limit and IlwaInitialModel_ID must be a JSON number with an exact non-negative int
		// value. 3.0 passes as 3, while 2.5, -1 or the string "3" fail.
		for (Limit limit : Limit.values())
			requireInteger(value.opt(limit.column()), limit.column(), 0);
		requireInteger(value.opt("IlwaInitialModel_ID"), "IlwaInitialModel_ID", 0);
		// MobileConfiguration and ContractualTerms are optional. When present, they are parsed
		// only to validate them, and the parse results are discarded.
		if (!value.isNull("MobileConfiguration"))
			MobileConfiguration.parse(value.get("MobileConfiguration").toString());
		if (!value.isNull("ContractualTerms"))
			ContractualTerms.parse(value.get("ContractualTerms").toString());
		return value;
	}

	private static JSONObject readDefaults(String trxName)
	{
		// Reads the active System row on every call and revalidates it; a missing or blank value
		// throws instead of yielding an empty default set.
		String source = DB.getSQLValueString(trxName,
			"SELECT ConfigurationDefaults FROM adempiere.AJ_ClientCustomization "
				+ "WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'");
		if (source == null || source.trim().isEmpty())
			throw new AdempiereException("System no tiene Predeterminados configurados.");
		return validateDefaults(source);
	}

	private static int requireInteger(Object value, String column, int minimum)
	{
		// Only Number instances pass. A value below the minimum is routed through
		// ArithmeticException so that it shares the catch, and the message, with non-integral or
		// out-of-int-range values.
		if (!(value instanceof Number))
			throw new AdempiereException("Valor entero requerido: " + column);
		try
		{
			int result = new BigDecimal(value.toString()).intValueExact();
			if (result < minimum)
				throw new ArithmeticException();
			return result;
		}
		catch (ArithmeticException ex)
		{
			throw new AdempiereException("Valor entero inv\u00e1lido: " + column);
		}
	}

	/**
	 * Resolve one non-negative limit, falling back to System defaults when the company has no
	 * Client + Organization 0 record.
	 *
	 * @param trxName transaction or null
	 * @param clientId company id
	 * @param limit public limit key
	 * @return non-negative limit
	 */
	public static int requireLimit(String trxName, int clientId, Limit limit)
	{
		if (clientId < 0 || limit == null)
			throw new AdempiereException("Compa\u00f1\u00eda o l\u00edmite inv\u00e1lido.");
		// The column name comes from the enum constant, and only the client id is bound as a
		// parameter.
		String sql = "SELECT " + limit.column() + " FROM adempiere.AJ_ClientCustomization "
			+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'";
		try (java.sql.PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, clientId);
			try (ResultSet rs = ps.executeQuery())
			{
				// No active row: an inactive row makes requireAbsent throw; otherwise the System
				// default for this limit is validated and returned.
				if (!rs.next())
				{
					requireAbsent(trxName, clientId);
					return requireInteger(readDefaults(trxName).get(limit.column()), limit.column(), 0);
				}
				int value = rs.getInt(1);
				// A NULL or negative stored value is treated as misconfiguration rather than as
				// unlimited, unlike limit(), which returns null for NULL.
				if (rs.wasNull() || value < 0)
					throw new AdempiereException("El l\u00edmite " + limit.column()
						+ " no est\u00e1 configurado correctamente.");
				return value;
			}
		}
		catch (AdempiereException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new AdempiereException("No se pudo leer el l\u00edmite " + limit.column() + ".", ex);
		}
	}

	/** @return normalised level string */
	public String level(String column)
	{
		// Only the three level columns are answered, and any other name yields null rather than an
		// error. A stored " fill " comes back as FILL.
		if (!"PIALevel".equals(column) && !"FawziLevel".equals(column) && !"IlwaLevel".equals(column))
			return null;
		String value = get_ValueAsString(column);
		return value == null ? null : value.trim().toUpperCase(java.util.Locale.ROOT);
	}

	public boolean isTaskConsultationsEnabled()
	{
		// The flag may be held as a Boolean or as a Y/N string, and both are handled. Null reads
		// as false because String.valueOf yields "null".
		Object value = get_Value("IsTaskConsultationsEnabled");
		return value instanceof Boolean ? ((Boolean) value).booleanValue()
			: "Y".equalsIgnoreCase(String.valueOf(value));
	}

	public static boolean isAdvancedUIEnabled(Properties ctx)
	{
		return isAdvancedUIEnabled(ctx, null);
	}

	static boolean isAdvancedUIEnabled(Properties ctx, String trxName)
	{
		// A missing context or a negative client gives false instead of throwing. The result is
		// true only when exactly one active Organization 0 row has the flag set to Y, with no
		// fallback to System defaults.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || Env.getAD_Client_ID(ctx) < 0)
			return false;
		return DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AJ_ClientCustomization "
				+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' "
				+ "AND IsAdvancedUIEnabled='Y'",
			Env.getAD_Client_ID(ctx)) == 1;
	}

	/** @return null when limit column is NULL */
	public Integer limit(Limit limit)
	{
		// Reads the in-memory value, so unsaved edits are reflected. Numbers are truncated by
		// intValue, and strings must parse as integers: "12" gives 12, while "12.5" throws.
		Object value = get_Value(limit.column());
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).intValue();
		try
		{
			return Integer.valueOf(String.valueOf(value));
		}
		catch (NumberFormatException ex)
		{
			throw new AdempiereException("L\u00edmite inv\u00e1lido: " + limit.column());
		}
	}

	public static String[] columns() { return COLUMNS.clone(); }

	public static void refreshUserOriginContext(Properties ctx)
	{
		// Cleared to -1 first, so a failure in the lookup below leaves -1 in the context rather
		// than an earlier origin.
		Env.setContext(ctx, "#AD_User_Client_ID", -1);
		// Only an active user counts. A negative result, which getSQLValueEx returns when no row
		// matches, is raised as a SecurityException.
		int origin = DB.getSQLValueEx(null,
			"SELECT AD_Client_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND IsActive='Y'",
			Env.getAD_User_ID(ctx));
		if (origin < 0)
			throw new SecurityException("No se pudo identificar la compa\u00f1\u00eda de origen del usuario.");
		Env.setContext(ctx, "#AD_User_Client_ID", origin);
	}

	protected boolean beforeSave(boolean newRecord)
	{
		// Checks run in order and the first refusal ends the save. Inherited defaults throw, while
		// most other refusals log an error and return false.
		if (inheritedDefaults)
			throw new AdempiereException("Los predeterminados heredados no son un registro editable.");
		// An edit needs both client and role in the context, must pass canEditConfiguration for
		// this record's client, and must stay on Organization 0.
		if (!getCtx().containsKey("#AD_Client_ID") || !getCtx().containsKey("#AD_Role_ID")
			|| !ClientCustomizationAdministrationService.canEditConfiguration(getCtx(), getAD_Client_ID())
			|| getAD_Org_ID() != 0)
		{
			log.saveError("Error",
				"Solo un usuario creado en System puede editar la configuraci\u00f3n de la compa\u00f1\u00eda autorizada.");
			return false;
		}
		if (!newRecord && is_ValueChanged("AD_Client_ID"))
		{
			log.saveError("Error", "No se puede cambiar la compa\u00f1\u00eda de una configuraci\u00f3n existente.");
			return false;
		}
		// Only the System row (client 0) may hold ConfigurationDefaults. It is revalidated when
		// the row is new or the value changed, and a validation failure throws rather than
		// returning false.
		if (get_ColumnIndex("ConfigurationDefaults") >= 0)
		{
			Object value = get_Value("ConfigurationDefaults");
			if (getAD_Client_ID() != 0 && value != null && !value.toString().trim().isEmpty())
				throw new AdempiereException("Predeterminados solo se configura en System.");
			if (getAD_Client_ID() == 0 && (newRecord || is_ValueChanged("ConfigurationDefaults")))
				validateDefaults(get_ValueAsString("ConfigurationDefaults"));
		}
		// Switching an existing row to inactive is refused; a new row may still be saved inactive.
		if (!newRecord && is_ValueChanged("IsActive") && !isActive())
		{
			log.saveError("Error", "La configuraci\u00f3n de una compa\u00f1\u00eda no se puede desactivar.");
			return false;
		}
		if (get_ColumnIndex("ContractualTerms") >= 0 && (newRecord || is_ValueChanged("ContractualTerms")))
		{
			String terms = get_ValueAsString("ContractualTerms");
			if (terms != null && !terms.trim().isEmpty())
				ContractualTerms.parse(terms);
		}
		// Locks the company's AD_Client row FOR UPDATE in this transaction before usage is
		// counted. Other transactions that lock the same row wait until this one ends.
		DB.getSQLValueEx(get_TrxName(),
			"SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE",
			getAD_Client_ID());
		// Only a decrease is checked. Lowering the limit from 10 to 4 passes with four or fewer
		// active abi_dashboard rows and fails with five or more. Raising the limit, or clearing it
		// to NULL, skips the count.
		if (!newRecord && is_ValueChanged("MaxActiveDashboards"))
		{
			Object previous = get_ValueOld("MaxActiveDashboards");
			Integer current = limit(Limit.MAX_ACTIVE_DASHBOARDS);
			if (current != null && previous instanceof Number
				&& current.intValue() < ((Number) previous).intValue())
			{
				int active = DB.getSQLValueEx(get_TrxName(),
					"SELECT COUNT(*) FROM adempiere.abi_dashboard "
						+ "WHERE AD_Client_ID=? AND IsActive='Y'", getAD_Client_ID());
				if (active > current.intValue())
				{
					log.saveError("Error", "Reduzca el cupo despu\u00e9s de desactivar dashboards ABI activos.");
					return false;
				}
			}
		}
		// Report-limit decreases are delegated to ReportQuotaPolicy, and only when
		// isReportQuotaInstalled is true. Nothing here converts its outcome into a false return.
		if (!newRecord && is_ValueChanged("MaxActiveReports"))
		{
			Object previous = get_ValueOld("MaxActiveReports");
			Integer current = limit(Limit.MAX_ACTIVE_REPORTS);
			if (current != null && previous instanceof Number
				&& current.intValue() < ((Number) previous).intValue()
				&& isReportQuotaInstalled())
				ReportQuotaPolicy.requireReduction(get_TrxName(), getAD_Client_ID(), current);
		}
		// Both draft limits are checked on updates; the second is not checked once the first
		// refuses.
		if (!newRecord
			&& (!validateDraftReduction(Limit.MAX_DASHBOARD_DRAFTS, "DASHBOARD")
				|| !validateDraftReduction(Limit.MAX_REPORT_DRAFTS, "REPORT")))
			return false;
		return true;
	}

	private boolean isReportQuotaInstalled()
	{
		// Uses PostgreSQL to_regclass and information_schema. The query yields 1 only when both
		// tables and the AJ_ReportCategory column exist.
		String sql = "SELECT CASE WHEN to_regclass('adempiere.aj_ilwareport') IS NOT NULL "
			+ "AND to_regclass('adempiere.ad_printformatcustomization') IS NOT NULL "
			+ "AND EXISTS (SELECT 1 FROM information_schema.columns WHERE "
			+ "table_schema='adempiere' AND table_name='ad_printformat' "
			+ "AND column_name='aj_reportcategory') THEN 1 ELSE 0 END";
		return DB.getSQLValueEx(get_TrxName(), sql) == 1;
	}

	private boolean validateDraftReduction(Limit limit, String type)
	{
		// Returns true unless the limit dropped, the AJ_IlwaDraft table exists, and more active
		// drafts of this type exist than the new limit allows. Lowering the limit from 5 to 3 with
		// four active drafts fails.
		if (!is_ValueChanged(limit.column()))
			return true;
		Integer current = limit(limit);
		Object old = get_ValueOld(limit.column());
		if (current == null || !(old instanceof Number) || current.intValue() >= ((Number) old).intValue())
			return true;
		if (DB.getSQLValueEx(get_TrxName(),
			"SELECT CASE WHEN to_regclass('adempiere.aj_ilwadraft') IS NULL THEN 0 ELSE 1 END") == 0)
			return true;
		int occupied = DB.getSQLValueEx(get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.AJ_IlwaDraft WHERE AD_Client_ID=? "
				+ "AND DraftType=? AND IsActive='Y'",
			getAD_Client_ID(), type);
		if (occupied <= current.intValue())
			return true;
		log.saveError("Error", "Descarte los borradores elegidos antes de reducir su cupo.");
		return false;
	}

	protected boolean beforeDelete()
	{
		// Every delete is refused, including the System row.
		log.saveError("Error", "La configuraci\u00f3n de una compa\u00f1\u00eda no se puede eliminar.");
		return false;
	}
}
