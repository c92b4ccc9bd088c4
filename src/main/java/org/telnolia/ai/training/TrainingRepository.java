/*
 * Reads training guides, steps and the catalog from client 0 rows and records training sessions
 * and their events through the DB helper. Guide loaders share readGuide, which reads the guide row
 * and then its ordered steps while the guide's ResultSet is still open. A session is created by
 * start, which returns its new id; sourceRecord, event and progress then modify it, each
 * restricted in SQL to the session id, client and user, so a mismatched call changes no row
 * instead of failing. Load failures are wrapped in IllegalStateException.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class TrainingRepository {
	/**
	 * Returns the published guide with the highest VersionNo among those whose Value is
	 * SALES_ORDER_BASIC.
	 */
	public TrainingGuide load() {
		return loadByValue("SALES_ORDER_BASIC");
	}

	public TrainingGuide load(final int guideId) {
		return loadById(guideId);
	}

	/**
	 * Drops the IsPublished filter, so an active but unpublished guide version still loads.
	 */
	public TrainingGuide loadVersion(final int guideId) {
		return loadById(guideId, false);
	}

	private TrainingGuide loadByValue(final String value) {
		final String sql = "SELECT * FROM AJ_AI_TrainingGuide WHERE Value=? AND AD_Client_ID=0 "
			+ "AND IsActive='Y' AND IsPublished='Y' ORDER BY VersionNo DESC FETCH FIRST 1 ROW ONLY";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setString(1, value);
			try (ResultSet r = p.executeQuery()) {
				// The unused statement parameter is passed through; readGuide reads guide columns
				// only after its own step query, which is why r stays open inside this block.
				return readGuide(p, r);
			}
		} catch(final Exception e) {
			// Also wraps readGuide's "no guide" and "no steps" exceptions, so callers see one
			// exception type.
			throw new IllegalStateException("No se pudo cargar el entrenamiento", e);
		}
	}

	private TrainingGuide loadById(final int guideId) {
		return loadById(guideId, true);
	}

	private TrainingGuide loadById(final int guideId, final boolean publishedOnly) {
		final String sql = "SELECT * FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 "
			+ "AND IsActive='Y'" + (publishedOnly ? " AND IsPublished='Y'" : "");
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, guideId);
			try (ResultSet r = p.executeQuery()) {
				return readGuide(p, r);
			}
		} catch(final Exception e) {
			throw new IllegalStateException("No se pudo cargar el entrenamiento", e);
		}
	}

	private TrainingGuide readGuide(final PreparedStatement ignored, final ResultSet r) throws Exception {
		// Only the first row is used; a missing row means not found, or not published when that
		// filter applies.
		if(!r.next()) throw new IllegalStateException("No hay una guía de ventas publicada.");
		final int id = r.getInt("AJ_AI_TrainingGuide_ID");
		final List<TrainingGuide.Step> steps = new ArrayList<>();
		// The LEFT JOIN keeps steps with no chapter; a step whose chapter is inactive or belongs
		// to another guide yields a null c.IsActive and is excluded. Chapterless steps sort as
		// chapter SeqNo 0, then by step SeqNo, with the step id breaking ties.
		final String q = "SELECT s.* FROM AJ_AI_TrainingStep s "
				+ "LEFT JOIN AJ_AI_TrainingChapter c "
				+ "ON c.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
				+ "AND c.AJ_AI_TrainingGuide_ID=s.AJ_AI_TrainingGuide_ID "
				+ "WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y' "
				+ "AND (s.AJ_AI_TrainingChapter_ID IS NULL OR c.IsActive='Y') "
				+ "ORDER BY COALESCE(c.SeqNo,0),s.SeqNo,s.AJ_AI_TrainingStep_ID";
		try (PreparedStatement s = DB.prepareStatement(q, null)) {
			s.setInt(1, id);
			try (ResultSet rs = s.executeQuery()) {
				// A NULL chapter id reads as 0 through getInt, and the target falls back to
				// TargetName when TargetKey is blank.
				while(rs.next())
					steps.add(new TrainingGuide.Step(rs.getInt("AJ_AI_TrainingStep_ID"),
							rs.getInt("AJ_AI_TrainingChapter_ID"), rs.getString("Value"),
							rs.getString("Instruction"),
							rs.getString("AIHelp"), rs.getInt("AD_Tab_ID"),
							value(rs, "TargetKey","TargetName"), rs.getString("ConditionType"),
							rs.getString("MascotPose"), rs.getString("SceneType"),
							rs.getString("Enforcement"), rs.getString("TargetKind"),
							rs.getString("ConditionExpression"), rs.getString("StepTitle"),
							rs.getString("AdvanceMode"), rs.getString("PIAQuery"),
							rs.getString("SuggestionSQL"), rs.getString("AIInstruction")));
			}
		}
		// A guide whose steps are all inactive or filtered out fails as well.
		if(steps.isEmpty()) throw new IllegalStateException("La guía no tiene pasos.");
			return new TrainingGuide(id, r.getInt("AD_Window_ID"), r.getInt("AD_Form_ID"),
					r.getString("Introduction"), steps);
	}

	/**
	 * Returns a flat list rather than a tree: root nodes sort first as parent 0, siblings by SeqNo
	 * then id, and a node without a guide reports guide 0.
	 */
	public List<TrainingCatalogNode> loadCatalog() {
		final List<TrainingCatalogNode> result = new ArrayList<>();
		final String sql = "SELECT AJ_AI_TrainingCatalogNode_ID,Parent_ID,NodeType,Value,Name,"
				+ "Description,SeqNo,COALESCE(AJ_AI_TrainingGuide_ID,0) AS Guide_ID "
				+ "FROM AJ_AI_TrainingCatalogNode "
				+ "WHERE AD_Client_ID=0 AND IsActive='Y' AND IsPublished='Y' "
				+ "ORDER BY COALESCE(Parent_ID,0),SeqNo,AJ_AI_TrainingCatalogNode_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null); ResultSet r = p.executeQuery()) {
			while(r.next()) {
				// getObject keeps a NULL parent distinct from 0, which getInt would not.
				final Number parent = (Number) r.getObject(2);
				result.add(new TrainingCatalogNode(r.getInt(1),
						parent == null ? null : Integer.valueOf(parent.intValue()),
						r.getString(3),r.getString(4),r.getString(5),r.getString(6),
						r.getInt(7), r.getInt(8)));
			}
			return result;
		} catch(final Exception e) {
			throw new IllegalStateException("No se pudo cargar la escuela de entrenamiento", e);
		}
	}
	/**
	 * Chapter 0 is stored as NULL by the overload below.
	 */
	public int start(final int client, final int org, final int user, final int sourceClient,
			final int sourceRole, final int sourceOrg, final int role, final int guide) {
		return start(client, org, user, sourceClient, sourceRole, sourceOrg, role, guide, 0);
	}

	public int start(final int client, final int org, final int user, final int sourceClient,
			final int sourceRole, final int sourceOrg, final int role, final int guide,
			final int chapter) {
		// The id is drawn from the sequence before the insert so it can be returned. CreatedBy,
		// UpdatedBy and AD_User_ID all receive user, and GuideVersionNo is copied from the guide
		// row, becoming NULL if the guide id matches nothing.
		final int id = DB.getSQLValueEx(null, "SELECT nextval('aj_ai_trainingsession_seq')");
		DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingSession(AJ_AI_TrainingSession_ID,AD_Client_ID,"
				+ "AD_Org_ID,CreatedBy,UpdatedBy,AD_User_ID,SourceClient_ID,SourceRole_ID,SourceOrg_ID,"
				+ "AD_Role_ID,AJ_AI_TrainingGuide_ID,AJ_AI_TrainingChapter_ID,GuideVersionNo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "(SELECT VersionNo FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=?))",
				new Object[]{id,client,org,user,user,user,sourceClient,sourceRole,sourceOrg,role,guide,
					chapter > 0 ? Integer.valueOf(chapter) : null,guide}, null);
		return id;
	}

	/**
	 * Falls back to "NONE" for a non-positive chapter id or when no active client 0 chapter of
	 * that guide matches.
	 */
	public String chapterPreparation(final int guideId, final int chapterId) {
		if(chapterId <= 0) return "NONE";
		final String value = DB.getSQLValueStringEx(null,
				"SELECT PreparationType FROM AJ_AI_TrainingChapter "
						+ "WHERE AJ_AI_TrainingChapter_ID=? AND AJ_AI_TrainingGuide_ID=? "
						+ "AND AD_Client_ID=0 AND IsActive='Y'", Integer.valueOf(chapterId),
				Integer.valueOf(guideId));
		return value == null ? "NONE" : value;
	}

	public String chapterName(final int guideId, final int chapterId) {
		if(chapterId <= 0) return null;
		return DB.getSQLValueStringEx(null,
				"SELECT Name FROM AJ_AI_TrainingChapter "
				+ "WHERE AJ_AI_TrainingChapter_ID=? AND AJ_AI_TrainingGuide_ID=? "
				+ "AND AD_Client_ID=0 AND IsActive='Y'", Integer.valueOf(chapterId),
				Integer.valueOf(guideId));
	}

	public String guideName(final int guideId) {
		if(guideId <= 0) return null;
		return DB.getSQLValueStringEx(null,
				"SELECT Name FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=? "
				+ "AND AD_Client_ID=0 AND IsActive='Y'", Integer.valueOf(guideId));
	}

	/**
	 * Requires a role, a client and user equal to the connected context, and read access to the
	 * order; otherwise it throws before touching the row.
	 */
	public void sourceRecord(final int sessionId, final int clientId, final int userId,
			final int recordId) {
		final Properties ctx = Env.getCtx();
		AssistantSecurity.requireRole(ctx);
		if(clientId != Env.getAD_Client_ID(ctx) || userId != Env.getAD_User_ID(ctx))
			throw new SecurityException("La sesión de entrenamiento no pertenece al contexto conectado.");
		AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, recordId);
		// SourceRecord_ID IS NULL makes only the first call take effect; later calls update
		// nothing without error.
		DB.executeUpdateEx("UPDATE AJ_AI_TrainingSession SET SourceRecord_ID=?,Updated=now(),"
				+ "UpdatedBy=? WHERE AJ_AI_TrainingSession_ID=? AND AD_Client_ID=? "
				+ "AND AD_User_ID=? AND SourceRecord_ID IS NULL",
				new Object[]{recordId,userId,sessionId,clientId,userId},null);
	}

	public void event(final int sessionId, final int clientId, final int orgId, final int userId,
			final int chapterId, final int stepId, final String type, final String details) {
		// Only these six event types are accepted; anything else, including null, is rejected.
		if(!Arrays.asList("START_CHAPTER","STEP_SHOWN","HELP_REQUESTED","CONDITION_FAILED",
				"STEP_COMPLETED","CHAPTER_COMPLETED").contains(type))
			throw new IllegalArgumentException("Evento de aprendizaje no permitido.");
		// Details longer than 2000 characters are cut to their first 2000.
		final String text = details == null ? null : details.substring(0, Math.min(details.length(), 2000));
		// INSERT ... SELECT ... WHERE EXISTS writes nothing when the session is not this client's
		// and user's; the last three parameters feed that EXISTS check.
		DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingEvent(AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
				+ "AJ_AI_TrainingSession_ID,AJ_AI_TrainingChapter_ID,AJ_AI_TrainingStep_ID,"
				+ "EventType,Details) SELECT ?,?,?,?,?,?,?,?,? WHERE EXISTS("
				+ "SELECT 1 FROM AJ_AI_TrainingSession WHERE AJ_AI_TrainingSession_ID=? "
				+ "AND AD_Client_ID=? AND AD_User_ID=?)",
				new Object[]{clientId,orgId,userId,userId,sessionId,chapterId > 0 ? Integer.valueOf(chapterId) : null,
					stepId > 0 ? Integer.valueOf(stepId) : null,type,text,sessionId,clientId,userId},null);
	}

	/**
	 * A null step keeps CurrentStep, and an unmatched step Value keeps CurrentStep_ID. An order of
	 * 0 or less keeps C_Order_ID. A COMPLETE session given EXITED stays COMPLETE, and FinishedAt
	 * is set only the first time status is COMPLETE or EXITED.
	 */
	public void progress(final int id, final int client, final int user, final String step,
			final int order, final String status) {
		DB.executeUpdateEx("UPDATE AJ_AI_TrainingSession SET "
				+ "CurrentStep=COALESCE(?,CurrentStep),"
				+ "CurrentStep_ID=COALESCE((SELECT AJ_AI_TrainingStep_ID FROM AJ_AI_TrainingStep "
				+ "WHERE AJ_AI_TrainingGuide_ID=AJ_AI_TrainingSession.AJ_AI_TrainingGuide_ID "
				+ "AND Value=? AND IsActive='Y'),CurrentStep_ID),"
				+ "C_Order_ID=COALESCE(?,C_Order_ID),"
				+ "TrainingStatus=CASE WHEN TrainingStatus='COMPLETE' AND ?='EXITED' THEN 'COMPLETE' ELSE ? END,"
				+ "Updated=now(),UpdatedBy=?,"
				+ "FinishedAt=CASE WHEN ? IN ('COMPLETE','EXITED') THEN COALESCE(FinishedAt,now()) "
				+ "ELSE FinishedAt END "
				+ "WHERE AJ_AI_TrainingSession_ID=? AND AD_Client_ID=? AND AD_User_ID=?",
				new Object[]{step,step,order > 0 ? Integer.valueOf(order) : null,status,status,user,status,
					id,client,user},null);
	}

	/**
	 * Returns fallback's column when primary is null or only whitespace.
	 */
	private static String value(final ResultSet row, final String primary, final String fallback)
			throws Exception {
		final String result = row.getString(primary);
		return result == null || result.trim().isEmpty() ? row.getString(fallback) : result;
	}
}
