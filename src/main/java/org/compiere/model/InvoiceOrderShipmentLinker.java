/*
 * Splits a sales invoice line that points to an order line into one line per customer shipment
 * line that still has uninvoiced quantity, plus one unlinked line for any rest.
 * loadInvoicedQuantities takes the result of loadDeliveries, and createLines then takes one order
 * line's list from it together with the invoiced map. createLines checks the invoice against the
 * order and hands the allocation to split. Shipment lines are used up in the order loadDeliveries
 * returns them. The resulting lines are built from the template but are not saved here.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/** Splits an invoice line for an order line across the shipment lines not yet invoiced. */
public final class InvoiceOrderShipmentLinker {
	private InvoiceOrderShipmentLinker() {}

	/**
	 * Parameters bind order line IDs first, then client, org and partner, matching the placeholder
	 * order. Only positive-quantity lines of completed or closed customer shipments count, and
	 * they must belong to the invoice's org and partner and carry the order line's product.
	 * Results are grouped per order line in shipment, line number and ID order, which split
	 * follows. An empty ID list returns an empty map without querying.
	 */
	public static Map<Integer, List<MInOutLine>> loadDeliveries(MInvoice invoice, List<Integer> orderLineIds) {
		if (orderLineIds.isEmpty())
			return Map.of();
		String marks = String.join(",", Collections.nCopies(orderLineIds.size(), "?"));
		String where = "C_OrderLine_ID IN (" + marks + ") AND AD_Client_ID=? "
				+ "AND MovementQty>0 AND EXISTS (SELECT 1 FROM M_InOut io JOIN C_OrderLine ol "
				+ "ON ol.C_OrderLine_ID=M_InOutLine.C_OrderLine_ID WHERE "
				+ "io.M_InOut_ID=M_InOutLine.M_InOut_ID AND io.AD_Client_ID=ol.AD_Client_ID "
				+ "AND io.AD_Client_ID=M_InOutLine.AD_Client_ID AND io.AD_Org_ID=ol.AD_Org_ID "
				+ "AND M_InOutLine.M_Product_ID=ol.M_Product_ID AND io.AD_Org_ID=? AND io.C_BPartner_ID=? "
				+ "AND io.IsSOTrx='Y' AND io.MovementType='C-' AND io.DocStatus IN ('CO','CL'))";
		List<Object> params = new ArrayList<>(orderLineIds);
		params.add(invoice.getAD_Client_ID());
		params.add(invoice.getAD_Org_ID());
		params.add(invoice.getC_BPartner_ID());
		List<MInOutLine> lines = new Query(invoice.getCtx(), "M_InOutLine", where, invoice.get_TrxName())
			.setParameters(params.toArray()).setOrderBy("M_InOut_ID, Line, M_InOutLine_ID").list();
		Map<Integer, List<MInOutLine>> result = new LinkedHashMap<>();
		for (MInOutLine line : lines)
			result.computeIfAbsent(line.getC_OrderLine_ID(), key -> new ArrayList<>()).add(line);
		return result;
	}

