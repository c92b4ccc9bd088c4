/*
 * Builds a block of retrieved knowledge text to add to an assistant prompt. It checks the caller's
 * role and client enablement, confirms that the knowledge tables, the vector extension and read
 * privileges exist, and embeds the question through OllamaChatService. It then runs a
 * nearest-neighbour query over active, verified chunks and keeps only rows whose JSON provenance
 * passes per-record authorization. The context-based overloads turn a blank question, any denial
 * and any failure into an empty string, so callers get numbered chunks or "".
 */
package org.telnolia.ai.integration.ollama;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

public class AIRagService {

    private static final CLogger log = CLogger.getCLogger(AIRagService.class);

    private static final int DEFAULT_TOP_K = 5;
    private static final int MAX_TOP_K = 20;

    private final OllamaChatService ollamaService = new OllamaChatService();

    public String buildRagContext(String question) {
        // Copies the environment context into a new Properties, so the checks below read a
        // snapshot and not the shared object.
        Properties ctx = new Properties();
        ctx.putAll(Env.getCtx());
        return buildRagContext(question, ctx, ollamaService);
    }

    public String buildRagContext(String question, Properties ctx, OllamaChatService ollamaService) {
        if (question == null || question.trim().length() == 0) return "";
        Properties assistantCtx = new Properties();
        // A null ctx leaves assistantCtx empty instead of failing here.
        if (ctx != null) assistantCtx.putAll(ctx);
        try {
            // The role and client checks run before the availability probe and embedding, so a
            // denied caller causes no database query or Ollama call.
            AssistantSecurity.requireRole(assistantCtx);
            PIAClientAccess.requireEnabled(assistantCtx);
            if (!ragAvailable()) return "";
            final String questionEmbedding = ollamaService.embed(question.trim());
            final List<RagChunk> chunks = searchRelevantChunks(questionEmbedding, DEFAULT_TOP_K, assistantCtx);
            if (chunks.isEmpty()) return "";
            final StringBuilder sb = new StringBuilder();
            // The header line asks the model not to reveal where the supporting data came from.
            sb.append("DATOS INTERNOS DE APOYO (no mencionar su origen ni existencia en la respuesta):\n\n");
            for (int i = 0; i < chunks.size(); i++) {
                final RagChunk chunk = chunks.get(i);
                // Each chunk is rendered as "[n] knowledgeName - title" followed by its content,
                // with n starting at 1 and a null title shown as empty.
                sb.append("[").append(i + 1).append("] ")
                        .append(chunk.knowledgeName).append(" - ")
                        .append(chunk.title == null ? "" : chunk.title).append("\n")
                        .append(chunk.content).append("\n\n");
            }
            return sb.toString();
        } catch (final SecurityException e) {
            log.log(Level.FINE, "Contexto RAG denegado para la identidad capturada.", e);
            return "";
        } catch (final Exception e) {
            log.log(Level.SEVERE, "No fue posible recuperar contexto RAG autorizado.", e);
            return "";
        }
    }

    @Deprecated
    public String buildRagContext(String question, int adClientId, int adOrgId, OllamaChatService ollamaService) {
        throw new SecurityException("RAG requiere un contexto autenticado con usuario y rol.");
    }

