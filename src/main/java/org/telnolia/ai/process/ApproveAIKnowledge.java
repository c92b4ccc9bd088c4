/*
 * Approves AI knowledge records for retrieval, run as a process on either a knowledge header or
 * one of its chunks. doIt resolves the table of the launching record and dispatches. A header
 * approval marks the header and all its active chunks as status CO and verified, stamping reviewer
 * and time. A chunk approval first checks through a join that the parent header is active, CO and
 * verified, and only then marks that one chunk. Every statement is limited to the login client
 * from the context and runs in the process transaction, and each path ends by counting approved
 * chunks with content still waiting for an embedding.
 */
package org.telnolia.ai.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MTable;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Proceso de aprobación de conocimiento RAG de IA.
 *
 * Se ejecuta desde:
 * - AJ_AI_Knowledge
 * - AJ_AI_KnowledgeChunk
 */
public class ApproveAIKnowledge extends SvrProcess {

    /**
     * Compared case-insensitively with the AD table name of the launching record to choose the
     * approval path.
     */
    private static final String TABLE_KNOWLEDGE = "AJ_AI_Knowledge";
    private static final String TABLE_KNOWLEDGE_CHUNK = "AJ_AI_KnowledgeChunk";

    /**
     * Filled in prepare from the process info; 0 means no table or record was supplied, and doIt
     * and getTableName reject that value.
     */
    private int p_AD_Table_ID = 0;
    private int p_Record_ID = 0;

    /**
     * Reads the launching table and record rather than declared process parameters, so doIt fails
     * unless the process is started on a record.
     */
    @Override
    protected void prepare() {
        p_AD_Table_ID = getTable_ID();
        p_Record_ID = getRecord_ID();
    }

    /**
     * The Record_ID check runs before the table lookup, so a missing record is reported even when
     * the table is also missing. The id becomes a BigDecimal because every helper binds ids with
     * setBigDecimal. Example: a run on an AJ_AI_KnowledgeChunk record with id 42 goes to
     * approveChunk(42).
     */
    @Override
    protected String doIt() throws Exception {

        if (p_Record_ID <= 0) {
            throw new AdempiereUserError("No se encontró Record_ID para aprobar conocimiento.");
        }

        String tableName = getTableName(p_AD_Table_ID);

        if (TABLE_KNOWLEDGE.equalsIgnoreCase(tableName)) {
            return approveKnowledge(BigDecimal.valueOf(p_Record_ID));
        }

        if (TABLE_KNOWLEDGE_CHUNK.equalsIgnoreCase(tableName)) {
            return approveChunk(BigDecimal.valueOf(p_Record_ID));
        }

        throw new AdempiereUserError("El proceso debe ejecutarse desde AJ_AI_Knowledge o AJ_AI_KnowledgeChunk. Tabla actual: " + tableName);
    }

    /**
     * Resolves the table through the MTable model; rejects ids of zero or below, and any id that
     * yields no model or a model whose id is not positive.
     */
    private String getTableName(int adTableId) throws Exception {

        if (adTableId <= 0) {
            throw new AdempiereUserError("No se encontró AD_Table_ID.");
        }

        MTable table = MTable.get(getCtx(), adTableId);

        if (table == null || table.get_ID() <= 0) {
            throw new AdempiereUserError("No se encontró tabla para AD_Table_ID=" + adTableId);
        }

        return table.getTableName();
    }

    /**
     * Order matters: the existence check throws before any update, and the pending count is taken
     * after the chunk update so newly approved chunks are counted. The context user id is written
     * both as reviewer and as last updater. Example: a header with three active unembedded chunks,
     * one with null Content, returns 'Knowledge aprobado: 1 | Chunks aprobados: 3 | Chunks
     * pendientes de embedding: 2'.
     */
    private String approveKnowledge(BigDecimal knowledgeId) throws Exception {

        validateKnowledgeExists(knowledgeId);

        int userId = Env.getAD_User_ID(getCtx());

        int knowledgeUpdated = updateKnowledgeAsApproved(knowledgeId, userId);
        // Updates every active chunk of the header whatever its previous status, so chunks
        // approved earlier are stamped again with the new reviewer and time.
        int chunksUpdated = updateChunksAsApproved(knowledgeId, userId);
        int pendingEmbeddings = countPendingEmbeddings(knowledgeId);

        return "Knowledge aprobado: " + knowledgeUpdated
                + " | Chunks aprobados: " + chunksUpdated
                + " | Chunks pendientes de embedding: " + pendingEmbeddings;
    }

