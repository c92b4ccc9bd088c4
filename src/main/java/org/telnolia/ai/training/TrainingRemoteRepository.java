/*
 * Checks that the ticket's user, role, client and organization, plus the warehouse when one is
 * given, are active locally. It then copies the ticket's manual into the guide, chapter and step
 * tables inside one named transaction. consume runs validateIdentity first, outside the
 * transaction. Next it inserts a receipt keyed by issuer and nonce, then the guide, then each
 * chapter with its scenes as steps. Last, it points the receipt at the new guide and commits.
 * Imported returns the new guide id and the new id of the requested chapter.
 */
package org.telnolia.ai.training;

import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Registra y copia de forma atómica los manuales recibidos desde Eureka. */
public final class TrainingRemoteRepository {

	/**
	 * In the result of consume, guide is the new AJ_AI_TrainingGuide_ID. chapter is the new id of
	 * the source chapter whose id equaled ticket.chapter, and it stays 0 when none matched.
	 */
	public static final class Imported {
		public int guide;
		public int chapter;
	}

	/** Comprueba que usuario, rol, compañía, organización y bodega existen y están activos en pruebas. */
	public void validateIdentity(final TrainingRemoteTicket ticket) {
		// This counts join rows for one user, role, client and organization, where every link must
		// be active. The identity is accepted only when the count is exactly 1.
		final int count = DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM AD_User u JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' "
						+ "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
						+ "JOIN AD_Client c ON c.AD_Client_ID=r.AD_Client_ID AND c.IsActive='Y' "
						+ "JOIN AD_Org o ON o.AD_Client_ID=c.AD_Client_ID AND o.IsActive='Y' "
						+ "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND r.AD_Role_ID=? "
						+ "AND c.AD_Client_ID=? AND o.AD_Org_ID=?",
				ticket.user, ticket.role, ticket.client, ticket.org);
		// A count of 0 covers a missing record, an inactive record or a broken link, such as a
		// role belonging to another client.
		if (count != 1) {
			throw new SecurityException("El usuario no existe en pruebas o no tiene acceso activo al mismo rol, compañía y organización.");
		}
		// The warehouse is checked only when ticket.warehouse is positive. When checked, it must
		// be active and belong to the same client and organization.
		if (ticket.warehouse > 0 && DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_Warehouse "
				+ "WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y'",
				ticket.warehouse, ticket.client, ticket.org) != 1) {
			throw new SecurityException("La bodega de origen no está disponible en pruebas.");
		}
	}

	/** Consume la credencial y copia guía, capítulos y pasos con condiciones. */
	public Imported consume(final TrainingRemoteTicket ticket) {
		// This runs before the transaction opens and passes no transaction name. A failed identity
		// check therefore reaches the caller as SecurityException, not as the wrapped
		// IllegalStateException.
		validateIdentity(ticket);
		// A fresh name is created on every call, and each later statement passes txName so it
		// joins this import's transaction.
		final String txName = Trx.createTrxName("TrainingRemoteImport");
		final Trx tx = Trx.get(txName, true);
		try {
			// Expiry is compared in epoch seconds, and a ticket expiring at the current second is
			// already refused. For example, expiresAt 1000 with the clock at 1000.7 s gives 1000
			// <= 1000, so the ticket fails.
			if (ticket.expiresAt <= System.currentTimeMillis() / 1000L) {
				throw new SecurityException("La autorización de entrenamiento venció.");
			}
			// The receipt is inserted first, so a reused issuer/nonce fails on the table's unique
			// (Issuer, Nonce) before anything is copied. Any failure rolls back the whole import.
			DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingRemoteReceipt(Issuer,Nonce,SourceGuide_ID,"
					+ "SourceVersionNo,AD_Client_ID,AD_User_ID) VALUES(?,?,?,?,?,?)",
					new Object[] { ticket.issuer, ticket.nonce, ticket.manual.guideId, ticket.manual.versionNo,
							ticket.client, ticket.user }, txName);

			final Imported result = new Imported();
			// The guide id is taken from the sequence up front. The same value is then used for
			// the guide row, its chapters and steps, and the receipt update.
			result.guide = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingguide_seq')");
			// The copy is stored under client and organization 0, unpublished, with status
			// RETIRED. Its Value is "REMOTE_" plus the nonce. Window and form ids of 0 or less are
			// stored as NULL.
			DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingGuide(AJ_AI_TrainingGuide_ID,AD_Client_ID,AD_Org_ID,"
					+ "CreatedBy,UpdatedBy,Value,Name,VersionNo,IsPublished,GuideStatus,AD_Window_ID,AD_Form_ID,"
					+ "Introduction) VALUES(?,0,0,?,?,?,?,?,'N','RETIRED',?,?,?)",
					new Object[] { result.guide, ticket.user, ticket.user, "REMOTE_" + ticket.nonce,
							ticket.manual.name, ticket.manual.versionNo,
							ticket.manual.windowId > 0 ? ticket.manual.windowId : null,
							ticket.manual.formId > 0 ? ticket.manual.formId : null,
							ticket.manual.introduction }, txName);

			// The scene total is counted across all chapters, not per chapter, so the limit
			// applies to the whole manual.
			int total = 0;
			for (final TrainingDraft.Chapter c : ticket.manual.chapters) {
				final int chapter = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingchapter_seq')");
				// If two source chapters share the requested id, the last one copied wins.
				if (c.id == ticket.chapter) {
					result.chapter = chapter;
				}
				DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingChapter(AJ_AI_TrainingChapter_ID,AD_Client_ID,AD_Org_ID,"
						+ "CreatedBy,UpdatedBy,AJ_AI_TrainingGuide_ID,Value,Name,Objective,SeqNo,PreparationType) "
						+ "VALUES(?,0,0,?,?,?,?,?,?,?,?)", new Object[] { chapter, ticket.user, ticket.user,
								result.guide, c.value, c.name, c.objective, c.seqNo, c.preparationType }, txName);
				for (final TrainingDraft.Scene s : c.scenes) {
					// The counter is pre-incremented, so the 1001st scene throws and exactly 1000
					// scenes are accepted.
					if (++total > 1000) {
						throw new IllegalArgumentException("El manual supera el máximo de escenas.");
					}
					// The decoded and re-encoded result is discarded, and the original text is
					// what gets stored. Any exception raised here rolls back the import.
					TrainingValidations.decode(s.conditionExpression).encode();
					// Tab ids of 0 or less become NULL, and a null advance mode is stored as AUTO.
					DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingStep(AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
							+ "AJ_AI_TrainingGuide_ID,AJ_AI_TrainingChapter_ID,Value,SeqNo,Instruction,AIHelp,PIAQuery,"
							+ "SuggestionSQL,AIInstruction,AD_Tab_ID,TargetName,TargetKind,TargetKey,ConditionType,"
							+ "ConditionExpression,SceneType,Enforcement,MascotPose,StepTitle,AdvanceMode) "
							+ "VALUES(0,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { ticket.user, ticket.user, result.guide, chapter, s.value, s.seqNo,
									s.instruction, s.piaQuery, s.piaQuery,
									s.suggestionSql, s.aiInstruction,
									s.tabId > 0 ? s.tabId : null, s.targetName, s.targetKind, s.targetKey,
									s.conditionType, s.conditionExpression, s.sceneType,
									s.enforcement, s.pose, s.title, s.advanceMode == null ? "AUTO" : s.advanceMode },
							txName);
				}
			}
			// The && binds tighter than the ||. So the import fails when there are no scenes at
			// all, or when a positive chapter was requested and never matched. A ticket.chapter of
			// 0 skips the chapter check.
			if (total == 0 || ticket.chapter > 0 && result.chapter == 0) {
				throw new IllegalArgumentException("El capítulo solicitado no está en el manual.");
			}
			// The receipt is linked only after every row has been inserted, and in the same
			// transaction, so a receipt never points to a partial copy.
			DB.executeUpdateEx("UPDATE AJ_AI_TrainingRemoteReceipt SET AJ_AI_TrainingGuide_ID=? "
					+ "WHERE Issuer=? AND Nonce=?", new Object[] { result.guide, ticket.issuer, ticket.nonce }, txName);
			// Nothing written above becomes visible outside the transaction before this commit.
			tx.commit(true);
			return result;
		} catch (final Exception e) {
			// Every exception inside the try is rolled back and replaced by one generic
			// IllegalStateException carrying the original as its cause. This includes expiry, a
			// reused nonce and an invalid manual.
			tx.rollback();
			throw new IllegalStateException("No se pudo aceptar el entrenamiento: autorización ya utilizada, "
					+ "esquema incompatible o manual inválido.", e);
		} finally {
			// The transaction is released on both the success path and the failure path.
			tx.close();
		}
	}
}
