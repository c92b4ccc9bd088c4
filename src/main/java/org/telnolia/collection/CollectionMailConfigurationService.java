/*
 * Guards reading and writing of a per-client collection-mail configuration, stored as JSON in one
 * column of the client's active organization-0 customization row, and supplies the lookup data its
 * settings form needs. Each public entry point first passes requireAccess (admin screens) or
 * requireRuntimeRead (runtime reads), which check the session, administrator right, form,
 * authorization stamp and table, column, record and org access. save runs that check twice, the
 * second time inside its own transaction, then locks the row, re-verifies it and writes the JSON.
 * The list methods filter rows with the same role checks that validateTargets repeats when the
 * chosen targets are saved.
 */
package org.telnolia.collection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MClientCustomization;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class CollectionMailConfigurationService {

	/**
	 * Both the JSON column read and written and the AD_Column name checked for access; it is
	 * concatenated into SQL text, so it must stay a fixed constant.
	 */
	public static final String COLUMN = "CollectionMailConfiguration";
	/**
	 * A positive formId authorizes access only when its AD_Form.Classname equals one of these two
	 * names.
	 */
	private static final String SETTINGS_FORM = "org.telnolia.apps.form.WCollectionMailSettings";
	private static final String FOLLOW_UP_FORM = "org.telnolia.apps.form.WInvoiceBusinessFollowUp";

	/**
	 * Id and display name pair returned to the form's selection lists.
	 */
	public static final class Option {
		public final int id;
		public final String name;

		public Option(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static final class TemplateDefaults {
		public final String subject;
		public final String body;

		private TemplateDefaults(String subject, String body) {
			this.subject = subject;
			this.body = body;
		}
	}

	/**
	 * Global mail mode; liveDelivery is false and overrideRecipients null when no active mail
	 * configuration row exists.
	 */
	public static final class DeliverySafety {
		public final boolean liveDelivery;
		public final String overrideRecipients;

		private DeliverySafety(boolean liveDelivery, String overrideRecipients) {
			this.liveDelivery = liveDelivery;
			this.overrideRecipients = overrideRecipients;
		}
	}

	private CollectionMailConfigurationService() {
	}

	/**
	 * Admin read: formId 0 and a null stamp skip the form and stamp checks, and write false asks
	 * only for read access.
	 */
	public static CollectionMailConfiguration load(Properties ctx) {
		requireAccess(ctx, 0, null, false);
		return loadValue(ctx);
	}

	/**
	 * Runtime read: no administrator, form or stamp check, only read access to the column, the
	 * record and organization 0.
	 */
	public static CollectionMailConfiguration loadForRuntime(Properties ctx) {
		requireRuntimeRead(ctx);
		return loadValue(ctx);
	}

	private static CollectionMailConfiguration loadValue(Properties ctx) {
		// Reads outside any transaction from the client's active org-0 row and hands the value
		// unchanged to parse.
		String json = org.compiere.util.DB.getSQLValueStringEx(null,
				"SELECT " + COLUMN + " FROM adempiere.AJ_ClientCustomization "
						+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",
				Env.getAD_Client_ID(ctx));
		return CollectionMailConfiguration.parse(json);
	}

	/**
	 * Comprueba en-tx control, rol, menú, columna, registro y organización antes
	 * de bloquear y escribir el registro de compañía.
	 */
	public static void save(Properties ctx, CollectionMailConfiguration config, int formId,
			String stamp) {
		// Fails fast before validation; the same check is repeated inside the transaction so
		// permissions revoked meanwhile still block the write.
		requireAccess(ctx, formId, stamp, true);
		if (config == null) {
			throw new IllegalArgumentException("La configuración de cobranza es obligatoria.");
		}
		// Actor ids come from the session and overwrite whatever the caller set, before toJson, so
		// they are persisted.
		config.actorUserId = Env.getAD_User_ID(ctx);
		config.actorRoleId = Env.getAD_Role_ID(ctx);
		// Sanitizing and pattern checks run before validateForSave and target authorization, so
		// the serialized JSON holds the sanitized bodies.
		sanitizeAndValidatePatterns(config);
		config.validateForSave();
		validateTargets(ctx, config, true);
		String json = config.toJson();
		String trxName = org.compiere.util.Trx.createTrxName("CollectionMailConfiguration");
		org.compiere.util.Trx trx = org.compiere.util.Trx.get(trxName, true);
		try {
			requireAccess(ctx, formId, stamp, true);
			// FOR UPDATE holds the row lock until commit or rollback, serializing concurrent
			// saves; an id of zero or less means no active org-0 row exists.
			int id = org.compiere.util.DB.getSQLValueEx(trxName,
					"SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization "
							+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' FOR UPDATE",
					Env.getAD_Client_ID(ctx));
			if (id <= 0) {
				throw new AdempiereException("La compañía no tiene configuración activa.");
			}
			// The reloaded model must still belong to this client and organization 0, otherwise
			// the row changed between the access check and the lock.
			MClientCustomization model = new MClientCustomization(ctx, id, trxName);
			if (model.get_ID() != id || model.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
					|| model.getAD_Org_ID() != 0) {
				throw new SecurityException("La configuración de compañía cambió durante el guardado.");
			}
			// A false result means the column could not be assigned, so the save stops before
			// saveEx.
			if (!model.set_ValueOfColumnReturningBoolean(COLUMN, json)) {
				throw new AdempiereException("No fue posible asignar la configuración de cobranza.");
			}
			model.saveEx(trxName);
			// A commit failure, whether thrown or reported as false, ends in the catch below and
			// its rollback.
			if (!trx.commit(true)) {
				throw new AdempiereException("No fue posible confirmar la configuración de cobranza.");
			}
		} catch (Exception failure) {
			// Runtime exceptions such as SecurityException pass through unchanged; checked ones
			// are wrapped, and finally always closes the transaction.
			trx.rollback();
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			throw new AdempiereException("No fue posible guardar la configuración de cobranza.",
					failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * All listed AD_Org columns must be readable first; then active organizations of the client
	 * with id above 0, sorted by name then id, are kept only if the role has org and record access
	 * to each, giving an unmodifiable list that may be empty.
	 */
	public static List<Option> listOrganizations(Properties ctx, int formId, String stamp) {
		MRole role = requireAccess(ctx, formId, stamp, false);
		int table = MTable.getTable_ID("AD_Org");
		requireReadColumns(role, table, "AD_Org_ID", "Name", "Value", "AD_Client_ID", "IsActive");
		List<Option> result = new ArrayList<>();
		try (PreparedStatement statement = org.compiere.util.DB.prepareStatement(
				"SELECT AD_Org_ID,Name FROM adempiere.AD_Org "
						+ "WHERE AD_Client_ID=? AND AD_Org_ID>0 AND IsActive='Y' "
						+ "ORDER BY Name,AD_Org_ID", null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					if (role.isOrgAccess(rows.getInt(1), true)
							&& role.isRecordAccess(table, rows.getInt(1), true)) {
						result.add(new Option(rows.getInt(1), rows.getString(2)));
					}
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No fue posible consultar las organizaciones autorizadas.", failure);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * The query does not filter by organization, so groups owned by organization 0 appear too;
	 * each row is kept by its owning organization's access (third column) plus record access.
	 */
	public static List<Option> listGroups(Properties ctx, int formId, String stamp) {
		MRole role = requireAccess(ctx, formId, stamp, false);
		int table = MTable.getTable_ID("C_BP_Group");
		requireReadColumns(role, table, "C_BP_Group_ID", "Name", "Value", "AD_Client_ID",
				"AD_Org_ID", "IsActive");
		List<Option> result = new ArrayList<>();
		try (PreparedStatement statement = org.compiere.util.DB.prepareStatement(
				"SELECT C_BP_Group_ID,Name,AD_Org_ID FROM adempiere.C_BP_Group "
						+ "WHERE AD_Client_ID=? AND IsActive='Y' ORDER BY Name,C_BP_Group_ID", null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					if (role.isOrgAccess(rows.getInt(3), false)
							&& role.isRecordAccess(table, rows.getInt(1), true)) {
						result.add(new Option(rows.getInt(1), rows.getString(2)));
					}
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No fue posible consultar las categorías de clientes autorizadas.", failure);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Same access gate as the other form helpers, then returns the client's template subject and
	 * body.
	 */
	public static TemplateDefaults templateDefaults(Properties ctx, int formId, String stamp) {
		requireAccess(ctx, formId, stamp, false);
		CollectionMailTemplates.Template template = CollectionMailTemplates
				.load(Env.getAD_Client_ID(ctx));
		return new TemplateDefaults(template.subject, template.body);
	}

	/**
	 * IN (0,?) ordered by AD_Client_ID DESC with LIMIT 1 prefers the client's own row over the
	 * client-0 row; for example, rows for clients 0 and 11 yield the row of 11.
	 */
	public static DeliverySafety deliverySafety(Properties ctx, int formId, String stamp) {
		MRole role = requireAccess(ctx, formId, stamp, false);
		int table = MTable.getTable_ID("EKT_MailConfiguration");
		requireReadColumns(role, table, "EKT_MailConfiguration_ID", "AD_Client_ID", "IsActive",
				"IsLiveDeliveryEnabled", "OverrideRecipients");
		try (PreparedStatement statement = org.compiere.util.DB.prepareStatement(
				"SELECT EKT_MailConfiguration_ID,IsLiveDeliveryEnabled,OverrideRecipients "
						+ "FROM adempiere.EKT_MailConfiguration "
						+ "WHERE AD_Client_ID IN (0,?) AND IsActive='Y' "
						+ "ORDER BY AD_Client_ID DESC LIMIT 1", null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next()) {
					return new DeliverySafety(false, null);
				}
				// Only the chosen row is record-checked; a restricted row throws instead of
				// falling back to the other one.
				if (!role.isRecordAccess(table, rows.getInt(1), true)) {
					throw new SecurityException("La configuración global de correo está restringida.");
				}
				// Live delivery only when the flag is exactly "Y"; blank override recipients
				// become null.
				return new DeliverySafety("Y".equals(rows.getString(2)),
						trimToNull(rows.getString(3)));
			}
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No fue posible consultar el modo global de correo.", failure);
		}
	}

	/**
	 * Checks run in order: session ids all positive, administrator right, role, optional form,
	 * optional stamp, then column and record existence and role access; the role is returned for
	 * further checks.
	 */
	private static MRole requireAccess(Properties ctx, int formId, String stamp, boolean write) {
		if (ctx == null || Env.getAD_Client_ID(ctx) <= 0 || Env.getAD_User_ID(ctx) <= 0
				|| Env.getAD_Role_ID(ctx) <= 0) {
			throw new SecurityException("Falta una sesión de compañía válida.");
		}
		if (!ClientCustomizationAdministrationService
				.canEditConfiguration(ctx, Env.getAD_Client_ID(ctx))) {
			throw new SecurityException(
					"Solo un administrador autorizado puede configurar la cobranza.");
		}
		MRole role = AssistantSecurity.requireRole(ctx);
		// A null getFormAccess means the role lacks the form; saving additionally demands
		// Boolean.TRUE, while reading accepts either Boolean value.
		if (formId > 0) {
			String formClass = org.compiere.util.DB.getSQLValueStringEx(null,
					"SELECT Classname FROM adempiere.AD_Form WHERE AD_Form_ID=? AND IsActive='Y'",
					formId);
			boolean form = isConfigurationFormClass(formClass);
			if (!form || role.getFormAccess(formId) == null
					|| (write && !Boolean.TRUE.equals(role.getFormAccess(formId)))) {
				throw new SecurityException("Sin acceso a la configuración de cobranza.");
			}
		}
		// A null stamp skips this; otherwise a form opened under different permissions must be
		// reopened.
		if (stamp != null && !stamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
			throw new SecurityException("Los permisos cambiaron; vuelva a abrir la configuración.");
		}
		int table = org.compiere.model.MClientCustomization.Table_ID;
		// The column must be active, unencrypted and physical (no ColumnSQL), and also updateable
		// when writing; a result of zero or less denies access.
		int column = org.compiere.util.DB.getSQLValueEx(null,
				"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
						+ "AND ColumnName=? AND IsActive='Y' AND IsEncrypted='N' "
						+ "AND ColumnSQL IS NULL" + (write ? " AND IsUpdateable='Y'" : ""),
				table, COLUMN);
		int record = org.compiere.util.DB.getSQLValueEx(null,
				"SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization "
						+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",
				Env.getAD_Client_ID(ctx));
		// The write flag flips each test: table, column and record checks receive !write, the
		// organization-0 check receives write.
		if (column <= 0 || record <= 0 || !role.isTableAccess(table, !write)
				|| !role.isColumnAccess(table, column, !write) || !role.isRecordAccess(table, record, !write)
				|| !role.isOrgAccess(0, write)) {
			throw new SecurityException(
					"Sin permiso para la configuración de cobranza de esta compañía.");
		}
		return role;
	}

	/**
	 * Exact string comparison, so a null or unknown class name returns false.
	 */
	static boolean isConfigurationFormClass(String formClass) {
		return SETTINGS_FORM.equals(formClass) || FOLLOW_UP_FORM.equals(formClass);
	}

	/**
	 * Same column and record lookup as requireAccess in read mode, without the administrator, form
	 * and stamp checks.
	 */
	private static MRole requireRuntimeRead(Properties ctx) {
		if (ctx == null || Env.getAD_Client_ID(ctx) <= 0 || Env.getAD_User_ID(ctx) <= 0
				|| Env.getAD_Role_ID(ctx) <= 0) {
			throw new SecurityException("Falta una sesión de compañía válida.");
		}
		MRole role = AssistantSecurity.requireRole(ctx);
		int table = org.compiere.model.MClientCustomization.Table_ID;
		int column = org.compiere.util.DB.getSQLValueEx(null,
				"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
						+ "AND ColumnName=? AND IsActive='Y' AND IsEncrypted='N' "
						+ "AND ColumnSQL IS NULL",
				table, COLUMN);
		int record = org.compiere.util.DB.getSQLValueEx(null,
				"SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization "
						+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",
				Env.getAD_Client_ID(ctx));
		if (column <= 0 || record <= 0 || !role.isTableAccess(table, true)
				|| !role.isColumnAccess(table, column, true)
				|| !role.isRecordAccess(table, record, true) || !role.isOrgAccess(0, false)) {
			throw new SecurityException(
					"Sin permiso para leer la configuración de cobranza de esta compañía.");
		}
		return role;
	}

	/**
	 * Distinct organization ids from rules and profiles (ids of zero or less ignored) and group
	 * ids from rules are each re-checked against the database and the role at save time.
	 */
	private static void validateTargets(Properties ctx, CollectionMailConfiguration config,
			boolean write) {
		MRole role = AssistantSecurity.requireRole(ctx);
		int client = Env.getAD_Client_ID(ctx);
		Set<Integer> orgs = new HashSet<>();
		Set<Integer> groups = new HashSet<>();
		for (CollectionMailConfiguration.Rule rule : config.rules) {
			if (rule.orgId > 0) {
				orgs.add(rule.orgId);
			}
			groups.addAll(rule.groupIds);
		}
		for (CollectionMailConfiguration.Profile profile : config.profiles) {
			if (profile.orgId > 0) {
				orgs.add(profile.orgId);
			}
		}
		int orgTable = MTable.getTable_ID("AD_Org");
		for (Integer org : orgs) {
			// The organization must exist exactly once, active, in this client, and pass org and
			// record access; any failure rejects the whole save.
			if (DB.getSQLValueEx(null,
							"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? "
									+ "AND AD_Client_ID=? AND IsActive='Y'", org, client) != 1
					|| !role.isOrgAccess(org, write) || !role.isRecordAccess(orgTable, org, true)) {
				throw new SecurityException(
						"Una organización seleccionada ya no está autorizada.");
			}
		}
		int groupTable = MTable.getTable_ID("C_BP_Group");
		for (Integer group : groups) {
			// A group owned by organization 0 passes with org 0; a negative result, as for an
			// unknown or inactive group, is refused.
			int org = DB.getSQLValueEx(null,
					"SELECT AD_Org_ID FROM adempiere.C_BP_Group WHERE C_BP_Group_ID=? "
							+ "AND AD_Client_ID=? AND IsActive='Y'", group, client);
			if (org < 0 || !role.isOrgAccess(org, false)
					|| !role.isRecordAccess(groupTable, group, true)) {
				throw new SecurityException(
						"Una categoría de clientes ya no está autorizada.");
			}
		}
	}

	/**
	 * validate runs before and after sanitizing because trimToNull can turn a body holding only
	 * stripped markup into null.
	 */
	private static void sanitizeAndValidatePatterns(CollectionMailConfiguration config) {
		config.validate();
		for (CollectionMailConfiguration.Pattern pattern : config.patterns) {
			pattern.body = trimToNull(ABIRichText.sanitize(pattern.body));
		}
		config.validate();
		Set<Integer> legacyOrganizations = new HashSet<>();
		for (CollectionMailConfiguration.Rule rule : config.rules) {
			if (Boolean.TRUE.equals(rule.testMode) && rule.testRecipient != null
					&& !CollectionEmailService.isValidEmail(rule.testRecipient)) {
				throw new IllegalArgumentException("Ingrese un correo válido para la regla "
						+ rule.name + ".");
			}
			// Enabled rules with a null testMode inherit test settings from their organization's
			// effective profile, so those organizations are collected for the check below.
			if (rule.enabled && rule.testMode == null) {
				legacyOrganizations.add(rule.orgId);
			}
		}
		for (CollectionMailConfiguration.Profile stored : config.profiles) {
			if (stored.testRecipient != null
					&& !CollectionEmailService.isValidEmail(stored.testRecipient)) {
				throw new IllegalArgumentException(
						"Ingrese un correo válido para la seguridad de correos manuales.");
			}
		}
		// For an inherited profile, the recipient is only checked when its testMode is on and a
		// recipient is set.
		for (Integer orgId : legacyOrganizations) {
			CollectionMailConfiguration.Profile effective = config.effectiveProfile(orgId);
			if (effective.testMode && effective.testRecipient != null
					&& !CollectionEmailService.isValidEmail(effective.testRecipient)) {
				throw new IllegalArgumentException(
						"Ingrese un correo válido para el destinatario de prueba heredado.");
			}
		}
	}

	/**
	 * Names match case-insensitively, preferring an exact-case match and then the lowest id;
	 * unlike requireAccess, no ColumnSQL filter applies.
	 */
	private static void requireReadColumns(MRole role, int table, String... names) {
		if (table <= 0 || role == null || !role.isTableAccess(table, true)) {
			throw new SecurityException("Sin acceso a los datos requeridos por la configuración.");
		}
		for (String name : names) {
			int column = org.compiere.util.DB.getSQLValueEx(null,
					"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
							+ "AND lower(ColumnName)=lower(?) AND IsActive='Y' AND IsEncrypted='N' "
							+ "ORDER BY CASE WHEN ColumnName=? THEN 0 ELSE 1 END,AD_Column_ID "
							+ "LIMIT 1", table, name, name);
			if (column <= 0 || !role.isColumnAccess(table, column, true)) {
				throw new SecurityException(
						"Un campo requerido por la configuración está restringido.");
			}
		}
	}

	/**
	 * For example, "  a@b " becomes "a@b", and "   " becomes null.
	 */
	private static String trimToNull(String value) {
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
