/*
 * Generates embedding vectors for approved knowledge chunks through the Ollama service and stores
 * them on the chunk row. doIt picks the path from the launching record's table: a chunk record is
 * embedded alone, while a header is first checked to be active, CO and verified, then its eligible
 * unembedded chunks are collected in ChunkNo order and embedded one by one. Each chunk passes
 * getValidChunk, which re-checks both chunk and parent, before its content goes to embed, and the
 * vector text and model name are written with IsEmbedded set to 'Y'. All statements use the login
 * client and the process transaction, and the first failing chunk ends the run with an error.
 */
package org.telnolia.ai.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.telnolia.ai.integration.ollama.OllamaChatService;
import org.compiere.model.MTable;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Proceso de generación de embeddings para conocimiento AJ.AI.
 *
 * Se ejecuta desde:
 * - AJ_AI_KnowledgeChunk: genera embedding solo del fragmento seleccionado.
 * - AJ_AI_Knowledge: genera embeddings de todos los fragmentos elegibles.
 *
 * El vector se guarda en AJ_AI_KnowledgeChunk.Embedding.
 */
public class GenerateAIKnowledgeEmbedding extends SvrProcess {

    /**
     * Compared case-insensitively with the launching record's table name to choose between
     * embedding one chunk and all chunks of a header.
     */
    private static final String TABLE_KNOWLEDGE = "AJ_AI_Knowledge";
    private static final String TABLE_KNOWLEDGE_CHUNK = "AJ_AI_KnowledgeChunk";

    private int p_AD_Table_ID = 0;
    private int p_Record_ID = 0;

    /**
     * Used both to compute the vector and to report the model name stored next to it; set once in
     * a constructor.
     */
    private final OllamaChatService ollamaService;

    /**
     * Creates its own OllamaChatService and hands it to the other constructor.
     */
    public GenerateAIKnowledgeEmbedding() {
        this(new OllamaChatService());
    }

    /**
     * Refuses null with IllegalArgumentException, which keeps ollamaService non-null for every
     * embed call.
     */
    public GenerateAIKnowledgeEmbedding(OllamaChatService provider) {
        if (provider == null) {
            throw new IllegalArgumentException("Provider required");
        }
        this.ollamaService = provider;
    }

    @Override
    protected void prepare() {
        p_AD_Table_ID = getTable_ID();
        p_Record_ID = getRecord_ID();
    }

    /**
     * Unlike the approval process, the chunk table is tested first; both branches report how many
     * chunks were embedded. Example: a header whose three eligible chunks all succeed returns
     * 'Embeddings generados: 3'.
     */
    @Override
    protected String doIt() throws Exception {

        if (p_Record_ID <= 0) {
            throw new AdempiereUserError("No se encontró Record_ID para generar embedding.");
        }

        String tableName = getTableName(p_AD_Table_ID);

        if (TABLE_KNOWLEDGE_CHUNK.equalsIgnoreCase(tableName)) {
            int count = generateForChunk(BigDecimal.valueOf(p_Record_ID));
            return "Embeddings generados: " + count;
        }

        if (TABLE_KNOWLEDGE.equalsIgnoreCase(tableName)) {
            int count = generateForKnowledge(BigDecimal.valueOf(p_Record_ID));
            return "Embeddings generados: " + count;
        }

        throw new AdempiereUserError("El proceso debe ejecutarse desde AJ_AI_Knowledge o AJ_AI_KnowledgeChunk. Tabla actual: " + tableName);
    }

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
     * Ids are read into a list and the result set is closed before any embedding call, so no
     * cursor stays open while the service runs. A header with no eligible chunks returns 0 without
     * error. Chunks already embedded are skipped here by the IsEmbedded filter.
     */
    private int generateForKnowledge(BigDecimal knowledgeId) throws Exception {

        validateKnowledge(knowledgeId);

        List<BigDecimal> chunkIds = new ArrayList<BigDecimal>();

        String sql = "SELECT c.AJ_AI_KnowledgeChunk_ID "
                + "FROM AJ_AI_KnowledgeChunk c "
                + "WHERE c.AJ_AI_Knowledge_ID = ? "
                + "AND c.AD_Client_ID = ? "
                + "AND c.IsActive = 'Y' "
                + "AND c.KnowledgeStatus = 'CO' "
                + "AND c.IsVerified = 'Y' "
                + "AND c.IsEmbedded = 'N' "
                + "AND c.Content IS NOT NULL "
                + "ORDER BY c.ChunkNo, c.AJ_AI_KnowledgeChunk_ID";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, knowledgeId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            while (rs.next()) {
                chunkIds.add(rs.getBigDecimal("AJ_AI_KnowledgeChunk_ID"));
            }

        } finally {
            DB.close(rs, pstmt);
        }

