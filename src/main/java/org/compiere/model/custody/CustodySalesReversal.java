/*
 * Checks and records the return of consigned pieces that were shipped to a customer, and the
 * credit notes that follow, against AJ_CustodyLot rows and their AJ_CustodyMovement ledger.
 * validateMovement traces each return line back to its original "C-" shipment line, locks the lot
 * and caps the quantity. afterMovement then moves quantities from shipped back to balance and
 * writes "U" and "I" movements under a RequestKey, so a repeated call adds nothing. afterCredit
 * allows a "V" movement only up to the quantity already physically returned against the original
 * invoice line. Every locking lot lookup fails while a completed payment allocation exists on the
 * lot's invoice.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Servicios transaccionales internos para entregas y devoluciones consignadas. */
public final class CustodySalesReversal {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private CustodySalesReversal() {
	}

	/** Indica si el documento es una devolución de venta consignada o la reversa de una entrega. */
	public static boolean isIncomingReturn(MInOut document) {
		// True for a sales "C+" receipt, or for a sales "C-" document that reverses a shipment; a
		// plain "C-" shipment gives false.
		return document.isSOTrx() && ("C+".equals(document.getMovementType())
				|| isReverseShipment(document) && "C-".equals(document.getMovementType()));
	}

	/**
	 * A document counts as reversing a shipment when it is flagged as a reversal, or when it
	 * points at another document and at least one line has a negative movement quantity; with no
	 * Reversal_ID the lines are not read.
	 */
	private static boolean isReverseShipment(MInOut document) {
		if (document.isReversal())
			return true;
		if (document.getReversal_ID() <= 0)
			return false;
		for (MInOutLine line : document.getLines(false)) {
			if (line.getMovementQty().signum() < 0)
				return true;
		}
		return false;
	}

	private static MInOutLine source(MInOut document, MInOutLine line) {
		// A reversing line reaches its original through ReversalLine_ID and a customer return
		// through Ref_InOutLine_ID; the RMA line's shipment line is the fallback when neither is
		// set.
		int id = isReverseShipment(document) ? line.getReversalLine_ID() : line.getRef_InOutLine_ID();
		if (id <= 0 && line.getM_RMALine_ID() > 0)
			id = DB.getSQLValueEx(document.get_TrxName(),
					"SELECT M_InOutLine_ID FROM adempiere.M_RMALine WHERE M_RMALine_ID=? AND AD_Client_ID=?",
					line.getM_RMALine_ID(), document.getAD_Client_ID());
		if (id <= 0)
			throw new AdempiereException("La devolución consignada requiere la línea de entrega original.");
		MInOutLine source = new MInOutLine(document.getCtx(), id, document.get_TrxName());
		MInOut original = new MInOut(document.getCtx(), source.getM_InOut_ID(), document.get_TrxName());
		// The original must be a positive line of a completed, closed or reversed sales "C-"
		// shipment with the same client, org, product, attribute instance, locator, warehouse and
		// partner; a reversing document must also reverse that very shipment.
		if (source.getAD_Client_ID() != document.getAD_Client_ID()
				|| source.getAD_Org_ID() != document.getAD_Org_ID()
				|| !original.isSOTrx()
				|| !"C-".equals(original.getMovementType())
				|| source.getMovementQty().signum() <= 0
				|| source.getM_Product_ID() != line.getM_Product_ID()
				|| source.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID()
				|| source.getM_Locator_ID() != line.getM_Locator_ID()
				|| original.getM_Warehouse_ID() != document.getM_Warehouse_ID()
				|| original.getC_BPartner_ID() != document.getC_BPartner_ID()
				|| (!MInOut.DOCSTATUS_Completed.equals(original.getDocStatus())
					&& !MInOut.DOCSTATUS_Closed.equals(original.getDocStatus())
					&& !MInOut.DOCSTATUS_Reversed.equals(original.getDocStatus()))
				|| (isReverseShipment(document) && document.getReversal_ID() != original.get_ID()))
			throw new AdempiereException(
					"La devolución no coincide con la entrega original, comprador, producto, serie y ubicación.");
		return source;
	}

	private static PO lot(PO document, int id) {
		return lot(document, id, true);
	}

