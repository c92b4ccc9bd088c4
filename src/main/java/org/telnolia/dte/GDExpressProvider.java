/*
 * Adapts a LegacySender, which yields only a message string, to DTEProvider by wrapping that
 * string in DTEResult.legacy.
 */
package org.telnolia.dte;

import org.compiere.model.MInvoice;

public final class GDExpressProvider implements DTEProvider {
	public interface LegacySender {
		String send(MInvoice invoice) throws Exception;
	}

	private final LegacySender sender;

	public GDExpressProvider(LegacySender sender) {
		this.sender = sender;
	}

	@Override
	public DTEResult send(MInvoice invoice) throws Exception {
		// Exceptions from the sender propagate unchanged; no failed result is ever built here.
		return DTEResult.legacy(sender.send(invoice));
	}
}