        int generated = 0;

        for (BigDecimal chunkId : chunkIds) {
            generated += generateForChunk(chunkId);
        }

        return generated;
    }

    /**
     * Returns 1 on success and throws otherwise, so the sum in generateForKnowledge equals the
     * chunks processed. Whitespace-only content is refused before calling the service, because the
     * SQL filters only exclude null Content.
     */
    private int generateForChunk(BigDecimal chunkId) throws Exception {

        ChunkData chunk = getValidChunk(chunkId);

        if (chunk == null) {
            throw new AdempiereUserError("El chunk no existe o no cumple las condiciones para generar embedding.");
        }

        String content = chunk.content;

        if (content == null || content.trim().length() == 0) {
            throw new AdempiereUserError("El chunk no tiene contenido para generar embedding.");
        }

        String vector = ollamaService.embed(content);
        String embeddingModel = ollamaService.getEmbeddingModel();

        updateChunkEmbedding(chunkId, vector, embeddingModel);

        return 1;
    }

    /**
     * Stricter than the approval process's existence check: the header must also be CO and
     * verified, or a user error stops the run before any chunk is read.
     */
    private void validateKnowledge(BigDecimal knowledgeId) throws Exception {

        String sql = "SELECT AJ_AI_Knowledge_ID "
                + "FROM AJ_AI_Knowledge "
                + "WHERE AJ_AI_Knowledge_ID = ? "
                + "AND AD_Client_ID = ? "
                + "AND IsActive = 'Y' "
                + "AND KnowledgeStatus = 'CO' "
                + "AND IsVerified = 'Y'";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setBigDecimal(1, knowledgeId);
            pstmt.setInt(2, Env.getAD_Client_ID(getCtx()));

            rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw new AdempiereUserError("El conocimiento debe estar activo, aprobado y verificado antes de generar embeddings.");
            }

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Returns the chunk only when chunk and parent are both active, CO and verified in the login
     * client; null covers every other case, including a missing chunk. IsEmbedded is not tested,
     * so a chunk run directly is embedded again.
     */
    private ChunkData getValidChunk(BigDecimal chunkId) throws Exception {

        String sql = "SELECT c.AJ_AI_KnowledgeChunk_ID, c.Content "
                + "FROM AJ_AI_KnowledgeChunk c "
                + "JOIN AJ_AI_Knowledge k ON k.AJ_AI_Knowledge_ID = c.AJ_AI_Knowledge_ID "
                + "AND k.AD_Client_ID = c.AD_Client_ID "
                + "WHERE c.AJ_AI_KnowledgeChunk_ID = ? "
                + "AND c.AD_Client_ID = ? "
                + "AND c.IsActive = 'Y' "
                + "AND c.KnowledgeStatus = 'CO' "
                + "AND c.IsVerified = 'Y' "
                + "AND k.IsActive = 'Y' "
                + "AND k.KnowledgeStatus = 'CO' "
                + "AND k.IsVerified = 'Y'";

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

            ChunkData data = new ChunkData();
            data.chunkId = rs.getBigDecimal("AJ_AI_KnowledgeChunk_ID");
            data.content = rs.getString("Content");

            return data;

        } finally {
            DB.close(rs, pstmt);
        }
    }

    /**
     * The vector text is cast to the database vector type inside the SQL, so text the database
     * cannot parse fails the update with an SQL error. Exactly one row must match; any other count
     * becomes a user error naming the chunk id.
     */
    private void updateChunkEmbedding(BigDecimal chunkId, String vector, String embeddingModel) throws Exception {

        String sql = "UPDATE AJ_AI_KnowledgeChunk "
                + "SET Embedding = CAST(? AS vector), "
                + "EmbeddingModel = ?, "
                + "EmbeddingCreated = now(), "
                + "IsEmbedded = 'Y', "
                + "Updated = now(), "
                + "UpdatedBy = ? "
                + "WHERE AJ_AI_KnowledgeChunk_ID = ? "
                + "AND AD_Client_ID = ?";

        PreparedStatement pstmt = null;

        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setString(1, vector);
            pstmt.setString(2, embeddingModel);
            pstmt.setInt(3, Env.getAD_User_ID(getCtx()));
            pstmt.setBigDecimal(4, chunkId);
            pstmt.setInt(5, Env.getAD_Client_ID(getCtx()));

            int updated = pstmt.executeUpdate();

            if (updated != 1) {
                throw new AdempiereUserError("No se pudo actualizar el embedding del fragmento " + chunkId + ".");
            }

        } finally {
            DB.close(pstmt);
        }
    }

    /**
     * One row of getValidChunk; generateForChunk reads only content from it.
     */
    private static class ChunkData {
        private BigDecimal chunkId;
        private String content;
    }
}
