/*
 * Defines the fixed set of preparation codes as string constants. It keeps two lists: the full
 * list and a subset of direct-selection codes. Callers get a fresh copy of either list. isValid
 * and require check a value by exact, case-sensitive comparison against the full list only.
 */
package org.telnolia.ai.training;

/** Tipos permitidos de preparación de documentos. */
public final class TrainingPreparation {

	/**
	 * Each constant's text equals its own name. A new constant must also be added to VALUES below,
	 * or isValid and require will reject it.
	 */
	public static final String NONE = "NONE";
	public static final String NEW = "NEW";
	public static final String SALES_HEADER = "SALES_HEADER";
	public static final String SALES_WITH_LINE = "SALES_WITH_LINE";
	public static final String SELECT_SALES_HEADER = "SELECT_SALES_HEADER";
	public static final String SELECT_SALES_WITH_LINE = "SELECT_SALES_WITH_LINE";
	public static final String SELECT_SALES_BROWSE = "SELECT_SALES_BROWSE";
	public static final String SELECT_PURCHASE_HEADER = "SELECT_PURCHASE_HEADER";
	public static final String SELECT_PURCHASE_WITH_LINE = "SELECT_PURCHASE_WITH_LINE";
	public static final String SELECT_REQUISITION_HEADER = "SELECT_REQUISITION_HEADER";
	public static final String SELECT_REQUISITION_WITH_LINE = "SELECT_REQUISITION_WITH_LINE";
	public static final String SELECT_RECEIPT_HEADER = "SELECT_RECEIPT_HEADER";
	public static final String SELECT_RECEIPT_WITH_LINE = "SELECT_RECEIPT_WITH_LINE";
	public static final String SELECT_SHIPMENT_HEADER = "SELECT_SHIPMENT_HEADER";
	public static final String SELECT_SHIPMENT_WITH_LINE = "SELECT_SHIPMENT_WITH_LINE";
	public static final String SELECT_SALES_INVOICE_HEADER = "SELECT_SALES_INVOICE_HEADER";
	public static final String SELECT_SALES_INVOICE_WITH_LINE = "SELECT_SALES_INVOICE_WITH_LINE";
	public static final String SELECT_PURCHASE_INVOICE_HEADER = "SELECT_PURCHASE_INVOICE_HEADER";
	public static final String SELECT_PURCHASE_INVOICE_WITH_LINE = "SELECT_PURCHASE_INVOICE_WITH_LINE";
	public static final String SELECT_CREDIT_NOTE_HEADER = "SELECT_CREDIT_NOTE_HEADER";
	public static final String SELECT_CREDIT_NOTE_WITH_LINE = "SELECT_CREDIT_NOTE_WITH_LINE";
	public static final String SELECT_PRODUCTION_HEADER = "SELECT_PRODUCTION_HEADER";
	public static final String SELECT_PRODUCTION_WITH_LINE = "SELECT_PRODUCTION_WITH_LINE";
	public static final String SELECT_INVENTORY_HEADER = "SELECT_INVENTORY_HEADER";
	public static final String SELECT_INVENTORY_WITH_LINE = "SELECT_INVENTORY_WITH_LINE";
	public static final String SELECT_MOVEMENT_HEADER = "SELECT_MOVEMENT_HEADER";
	public static final String SELECT_MOVEMENT_WITH_LINE = "SELECT_MOVEMENT_WITH_LINE";
	public static final String SELECT_CONSUMPTION_HEADER = "SELECT_CONSUMPTION_HEADER";
	public static final String SELECT_CONSUMPTION_WITH_LINE = "SELECT_CONSUMPTION_WITH_LINE";
	public static final String SELECT_VENDOR_PAYMENT_HEADER = "SELECT_VENDOR_PAYMENT_HEADER";
	public static final String SELECT_CUSTOMER_PAYMENT_HEADER = "SELECT_CUSTOMER_PAYMENT_HEADER";
	public static final String SELECT_CASH_HEADER = "SELECT_CASH_HEADER";
	public static final String SELECT_CASH_WITH_LINE = "SELECT_CASH_WITH_LINE";
	public static final String SELECT_MASTER_HEADER = "SELECT_MASTER_HEADER";