    /**
     * A chunk that is missing, inactive or of another client makes getChunkInfo return null and
     * ends in the first error, before the parent checks.
     */
    private String approveChunk(BigDecimal chunkId) throws Exception {

        ChunkInfo chunkInfo = getChunkInfo(chunkId);

        if (chunkInfo == null) {
            throw new AdempiereUserError("No se encontró el fragmento seleccionado.");
        }

        if (!"Y".equals(chunkInfo.knowledgeIsActive)) {
            throw new AdempiereUserError("El conocimiento padre no está activo.");
        }

        // Both conditions are required: a parent with status CO but IsVerified 'N', or verified
        // but in another status, is refused.
        if (!"CO".equals(chunkInfo.knowledgeStatus) || !"Y".equals(chunkInfo.knowledgeIsVerified)) {
            throw new AdempiereUserError("El conocimiento padre debe aprobarse antes que un fragmento individual.");
        }

        int userId = Env.getAD_User_ID(getCtx());

        int updated = updateChunkAsApproved(chunkId, userId);
        // Keyed by the chunk id, so the result is 0 or 1; 0 means the chunk is already embedded,
        // has null Content or did not match the update.
        int pendingEmbeddings = countPendingEmbeddingForChunk(chunkId);

        return "Chunk aprobado: " + updated
                + " | Pendiente de embedding: " + pendingEmbeddings;
    }

    /**
     * Throws a user error when no active header with this id exists for the login client. Only
     * existence is checked, not the current status, so an approved header can be approved again.
     */
    private void validateKnowledgeExists(BigDecimal knowledgeId) throws Exception {

        String sql = "SELECT AJ_AI_Knowledge_ID "
                + "FROM AJ_AI_Knowledge "
                + "WHERE AJ_AI_Knowledge_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y'";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, knowledgeId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw new AdempiereUserError("No se encontró un conocimiento activo de la compañía para aprobar.");
            }

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Sets the header to CO and verified and stamps reviewer, review time and update audit
     * columns. Returns the JDBC row count: 1 for a matching active header, 0 otherwise.
     */
    private int updateKnowledgeAsApproved(BigDecimal knowledgeId, int userId) throws Exception {

        String sql = "UPDATE AJ_AI_Knowledge "
                + "SET KnowledgeStatus = 'CO', "
                + "IsVerified = 'Y', "
                + "ReviewedBy = ?, "
                + "ReviewedAt = now(), "
                + "Updated = now(), "
                + "UpdatedBy = ? "
                + "WHERE AJ_AI_Knowledge_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y'";

        PreparedStatement pstmt = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, userId);
            pstmt.setInt(2, userId);
            pstmt.setBigDecimal(3, knowledgeId);
            pstmt.setInt(4, Env.getAD_Client_ID(getCtx()));

