/*
 * After a sales invoice or sales shipment is completed, this validator links unlinked invoice
 * lines of the same order to single shipment lines. It writes the shipment line id on the invoice
 * line, and the invoice line id plus the invoiced flag on the shipment line. Both entry points
 * collect the other side's candidates from completed or closed documents of that order. They also
 * collect the shipment lines already taken by any invoice line of the order, then hand everything
 * to one shared matching loop. Matching tries the order line first, then product and quantity, and
 * leaves a line untouched unless exactly one candidate remains.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * Relaciona líneas de factura de venta con líneas de entrega de la misma orden.
 * La llave funcional es C_OrderLine_ID y, cuando no exista, producto + cantidad.
 * Si no existe una asociación única y segura, la línea de factura se deja libre.
 */
public class EKModelLinkInvoiceShipment implements ModelValidator {

	private static final CLogger log = CLogger.getCLogger(EKModelLinkInvoiceShipment.class);

	/**
	 * Stays -1 until initialize receives a non-null client, and getAD_Client_ID reports it
	 * unchanged.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
		}

		// Only document events are registered for the two tables, and modelChange does nothing.
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addDocValidate(MInOut.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		// Every other timing is ignored, and returning null leaves the document unaffected even
		// when no link is made.
		if (timing != ModelValidator.TIMING_AFTER_COMPLETE || po == null) {
			return null;
		}

		if (po instanceof MInvoice) {
			MInvoice invoice = (MInvoice) po;
			// Purchase invoices, invoices without an order and documents of client 0 stop here.
			if (!isEligibleInvoice(invoice)) {
				return null;
			}

			int linked = linkFromInvoice(invoice);
			if (linked > 0) {
				log.config("Relación factura-entrega creada desde factura. C_Invoice_ID=" + invoice.getC_Invoice_ID()
						+ ", líneas=" + linked);
			}
		}

		if (po instanceof MInOut) {
			MInOut inOut = (MInOut) po;
			if (!isEligibleInOut(inOut)) {
				return null;
			}

			int linked = linkFromInOut(inOut);
			if (linked > 0) {
				log.config("Relación factura-entrega creada desde entrega. M_InOut_ID=" + inOut.getM_InOut_ID()
						+ ", líneas=" + linked);
			}
		}

		return null;
	}

	private boolean isEligibleInvoice(MInvoice invoice) {
		return invoice.getAD_Client_ID() > 0
				&& invoice.isSOTrx()
				&& invoice.getC_Order_ID() > 0;
	}

	private boolean isEligibleInOut(MInOut inOut) {
		return inOut.getAD_Client_ID() > 0
				&& inOut.isSOTrx()
				&& inOut.getC_Order_ID() > 0;
	}

	/**
	 * Pairs the lines of the just-completed invoice with every line of completed or closed
	 * shipments of its order. These invoice lines may already carry a shipment line, and linkLines
	 * records those as used rather than relinking them. Returns 0 before loading the used set when
	 * either side is empty.
	 */
	private int linkFromInvoice(MInvoice invoice) {
		String trxName = invoice.get_TrxName();
		int orderId = invoice.getC_Order_ID();
		int clientId = invoice.getAD_Client_ID();

		List<MInvoiceLine> invoiceLines = new Query(invoice.getCtx(), MInvoiceLine.Table_Name,
				"C_Invoice_ID=? AND IsActive='Y'", trxName)
						.setParameters(invoice.getC_Invoice_ID())
						.setOrderBy("Line, C_InvoiceLine_ID")
						.list();

		List<MInOutLine> inOutLines = findCompletedInOutLines(invoice.getCtx(), clientId, orderId, trxName);
		if (invoiceLines.isEmpty() || inOutLines.isEmpty()) {
			return 0;
		}

		Set<Integer> alreadyUsedInOutLineIds = findAlreadyLinkedInOutLineIds(invoice.getCtx(), clientId, orderId, trxName);
		return linkLines(invoiceLines, inOutLines, alreadyUsedInOutLineIds, trxName);
	}

