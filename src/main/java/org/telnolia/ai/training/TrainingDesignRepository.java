/*
 * Reads and edits training guides kept in system-client (AD_Client_ID=0) tables: a guide has
 * chapters, and each chapter has scenes stored as AJ_AI_TrainingStep rows. Every edit first checks
 * the user with isEditor, and content edits also require the guide to be an active DRAFT.
 * Published content is not edited in place: createDraft copies it into a new draft, and publish
 * swaps that draft in. Multi-statement changes run in a named Trx that is committed, rolled back
 * on any exception, and closed in finally; single-statement edits check affected row counts to
 * detect concurrent changes.
 */
package org.telnolia.ai.training;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Holds no fields; every method reads and writes through the static DB helper, so nothing is kept
 * between calls.
 */
public final class TrainingDesignRepository {

    /**
     * Editors are active users of the system client. Non-positive ids are rejected before any
     * query runs, and the COUNT must be exactly 1.
     */
    public boolean isEditor(int userId) {
        return userId > 0 && DB.getSQLValueEx(null,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'", userId) == 1;
    }

    /**
     * Prefers the node's newest active draft, taking the highest VersionNo and breaking ties by
     * the larger id. Otherwise it falls back to the guide the node currently points at. When
     * neither exists the id is not positive and null is returned.
     */
    public TrainingDraft loadForCatalogNode(int catalogNodeId) {
        final int guideId = DB.getSQLValueEx(null, "SELECT COALESCE((SELECT AJ_AI_TrainingGuide_ID FROM AJ_AI_TrainingGuide "
                        + "WHERE AD_Client_ID=0 AND AJ_AI_TrainingCatalogNode_ID=? AND GuideStatus='DRAFT' "
                        + "AND IsActive='Y' ORDER BY VersionNo DESC,AJ_AI_TrainingGuide_ID DESC FETCH FIRST 1 ROW ONLY),"
                        + "(SELECT AJ_AI_TrainingGuide_ID FROM AJ_AI_TrainingCatalogNode WHERE AJ_AI_TrainingCatalogNode_ID=? "
                        + "AND AD_Client_ID=0 AND IsActive='Y'))",
                catalogNodeId, catalogNodeId);
        return guideId > 0 ? load(guideId) : null;
    }

    /**
     * Returns null when no active system-client guide has this id. Chapters and their scenes are
     * loaded eagerly, so the result is a full snapshot. Any SQL or mapping failure, including one
     * from the chapter and scene queries, surfaces as IllegalStateException.
     */
    public TrainingDraft load(int guideId) {
        final String sql = "SELECT AJ_AI_TrainingCatalogNode_ID,VersionNo,COALESCE(AD_Window_ID,0),COALESCE(AD_Form_ID,0),"
                + "Name,GuideStatus,Introduction,Updated FROM AJ_AI_TrainingGuide "
                + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'";
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setInt(1, guideId);
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) return null;
                final int node = r.getInt(1);
                final int version = r.getInt(2);
                final int window = r.getInt(3);
                final int form = r.getInt(4);
                final String name = r.getString(5);
                final String status = r.getString(6);
                final String intro = r.getString(7);
                final Timestamp updated = r.getTimestamp(8);
                return new TrainingDraft(guideId, node, version, window, form, name, status, intro, updated, loadChapters(guideId));
            }
        } catch (final Exception e) {
            throw new IllegalStateException("No se pudo cargar el flujo de entrenamiento", e);
        }
    }

    /**
     * Returns the id of the node's draft and reuses an existing draft rather than creating a
     * second one. The first lookup runs outside a transaction as a quick path. The check is
     * repeated inside the transaction after the node row is locked, so two callers racing past the
     * first check end up with the same draft.
     */
    public int createDraft(int catalogNodeId, int userId) {
        requireEditor(userId);
        final int existing = DB.getSQLValueEx(null, "SELECT AJ_AI_TrainingGuide_ID FROM AJ_AI_TrainingGuide WHERE AD_Client_ID=0 "
                + "AND AJ_AI_TrainingCatalogNode_ID=? AND GuideStatus='DRAFT' AND IsActive='Y' "
                + "ORDER BY VersionNo DESC FETCH FIRST 1 ROW ONLY", catalogNodeId);
        if (existing > 0) return existing;

        final String txName = Trx.createTrxName("TrainingDraft");
        final Trx tx = Trx.get(txName, true);
        try {
            // Locking the node row serializes concurrent draft creation for the same node.
            final String name = DB.getSQLValueStringEx(txName, "SELECT Name FROM AJ_AI_TrainingCatalogNode "
                    + "WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0 AND IsActive='Y' FOR UPDATE", catalogNodeId);
            // Value is used only to build the Value of a guide created from scratch ("GUIDE_"
            // followed by it).
            final String value = DB.getSQLValueStringEx(txName, "SELECT Value FROM AJ_AI_TrainingCatalogNode "
                    + "WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0 AND IsActive='Y'", catalogNodeId);
            // A missing or inactive node yields null here; after rollback, failure rethrows this
            // exception unchanged.
            if (name == null || value == null) throw new IllegalArgumentException("El subproceso no existe o no está activo.");
            final int drafted = DB.getSQLValueEx(txName, "SELECT AJ_AI_TrainingGuide_ID FROM AJ_AI_TrainingGuide WHERE AD_Client_ID=0 "
                    + "AND AJ_AI_TrainingCatalogNode_ID=? AND GuideStatus='DRAFT' AND IsActive='Y' "
                    + "ORDER BY VersionNo DESC FETCH FIRST 1 ROW ONLY", catalogNodeId);
            // The rollback releases the node lock without writing anything.
            if (drafted > 0) {
                tx.rollback();
                return drafted;
            }
            // The node's current guide becomes the source to copy; 0 means the draft starts from
            // scratch.
            final int source = DB.getSQLValueEx(txName, "SELECT COALESCE(AJ_AI_TrainingGuide_ID,0) FROM AJ_AI_TrainingCatalogNode "
                    + "WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0", catalogNodeId);
            // The new version is one past the highest VersionNo among all guides of this node or
            // the source guide, whatever their status or active flag. Example: guides at versions
            // 1 and 2 give 3; a node with no guides gives 1.
            final int version = DB.getSQLValueEx(txName, "SELECT COALESCE(MAX(VersionNo),0)+1 FROM AJ_AI_TrainingGuide "
                    + "WHERE AD_Client_ID=0 AND (AJ_AI_TrainingCatalogNode_ID=? OR AJ_AI_TrainingGuide_ID=?)", catalogNodeId, source);
            // The id comes from the database sequence, so it is known before the insert and can be
            // used to attach chapters.
            final int id = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingguide_seq')");
            if (source > 0) {
                // Copies the header fields from the source and records the source in DraftOf_ID.
                // RevisionNo is reset to 1 and IsPublished to 'N'.
                DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingGuide(AJ_AI_TrainingGuide_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
                        + "UpdatedBy,Value,Name,VersionNo,RevisionNo,IsPublished,GuideStatus,AD_Window_ID,AD_Form_ID,"
                        + "Introduction,AJ_AI_Knowledge_ID,AJ_AI_TrainingCatalogNode_ID,DraftOf_ID) "
                        + "SELECT ?,0,0,?,?,Value,Name,?,1,'N','DRAFT',AD_Window_ID,AD_Form_ID,Introduction,"
                        + "AJ_AI_Knowledge_ID,?,? FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0",
                        new Object[]{id, userId, userId, version, catalogNodeId, source, source}, txName);
                // Runs in the same transaction, so a failed copy also rolls back the new header.
                copyChaptersAndScenes(source, id, userId, txName);
            } else {
                // Without a source, the guide gets a default greeting built from the node name and
                // one starting chapter at SeqNo 10, so scenes have a chapter to go into.
                DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingGuide(AJ_AI_TrainingGuide_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
                        + "UpdatedBy,Value,Name,VersionNo,RevisionNo,IsPublished,GuideStatus,Introduction,"
                        + "AJ_AI_TrainingCatalogNode_ID) VALUES(?,0,0,?,?,?, ?,?,1,'N','DRAFT',?,?)",
                        new Object[]{id, userId, userId, "GUIDE_" + value, name, version,
                                "Hola, soy Fawzi. Practiquemos " + name + " paso a paso.", catalogNodeId}, txName);
                final int chapter = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingchapter_seq')");
                DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingChapter(AJ_AI_TrainingChapter_ID,AD_Client_ID,AD_Org_ID,"
                        + "CreatedBy,UpdatedBy,AJ_AI_TrainingGuide_ID,Value,Name,Objective,SeqNo,PreparationType) "
                        + "VALUES(?,0,0,?,?,?,'INICIO','Inicio','Aprender el proceso mediante práctica guiada.',10,'NONE')",
                        new Object[]{chapter, userId, userId, id}, txName);
            }
            // commit(true) throws on failure, and the catch then rolls back and rethrows.
            tx.commit(true);
            return id;
        } catch (final Exception e) {
            tx.rollback();
            throw failure("No se pudo crear el borrador", e);
        } finally {
            tx.close();
        }
    }

    /**
     * Updates the chapter when chapterId is positive, otherwise appends a new one; either way it
     * returns the chapter id. The name must not be blank and is trimmed. A blank objective is
     * stored as NULL, and preparationType must pass TrainingPreparation.require.
     */
    public int saveChapter(int guideId, int chapterId, String name, String objective,
                           String preparationType, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        final String clean = required(name, "El capítulo necesita un nombre.");
        final String prep = TrainingPreparation.require(preparationType);
        if (chapterId > 0) {
            final int count = DB.executeUpdateEx("UPDATE AJ_AI_TrainingChapter SET Name=?,Objective=?,"
                    + "PreparationType=?,Updated=now(),UpdatedBy=? WHERE AJ_AI_TrainingChapter_ID=? "
                    + "AND AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    new Object[]{clean, blank(objective), prep, userId, chapterId, guideId}, null);
            // The update is filtered by guide and active flag. A chapter of another guide, or one
            // that was deactivated, matches 0 rows and raises an error instead of being ignored.
            if (count != 1) throw new IllegalStateException("El capítulo cambió o ya no existe.");
            return chapterId;
        }

        final int id = DB.getSQLValueEx(null, "SELECT nextval('aj_ai_trainingchapter_seq')");
        // New chapters go after the last active one in steps of 10: chapters at 10 and 20 give 30,
        // and an empty guide gives 10. Inactive chapters are not counted, so the new SeqNo can
        // equal an inactive chapter's.
        final int seq = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(SeqNo),0)+10 FROM AJ_AI_TrainingChapter "
                + "WHERE AJ_AI_TrainingGuide_ID=? AND IsActive='Y'", guideId);
        DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingChapter(AJ_AI_TrainingChapter_ID,AD_Client_ID,AD_Org_ID,"
                + "CreatedBy,UpdatedBy,AJ_AI_TrainingGuide_ID,Value,Name,Objective,SeqNo,PreparationType) "
                + "VALUES(?,0,0,?,?,?, ?,?,?,?,?)",
                new Object[]{id, userId, userId, guideId, "CHAPTER_" + id, clean, blank(objective), seq, prep}, null);
        return id;
    }

    /**
     * Both the name and the greeting are required and trimmed. The WHERE clause repeats the DRAFT
     * check, so a guide published between requireDraft and this update matches 0 rows and raises.
     */
    public void saveGuide(int guideId, String name, String introduction, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        final int count = DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET Name=?,Introduction=?,Updated=now(),"
                + "UpdatedBy=? WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT' "
                + "AND IsActive='Y'", new Object[]{required(name, "El flujo necesita un nombre."),
                required(introduction, "Escribe el saludo inicial de Fawzi."), userId, guideId}, null);
        if (count != 1) throw new IllegalStateException("El borrador cambió o ya no existe.");
    }

    /**
     * Always inserts after the reference scene; a non-positive afterSceneId appends at the end of
     * the chapter.
     */
    public int insertScene(int guideId, int chapterId, int afterSceneId, TrainingSceneInput input, int userId) {
        return insertSceneRelative(guideId, chapterId, afterSceneId, false, input, userId);
    }

    /**
     * Adds a scene before or after referenceSceneId inside chapterId and returns the new id.
     * validate runs first and rewrites the enum fields of input in place, so the inserted values
     * are the checked ones. Position, insert, presentation fields and the guide's window or form
     * all share one transaction. relativeSequence locks the guide row, so concurrent inserts into
     * the same draft compute their positions one at a time.
     */
    public int insertSceneRelative(int guideId, int chapterId, int referenceSceneId, boolean before,
                                   TrainingSceneInput input, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        validate(input);
        final String txName = Trx.createTrxName("TrainingScene");
        final Trx tx = Trx.get(txName, true);
        try {
            final int seq = relativeSequence(guideId, chapterId, referenceSceneId, before, txName);
            final int id = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingstep_seq')");
            // AIHelp and PIAQuery both receive the trimmed piaQuery value; a tab id of 0 or less
            // is stored as NULL.
            DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingStep(AJ_AI_TrainingStep_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
                    + "UpdatedBy,AJ_AI_TrainingGuide_ID,AJ_AI_TrainingChapter_ID,Value,SeqNo,Instruction,AIHelp,"
                    + "PIAQuery,SuggestionSQL,AIInstruction,AD_Tab_ID,TargetName,TargetKind,TargetKey,ConditionType,"
                    + "ConditionExpression,SceneType,Enforcement,MascotPose) VALUES(?,0,0,?,?,?,?,? ,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?)",
                    new Object[]{id, userId, userId, guideId, chapterId, "SCENE_" + id, seq,
                            required(input.instruction, "Escribe lo que dirá Fawzi."),
                            blank(input.piaQuery), blank(input.piaQuery), blank(input.suggestionSql), blank(input.aiInstruction),
                            input.tabId > 0 ? input.tabId : null,
                            required(input.targetName, "No se pudo identificar el control."), input.targetKind,
                            input.targetKey, input.conditionType, blank(input.conditionExpression),
                            input.sceneType, input.enforcement, input.pose}, txName);
            // StepTitle and AdvanceMode are set by a second update of the same row, inside the
            // same transaction.
            savePresentation(id, input, txName);
            // Sets the guide's window or form only where it is still unset.
            updateSurface(guideId, input, userId, txName);
            tx.commit(true);
            return id;
        } catch (final Exception e) {
            tx.rollback();
            throw failure("No se pudo guardar la escena", e);
        } finally {
            tx.close();
        }
    }

    /**
     * Rewrites every editable column of a scene, including title and advance mode, but leaves its
     * chapter and SeqNo as they are. No transaction is used, so the scene update and updateSurface
     * are separate statements.
     */
    public void updateScene(int guideId, int sceneId, TrainingSceneInput input, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        validate(input);
        final int count = DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET StepTitle=?,AdvanceMode=?,Instruction=?,AIHelp=?,PIAQuery=?,SuggestionSQL=?,AIInstruction=?,AD_Tab_ID=?,TargetName=?,"
                + "TargetKind=?,TargetKey=?,ConditionType=?,ConditionExpression=?,SceneType=?,Enforcement=?,MascotPose=?,Updated=now(),"
                + "UpdatedBy=? WHERE AJ_AI_TrainingStep_ID=? AND AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                new Object[]{blank(input.title),input.advanceMode,input.instruction, blank(input.piaQuery), blank(input.piaQuery), blank(input.suggestionSql),
                        blank(input.aiInstruction), input.tabId > 0 ? input.tabId : null, input.targetName, input.targetKind, input.targetKey,
                        input.conditionType, blank(input.conditionExpression), input.sceneType, input.enforcement, input.pose,
                        userId, sceneId, guideId}, null);
        // A scene of another guide, or one already deleted, matches 0 rows and raises instead of
        // silently changing nothing.
        if (count != 1) throw new IllegalStateException("La escena cambió o ya no existe.");
        updateSurface(guideId, input, userId, null);
    }

    /**
     * Soft delete: the row stays in place with IsActive='N'. Deleting the same scene twice raises
     * on the second call, because the active filter matches nothing.
     */
    public void deleteScene(int guideId, int sceneId, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        final int count = DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET IsActive='N',Updated=now(),UpdatedBy=? "
                + "WHERE AJ_AI_TrainingStep_ID=? AND AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                new Object[]{userId, sceneId, guideId}, null);
        if (count != 1) throw new IllegalStateException("La escena ya no existe.");
    }

    /**
     * Makes the draft the published guide of its node. The scene count runs before the transaction
     * and covers active scenes in all chapters.
     */
    public void publish(int guideId, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        final int scenes = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_AI_TrainingStep "
                + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'", guideId);
        if (scenes == 0) throw new IllegalStateException("Agrega al menos una escena antes de publicar.");

        final String txName = Trx.createTrxName("PublishTraining");
        final Trx tx = Trx.get(txName, true);
        try {
            // Reads the node again inside the transaction with a DRAFT filter. A non-positive
            // result means the guide is no longer a draft or has no node.
            final int node = DB.getSQLValueEx(txName, "SELECT AJ_AI_TrainingCatalogNode_ID FROM AJ_AI_TrainingGuide "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT'", guideId);
            if (node <= 0) throw new IllegalStateException("El borrador no está asociado a la escuela.");
            // Retires the node's other published guides first, so after commit no other guide of
            // the node is still marked published.
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IsPublished='N',GuideStatus='RETIRED',Updated=now(),"
                    + "UpdatedBy=? WHERE AD_Client_ID=0 AND AJ_AI_TrainingCatalogNode_ID=? AND IsPublished='Y' "
                    + "AND AJ_AI_TrainingGuide_ID<>?", new Object[]{userId, node, guideId}, txName);
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IsPublished='Y',GuideStatus='PUBLISHED',Updated=now(),"
                    + "UpdatedBy=? WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT'",
                    new Object[]{userId, guideId}, txName);
            // This pointer is what loadForCatalogNode and createDraft read as the node's current
            // guide.
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingCatalogNode SET AJ_AI_TrainingGuide_ID=?,Updated=now(),"
                    + "UpdatedBy=? WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0",
                    new Object[]{guideId, userId, node}, txName);
            tx.commit(true);
        } catch (final Exception e) {
            tx.rollback();
            throw failure("No se pudo publicar el flujo", e);
        } finally {
            tx.close();
        }
    }

    /**
     * Retires any active guide, draft or published, without requireDraft. The node pointer is
     * cleared only when it still names this guide, so retiring an older version leaves the node's
     * current guide alone. An unknown id gives a node that is not positive, and the updates affect
     * no rows.
     */
    public void retire(int guideId, int userId) {
        requireEditor(userId);
        final String txName = Trx.createTrxName("RetireTraining");
        final Trx tx = Trx.get(txName, true);
        try {
            final int node = DB.getSQLValueEx(txName,
                    "SELECT COALESCE(AJ_AI_TrainingCatalogNode_ID,0) FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'", guideId);
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IsPublished='N',GuideStatus='RETIRED',Updated=now(),UpdatedBy=? "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'", new Object[]{userId, guideId}, txName);
            if (node > 0) DB.executeUpdateEx("UPDATE AJ_AI_TrainingCatalogNode SET AJ_AI_TrainingGuide_ID=NULL,Updated=now(),UpdatedBy=?"
                    + " WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0 AND AJ_AI_TrainingGuide_ID=?",
                    new Object[]{userId, node, guideId}, txName);
            tx.commit(true);
        } catch (final Exception e) {
            tx.rollback();
            throw failure("No se pudo retirar el flujo", e);
        } finally {
            tx.close();
        }
    }

    /**
     * Soft-deletes an unpublished draft together with its steps and chapters in one transaction.
     * The guide row is locked with FOR UPDATE, so concurrent updates of that row wait until this
     * transaction ends.
     */
    public void deleteDraft(int guideId, int userId) {
        requireEditor(userId);
        requireDraft(guideId);
        final String txName = Trx.createTrxName("DeleteTrainingDraft");
        final Trx tx = Trx.get(txName, true);
        try {
            final int node = DB.getSQLValueEx(txName,
                    "SELECT COALESCE(AJ_AI_TrainingCatalogNode_ID,0) FROM AJ_AI_TrainingGuide "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT' "
                    + "AND IsPublished='N' AND IsActive='Y' FOR UPDATE", guideId);
            if (node <= 0) throw new IllegalStateException("El borrador cambió o ya no está disponible.");

            // Children are deactivated before the guide, and all of these updates commit or roll
            // back together.
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET IsActive='N',Updated=now(),UpdatedBy=? "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    new Object[]{userId, guideId}, txName);
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingChapter SET IsActive='N',Updated=now(),UpdatedBy=? "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    new Object[]{userId, guideId}, txName);
            final int deleted = DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IsActive='N',"
                    + "GuideStatus='RETIRED',IsPublished='N',Updated=now(),UpdatedBy=? "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT' "
                    + "AND IsPublished='N' AND IsActive='Y'", new Object[]{userId, guideId}, txName);
            // The guide update checks the status again. Zero rows means the guide changed, and the
            // rollback also undoes the child updates.
            if (deleted != 1) throw new IllegalStateException("El borrador cambió o ya no está disponible.");
            // Clears the node pointer only when it names this draft.
            DB.executeUpdateEx("UPDATE AJ_AI_TrainingCatalogNode SET AJ_AI_TrainingGuide_ID=NULL,Updated=now(),"
                    + "UpdatedBy=? WHERE AJ_AI_TrainingCatalogNode_ID=? AND AD_Client_ID=0 AND "
                    + "AJ_AI_TrainingGuide_ID=?", new Object[]{userId, node, guideId}, txName);
            tx.commit(true);
        } catch (final Exception e) {
            tx.rollback();
            throw failure("No se pudo eliminar el borrador", e);
        } finally {
            tx.close();
        }
    }

    /**
     * One scene query runs per chapter. Rows are ordered by SeqNo and then by id, so chapters with
     * equal SeqNo keep a stable order.
     */
    private List<TrainingDraft.Chapter> loadChapters(int guideId) throws Exception {
        final List<TrainingDraft.Chapter> chapters = new ArrayList<>();
        try (PreparedStatement p = DB.prepareStatement("SELECT AJ_AI_TrainingChapter_ID,Value,Name,Objective,SeqNo,"
                + "PreparationType FROM AJ_AI_TrainingChapter WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 "
                + "AND IsActive='Y' ORDER BY SeqNo,AJ_AI_TrainingChapter_ID", null)) {
            p.setInt(1, guideId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    // Column 1 is read twice: once as the chapter id and once to load that
                    // chapter's scenes.
                    chapters.add(new TrainingDraft.Chapter(r.getInt(1), r.getString(2), r.getString(3),
                            r.getString(4), r.getInt(5), r.getString(6), loadScenes(r.getInt(1))));
                }
            }
        }
        return chapters;
    }

    /**
     * Reads a chapter's active scenes ordered by SeqNo and then id. A null tab id comes back as 0,
     * and title and advance mode are the last two columns.
     */
    private List<TrainingDraft.Scene> loadScenes(int chapterId) throws Exception {
        final List<TrainingDraft.Scene> scenes = new ArrayList<>();
        final String sql = "SELECT AJ_AI_TrainingStep_ID,SeqNo,Value,Instruction,PIAQuery,SuggestionSQL,AIInstruction,MascotPose,SceneType,"
                + "ConditionType,ConditionExpression,Enforcement,TargetKind,TargetKey,TargetName,COALESCE(AD_Tab_ID,0),StepTitle,AdvanceMode FROM AJ_AI_TrainingStep "
                + "WHERE AJ_AI_TrainingChapter_ID=? AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,AJ_AI_TrainingStep_ID";
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setInt(1, chapterId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) scenes.add(new TrainingDraft.Scene(r.getInt(1), r.getInt(2), r.getString(3),
                        r.getString(4), r.getString(5), r.getString(6), r.getString(7), r.getString(8), r.getString(9),
                        r.getString(10), r.getString(11), r.getString(12), r.getString(13), r.getString(14), r.getString(15), r.getInt(16),r.getString(17),
                        r.getString(18)));
            }
        }
        return scenes;
    }

    /**
     * Copies the active chapters of source into target, keeping Value, name, objective, SeqNo,
     * preparation type and SourceRecord_ID. Under each new chapter it copies that chapter's active
     * steps with fresh ids and the same SeqNo values. It runs in the caller's transaction and
     * wraps any failure, so createDraft rolls everything back.
     */
    private void copyChaptersAndScenes(int source, int target, int user, String txName) {
        try (PreparedStatement p = DB.prepareStatement("SELECT AJ_AI_TrainingChapter_ID,Value,Name,Objective,SeqNo,"
                + "PreparationType,SourceRecord_ID FROM AJ_AI_TrainingChapter WHERE AJ_AI_TrainingGuide_ID=? "
                + "AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo", txName)) {
            p.setInt(1, source);
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    final int oldChapter = r.getInt(1);
                    // Each chapter needs its new id before its steps can point to it, so chapters
                    // are inserted one at a time.
                    final int chapter = DB.getSQLValueEx(txName, "SELECT nextval('aj_ai_trainingchapter_seq')");
                    DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingChapter(AJ_AI_TrainingChapter_ID,AD_Client_ID,AD_Org_ID,"
                            + "CreatedBy,UpdatedBy,AJ_AI_TrainingGuide_ID,Value,Name,Objective,SeqNo,PreparationType,"
                            + "SourceRecord_ID) VALUES(?,0,0,?,?,?,?,?,?,?,?,?)", new Object[]{chapter, user, user,
                            target, r.getString(2), r.getString(3), r.getString(4), r.getInt(5),
                            r.getString(6), r.getObject(7)}, txName);
                    // nextval is evaluated once per selected row, so each copied step gets its own
                    // id. SeqNo values are kept, so the guide-wide order matches the source.
                    DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingStep(AJ_AI_TrainingStep_ID,AD_Client_ID,AD_Org_ID,"
                            + "CreatedBy,UpdatedBy,AJ_AI_TrainingGuide_ID,AJ_AI_TrainingChapter_ID,Value,SeqNo,"
                            + "Instruction,AIHelp,PIAQuery,SuggestionSQL,AIInstruction,AD_Tab_ID,TargetName,TargetKind,TargetKey,"
                            + "ConditionType,ConditionExpression,SceneType,Enforcement,MascotPose,StepTitle,AdvanceMode) "
                            + "SELECT nextval('aj_ai_trainingstep_seq'),0,0,?,?,?, ?,Value,SeqNo,Instruction,"
                            + "AIHelp,PIAQuery,SuggestionSQL,AIInstruction,AD_Tab_ID,TargetName, TargetKind,"
                            + "TargetKey,ConditionType,ConditionExpression,SceneType,Enforcement,MascotPose,StepTitle,AdvanceMode FROM "
                            + "AJ_AI_TrainingStep WHERE AJ_AI_TrainingChapter_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                            new Object[]{user, user, target, chapter, oldChapter}, txName);
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("No se pudo copiar la versión publicada", e);
        }
    }

    /**
     * Returns the SeqNo for a new scene placed next to the reference scene, or at the chapter's
     * start or end when there is none. It locks the draft, checks that the chapter belongs to it,
     * finds the anchor's neighbours and takes the midpoint of the gap. SeqNo is one space for the
     * whole guide, so a neighbour may belong to another chapter. Example: with scenes at 10, 20
     * and 30, inserting after 20 gives 25 and inserting before 20 gives 15.
     */
    private int relativeSequence(int guideId, int chapterId, int referenceSceneId, boolean before, String txName) {
        final int locked = DB.getSQLValueEx(txName, "SELECT AJ_AI_TrainingGuide_ID FROM AJ_AI_TrainingGuide "
                + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y' "
                + "AND GuideStatus='DRAFT' FOR UPDATE", guideId);
        // The FOR UPDATE lock lasts until the caller commits or rolls back.
        if (locked != guideId) throw new IllegalStateException("El flujo ya no es un borrador activo.");
        if (DB.getSQLValueEx(txName, "SELECT COUNT(*) FROM AJ_AI_TrainingChapter "
                + "WHERE AJ_AI_TrainingChapter_ID=? AND AJ_AI_TrainingGuide_ID=? "
                + "AND AD_Client_ID=0 AND IsActive='Y'", chapterId, guideId) != 1) {
            throw new IllegalArgumentException("El capítulo no pertenece al borrador.");
        }

        // A reference scene must be active and in this chapter; a non-positive referenceSceneId
        // means there is no reference.
        int current = referenceSceneId <= 0 ? 0 : DB.getSQLValueEx(txName, "SELECT SeqNo FROM "
                + "AJ_AI_TrainingStep WHERE AJ_AI_TrainingStep_ID=? AND AJ_AI_TrainingChapter_ID=? AND "
                + "AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'", referenceSceneId,
                chapterId, guideId);
        if (referenceSceneId > 0 && current <= 0)
            throw new IllegalArgumentException("La escena de referencia ya no está disponible en este capítulo.");

        int previous;
        int next;
        // These anchor queries have no IsActive filter, so deactivated steps count as well. A
        // chapter with no steps leaves current at 0.
        if (current <= 0) {
            // Without a reference scene, anchor on the first or last scene of the chapter
            current = DB.getSQLValueEx(txName, before
                            ? "SELECT COALESCE(MIN(SeqNo),0) FROM AJ_AI_TrainingStep WHERE AJ_AI_TrainingGuide_ID=? AND AJ_AI_TrainingChapter_ID=?"
                            : "SELECT COALESCE(MAX(SeqNo),0) FROM AJ_AI_TrainingStep WHERE AJ_AI_TrainingGuide_ID=? AND AJ_AI_TrainingChapter_ID=?",
                    guideId, chapterId);
        }

        // Neighbour lookups span the whole guide, inactive steps included. The anchor replaces
        // next when inserting before and previous when inserting after.
        if (current > 0) {
            previous = DB.getSQLValueEx(txName, "SELECT COALESCE(MAX(SeqNo),0) FROM AJ_AI_TrainingStep "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND SeqNo<?", guideId, current);
            next = DB.getSQLValueEx(txName, "SELECT COALESCE(MIN(SeqNo),0) FROM AJ_AI_TrainingStep "
                    + "WHERE AJ_AI_TrainingGuide_ID=? AND SeqNo>?", guideId, current);
            if (before) next = current; else previous = current;
        } else {
            // For a chapter with no steps, the neighbours are the last step of any earlier chapter
            // and the first step of any later chapter, with chapters compared by their SeqNo.
            previous = DB.getSQLValueEx(txName, "SELECT COALESCE(MAX(s.SeqNo),0) FROM AJ_AI_TrainingStep s "
                    + "JOIN AJ_AI_TrainingChapter c ON c.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
                    + "JOIN AJ_AI_TrainingChapter here ON here.AJ_AI_TrainingChapter_ID=? "
                    + "WHERE s.AJ_AI_TrainingGuide_ID=? AND c.SeqNo<here.SeqNo", chapterId, guideId);
            next = DB.getSQLValueEx(txName, "SELECT COALESCE(MIN(s.SeqNo),0) FROM AJ_AI_TrainingStep s "
                    + "JOIN AJ_AI_TrainingChapter c ON c.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
                    + "JOIN AJ_AI_TrainingChapter here ON here.AJ_AI_TrainingChapter_ID=? "
                    + "WHERE s.AJ_AI_TrainingGuide_ID=? AND c.SeqNo>here.SeqNo", chapterId, guideId);
        }

        // Nothing on either side gives 10; only a later step at 20 gives 10; only an earlier step
        // at 40 gives 50.
        if (previous <= 0 && next <= 0) return 10;
        // A next value of 1 leaves no positive integer below it, so that case falls through to
        // renumbering.
        if (previous <= 0 && next > 1) return next / 2;
        if (next <= 0) return previous + 10;
        // Uses the integer midpoint: previous 20 and next 23 give 21. Adjacent values such as 24
        // and 25 leave no integer between them, so the guide is renumbered.
        if (next - previous > 1) return previous + ((next - previous) / 2);
        // After renumbering, all steps are 10 apart, so the anchor is read again and the new scene
        // goes 5 away from it.
        normalizeSequences(guideId, txName);
        int updatedReference;
        if (referenceSceneId > 0) {
            updatedReference = DB.getSQLValueEx(txName,
                    "SELECT SeqNo FROM AJ_AI_TrainingStep WHERE AJ_AI_TrainingStep_ID=?",
                    referenceSceneId);
        } else {
            updatedReference = DB.getSQLValueEx(txName, before
                            ? "SELECT COALESCE(MIN(SeqNo),0) FROM AJ_AI_TrainingStep WHERE AJ_AI_TrainingGuide_ID=? AND AJ_AI_TrainingChapter_ID=?"
                            : "SELECT COALESCE(MAX(SeqNo),0) FROM AJ_AI_TrainingStep WHERE AJ_AI_TrainingGuide_ID=? AND AJ_AI_TrainingChapter_ID=?",
                    guideId, chapterId);
        }
        // A zero anchor here means the chapter still has no steps. The recursive call then uses
        // the neighbouring chapters, which are now 10 apart or absent, so it returns without
        // renumbering again.
        if (updatedReference <= 0) return relativeSequence(guideId, chapterId, referenceSceneId, before, txName);
        // Example: after renumbering, the anchor is at 30 with neighbours at 20 and 40, so before
        // gives 25 and after gives 35.
        return before ? updatedReference - 5 : updatedReference + 5;
    }

    /**
     * Renumbers every step of the guide, active or not, to 10, 20, 30 and so on, ordered by
     * chapter SeqNo, then step SeqNo, then id. The first update lifts all values above the highest
     * number the second update can assign (COUNT*10), so during renumbering no step takes another
     * step's old value. Example: 3 steps with MAX 25 give an offset of 25+30+10=65.
     */
    private void normalizeSequences(int guideId, String txName) {
        final long offset = DB.getSQLValueEx(txName, "SELECT COALESCE(MAX(SeqNo),0)+COUNT(*)*10 FROM "
                + "AJ_AI_TrainingStep WHERE AJ_AI_TrainingGuide_ID=?", guideId) + 10L;
        DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET SeqNo=SeqNo+? WHERE AJ_AI_TrainingGuide_ID=?",
                new Object[]{BigDecimal.valueOf(offset), guideId}, txName);
        DB.executeUpdateEx("WITH ordered AS (SELECT s.AJ_AI_TrainingStep_ID,"
                + "row_number() OVER(ORDER BY c.SeqNo,s.SeqNo,s.AJ_AI_TrainingStep_ID)*10 AS new_seq "
                + "FROM AJ_AI_TrainingStep s JOIN AJ_AI_TrainingChapter c "
                + "ON c.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
                + "WHERE s.AJ_AI_TrainingGuide_ID=?) UPDATE AJ_AI_TrainingStep s "
                + "SET SeqNo=o.new_seq FROM ordered o "
                + "WHERE s.AJ_AI_TrainingStep_ID=o.AJ_AI_TrainingStep_ID",
                new Object[]{guideId}, txName);
    }

    /**
     * Only positive window or form ids are written, and COALESCE keeps a value already set, so the
     * first scene that names a window or form fixes it for the guide. The DRAFT filter turns this
     * into a no-op for any other status.
     */
    private void updateSurface(int guideId, TrainingSceneInput input, int user, String txName) {
        if (input.windowId > 0) DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET AD_Window_ID=COALESCE(AD_Window_ID,?),Updated=now(),"
                + "UpdatedBy=? WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT'",
                new Object[]{input.windowId, user, guideId}, txName);
        if (input.formId > 0) DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET AD_Form_ID=COALESCE(AD_Form_ID,?),Updated=now(),"
                + "UpdatedBy=? WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND GuideStatus='DRAFT'",
                new Object[]{input.formId, user, guideId}, txName);
    }

    /**
     * Checks a scene input and normalizes it in place. Rule fields are checked only for non-null
     * input, and null input then fails with its own message. Each enum field must equal one of the
     * listed values exactly, with case counting. A null value fails, except advanceMode, which
     * defaults to AUTO and is written back into input.
     */
    private void validate(TrainingSceneInput input) {
        if (input != null) validateRuleFields(input);
        if (input == null) throw new IllegalArgumentException("Faltan los datos de la escena.");
        // Only checks that the values are present here.
        required(input.instruction, "Escribe lo que dirá Fawzi.");
        required(input.targetKey, "Selecciona un control reconocible del ERP.");
        input.pose = oneOf(input.pose, "pointing_right", "thinking", "pointing_left", "celebrating",
                "taking_notes", "thumbs_up");
        input.sceneType = oneOf(input.sceneType, "REQUIRED", "OPTIONAL", "CONDITIONAL");
        input.enforcement = oneOf(input.enforcement, "ADVICE", "REQUIRE");
        input.advanceMode = oneOf(input.advanceMode == null ? "AUTO" : input.advanceMode,"AUTO", "CLICK", "CONFIRM", "VALUE_CONFIRM");
        TrainingSuggestions.validate(input.suggestionSql);
        input.targetKind = oneOf(input.targetKind, "FIELD", "TOOLBAR", "FORM_CONTROL", "TAB",
                "ACTION");
        input.conditionType = oneOf(input.conditionType, "NEW", "VALUE", "DEFINED", "POSITIVE",
                "NEGATIVE", "BALANCED", "SALES_PRICELIST", "HEADER_SAVED", "LINE_SAVED", "COMPLETE", "DOCUMENT_COMPLETED");
    }

    /**
     * For each rule decoded from conditionExpression, maps the field to a column and an optional
     * set of table names. That column must exist, and be active, on the table of the scene's tab.
     * The method is static and package-private, so it can run without a repository instance.
     */
    static void validateRuleFields(TrainingSceneInput input) {
        final TrainingValidations rules = TrainingValidations.decode(input.conditionExpression);
        rules.encode();
        for (TrainingValidations.Rule rule : rules.rules) {
            String column = rule.field;
            // Known derived fields map to the key column that holds them. M_PriceList.Name is
            // checked as column M_PriceList_ID on the tab's table, whatever that table is.
            // GL_Journal.Balanced is checked as GL_Journal_ID, and only when the tab's table is
            // GL_Journal or GL_JournalLine.
            String table = null; switch (rule.field) {
                case "M_PriceList.Name":
                case "M_PriceList.IsSOPriceList":
                case "C_Currency.ISO_Code": column = "M_PriceList_ID"; break;
                case "C_DocTypeTarget.Name":
                case "C_DocTypeTarget.DocBaseType":
                case "C_DocTypeTarget.DocSubTypeSO": column = "C_DocTypeTarget_ID"; break;
                case "C_DocType.Name":
                case "C_DocType.DocBaseType": column = "C_DocType_ID"; break;
                case "C_Invoice.AdvanceCompleted": column = "C_Invoice_ID"; table = "C_Invoice"; break;
                case "C_PaySelection.VendorLinesSaved":
                case "C_PaySelection.VendorPaymentCompleted": column = "C_PaySelection_ID"; table = "C_PaySelection"; break;
                case "C_BankStatement.HeaderPersisted":
                case "C_BankStatement.LinePersisted":
                case "C_BankStatement.Balanced":
                case "C_BankStatement.Completed": column = "C_BankStatement_ID"; table = "C_BankStatement|C_BankStatementLine"; break;
                case "GL_Journal.HeaderPersisted":
                case "GL_Journal.DetailPersisted":
                case "GL_Journal.AccountsResolved":
                case "GL_Journal.DebitCreditValid":
                case "GL_Journal.Balanced":
                case "GL_Journal.Completed":
                    column = "GL_Journal_ID"; table = "GL_Journal|GL_JournalLine"; break;
                case "GL_Journal.ImportedIdentity": column = "GL_Journal_ID"; table = "GL_Journal"; break;
                case "I_GLJournal.RowPersisted":
                case "I_GLJournal.Imported":
                case "I_GLJournal.JournalResolved":
                case "I_GLJournal.JournalBalanced":
                case "I_GLJournal.JournalCompleted":
                case "I_GLJournal.GL_Journal_ID":
                    column = "I_GLJournal_ID"; table = "I_GLJournal"; break;
                // Any other dotted field is split at the first dot into table and column; for
                // example, C_Order.DateOrdered gives table C_Order and column DateOrdered. A field
                // without a dot keeps table null and matches its column on whatever table the tab
                // shows.
                default: if (column.contains(".")) { table = column.substring(0, column.indexOf('.')); column = column.substring(column.indexOf('.') + 1); } break;
            }
            // table is bound twice: once for the NULL test, cast to varchar so a NULL parameter
            // has a type, and once split on '|' into the list of allowed table names.
            final int count = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Column c JOIN AD_Tab t ON t.AD_Table_ID=c.AD_Table_ID JOIN AD_Table a ON a.AD_Table_ID=c.AD_Table_ID WHERE t.AD_Tab_ID=? AND t.IsActive='Y' AND c.ColumnName=? AND c.IsActive='Y' AND (CAST(? AS varchar) IS NULL OR a.TableName=ANY(string_to_array(?, '|')))", input.tabId, column,table,table);
            if (count == 0) throw new IllegalArgumentException("Campo no válido para esta escena: " + rule.field);
        }
    }
    /**
     * Sets the title (blank becomes NULL) and the advance mode on a step that is already inserted,
     * using the caller's transaction.
     */
    private void savePresentation(int scene, TrainingSceneInput input, String trx) {
        DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET StepTitle=?,AdvanceMode=? WHERE AJ_AI_TrainingStep_ID=?",
                new Object[]{blank(input.title), input.advanceMode, scene}, trx);
    }
    /**
     * Throws instead of returning a flag, so callers stop as soon as the check fails.
     */
    private void requireEditor(int userId) {
        if (!isEditor(userId)) throw new SecurityException("Solo un usuario System puede diseñar entrenamientos.");
    }

    /**
     * Runs outside any transaction, so it is only a precheck; methods that need to be exact repeat
     * the status test in their own SQL.
     */
    private void requireDraft(int guideId) {
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=? "
                        + "AND AD_Client_ID=0 AND GuideStatus='DRAFT' AND IsActive='Y'", guideId) != 1) {
            throw new IllegalStateException("Crea una revisión borrador antes de modificar el flujo.");
        }
    }

    /**
     * RuntimeExceptions, such as the validation and state errors above, pass through unchanged so
     * their messages reach the caller; checked exceptions are wrapped with the given message.
     */
    private static RuntimeException failure(String message, Exception cause) {
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(message, cause);
    }

    /**
     * Whitespace-only input counts as missing; the value returned is trimmed.
     */
    private static String required(String value, String message) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(message);
        return value.trim();
    }

    /**
     * Trims the value and turns null, empty or whitespace-only input into null, so the column
     * stores NULL.
     */
    private static String blank(String value) { return value == null || value.trim().isEmpty() ? null : value.trim(); }

    /**
     * Returns value itself when it equals one of the allowed options. Null never matches and is
     * rejected, with the message showing "null".
     */
    private static String oneOf(String value, String... allowed) {
        for (final String option : allowed) if (option.equals(value)) return value;
        throw new IllegalArgumentException("Valor no permitido: " + value);
    }
}
