/*
 * Turns free source text into knowledge proposals by cutting it into paragraph-based batches under
 * a configured character limit, prompting a chat model once per batch with a short head-and-tail
 * sample of the whole document, and parsing each reply into a proposal with chunks.
 * generateProposal merges every batch into one in-memory proposal and fails as soon as one batch
 * fails. generateAndSaveIncrementally classifies each chunk on its own and groups chunks by type
 * and areas. It drops exact and embedding-similar duplicates and saves each group under its own
 * header through AIKnowledgeSaveService as batches finish, reporting to a ProgressListener.
 * Model-supplied catalog values are matched case-insensitively against fixed lists, then against
 * the window's values, then fall back to the list's last entry. Batch size, retry count and
 * similarity threshold are read from system configuration and clamped to fixed ranges.
 */
package org.telnolia.ai.knowledge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.integration.ollama.OllamaChatService;
import org.compiere.model.MSysConfig;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class AIKnowledgeGenerationService {

	private static final CLogger	log											= CLogger.getCLogger(AIKnowledgeGenerationService.class);
	/**
	 * System configuration keys, read on every run for the client of Env.getCtx(); the getters
	 * below clamp whatever is configured, so an out-of-range setting never reaches the batching or
	 * retry logic unchanged.
	 */
	public static final String SYSCONFIG_BATCH_MAX_CHARS = "EUREKA_AI_KNOWLEDGE_BATCH_MAX_CHARS";
	public static final String SYSCONFIG_BATCH_RETRIES = "EUREKA_AI_KNOWLEDGE_BATCH_RETRIES";
	public static final String SYSCONFIG_DUPLICATE_SIMILARITY = "EUREKA_AI_KNOWLEDGE_DUPLICATE_SIMILARITY";

	/**
	 * Batch size bounds: a configured 500 becomes 2000, a configured 20000 becomes 16000, and a
	 * missing setting gives 7000.
	 */
	private static final int		DEFAULT_BATCH_MAX_CHARS						= 7000;
	private static final int		MIN_BATCH_MAX_CHARS							= 2000;
	private static final int		MAX_BATCH_MAX_CHARS							= 16000;
	/**
	 * Retries beyond the first attempt: a configured -1 becomes 0 and 5 becomes 3, so a batch gets
	 * between one and four model calls in total.
	 */
	private static final int		DEFAULT_BATCH_RETRIES						= 1;
	private static final int		MAX_BATCH_RETRIES							= 3;
	/**
	 * Limit of the whole-document sample put into every prompt; longer sources keep the first 1666
	 * and the last 834 characters (2500 * 2 / 3 = 1666 with integer division).
	 */
	private static final int		DOCUMENT_OVERVIEW_MAX_CHARS					= 2500;
	/**
	 * Cosine similarity at or above which a new chunk counts as a repeat of a stored one;
	 * configured values are clamped to the range 0.88 to 0.995.
	 */
	private static final double		DEFAULT_DUPLICATE_SIMILARITY				= 0.94D;

	/**
	 * Callbacks for callers that show progress; batch numbers are 1-based and total is the number
	 * of batches, and only onBatchCompleted has to be implemented.
	 */
	public interface ProgressListener {

		/**
		 * In generateProposal chunks is the merged chunk count so far; in incremental mode it is
		 * the sum of chunks saved in this run across all header groups.
		 */
		void onBatchCompleted(int batch, int total, int chunks);

		/**
		 * Called once per group saved within a batch, so one batch can fire it several times with
		 * different knowledge ids; insertedChunks is the list size for a new header or the count
		 * returned by appendDraftBatch.
		 */
		default void onBatchCommitted(int batch, int total, int insertedChunks, BigDecimal knowledgeId) {

		}

		/**
		 * Fired when a batch fails after all retries, when a header lookup fails, or when saving a
		 * group fails, so it can fire more than once for the same batch.
		 */
		default void onBatchFailed(int batch, int total, String message) {

		}
	}

	/**
	 * One chat service per instance, used both for generation (ask) and for chunk embeddings
	 * (embed).
	 */
	private final OllamaChatService					ollamaService								= new OllamaChatService();

	private final AIKnowledgeProposalParser			parser										= new AIKnowledgeProposalParser();

	/**
	 * Knowledge type catalog. resolveCatalogValue falls back to the last entry, GLOSSARY, so order
	 * matters. The prompt text and knowledgeTypeLabel list these codes separately, so a new code
	 * must be added in all three places.
	 */
	private static final String						KNOWLEDGE_TYPES[]							= {
		"FUNCTIONAL_PROCESS",
		"BUSINESS_RULE",
		"WINDOW_HELP",
		"TABLE_SCHEMA",
		"SQL_EXAMPLE",
		"ERROR_SOLUTION",
		"SUPPORT_CASE",
		"CONFIGURATION",
		"INTEGRATION",
		"CUSTOMIZATION",
		"DEVELOPER_GUIDE",
		"USER_MANUAL",
		"ORGANIZATIONAL_KNOWLEDGE",
		"COMPANY_HISTORY",
		"TEAM_PROFILE",
		"PEOPLE_DIRECTORY",
		"INTERNAL_POLICY",
		"GLOSSARY"
	};
	/**
	 * Functional area catalog, printed into the prompt by appendCatalog; matches return this exact
	 * spelling, accents included, and the fallback is the last entry, General.
	 */
	private static final String						FUNCTIONAL_AREAS[]							= {
		"Ventas",
		"Compras",
		"Inventario",
		"Contabilidad",
		"Tesorería",
		"Terceros",
		"Producción",
		"Activos",
		"Proyectos",
		"Sistema",
		"Institucional",
		"Organización",
		"Soporte",
		"Desarrollo",
		"General"
	};
	/**
	 * Technical area catalog, printed into the prompt by appendCatalog; the fallback is the last
	 * entry, General.
	 */
	private static final String						TECHNICAL_AREAS[]							= {
		"Base de datos",
		"Modelo documental",
		"WebUI",
		"ZK",
		"Java",
		"Procesos",
		"Reportes",
		"Seguridad",
		"Integraciones",
		"Diccionario",
		"Institucional",
		"Organizacional",
		"Historia",
		"Equipo",
		"Soporte",
		"Documentación",
		"General"
	};
	/**
	 * Per-classification bookkeeping for the incremental run, one entry per
	 * type/functional/technical combination, holding the header proposal, its database id and the
	 * content keys already stored under it.
	 */
	private static final class KnowledgeGroupState {

		private String						knowledgeType;

		private String						functionalArea;

		private String						technicalArea;

		/**
		 * Header built by createGroupState; its chunk list grows only with chunks saved in this
		 * run, so countPersistedChunks never counts chunks loaded from a reused header.
		 */
		private AIKnowledgeProposal			proposal;

		/**
		 * Stays null until findCompatibleHeader matches a header or saveDraft creates one; a null
		 * id makes the next save of this group call saveDraft again.
		 */
		private BigDecimal					knowledgeId;

		/**
		 * True when the header came from findCompatibleHeader rather than being created in this
		 * run.
		 */
		private boolean						reused;

		/**
		 * Guards result.addHeader so each header is added to the result only once, whether it was
		 * reused or created later.
		 */
		private boolean						registered;

		/**
		 * Normalized content keys (see buildChunkKey) of chunks already stored under this header,
		 * loaded on reuse and extended after each successful save.
		 */
		private final Set<String>			knownChunks									= new HashSet<String>();
	}

	/**
	 * Same as the full overload with no progress listener.
	 */
	public AIKnowledgeProposal generateProposal(String sourceText, String knowledgeType, String functionalArea, String technicalArea, String modelName)
			throws Exception {

		return generateProposal(sourceText, knowledgeType, functionalArea, technicalArea, modelName, null);
	}

	public AIKnowledgeProposal generateProposal(String sourceText, String knowledgeType, String functionalArea, String technicalArea, String modelName,
			ProgressListener progressListener) throws Exception {

		// Blank input is rejected before any model call.
		if (sourceText == null || sourceText.trim().length() == 0) {
			throw new Exception("Debe ingresar texto fuente para generar conocimiento.");
		}

		String normalizedSource = normalizeSource(sourceText);
		// Always yields at least one batch, so the loop below runs at least once.
		List<String> batches = splitIntoSemanticBatches(normalizedSource, getBatchMaxChars());
		// Built once and repeated verbatim in every batch prompt so the model keeps the document's
		// context.
		String documentOverview = buildDocumentOverview(normalizedSource);
		AIKnowledgeProposal consolidated = null;
		StringBuilder generationTrace = new StringBuilder();
		StringBuilder responseTrace = new StringBuilder();
		// Normalized content keys of chunks already merged, used to drop repeats across batches.
		Set<String> existingChunks = new HashSet<String>();

		for (int index = 0; index < batches.size(); index++) {
			String prompt = buildPrompt(batches.get(index), knowledgeType, functionalArea, technicalArea, index + 1, batches.size(), documentOverview);
			// A batch that still fails after its retries throws out of this method, so one failed
			// batch aborts the whole proposal.
			AIKnowledgeProposal batch = generateBatchWithRetry(prompt, modelName, index + 1, batches.size());

			// The first batch's proposal is reused as the result, so header fields come from batch
			// 1; later batches contribute only chunks whose normalized content is new.
			if (consolidated == null) {
				consolidated = batch;
				addChunkKeys(consolidated, existingChunks);
			} else {
				mergeChunks(consolidated, batch, existingChunks);
			}

			if (generationTrace.length() > 0) {
				generationTrace.append("\n\n");
			}

			// The trace keeps every batch's prompt under a "LOTE n DE total" line, separated by a
			// blank line.
			generationTrace.append("LOTE ").append(index + 1).append(" DE ").append(batches.size()).append('\n').append(prompt);

			if (responseTrace.length() > 0) {
				responseTrace.append("\n\n");
			}

			responseTrace.append("LOTE ").append(index + 1).append(" DE ").append(batches.size()).append('\n').append(batch.getRawResponse());

			if (progressListener != null) {
				progressListener.onBatchCompleted(index + 1, batches.size(), consolidated.getChunks().size());
			}
		}

		// consolidated can only be null if no batch ran; isValid is the proposal's own check on
		// what the model produced.
		if (consolidated == null || !consolidated.isValid()) {
			throw new Exception("No fue posible generar una propuesta de conocimiento válida.");
		}

		consolidated.setSourceText(normalizedSource);
		consolidated.setGenerationModel(modelName);
		consolidated.setGenerationPrompt(generationTrace.toString());
		consolidated.setRawResponse(responseTrace.toString());
		consolidated.setSourceType("AI_GENERATED_BATCH");
		// The model's value is replaced by the catalog spelling, e.g. "glossary" becomes
		// "GLOSSARY"; an unknown value with an unknown window value ends up as the catalog's last
		// entry.
		consolidated.setKnowledgeType(resolveCatalogValue(consolidated.getKnowledgeType(), KNOWLEDGE_TYPES, knowledgeType));
		consolidated.setFunctionalArea(resolveCatalogValue(consolidated.getFunctionalArea(), FUNCTIONAL_AREAS, functionalArea));
		consolidated.setTechnicalArea(resolveCatalogValue(consolidated.getTechnicalArea(), TECHNICAL_AREAS, technicalArea));

		// A blank code is derived from the name, e.g. "Estados documentales" gives
		// "ESTADOS_DOCUMENTALES".
		if (consolidated.getKnowledgeValue() == null || consolidated.getKnowledgeValue().trim().length() == 0) {
			consolidated.setKnowledgeValue(buildValueFromName(consolidated.getKnowledgeName()));
		}

		return consolidated;
	}

	/**
	 * Generates knowledge in batches and persists confirmed batches immediately.
	 */
	public AIKnowledgeIncrementalResult generateAndSaveIncrementally(Properties ctx, String sourceText, String knowledgeType, String functionalArea,
			String technicalArea, String modelName, AIKnowledgeSaveService saveService, ProgressListener progressListener) throws Exception {

		// Both checks run before any model call or database work.
		if (sourceText == null || sourceText.trim().length() == 0) {
			throw new Exception("Debe ingresar texto fuente para generar conocimiento.");
		}

		if (saveService == null) {
			throw new Exception("No existe servicio para persistir el conocimiento por lotes.");
		}

		String normalizedSource = normalizeSource(sourceText);
		List<String> batches = splitIntoSemanticBatches(normalizedSource, getBatchMaxChars());
		String documentOverview = buildDocumentOverview(normalizedSource);
		AIKnowledgeIncrementalResult result = new AIKnowledgeIncrementalResult();
		result.setTotalBatches(batches.size());
		// Interim label read by buildProgressReference until the loop ends and it is replaced by
		// the number of combinations.
		result.setGroupCategory("clasificación individual por chunk");
		// Keyed by buildGroupCategory, e.g. "GLOSSARY / General / WebUI"; the linked map keeps the
		// order in which combinations first appear across batches.
		Map<String, KnowledgeGroupState> groups = new LinkedHashMap<String, KnowledgeGroupState>();
		// Content keys across all groups, so a chunk already stored under any header of this run
		// is skipped even when it falls into a different group.
		Set<String> trustedChunks = new HashSet<String>();
		// Embeddings of stored and newly saved chunks across all groups; every new chunk is
		// compared against all of them.
		List<double[]> trustedEmbeddings = new ArrayList<double[]>();
		// Read once so every batch in the run uses the same threshold.
		double duplicateSimilarity = getDuplicateSimilarityThreshold();
		StringBuilder generationTrace = new StringBuilder();
		StringBuilder responseTrace = new StringBuilder();

		for (int index = 0; index < batches.size(); index++) {

			int batchNumber = index + 1;
			String prompt = buildPrompt(batches.get(index), knowledgeType, functionalArea, technicalArea, batchNumber, batches.size(), documentOverview);
			AIKnowledgeProposal batch;

			try {
				batch = generateBatchWithRetry(prompt, modelName, batchNumber, batches.size());
			} catch (Exception e) {
				String message = compactError(e);
				result.addFailure(batchNumber, message);
				persistProgressSafely(ctx, result, saveService);
				if (progressListener != null) {
					progressListener.onBatchFailed(batchNumber, batches.size(), message);
				}
				continue;
			}

				// Writes the resolved catalog values into every chunk and groups them by
				// combination in order of first appearance.
				Map<String, List<AIKnowledgeChunkProposal>> groupedChunks = classifyAndGroupChunks(batch, knowledgeType, functionalArea, technicalArea);
				// Becomes true once at least one group of this batch has been saved, which decides
				// whether the batch counts as committed.
				boolean committedBatch = false;

				for (Map.Entry<String, List<AIKnowledgeChunkProposal>> groupEntry : groupedChunks.entrySet()) {

					List<AIKnowledgeChunkProposal> groupChunks = groupEntry.getValue();

					if (groupChunks == null || groupChunks.isEmpty()) {
						continue;
					}

					// All chunks in a group share the same three values, since the group key is
					// built from them, so the first chunk stands for the group.
					AIKnowledgeChunkProposal classifiedChunk = groupChunks.get(0);
					KnowledgeGroupState state = groups.get(groupEntry.getKey());

					// A combination seen for the first time gets a header proposal named after its
					// classification, and the save service is asked for a matching stored header.
					if (state == null) {
						state = createGroupState(batch, classifiedChunk, normalizedSource, modelName, prompt, result);
						groups.put(groupEntry.getKey(), state);

						try {
							state.knowledgeId = saveService.findCompatibleHeader(ctx, state.proposal);

							// On reuse the stored header's metadata is refreshed and its chunk
							// keys and embeddings are loaded, so new chunks are checked against
							// what is already stored.
							if (state.knowledgeId != null) {
								saveService.refreshGeneratedDraftHeaderMetadata(ctx, state.knowledgeId, state.proposal);
								state.reused = true;
								state.knownChunks.addAll(saveService.loadExistingChunkKeys(ctx, state.knowledgeId));
								trustedChunks.addAll(state.knownChunks);
								List<String> storedEmbeddings = saveService.loadExistingChunkEmbeddings(ctx, state.knowledgeId);
								// Stored embeddings that do not parse are left out, so those
								// chunks are only guarded by the exact content check.
								for (int embeddingIndex = 0; embeddingIndex < storedEmbeddings.size(); embeddingIndex++) {
									double[] embedding = parseEmbeddingVector(storedEmbeddings.get(embeddingIndex));
									if (embedding != null) {
										trustedEmbeddings.add(embedding);
									}
								}
								// A reused header is added to the result right away, even if none
								// of this run's chunks are later appended to it.
								result.addHeader(state.knowledgeId, state.proposal, true);
								state.registered = true;
							}
						} catch (Exception e) {
							// Removing the state makes the next batch with the same combination
							// retry the lookup; this group's chunks from the current batch are
							// dropped.
							groups.remove(groupEntry.getKey());
							String message = "Error buscando cabecera para " + groupEntry.getKey()
									+ ": " + compactError(e);
							result.addFailure(batchNumber, message);
							if (progressListener != null) {
								progressListener.onBatchFailed(batchNumber, batches.size(), message);
							}
							continue;
						}
					}

					// Fresh header copy with no chunks that collects only this batch's new chunks
					// for the group.
					AIKnowledgeProposal groupedBatch = copyHeader(state.proposal);
					// Working copies let this batch's accepted keys and vectors catch repeats
					// within the batch without touching the shared sets until the save succeeds.
					Set<String> candidateChunks = new HashSet<String>(state.knownChunks);
					List<double[]> candidateEmbeddings = new ArrayList<double[]>(trustedEmbeddings);
					// Vectors of chunks accepted in this batch, added to trustedEmbeddings only
					// after a successful save.
					List<double[]> batchEmbeddings = new ArrayList<double[]>();

					for (int chunkIndex = 0; chunkIndex < groupChunks.size(); chunkIndex++) {
						AIKnowledgeChunkProposal chunk = groupChunks.get(chunkIndex);
						String chunkKey = buildChunkKey(chunk);
						// Keys match after trimming and collapsing whitespace, case kept; empty
						// content is counted as a duplicate too. "Estado  VO" and "Estado VO"
						// collide, "estado vo" does not.
						if (chunkKey.length() == 0 || trustedChunks.contains(chunkKey) || candidateChunks.contains(chunkKey)) {
							result.incrementSkippedDuplicateChunks();
							continue;
						}

						// If the embedding call fails the chunk gets no vector and passes on the
						// exact-key check alone.
						double[] embedding = createEmbeddingSafely(chunk.getContent());
						// With the default threshold, a cosine of 0.95 against any stored or
						// earlier accepted vector skips the chunk, while 0.93 keeps it.
						if (embedding != null && isSemanticallyDuplicated(embedding, candidateEmbeddings, duplicateSimilarity)) {
							result.incrementSkippedSemanticDuplicateChunks();
							continue;
						}

						groupedBatch.addChunk(chunk);
						candidateChunks.add(chunkKey);
						if (embedding != null) {
							candidateEmbeddings.add(embedding);
							batchEmbeddings.add(embedding);
						}
					}

					// A group whose chunks were all repeats saves nothing and fires no callbacks.
					if (groupedBatch.getChunks().isEmpty()) {
						continue;
					}

					// Classification is forced to the group's values, so the header and its chunks
					// always agree with the group key.
					applyBatchMetadata(groupedBatch, normalizedSource, modelName, prompt, state.knowledgeType, state.functionalArea,
							state.technicalArea, result);

					try {
						// Built before this batch is counted, so it reflects only previously
						// committed batches.
						String progressReference = result.buildProgressReference();
						int insertedChunks;
						// The first save for a group creates the header together with its chunks;
						// later saves append to it and report their own inserted count.
						if (state.knowledgeId == null) {
							state.knowledgeId = saveService.saveDraft(ctx, groupedBatch, null);
							insertedChunks = groupedBatch.getChunks().size();
						} else {
							insertedChunks = saveService.appendDraftBatch(ctx, state.knowledgeId, groupedBatch.getChunks(),
									progressReference, null);
						}

						if (!state.registered) {
							result.addHeader(state.knowledgeId, state.proposal, state.reused);
							state.registered = true;
						}

						// Keys are recorded only after the save succeeds, so a failed save leaves
						// the group free to store the same content in a later batch.
						for (int chunkIndex = 0; chunkIndex < groupedBatch.getChunks().size(); chunkIndex++) {
							AIKnowledgeChunkProposal persistedChunk = groupedBatch.getChunks().get(chunkIndex);
							String persistedChunkKey = buildChunkKey(persistedChunk);
							if (persistedChunkKey.length() > 0 && state.knownChunks.add(persistedChunkKey)) {
								trustedChunks.add(persistedChunkKey);
								state.proposal.addChunk(persistedChunk);
							}
						}
						// Vectors become comparison targets only once their chunks are stored.
						trustedEmbeddings.addAll(batchEmbeddings);

						committedBatch = true;
						if (progressListener != null) {
							progressListener.onBatchCommitted(batchNumber, batches.size(), insertedChunks, state.knowledgeId);
						}
					} catch (Exception e) {
						String message = "Error guardando grupo " + groupEntry.getKey() + ": " + compactError(e);
						result.addFailure(batchNumber, message);
						if (progressListener != null) {
							progressListener.onBatchFailed(batchNumber, batches.size(), message);
						}
					}
				}

				// The batch counts as committed when at least one group was saved; only committed
				// batches enter the traces.
				if (committedBatch) {
					result.incrementCommittedBatches();
					appendTrace(generationTrace, batchNumber, batches.size(), prompt);
					appendTrace(responseTrace, batchNumber, batches.size(), batch.getRawResponse());
					if (progressListener != null) {
						progressListener.onBatchCompleted(batchNumber, batches.size(), countPersistedChunks(groups));
					}
				}

				// Runs after every batch, committed or not, on every header added so far.
				persistProgressSafely(ctx, result, saveService);
		}

		// Fails when no header reached the result, neither created nor reused, and lists all
		// recorded failures.
		if (result.getKnowledgeIds().isEmpty()) {
			throw new Exception("Ningún lote pudo generar y confirmar conocimiento válido. " + result.getFailureMessages());
		}

		// Counts every combination still held, including groups whose save always failed and so
		// have no id.
		result.setGroupCategory(groups.size() + " combinaciones de clasificación");
		// These setters change the in-memory header proposals only, giving each one the shared
		// traces of all committed batches; the call below writes just the progress reference.
		for (KnowledgeGroupState state : groups.values()) {
			if (state.knowledgeId == null) {
				continue;
			}
			state.proposal.setSourceText(normalizedSource);
			state.proposal.setGenerationModel(modelName);
			state.proposal.setGenerationPrompt(generationTrace.toString());
			state.proposal.setRawResponse(responseTrace.toString());
			state.proposal.setSourceType("AI_GENERATED_MULTI_HEADER");
			state.proposal.setSourceReference(result.buildProgressReference());
		}
		persistProgressSafely(ctx, result, saveService);
		return result;
	}

	/**
	 * Single-header variant: the classification is fixed from the first batch that generates
	 * successfully, and every later batch appends its new chunks under that one header, with
	 * exact-content duplicate checks only.
	 */
	private AIKnowledgeIncrementalResult generateAndSaveSingleHeaderLegacy(Properties ctx, String sourceText, String knowledgeType, String functionalArea,
			String technicalArea, String modelName, AIKnowledgeSaveService saveService, ProgressListener progressListener) throws Exception {

		if (sourceText == null || sourceText.trim().length() == 0) {
			throw new Exception("Debe ingresar texto fuente para generar conocimiento.");
		}

		if (saveService == null) {
			throw new Exception("No existe servicio para persistir el conocimiento por lotes.");
		}

		String normalizedSource = normalizeSource(sourceText);
		List<String> batches = splitIntoSemanticBatches(normalizedSource, getBatchMaxChars());
		String documentOverview = buildDocumentOverview(normalizedSource);
		AIKnowledgeIncrementalResult result = new AIKnowledgeIncrementalResult();
		result.setTotalBatches(batches.size());

		AIKnowledgeProposal consolidated = null;
		Set<String> existingChunks = new HashSet<String>();
		StringBuilder generationTrace = new StringBuilder();
		StringBuilder responseTrace = new StringBuilder();
		String groupKnowledgeType = null;
		String groupFunctionalArea = null;
		String groupTechnicalArea = null;

		for (int index = 0; index < batches.size(); index++) {

			int batchNumber = index + 1;
			String prompt = buildPrompt(batches.get(index), knowledgeType, functionalArea, technicalArea, batchNumber, batches.size(), documentOverview);
			AIKnowledgeProposal batch;

			try {
				batch = generateBatchWithRetry(prompt, modelName, batchNumber, batches.size());
			} catch (Exception e) {
				String message = compactError(e);
				result.addFailure(batchNumber, message);
				persistProgressSafely(ctx, result, saveService);
				if (progressListener != null) {
					progressListener.onBatchFailed(batchNumber, batches.size(), message);
				}
				continue;
			}

			// Resolved once from the first successful batch; every later batch is forced to the
			// same three values.
			if (groupKnowledgeType == null) {
				groupKnowledgeType = resolveCatalogValue(batch.getKnowledgeType(), KNOWLEDGE_TYPES, knowledgeType);
				groupFunctionalArea = resolveCatalogValue(batch.getFunctionalArea(), FUNCTIONAL_AREAS, functionalArea);
				groupTechnicalArea = resolveCatalogValue(batch.getTechnicalArea(), TECHNICAL_AREAS, technicalArea);
				result.setGroupCategory(buildGroupCategory(groupKnowledgeType, groupFunctionalArea, groupTechnicalArea));
			}

			// Applied before the header lookup so findCompatibleHeader sees the resolved
			// classification and a derived code.
			applyBatchMetadata(batch, normalizedSource, modelName, prompt, groupKnowledgeType, groupFunctionalArea, groupTechnicalArea, result);

			// The lookup runs until a header id is known; a failed lookup skips this batch, and
			// the next batch tries again.
			if (result.getKnowledgeId() == null) {
				try {
					BigDecimal existingHeaderId = saveService.findCompatibleHeader(ctx, batch);
					if (existingHeaderId != null) {
						result.setKnowledgeId(existingHeaderId);
						result.setReusedHeader(true);
						existingChunks.addAll(saveService.loadExistingChunkKeys(ctx, existingHeaderId));
						// On reuse the result starts from a header copy with no chunks, while
						// existingChunks holds the stored keys so they are not appended again.
						consolidated = copyHeader(batch);
					}
				} catch (Exception e) {
					String message = "Error buscando cabecera compatible: " + compactError(e);
					result.addFailure(batchNumber, message);
					if (progressListener != null) {
						progressListener.onBatchFailed(batchNumber, batches.size(), message);
					}
					continue;
				}
			}

			// Keeps chunks whose key is non-empty and not yet stored; there is no embedding
			// comparison in this variant.
			AIKnowledgeProposal batchToPersist = copyHeader(batch);
			for (int chunkIndex = 0; chunkIndex < batch.getChunks().size(); chunkIndex++) {
				AIKnowledgeChunkProposal chunk = batch.getChunks().get(chunkIndex);
				String key = buildChunkKey(chunk);
				if (key.length() > 0 && !existingChunks.contains(key)) {
					batchToPersist.addChunk(chunk);
				}
			}
			applyBatchMetadata(batchToPersist, normalizedSource, modelName, prompt, groupKnowledgeType, groupFunctionalArea, groupTechnicalArea, result);

			try {
				BigDecimal knowledgeId = result.getKnowledgeId();
				// Numbered by committed batches plus one, so with batch 2 failed the third batch
				// is reported as 2/total.
				String progressReference = buildProgressReference(result.getCommittedBatches() + 1, result);
				batchToPersist.setSourceReference(progressReference);
				int insertedChunks;
				if (knowledgeId == null) {
					// Thrown inside the try, so it is handled as a save failure for this batch and
					// the next batch may create the header instead.
					if (!batchToPersist.isValid()) {
						throw new Exception("El primer lote no contiene chunks nuevos para crear la cabecera.");
					}
					knowledgeId = saveService.saveDraft(ctx, batchToPersist, null);
					result.setKnowledgeId(knowledgeId);
					insertedChunks = batchToPersist.getChunks().size();
					// The header copy has no chunks yet; the loop below adds the saved ones.
					consolidated = copyHeader(batchToPersist);
				} else {
					insertedChunks = saveService.appendDraftBatch(ctx, knowledgeId, batchToPersist.getChunks(), progressReference, null);
				}

				// Set.add returns false for a key already seen, so each content appears once in
				// the consolidated proposal.
				for (int chunkIndex = 0; chunkIndex < batchToPersist.getChunks().size(); chunkIndex++) {
					AIKnowledgeChunkProposal chunk = batchToPersist.getChunks().get(chunkIndex);
					String key = buildChunkKey(chunk);
					if (key.length() > 0 && existingChunks.add(key)) {
						consolidated.addChunk(chunk);
					}
				}

				result.incrementCommittedBatches();
				appendTrace(generationTrace, batchNumber, batches.size(), prompt);
				appendTrace(responseTrace, batchNumber, batches.size(), batch.getRawResponse());

				if (progressListener != null) {
					// Both callbacks fire here: the running chunk total first, then this batch's
					// inserted count.
					progressListener.onBatchCompleted(batchNumber, batches.size(), consolidated.getChunks().size());
					progressListener.onBatchCommitted(batchNumber, batches.size(), insertedChunks, knowledgeId);
				}
			} catch (Exception e) {
				String message = "Error guardando el lote: " + compactError(e);
				result.addFailure(batchNumber, message);
				persistProgressSafely(ctx, result, saveService);
				if (progressListener != null) {
					progressListener.onBatchFailed(batchNumber, batches.size(), message);
				}
			}
		}

		// Both checks are needed: a reused header id alone leaves consolidated set, but a first
		// save that failed leaves both null.
		if (result.getKnowledgeId() == null || consolidated == null) {
			throw new Exception("Ningún lote pudo generar y confirmar conocimiento válido. " + result.getFailureMessages());
		}

		consolidated.setSourceText(normalizedSource);
		consolidated.setGenerationModel(modelName);
		consolidated.setGenerationPrompt(generationTrace.toString());
		consolidated.setRawResponse(responseTrace.toString());
		consolidated.setSourceType("AI_GENERATED_INCREMENTAL");
		consolidated.setSourceReference(result.buildProgressReference());
		result.setProposal(consolidated);
		persistProgressSafely(ctx, result, saveService);
		return result;
	}

	/**
	 * Copies only the header fields; chunks, source text, model, prompt and reference are not
	 * carried over, so callers apply them again with applyBatchMetadata.
	 */
	private AIKnowledgeProposal copyHeader(AIKnowledgeProposal source) {
		AIKnowledgeProposal target = new AIKnowledgeProposal();
		target.setKnowledgeName(source.getKnowledgeName());
		target.setKnowledgeValue(source.getKnowledgeValue());
		target.setDescription(source.getDescription());
		target.setHelp(source.getHelp());
		target.setKnowledgeType(source.getKnowledgeType());
		target.setFunctionalArea(source.getFunctionalArea());
		target.setTechnicalArea(source.getTechnicalArea());
		target.setSourceType(source.getSourceType());
		return target;
	}

	/**
	 * Overwrites the classification with the given values, fills an empty code from the name, and
	 * stamps source, model, prompt, type tag and the result's current progress reference.
	 */
	private void applyBatchMetadata(AIKnowledgeProposal batch, String sourceText, String modelName, String prompt, String knowledgeType,
			String functionalArea, String technicalArea, AIKnowledgeIncrementalResult result) {
		batch.setKnowledgeType(knowledgeType);
		batch.setFunctionalArea(functionalArea);
		batch.setTechnicalArea(technicalArea);
		if (batch.getKnowledgeValue() == null || batch.getKnowledgeValue().length() == 0) {
			batch.setKnowledgeValue(buildValueFromName(batch.getKnowledgeName()));
		}
		batch.setSourceText(sourceText);
		batch.setGenerationModel(modelName);
		batch.setGenerationPrompt(prompt);
		batch.setSourceType("AI_GENERATED_INCREMENTAL");
		batch.setSourceReference(result.buildProgressReference());
	}

	/**
	 * Resolves each chunk's three values in order: the chunk's own, the batch header's, the window
	 * fallback, and finally the catalog's last entry. The results are written back into the chunk
	 * and used to group it. Example: type "sql_example" with batch type GLOSSARY gives
	 * SQL_EXAMPLE; a missing functional area with batch value "Compras" gives Compras.
	 */
	private Map<String, List<AIKnowledgeChunkProposal>> classifyAndGroupChunks(AIKnowledgeProposal batch, String fallbackKnowledgeType,
			String fallbackFunctionalArea, String fallbackTechnicalArea) {

		Map<String, List<AIKnowledgeChunkProposal>> groups = new LinkedHashMap<String, List<AIKnowledgeChunkProposal>>();

		for (int index = 0; index < batch.getChunks().size(); index++) {

			AIKnowledgeChunkProposal chunk = batch.getChunks().get(index);
			String knowledgeType = resolveChunkCatalogValue(chunk.getKnowledgeType(), batch.getKnowledgeType(), KNOWLEDGE_TYPES, fallbackKnowledgeType);
			String functionalArea = resolveChunkCatalogValue(chunk.getFunctionalArea(), batch.getFunctionalArea(), FUNCTIONAL_AREAS, fallbackFunctionalArea);
			String technicalArea = resolveChunkCatalogValue(chunk.getTechnicalArea(), batch.getTechnicalArea(), TECHNICAL_AREAS, fallbackTechnicalArea);

			chunk.setKnowledgeType(knowledgeType);
			chunk.setFunctionalArea(functionalArea);
			chunk.setTechnicalArea(technicalArea);

			String groupKey = buildGroupCategory(knowledgeType, functionalArea, technicalArea);
			List<AIKnowledgeChunkProposal> chunks = groups.get(groupKey);
			if (chunks == null) {
				chunks = new ArrayList<AIKnowledgeChunkProposal>();
				groups.put(groupKey, chunks);
			}
			chunks.add(chunk);
		}

		return groups;
	}

	/**
	 * Like resolveCatalogValue but with the batch header's value as a middle step before the
	 * window fallback.
	 */
	private String resolveChunkCatalogValue(String chunkValue, String batchValue, String[] catalog, String windowFallback) {

		String value = findCatalogValue(chunkValue, catalog);
		if (value != null) {
			return value;
		}

		value = findCatalogValue(batchValue, catalog);
		if (value != null) {
			return value;
		}

		return resolveCatalogValue(null, catalog, windowFallback);
	}

	/**
	 * The header name, code, description and help depend only on the three values. For
	 * FUNCTIONAL_PROCESS / Tesorería / Base de datos the name is "Procesos funcionales de
	 * Tesorería - Base de datos" and the code is PIA_FUNCTIONAL_PROCESS_TESORERIA_BASE_DE_DATOS.
	 */
	private KnowledgeGroupState createGroupState(AIKnowledgeProposal firstBatch, AIKnowledgeChunkProposal firstChunk, String sourceText,
			String modelName, String prompt, AIKnowledgeIncrementalResult result) {

		KnowledgeGroupState state = new KnowledgeGroupState();
		state.knowledgeType = firstChunk.getKnowledgeType();
		state.functionalArea = firstChunk.getFunctionalArea();
		state.technicalArea = firstChunk.getTechnicalArea();
		// The copy starts from the first batch's header, but name, code, description and help are
		// overwritten just below.
		state.proposal = copyHeader(firstBatch);

		String label = knowledgeTypeLabel(state.knowledgeType);
		state.proposal.setKnowledgeName(label + " de " + state.functionalArea + " - " + state.technicalArea);
		state.proposal.setKnowledgeValue(buildValueFromName("PIA_" + state.knowledgeType + "_" + state.functionalArea + "_" + state.technicalArea));
		state.proposal.setDescription("Conocimiento general de " + label.toLowerCase() + " correspondiente al área documental " + state.functionalArea
				+ " y al área técnica " + state.technicalArea + ".");
		state.proposal.setHelp("Esta cabecera agrupa todos los fragmentos clasificados como " + state.knowledgeType + " dentro del área documental "
				+ state.functionalArea + " y el área técnica " + state.technicalArea + ". Consulte sus chunks para revisar el conocimiento específico disponible.");
		applyBatchMetadata(state.proposal, sourceText, modelName, prompt, state.knowledgeType, state.functionalArea, state.technicalArea, result);
		return state;
	}

	/**
	 * Maps each catalog type code to a plural label for header names; an unknown or null code
	 * gives "Conocimiento general".
	 */
	private String knowledgeTypeLabel(String typeValue) {
		if ("FUNCTIONAL_PROCESS".equals(typeValue)) return "Procesos funcionales";
		if ("BUSINESS_RULE".equals(typeValue)) return "Reglas de negocio";
		if ("WINDOW_HELP".equals(typeValue)) return "Ayuda de ventanas";
		if ("TABLE_SCHEMA".equals(typeValue)) return "Esquema de datos";
		if ("SQL_EXAMPLE".equals(typeValue)) return "Ejemplos SQL";
		if ("ERROR_SOLUTION".equals(typeValue)) return "Soluciones de errores";
		if ("SUPPORT_CASE".equals(typeValue)) return "Casos de soporte";
		if ("CONFIGURATION".equals(typeValue)) return "Configuraciones";
		if ("INTEGRATION".equals(typeValue)) return "Integraciones";
		if ("CUSTOMIZATION".equals(typeValue)) return "Personalizaciones";
		if ("DEVELOPER_GUIDE".equals(typeValue)) return "Guías de desarrollo";
		if ("USER_MANUAL".equals(typeValue)) return "Manuales de usuario";
		if ("ORGANIZATIONAL_KNOWLEDGE".equals(typeValue)) return "Conocimiento organizacional";
		if ("COMPANY_HISTORY".equals(typeValue)) return "Historia de la compañía";
		if ("TEAM_PROFILE".equals(typeValue)) return "Perfiles de equipos";
		if ("PEOPLE_DIRECTORY".equals(typeValue)) return "Directorio de personas";
		if ("INTERNAL_POLICY".equals(typeValue)) return "Políticas internas";
		if ("GLOSSARY".equals(typeValue)) return "Glosario";
		return "Conocimiento general";
	}

	/**
	 * Sums chunks added to the group proposals in this run, which are only chunks saved
	 * successfully, not those loaded from reused headers.
	 */
	private int countPersistedChunks(Map<String, KnowledgeGroupState> groups) {

		int total = 0;
		for (KnowledgeGroupState state : groups.values()) {
			total = total + state.proposal.getChunks().size();
		}
		return total;
	}

	/**
	 * Updates the progress reference on every header in the result. Each failure is only logged as
	 * a warning, so writing progress never aborts generation and one failing header does not stop
	 * the others.
	 */
	private void persistProgressSafely(Properties ctx, AIKnowledgeIncrementalResult result, AIKnowledgeSaveService saveService) {

		for (int index = 0; index < result.getKnowledgeIds().size(); index++) {
			try {
				saveService.updateDraftProgress(ctx, result.getKnowledgeIds().get(index), result.buildProgressReference());
			} catch (Exception e) {
				log.warning("No fue posible actualizar el resumen del avance IA: " + e.getMessage());
			}
		}
	}

	/**
	 * With batch 3 of 10 and failures recorded, the text reads "Generación incremental: 3/10 lotes
	 * confirmados; categoría " plus the group label, then "; fallidos " and the failed batch list.
	 */
	private String buildProgressReference(int currentBatch, AIKnowledgeIncrementalResult result) {
		StringBuilder value = new StringBuilder();
		value.append("Generación incremental: ").append(currentBatch).append('/').append(result.getTotalBatches()).append(" lotes confirmados; categoría ")
				.append(result.getGroupCategory());
		if (!result.getFailedBatches().isEmpty()) {
			value.append("; fallidos ").append(result.getFailedBatches());
		}
		return value.toString();
	}

	/**
	 * Also serves as the group map key; ("GLOSSARY", null, " WebUI ") gives "GLOSSARY /
	 * SIN_CLASIFICAR / WebUI".
	 */
	private String buildGroupCategory(String knowledgeType, String functionalArea, String technicalArea) {
		return defaultCategory(knowledgeType) + " / " + defaultCategory(functionalArea) + " / " + defaultCategory(technicalArea);
	}

	private String defaultCategory(String value) {
		return value == null || value.trim().length() == 0 ? "SIN_CLASIFICAR" : value.trim();
	}

	/**
	 * Example: model value "ventas" gives "Ventas"; model value "Marketing" with window value
	 * "Compras" gives "Compras"; both unknown gives the catalog's last entry.
	 */
	private String resolveCatalogValue(String aiValue, String[] catalog, String windowFallback) {

		String value = findCatalogValue(aiValue, catalog);
		if (value != null) {
			return value;
		}
		value = findCatalogValue(windowFallback, catalog);
		if (value != null) {
			return value;
		}
		return catalog[catalog.length - 1];
	}

	/**
	 * Trims and compares ignoring case, then returns the catalog's spelling; " ventas " matches
	 * "Ventas", but "Tesoreria" without the accent does not match "Tesorería". Null or blank input
	 * gives null.
	 */
	private String findCatalogValue(String candidate, String[] catalog) {
		if (candidate == null || candidate.trim().length() == 0) {
			return null;
		}
		String value = candidate.trim();
		for (int index = 0; index < catalog.length; index++) {
			if (catalog[index].equalsIgnoreCase(value)) {
				return catalog[index];
			}
		}
		return null;
	}

	/**
	 * Same block format as the traces in generateProposal; null content is written as empty.
	 */
	private void appendTrace(StringBuilder trace, int batchNumber, int totalBatches, String content) {
		if (trace.length() > 0) {
			trace.append("\n\n");
		}
		trace.append("LOTE ").append(batchNumber).append(" DE ").append(totalBatches).append('\n').append(content == null ? "" : content);
	}

	/**
	 * Follows the cause chain to its deepest cause and reports its class name and message, so a
	 * batch failure wrapping an IOException with message "timeout" becomes "IOException: timeout".
	 */
	private String compactError(Throwable error) {
		Throwable current = error;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return current.getClass().getSimpleName() + (message == null || message.trim().length() == 0 ? "" : ": " + message.trim());
	}

	/**
	 * Makes getBatchRetries() + 1 attempts with no delay between them. When the model answered but
	 * parsing failed, the next attempt sends the original prompt plus a format reminder, rebuilt
	 * from the original each time so reminders do not pile up. When the call itself failed there
	 * is no reply, and the prompt is resent unchanged. After the last attempt the final error is
	 * thrown as the cause.
	 */
	private AIKnowledgeProposal generateBatchWithRetry(String prompt, String modelName, int batchNumber, int totalBatches) throws Exception {

		int attempts = getBatchRetries() + 1;
		Exception lastError = null;
		String currentPrompt = prompt;

		for (int attempt = 1; attempt <= attempts; attempt++) {
			String rawResponse = null;
			try {
				rawResponse = ollamaService.ask(currentPrompt, modelName);
				return parser.parse(rawResponse);
			} catch (Exception e) {
				lastError = e;
				if (rawResponse != null && rawResponse.trim().length() > 0) {
					currentPrompt = buildFormatRetryPrompt(prompt, attempt, e.getMessage());
				}
			}
		}

		throw new Exception("No fue posible procesar el lote " + batchNumber + " de " + totalBatches + " después de " + attempts
				+ " intentos.", lastError);
	}

	/**
	 * Appends the failed attempt number, the parser's message if any, and a literal CHUNK block
	 * template the reply must follow.
	 */
	private String buildFormatRetryPrompt(String originalPrompt, int failedAttempt, String validationMessage) {
		StringBuilder prompt = new StringBuilder(originalPrompt);
		prompt.append("\n\nREINTENTO DE FORMATO ").append(failedAttempt).append(":\n");
		prompt.append("La respuesta anterior no pudo ser interpretada");
		if (validationMessage != null && validationMessage.trim().length() > 0) {
			prompt.append(": ").append(validationMessage.trim());
		}
		prompt.append(".\nDevuelve nuevamente toda la propuesta usando encabezados literales, sin Markdown ni JSON.\n");
		prompt.append("Debes incluir al menos un bloque exactamente así:\n");
		prompt.append("CHUNK:\n");
		prompt.append("KNOWLEDGE_TYPE:\nUNO_DE_LOS_TIPOS_PERMITIDOS\n");
		prompt.append("FUNCTIONAL_AREA:\nUNA_DE_LAS_AREAS_DOCUMENTALES_FUNCIONALES_PERMITIDAS\n");
		prompt.append("TECHNICAL_AREA:\nUNA_DE_LAS_AREAS_TECNICAS_PERMITIDAS\n");
		prompt.append("TITLE:\nTítulo\nCONTENT:\nContenido válido y autosuficiente\n");
		prompt.append("No escribas texto antes ni después de las secciones solicitadas.\n");
		return prompt.toString();
	}

	/**
	 * Set.add both tests and records the key, so repeated content within the same source batch is
	 * also added only once.
	 */
	private void mergeChunks(AIKnowledgeProposal target, AIKnowledgeProposal source, Set<String> existingChunks) {

		List<AIKnowledgeChunkProposal> chunks = source.getChunks();

		for (int index = 0; index < chunks.size(); index++) {
			AIKnowledgeChunkProposal chunk = chunks.get(index);
			String key = buildChunkKey(chunk);

			if (key.length() > 0 && existingChunks.add(key)) {
				target.addChunk(chunk);
			}
		}
	}

	/**
	 * Registers the first batch's keys without filtering its chunks, so repeats inside the first
	 * batch stay in the result.
	 */
	private void addChunkKeys(AIKnowledgeProposal proposal, Set<String> existingChunks) {

		List<AIKnowledgeChunkProposal> chunks = proposal.getChunks();

		for (int index = 0; index < chunks.size(); index++) {
			String key = buildChunkKey(chunks.get(index));
			if (key.length() > 0) {
				existingChunks.add(key);
			}
		}
	}

	/**
	 * Trims and collapses each whitespace run to one space, keeping case: "Estado\n\tVO " becomes
	 * "Estado VO". A null chunk or content gives "", which callers treat as a chunk to skip.
	 */
	private String buildChunkKey(AIKnowledgeChunkProposal chunk) {
		if (chunk == null || chunk.getContent() == null) {
			return "";
		}
		return chunk.getContent().trim().replaceAll("\\s+", " ");
	}

	/**
	 * Packs units greedily in order, joined by blank lines. Every unit is at most maximumChars, so
	 * every batch is too. With a limit of 7000, units of 4000, 2500 and 1000 give one batch of
	 * 6502 characters and a second of 1000.
	 */
	private List<String> splitIntoSemanticBatches(String sourceText, int maximumChars) {

		List<String> units = splitIntoSemanticUnits(sourceText, maximumChars);
		List<String> batches = new ArrayList<String>();
		StringBuilder current = new StringBuilder();

		for (int index = 0; index < units.size(); index++) {

			String unit = units.get(index);
			int separatorLength = current.length() == 0 ? 0 : 2;

			// Flushes the current batch before a unit that would push it, including the
			// two-character separator, past the limit.
			if (current.length() > 0 && current.length() + separatorLength + unit.length() > maximumChars) {
				batches.add(current.toString());
				current.setLength(0);
			}

			if (current.length() > 0) {
				current.append("\n\n");
			}

			current.append(unit);
		}

		if (current.length() > 0) {
			batches.add(current.toString());
		}

		// Guarantees at least one batch even if splitting found no non-blank paragraph.
		if (batches.size() == 0) {
			batches.add(sourceText);
		}

		return batches;
	}

	/**
	 * Splits on blank lines (a newline, optional whitespace, then one or more newlines);
	 * paragraphs within the limit become units unchanged, longer ones are broken up further.
	 */
	private List<String> splitIntoSemanticUnits(String sourceText, int maximumChars) {
		List<String> units = new ArrayList<String>();
		String[] blocks = sourceText.split("\\n\\s*\\n+");

		for (int index = 0; index < blocks.length; index++) {
			String block = blocks[index].trim();

			if (block.length() == 0) {
				continue;
			}

			if (block.length() <= maximumChars) {
				units.add(block);
			} else {
				splitOversizedBlock(block, maximumChars, units);
			}
		}

		return units;
	}

	/**
	 * Rejoins the block's non-blank lines with single newlines up to the limit. A single line
	 * longer than the limit first flushes what was collected and is then cut by splitLongText.
	 */
	private void splitOversizedBlock(String block, int maximumChars, List<String> units) {
		String[] lines = block.split("\\n");
		StringBuilder current = new StringBuilder();

		for (int index = 0; index < lines.length; index++) {
			String line = lines[index].trim();
			if (line.length() == 0) {
				continue;
			}

			if (line.length() > maximumChars) {
				if (current.length() > 0) {
					units.add(current.toString());
					current.setLength(0);
				}
				splitLongText(line, maximumChars, units);
			} else if (current.length() > 0 && current.length() + 1 + line.length() > maximumChars) {
				units.add(current.toString());
				current.setLength(0);
				current.append(line);
			} else {
				if (current.length() > 0) {
					current.append('\n');
				}
				current.append(line);
			}
		}

		if (current.length() > 0) {
			units.add(current.toString());
		}
	}

	/**
	 * Cuts at the limit, but moves the cut back to the last space if that space lies past half the
	 * window. With a limit of 2000, a space at 1500 gives a 1500-character piece, while a space at
	 * 800 gives a hard cut at 2000. Whitespace after each cut is skipped; only plain spaces count
	 * as break points.
	 */
	private void splitLongText(String text, int maximumChars, List<String> units) {
		int start = 0;

		while (start < text.length()) {
			int end = Math.min(start + maximumChars, text.length());

			if (end < text.length()) {
				int spaceIndex = text.lastIndexOf(' ', end);
				if (spaceIndex > start + maximumChars / 2) {
					end = spaceIndex;
				}
			}

			units.add(text.substring(start, end).trim());
			start = end;

			while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
				start++;
			}
		}
	}

	/**
	 * Sources at or under 2500 characters are sent whole; longer ones keep the first 1666 and last
	 * 834 characters around a "[...]" marker.
	 */
	private String buildDocumentOverview(String sourceText) {
		if (sourceText.length() <= DOCUMENT_OVERVIEW_MAX_CHARS) {
			return sourceText;
		}

		int firstPart = DOCUMENT_OVERVIEW_MAX_CHARS * 2 / 3;
		int lastPart = DOCUMENT_OVERVIEW_MAX_CHARS - firstPart;

		return sourceText.substring(0, firstPart) + "\n[...]\n" + sourceText.substring(sourceText.length() - lastPart);
	}

	/**
	 * CRLF is replaced before lone CR so a Windows line ending becomes one newline instead of two,
	 * which would otherwise look like a paragraph break to the splitter.
	 */
	private String normalizeSource(String sourceText) {
		return sourceText.replace("\r\n", "\n").replace('\r', '\n').trim();
	}

	/**
	 * Reads the setting for the client of Env.getCtx(), not of the ctx argument passed to the
	 * incremental method.
	 */
	private int getBatchMaxChars() {
		int configured = MSysConfig.getIntValue(SYSCONFIG_BATCH_MAX_CHARS, DEFAULT_BATCH_MAX_CHARS, Env.getAD_Client_ID(Env.getCtx()));
		return Math.max(MIN_BATCH_MAX_CHARS, Math.min(configured, MAX_BATCH_MAX_CHARS));
	}

	private int getBatchRetries() {
		int configured = MSysConfig.getIntValue(SYSCONFIG_BATCH_RETRIES, DEFAULT_BATCH_RETRIES, Env.getAD_Client_ID(Env.getCtx()));
		return Math.max(0, Math.min(configured, MAX_BATCH_RETRIES));
	}

	/**
	 * A value that does not parse gives 0.94; "0.5" becomes 0.88 and "0.999" becomes 0.995.
	 */
	private double getDuplicateSimilarityThreshold() {
		String configured = MSysConfig.getValue(SYSCONFIG_DUPLICATE_SIMILARITY, Double.toString(DEFAULT_DUPLICATE_SIMILARITY),
				Env.getAD_Client_ID(Env.getCtx()));
		try {
			double value = Double.parseDouble(configured);
			return Math.max(0.88D, Math.min(value, 0.995D));
		} catch (Exception ignored) {
			return DEFAULT_DUPLICATE_SIMILARITY;
		}
	}

	/**
	 * Any failure while embedding or parsing gives null after a warning, and the caller then
	 * relies on the exact-content check only.
	 */
	private double[] createEmbeddingSafely(String content) {
		try {
			return parseEmbeddingVector(ollamaService.embed(content));
		} catch (Exception e) {
			log.warning("No fue posible comparar semánticamente un chunk: " + compactError(e));
			return null;
		}
	}

	/**
	 * Accepts "[0.1, 0.2]" or "0.1,0.2"; "[]", a blank string or any part that is not a number
	 * gives null.
	 */
	private double[] parseEmbeddingVector(String rawVector) {
		if (rawVector == null) {
			return null;
		}
		String value = rawVector.trim();
		if (value.startsWith("[") && value.endsWith("]")) {
			value = value.substring(1, value.length() - 1);
		}
		if (value.length() == 0) {
			return null;
		}
		String[] parts = value.split(",");
		double[] vector = new double[parts.length];
		try {
			for (int index = 0; index < parts.length; index++) {
				vector[index] = Double.parseDouble(parts[index].trim());
			}
			return vector;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * True as soon as one vector reaches the threshold; an empty list never marks a duplicate.
	 */
	private boolean isSemanticallyDuplicated(double[] candidate, List<double[]> trustedVectors, double threshold) {
		for (int index = 0; index < trustedVectors.size(); index++) {
			if (cosineSimilarity(candidate, trustedVectors.get(index)) >= threshold) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 for null, empty, different-length or zero vectors, which is below every allowed
	 * threshold, so such pairs never count as duplicates. Example: (1,0) against (1,1) gives 1 /
	 * (1 × 1.414) ≈ 0.707.
	 */
	private double cosineSimilarity(double[] first, double[] second) {
		if (first == null || second == null || first.length == 0 || first.length != second.length) {
			return -1;
		}
		double dot = 0;
		double firstNorm = 0;
		double secondNorm = 0;
		for (int index = 0; index < first.length; index++) {
			dot += first[index] * second[index];
			firstNorm += first[index] * first[index];
			secondNorm += second[index] * second[index];
		}
		if (firstNorm == 0 || secondNorm == 0) {
			return -1;
		}
		return dot / (Math.sqrt(firstNorm) * Math.sqrt(secondNorm));
	}

	/**
	 * The instructions come first, then the whole-document sample, the allowed catalogs, the
	 * window fallbacks and the output template, with the batch text last. The type list is fixed
	 * text, while the area lists come from the catalog arrays.
	 */
	private String buildPrompt(String sourceText, String knowledgeType, String functionalArea, String technicalArea, int batchNumber, int totalBatches,
			String documentOverview) {

		StringBuilder prompt = new StringBuilder();

		prompt.append("Eres un asistente de conocimiento de Eureka ERP.\n");
		prompt.append("Tu tarea es convertir un texto fuente en una propuesta de base de conocimiento para RAG.\n");
		prompt.append("Puedes estructurar conocimiento funcional, tecnico, institucional, historico, operativo, organizacional o de soporte.\n\n");

		prompt.append("El texto puede ser un manual, procedimiento, FAQ, incidente, glosario, documentacion tecnica, notas, listas o texto libre.\n");
		prompt.append("Detecta la estructura y el contexto real del contenido; no lo fuerces al formato de preguntas y respuestas.\n");
		prompt.append("Estas procesando el lote ").append(batchNumber).append(" de ").append(totalBatches).append(" del mismo documento.\n");
		prompt.append("Genera chunks solamente con informacion del lote actual.\n\n");
		prompt.append("Muestra acotada del documento completo para conservar el contexto general:\n");
		prompt.append(documentOverview).append("\n\n");

		prompt.append("Reglas obligatorias:\n");
		prompt.append("- Usa solamente informacion presente en el texto fuente.\n");
		prompt.append("- No inventes nombres, personas, cargos, fechas, tablas, columnas, procesos, ventanas, reglas ni funcionalidades.\n");
		prompt.append("- No agregues explicaciones que no esten sustentadas por el texto fuente.\n");
		prompt.append("- No uses sinonimos que cambien el significado tecnico, funcional u organizacional.\n");
		prompt.append("- Si un dato no esta explicado en el texto fuente, no lo completes por inferencia.\n");
		prompt.append("- Si el texto fuente contiene informacion institucional, historica o de personas, estructurala sin forzarla a conceptos tecnicos.\n");
		prompt.append("- Divide el contenido en chunks cortos, claros y autosuficientes.\n");
		prompt.append("- Cada chunk debe poder responder una pregunta especifica sobre Eureka.\n");
		prompt.append("- Cada chunk debe mencionar el concepto principal cuando aplique, por ejemplo DocStatus, tabla, proceso, ventana, campo, persona, equipo, area, historia, politica interna o responsabilidad.\n");
		prompt.append("- No hagas chunks demasiado pequenos si pueden agruparse en una idea clara y autosuficiente.\n");
		prompt.append("- No repitas en otro chunk la misma explicación usando palabras diferentes.\n");
		prompt.append("- Si dos fragmentos explican lo mismo, conserva únicamente la versión más completa.\n");
		prompt.append("- Prefiere agrupar definiciones relacionadas en un solo chunk cuando formen parte del mismo concepto.\n");
		prompt.append("- No generes un chunk por cada codigo, persona o elemento si todos pertenecen a una misma lista simple; en ese caso crea un chunk resumen.\n");
		prompt.append("- No uses Markdown.\n");
		prompt.append("- No agregues explicaciones fuera del formato solicitado.\n");
		prompt.append("- Devuelve exactamente las secciones solicitadas.\n\n");

		prompt.append("Reglas para KNOWLEDGE_VALUE:\n");
		prompt.append("- KNOWLEDGE_VALUE debe ser un codigo corto unico, semantico, en mayusculas, sin espacios, sin comas y con guiones bajos.\n");
		prompt.append("- KNOWLEDGE_VALUE no debe ser una lista de valores.\n");
		prompt.append("- KNOWLEDGE_VALUE no debe contener frases largas.\n");
		prompt.append("- Si el texto fuente contiene codigos como DR, CO, CL, VO o IN, no los pongas como KNOWLEDGE_VALUE; incluyelos dentro del CONTENT.\n");
		prompt.append("- Si el texto fuente contiene nombres de personas, no uses una lista de nombres como KNOWLEDGE_VALUE.\n");
		prompt.append("- Ejemplos validos de KNOWLEDGE_VALUE: DOCSTATUS_EUREKA, SALES_ORDER_FLOW, POSTING_ERROR_ACCOUNT, BP_BASIC_USAGE, EUREKA_FOUNDERS, EUREKA_TEAM_PROFILE, INTERNAL_SUPPORT_POLICY.\n\n");

		prompt.append("Reglas para KNOWLEDGE_NAME:\n");
		prompt.append("- KNOWLEDGE_NAME debe ser claro, buscable y representar el tema completo del conocimiento.\n");
		prompt.append("- No debe ser una lista de codigos ni una lista de nombres.\n");
		prompt.append("- Ejemplos: Estados documentales de Eureka, Historia de Eureka, Equipo fundador de Eureka, Responsables del desarrollo de Eureka.\n\n");

		prompt.append("Reglas para DESCRIPTION:\n");
		prompt.append("- DESCRIPTION debe ser un resumen breve del conocimiento.\n");
		prompt.append("- No debe inventar datos que no aparezcan en el texto fuente.\n\n");

		prompt.append("Reglas para HELP:\n");
		prompt.append("- HELP debe explicar el alcance general del conocimiento usando solo el texto fuente.\n");
		prompt.append("- Si el texto fuente tiene advertencias, restricciones o notas importantes, incluyelas aqui.\n");
		prompt.append("- Si el texto fuente no entrega suficiente informacion para una explicacion larga, escribe una explicacion breve sin inventar.\n\n");

		prompt.append("Reglas para CONTENT de los chunks:\n");
		prompt.append("- CONTENT debe ser claro y autosuficiente.\n");
		prompt.append("- Clasifica individualmente cada CHUNK; chunks de un mismo lote pueden pertenecer a categorías diferentes.\n");
		prompt.append("- La clasificación del CHUNK debe corresponder a su CONTENT específico, no necesariamente al tema general del documento.\n");
		prompt.append("- CONTENT debe incluir los terminos reales usados en Eureka.\n");
		prompt.append("- CONTENT debe evitar frases como 'estos estados', 'estas personas' o 'este proceso' si no se indica claramente a que se refiere.\n");
		prompt.append("- CONTENT no debe contradecir ni ampliar sin base el texto fuente.\n");
		prompt.append("- Si el texto fuente dice 'VO significa Anulado', no escribas que significa eliminado.\n");
		prompt.append("- Si el texto fuente dice 'IN significa Invalido', no inventes la causa de la invalidez.\n");
		prompt.append("- Si el texto fuente menciona fundadores, programadores o responsables, usa exactamente los nombres y roles indicados, sin agregar cargos no mencionados.\n");
		prompt.append("- Si el texto fuente contiene datos personales o institucionales, redacta el chunk de forma neutral y descriptiva.\n\n");

		prompt.append("Tipos de conocimiento posibles:\n");
		prompt.append("- FUNCTIONAL_PROCESS: procesos funcionales del ERP.\n");
		prompt.append("- BUSINESS_RULE: reglas de negocio.\n");
		prompt.append("- WINDOW_HELP: ayuda de ventanas, pestañas o campos.\n");
		prompt.append("- TABLE_SCHEMA: informacion tecnica de tablas y columnas.\n");
		prompt.append("- SQL_EXAMPLE: consultas SQL validadas.\n");
		prompt.append("- ERROR_SOLUTION: errores frecuentes y soluciones.\n");
		prompt.append("- SUPPORT_CASE: casos de soporte.\n");
		prompt.append("- CONFIGURATION: parametros y configuraciones.\n");
		prompt.append("- INTEGRATION: integraciones o APIs.\n");
		prompt.append("- CUSTOMIZATION: personalizaciones de Eureka o cliente.\n");
		prompt.append("- DEVELOPER_GUIDE: guias tecnicas de desarrollo.\n");
		prompt.append("- USER_MANUAL: instrucciones operativas para usuarios.\n");
		prompt.append("- ORGANIZATIONAL_KNOWLEDGE: informacion organizacional general.\n");
		prompt.append("- COMPANY_HISTORY: historia, origen o antecedentes de Eureka.\n");
		prompt.append("- TEAM_PROFILE: informacion sobre equipos, responsables o colaboradores.\n");
		prompt.append("- PEOPLE_DIRECTORY: personas, roles y contactos internos.\n");
		prompt.append("- INTERNAL_POLICY: politicas internas.\n");
		prompt.append("- GLOSSARY: definiciones y glosario.\n\n");

		prompt.append("Areas documentales/funcionales permitidas (elige exactamente una):\n");
		appendCatalog(prompt, FUNCTIONAL_AREAS);
		prompt.append("\nAreas tecnicas permitidas (elige exactamente una):\n");
		appendCatalog(prompt, TECHNICAL_AREAS);
		prompt.append("\nReglas de clasificacion:\n");
		prompt.append("- Discierne por ti mismo KNOWLEDGE_TYPE, FUNCTIONAL_AREA y TECHNICAL_AREA usando el texto del documento y su muestra general.\n");
		prompt.append("- Devuelve para cada campo exactamente uno de los valores permitidos, respetando su escritura.\n");
		prompt.append("- No copies automaticamente los valores de respaldo de la ventana.\n");
		prompt.append("- Usa un valor de respaldo solamente si el contenido no permite clasificar ese campo en ninguna opcion establecida.\n");
		prompt.append("- No inventes categorias nuevas.\n\n");

		prompt.append("Valores de respaldo de la ventana (ultima alternativa):\n");
		// Null window values print as empty lines, leaving the model no fallback for that field.
		prompt.append("KNOWLEDGE_TYPE: ").append(nullToEmpty(knowledgeType)).append("\n");
		prompt.append("FUNCTIONAL_AREA: ").append(nullToEmpty(functionalArea)).append("\n");
		prompt.append("TECHNICAL_AREA: ").append(nullToEmpty(technicalArea)).append("\n\n");

		prompt.append("Formato exacto de salida:\n\n");

		prompt.append("KNOWLEDGE_NAME:\n");
		prompt.append("Nombre claro y buscable del conocimiento\n\n");

		prompt.append("KNOWLEDGE_VALUE:\n");
		prompt.append("CODIGO_CORTO_UNICO\n\n");

		prompt.append("KNOWLEDGE_TYPE:\n");
		prompt.append("UNO_DE_LOS_TIPOS_PERMITIDOS\n\n");

		prompt.append("DESCRIPTION:\n");
		prompt.append("Resumen breve del conocimiento\n\n");

		prompt.append("HELP:\n");
		prompt.append("Explicacion general del conocimiento, alcance y advertencias indicadas por el texto fuente\n\n");

		prompt.append("FUNCTIONAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_DOCUMENTALES_FUNCIONALES_PERMITIDAS\n\n");

		prompt.append("TECHNICAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_TECNICAS_PERMITIDAS\n\n");

		prompt.append("CHUNK:\n");
		prompt.append("KNOWLEDGE_TYPE:\n");
		prompt.append("UNO_DE_LOS_TIPOS_PERMITIDOS\n");
		prompt.append("FUNCTIONAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_DOCUMENTALES_FUNCIONALES_PERMITIDAS\n");
		prompt.append("TECHNICAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_TECNICAS_PERMITIDAS\n");
		prompt.append("TITLE:\n");
		prompt.append("Titulo corto del fragmento\n");
		prompt.append("CONTENT:\n");
		prompt.append("Contenido autosuficiente del fragmento\n\n");

		prompt.append("CHUNK:\n");
		prompt.append("KNOWLEDGE_TYPE:\n");
		prompt.append("UNO_DE_LOS_TIPOS_PERMITIDOS\n");
		prompt.append("FUNCTIONAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_DOCUMENTALES_FUNCIONALES_PERMITIDAS\n");
		prompt.append("TECHNICAL_AREA:\n");
		prompt.append("UNA_DE_LAS_AREAS_TECNICAS_PERMITIDAS\n");
		prompt.append("TITLE:\n");
		prompt.append("Titulo corto del fragmento\n");
		prompt.append("CONTENT:\n");
		prompt.append("Contenido autosuficiente del fragmento\n\n");

		prompt.append("Texto fuente del lote actual:\n");
		prompt.append(sourceText.trim()).append("\n");

		return prompt.toString();
	}

	/**
	 * Writes the catalog on one line, e.g. "Ventas | Compras | ... | General".
	 */
	private void appendCatalog(StringBuilder prompt, String[] catalog) {

		for (int index = 0; index < catalog.length; index++) {
			if (index > 0) {
				prompt.append(" | ");
			}

			prompt.append(catalog[index]);
		}
		prompt.append('\n');
	}

	/**
	 * Upper-cases the name, maps the accented capitals and Ñ, and turns every other
	 * non-alphanumeric character into an underscore. It then collapses underscore runs, strips one
	 * leading and trailing underscore, and caps the result at 80 characters. "Historia de la
	 * compañía" becomes HISTORIA_DE_LA_COMPANIA; a name with no letters or digits gives
	 * AI_KNOWLEDGE.
	 */
	private String buildValueFromName(String name) {

		if (name == null || name.trim().length() == 0) {
			return "AI_KNOWLEDGE";
		}

		String value = name.trim().toUpperCase();

		value = value.replace('Á', 'A');
		value = value.replace('É', 'E');
		value = value.replace('Í', 'I');
		value = value.replace('Ó', 'O');
		value = value.replace('Ú', 'U');
		value = value.replace('Ñ', 'N');

		StringBuilder buffer = new StringBuilder();

		for (int index = 0; index < value.length(); index++) {
			char ch = value.charAt(index);

			if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				buffer.append(ch);
			} else {
				buffer.append('_');
			}
		}

		value = buffer.toString();

		// Repeated until no double underscore remains, so "A - B" first becomes "A___B" and then
		// "A_B".
		while (value.indexOf("__") >= 0) {
			value = value.replace("__", "_");
		}

		if (value.startsWith("_")) {
			value = value.substring(1);
		}

		if (value.endsWith("_")) {
			value = value.substring(0, value.length() - 1);
		}

		if (value.length() > 80) {
			value = value.substring(0, 80);
		}

		if (value.length() == 0) {
			value = "AI_KNOWLEDGE";
		}

		return value;
	}

	/**
	 * Used for the window fallback lines of the prompt; non-null values are also trimmed.
	 */
	private String nullToEmpty(String value) {

		if (value == null) {
			return "";
		}

		return value.trim();
	}

}
