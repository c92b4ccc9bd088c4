/*
 * Adds negative charge lines to a purchase order, using percentages stored on the requisition that
 * its lines came from. doIt finds the requisition through the order lines and reads its
 * withholding and prepayment rates. For each rate above zero it calls generarCargo, which looks up
 * a matching charge and saves a one-unit line priced at minus that percentage of the order's line
 * total. The requisition is kept in a field so that generarCargo can quote its document number.
 */
package org.telnolia.process.purchases;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MRequisition;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Se procesa el documento y se agrega línea de cargo con monto negativo, a partir del documento de solicitud de compra
 */
public class EKProcessAddWithholding extends SvrProcess {

	private int p_C_Order_ID;
	/**
	 * Set in doIt before any call to generarCargo, which reads its document number for the line
	 * description.
	 */
	private MRequisition requisition;

	@Override
	protected void prepare() {
		// The process runs on an order record, so the record ID is the order ID.
		p_C_Order_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MOrder order = new MOrder(getCtx(), p_C_Order_ID, get_TrxName());

		// MAX picks a single requisition when the order lines come from several; a result of zero
		// or less means no order line is tied to a requisition line.
		int requisitionId = getRequisitionId();
		if (requisitionId <= 0) {
			throw new AdempiereUserError("El documento no tiene asociado una Solicitud de Compra");
		}
		requisition = new MRequisition(getCtx(), requisitionId, get_TrxName());

		BigDecimal prepaymentRate = getRate(requisition, "AJ_PrepaymentRate");
		BigDecimal withholdingRate = getRate(requisition, "AJ_WithholdingRate");
		StringBuilder message = new StringBuilder();
		// Withholding is handled first, so when both rates are positive the message reads "cargo
		// retencion y cargo anticipo".
		if (withholdingRate.compareTo(Env.ZERO) > 0) {
			message.append(generarCargo(order, withholdingRate, "retencion"));
		}
		if (prepaymentRate.compareTo(Env.ZERO) > 0) {
			if (message.length() > 0) {
				message.append(" y ");
			}
			message.append(generarCargo(order, prepaymentRate, "anticipo"));
		}

		return message.length() > 0 ? "Se genera " + message.toString()
				: "No se generan cargos. Verifique los factores de retención y anticipo de la solicitud de compra.";
	}

	private int getRequisitionId() {
		return DB.getSQLValue(get_TrxName(), "SELECT MAX(mrl.M_Requisition_ID) "
				+ " FROM C_OrderLine col "
				+ " JOIN M_RequisitionLine mrl ON mrl.M_RequisitionLine_ID = col.M_RequisitionLine_ID "
				+ " WHERE col.C_Order_ID = ?", p_C_Order_ID);
	}

	/** obtiene un factor */
	private BigDecimal getRate(MRequisition requisition, String columnName) {
		Object value = requisition.get_Value(columnName);
		// A null or non-decimal column value counts as zero, which makes doIt skip that charge.
		return value instanceof BigDecimal ? (BigDecimal) value : Env.ZERO;
	}

	/** genera linea con cargo negativo */
	private String generarCargo(MOrder order, BigDecimal rate, String tipoCargo) {
		int chargeId = getChargeId(tipoCargo);
		if (chargeId <= 0) {
			throw new AdempiereException("No se encuentra cargo válido con descripcion " + tipoCargo
					+ " para generar la linea. Favor parametrizar correctamente el cargo.");
		}

		// Example: a line total of 1000 with rate 2 gives 1000 × 0.02 = 20, negated to -20.
		BigDecimal amount = order.getTotalLines()
				.multiply(rate.divide(BigDecimal.valueOf(100))).negate();
		MOrderLine orderLine = new MOrderLine(order);
		orderLine.setC_Charge_ID(chargeId);
		// With quantity one and both prices set to the negative amount, the line amount equals the
		// computed charge.
		orderLine.setQty(Env.ONE);
		orderLine.setPriceEntered(amount);
		orderLine.setPriceActual(amount);
		orderLine.setDescription("Generado a partir de los datos de solicitud " + requisition.getDocumentNo()
				+ " (" + tipoCargo + "=" + rate + "%).");
		orderLine.saveEx();

		return "cargo " + tipoCargo;
	}

	/** obtiene id del Cargo. */
	private int getChargeId(String tipoCargo) {
		// The match is case-insensitive and partial, so any active charge of the login client
		// whose description contains the word qualifies; among several, MAX picks the highest ID.
		return DB.getSQLValue(get_TrxName(), "SELECT MAX(C_Charge_ID) FROM C_Charge "
				+ " WHERE IsActive = 'Y' "
				+ " AND LOWER(Description) LIKE ? "
				+ " AND AD_Client_ID = ?", "%" + tipoCargo.toLowerCase() + "%", Env.getAD_Client_ID(getCtx()));
	}
}