	/**
	 * With mutation set, this demands a transaction and access to the org, the lot, the document
	 * and the movement table, then locks the lot row and requires it to be unpaid. With mutation
	 * false it only reads, scoped to the document's client and org.
	 */
	private static PO lot(PO document, int id, boolean mutation) {
		String trx = document.get_TrxName();
		MRole role = MRole.getDefault(document.getCtx(), false);
		int table = MTable.getTable_ID("AJ_CustodyLot");
		if (mutation
				&& (trx == null
					|| document.getAD_Client_ID() != Env.getAD_Client_ID(document.getCtx())
					|| !role.isOrgAccess(document.getAD_Org_ID(), true)
					|| !role.isTableAccess(table, false)
					|| !role.isRecordAccess(table, id, false)
					|| !role.isTableAccess(document.get_Table_ID(), false)
					|| !role.isRecordAccess(document.get_Table_ID(), document.get_ID(), false)
					|| !role.isTableAccess(MTable.getTable_ID("AJ_CustodyMovement"), false)))
			throw new AdempiereException("Sin transacción o permiso para devolver esta pieza consignada.");

		// SELECT ... FOR UPDATE holds the row lock until the transaction ends, so concurrent work
		// on the same lot waits here; a lot of another org returns no id and fails.
		int locked = DB.getSQLValueEx(trx,
				"SELECT AJ_CustodyLot_ID FROM adempiere.AJ_CustodyLot WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=? AND AD_Org_ID=?"
				+ (mutation ? " FOR UPDATE" : ""),
				id, document.getAD_Client_ID(), document.getAD_Org_ID());
		if (locked <= 0)
			throw new AdempiereException("La pieza consignada no pertenece a la organización del documento.");
		PO result = new Query(document.getCtx(), "AJ_CustodyLot", "AJ_CustodyLot_ID=?", trx)
				.setParameters(id).first();
		// Only consignment lots ("C") may be returned or credited here.
		if (!"C".equals(result.get_ValueAsString("AJ_CustodyType")))
			throw new AdempiereException("La devolución de venta requiere una pieza consignada.");
		if (mutation)
			requireUnpaid(result);
		return result;
	}

	private static void requireUnpaid(PO lot) {
		// Adds the absolute amounts of active, completed or closed allocations that involve a
		// payment and the invoice holding the lot's C_InvoiceLine_ID; a lot with no invoice line
		// matches nothing and passes.
		BigDecimal paid = DB.getSQLValueBDEx(lot.get_TrxName(),
				"SELECT coalesce(sum(abs(a.Amount)),0) FROM adempiere.C_AllocationLine a "
				+ "JOIN adempiere.C_AllocationHdr h ON h.C_AllocationHdr_ID=a.C_AllocationHdr_ID "
				+ "JOIN adempiere.C_InvoiceLine obligation ON obligation.C_Invoice_ID=a.C_Invoice_ID "
				+ "WHERE obligation.C_InvoiceLine_ID=? AND a.C_Payment_ID>0 AND h.IsActive='Y' AND h.DocStatus IN('CO','CL')",
				lot.get_ValueAsInt("C_InvoiceLine_ID"));
		if (paid.signum() > 0)
			throw new AdempiereException(
					"Revierta primero el pago al propietario antes de devolver o reversar la venta consignada.");
	}

