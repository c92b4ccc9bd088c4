/*
 * Immutable node of the training catalog, carrying its ids, texts, sort sequence and a possibly
 * null parent id.
 */
package org.telnolia.ai.training;

public final class TrainingCatalogNode {
	public final int id;
	public final Integer parentId;
	public final String nodeType;
	public final String value;
	public final String name;
	public final String description;
	public final int seqNo;
	public final int guideId;

	public TrainingCatalogNode(final int id, final Integer parentId, final String nodeType, final String value,
			final String name, final String description, final int seqNo, final int guideId) {
		this.id = id;
		this.parentId = parentId;
		this.nodeType = nodeType;
		this.value = value;
		this.name = name;
		this.description = description;
		this.seqNo = seqNo;
		this.guideId = guideId;
	}

	/**
	 * Any positive guideId counts as a linked guide; 0 or a negative value means none.
	 */
	public boolean hasGuide() {
		return guideId > 0;
	}
}