            return pstmt.executeUpdate();

        } finally {
            DB.close(pstmt);
        }
    }

    /**
     * Same column changes as the header update but keyed by the parent id, so it returns the
     * number of active chunks of that header in the login client, which may be 0.
     */
    private int updateChunksAsApproved(BigDecimal knowledgeId, int userId) throws Exception {

        String sql = "UPDATE AJ_AI_KnowledgeChunk "
                + "SET KnowledgeStatus = 'CO', "
                + "IsVerified = 'Y', "
                + "ReviewedBy = ?, "
                + "ReviewedAt = now(), "
                + "Updated = now(), "
                + "UpdatedBy = ? "
                + "WHERE AJ_AI_Knowledge_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y'";

        PreparedStatement pstmt = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, userId);
            pstmt.setInt(2, userId);
            pstmt.setBigDecimal(3, knowledgeId);
            pstmt.setInt(4, Env.getAD_Client_ID(getCtx()));

            return pstmt.executeUpdate();

        } finally {
            DB.close(pstmt);
        }
    }

    /**
     * Keyed by the chunk's own id, so it returns 1 or 0. The parent check in approveChunk and this
     * update are separate statements in the same transaction.
     */
    private int updateChunkAsApproved(BigDecimal chunkId, int userId) throws Exception {

        String sql = "UPDATE AJ_AI_KnowledgeChunk "
                + "SET KnowledgeStatus = 'CO', "
                + "IsVerified = 'Y', "
                + "ReviewedBy = ?, "
                + "ReviewedAt = now(), "
                + "Updated = now(), "
                + "UpdatedBy = ? "
                + "WHERE AJ_AI_KnowledgeChunk_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y'";

        PreparedStatement pstmt = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, userId);
            pstmt.setInt(2, userId);
            pstmt.setBigDecimal(3, chunkId);
            pstmt.setInt(4, Env.getAD_Client_ID(getCtx()));

            return pstmt.executeUpdate();

        } finally {
            DB.close(pstmt);
        }
    }

    /**
     * Loads the chunk with its parent's active flag, status and verified flag in one join that
     * also requires parent and chunk to share a client. The parent's active flag is returned
     * rather than filtered, so approveChunk can report an inactive parent apart from a missing
     * chunk.
     */
    private ChunkInfo getChunkInfo(BigDecimal chunkId) throws Exception {

        String sql = "SELECT c.AJ_AI_KnowledgeChunk_ID, c.AJ_AI_Knowledge_ID, "
                + "k.IsActive AS KnowledgeIsActive, "
                + "k.KnowledgeStatus AS KnowledgeStatus, "
                + "k.IsVerified AS KnowledgeIsVerified "
                + "FROM AJ_AI_KnowledgeChunk c "
                + "JOIN AJ_AI_Knowledge k "
                + "ON k.AJ_AI_Knowledge_ID = c.AJ_AI_Knowledge_ID "
                + "AND k.AD_Client_ID = c.AD_Client_ID "
                + "WHERE c.AJ_AI_KnowledgeChunk_ID = ? "
                + "AND c.AD_Client_ID = ? "
                + "AND c.IsActive = 'Y'";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, chunkId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            ChunkInfo info = new ChunkInfo();
            info.chunkId = rs.getBigDecimal("AJ_AI_KnowledgeChunk_ID");
            info.knowledgeId = rs.getBigDecimal("AJ_AI_Knowledge_ID");
            info.knowledgeIsActive = rs.getString("KnowledgeIsActive");
            info.knowledgeStatus = rs.getString("KnowledgeStatus");
            info.knowledgeIsVerified = rs.getString("KnowledgeIsVerified");

            return info;

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Counts chunks the embedding process would select for this header: active, CO, verified,
     * IsEmbedded 'N' and non-null Content. COUNT(*) without grouping yields one row, so the 0
     * fallback only guards an empty result.
     */
    private int countPendingEmbeddings(BigDecimal knowledgeId) throws Exception {

        String sql = "SELECT COUNT(*) "
                + "FROM AJ_AI_KnowledgeChunk "
                + "WHERE AJ_AI_Knowledge_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y' "
                + "AND KnowledgeStatus = 'CO' "
                + "AND IsVerified = 'Y' "
                + "AND IsEmbedded = 'N' "
                + "AND Content IS NOT NULL";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, knowledgeId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            }

            return 0;

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Same filter as countPendingEmbeddings but for one chunk id, so the result is 0 or 1.
     */
    private int countPendingEmbeddingForChunk(BigDecimal chunkId) throws Exception {

        String sql = "SELECT COUNT(*) "
                + "FROM AJ_AI_KnowledgeChunk "
                + "WHERE AJ_AI_KnowledgeChunk_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y' "
                + "AND KnowledgeStatus = 'CO' "
                + "AND IsVerified = 'Y' "
                + "AND IsEmbedded = 'N' "
                + "AND Content IS NOT NULL";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, chunkId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            }

            return 0;

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Holds one row of getChunkInfo; the flags keep the raw column strings, and approveChunk
     * compares them with literal equals, so a null value counts as not approved.
     */
    private static class ChunkInfo {
        private BigDecimal chunkId;
        private BigDecimal knowledgeId;
        private String knowledgeIsActive;
        private String knowledgeStatus;
        private String knowledgeIsVerified;
    }
}
