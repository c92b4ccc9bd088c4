/*
 * Saves AI-generated knowledge proposals as an AJ_AI_Knowledge header with AJ_AI_KnowledgeChunk
 * rows, and lets a draft grow batch by batch. A new draft is a header in status 'DR' plus its
 * chunks; existing headers of the same category can be scored so a caller may reuse one, reading
 * its stored chunk texts and embeddings first. Writing methods take a caller transaction name or,
 * when it is blank, open, commit and close their own, while the reads run outside any transaction.
 * Chunks are numbered in steps of 10 and deduplicated by their whitespace-collapsed content.
 */
package org.telnolia.ai.knowledge;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Persists generated knowledge proposals as a draft header and its chunks.
 */
public class AIKnowledgeSaveService
{
	/**
	 * Minimum combined score a candidate header needs in findCompatibleHeader; for example a name
	 * overlap of 0.5 (0.375 after weighting) plus a description overlap of 0.2 (0.05) gives 0.425
	 * and passes.
	 */
	private static final double HEADER_SIMILARITY_THRESHOLD = 0.40d;

	/**
	 * Inserts a header and all of its chunks in one transaction.
	 *
	 * @param ctx
	 *            context with client/user information.
	 * @param proposal
	 *            validated proposal.
	 * @param trxName
	 *            caller transaction name. If blank, the service owns a transaction.
	 * @return the inserted AJ_AI_Knowledge_ID.
	 */
	public BigDecimal saveDraft(Properties ctx, AIKnowledgeProposal proposal, String trxName)
	{
		// Validation runs before any transaction is opened, so invalid input never creates one.
		validateContextAndProposal(ctx, proposal);

		if (trxName == null || trxName.trim().length() == 0)
		{
			String ownedTrxName = Trx.createTrxName("AIKnowledgeDraft");
			// The true flag makes Trx.get create the transaction for the freshly generated name.
			Trx trx = Trx.get(ownedTrxName, true);
			try
			{
				BigDecimal knowledgeId = saveDraftInTransaction(ctx, proposal, ownedTrxName);
				// A failed commit is turned into an exception so the catch below rolls back and
				// the caller never receives an id for a header that was not stored.
				if (!trx.commit())
					throw new AdempiereException("No fue posible confirmar el borrador de conocimiento IA.");
				return knowledgeId;
			}
			catch (Exception e)
			{
				// Rolls back the header and any chunks already inserted, then rethrows
				// AdempiereException unchanged and wraps any other exception.
				trx.rollback();
				if (e instanceof AdempiereException)
					throw (AdempiereException) e;
				throw new AdempiereException("No fue posible guardar el borrador de conocimiento IA.", e);
			}
			finally
			{
				trx.close();
			}
		}

		// With a caller transaction, committing, rolling back and closing are left to the caller.
		return saveDraftInTransaction(ctx, proposal, trxName);
	}