	/** Valida todas las líneas de una devolución consignada. */
	public static void validateMovement(MInOut document) {
		// Documents that are not consigned sales returns pass without checks.
		if (!isIncomingReturn(document))
			return;
		List<MInOutLine> lines = new ArrayList<MInOutLine>(Arrays.asList(document.getLines(false)));
		// Sorting by lot id takes the FOR UPDATE locks in ascending order, so two documents that
		// share lots lock them in the same sequence.
		lines.sort(Comparator.comparingInt(item -> source(document, item).get_ValueAsInt("AJ_CustodyLot_ID")));
		Map<Integer, BigDecimal> requested = new HashMap<Integer, BigDecimal>();
		for (MInOutLine line : lines) {
			MInOutLine original = source(document, line);
			// Lines already booked by afterMovement are skipped, which lets this run again after
			// the lot quantities have changed.
			if (recordedReturn(document, line))
				continue;
			int lotId = original.get_ValueAsInt("AJ_CustodyLot_ID");
			// A processed document reads the lot without lock, permission or payment checks.
			PO custody = lot(document, lotId, !document.isProcessed());
			BigDecimal quantity = line.getMovementQty().abs();
			// Return lines must be positive and reversing lines negative; zero is always refused.
			if (quantity.signum() <= 0 || (isReverseShipment(document)
					? line.getMovementQty().signum() >= 0 : line.getMovementQty().signum() <= 0))
				throw new AdempiereException("Cantidad inválida para la devolución consignada.");
			// Sums this document's lines per original shipment line, so two lines against the same
			// shipment share one cap.
			BigDecimal current = requested.getOrDefault(original.get_ID(), Env.ZERO).add(quantity);
			requested.put(original.get_ID(), current);
			// Counts "I" movements on the lot from lines of other documents that refer to the
			// original, so lines of this document are not counted twice.
			BigDecimal returned = DB.getSQLValueBDEx(document.get_TrxName(),
					"SELECT coalesce(sum(m.MovementQty),0) FROM adempiere.AJ_CustodyMovement m "
					+ "JOIN adempiere.M_InOutLine r ON r.M_InOutLine_ID=m.M_InOutLine_ID "
					+ "WHERE m.MovementType='I' AND m.AJ_CustodyLot_ID=? AND (r.Ref_InOutLine_ID=? OR r.ReversalLine_ID=?) "
					+ "AND r.M_InOut_ID<>?",
					lotId, original.get_ID(), original.get_ID(), document.get_ID());
			if (current.add(returned).compareTo(original.getMovementQty()) > 0)
				throw new AdempiereException(
						"La devolución supera la cantidad de la entrega original aún no devuelta.");
			// A single line may not exceed what the lot still has out with customers.
			if (!document.isProcessed() && quantity.compareTo(decimal(custody, "QtyShipped")) > 0)
				throw new AdempiereException("La devolución supera la cantidad consignada fuera de custodia.");
			// Copies the lot and Author_BPartner_ID from the original onto an open line; saving
			// only on change avoids a needless save when the check repeats.
			if (!document.isProcessed()) {
				line.set_ValueOfColumn("AJ_CustodyLot_ID", lotId);
				line.set_ValueOfColumn("Author_BPartner_ID", original.get_Value("Author_BPartner_ID"));
				if (line.is_Changed())
					line.saveEx();
			}
		}
	}

