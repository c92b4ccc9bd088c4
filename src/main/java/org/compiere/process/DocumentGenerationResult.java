/*
 * Collects the outcome of a document generation run. The caller marks each order it visits,
 * records which order went into which document through recordLine, and then registers each
 * document with document. finishSelection flags selected orders that were never visited.
 * recordLine calls for a document must come before its document call, because document copies that
 * document's order set at that moment. Pending entries are deduplicated, and every collection
 * keeps insertion order.
 */
package org.compiere.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary of a document generation run: generated documents and orders left pending.
 */
public final class DocumentGenerationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Document> documents = new ArrayList<>();
	private final List<PendingOrder> pendingOrders = new ArrayList<>();
	/**
	 * Maps each document ID to the ordered set of order IDs whose lines were recorded for it.
	 */
	private final Map<Integer, Set<Integer>> documentOrders = new LinkedHashMap<>();
	/**
	 * ordersWithLines only grows through recordLine, while visitedOrders only grows through
	 * visitOrder, so an order can be visited without having lines.
	 */
	private final Set<Integer> ordersWithLines = new LinkedHashSet<>(), visitedOrders = new LinkedHashSet<>();

	public void visitOrder(int orderId) {
		visitedOrders.add(orderId);
	}

	public void recordLine(int documentId, int orderId) {
		ordersWithLines.add(orderId);
		documentOrders.computeIfAbsent(documentId, id -> new LinkedHashSet<>()).add(orderId);
	}

	public boolean hasLines(int orderId) {
		return ordersWithLines.contains(orderId);
	}

	/**
	 * Linear scan that matches on the order alone, whatever the document or reason.
	 */
	public boolean hasPending(int orderId) {
		for (PendingOrder pending : pendingOrders)
			if (pending.orderId == orderId)
				return true;
		return false;
	}

	/**
	 * Only an identical order, document and reason triple is skipped: pending(5,"x",0) twice
	 * stores one entry, but a later pending(5,"x",7) adds a second one.
	 */
	public void pending(int orderId, String reason, int documentId) {
		for (PendingOrder pending : pendingOrders)
			if (pending.orderId == orderId && pending.documentId == documentId && pending.reason.equals(reason))
				return;
		pendingOrders.add(new PendingOrder(orderId, reason, documentId));
	}

	/** Marks every selected order that was never visited as pending. */
	public void finishSelection(List<Integer> selectedOrderIds) {
		// A null selection means there is nothing to check.
		if (selectedOrderIds == null)
			return;
		for (Integer orderId : selectedOrderIds) {
			// Null IDs are skipped, and these entries use document ID 0 because no document exists
			// for them.
			if (orderId != null && !visitedOrders.contains(orderId))
				pending(orderId, "La nota de venta ya no está disponible o no cumple las condiciones del proceso.", 0);
		}
	}

	public void document(int id, String status, boolean creditDraft, boolean processSucceeded, boolean generated,
			String pendingReason) {
		Set<Integer> orders = documentOrders.get(id);
		// A document with no recorded lines gets an empty list, and the copy keeps later
		// recordLine calls from changing this snapshot.
		List<Integer> ids = orders == null ? Collections.emptyList() : new ArrayList<>(orders);
		documents.add(new Document(id, status, creditDraft, processSucceeded, generated, ids));
		// Only a document that was not generated and has a reason marks its orders. For example,
		// document 9 with orders 3 and 4 adds the entries (3, reason, 9) and (4, reason, 9).
		if (!generated && pendingReason != null)
			for (Integer orderId : ids)
				pending(orderId, pendingReason, id);
	}

	/**
	 * Returns a read-only view that still shows documents added later.
	 */
	public List<Document> getDocuments() {
		return Collections.unmodifiableList(documents);
	}

	public List<PendingOrder> getPendingOrders() {
		return Collections.unmodifiableList(pendingOrders);
	}

	/**
	 * Immutable record of one registered document and the orders it drew on.
	 */
	public static final class Document implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int documentId;
		private final String docStatus;
		private final boolean creditDraft, processSucceeded, generated;
		private final List<Integer> orderIds;

		private Document(int id, String status, boolean creditDraft, boolean succeeded, boolean generated,
				List<Integer> orderIds) {
			documentId = id;
			docStatus = status;
			this.creditDraft = creditDraft;
			processSucceeded = succeeded;
			this.generated = generated;
			// Copied again so the stored list never changes, whatever the caller does with its own
			// list afterwards.
			this.orderIds = Collections.unmodifiableList(new ArrayList<>(orderIds));
		}

		public int getDocumentId() {
			return documentId;
		}

		public String getDocStatus() {
			return docStatus;
		}

		public boolean isCreditDraft() {
			return creditDraft;
		}

		public boolean isProcessSucceeded() {
			return processSucceeded;
		}

		public boolean isGenerated() {
			return generated;
		}

		/** Orders whose lines were recorded for this document. */
		public List<Integer> getOrderIds() {
			return orderIds;
		}
	}

	/**
	 * One reason an order was left pending, with the related document ID or 0 when the entry comes
	 * from finishSelection.
	 */
	public static final class PendingOrder implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int orderId, documentId;
		private final String reason;

		private PendingOrder(int orderId, String reason, int documentId) {
			this.orderId = orderId;
			this.reason = reason;
			this.documentId = documentId;
		}

		public int getOrderId() {
			return orderId;
		}

		public String getReason() {
			return reason;
		}

		public int getDocumentId() {
			return documentId;
		}
	}

}
