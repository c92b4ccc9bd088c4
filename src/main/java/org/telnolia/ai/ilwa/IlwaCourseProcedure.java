/*
 * Loads the newest published, Ilwa-ready training guide for a window and turns its active steps
 * into an immutable Procedure, checking window, table and column read rights on the way.
 * routingCatalog lists one course per key and window for routing. current finds the newest key for
 * a window and hands it to load, which checks the stored source hash, reads the rows through
 * readSteps and maps each step to an Operation with bind. A Procedure keeps the session's
 * authorization stamp, so requireCurrent can later reload it and reject it if the session, guide
 * or hash changed.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

/** Security-filtered procedure snapshot of a published Ilwa training course. */
public final class IlwaCourseProcedure {
    /**
     * Kind of action a step permits, assigned by bind; everything outside C_Order and C_OrderLine
     * edits ends up as REVIEW.
     */
    public enum Operation { NEW_HEADER, EDIT_HEADER, NEW_LINE, EDIT_LINE, SAVE_HEADER, SAVE_LINE,
        PROCESS_DOCUMENT, REVIEW, NAVIGATE }

    public static final class Step {
        public final int id;
        public final int tabId;
        public final int tableId;
        public final int columnId;
        public final int processId;
        public final String target;
        public final String title;
        public final String instruction;
        public final String operationalInstruction;
        public final String condition;
        public final String conditionExpression;
        public final String callout;
        public final Operation operation;

        private Step(ResultSet rs) throws SQLException {
            id = rs.getInt("AJ_AI_TrainingStep_ID");
            tabId = rs.getInt("AD_Tab_ID");
            tableId = rs.getInt("AD_Table_ID");
            columnId = rs.getInt("AD_Column_ID");
            processId = rs.getInt("AD_Process_ID");
            target = rs.getString("TargetKey");
            title = rs.getString("StepTitle");
            instruction = rs.getString("Instruction");
            operationalInstruction = rs.getString("IlwaInstruction");
            condition = rs.getString("ConditionType");
            conditionExpression = rs.getString("ConditionExpression");
            callout = rs.getString("Callout");
            operation = bind(rs.getString("TableName"), target, rs.getString("IlwaActionKey"),
                    columnId, rs.getString("IsReadOnly"));
        }
    }

    public static final class Procedure {
        public final int guideId;
        public final int windowId;
        public final String key;
        public final String title;
        public final String sourceHash;
        public final List<Step> steps;
        /**
         * Authorization stamp taken when the snapshot was built; requireCurrent compares it with
         * the live session before trusting anything else.
         */
        private final String owner;

        private Procedure(Properties ctx, int guideId, int windowId, String key, String title,
                String sourceHash, List<Step> steps) {
            this.guideId = guideId;
            this.windowId = windowId;
            this.key = key;
            this.title = title;
            this.sourceHash = sourceHash;
            // Read-only view, so callers cannot add or remove steps through this field.
            this.steps = Collections.unmodifiableList(steps);
            owner = AssistantSecurity.authorizationStamp(ctx);
        }

        /**
         * The stamp check comes first, so a changed session fails before any database work. The
         * reload goes through load, which repeats the window read check. It fails if the course is
         * gone, now resolves to another guide id (a newer version published) or has a different
         * source hash.
         */
        public void requireCurrent(Properties ctx) {
            if (!owner.equals(AssistantSecurity.authorizationStamp(ctx)))
                throw new SecurityException("La sesión cambió desde que se consultó el curso.");
            Procedure current = IlwaCourseProcedure.load(ctx, windowId, key);
            if (current == null || current.guideId != guideId || !current.sourceHash.equals(sourceHash))
                throw new IllegalArgumentException("El curso cambió. Revisemos nuevamente la propuesta antes de guardar.");
        }

        /**
         * Passes if at least one step is bound to the operation. For example, a course whose
         * C_Order steps are all read-only fields only has REVIEW, so require(EDIT_HEADER) throws.
         */
        public void require(Operation operation) {
            if (steps.stream().noneMatch(step -> step.operation == operation))
                throw new IllegalArgumentException("El curso vigente no tiene vinculada la operación " + operation + ".");
        }

        /**
         * Each step becomes one JSON object. safe turns null text into "" and cuts instruction,
         * guidance and condition to 1200, 900 and 80 characters.
         */
        public String plannerContext() {
            JSONArray values = new JSONArray();
            for (Step step : steps)
                values.put(new JSONObject().put("step", step.id).put("target", step.target)
                        .put("tab", step.tabId).put("operation", step.operation.name())
                        .put("instruction", safe(step.instruction, 1200))
                        .put("guidance", safe(step.operationalInstruction, 900))
                        .put("condition", safe(step.condition, 80)));
            String result = new JSONObject().put("course", key).put("title", title)
                    .put("steps", values).toString();
            // An oversized result is rejected rather than shortened. With 120 steps, 2180
            // characters of text each already exceeds 40000.
            if (result.length() > 40000)
                throw new IllegalArgumentException("El curso supera el contexto permitido; selecciona un capítulo.");
            return result;
        }
    }