	/**
	 * Here the completed shipment's own lines are the candidates. The invoice side is limited to
	 * unlinked lines of completed or closed invoices of the order, so existing links are kept.
	 */
	private int linkFromInOut(MInOut inOut) {
		String trxName = inOut.get_TrxName();
		int orderId = inOut.getC_Order_ID();
		int clientId = inOut.getAD_Client_ID();

		List<MInOutLine> inOutLines = new Query(inOut.getCtx(), MInOutLine.Table_Name,
				"M_InOut_ID=? AND IsActive='Y'", trxName)
						.setParameters(inOut.getM_InOut_ID())
						.setOrderBy("Line, M_InOutLine_ID")
						.list();

		List<MInvoiceLine> invoiceLines = findCompletedInvoiceLines(inOut.getCtx(), clientId, orderId, trxName);
		if (invoiceLines.isEmpty() || inOutLines.isEmpty()) {
			return 0;
		}

		Set<Integer> alreadyUsedInOutLineIds = findAlreadyLinkedInOutLineIds(inOut.getCtx(), clientId, orderId, trxName);
		return linkLines(invoiceLines, inOutLines, alreadyUsedInOutLineIds, trxName);
	}

	/**
	 * Busca líneas de entrega que pueden servir como candidatas.
	 *
	 * No se filtra por m_inoutline.IsInvoiced. La relación real se define
	 * posteriormente en c_invoiceline.M_InOutLine_ID.
	 */
	private List<MInOutLine> findCompletedInOutLines(Properties ctx, int clientId, int orderId, String trxName) {
		// The shipment's status is checked in SQL, so lines of shipments not in CO or CL never
		// become candidates. The sort gives a stable scan, but the chosen match does not depend on
		// it because only a single candidate is ever accepted.
		final String whereClause = "IsActive='Y' AND M_InOut_ID IN ("
				+ "    SELECT io.M_InOut_ID"
				+ "     FROM M_InOut io"
				+ "     WHERE io.AD_Client_ID=?"
				+ "       AND io.C_Order_ID=?"
				+ "       AND io.IsActive='Y'"
				+ "       AND io.IsSOTrx='Y'"
				+ "       AND io.DocStatus IN ('CO','CL')"
				+ ")";

		return new Query(ctx, MInOutLine.Table_Name, whereClause, trxName)
				.setParameters(clientId, orderId)
				.setOrderBy("M_InOut_ID, Line, M_InOutLine_ID")
				.list();
	}

	/**
	 * Busca únicamente líneas de factura todavía no enlazadas a una entrega.
	 * Esta compuerta evita sobrescribir relaciones existentes.
	 */
	private List<MInvoiceLine> findCompletedInvoiceLines(Properties ctx, int clientId, int orderId, String trxName) {
		// Null and 0 both count as unlinked.
		final String whereClause = "IsActive='Y'"
				+ " AND (M_InOutLine_ID IS NULL OR M_InOutLine_ID=0)"
				+ " AND C_Invoice_ID IN ("
				+ "    SELECT i.C_Invoice_ID"
				+ "     FROM C_Invoice i"
				+ "     WHERE i.AD_Client_ID=?"
				+ "       AND i.C_Order_ID=?"
				+ "       AND i.IsActive='Y'"
				+ "       AND i.IsSOTrx='Y'"
				+ "       AND i.DocStatus IN ('CO','CL')"
				+ ")";

		return new Query(ctx, MInvoiceLine.Table_Name, whereClause, trxName)
				.setParameters(clientId, orderId)
				.setOrderBy("C_Invoice_ID, Line, C_InvoiceLine_ID")
				.list();
	}

