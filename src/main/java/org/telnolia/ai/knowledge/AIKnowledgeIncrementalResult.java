/*
 * Collects the outcome of a batched knowledge generation: batch totals and commit count, counters
 * of chunks skipped as duplicates or semantic duplicates, the headers produced and the failed
 * batches. addHeader keeps three parallel lists of ids, proposals and reused flags in step and
 * fills the single knowledgeId and proposal from the first header. Any failure makes the result
 * partial, and buildProgressReference sums everything up in one Spanish line.
 */
package org.telnolia.ai.knowledge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AIKnowledgeIncrementalResult {

	/**
	 * addHeader fills these from the first header only while they are still null; the setters can
	 * also set them directly.
	 */
	private AIKnowledgeProposal proposal;
	private BigDecimal knowledgeId;
	private int totalBatches;
	private int committedBatches;
	private int skippedDuplicateChunks;
	private int skippedSemanticDuplicateChunks;
	private String groupCategory;
	private boolean reusedHeader;

	/**
	 * Entry i of each of these three lists describes the same header, and addHeader is the only
	 * method that writes them.
	 */
	private final List<AIKnowledgeProposal> proposals = new ArrayList<AIKnowledgeProposal>();
	private final List<BigDecimal> knowledgeIds = new ArrayList<BigDecimal>();
	private final List<Boolean> reusedHeaders = new ArrayList<Boolean>();
	private final List<Integer> failedBatches = new ArrayList<Integer>();
	private final List<String> failureMessages = new ArrayList<String>();

	public AIKnowledgeProposal getProposal() {
		return proposal;
	}

	public void setProposal(AIKnowledgeProposal proposal) {
		this.proposal = proposal;
	}

	public BigDecimal getKnowledgeId() {
		return knowledgeId;
	}

	public void setKnowledgeId(BigDecimal knowledgeId) {
		this.knowledgeId = knowledgeId;
	}

	public int getTotalBatches() {
		return totalBatches;
	}

	public void setTotalBatches(int totalBatches) {
		this.totalBatches = totalBatches;
	}

	public int getCommittedBatches() {
		return committedBatches;
	}

	public void incrementCommittedBatches() {
		committedBatches++;
	}

	public int getSkippedDuplicateChunks() {
		return skippedDuplicateChunks;
	}

	public void incrementSkippedDuplicateChunks() {
		skippedDuplicateChunks++;
	}

	public int getSkippedSemanticDuplicateChunks() {
		return skippedSemanticDuplicateChunks;
	}

	public void incrementSkippedSemanticDuplicateChunks() {
		skippedSemanticDuplicateChunks++;
	}

	public String getGroupCategory() {
		return groupCategory;
	}

	public void setGroupCategory(String groupCategory) {
		this.groupCategory = groupCategory;
	}

	public boolean isReusedHeader() {
		return reusedHeader;
	}

	public void setReusedHeader(boolean reusedHeader) {
		this.reusedHeader = reusedHeader;
	}

	public List<AIKnowledgeProposal> getProposals() {
		return Collections.unmodifiableList(proposals);
	}

	public List<BigDecimal> getKnowledgeIds() {
		return Collections.unmodifiableList(knowledgeIds);
	}

	public List<Boolean> getReusedHeaders() {
		return Collections.unmodifiableList(reusedHeaders);
	}

	/**
	 * Counts headers whose reused flag is false; e.g. flags [true, false, false] give 2 created
	 * and 1 reused.
	 */
	public int getCreatedHeaderCount() {
		int count = 0;
		for (int index = 0; index < reusedHeaders.size(); index++) {
			if (!reusedHeaders.get(index).booleanValue()) {
				count++;
			}
		}
		return count;
	}

	public int getReusedHeaderCount() {
		return reusedHeaders.size() - getCreatedHeaderCount();
	}

	public void addHeader(BigDecimal id, AIKnowledgeProposal header, boolean reused) {
		// A null id or header, or an id already recorded, is ignored, which keeps the lists equal
		// in length and ids unique; BigDecimal.equals also compares scale, so 5 and 5.0 count as
		// different ids.
		if (id == null || header == null || knowledgeIds.contains(id)) {
			return;
		}
		knowledgeIds.add(id);
		proposals.add(header);
		reusedHeaders.add(Boolean.valueOf(reused));
		if (knowledgeId == null) {
			knowledgeId = id;
		}
		if (proposal == null) {
			proposal = header;
		}
		// Once any header is reused this stays true; nothing here clears it.
		if (reused) {
			reusedHeader = true;
		}
	}

	public List<Integer> getFailedBatches() {
		return Collections.unmodifiableList(failedBatches);
	}

	public List<String> getFailureMessages() {
		return Collections.unmodifiableList(failureMessages);
	}

	public boolean isPartial() {
		return !failedBatches.isEmpty();
	}

	public void addFailure(int batchNumber, String message) {
		failedBatches.add(Integer.valueOf(batchNumber));
		// A null message is stored as a default text so both failure lists stay the same length.
		failureMessages.add(message == null ? "Error no especificado" : message);
	}

	public String buildProgressReference() {
		// E.g. 3 of 5 batches committed, 2 headers, grouping X and failed batch 4 give "Generación
		// incremental: 3/5 lotes confirmados; cabeceras 2; agrupación X; fallidos [4]"; a null
		// grouping prints as null.
		final StringBuilder value = new StringBuilder("Generación incremental: ")
				.append(committedBatches).append('/').append(totalBatches).append(" lotes confirmados; cabeceras ")
				.append(knowledgeIds.size()).append("; agrupación ").append(groupCategory);
		if (!failedBatches.isEmpty()) {
			value.append("; fallidos ").append(failedBatches);
		}
		return value.toString();
	}
}