    private IlwaCourseProcedure() {
    }

    /** Current course keys, filtered by the role's window access, for Ilwa course routing. */
    public static Map<IlwaSemanticRouter.Capability, Integer> routingCatalog(Properties ctx) {
        // Throws before querying if the context has no role.
        MRole role = AssistantSecurity.requireRole(ctx);
        // The window function ranks each Value and window pair by VersionNo, then by guide id.
        // IlwaReady is only filtered after ranking, so if the newest version is not ready the key
        // is left out rather than falling back to an older ready version. 101 rows are fetched so
        // the loop can detect more than 100.
        String sql = "SELECT Value,Name,AD_Window_ID FROM (SELECT g.Value,g.Name,g.AD_Window_ID,"
                + "g.IlwaReady,row_number() OVER(PARTITION BY g.Value,g.AD_Window_ID ORDER BY g.VersionNo "
                + "DESC,g.AJ_AI_TrainingGuide_ID DESC) AS priority "
                + "FROM adempiere.AJ_AI_TrainingGuide g JOIN adempiere.AD_Window w "
                + "ON w.AD_Window_ID=g.AD_Window_ID AND w.IsActive='Y' "
                + "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y') current_courses "
                + "WHERE priority=1 AND IlwaReady='Y' ORDER BY Value,AD_Window_ID FETCH FIRST 101 ROWS ONLY";
        Map<IlwaSemanticRouter.Capability, Integer> result = new LinkedHashMap<>();
        int count = 0;
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setQueryTimeout(3);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Rows later skipped for missing window access still count, so the 101st row
                    // throws whatever the role can see.
                    if (++count > 100)
                        throw new IllegalArgumentException("El catálogo de cursos necesita acotarse a una pantalla.");
                    int window = rows.getInt(3);
                    // Windows the role has no access entry for are skipped silently.
                    // requireWindowRead then enforces the remaining read rule and throws instead
                    // of skipping.
                    if (role.getWindowAccess(window) == null)
                        continue;
                    AssistantSecurity.requireWindowRead(ctx, window);
                    // The LinkedHashMap keeps the SQL order by Value and window. The value is the
                    // course's window id.
                    result.put(new IlwaSemanticRouter.Capability(IlwaSemanticRouter.Target.COURSE,
                            rows.getString(1), rows.getString(2), "Curso Fawzi: orientación y operaciones nativas preparadas"),
                            window);
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible consultar los cursos disponibles.", failure);
        }
        return Collections.unmodifiableMap(result);
    }

    public static Procedure current(Properties ctx, int windowId) {
        // Unlike routingCatalog, this query ignores IlwaReady. If the newest published guide is
        // not ready, load returns null.
        AssistantSecurity.requireWindowRead(ctx, windowId);
        String key = DB.getSQLValueStringEx(null, "SELECT Value FROM adempiere.AJ_AI_TrainingGuide "
                + "WHERE AD_Client_ID=0 AND AD_Window_ID=? AND IsActive='Y' AND IsPublished='Y' "
                + "ORDER BY VersionNo DESC,AJ_AI_TrainingGuide_ID DESC FETCH FIRST 1 ROW ONLY", windowId);
        return key == null ? null : load(ctx, windowId, key);
    }

    public static Procedure load(Properties ctx, int windowId, String key) {
        AssistantSecurity.requireWindowRead(ctx, windowId);
        // The key must be one uppercase letter followed by up to 79 uppercase letters, digits or
        // underscores. "ORDER_01" passes, while "order" or a null key throws.
        if (key == null || !key.matches("[A-Z][A-Z0-9_]{0,79}"))
            throw new IllegalArgumentException("La referencia del curso no es válida.");
        String query = "SELECT AJ_AI_TrainingGuide_ID,Name,IlwaReady,IlwaSourceHash "
                + "FROM adempiere.AJ_AI_TrainingGuide WHERE AD_Client_ID=0 AND Value=? AND AD_Window_ID=? "
                + "AND IsActive='Y' AND IsPublished='Y' ORDER BY VersionNo DESC,AJ_AI_TrainingGuide_ID DESC "
                + "FETCH FIRST 1 ROW ONLY";
        try (PreparedStatement statement = DB.prepareStatement(query, null)) {
            statement.setQueryTimeout(3);
            statement.setString(1, key);
            statement.setInt(2, windowId);
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next())
                    return null;
                int id = row.getInt(1);
                String title = row.getString(2);
                String hash = row.getString(4);
                // Null means there is no usable course: the guide is not marked ready, or its
                // stored hash fails isSourceHashValid against the computed one.
                if (!"Y".equals(row.getString(3))
                        || !IlwaKnowledge.isSourceHashValid(hash, IlwaKnowledge.sourceHash(id)))
                    return null;
                List<Step> steps = readSteps(ctx, id, windowId);
                // A guide whose steps all drop out through the joins (inactive tab, table or
                // chapter, or another window) counts as not found.
                if (steps.isEmpty())
                    return null;
                // The hash is computed again after the steps are read, and must now match exactly.
                // A course edited between the first check and readSteps throws instead of yielding
                // a mixed snapshot.
                if (!hash.equals(IlwaKnowledge.sourceHash(id)))
                    throw new IllegalArgumentException("El curso cambió mientras se consultaba.");
                return new Procedure(ctx, id, windowId, key, title, hash, steps);
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible consultar el procedimiento vigente de Fawzi.", failure);
        }
    }

    /**
     * The joins keep only active tabs of this window on active tables. A column matches by
     * ColumnName equal to TargetKey. A step with a chapter needs that chapter active and in the
     * same guide, while steps without one sort as chapter 0. IsReadOnly is 'Y' when the tab is
     * read-only or the column is not updateable.
     */
    private static List<Step> readSteps(Properties ctx, int guide, int window) throws SQLException {
        String sql = "SELECT s.AJ_AI_TrainingStep_ID,s.AD_Tab_ID,t.AD_Table_ID,mt.TableName,c.AD_Column_ID,"
                + "c.AD_Process_ID,c.Callout,CASE WHEN t.IsReadOnly='Y' OR c.IsUpdateable='N' THEN 'Y' ELSE 'N' END "
                + "AS IsReadOnly,s.TargetKey,s.StepTitle,s.Instruction,s.IlwaInstruction,s.IlwaActionKey,"
                + "s.ConditionType,s.ConditionExpression "
                + "FROM adempiere.AJ_AI_TrainingStep s JOIN adempiere.AD_Tab t "
                + "ON t.AD_Tab_ID=s.AD_Tab_ID AND t.IsActive='Y' "
                + "JOIN adempiere.AD_Table mt ON mt.AD_Table_ID=t.AD_Table_ID AND mt.IsActive='Y' "
                + "LEFT JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID "
                + "AND c.ColumnName=s.TargetKey AND c.IsActive='Y' "
                + "LEFT JOIN adempiere.AJ_AI_TrainingChapter ch ON ch.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID "
                + "WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y' AND t.AD_Window_ID=? "
                + "AND (s.AJ_AI_TrainingChapter_ID IS NULL OR (ch.IsActive='Y' "
                + "AND ch.AJ_AI_TrainingGuide_ID=s.AJ_AI_TrainingGuide_ID)) ORDER BY COALESCE(ch.SeqNo,0),"
                + "s.SeqNo,s.AJ_AI_TrainingStep_ID FETCH FIRST 121 ROWS ONLY";
        List<Step> result = new ArrayList<>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setQueryTimeout(3);
            statement.setInt(1, guide);
            statement.setInt(2, window);
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    // 121 rows are fetched so that a 121st step throws instead of being dropped.
                    if (result.size() >= 120)
                        throw new IllegalArgumentException("El curso tiene demasiados pasos para una sola operación.");
                    // Every step needs table read access. Column read access is only checked when
                    // TargetKey matched a column.
                    AssistantSecurity.requireTableRead(ctx, row.getInt("AD_Table_ID"));
                    int column = row.getInt("AD_Column_ID");
                    if (column > 0)
                        AssistantSecurity.requireColumnRead(ctx, row.getInt("AD_Table_ID"), column);
                    result.add(new Step(row));
                }
            }
        }
        return result;
    }

    static Operation bind(String table, String target, String action, int columnId, String readOnly) {
        boolean header = "C_Order".equals(table);
        boolean line = "C_OrderLine".equals(table);
        if (!header && !line)
            return Operation.REVIEW;
        if ("NEW".equals(action) && "@New".equals(target))
            return header ? Operation.NEW_HEADER : Operation.NEW_LINE;
        if ("SAVE".equals(action) && "@Save".equals(target))
            return header ? Operation.SAVE_HEADER : Operation.SAVE_LINE;
        if (header && "PROCESS".equals(action) && "DocAction".equals(target) && columnId > 0)
            return Operation.PROCESS_DOCUMENT;
        if (columnId <= 0 || "Y".equals(readOnly))
            return Operation.REVIEW;
        // Only these listed fields become editable operations. Description appears in both lists,
        // and the table decides which one applies.
        if (header && Set.of("AD_Org_ID", "C_DocTypeTarget_ID", "C_BPartner_ID",
                "C_BPartner_Location_ID", "DateOrdered", "DatePromised", "M_PriceList_ID",
                "M_Warehouse_ID", "Description").contains(target))
            return Operation.EDIT_HEADER;
        if (line && Set.of("M_Product_ID", "QtyEntered", "C_UOM_ID", "PriceEntered",
                "C_Tax_ID", "Description").contains(target))
            return Operation.EDIT_LINE;
        return Operation.REVIEW;
    }

    private static String safe(String value, int max) {
        return value == null ? "" : value.substring(0, Math.min(value.length(), max));
    }
}
