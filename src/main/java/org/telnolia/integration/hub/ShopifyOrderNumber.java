/*
 * Checks the Shopify order name before it becomes a document number, and manages a
 * newline-prefixed folio marker in the description. keepsNumber() combines that marker with a
 * 20-character reference comparison to tell whether a document still uses the order's number.
 */
package org.telnolia.integration.hub;

/** Validates the Shopify order number used as document number and tracks its folio marker. */
public final class ShopifyOrderNumber
{
	private static final String MARKER = "\nFolio";
	private static final int DOCUMENT_LENGTH = 30;
	private static final int REFERENCE_LENGTH = 20;

	private ShopifyOrderNumber()
	{
	}

	/** Returns the order number when it fits the document number field. */
	public static String requireNumber (String name)
	{
		// Rejects names over 30 characters, leading or trailing whitespace, control characters,
		// and names wrapped in angle brackets.
		if (name == null || name.isBlank() || name.length() > DOCUMENT_LENGTH
				|| !name.equals(name.strip()) || name.codePoints().anyMatch(Character::isISOControl)
				|| name.startsWith("<") && name.endsWith(">"))
			throw new ShopifyImportErrors.Functional("El número de pedido de Shopify no es válido para el campo Número de documento. Revisa el pedido o usa la secuencia de Eureka.");
		return name;
	}

	/** Truncates the number to the purchase order reference length. */
	public static String purchaseOrderReference (String number)
	{
		// Example: a 25-character number keeps its first 20 characters, and null gives an empty
		// string.
		return number == null ? "" : number.substring(0, Math.min(number.length(), REFERENCE_LENGTH));
	}

	/** Appends the folio marker to the description. */
	public static String mark (String description)
	{
		return description + MARKER;
	}

	/** Whether the description belongs to a Shopify order and carries the folio marker. */
	public static boolean isMarked (String description)
	{
		// The marker counts only at the end of the text or when followed by another line, never as
		// the start of a longer word on the same line.
		return description != null
				&& description.startsWith("Shopify: gid://shopify/Order/")
				&& (description.endsWith(MARKER) || description.contains(MARKER + '\n'));
	}

	/** Whether a marked document's number still matches the given reference. */
	public static boolean keepsNumber (String description, String documentNo, String reference)
	{
		return isMarked(description) && documentNo != null && !documentNo.isBlank()
				&& purchaseOrderReference(documentNo).equals(reference);
	}
}