	/**
	 * Collects shipment line ids referenced by any active invoice line of the order, whatever that
	 * invoice's status, so a line claimed by a draft invoice is not offered again. linkLines keeps
	 * adding to the returned set.
	 */
	private Set<Integer> findAlreadyLinkedInOutLineIds(Properties ctx, int clientId, int orderId, String trxName) {
		final String whereClause = "IsActive='Y'"
				+ " AND M_InOutLine_ID IS NOT NULL AND M_InOutLine_ID>0"
				+ " AND C_Invoice_ID IN ("
				+ "    SELECT i.C_Invoice_ID"
				+ "     FROM C_Invoice i"
				+ "     WHERE i.AD_Client_ID=?"
				+ "       AND i.C_Order_ID=?"
				+ "       AND i.IsActive='Y'"
				+ ")";

		List<MInvoiceLine> linkedLines = new Query(ctx, MInvoiceLine.Table_Name, whereClause, trxName)
				.setParameters(clientId, orderId)
				.list();

		Set<Integer> result = new HashSet<Integer>();
		for (MInvoiceLine line : linkedLines) {
			if (line.getM_InOutLine_ID() > 0) {
				result.add(line.getM_InOutLine_ID());
			}
		}

		return result;
	}

	/**
	 * Walks invoice lines in query order and links each eligible, unlinked line to its unique
	 * match, saving both records in the caller's transaction. The used set grows as links are
	 * made, so an earlier invoice line can take the only candidate a later one would match. For
	 * example, with two invoice lines for product 5 qty 3 and one free shipment line for it, the
	 * first links and the second finds nothing. Returns the number of links written.
	 */
	private int linkLines(List<MInvoiceLine> invoiceLines, List<MInOutLine> inOutLines,
			Set<Integer> alreadyUsedInOutLineIds, String trxName) {
		int linked = 0;

		for (MInvoiceLine invoiceLine : invoiceLines) {
			if (!isEligibleInvoiceLine(invoiceLine)) {
				continue;
			}

			// An existing link is kept, and its shipment line is marked used so no other invoice
			// line in this pass claims it.
			if (invoiceLine.getM_InOutLine_ID() > 0) {
				alreadyUsedInOutLineIds.add(invoiceLine.getM_InOutLine_ID());
				continue;
			}

			MInOutLine match = findUniqueMatch(invoiceLine, inOutLines, alreadyUsedInOutLineIds);
			if (match == null) {
				// No relacionamos con la primera entrega disponible. Si no hay
				// certeza, la línea queda libre.
				continue;
			}

			// The invoice line is saved first, and saveEx throws on failure, so the shipment line
			// is updated only after that save succeeds.
			invoiceLine.setM_InOutLine_ID(match.getM_InOutLine_ID());
			invoiceLine.saveEx(trxName);

			// The back reference is set by column name, and IsInvoiced is raised only when still
			// false.
			match.set_ValueOfColumn("C_InvoiceLine_ID", invoiceLine.getC_InvoiceLine_ID());
			if (!match.isInvoiced()) {
				match.setIsInvoiced(true);
			}
			match.saveEx(trxName);

			// Marking the line used here keeps it from matching a later invoice line in this loop.
			alreadyUsedInOutLineIds.add(match.getM_InOutLine_ID());
			linked++;

			log.fine("Línea relacionada. C_InvoiceLine_ID=" + invoiceLine.getC_InvoiceLine_ID()
					+ ", M_InOutLine_ID=" + match.getM_InOutLine_ID()
					+ ", C_OrderLine_ID=" + invoiceLine.getC_OrderLine_ID());
		}

		return linked;
	}

	/**
	 * Lines without a product, or with a null, zero or negative quantity, are never linked.
	 */
	private boolean isEligibleInvoiceLine(MInvoiceLine line) {
		return line.getM_Product_ID() > 0
				&& line.getQtyInvoiced() != null
				&& line.getQtyInvoiced().signum() > 0;
	}