	/**
	 * Sums QtyInvoiced per shipment line over completed or closed sales invoices of the client
	 * whose document type has base type ARI; the type is the actual one, or the target one when
	 * the actual is not positive. Shipment lines with no such invoice are left out of the map, and
	 * split reads them as zero.
	 */
	public static Map<Integer, BigDecimal> loadInvoicedQuantities(MInvoice invoice,
			Map<Integer, List<MInOutLine>> deliveries) {
		List<Object> params = new ArrayList<>();
		for (List<MInOutLine> lines : deliveries.values())
			for (MInOutLine line : lines)
				params.add(line.get_ID());
		if (params.isEmpty())
			return Map.of();
		String marks = String.join(",", Collections.nCopies(params.size(), "?"));
		String sql = "SELECT il.M_InOutLine_ID, SUM(il.QtyInvoiced) FROM C_InvoiceLine il "
				+ "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
				+ "JOIN C_DocType dt ON dt.C_DocType_ID=CASE WHEN i.C_DocType_ID>0 THEN i.C_DocType_ID "
				+ "ELSE i.C_DocTypeTarget_ID END WHERE il.M_InOutLine_ID IN (" + marks + ") AND i.AD_Client_ID=? "
				+ "AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' "
				+ "GROUP BY il.M_InOutLine_ID";
		// The client is bound last, after every shipment line ID, matching the placeholder order.
		params.add(invoice.getAD_Client_ID());
		Map<Integer, BigDecimal> result = new LinkedHashMap<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
			for (int index = 0; index < params.size(); index++)
				ps.setObject(index + 1, params.get(index));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.put(rs.getInt(1), rs.getBigDecimal(2));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No se pudo consultar la cantidad facturada de las entregas.", ex);
		}
		return result;
	}

	/**
	 * Returns the template alone for purchase invoices, lines without a product or with
	 * non-positive quantity, and order lines of another org. It throws when the order is not a
	 * sales order of the invoice's client and partner.
	 */
	public static List<MInvoiceLine> createLines(MInvoiceLine template, MOrderLine orderLine,
			List<MInOutLine> deliveries, Map<Integer, BigDecimal> invoiced) {
		MInvoice invoice = template.getParent();
		if (!invoice.isSOTrx() || template.getM_Product_ID() <= 0
				|| template.getQtyInvoiced().signum() <= 0)
			return List.of(template);
		MOrder order = orderLine.getParent();
		if (order.getAD_Client_ID() != invoice.getAD_Client_ID() || !order.isSOTrx()
				|| order.getC_BPartner_ID() != invoice.getC_BPartner_ID())
			throw new AdempiereException("La nota de venta no corresponde a la compañía y al cliente de la factura.");
		if (orderLine.getAD_Org_ID() != invoice.getAD_Org_ID())
			return List.of(template);
		return split(template, deliveries, invoiced);
	}

	/**
	 * Allocates greedily across deliveries in list order, capping each part by what is still open
	 * on that shipment line and what is left to invoice.
	 */
	static List<MInvoiceLine> split(MInvoiceLine template, List<MInOutLine> deliveries,
			Map<Integer, BigDecimal> invoiced) {
		if (deliveries.isEmpty())
			return List.of(template);
		List<BigDecimal> quantities = new ArrayList<>();
		List<MInOutLine> sources = new ArrayList<>();
		BigDecimal remaining = template.getQtyInvoiced();
		for (MInOutLine shipmentLine : deliveries) {
			if (remaining.signum() <= 0)
				break;
			// Negative invoiced sums are clamped to zero so they never raise the open quantity
			// above MovementQty.
			BigDecimal used = invoiced.getOrDefault(shipmentLine.get_ID(), BigDecimal.ZERO).max(BigDecimal.ZERO);
			// E.g. with 10 to invoice, a line that moved 6 with 2 invoiced gives 4; a next line of
			// 8 with none invoiced gives min(8, 6) = 6, leaving 0.
			BigDecimal qty = shipmentLine.getMovementQty().subtract(used).min(remaining);
			if (qty.signum() <= 0)
				continue;
			quantities.add(qty);
			sources.add(shipmentLine);
			remaining = remaining.subtract(qty);
		}
		// No shipment line has open quantity, so the template comes back unchanged.
		if (quantities.isEmpty())
			return List.of(template);
		// Quantity not covered by any shipment stays on a line without shipment
		if (remaining.signum() > 0) {
			quantities.add(remaining);
			sources.add(null);
		}
		int precision = MUOM.getPrecision(template.getCtx(), template.getC_UOM_ID());
		List<BigDecimal> enteredQuantities = new ArrayList<>();
		boolean stockUomFallback = false;
		// Fall back to the product UOM when a part cannot be expressed exactly in the entered UOM
		for (BigDecimal qty : quantities) {
			try {
				// Scales QtyEntered by each part's share; e.g. 5 entered for 10 invoiced gives 2
				// and 3 for parts of 4 and 6. Parts of 3 and 7 would need 1.5 and 3.5, which
				// UNNECESSARY rejects at precision 0, so every part switches to the product UOM.
				enteredQuantities.add(template.getQtyEntered().multiply(qty)
					.divide(template.getQtyInvoiced(), precision, RoundingMode.UNNECESSARY));
			} catch (ArithmeticException ex) {
				stockUomFallback = true;
				break;
			}
		}
		MProduct product = template.getProduct();
		List<MInvoiceLine> lines = new ArrayList<>();
		for (int index = 0; index < quantities.size(); index++) {
			MInvoiceLine line = new MInvoiceLine(template.getParent());
			copyUnsavedValues(template, line);
			// Resets the line number copied from the template so the parts do not all carry it.
			line.setLine(0);
			if (stockUomFallback) {
				line.setC_UOM_ID(product.getC_UOM_ID());
				// In the product UOM, the entered price must equal the actual price, just as the
				// entered quantity equals the invoiced one.
				line.setPriceEntered(template.getPriceActual());
			}
			line.setQtyEntered(stockUomFallback ? quantities.get(index) : enteredQuantities.get(index));
			line.setQtyInvoiced(quantities.get(index));
			MInOutLine source = sources.get(index);
			if (source != null) {
				line.setM_InOutLine_ID(source.get_ID());
				// The shipment's attribute instance is used only when the product has an attribute
				// set; otherwise the field is set to 0.
				line.setM_AttributeSetInstance_ID(product.getM_AttributeSet_ID() > 0
					? source.getM_AttributeSetInstance_ID() : 0);
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Copies only the columns changed on the template and skips the key, client, org,
	 * Created/Updated, UUID and Processing columns. A column the new line refuses makes the whole
	 * split throw, naming that column.
	 */
	private static void copyUnsavedValues(MInvoiceLine template, MInvoiceLine line) {
		for (int index = 0; index < template.get_ColumnCount(); index++) {
			String column = template.get_ColumnName(index);
			if (!template.is_ValueChanged(index) || column.equals("C_InvoiceLine_ID")
					|| column.equals("AD_Client_ID") || column.equals("AD_Org_ID")
					|| column.startsWith("Created") || column.startsWith("Updated")
					|| column.equals("UUID") || column.equals("Processing"))
				continue;
			if (!line.set_ValueOfColumnReturningBoolean(column, template.get_Value(index)))
				throw new AdempiereException("No se pudo conservar el campo " + column
					+ " al relacionar la entrega.");
		}
	}
}
