/*
 * Holds one generated knowledge entry: its name, summary value, descriptive text, classification
 * labels, source and generation details, and the chunks that belong to it. Setters trim their text
 * except for the prompt and raw response, which are kept exactly as given. addChunk admits only
 * chunks with content, and isValid requires a non-blank name and at least one chunk.
 */
package org.telnolia.ai.knowledge;

import java.util.ArrayList;
import java.util.List;

public class AIKnowledgeProposal {

	/** Name of the knowledge entity. */
	private String knowledgeName;

	/** Short summary saved in the value of the knowledge header. */
	private String knowledgeValue;

	/** Human-readable description. */
	private String description;

	/** Additional help or operation notes. */
	private String help;

	/** Suggested knowledge type. */
	private String knowledgeType;

	/** Suggested functional area. */
	private String functionalArea;

	/** Suggested technical area. */
	private String technicalArea;

	/** Original source type. */
	private String sourceType;

	/** Original source reference. */
	private String sourceReference;

	/** Source text used during generation. */
	private String sourceText;

	/** Model used for generation. */
	private String generationModel;

	/** Prompt used for generation. */
	private String generationPrompt;

	/** Raw response returned by the model. */
	private String rawResponse;

	/** Chunks generated for the knowledge entity. */
	private List<AIKnowledgeChunkProposal> chunks;

	/**
	 * The chunk list is assigned only here, so getChunks returns a list for every proposal.
	 */
	public AIKnowledgeProposal() {
		chunks = new ArrayList<AIKnowledgeChunkProposal>();
	}

	public String getKnowledgeName() {
		return knowledgeName;
	}

	public void setKnowledgeName(String knowledgeName) {
		this.knowledgeName = clean(knowledgeName);
	}

	public String getKnowledgeValue() {
		return knowledgeValue;
	}

	public void setKnowledgeValue(String knowledgeValue) {
		this.knowledgeValue = clean(knowledgeValue);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = clean(description);
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = clean(help);
	}

	public String getKnowledgeType() {
		return knowledgeType;
	}

	public void setKnowledgeType(String knowledgeType) {
		this.knowledgeType = clean(knowledgeType);
	}

	public String getFunctionalArea() {
		return functionalArea;
	}

	public void setFunctionalArea(String functionalArea) {
		this.functionalArea = clean(functionalArea);
	}

	public String getTechnicalArea() {
		return technicalArea;
	}

	public void setTechnicalArea(String technicalArea) {
		this.technicalArea = clean(technicalArea);
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = clean(sourceType);
	}

	public String getSourceReference() {
		return sourceReference;
	}

	public void setSourceReference(String sourceReference) {
		this.sourceReference = clean(sourceReference);
	}

	public String getSourceText() {
		return sourceText;
	}

	public void setSourceText(String sourceText) {
		this.sourceText = clean(sourceText);
	}

	public String getGenerationModel() {
		return generationModel;
	}

	public void setGenerationModel(String generationModel) {
		this.generationModel = clean(generationModel);
	}

	public String getGenerationPrompt() {
		return generationPrompt;
	}

	/**
	 * The prompt and the raw response are stored untrimmed, unlike every other text field.
	 */
	public void setGenerationPrompt(String generationPrompt) {
		this.generationPrompt = generationPrompt;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	/**
	 * Returns the proposal's own list, not a copy, so chunks added through it bypass the check in
	 * addChunk.
	 */
	public List<AIKnowledgeChunkProposal> getChunks() {
		return chunks;
	}

	public void addChunk(AIKnowledgeChunkProposal chunk) {
		// Null chunks and chunks whose content is null or blank are dropped without notice; a
		// missing title is allowed.
		if (chunk != null && chunk.isValid()) {
			chunks.add(chunk);
		}
	}

	public boolean isValid() {
		// The parser throws when this is false, using the same two conditions to choose its
		// message.
		return knowledgeName != null
				&& knowledgeName.trim().length() > 0
				&& chunks != null
				&& chunks.size() > 0;
	}

	/**
	 * Trims surrounding whitespace and passes null through, so an absent value stays null while a
	 * blank one becomes an empty string.
	 */
	private String clean(String value) {
		if (value == null) {
			return null;
		}
		return value.trim();
	}
}