	/**
	 * Selecciona una línea de entrega sólo si existe una coincidencia única y segura.
	 * 1) C_OrderLine_ID + producto + cantidad.
	 * 2) producto + cantidad dentro de la misma orden.
	 */
	private MInOutLine findUniqueMatch(MInvoiceLine invoiceLine, List<MInOutLine> inOutLines,
			Set<Integer> alreadyUsedInOutLineIds) {
		MInOutLine strongMatch = null;
		int strongMatches = 0;

		if (invoiceLine.getC_OrderLine_ID() > 0) {
			for (MInOutLine inOutLine : inOutLines) {
				if (alreadyUsedInOutLineIds.contains(inOutLine.getM_InOutLine_ID())) {
					continue;
				}

				if (!isEligibleInOutLine(inOutLine)) {
					continue;
				}

				if (inOutLine.getC_OrderLine_ID() == invoiceLine.getC_OrderLine_ID()
						&& sameProduct(invoiceLine, inOutLine)
						&& sameQty(invoiceLine.getQtyInvoiced(), inOutLine.getMovementQty())) {
					strongMatch = inOutLine;
					strongMatches++;
				}
			}

			if (strongMatches == 1) {
				return strongMatch;
			}

			if (strongMatches > 1) {
				log.fine("Asociación omitida por ambigüedad usando C_OrderLine_ID. C_InvoiceLine_ID="
						+ invoiceLine.getC_InvoiceLine_ID());
				return null;
			}
		}

		// Reached when the invoice line has no order line or the strong pass found none. A missing
		// order line on either side means product and quantity decide alone, while two different
		// positive order lines still exclude each other. In the example, if A is used, B is the
		// single candidate and is returned. For an invoice line without an order line, A and B
		// both count and nothing is linked.
		MInOutLine fallbackMatch = null;
		int fallbackMatches = 0;
		for (MInOutLine inOutLine : inOutLines) {
			if (alreadyUsedInOutLineIds.contains(inOutLine.getM_InOutLine_ID())) {
				continue;
			}

			if (!isEligibleInOutLine(inOutLine)) {
				continue;
			}

			if (sameProduct(invoiceLine, inOutLine)
					&& sameQty(invoiceLine.getQtyInvoiced(), inOutLine.getMovementQty())
					&& (invoiceLine.getC_OrderLine_ID() <= 0
					|| inOutLine.getC_OrderLine_ID() <= 0
					|| invoiceLine.getC_OrderLine_ID() == inOutLine.getC_OrderLine_ID())) {
				fallbackMatch = inOutLine;
				fallbackMatches++;
			}
		}

		if (fallbackMatches == 1) {
			return fallbackMatch;
		}

		if (fallbackMatches > 1) {
			log.fine("Asociación omitida por ambigüedad producto/cantidad. C_InvoiceLine_ID="
					+ invoiceLine.getC_InvoiceLine_ID());
		}

		return null;
	}

	/**
	 * Same rule as for invoice lines, applied to MovementQty, so zero or negative shipment lines
	 * are never candidates.
	 */
	private boolean isEligibleInOutLine(MInOutLine line) {
		return line.getM_Product_ID() > 0
				&& line.getMovementQty() != null
				&& line.getMovementQty().signum() > 0;
	}

	/**
	 * Requires a positive product id, so two lines without a product never match.
	 */
	private boolean sameProduct(MInvoiceLine invoiceLine, MInOutLine inOutLine) {
		return invoiceLine.getM_Product_ID() > 0
				&& invoiceLine.getM_Product_ID() == inOutLine.getM_Product_ID();
	}

	/**
	 * compareTo ignores scale, so 3 and 3.000 are equal. Null counts as zero, though both
	 * eligibility checks already exclude null quantities.
	 */
	private boolean sameQty(BigDecimal invoiceQty, BigDecimal movementQty) {
		BigDecimal qtyInvoice = invoiceQty != null ? invoiceQty : Env.ZERO;
		BigDecimal qtyMovement = movementQty != null ? movementQty : Env.ZERO;
		return qtyInvoice.compareTo(qtyMovement) == 0;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
