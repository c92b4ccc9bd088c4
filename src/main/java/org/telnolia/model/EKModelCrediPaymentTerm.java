/*
 * Before an AR credit memo is completed, sets its payment rule to "P" when it has no order, or
 * when its order's target document type is a sales order. Other invoices are left alone, and so
 * are credit memos whose order has another base type. The validator registers only for invoice
 * document events, so modelChange does nothing. The invoice is saved only when its rule actually
 * differs.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelCrediPaymentTerm extends AbstractValidatingEKModel implements ModelValidator{
	
	private static CLogger	log	= CLogger
			.getCLogger(EKModelCrediPaymentTerm.class);

	/**
	 * Stays -1 unless initialize receives a client.
	 */
	private int				m_AD_Client_ID		= -1;
	
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		engine.addDocValidate("C_Invoice", this);		
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (!(po instanceof MInvoice))
			return null;

		MInvoice invoice = (MInvoice) po;
		
		if (timing == TIMING_BEFORE_COMPLETE) { 
			// The target document type decides whether this is a credit memo, not C_DocType_ID.
			MDocType docType = MDocType.get(invoice.getCtx(), invoice.getC_DocTypeTarget_ID()); 
			if (MDocType.DOCBASETYPE_ARCreditMemo.equals(docType.getDocBaseType())) { 
				// With a linked order, the order's target type must be a sales order; without one,
				// the rule is applied directly.
				if (invoice.getC_Order_ID()>0) {
					MOrder order = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName()); 
					MDocType orderDocType = MDocType.get(order.getCtx(), order.getC_DocTypeTarget_ID());
					if(MDocType.DOCBASETYPE_SalesOrder.equals(orderDocType.getDocBaseType())) {
						String paymentRule = "P";	
						// Saving happens only when the current rule differs from "P", so a memo
						// already set to "P" is not saved again.
						if (!paymentRule.equals(invoice.getPaymentRule())) { 
							log.info("Corrigiendo término de pago en Nota de Crédito generada desde nota de venta: " + invoice.getDocumentNo());
							invoice.setPaymentRule(paymentRule); 
							// saveEx with no argument uses the invoice's own transaction, so the
							// change is stored with the completion.
							invoice.saveEx(); 
						}
					}
				}else {
					String paymentRule = "P";
					if (!paymentRule.equals(invoice.getPaymentRule())) { 
						log.info("Corrigiendo término de pago en Nota de Crédito sin orden asociada: " + invoice.getDocumentNo());
						invoice.setPaymentRule(paymentRule); 
						invoice.saveEx(); }
					} 
			} 
		}
		// Returning null lets the completion continue in every branch.
		return null;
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
