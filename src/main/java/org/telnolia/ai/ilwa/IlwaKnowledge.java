/*
 * Finds step-level advice in published training guides for the screen a user is on, after checking
 * the user's role and read access to the window, form, tab and column. Each candidate guide
 * carries a stored hash, which is compared with a SHA-256 recomputed from the guide, its steps and
 * its chapters. A guide whose hash does not match yields nothing. load returns the first step of
 * the first guide that passes, and supportsSurface only reports whether such a guide exists.
 * Database failures are logged without their messages and treated as having no result.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Read-only access to curated Ilwa training knowledge. */
public final class IlwaKnowledge {
    /**
     * In load the cap counts step rows rather than guides, so a few guides with many matching
     * steps can use up all 25 rows.
     */
    private static final int MAX_KNOWLEDGE_CANDIDATES = 25;

    private static final CLogger LOG = CLogger.getCLogger(IlwaKnowledge.class);

    private IlwaKnowledge() {
    }

    /**
     * Holds the step's IlwaInstruction, the step's IlwaActionKey and, as sourceTitle, the guide's
     * Name.
     */
    public static final class Advice {
        public final String instruction, actionKey, sourceTitle;

        public Advice(String i, String a, String s) {
            instruction = i;
            actionKey = a;
            sourceTitle = s;
        }
    }

    /**
     * A guide ID of 0 means no guide is pinned, so only the newest version of each guide Value is
     * searched.
     */
    public static Advice load(Properties ctx, int windowId, int formId, int tabId, String target) {
        return load(ctx, windowId, formId, tabId, target, 0);
    }

