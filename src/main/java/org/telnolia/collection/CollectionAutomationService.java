/*
 * Loads, saves and deactivates the per-client collection summary mail template, and every public
 * entry point first passes through requireTemplateAccess. loadTemplate copies the template
 * resolved by CollectionMailTemplates into the local Template. saveTemplate validates the subject,
 * the sanitized body and both modes. In one transaction it then locks the client row and writes
 * the R_MailText record, its es_CL translation and the COLLECTION/SUMMARY binding. resetTemplate
 * only deactivates the client's binding. Client, user and role all come from the Env context, so
 * callers must run with that context already set.
 */
package org.telnolia.collection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.model.MMailText;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class CollectionAutomationService {

	/**
	 * Mutable carrier for template fields; saveTemplate accepts only NONE or COMPLEMENT for
	 * piaMode and AUTO, DRAFT or DISABLED for deliveryMode.
	 */
	public static final class Template {
		public int ownerClientId;
		public String subject;
		public String body;
		public String piaMode;
		public String deliveryMode;
	}

	private CollectionAutomationService() {
	}

	/**
	 * Runs a read-only access check (write=false) before loading the context client's template,
	 * then copies each field into a new Template.
	 */
	public static Template loadTemplate(int formId, String stamp) {
		requireTemplateAccess(formId, stamp, false);
		CollectionMailTemplates.Template actual = CollectionMailTemplates
				.load(client());
		Template t = new Template();
		t.ownerClientId = actual.ownerClientId;
		t.subject = actual.subject;
		t.body = actual.body;
		t.piaMode = actual.piaMode;
		t.deliveryMode = actual.deliveryMode;
		return t;
	}

	public static void saveTemplate(Template template, int formId,
			String stamp) {
		requireTemplateAccess(formId, stamp, true);
		// The subject must be non-blank, at most 2000 characters and on a single line. Length is
		// measured before trimming, but the trimmed value is stored.
		if (template == null || template.subject == null
				|| template.subject.trim().isEmpty()
				|| template.subject.length() > 2000
				|| template.subject.contains("\r")
				|| template.subject.contains("\n"))
			throw new IllegalArgumentException(
					"Ingrese un asunto válido de hasta 2000 caracteres.");
		// The body is sanitized before validation and the length check, so the 6000 limit and the
		// placeholder checks apply to the sanitized text.
		String body = ABIRichText.sanitize(template.body);
		CollectionMailTemplates.validate(
				new CollectionMailTemplates.Template(client(), template.subject,
						body, template.piaMode, template.deliveryMode));
		if (body == null || body.length() > 6000
				|| !body.contains("{tabla_facturas}")
				|| !body.contains("{totales}"))
			throw new IllegalArgumentException(
					"El patrón debe incluir {tabla_facturas} y {totales}, con máximo 6000 caracteres.");
		if (!"NONE".equals(template.piaMode)
				&& !"COMPLEMENT".equals(template.piaMode))
			throw new IllegalArgumentException(
					"Seleccione si Pía complementa el correo.");
		if (!"AUTO".equals(template.deliveryMode)
				&& !"DRAFT".equals(template.deliveryMode)
				&& !"DISABLED".equals(template.deliveryMode))
			throw new IllegalArgumentException("Modo de entrega inválido.");
		String txName = Trx.createTrxName("CollectionTemplate");
		Trx tx = Trx.get(txName, true);
		try {
			// Lock the client row so concurrent saves for the same client are serialized
			DB.getSQLValueEx(txName,
					"SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE",
					client());
			// With no binding the lookup yields a non-positive id, and Math.max(0, id) makes
			// MMailText start a new record.
			int id = DB.getSQLValueEx(txName,
					"SELECT R_MailText_ID FROM adempiere.EKT_MailTemplateBinding "
							+ "WHERE AD_Client_ID=? AND OriginType='COLLECTION' AND OriginKey='SUMMARY'",
					client());
			MMailText mail = new MMailText(Env.getCtx(), Math.max(0, id),
					txName);
			// Rejects a binding whose mail text belongs to another client, so this save cannot
			// overwrite that client's record.
			if (id > 0 && mail.getAD_Client_ID() != client())
				throw new SecurityException(
						"El patrón pertenece a otra compañía.");
			// Organization 0 matches the isOrgAccess(0, write) check in requireTemplateAccess.
			mail.setAD_Org_ID(0);
			mail.setName("Resumen de cobranza");
			mail.setMailHeader(template.subject.trim());
			mail.setIsHtml(true);
			mail.setIsActive(true);
			// The body is spread over the three 2000-character mail text columns
			String[] parts = new String[] {
					body.substring(0, Math.min(2000, body.length())),
					body.length() > 2000
							? body.substring(2000, Math.min(4000, body.length()))
							: null,
					body.length() > 4000 ? body.substring(4000) : null };
			// Example: a 4500-character body gives parts of 0–2000, 2000–4000 and 4000–4500. A
			// 1500-character body leaves the second and third parts null, which clears any tail
			// left by a longer previous body.
			mail.setMailText(parts[0]);
			mail.setMailText2(parts[1]);
			mail.setMailText3(parts[2]);
			mail.saveEx();
			int actor = Env.getAD_User_ID(Env.getCtx());
			// Upserts the es_CL translation inside the same transaction with the same three parts,
			// so the translated text matches the base record.
			DB.executeUpdateEx(
					"INSERT INTO adempiere.R_MailText_Trl(R_MailText_ID,AD_Language,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,IsTranslated,Name,MailHeader,MailText,MailText2,MailText3) "
							+ "VALUES(?,'es_CL',?,0,?,?,'Y',?,?,?,?,?) ON CONFLICT(R_MailText_ID,AD_Language) DO UPDATE SET "
							+ "Name=EXCLUDED.Name,MailHeader=EXCLUDED.MailHeader,MailText=EXCLUDED.MailText,MailText2=EXCLUDED.MailText2,MailText3=EXCLUDED.MailText3,IsTranslated='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[] { mail.get_ID(), client(), actor, actor,
							mail.getName(), mail.getMailHeader(), parts[0], parts[1],
							parts[2] },
					txName);
			// The upsert also sets IsActive='Y', which undoes an earlier resetTemplate for this
			// client.
			DB.executeUpdateEx(
					"INSERT INTO adempiere.EKT_MailTemplateBinding(AD_Client_ID,AD_Org_ID,OriginType,OriginKey,R_MailText_ID,DeliveryMode,PIAMode,Created,Updated,CreatedBy,UpdatedBy) "
							+ "VALUES(?,0,'COLLECTION','SUMMARY',?,?,?,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,?,?) "
							+ "ON CONFLICT(AD_Client_ID,OriginType,OriginKey) DO UPDATE SET R_MailText_ID=EXCLUDED.R_MailText_ID,DeliveryMode=EXCLUDED.DeliveryMode,PIAMode=EXCLUDED.PIAMode,IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[] { client(), mail.get_ID(), template.deliveryMode,
							template.piaMode, actor, actor },
					txName);
			// A failed commit throws inside the try, so it is rolled back and rethrown unchanged
			// because it is already a RuntimeException.
			if (!tx.commit(true))
				throw new IllegalStateException(
						"No fue posible confirmar el patrón.");
		} catch (Exception e) {
			// Every failure is rolled back, including SecurityException from the ownership check;
			// failure() wraps only checked exceptions.
			tx.rollback();
			throw failure("No fue posible guardar el patrón.", e);
		} finally {
			tx.close();
		}
	}

	/**
	 * Runs without a transaction and only flags the client's binding inactive; the mail text
	 * record stays in place.
	 */
	public static void resetTemplate(int formId, String stamp) {
		requireTemplateAccess(formId, stamp, true);
		// Client 0 holds the System binding itself, so there is no lower level to fall back to.
		if (client() == 0)
			throw new IllegalArgumentException(
					"El patrón System no puede restablecerse por herencia.");
		DB.executeUpdateEx("UPDATE adempiere.EKT_MailTemplateBinding SET "
				+ "IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE AD_Client_ID=? AND OriginType='COLLECTION' AND OriginKey='SUMMARY'",
				new Object[] { Env.getAD_User_ID(Env.getCtx()), client() }, null);
	}

	/**
	 * Two gates depend on whether formId is the active settings form. Either the role's access to
	 * that form decides, or the client must be non-System and pass
	 * CollectionFollowUpService.requireRead.
	 */
	private static void requireTemplateAccess(int formId, String stamp,
			boolean write) {
		MRole role = AssistantSecurity.requireRole(Env.getCtx());
		boolean settings = DB.getSQLValueEx(null,
				"SELECT count(*) FROM adempiere.AD_Form WHERE AD_Form_ID=? "
						+ "AND Classname='org.telnolia.apps.form.WCollectionMailSettings' "
						+ "AND IsActive='Y'",
				formId) == 1;
		if (settings) {
			// A null form access means no access, and writing needs Boolean.TRUE, which is
			// read-write access.
			if (role.getFormAccess(formId) == null || (write
					&& !Boolean.TRUE.equals(role.getFormAccess(formId))))
				throw new SecurityException("Sin acceso a patrones de cobranza.");
		} else {
			if (client() <= 0)
				throw new SecurityException(
						"Abra el formulario de patrones de cobranza con un rol System.");
			CollectionFollowUpService.requireRead(formId, stamp);
			if (write && !Boolean.TRUE.equals(role.getFormAccess(formId)))
				throw new SecurityException("Cobranza es de solo lectura.");
		}
		// When the context client is System, the role's user level must be exactly "S" after
		// trimming.
		if (client() == 0 && (role.getUserLevel() == null
				|| !"S".equals(role.getUserLevel().trim())))
			throw new SecurityException("Se requiere un rol System.");
		// A null stamp skips both this freshness check and the requireTableWrite call below.
		if (stamp != null && !stamp
				.equals(AssistantSecurity.authorizationStamp(Env.getCtx())))
			throw new SecurityException(
					"Los permisos cambiaron; vuelva a abrir el formulario.");
		if (!role.isOrgAccess(0, write))
			throw new SecurityException(
					"Sin acceso a la organización del patrón.");
		for (String table : new String[] { "R_MailText",
				"EKT_MailTemplateBinding" }) {
			int id = MTable.getTable_ID(table);
			// The second argument is the read-only flag, so a write check asks for read-write
			// table access.
			if (!role.isTableAccess(id, !write))
				throw new SecurityException(
						"Sin permiso para administrar patrones de correo.");
			if (stamp != null && write)
				AssistantSecurity.requireTableWrite(Env.getCtx(), id);
			String fields = "R_MailText".equals(table)
					? "'MailHeader','MailText','MailText2','MailText3','IsHtml'"
					: "'R_MailText_ID','DeliveryMode','PIAMode','IsActive'";
			// Every listed column must exist in the dictionary and be accessible to the role
			try (PreparedStatement ps = DB.prepareStatement(
					"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE "
							+ "AD_Table_ID=? AND IsActive='Y' AND IsEncrypted='N' AND ColumnSQL IS NULL "
							+ (write ? "AND IsUpdateable='Y' " : "")
							+ "AND ColumnName IN (" + fields + ")",
					null)) {
				int count = 0;
				ps.setInt(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						count++;
						if (!role.isColumnAccess(id, rs.getInt(1), !write))
							throw new SecurityException(
									"Campo de patrón de correo restringido.");
					}
				}
				// The expected counts of 5 and 4 equal the listed column names. A column that is
				// missing, inactive, encrypted, virtual or, for writes, not updateable lowers the
				// count and fails the check.
				if (count != ("R_MailText".equals(table) ? 5 : 4))
					throw new SecurityException(
							"Diccionario de patrones incompleto.");
			} catch (SQLException e) {
				throw new IllegalStateException(
						"No fue posible validar permisos del patrón.", e);
			}
		}
		// The client's own binding takes precedence over the inherited System one
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT EKT_MailTemplateBinding_ID,R_MailText_ID,AD_Client_ID FROM adempiere.EKT_MailTemplateBinding "
						+ "WHERE AD_Client_ID IN(0,?) AND OriginType='COLLECTION' AND OriginKey='SUMMARY' "
						+ "AND IsActive='Y' ORDER BY AD_Client_ID DESC LIMIT 1",
				null)) {
			// Because of ORDER BY AD_Client_ID DESC LIMIT 1, a client with an active binding gets
			// its own row. After a reset, the query falls back to the System row with AD_Client_ID
			// 0.
			ps.setInt(1, client());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// A binding inherited from another client is checked only for read access even
					// during a write, because saving touches the client's own rows.
					boolean readOnly = !write || rs.getInt(3) != client();
					if (!role.isRecordAccess(
							MTable.getTable_ID("EKT_MailTemplateBinding"),
							rs.getInt(1), readOnly) || !role.isRecordAccess(
									MTable.getTable_ID("R_MailText"),
									rs.getInt(2), readOnly))
						throw new SecurityException(
								"Patrón de correo restringido por el rol.");
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible validar el patrón.",
					e);
		}
	}

	/**
	 * Read from the context on every call rather than cached.
	 */
	private static int client() {
		return Env.getAD_Client_ID(Env.getCtx());
	}

	/**
	 * Passes runtime exceptions through as they are and wraps checked ones in
	 * IllegalStateException with the given message.
	 */
	private static RuntimeException failure(String message, Exception e) {
		return e instanceof RuntimeException ? (RuntimeException) e
				: new IllegalStateException(message, e);
	}
}