	/**
	 * Finds an active header with the same category that is semantically compatible with the new
	 * proposal. Similarity combines exact header identity, name tokens and description tokens; at
	 * most 100 candidates are inspected.
	 *
	 * @param ctx
	 *            context with the current client.
	 * @param proposal
	 *            validated proposal.
	 * @return compatible header id or null when no candidate passes the threshold.
	 */
	public BigDecimal findCompatibleHeader(Properties ctx, AIKnowledgeProposal proposal)
	{
		// Missing context or proposal yields null rather than an exception, so the caller simply
		// creates a new header.
		if (!hasValidClientContext(ctx) || proposal == null)
			return null;

		// Category columns are trimmed and upper-cased in SQL and null becomes '', matching
		// normalizeCategory on the Java side; verified and recently updated headers come first.
		final String sql = "SELECT AJ_AI_Knowledge_ID, Name, Value, Description, IsVerified "
			+ "FROM AJ_AI_Knowledge "
			+ "WHERE AD_Client_ID=? AND IsActive='Y' "
			+ "AND UPPER(COALESCE(TRIM(KnowledgeType),''))=? "
			+ "AND UPPER(COALESCE(TRIM(FunctionalArea),''))=? "
			+ "AND UPPER(COALESCE(TRIM(TechnicalArea),''))=? "
			+ "ORDER BY IsVerified DESC, Updated DESC";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		BigDecimal bestId = null;
		double bestScore = 0d;
		try
		{
			// Null transaction: candidates are read from committed data, independent of any caller
			// transaction.
			pstmt = DB.prepareStatement(sql, null);
			pstmt.setInt(1, Env.getAD_Client_ID(ctx));
			pstmt.setString(2, normalizeCategory(proposal.getKnowledgeType()));
			pstmt.setString(3, normalizeCategory(proposal.getFunctionalArea()));
			pstmt.setString(4, normalizeCategory(proposal.getTechnicalArea()));
			rs = pstmt.executeQuery();
			int inspected = 0;
			// rs.next() is evaluated before the counter check, so exactly the first 100 rows at
			// most are scored.
			while (rs.next() && inspected++ < 100)
			{
				double score = headerSimilarity(proposal, rs.getString(2), rs.getString(3), rs.getString(4));
				// Verified headers get a 0.05 bonus capped at 1; a verified candidate at 0.38
				// becomes 0.43 and passes the threshold.
				if ("Y".equals(rs.getString(5)))
					score = Math.min(1d, score + 0.05d);
				// Strict comparison keeps the earlier row on ties, which the ORDER BY makes the
				// verified or more recently updated one.
				if (score > bestScore)
				{
					bestScore = score;
					bestId = rs.getBigDecimal(1);
				}
			}
		}
		catch (Exception e)
		{
			throw new AdempiereException("No fue posible buscar una cabecera compatible.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
		// bestScore starts at 0, so a candidate scoring 0 is never selected; the threshold is
		// applied only to the single best score.
		return bestScore >= HEADER_SIMILARITY_THRESHOLD ? bestId : null;
	}

	/**
	 * Returns normalized chunk content already present for a header.
	 */
	public Set<String> loadExistingChunkKeys(Properties ctx, BigDecimal knowledgeId)
	{
		// Null input returns an empty set instead of failing.
		Set<String> keys = new HashSet<String>();
		if (ctx == null || knowledgeId == null)
			return keys;
		// The join drops chunks of an inactive header, and the client filter keeps other clients'
		// chunks out.
		final String sql = "SELECT c.Content FROM AJ_AI_KnowledgeChunk c "
			+ "JOIN AJ_AI_Knowledge k ON k.AJ_AI_Knowledge_ID=c.AJ_AI_Knowledge_ID "
			+ "WHERE c.AJ_AI_Knowledge_ID=? AND c.AD_Client_ID=? AND c.IsActive='Y' AND k.IsActive='Y'";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql, null);
			pstmt.setBigDecimal(1, knowledgeId);
			pstmt.setInt(2, Env.getAD_Client_ID(ctx));
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				// Same normalization as the insert paths, so these keys can be compared with
				// normalizeChunkKey of new chunk content.
				String key = normalizeChunkKey(rs.getString(1));
				if (key.length() > 0)
					keys.add(key);
			}
			return keys;
		}
		catch (Exception e)
		{
			throw new AdempiereException("No fue posible leer los chunks de la cabecera compatible.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
	}

	/**
	 * Returns the embedding vectors, as text, of the active embedded chunks of a header.
	 */
	public List<String> loadExistingChunkEmbeddings(Properties ctx, BigDecimal knowledgeId)
	{
		List<String> embeddings = new ArrayList<String>();
		if (ctx == null || knowledgeId == null)
			return embeddings;
		// The ::text cast is PostgreSQL syntax and returns each vector in its text form.
		final String sql = "SELECT c.Embedding::text FROM AJ_AI_KnowledgeChunk c "
			+ "JOIN AJ_AI_Knowledge k ON k.AJ_AI_Knowledge_ID=c.AJ_AI_Knowledge_ID "
			+ "WHERE c.AJ_AI_Knowledge_ID=? AND c.AD_Client_ID=? AND c.IsActive='Y' AND k.IsActive='Y' "
			+ "AND c.IsEmbedded='Y' AND c.Embedding IS NOT NULL";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql, null);
			pstmt.setBigDecimal(1, knowledgeId);
			pstmt.setInt(2, Env.getAD_Client_ID(ctx));
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				String vector = rs.getString(1);
				if (vector != null && vector.trim().length() > 0)
					embeddings.add(vector.trim());
			}
			return embeddings;
		}
		catch (Exception e)
		{
			throw new AdempiereException("No fue posible leer embeddings existentes.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
	}

	/**
	 * Scores in tiers: an identical normalized value gives 1, an identical normalized name gives
	 * 0.95, otherwise the name and description token overlaps are weighted 3 to 1.
	 */
	private double headerSimilarity(AIKnowledgeProposal proposal, String existingName, String existingValue, String existingDescription)
	{
		String proposedValue = normalizeSemantic(proposal.getKnowledgeValue());
		String candidateValue = normalizeSemantic(existingValue);
		// The length check keeps two empty values from counting as a match.
		if (proposedValue.length() > 0 && proposedValue.equals(candidateValue))
			return 1d;

		String proposedName = normalizeSemantic(proposal.getKnowledgeName());
		String candidateName = normalizeSemantic(existingName);
		if (proposedName.length() > 0 && proposedName.equals(candidateName))
			return 0.95d;

		double nameScore = tokenSimilarity(proposedName, candidateName);
		double descriptionScore = tokenSimilarity(normalizeSemantic(proposal.getDescription()), normalizeSemantic(existingDescription));
		// Example: "Cierre contable mensual" against "Cierre contable anual" shares 2 of 4 tokens,
		// so 0.5 times 0.75 is 0.375; with no description overlap that stays below 0.40.
		return nameScore * 0.75d + descriptionScore * 0.25d;
	}

	/**
	 * Jaccard similarity of the token sets, that is shared tokens divided by all distinct tokens;
	 * an empty side gives 0.
	 */
	private double tokenSimilarity(String left, String right)
	{
		Set<String> a = semanticTokens(left);
		Set<String> b = semanticTokens(right);
		if (a.isEmpty() || b.isEmpty())
			return 0d;
		Set<String> intersection = new HashSet<String>(a);
		intersection.retainAll(b);
		Set<String> union = new HashSet<String>(a);
		union.addAll(b);
		return union.isEmpty() ? 0d : ((double) intersection.size() / (double) union.size());
	}

	private Set<String> semanticTokens(String value)
	{
		Set<String> tokens = new HashSet<String>();
		if (value == null)
			return tokens;
		// Input comes from normalizeSemantic, so tokens are upper-case alphanumerics; tokens
		// shorter than 3 characters are dropped, which also removes words such as "DE" or "LA".
		String[] parts = value.split("\\s+");
		for (int i = 0; i < parts.length; i++)
		{
			String token = parts[i];
			if (token.length() >= 3 && !isStopWord(token))
				tokens.add(token);
		}
		return tokens;
	}

	private boolean isStopWord(String token)
	{
		// Compared in upper case because tokens are already upper-cased by normalizeSemantic.
		return "DEL".equals(token)
			|| "LOS".equals(token)
			|| "LAS".equals(token)
			|| "PARA".equals(token)
			|| "CON".equals(token)
			|| "EUREKA".equals(token)
			|| "CONOCIMIENTO".equals(token);
	}

	private String normalizeCategory(String value)
	{
		// Locale.ENGLISH keeps upper-casing independent of the default locale.
		return value == null ? "" : value.trim().toUpperCase(Locale.ENGLISH);
	}

	private String normalizeSemantic(String value)
	{
		if (value == null)
			return "";
		// NFD splits accented letters into base letter plus mark, and removing the marks turns "Ó"
		// into "O".
		String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
			.replaceAll("\\p{M}+", "")
			.toUpperCase(Locale.ENGLISH);
		// Each run of other characters becomes one space, so "Cierre-de  mes!" becomes "CIERRE DE
		// MES".
		return normalized.replaceAll("[^A-Z0-9]+", " ").trim();
	}

	private String normalizeChunkKey(String content)
	{
		// Only trims and collapses whitespace; case is kept, so "Hola" and "hola" are different
		// keys.
		return content == null ? "" : content.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Updates only the metadata of an active AI-generated draft header in its own transaction.
	 * Source text and chunks are left unchanged.
	 */
	public void refreshGeneratedDraftHeaderMetadata(Properties ctx, BigDecimal knowledgeId, AIKnowledgeProposal proposal)
	{
		if (ctx == null || knowledgeId == null || proposal == null)
			return;
		// Always its own transaction, committed independently of any transaction the caller holds.
		String trxName = Trx.createTrxName("AIKnowledgeHeaderMetadata");
		Trx trx = Trx.get(trxName, true);
		PreparedStatement pstmt = null;
		try
		{
			// Only active AI-generated drafts of the context client are changed; if none matches,
			// zero rows are updated and no error is raised.
			final String sql = "UPDATE AJ_AI_Knowledge SET Name=?, Value=?, Description=?, Help=?, "
				+ "KnowledgeType=?, FunctionalArea=?, TechnicalArea=?, Updated=now(), UpdatedBy=? "
				+ "WHERE AJ_AI_Knowledge_ID=? AND AD_Client_ID=? AND IsActive='Y' "
				+ "AND KnowledgeStatus='DR' AND GeneratedByAI='Y'";
			pstmt = DB.prepareStatement(sql, trxName);
			int index = 1;
			// Same length limits as insertKnowledge; Help is written untrimmed.
			pstmt.setString(index++, trimToLength(proposal.getKnowledgeName(), 255));
			pstmt.setString(index++, trimToLength(proposal.getKnowledgeValue(), 80));
			pstmt.setString(index++, trimToLength(proposal.getDescription(), 2000));
			pstmt.setString(index++, proposal.getHelp());
			pstmt.setString(index++, trimToLength(proposal.getKnowledgeType(), 60));
			pstmt.setString(index++, trimToLength(proposal.getFunctionalArea(), 120));
			pstmt.setString(index++, trimToLength(proposal.getTechnicalArea(), 120));
			pstmt.setInt(index++, Env.getAD_User_ID(ctx));
			pstmt.setBigDecimal(index++, knowledgeId);
			pstmt.setInt(index++, Env.getAD_Client_ID(ctx));
			pstmt.executeUpdate();
			// Closed and nulled before commit so the finally block does not close it a second
			// time.
			DB.close(pstmt);
			pstmt = null;
			if (!trx.commit())
				throw new AdempiereException("No fue posible confirmar los metadatos generales.");
		}
		catch (Exception e)
		{
			// Rolls back the update, then rethrows AdempiereException as is and wraps anything
			// else.
			trx.rollback();
			if (e instanceof AdempiereException)
				throw (AdempiereException) e;
			throw new AdempiereException("No fue posible generalizar la cabecera de conocimiento IA.", e);
		}
		finally
		{
			DB.close(pstmt);
			trx.close();
		}
	}

	/**
	 * Appends a batch to an existing draft. Uses the caller's transaction when given, otherwise
	 * its own. Duplicate detection is done after row-locking the header, so chunks identical to
	 * ones already stored for the header are skipped.
	 */
	public int appendDraftBatch(Properties ctx, BigDecimal knowledgeId, List<AIKnowledgeChunkProposal> chunks, String progressReference, String trxName)
	{
		if (!hasValidClientContext(ctx))
			throw new AdempiereException("No existe una compañía o contexto de Sistema válido para guardar el lote IA.");
		// signum() rejects zero as well as negative ids.
		if (knowledgeId == null || knowledgeId.signum() <= 0)
			throw new AdempiereException("La cabecera de conocimiento IA no es válida.");
		if (trxName == null || trxName.trim().length() == 0)
		{
			String ownedTrxName = Trx.createTrxName("AIKnowledgeBatch");
			Trx trx = Trx.get(ownedTrxName, true);
			try
			{
				int inserted = appendDraftBatchInTransaction(ctx, knowledgeId, chunks, progressReference, ownedTrxName);
				if (!trx.commit())
					throw new AdempiereException("No fue posible confirmar el lote de conocimiento IA.");
				return inserted;
			}
			catch (Exception e)
			{
				trx.rollback();
				if (e instanceof AdempiereException)
					throw (AdempiereException) e;
				throw new AdempiereException("No fue posible guardar el lote de conocimiento IA.", e);
			}
			finally
			{
				trx.close();
			}
		}
		// Caller's transaction: the header lock and new chunks stay pending until the caller
		// commits.
		return appendDraftBatchInTransaction(ctx, knowledgeId, chunks, progressReference, trxName);
	}

	/**
	 * Updates the persisted progress marker without inserting any chunk.
	 */
	public void updateDraftProgress(Properties ctx, BigDecimal knowledgeId, String progressReference)
	{
		// With null chunks no rows are inserted, but the header is still locked and its
		// SourceReference rewritten, in a transaction of its own.
		appendDraftBatch(ctx, knowledgeId, null, progressReference, null);
	}

	private int appendDraftBatchInTransaction(Properties ctx, BigDecimal knowledgeId, List<AIKnowledgeChunkProposal> chunks, String progressReference, String trxName)
	{
		int adClientId = Env.getAD_Client_ID(ctx);
		int adOrgId = resolveKnowledgeOrgId(ctx);
		int adUserId = Env.getAD_User_ID(ctx);
		// Locks the header row first, so two batches for the same header run one after another and
		// the duplicate keys and MAX(ChunkNo) read next reflect the other batch's rows.
		lockDraftHeader(knowledgeId, adClientId, trxName);
		Set<String> existingKeys = loadChunkKeysInTransaction(knowledgeId, trxName);
		// Example: if the highest stored ChunkNo is 30, the first new chunk gets 40, the next 50.
		int nextChunkNo = getNextChunkNo(knowledgeId, trxName);
		int inserted = 0;
		if (chunks != null)
		{
			for (int i = 0; i < chunks.size(); i++)
			{
				AIKnowledgeChunkProposal chunk = chunks.get(i);
				if (chunk == null || !chunk.isValid())
					continue;
				String contentKey = normalizeChunkKey(chunk.getContent());
				// add() returns false for content already stored or already taken earlier in this
				// batch, so both kinds of duplicate are skipped without consuming an id.
				if (contentKey.length() == 0 || !existingKeys.add(contentKey))
					continue;
				int nextChunkId = DB.getNextID(adClientId, "AJ_AI_KnowledgeChunk", trxName);
				if (nextChunkId <= 0)
					throw new AdempiereException("No fue posible obtener el ID para AJ_AI_KnowledgeChunk.");
				insertChunk(chunk, BigDecimal.valueOf(nextChunkId), knowledgeId, adClientId, adOrgId, adUserId, nextChunkNo, trxName);
				nextChunkNo += 10;
				inserted++;
			}
		}
		// The progress marker is written even when every chunk was skipped.
		updateProgressReference(knowledgeId, adUserId, progressReference, trxName);
		return inserted;
	}

	/**
	 * Uses the caller's transaction so rows inserted earlier in it count as duplicates too.
	 */
	private Set<String> loadChunkKeysInTransaction(BigDecimal knowledgeId, String trxName)
	{
		Set<String> keys = new HashSet<String>();
		final String sql = "SELECT Content FROM AJ_AI_KnowledgeChunk WHERE AJ_AI_Knowledge_ID=? AND IsActive='Y'";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setBigDecimal(1, knowledgeId);
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				String key = normalizeChunkKey(rs.getString(1));
				if (key.length() > 0)
					keys.add(key);
			}
			return keys;
		}
		catch (Exception e)
		{
			throw new AdempiereException("No fue posible validar chunks duplicados.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
	}

	/**
	 * FOR UPDATE holds the row lock until the surrounding transaction ends; a missing, inactive or
	 * foreign-client header raises an exception instead.
	 */
	private void lockDraftHeader(BigDecimal knowledgeId, int adClientId, String trxName)
	{
		final String sql = "SELECT 1 FROM AJ_AI_Knowledge WHERE AJ_AI_Knowledge_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setBigDecimal(1, knowledgeId);
			pstmt.setInt(2, adClientId);
			rs = pstmt.executeQuery();
			if (!rs.next())
				throw new AdempiereException("La cabecera no existe, no pertenece a la compañía o está inactiva.");
		}
		catch (Exception e)
		{
			if (e instanceof AdempiereException)
				throw (AdempiereException) e;
			throw new AdempiereException("No fue posible bloquear la cabecera de conocimiento IA.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
	}

	private int getNextChunkNo(BigDecimal knowledgeId, String trxName)
	{
		// Considers every chunk of the header, active or not; COALESCE makes an empty header
		// return 0, so numbering starts at 10.
		final String sql = "SELECT COALESCE(MAX(ChunkNo),0) FROM AJ_AI_KnowledgeChunk WHERE AJ_AI_Knowledge_ID=?";
		int current = DB.getSQLValue(trxName, sql, knowledgeId);
		// A negative lookup result is clamped to 0, again giving 10.
		return Math.max(0, current) + 10;
	}

	private void updateProgressReference(BigDecimal knowledgeId, int adUserId, String progressReference, String trxName)
	{
		// SourceReference changes only while the header is in status 'DR'; Updated and UpdatedBy
		// change in every case, and exactly one row must be affected.
		final String sql = "UPDATE AJ_AI_Knowledge SET SourceReference=CASE WHEN KnowledgeStatus='DR' THEN ? ELSE SourceReference END, Updated=now(), UpdatedBy=? "
			+ "WHERE AJ_AI_Knowledge_ID=?";
		PreparedStatement pstmt = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setString(1, trimToLength(progressReference, 500));
			pstmt.setInt(2, adUserId);
			pstmt.setBigDecimal(3, knowledgeId);
			if (pstmt.executeUpdate() != 1)
				throw new AdempiereException("No fue posible actualizar el avance del conocimiento IA.");
		}
		catch (Exception e)
		{
			if (e instanceof AdempiereException)
				throw (AdempiereException) e;
			throw new AdempiereException("Error actualizando el avance del conocimiento IA.", e);
		}
		finally
		{
			DB.close(pstmt);
		}
	}

	/**
	 * Header and chunks share one transaction; if chunk insertion fails, including when no chunk
	 * is valid, the exception propagates and an owning saveDraft rolls back the header too.
	 */
	private BigDecimal saveDraftInTransaction(Properties ctx, AIKnowledgeProposal proposal, String trxName)
	{
		int adClientId = Env.getAD_Client_ID(ctx);
		int adOrgId = resolveKnowledgeOrgId(ctx);
		int adUserId = Env.getAD_User_ID(ctx);

		// IDs come from the per-client sequence inside the transaction; a non-positive value means
		// none could be obtained.
		int nextKnowledgeId = DB.getNextID(adClientId, "AJ_AI_Knowledge", trxName);
		if (nextKnowledgeId <= 0)
			throw new AdempiereException("No fue posible obtener el ID para AJ_AI_Knowledge.");

		BigDecimal knowledgeId = BigDecimal.valueOf(nextKnowledgeId);
		insertKnowledge(proposal, knowledgeId, adClientId, adOrgId, adUserId, trxName);
		insertChunks(proposal, knowledgeId, adClientId, adOrgId, adUserId, trxName);
		return knowledgeId;
	}

	private void validateContextAndProposal(Properties ctx, AIKnowledgeProposal proposal)
	{
		if (!hasValidClientContext(ctx))
			throw new AdempiereException("No existe una compañía o contexto de Sistema válido para guardar el conocimiento IA.");
		if (proposal == null || !proposal.isValid())
			throw new AdempiereException("La propuesta de conocimiento no es válida.");
	}

	/**
	 * Accepts client 0 (System) and any positive id; a blank, non-numeric or negative
	 * "#AD_Client_ID" is rejected, e.g. "abc" or "-1" give false, "0" gives true.
	 */
	private boolean hasValidClientContext(Properties ctx)
	{
		if (ctx == null)
			return false;
		String clientId = ctx.getProperty("#AD_Client_ID");
		if (clientId == null || clientId.trim().length() == 0)
			return false;
		try
		{
			return Integer.parseInt(clientId.trim()) >= 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Records saved in the System client (AD_Client_ID = 0) always use AD_Org_ID = 0; otherwise
	 * the organization from the context is used.
	 */
	private int resolveKnowledgeOrgId(Properties ctx)
	{
		return Env.getAD_Client_ID(ctx) == 0 ? 0 : Env.getAD_Org_ID(ctx);
	}

	/**
	 * Fixed values in the statement mark the header active, status 'DR', priority 0, public,
	 * unverified and AI-generated; the source text is stored in GenerationSource.
	 */
	private void insertKnowledge(AIKnowledgeProposal proposal, BigDecimal knowledgeId, int adClientId, int adOrgId, int adUserId, String trxName)
	{
		final String sql = "INSERT INTO AJ_AI_Knowledge ("
			+ "AJ_AI_Knowledge_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, "
			+ "Name, Value, Description, Help, KnowledgeType, KnowledgeStatus, SourceType, SourceReference, "
			+ "FunctionalArea, TechnicalArea, Priority, IsPublic, IsVerified, GeneratedByAI, "
			+ "GenerationModel, GenerationPrompt, GenerationSource"
			+ ") VALUES (?, ?, ?, 'Y', now(), ?, now(), ?, ?, ?, ?, ?, ?, 'DR', ?, ?, ?, ?, 0, 'Y', 'N', 'Y', ?, ?, ?)";

		PreparedStatement pstmt = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			int i = 1;
			pstmt.setBigDecimal(i++, knowledgeId);
			pstmt.setInt(i++, adClientId);
			pstmt.setInt(i++, adOrgId);
			pstmt.setInt(i++, adUserId); // CreatedBy
			pstmt.setInt(i++, adUserId); // UpdatedBy

			pstmt.setString(i++, trimToLength(proposal.getKnowledgeName(), 255));
			pstmt.setString(i++, trimToLength(proposal.getKnowledgeValue(), 80));
			pstmt.setString(i++, trimToLength(proposal.getDescription(), 2000));
			pstmt.setString(i++, proposal.getHelp());
			// Empty type and source type fall back to FUNCTIONAL_PROCESS and AI_GENERATED before
			// the length cut.
			pstmt.setString(i++, trimToLength(defaultIfEmpty(proposal.getKnowledgeType(), "FUNCTIONAL_PROCESS"), 60));
			pstmt.setString(i++, trimToLength(defaultIfEmpty(proposal.getSourceType(), "AI_GENERATED"), 60));
			pstmt.setString(i++, trimToLength(proposal.getSourceReference(), 500));
			pstmt.setString(i++, trimToLength(proposal.getFunctionalArea(), 120));
			pstmt.setString(i++, trimToLength(proposal.getTechnicalArea(), 120));
			pstmt.setString(i++, trimToLength(proposal.getGenerationModel(), 120));
			pstmt.setString(i++, proposal.getGenerationPrompt());
			pstmt.setString(i++, proposal.getSourceText());

			int count = pstmt.executeUpdate();
			if (count != 1)
				throw new AdempiereException("No se pudo insertar AJ_AI_Knowledge.");
		}
		catch (Exception e)
		{
			// Every failure, including the row-count check above, is wrapped in this exception
			// with the cause attached.
			throw new AdempiereException("Error al insertar la cabecera de conocimiento IA.", e);
		}
		finally
		{
			DB.close(pstmt);
		}
	}

	/**
	 * Deduplicates only within this proposal, and ChunkNo follows the count of inserted chunks, so
	 * skipped ones leave no gap: chunks A, A, B become A at 10 and B at 20.
	 */
	private void insertChunks(AIKnowledgeProposal proposal, BigDecimal knowledgeId, int adClientId, int adOrgId, int adUserId, String trxName)
	{
		List<AIKnowledgeChunkProposal> chunks = proposal.getChunks();
		Set<String> insertedKeys = new HashSet<String>();
		int insertedChunks = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			AIKnowledgeChunkProposal chunk = chunks.get(i);
			if (chunk == null || !chunk.isValid())
				continue;
			String contentKey = normalizeChunkKey(chunk.getContent());
			if (contentKey.length() == 0 || !insertedKeys.add(contentKey))
				continue;
			int nextChunkId = DB.getNextID(adClientId, "AJ_AI_KnowledgeChunk", trxName);
			if (nextChunkId <= 0)
				throw new AdempiereException("No fue posible obtener el ID para AJ_AI_KnowledgeChunk.");
			insertChunk(chunk, BigDecimal.valueOf(nextChunkId), knowledgeId, adClientId, adOrgId, adUserId, (insertedChunks + 1) * 10, trxName);
			insertedChunks++;
		}
		// A draft with no stored chunk is rejected, which rolls back the header in the owning
		// transaction.
		if (insertedChunks == 0)
			throw new AdempiereException("La propuesta no contiene fragmentos válidos para guardar.");
	}

	/**
	 * New chunks are Spanish ('es'), in status 'DR', unverified and IsEmbedded 'N', so
	 * loadExistingChunkEmbeddings does not return them until IsEmbedded is 'Y' and an embedding is
	 * present.
	 */
	private void insertChunk(AIKnowledgeChunkProposal chunk, BigDecimal chunkId, BigDecimal knowledgeId, int adClientId, int adOrgId, int adUserId, int chunkNo, String trxName)
	{
		final String sql = "INSERT INTO AJ_AI_KnowledgeChunk ("
			+ "AJ_AI_KnowledgeChunk_ID, AJ_AI_Knowledge_ID, AD_Client_ID, AD_Org_ID, IsActive, "
			+ "Created, CreatedBy, Updated, UpdatedBy, ChunkNo, Title, Content, Language, "
			+ "KnowledgeStatus, IsVerified, IsEmbedded, GeneratedByAI"
			+ ") VALUES (?, ?, ?, ?, 'Y', now(), ?, now(), ?, ?, ?, ?, 'es', 'DR', 'N', 'N', 'Y')";

		PreparedStatement pstmt = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			int i = 1;
			pstmt.setBigDecimal(i++, chunkId);
			pstmt.setBigDecimal(i++, knowledgeId);
			pstmt.setInt(i++, adClientId);
			pstmt.setInt(i++, adOrgId);
			pstmt.setInt(i++, adUserId); // CreatedBy
			pstmt.setInt(i++, adUserId); // UpdatedBy
			pstmt.setInt(i++, chunkNo);
			pstmt.setString(i++, trimToLength(chunk.getTitle(), 255));
			// Content is stored as given; the collapsed form is used only as a duplicate key.
			pstmt.setString(i++, chunk.getContent());

			int count = pstmt.executeUpdate();
			if (count != 1)
				throw new AdempiereException("No se pudo insertar AJ_AI_KnowledgeChunk.");
		}
		catch (Exception e)
		{
			throw new AdempiereException("Error al insertar un fragmento de conocimiento IA.", e);
		}
		finally
		{
			DB.close(pstmt);
		}
	}

	/**
	 * Null stays null; the value is trimmed before cutting, so "  abcd " with limit 3 becomes
	 * "abc".
	 */
	private String trimToLength(String value, int maxLength)
	{
		if (value == null)
			return null;
		String trimmed = value.trim();
		return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
	}

	private String defaultIfEmpty(String value, String defaultValue)
	{
		// Returns the trimmed value, or the default when the value is null or only whitespace.
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}
}