    private List<RagChunk> searchRelevantChunks(String questionEmbedding, int topK, Properties ctx) throws Exception {
        // A topK of zero or less becomes 5, and anything above 20 is capped at 20.
        final int safeTopK = normalizeLimit(topK, DEFAULT_TOP_K, MAX_TOP_K);
        final int adClientId = Env.getAD_Client_ID(ctx);
        final int adOrgId = Env.getAD_Org_ID(ctx);
        final List<RagChunk> result = new ArrayList<>();
        // Rows must belong to the caller's client and to org 0 or the caller's org, or be
        // system-level and public. They are ordered by pgvector distance to the question, with
        // chunk id as the tie-break so equal distances come back in a stable order.
        final String sql = "SELECT c.AJ_AI_KnowledgeChunk_ID, k.Name AS KnowledgeName, c.Title, c.Content,"
                + "k.AD_Client_ID,k.AD_Org_ID,k.IsPublic,k.KnowledgeType,k.SourceReference "
                + "FROM AJ_AI_KnowledgeChunk c "
                + "JOIN AJ_AI_Knowledge k ON k.AJ_AI_Knowledge_ID = c.AJ_AI_Knowledge_ID "
                + "AND k.AD_Client_ID = c.AD_Client_ID "
                + "WHERE ((c.AD_Client_ID = ? AND c.AD_Org_ID IN (0, ?) AND k.AD_Org_ID IN (0, ?)) "
                + "OR (c.AD_Client_ID = 0 AND c.AD_Org_ID = 0 AND k.AD_Org_ID = 0 AND k.IsPublic = 'Y')) "
                + "AND c.IsActive = 'Y' AND k.IsActive = 'Y' "
                + "AND k.KnowledgeStatus = 'CO' AND k.IsVerified = 'Y' "
                + "AND c.KnowledgeStatus = 'CO' AND c.IsVerified = 'Y' "
                + "AND c.IsEmbedded = 'Y' AND c.Embedding IS NOT NULL "
                + "ORDER BY c.Embedding <=> CAST(? AS vector), c.AJ_AI_KnowledgeChunk_ID "
                + "FETCH FIRST ? ROWS ONLY";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql, null);
            pstmt.setInt(1, adClientId);
            pstmt.setInt(2, adOrgId);
            pstmt.setInt(3, adOrgId);
            // The embedding is bound as text and converted by CAST(? AS vector), so embed must
            // return it in the vector's text form.
            pstmt.setString(4, questionEmbedding);
            // sobre-recuperar para compensar las filas filtradas por autorización sin vaciar el contexto
            pstmt.setInt(5, Math.min(200, safeTopK * 10));
            rs = pstmt.executeQuery();
            // Stops once safeTopK authorized chunks are collected; if too many fetched rows fail
            // authorization, fewer than safeTopK are returned.
            while (rs.next() && result.size() < safeTopK) {
                final RagChunk chunk = new RagChunk();
                chunk.chunkId = rs.getBigDecimal("AJ_AI_KnowledgeChunk_ID");
                chunk.knowledgeName = rs.getString("KnowledgeName");
                chunk.title = rs.getString("Title");
                chunk.content = rs.getString("Content");
                // authorize repeats the client and org checks in Java, then applies the provenance
                // rules to each row.
                if (authorize(ctx, rs.getInt("AD_Client_ID"), rs.getInt("AD_Org_ID"),
                        "Y".equals(rs.getString("IsPublic")),
                        rs.getString("KnowledgeType"), rs.getString("SourceReference"))) {
                    result.add(chunk);
                }
            }
        } finally {
            DB.close(rs, pstmt);
        }
        return result;
    }

    private boolean ragAvailable() {
        // Each condition adds one bit: 1 chunk table exists, 2 knowledge table exists, 4 vector
        // extension is installed, 8 and 16 are SELECT privilege on each table. Only a total of 31
        // passes; for example 7 means the objects exist but cannot be read.
        final int status = DB.getSQLValueEx(null, "SELECT (CASE WHEN to_regclass('adempiere.aj_ai_knowledgechunk') IS NOT NULL THEN 1 ELSE 0 END)"
                + "+ (CASE WHEN to_regclass('adempiere.aj_ai_knowledge') IS NOT NULL THEN 2 ELSE 0 END)"
                + "+ (CASE WHEN EXISTS (SELECT 1 FROM pg_extension WHERE extname='vector') THEN 4 ELSE 0 END)"
                + "+ (CASE WHEN to_regclass('adempiere.aj_ai_knowledgechunk') IS NOT NULL "
                + "AND has_table_privilege(to_regclass('adempiere.aj_ai_knowledgechunk'),'SELECT') THEN 8 ELSE 0 END)"
                + "+ (CASE WHEN to_regclass('adempiere.aj_ai_knowledge') IS NOT NULL "
                + "AND has_table_privilege(to_regclass('adempiere.aj_ai_knowledge'),'SELECT') THEN 16 ELSE 0 END)");
        return isRagUsable((status & 1) != 0, (status & 2) != 0, (status & 4) != 0,
                (status & 8) != 0, (status & 16) != 0);
    }

    /** La recuperación vectorial requiere también lectura delegada en ambos objetos. */
    static boolean isRagUsable(final boolean chunksExist, final boolean knowledgeExists, final boolean vectorExists,
            final boolean chunksReadable, final boolean knowledgeReadable) {
        return chunksExist && knowledgeExists && vectorExists && chunksReadable && knowledgeReadable;
    }

    /**
     * Any RuntimeException, including a provenance parse error or a failed require check, becomes
     * false, so one bad row is skipped rather than aborting the search.
     */
    static boolean authorize(final Properties ctx, final int recordClient, final int recordOrg,
            final boolean isPublic, final String knowledgeType, final String sourceReference) {
        try {
            AssistantSecurity.requireRole(ctx);
            final int client = Env.getAD_Client_ID(ctx);
            final int org = Env.getAD_Org_ID(ctx);
            // A system-level record (client 0) passes both the client and org checks, and the org
            // check applies only to client-owned records.
            if (recordClient != 0 && recordClient != client) return false;
            if (recordClient != 0 && recordOrg != 0 && recordOrg != org) return false;
            final Provenance provenance = parseProvenance(sourceReference);
            // Generic knowledge is accepted only if it is system-level, public and of type
            // GLOSSARY or ERROR_SOLUTION.
            if ("GENERIC".equals(provenance.scope)) {
                return recordClient == 0 && recordOrg == 0 && isPublic
                        && ("GLOSSARY".equals(knowledgeType) || "ERROR_SOLUTION".equals(knowledgeType));
            }
            if (!"OBJECT".equals(provenance.scope)) return false;
            // Object-scoped knowledge must belong to the caller's own positive client, so a
            // system-level row can never pass as OBJECT.
            if (client <= 0 || recordClient != client || provenance.tableId <= 0
                    || provenance.windowId <= 0 || provenance.recordId <= 0) return false;
            AssistantSecurity.requireTableRead(ctx, provenance.tableId);
            AssistantSecurity.requireWindowRead(ctx, provenance.windowId);
            // La ventana de origen debe tener al menos una pestaña activa sobre la tabla de origen.
            final int linkedTabs = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Tab "
                    + "WHERE AD_Window_ID=? AND AD_Table_ID=? AND IsActive='Y'",
                    provenance.windowId, provenance.tableId);
            if (linkedTabs <= 0) return false;
            AssistantSecurity.requireRecordRead(ctx, provenance.tableId, provenance.recordId);
            // Every listed column must be readable, and the first failure throws, so the chunk is
            // rejected.
            for (final int columnId : provenance.columnIds) {
                AssistantSecurity.requireColumnRead(ctx, provenance.tableId, columnId);
            }
            return true;
        } catch (final RuntimeException e) {
            return false;
        }
    }

    static Provenance parseProvenance(final String json) {
        // A null source is parsed as an empty string, which JSONObject rejects with a runtime
        // exception.
        final JSONObject source = new JSONObject(json == null ? "" : json);
        // A missing schemaVersion reads as 0 and is rejected like any value other than 1.
        if (source.optInt("schemaVersion", 0) != 1) {
            throw new SecurityException("Procedencia RAG no verificable.");
        }
        final String scope = source.optString("scope", "");
        // Generic provenance ignores all other keys and carries zero ids and no columns.
        if ("GENERIC".equals(scope)) return new Provenance(scope, 0, 0, 0, new int[0]);
        if (!"OBJECT".equals(scope)) throw new SecurityException("Procedencia RAG no verificable.");
        final int tableId = source.optInt("tableId", 0);
        final int windowId = source.optInt("windowId", 0);
        final int recordId = source.optInt("recordId", 0);
        if (tableId <= 0 || windowId <= 0 || recordId <= 0) {
            throw new SecurityException("Procedencia RAG no verificable.");
        }
        final JSONArray array = source.optJSONArray("columnIds");
        // Between 1 and 100 column ids are required.
        if (array == null || array.length() < 1 || array.length() > 100) {
            throw new SecurityException("Procedencia RAG no verificable.");
        }
        final int[] columns = new int[array.length()];
        final Set<Integer> unique = new HashSet<>();
        for (int i = 0; i < columns.length; i++) {
            // Non-numeric entries read as 0, so they fail along with non-positive values, and a
            // repeated id fails on Set.add. For example, [12, 12] is rejected at the second 12.
            final int value = array.optInt(i, 0);
            if (value <= 0 || !unique.add(value)) {
                throw new SecurityException("Procedencia RAG no verificable.");
            }
            columns[i] = value;
        }
        return new Provenance(scope, tableId, windowId, recordId, columns);
    }

    /** Procedencia ya canonizada y acotada antes de cualquier consulta al diccionario. */
    static final class Provenance {
        final String scope;
        final int tableId;
        final int windowId;
        final int recordId;
        /**
         * Holds the distinct, positive column ids in the order given, or an empty array for
         * GENERIC.
         */
        final int[] columnIds;

        Provenance(final String scope, final int tableId, final int windowId,
                final int recordId, final int[] columnIds) {
            this.scope = scope;
            this.tableId = tableId;
            this.windowId = windowId;
            this.recordId = recordId;
            this.columnIds = columnIds;
        }
    }

    private int normalizeLimit(int value, int defaultValue, int maxValue) {
        // A non-positive value falls back to the default, and a positive one is capped at
        // maxValue.
        if (value <= 0) return defaultValue;
        return Math.min(value, maxValue);
    }

    /**
     * A holder filled from a single result row before that row is authorized.
     */
    private static class RagChunk {
        private BigDecimal chunkId;
        private String knowledgeName;
        private String title;
        private String content;
    }

}