	/** Registra el retorno en la pieza consignada junto con sus movimientos de custodia. */
	public static void afterMovement(MInOut document) {
		if (!isIncomingReturn(document))
			return;
		// Repeats every check and takes the locks before any lot quantity changes.
		validateMovement(document);
		for (MInOutLine line : document.getLines(false)) {
			if (recordedReturn(document, line))
				continue;
			MInOutLine original = source(document, line);
			PO custody = lot(document, original.get_ValueAsInt("AJ_CustodyLot_ID"));
			// The key is per return line; it marks the "I" movement and prefixes each "U"
			// movement, so a line is booked once.
			String key = "CUSTOMER-RETURN:" + line.get_ID();
			if (eventExists(custody, key))
				continue;
			BigDecimal quantity = line.getMovementQty().abs();
			// The native inventory transactions for this line, product, locator and attribute
			// instance must total exactly the returned quantity, so the lot moves only after stock
			// did.
			BigDecimal moved = DB.getSQLValueBDEx(document.get_TrxName(),
					"SELECT coalesce(sum(MovementQty),0) FROM adempiere.M_Transaction WHERE M_InOutLine_ID=? "
					+ "AND AD_Client_ID=? AND M_Product_ID=? AND M_Locator_ID=? AND coalesce(M_AttributeSetInstance_ID,0)=?",
					line.get_ID(), document.getAD_Client_ID(), line.getM_Product_ID(), line.getM_Locator_ID(),
					line.getM_AttributeSetInstance_ID());
			if (moved.compareTo(quantity) != 0)
				throw new AdempiereException(
						"La devolución consignada requiere su movimiento físico nativo completo.");
			BigDecimal remaining = quantity;
			BigDecimal soldReturned = Env.ZERO;
			// When the return line carries a credit invoice line, that line's Ref_InvoiceLine_ID
			// limits which sold quantity may come back.
			int creditLine = line.get_ColumnIndex("C_InvoiceLine_ID") < 0 ? 0 : line.get_ValueAsInt("C_InvoiceLine_ID");
			int preferredInvoiceLine = creditLine <= 0 ? 0
					: Math.max(0, DB.getSQLValueEx(document.get_TrxName(),
							"SELECT Ref_InvoiceLine_ID FROM adempiere.C_InvoiceLine "
							+ "WHERE C_InvoiceLine_ID=? AND AD_Client_ID=?", creditLine,
					document.getAD_Client_ID()));
			// Each row is an invoice line that sold from the original shipment for this lot, with
			// its "S" quantity less the "U" quantity already returned against it.
			List<Object[]> sold = new ArrayList<Object[]>();
			try (PreparedStatement ps = DB.prepareStatement(
					"SELECT s.C_InvoiceLine_ID, s.MovementQty-coalesce((SELECT sum(u.MovementQty) "
					+ "FROM adempiere.AJ_CustodyMovement u WHERE u.MovementType='U' "
					+ "AND u.C_InvoiceLine_ID=s.C_InvoiceLine_ID AND u.AJ_CustodyLot_ID=s.AJ_CustodyLot_ID),0) "
					+ "FROM adempiere.AJ_CustodyMovement s WHERE s.MovementType='S' "
					+ "AND s.AJ_CustodyLot_ID=? AND s.M_InOutLine_ID=? "
					+ "AND (?=0 OR s.C_InvoiceLine_ID=?) ORDER BY s.C_InvoiceLine_ID", document.get_TrxName())) {
				ps.setInt(1, custody.get_ID());
				ps.setInt(2, original.get_ID());
				ps.setInt(3, preferredInvoiceLine);
				ps.setInt(4, preferredInvoiceLine);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						sold.add(new Object[] { rs.getInt(1), rs.getBigDecimal(2) });
				}
			} catch (SQLException ex) {
				throw new AdempiereException("No fue posible consultar las cantidades facturadas de la entrega.", ex);
			}
			// Spreads the returned quantity over those invoice lines in id order. Example:
			// returning 3 with rows (101, 2) and (102, 5) books "U" 2 on 101 and "U" 1 on 102,
			// leaving soldReturned 3 and remaining 0.
			for (Object[] soldLine : sold) {
				BigDecimal part = remaining.min(((BigDecimal) soldLine[1]).max(Env.ZERO));
				if (part.signum() <= 0)
					continue;
				event(custody, "U", part, line.get_ID(),
						(Integer) soldLine[0], key + ":SOLD:" + soldLine[0]);
				soldReturned = soldReturned.add(part);
				remaining = remaining.subtract(part);
			}
			// Without a preferred invoice line any leftover is unsold stock; with one, the whole
			// quantity must fit that line.
			if (preferredInvoiceLine > 0 && remaining.signum() > 0)
				throw new AdempiereException(
						"La devolución excede la cantidad pendiente de la línea de factura original.");
			// Returned pieces move from shipped back to balance, and only the part found sold
			// leaves QtySold.
			custody.set_ValueOfColumn("QtyBalance", decimal(custody, "QtyBalance").add(quantity));
			custody.set_ValueOfColumn("QtyShipped", decimal(custody, "QtyShipped").subtract(quantity));
			custody.set_ValueOfColumn("QtySold", decimal(custody, "QtySold").subtract(soldReturned));
			custody.saveEx();
			// The "I" movement is written after the lot is saved and carries the plain key that
			// recordedReturn and eventExists look for.
			event(custody, "I", quantity, line.get_ID(), 0, key);
		}
	}

	/** Registra el movimiento de crédito de cada línea consignada ya acreditada. */
	public static void afterCredit(MInvoice invoice) {
		// Visits every line; lines without a consignment lot, or already credited, are skipped.
		for (MInvoiceLine line : invoice.getLines(false)) {
			// A line counts as credited when exactly one "V" movement with its key, id and
			// absolute invoiced quantity exists.
			if (DB.getSQLValueEx(invoice.get_TrxName(),
					"SELECT count(*) FROM adempiere.AJ_CustodyMovement WHERE AD_Client_ID=? AND RequestKey=? "
					+ "AND MovementType='V' AND C_InvoiceLine_ID=? AND MovementQty=?", invoice.getAD_Client_ID(),
					"CUSTOMER-CREDIT:" + line.get_ID(), line.get_ID(), line.getQtyInvoiced().abs()) == 1)
				continue;
			int lotId = line.get_ValueAsInt("AJ_CustodyLot_ID");
			if (lotId <= 0 || !"C".equals(DB.getSQLValueString(invoice.get_TrxName(),
					"SELECT AJ_CustodyType FROM adempiere.AJ_CustodyLot WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=?",
					lotId, invoice.getAD_Client_ID())))
				continue;
			PO custody = lot(invoice, lotId);
			String key = "CUSTOMER-CREDIT:" + line.get_ID();
			// Any movement with this key, whatever its type or quantity, also stops a second
			// booking.
			if (eventExists(custody, key))
				continue;
			int originalId = line.getRef_InvoiceLine_ID();
			MInvoiceLine original = new MInvoiceLine(invoice.getCtx(), originalId, invoice.get_TrxName());
			MInvoice originalInvoice = new MInvoice(invoice.getCtx(), original.getC_Invoice_ID(), invoice.get_TrxName());
			// The credit must refer to a sales line with the same client, org, product, attribute
			// instance, lot, partner and currency.
			if (originalId <= 0 || original.getAD_Client_ID() != invoice.getAD_Client_ID()
					|| original.getAD_Org_ID() != invoice.getAD_Org_ID()
					|| original.getM_Product_ID() != line.getM_Product_ID()
					|| original.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID()
					|| original.get_ValueAsInt("AJ_CustodyLot_ID") != lotId
					|| !originalInvoice.isSOTrx()
					|| originalInvoice.getC_BPartner_ID() != invoice.getC_BPartner_ID()
					|| originalInvoice.getC_Currency_ID() != invoice.getC_Currency_ID())
				throw new AdempiereException(
						"La nota de crédito requiere la línea de venta consignada original.");
			// Physical is what afterMovement booked as "U" against the original invoice line.
			BigDecimal physical = DB.getSQLValueBDEx(invoice.get_TrxName(),
					"SELECT coalesce(sum(MovementQty),0) FROM adempiere.AJ_CustodyMovement "
					+ "WHERE AJ_CustodyLot_ID=? AND MovementType='U' AND C_InvoiceLine_ID=?",
					lotId, originalId);
			// Credited is what earlier credit lines referring to the same original booked as "V".
			BigDecimal credited = DB.getSQLValueBDEx(invoice.get_TrxName(),
					"SELECT coalesce(sum(m.MovementQty),0) FROM adempiere.AJ_CustodyMovement m "
					+ "JOIN adempiere.C_InvoiceLine c ON c.C_InvoiceLine_ID=m.C_InvoiceLine_ID "
					+ "WHERE m.AJ_CustodyLot_ID=? AND m.MovementType='V' AND c.Ref_InvoiceLine_ID=?",
					lotId, originalId);
			// Example: physical 3 and credited 1, so crediting 3 gives 4 > 3 and fails, while
			// crediting 2 passes.
			if (line.getQtyInvoiced().abs().add(credited).compareTo(physical) > 0)
				throw new AdempiereException(
						"Complete primero la devolución física de la cantidad consignada que desea acreditar.");
			// The "V" movement links the credit line with the shipment line it names.
			event(custody, "V", line.getQtyInvoiced().abs(),
					line.getM_InOutLine_ID(), line.get_ID(), key);
		}
	}

	/** Bloquea reversas físicas/fiscales mientras exista un pago aplicado al propietario. */
	public static void requireReversible(PO document) {
		// A shipment may be reversed only as an original sales "C-" shipment; each lot on its
		// lines is locked and checked for access and payment.
		if (document instanceof MInOut) {
			MInOut shipment = (MInOut) document;
			if (!shipment.isSOTrx()
					|| !"C-".equals(shipment.getMovementType()) || shipment.isReversal())
				throw new AdempiereException("La reversión requiere la entrega original de la pieza consignada.");
			for (MInOutLine line : shipment.getLines(false)) {
				if (line.get_ValueAsInt("AJ_CustodyLot_ID") > 0)
					lot(document, line.get_ValueAsInt("AJ_CustodyLot_ID"));
			}
		} else {
			// Any other PO is cast to MInvoice, so callers must pass a shipment or an invoice; a
			// credit memo or a reversal is refused.
			MInvoice invoice = (MInvoice) document;
			if (!invoice.isSOTrx() || invoice.isCreditMemo() || invoice.isReversal())
				throw new AdempiereException("La reversión requiere la factura de venta consignada original.");
			for (MInvoiceLine line : invoice.getLines(false)) {
				if (line.get_ValueAsInt("AJ_CustodyLot_ID") > 0)
					lot(document, line.get_ValueAsInt("AJ_CustodyLot_ID"));
			}
		}
	}

	/**
	 * Matches on client and key only, across all lots and movement types.
	 */
	private static boolean eventExists(PO custody, String key) {
		return DB.getSQLValueEx(custody.get_TrxName(),
				"SELECT count(*) FROM adempiere.AJ_CustodyMovement WHERE AD_Client_ID=? AND RequestKey=?",
				custody.getAD_Client_ID(), key) > 0;
	}

	/**
	 * True only when exactly one "I" movement exists with this line's key, absolute quantity,
	 * document and current references; editing the line's quantity or references makes it
	 * unrecorded again.
	 */
	private static boolean recordedReturn(MInOut document, MInOutLine line) {
		return DB.getSQLValueEx(document.get_TrxName(),
				"SELECT count(*) FROM adempiere.AJ_CustodyMovement m "
				+ "JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=m.M_InOutLine_ID "
				+ "WHERE m.AD_Client_ID=? AND m.RequestKey=? AND m.MovementType='I' "
				+ "AND m.M_InOutLine_ID=? AND m.MovementQty=? AND l.M_InOut_ID=? "
				+ "AND coalesce(l.Ref_InOutLine_ID,0)=? AND coalesce(l.ReversalLine_ID,0)=?",
				document.getAD_Client_ID(), "CUSTOMER-RETURN:" + line.get_ID(), line.get_ID(),
				line.getMovementQty().abs(), document.get_ID(), line.getRef_InOutLine_ID(),
				line.getReversalLine_ID()) == 1;
	}

	/** Balance autorizado para facturar una línea de entrega consignada. */
	public static BigDecimal availableToInvoice(int shipmentLineId, int lotId, String trx) {
		// Original quantity, less returns, less quantity sold, plus returns of sold units, gives
		// the unsold pieces still out. Example: shipped 5, sold 3, returned 2 of which 1 was sold:
		// 5 − 2 − 3 + 1 = 1.
		return DB.getSQLValueBDEx(trx,
				"SELECT l.MovementQty "
				+ "-coalesce((SELECT sum(m.MovementQty) FROM adempiere.AJ_CustodyMovement m "
					+ "JOIN adempiere.M_InOutLine r ON r.M_InOutLine_ID=m.M_InOutLine_ID "
					+ "WHERE m.AJ_CustodyLot_ID=? AND m.MovementType='I' "
					+ "AND (r.Ref_InOutLine_ID=l.M_InOutLine_ID OR r.ReversalLine_ID=l.M_InOutLine_ID)),0) "
				+ "-coalesce((SELECT sum(m.MovementQty) FROM adempiere.AJ_CustodyMovement m "
					+ "WHERE m.AJ_CustodyLot_ID=? AND m.MovementType='S' "
					+ "AND m.M_InOutLine_ID=l.M_InOutLine_ID),0) "
				+ "+coalesce((SELECT sum(m.MovementQty) FROM adempiere.AJ_CustodyMovement m "
					+ "JOIN adempiere.M_InOutLine r ON r.M_InOutLine_ID=m.M_InOutLine_ID "
					+ "WHERE m.AJ_CustodyLot_ID=? AND m.MovementType='U' "
					+ "AND (r.Ref_InOutLine_ID=l.M_InOutLine_ID OR r.ReversalLine_ID=l.M_InOutLine_ID)),0) "
				+ "FROM adempiere.M_InOutLine l WHERE l.M_InOutLine_ID=?",
				lotId, lotId, lotId, shipmentLineId);
	}

	private static void event(PO custody, String type, BigDecimal quantity, int movementLine, int invoiceLine,
			String key) {
		// getPO with id 0 gives a new record in the lot's transaction, so the movement commits or
		// rolls back with the lot.
		PO event = MTable.get(custody.getCtx(), "AJ_CustodyMovement")
				.getPO(0, custody.get_TrxName());
		event.setAD_Org_ID(custody.getAD_Org_ID());
		event.set_ValueOfColumn("AJ_CustodyLot_ID", custody.get_ID());
		event.set_ValueOfColumn("MovementType", type);
		event.set_ValueOfColumn("MovementQty", quantity);
		event.set_ValueOfColumn("RequestKey", key);
		// Zero ids are stored as null rather than 0.
		event.set_ValueOfColumn("M_InOutLine_ID", movementLine > 0 ? movementLine : null);
		event.set_ValueOfColumn("C_InvoiceLine_ID", invoiceLine > 0 ? invoiceLine : null);
		event.saveEx();
	}

	/**
	 * Expects the column to hold a BigDecimal; a null value comes back as null.
	 */
	private static BigDecimal decimal(PO lot, String column) {
		return (BigDecimal) lot.get_Value(column);
	}
}