    /**
     * A non-zero trainingGuideId limits the search to that guide and also turns off the
     * newest-version filter, so an older version can be requested explicitly.
     */
    public static Advice load(Properties ctx, int windowId, int formId, int tabId,
                              String target, int trainingGuideId) {
        // These checks return null before any database or permission access.
        if (ctx == null || target == null || target.trim().isEmpty()) return null;
        if (!authorizedSurface(ctx, windowId, formId, tabId, target)) return null;
        // The newest-version filter drops a guide when another qualifying guide with the same
        // Value has a higher VersionNo, or the same VersionNo and a higher ID. A target of
        // 'pos-field-product' also matches steps keyed POS_LINE_ADDED. A tabId of 0 matches steps
        // that have no tab.
        String sql = "SELECT g.AJ_AI_TrainingGuide_ID,g.Name,g.IlwaSourceHash,"
            + "s.IlwaInstruction,s.IlwaActionKey FROM AJ_AI_TrainingGuide g "
            + "JOIN AJ_AI_TrainingStep s ON s.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID "
            + "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y' AND g.IlwaReady='Y' "
            + "AND (?<>0 OR NOT EXISTS (SELECT 1 FROM AJ_AI_TrainingGuide newer WHERE "
            + "newer.AD_Client_ID=0 AND newer.IsActive='Y' AND newer.IsPublished='Y' "
            + "AND newer.IlwaReady='Y' AND newer.Value=g.Value AND (newer.VersionNo>g.VersionNo "
            + "OR (newer.VersionNo=g.VersionNo AND newer.AJ_AI_TrainingGuide_ID>g.AJ_AI_TrainingGuide_ID)))) AND "
            + stepWindowSql() + "=? AND " + stepFormSql() + "=? AND s.IsActive='Y' "
            + "AND COALESCE(s.AD_Tab_ID,0)=? AND (s.TargetKey=? OR (?='pos-field-product' "
            + "AND s.TargetKey='POS_LINE_ADDED')) AND COALESCE(s.IlwaInstruction,'')<>'' "
            + "AND (?=0 OR g.AJ_AI_TrainingGuide_ID=?) "
            + "ORDER BY g.VersionNo DESC,g.AJ_AI_TrainingGuide_ID DESC,s.SeqNo,s.AJ_AI_TrainingStep_ID "
            + "FETCH FIRST " + MAX_KNOWLEDGE_CANDIDATES + " ROWS ONLY";
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            // The parameters follow the placeholders in order: the guide ID for the version
            // filter, then window, form and tab, then the target twice, then the guide ID twice.
            // Each query is limited to 3 seconds.
            p.setQueryTimeout(3); p.setInt(1, trainingGuideId);
            p.setInt(2, windowId); p.setInt(3, formId); p.setInt(4, tabId);
            p.setString(5, target); p.setString(6, target); p.setInt(7, trainingGuideId);
            p.setInt(8, trainingGuideId);
            try (ResultSet r = p.executeQuery()) {
                // Rows arrive grouped by guide, so each guide is hashed once, and -1 never equals
                // a real ID. For rows from guides 12, 12 and 9, where 12 fails, both rows of 12
                // are skipped and 9 is hashed.
                int checkedGuide = -1; boolean valid = false;
                while (r.next()) {
                    int id = r.getInt(1);
                    if (id != checkedGuide) {
                        String computed = sourceHash(id);
                        // A null hash ends the whole lookup instead of moving on to the next
                        // guide.
                        if (computed == null) return null;
                        checkedGuide = id;
                        valid = isSourceHashValid(r.getString(3), computed);
                    }
                    // The step with the lowest SeqNo, then the lowest step ID, of the first valid
                    // guide is returned.
                    if (valid)
                        return new Advice(r.getString(4), r.getString(5), r.getString(2));
                }
            }
        } catch (Exception ex) { logFailure("cargar orientación", ex); }
        return null;
    }

    /** Checks whether a published guide with a valid source hash covers the given window or form. */
    public static boolean supportsSurface(int windowId, int formId) {
        return supportsSurface(Env.getCtx(), windowId, formId);
    }

    /**
     * Negative IDs are rejected and zero means the surface is absent. Unlike load, this method
     * checks no tab or column and always applies the newest-version filter.
     */
    public static boolean supportsSurface(Properties ctx, int windowId, int formId) {
        if (windowId < 0 || formId < 0) return false;
        try {
            AssistantSecurity.requireRole(ctx);
            if (windowId > 0) AssistantSecurity.requireWindowRead(ctx, windowId);
            if (formId > 0) AssistantSecurity.requireFormRead(ctx, formId);
        } catch (SecurityException denied) { return false; }
        // The EXISTS clause keeps only guides with at least one active step that has a non-empty
        // IlwaInstruction and resolves to both the given window and the given form.
        String sql = "SELECT g.AJ_AI_TrainingGuide_ID,g.IlwaSourceHash FROM AJ_AI_TrainingGuide g "
            + "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y' "
            + "AND g.IlwaReady='Y' AND NOT EXISTS (SELECT 1 FROM AJ_AI_TrainingGuide newer "
            + "WHERE newer.AD_Client_ID=0 AND newer.IsActive='Y' AND newer.IsPublished='Y' "
            + "AND newer.IlwaReady='Y' AND newer.Value=g.Value AND (newer.VersionNo>g.VersionNo "
            + "OR (newer.VersionNo=g.VersionNo AND newer.AJ_AI_TrainingGuide_ID>g.AJ_AI_TrainingGuide_ID))) "
            + "AND EXISTS (SELECT 1 FROM AJ_AI_TrainingStep s "
            + "WHERE s.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID AND s.IsActive='Y' "
            + "AND COALESCE(s.IlwaInstruction,'')<>'' AND " + stepWindowSql() + "=? "
            + "AND " + stepFormSql() + "=?) "
            + "ORDER BY g.VersionNo DESC,g.AJ_AI_TrainingGuide_ID DESC FETCH FIRST " + MAX_KNOWLEDGE_CANDIDATES + " ROWS ONLY";
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setQueryTimeout(3); p.setInt(1,windowId); p.setInt(2,formId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    String computed = sourceHash(r.getInt(1));
                    if (computed == null) return false;
                    if (isSourceHashValid(r.getString(2), computed)) return true;
                }
                return false;
            }
        } catch (Exception ex) { logFailure("comprobar superficie", ex); return false; }
    }

    /**
     * The tab must be active and, when windowId is non-zero, must belong to that window. When
     * windowId, formId and tabId are all 0, only the role check applies.
     */
    private static boolean authorizedSurface(Properties ctx, int windowId, int formId,
                                             int tabId, String target) {
        try {
            AssistantSecurity.requireRole(ctx);
            if (windowId > 0) AssistantSecurity.requireWindowRead(ctx, windowId);
            if (formId > 0) AssistantSecurity.requireFormRead(ctx, formId);
            if (tabId > 0) {
                int tableId = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM AD_Tab "
                    + "WHERE AD_Tab_ID=? AND IsActive='Y' AND (?=0 OR AD_Window_ID=?)",
                    tabId, windowId, windowId);
                // A non-positive value means the tab could not be resolved under these conditions,
                // so access is refused.
                if (tableId <= 0) return false;
                AssistantSecurity.requireTableRead(ctx, tableId);
                // The column check runs only when the target names an active column of the tab's
                // table. Any other target is allowed without it.
                int columnId = DB.getSQLValueEx(null, "SELECT AD_Column_ID FROM AD_Column "
                    + "WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'", tableId, target);
                if (columnId > 0) AssistantSecurity.requireColumnRead(ctx, tableId, columnId);
            }
        } catch (SecurityException denied) { return false; }
        // A tab without a window or form is not an authorized surface.
        return windowId > 0 || formId > 0 || tabId == 0;
    }

    /**
     * Both values must be exactly 64 lowercase hexadecimal characters, so an uppercase stored hash
     * fails even when the digest matches.
     */
    static boolean isSourceHashValid(String stored, String computed) {
        return isSha256(stored) && isSha256(computed) && stored.equals(computed);
    }

    private static boolean isSha256(String value) {
        if (value == null || value.length() != 64) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    /**
     * The window is taken from the step's active tab first. If there is none, it comes from the
     * latest preceding required menu step, then from the guide's window, then 0. The fragment
     * depends on the aliases s and g in the enclosing query.
     */
    public static String stepWindowSql() {
        return "COALESCE((SELECT t.AD_Window_ID FROM AD_Tab t "
            + "WHERE t.AD_Tab_ID=s.AD_Tab_ID AND t.IsActive='Y'),"
            + navigationSurfaceSql(false) + ",g.AD_Window_ID,0)";
    }

    /**
     * Steps that have a tab always resolve to form 0, so they match only when formId is 0.
     */
    public static String stepFormSql() {
        return "CASE WHEN COALESCE(s.AD_Tab_ID,0)>0 THEN 0 ELSE COALESCE("
            + navigationSurfaceSql(true) + ",g.AD_Form_ID,0) END";
    }

    /** Window or form of the latest required menu-navigation step before the step in the same chapter. */
    private static String navigationSurfaceSql(boolean form) {
        // A navigation step is linked to a menu by a TargetKey such as '@Menu:123', which matches
        // AD_Menu_ID 123. If that menu lacks the requested column, the inner COALESCE yields 0
        // rather than null. The caller's COALESCE then stops at 0 and never falls back to the
        // guide's own window or form.
        return "(SELECT COALESCE(m." + (form ? "AD_Form_ID" : "AD_Window_ID") + ",0) "
            + "FROM AJ_AI_TrainingStep nav JOIN AD_Menu m "
            + "ON nav.TargetKey='@Menu:'||m.AD_Menu_ID::text "
            + "WHERE nav.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID "
            + "AND nav.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
            + "AND nav.IsActive='Y' AND nav.Enforcement='REQUIRE' AND nav.SeqNo<s.SeqNo "
            + "AND m.IsActive='Y' AND m.Action IN ('W','X') "
            + "ORDER BY nav.SeqNo DESC,nav.AJ_AI_TrainingStep_ID DESC FETCH FIRST 1 ROW ONLY)";
    }

    /** SHA-256 fingerprint of the guide, its steps and its chapters. */
    public static String sourceHash(int guideId) {
        return sourceHash(guideId, null);
    }

    /** Same fingerprint, read within the given transaction. */
    public static String sourceHash(int guideId, String trxName) {
        // Fields are concatenated in order: 8 for the guide, 13 for each step and 6 for each
        // chapter. Each field ends with a unit separator.
        if (guideId <= 0) return null;
        StringBuilder source = new StringBuilder();
        try (PreparedStatement p = DB.prepareStatement("SELECT Value,Name,"
            + "COALESCE(IlwaObjective,''),COALESCE(AD_Window_ID,0),COALESCE(AD_Form_ID,0),"
            + "VersionNo,IsActive,IsPublished FROM AJ_AI_TrainingGuide "
            + "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0", trxName)) {
            p.setQueryTimeout(3); p.setInt(1, guideId);
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) return null;
                // A missing guide, or one whose AD_Client_ID is not 0, gives null.
                for (int i = 1; i <= 8; i++) part(source, r.getString(i));
            }
        } catch (Exception ex) { logFailure("leer metadatos de fuente", ex); return null; }
        // Steps are read without an IsActive filter, and IsActive is itself hashed. Toggling a
        // step therefore changes the fingerprint.
        try (PreparedStatement p = DB.prepareStatement("SELECT Value,COALESCE(TargetKey,''),"
            + "COALESCE(Instruction,''),COALESCE(IlwaInstruction,''),"
            + "COALESCE(IlwaSuggestionKey,''),COALESCE(IlwaActionKey,''),"
            + "COALESCE(AD_Tab_ID,0),SeqNo,COALESCE(ConditionType,''),"
            + "COALESCE(ConditionExpression,''),COALESCE(SuggestionSQL,''),"
            + "COALESCE(AdvanceMode,''),IsActive FROM AJ_AI_TrainingStep "
            + "WHERE AJ_AI_TrainingGuide_ID=? ORDER BY SeqNo,AJ_AI_TrainingStep_ID", trxName)) {
            p.setQueryTimeout(3); p.setInt(1, guideId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next())
                    for (int i = 1; i <= 13; i++) part(source, r.getString(i));
            }
        } catch (Exception ex) { logFailure("leer pasos de fuente", ex); return null; }
        try (PreparedStatement p = DB.prepareStatement("SELECT Value,Name,"
            + "COALESCE(Objective,''),SeqNo,PreparationType,IsActive FROM AJ_AI_TrainingChapter "
            + "WHERE AJ_AI_TrainingGuide_ID=? ORDER BY SeqNo,AJ_AI_TrainingChapter_ID", trxName)) {
            p.setQueryTimeout(3); p.setInt(1, guideId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next())
                    for (int i = 1; i <= 6; i++) part(source, r.getString(i));
            }
        } catch (Exception ex) { logFailure("leer capítulos de fuente", ex); return null; }
        try {
            // Each byte is masked to the range 0–255 and printed as two hex digits, so byte -1
            // becomes "ff". The 32 bytes give the 64 lowercase characters that isSha256 expects.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder(64);
            for (byte b : digest) hash.append(String.format("%02x", b & 0xFF));
            return hash.toString();
        } catch (Exception ex) { throw new IllegalStateException("SHA-256 no disponible", ex); }
    }

    private static void logFailure(String operation, Exception ex) {
        // Only the operation, the exception class and, for SQL errors, the SQLState are logged.
        // The exception message and stack trace are left out.
        String state = ex instanceof SQLException
            ? "; SQLState=" + ((SQLException) ex).getSQLState() : "";
        LOG.log(Level.WARNING, "IlwaKnowledge no pudo " + operation
            + "; tipo de error: " + ex.getClass().getName() + state);
    }

    private static void part(StringBuilder source, String value) {
        // The separator keeps adjacent values apart, so "ab","c" hashes differently from "a","bc".
        // Null and empty values are written the same way.
        source.append(value == null ? "" : value).append('\u001F');
    }
}
