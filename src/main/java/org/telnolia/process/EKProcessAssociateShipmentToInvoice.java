/*
 * Links completed sales invoices to shipment lines of the same order when each invoice line finds
 * an unused shipment line with the same product and exactly the same quantity. doIt first collects
 * the IDs of the client's active, completed or closed sales invoices that have an order and no
 * line yet pointing to a shipment line. It hands each one to associateShipment inside its own
 * savepoint of the process transaction. associateShipment matches every line before saving any, so
 * an invoice is either fully linked or left unchanged, and a failure while saving rolls back to
 * that invoice's savepoint.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public class EKProcessAssociateShipmentToInvoice extends SvrProcess {

	private static final CLogger log = CLogger.getCLogger(EKProcessAssociateShipmentToInvoice.class);

	@Override
	protected void prepare() {
		// No parametros.
	}

	@Override
	protected String doIt() throws Exception {
		int processed = 0;
		int associated = 0;
		int skipped = 0;
		// The NOT EXISTS clause drops any invoice where even one line already has a shipment line,
		// so invoices linked in an earlier run, fully or partly, are not picked up again.
		String sql = "SELECT i.C_Invoice_ID FROM C_Invoice i WHERE i.AD_Client_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' "
				+ "AND i.DocStatus IN ('CO','CL') AND i.C_Order_ID IS NOT NULL AND i.C_Order_ID > 0 "
				+ "AND NOT EXISTS ( "
				+ "    SELECT 1 "
				+ "    FROM C_InvoiceLine il "
				+ "    WHERE il.C_Invoice_ID=i.C_Invoice_ID "
				+ "    AND COALESCE(il.M_InOutLine_ID,0) > 0 "
				+ ")";

		// All IDs are read and the cursor is closed before any invoice is changed, so no line is
		// saved while this result set is still open.
		List<Integer> invoiceIDs = new ArrayList<Integer>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, getAD_Client_ID());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				invoiceIDs.add(rs.getInt(1));
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error buscando facturas pendientes de asociación", e);
			throw new AdempiereException("Error buscando facturas pendientes: " + e.getMessage());
		} finally {
			DB.close(rs, pstmt);
		}

		log.warning("Facturas encontradas para procesar: " + invoiceIDs.size());
		for (Integer invoiceID : invoiceIDs) {
			processed++;
			MInvoice invoice = new MInvoice(getCtx(), invoiceID.intValue(), get_TrxName());
			Savepoint savepoint = null;
			try {
				// With a savepoint per invoice, a failure undoes only that invoice's saved lines,
				// and the invoices handled earlier stay in the shared transaction.
				savepoint = Trx.get(get_TrxName(), false).setSavepoint(null);
				log.info("Procesando factura " + invoice.getDocumentNo() + " C_Invoice_ID=" + invoice.getC_Invoice_ID() + " C_Order_ID=" + invoice.getC_Order_ID());
				if (associateShipment(invoice)) {
					associated++;
				} else {
					skipped++;
				}
			} catch (Exception e) {
				// Exceptions are counted as skipped, so the summary's no-match figure includes
				// failed invoices as well as unmatched ones.
				skipped++;
				if (savepoint != null) {
					Trx.get(get_TrxName(), false).rollback(savepoint);
				}
				log.log(Level.SEVERE, "Error procesando factura " + invoice.getDocumentNo() + " C_Invoice_ID=" + invoice.getC_Invoice_ID(), e);
			}
		}

		return "Facturas revisadas: " + processed + " | Asociadas: " + associated + " | Sin coincidencia: " + skipped;
	}

	private boolean associateShipment(MInvoice invoice) {
		int orderID = invoice.getC_Order_ID();
		if (orderID <= 0) {
			return false;
		}

		// An invoice with no lines returns false and is counted as skipped by doIt.
		MInvoiceLine[] invoiceLines = invoice.getLines();
		if (invoiceLines == null || invoiceLines.length == 0) {
			return false;
		}

		// Candidates come from completed or closed sales shipments of the same order whose lines
		// no invoice line references yet. They are sorted by movement date, then shipment and
		// line, so the earliest shipment line wins when several could match.
		String sql = "SELECT iol.M_InOutLine_ID "
				+ "FROM M_InOutLine iol "
				+ "INNER JOIN M_InOut io "
				+ "   ON io.M_InOut_ID=iol.M_InOut_ID "
				+ "WHERE io.C_Order_ID=? "
				+ "AND io.IsActive='Y' AND iol.IsActive='Y' AND io.IsSOTrx='Y' "
				+ "AND io.DocStatus IN ('CO','CL') "
				+ "AND NOT EXISTS (SELECT 1 FROM C_InvoiceLine il2 WHERE il2.M_InOutLine_ID=iol.M_InOutLine_ID) "
				+ "ORDER BY io.MovementDate, io.M_InOut_ID, iol.Line";

		List<Integer> inOutLineIDs = new ArrayList<Integer>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, orderID);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				inOutLineIDs.add(rs.getInt("M_InOutLine_ID"));
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error buscando líneas de entrega para C_Order_ID=" + orderID, e);
			throw new AdempiereException("Error buscando líneas de entrega: " + e.getMessage());
		} finally {
			DB.close(rs, pstmt);
		}

		List<MInOutLine> shipmentLines = new ArrayList<MInOutLine>();
		for (Integer lineID : inOutLineIDs) {
			shipmentLines.add(new MInOutLine(getCtx(), lineID.intValue(), get_TrxName()));
		}

		// LinkedHashMap keeps invoice line order for saving and logging, and usedShipmentLines
		// stops two invoice lines from claiming the same shipment line. Example: two invoice lines
		// for product 5, qty 3, and two shipment lines for product 5, qty 3, pair first with first
		// and second with second.
		Map<MInvoiceLine, MInOutLine> matches = new LinkedHashMap<MInvoiceLine, MInOutLine>();
		Set<Integer> usedShipmentLines = new HashSet<Integer>();
		for (MInvoiceLine invoiceLine : invoiceLines) {
			// A single line without a product rejects the whole invoice; nothing has been saved at
			// this point.
			if (invoiceLine.getM_Product_ID() <= 0) {
				log.info("Factura " + invoice.getDocumentNo() + ": línea " + invoiceLine.getLine() + " no tiene producto.");
				return false;
			}

			MInOutLine matchedLine = null;
			for (MInOutLine shipmentLine : shipmentLines) {
				if (usedShipmentLines.contains(shipmentLine.getM_InOutLine_ID())) {
					continue;
				}

				// compareTo ignores scale, so 3.0 invoiced matches 3 moved. The quantity must
				// otherwise be equal: 2 shipped against 3 invoiced does not match.
				if (invoiceLine.getM_Product_ID() == shipmentLine.getM_Product_ID()
						&& invoiceLine.getQtyInvoiced().compareTo(shipmentLine.getMovementQty()) == 0) {
					matchedLine = shipmentLine;
					break;
				}
			}

			if (matchedLine == null) {
				log.info("Factura " + invoice.getDocumentNo() + ": no se encontró coincidencia para línea " + invoiceLine.getLine()
						+ " producto=" + invoiceLine.getM_Product_ID() + " cantidad=" + invoiceLine.getQtyInvoiced());
				return false;
			}

			matches.put(invoiceLine, matchedLine);
			usedShipmentLines.add(matchedLine.getM_InOutLine_ID());
		}

		// Saving starts only after every line has a match. saveEx throws on failure, and doIt then
		// rolls back to the invoice's savepoint.
		for (Map.Entry<MInvoiceLine, MInOutLine> entry : matches.entrySet()) {
			MInvoiceLine invoiceLine = entry.getKey();
			MInOutLine shipmentLine = entry.getValue();
			invoiceLine.setM_InOutLine_ID(shipmentLine.getM_InOutLine_ID());
			invoiceLine.saveEx();
			log.info("Factura=" + invoice.getDocumentNo() + " C_InvoiceLine_ID=" + invoiceLine.getC_InvoiceLine_ID()
					+ " -> M_InOutLine_ID=" + shipmentLine.getM_InOutLine_ID());
		}

		log.info("Factura " + invoice.getDocumentNo() + " asociada correctamente. Líneas=" + matches.size());
		return true;
	}
}
