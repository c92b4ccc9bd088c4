/*
 * Holds one text fragment of a knowledge entry with an optional title and type and area labels;
 * isValid accepts it only when its content has non-whitespace text.
 */
package org.telnolia.ai.knowledge;

public class AIKnowledgeChunkProposal {

	/** Title of the chunk. */
	private String title;

	/** Text stored in the chunk. */
	private String content;

	/** Specific chunk type. */
	private String knowledgeType;

	/** Specific functional area. */
	private String functionalArea;

	/** Specific technical area. */
	private String technicalArea;

	public AIKnowledgeChunkProposal() {
	}

	/**
	 * Stores title and content as given, while the setters trim; isValid still trims when
	 * checking, so "  x  " passes but keeps its spaces.
	 */
	public AIKnowledgeChunkProposal(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = clean(title);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = clean(content);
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

	public boolean isValid() {
		return content != null
				&& content.trim().length() > 0;
	}

	/**
	 * Null stays null, so an absent value stays distinct from an empty one.
	 */
	private String clean(String value) {
		if (value == null) {
			return null;
		}
		return value.trim();
	}
}