	/**
	 * isValid scans only this array, so this array alone decides which codes are accepted,
	 * whatever fields exist.
	 */
	private static final String[] VALUES = { NONE, NEW, SALES_HEADER, SALES_WITH_LINE, SELECT_SALES_HEADER,
			SELECT_SALES_WITH_LINE, SELECT_SALES_BROWSE, SELECT_PURCHASE_HEADER, SELECT_PURCHASE_WITH_LINE,
			SELECT_REQUISITION_HEADER, SELECT_REQUISITION_WITH_LINE, SELECT_RECEIPT_HEADER,
			SELECT_RECEIPT_WITH_LINE, SELECT_SHIPMENT_HEADER, SELECT_SHIPMENT_WITH_LINE,
			SELECT_SALES_INVOICE_HEADER, SELECT_SALES_INVOICE_WITH_LINE, SELECT_PURCHASE_INVOICE_HEADER,
			SELECT_PURCHASE_INVOICE_WITH_LINE, SELECT_CREDIT_NOTE_HEADER, SELECT_CREDIT_NOTE_WITH_LINE,
			SELECT_PRODUCTION_HEADER, SELECT_PRODUCTION_WITH_LINE, SELECT_INVENTORY_HEADER,
			SELECT_INVENTORY_WITH_LINE, SELECT_MOVEMENT_HEADER, SELECT_MOVEMENT_WITH_LINE,
			SELECT_CONSUMPTION_HEADER, SELECT_CONSUMPTION_WITH_LINE, SELECT_VENDOR_PAYMENT_HEADER,
			SELECT_CUSTOMER_PAYMENT_HEADER, SELECT_CASH_HEADER, SELECT_CASH_WITH_LINE, SELECT_MASTER_HEADER };

	/**
	 * The direct-selection subset leaves out NONE, NEW, SALES_HEADER, SALES_WITH_LINE and
	 * SELECT_MASTER_HEADER. Every entry here is also in VALUES, so any value returned by
	 * directSelectionValues passes isValid.
	 */
	private static final String[] DIRECT_SELECTION_VALUES = { SELECT_SALES_HEADER, SELECT_SALES_WITH_LINE,
			SELECT_SALES_BROWSE, SELECT_PURCHASE_HEADER, SELECT_PURCHASE_WITH_LINE, SELECT_REQUISITION_HEADER,
			SELECT_REQUISITION_WITH_LINE, SELECT_RECEIPT_HEADER, SELECT_RECEIPT_WITH_LINE,
			SELECT_SHIPMENT_HEADER, SELECT_SHIPMENT_WITH_LINE, SELECT_SALES_INVOICE_HEADER,
			SELECT_SALES_INVOICE_WITH_LINE, SELECT_PURCHASE_INVOICE_HEADER,
			SELECT_PURCHASE_INVOICE_WITH_LINE, SELECT_CREDIT_NOTE_HEADER, SELECT_CREDIT_NOTE_WITH_LINE,
			SELECT_PRODUCTION_HEADER, SELECT_PRODUCTION_WITH_LINE, SELECT_INVENTORY_HEADER,
			SELECT_INVENTORY_WITH_LINE, SELECT_MOVEMENT_HEADER, SELECT_MOVEMENT_WITH_LINE,
			SELECT_CONSUMPTION_HEADER, SELECT_CONSUMPTION_WITH_LINE, SELECT_VENDOR_PAYMENT_HEADER,
			SELECT_CUSTOMER_PAYMENT_HEADER, SELECT_CASH_HEADER, SELECT_CASH_WITH_LINE };

	/**
	 * The class holds only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private TrainingPreparation() {
	}

	/** @return lista compartida de valores de preparación. */
	public static String[] values() {
		// clone returns a new array on each call, so a caller writing into the result cannot
		// change VALUES or what later callers see.
		return VALUES.clone();
	}

	/** @return subconjunto de preparaciones de selección directa. */
	public static String[] directSelectionValues() {
		// This is copied for the same reason as values(), so DIRECT_SELECTION_VALUES cannot be
		// altered through the returned array.
		return DIRECT_SELECTION_VALUES.clone();
	}

	/** @return true si el valor existe en la lista compartida. */
	public static boolean isValid(final String value) {
		// A null value is answered with false before the scan starts.
		if (value == null) {
			return false;
		}
		// The scan is linear and case-sensitive, with no trimming. "NEW" matches, while "new" or "
		// NEW" does not.
		for (final String allowed : VALUES) {
			if (allowed.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Valida un valor y lo conserva exactamente. */
	public static String require(final String value) {
		// The same reference comes back unchanged, so field = require(input) yields either the
		// exact input or an exception.
		if (isValid(value)) {
			return value;
		}
		// The message embeds the rejected value as given, and string concatenation turns a null
		// input into the text "null".
		throw new IllegalArgumentException("Valor no permitido: " + value);
	}

}
