/*
 * Recomputes the net amount of purchase order lines and of invoice lines as price times quantity
 * plus the custom AJ_AdjustmentAmt column, before each insert or update. Sales order lines are
 * left to the standard calculation. A new invoice line that has no adjustment of its own inherits
 * the one on its order line. The invoice branch then either lets the line recompute its tax from
 * the new net, or only rebuilds the line total when the tax amount was edited in this save. No
 * state is shared between calls besides the client ID.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.model.MClient;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelAdjustmentAmt implements ModelValidator {

	private static CLogger	log	= CLogger
		.getCLogger(EKModelAdjustmentAmt.class);

	/**
	 * -1 until initialize receives a client; returned unchanged by getAD_Client_ID.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		// Both tables go to the same modelChange, which tells them apart with instanceof.
		engine.addModelChange("C_OrderLine", this);
		engine.addModelChange("C_InvoiceLine", this);
	}

	@Override
	public String modelChange(PO po, int type)
		throws Exception
	{
		log.info(po.get_TableName()+" Type: "+type);
		if (type == ModelValidator.TYPE_BEFORE_NEW
				|| type == ModelValidator.TYPE_BEFORE_CHANGE) {
				if (po instanceof MOrderLine) {
					MOrderLine ol = (MOrderLine) po;
					if(ol.getC_Order().isSOTrx()) //en pedidos de venta no se ajusta el LineNetAmt
						return null;
					BigDecimal qtyOrdered = ol.getQtyOrdered();
					BigDecimal actualPrice = ol.getPriceActual();
					// Net is recomputed from price and ordered quantity, replacing whatever the
					// standard line calculation produced.
					BigDecimal lineNetAmt = actualPrice.multiply(qtyOrdered);					
					// A null adjustment is taken as zero.
					BigDecimal adjAmt = (BigDecimal)ol.get_Value("AJ_AdjustmentAmt");
					if(adjAmt==null)
						adjAmt = Env.ZERO;
					// El total queda con Ajuste
					BigDecimal finalTotal = lineNetAmt.add(adjAmt);
					
					// Example: price 3.333 × qty 3 = 9.999, adjustment 0, at precision 2 with
					// HALF_UP gives 10.00; price 10 × 3 with adjustment -1.50 gives 28.50.
					ol.setLineNetAmt(finalTotal.setScale(ol.getPrecision(), RoundingMode.HALF_UP));
				}
			}
			// The same type test is repeated; since po is either an order line or an invoice line,
			// at most one of the two blocks acts.
			if (type == ModelValidator.TYPE_BEFORE_NEW
				|| type == ModelValidator.TYPE_BEFORE_CHANGE) {
				if (po instanceof MInvoiceLine) {
					MInvoiceLine il = (MInvoiceLine) po;
					BigDecimal qtyInvoiced = il.getQtyInvoiced();
					BigDecimal actualPrice = il.getPriceActual();
					BigDecimal lineNetAmt = actualPrice.multiply(qtyInvoiced);					
					BigDecimal adjAmt = (BigDecimal)il.get_Value("AJ_AdjustmentAmt");
					// A zero adjustment is treated like a missing one. It is pulled from the order
					// line only on insert; on update it stays zero.
					if(adjAmt==null || adjAmt.compareTo(Env.ZERO)==0) {
						if(il.getC_OrderLine_ID()>0 && type == ModelValidator.TYPE_BEFORE_NEW) {
							MOrderLine ol = new MOrderLine(po.getCtx(),il.getC_OrderLine_ID(),po.get_TrxName());
							adjAmt = (BigDecimal)ol.get_Value("AJ_AdjustmentAmt");
							// The order line's raw value, possibly null, is stored on the invoice
							// line before it is turned into zero for the sum.
							il.set_CustomColumn("AJ_AdjustmentAmt", adjAmt);
							if(adjAmt==null)
								adjAmt = Env.ZERO;
						}else
							adjAmt = Env.ZERO;
					}	
					// El total queda con Ajuste
					BigDecimal finalTotal = lineNetAmt.add(adjAmt).setScale(il.getPrecision(), RoundingMode.HALF_UP);
					// finalTotal is already rounded to the line precision, e.g. 100 × 2 + 5 =
					// 205.00.
					il.setLineNetAmt(finalTotal);
				// When TaxAmt was not changed in this save, setTaxAmt recomputes the tax and total
				// from the net just set.
				if(!il.is_ValueChanged("TaxAmt")) {
					il.setTaxAmt();
				} else {
					// Impuesto modificado: solo se recalcula el total de la línea
					if (!il.isTaxIncluded()) {
						// Tax not included: total = net + tax, e.g. 100.00 + 19.00 = 119.00. With
						// tax included, the net already holds the tax, so the total equals the
						// net.
						il.setLineTotalAmt(finalTotal.add(il.getTaxAmt()));
					} else {
						il.setLineTotalAmt(finalTotal);
					}
				}
				}
			}

				
		// Returning null lets the save go on in every case.
		return null;
	}

	@Override
	public String docValidate(PO po, int timing)
	{
		return null;
	}

	@Override
	public int getAD_Client_ID()
	{
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
	{
		return null;
	}

}
