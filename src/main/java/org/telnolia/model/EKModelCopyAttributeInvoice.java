/*
 * Fills the attribute set instance and the description of sales invoice lines from the linked
 * shipment line, falling back to the linked order line. The work runs in applyCopies, which
 * reports whether it set anything. Before insert or update, the copied values travel with that
 * same save. After insert it runs again and saves the line only if that pass changed it. Purchase
 * invoice lines and lines without an invoice are ignored.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelCopyAttributeInvoice implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelCopyAttributeInvoice.class);

	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		// MInvoiceLine
		engine.addModelChange("C_InvoiceLine", this);
	}

	@Override
	public String modelChange(PO po, int type)
		throws Exception {
		if (!(po instanceof MInvoiceLine))
			return null;

		MInvoiceLine il = (MInvoiceLine) po;
		// Only sales-side invoices are handled; a missing invoice also skips the line.
		if (il.getC_Invoice() == null || !il.getC_Invoice().isSOTrx())
			return null;

		if (type == ModelValidator.TYPE_BEFORE_NEW
		    || type == ModelValidator.TYPE_BEFORE_CHANGE) {
			applyCopies(il);
			return null;
		}

		if (type == ModelValidator.TYPE_AFTER_NEW) {
			boolean changed = applyCopies(il);
			// This save re-enters the validator as a before-change, where applyCopies finds the
			// values already set and changes nothing more.
			if (changed)
				il.saveEx();
			return null;
		}

		return null;
	}

	private boolean applyCopies(MInvoiceLine il) {
		boolean changed = false;

		// 1) Copy ASI + Description from M_InOutLine
		if (il.getM_InOutLine_ID() > 0) {
			MInOutLine iol = new MInOutLine(il.getCtx(),
					il.getM_InOutLine_ID(), il.get_TrxName());

			// get_ID() > 0 confirms the shipment line was actually loaded.
			if (iol.get_ID() > 0) {
				int masi = iol.getM_AttributeSetInstance_ID();
				// A shipment instance replaces a different instance already on the invoice line;
				// an instance of 0 on the shipment leaves the line as it is.
				if (masi > 0 && il.getM_AttributeSetInstance_ID() != masi) {
					il.setM_AttributeSetInstance_ID(masi);
					changed = true;
				}

				String iolDesc = iol.getDescription();
				// The description only fills a blank one and never overwrites existing text.
				if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
						&& iolDesc != null && !iolDesc.trim().isEmpty()) {
					il.setDescription(iolDesc);
					changed = true;
				}
			}
		}

		// 2) Fallback copy ASI + Description from C_OrderLine (Pedido)
		if (il.getC_OrderLine_ID() > 0) {
			MOrderLine ol = new MOrderLine(il.getCtx(),
					il.getC_OrderLine_ID(), il.get_TrxName());

			if (ol.get_ID() > 0) {
				if (il.getM_AttributeSetInstance_ID() <= 0 && ol.getM_AttributeSetInstance_ID() > 0) {
					il.setM_AttributeSetInstance_ID(ol.getM_AttributeSetInstance_ID());
					changed = true;
				}

				String olDesc = ol.getDescription();
				if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
						&& olDesc != null && !olDesc.trim().isEmpty()) {
					il.setDescription(olDesc);
					changed = true;
				}
			}
		}

		return changed;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		// Stores the context client in the field, but the method returns 0 whatever it stores.
		m_AD_Client_ID = Env.getAD_Client_ID(Env.getCtx());
		return 0;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
