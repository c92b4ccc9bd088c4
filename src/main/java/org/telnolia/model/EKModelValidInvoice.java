package org.telnolia.model;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.telnolia.purchase.RaptorVehicleInvoiceService;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelValidInvoice extends AbstractValidatingEKModel implements ModelValidator {

	// Logger
	private static CLogger log = CLogger.getCLogger(EKModelValidInvoice.class);

	// Initialize the client id
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {

			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());

		} else {

			log.info("Initializing global validator: " + this.toString());
		}

		// Database table validation
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoiceLine.Table_Name, this);

	}

	@Override
	public String modelChange(PO po, int type) throws Exception {

		String error = "";

		// The price list is checked both on create and on every update, so a mismatch blocks any
		// save of the invoice header.
		if ((type == TYPE_BEFORE_NEW) || (type == TYPE_BEFORE_CHANGE)) {
			if (po instanceof MInvoice) {
				MInvoice inv = (MInvoice) po;

				// Lista de Precios Incorrecta
				if (isValidationEnabled("validateInvoicePriceList", po)
					 && (validateInvoicePriceList(inv) != null))
				{
					error += validateInvoicePriceList(inv);
				}
			}
		}

		return error == "" ? null : error;
	}

	/***********************************************************************************************
	 * Valida que la Lista de Precios coincida con el Tipo de Documento (SO/PO)
	 **********************************************************************************************/
	private String validateInvoicePriceList(MInvoice invoice) {
		// An invoice with no price list, or one whose ID does not load, passes without a message.
		if (invoice.getM_PriceList_ID() <= 0) {
			return null;
		}
		
		MPriceList priceList = new MPriceList(invoice.getCtx(), invoice.getM_PriceList_ID(), invoice.get_TrxName());
		if (priceList.get_ID() <= 0) {
			return null;
		}
		
		// Validar coincidencia de Lista de Precios con Tipo de Documento
		if (invoice.isSOTrx() && !priceList.isSOPriceList()) {
			// Factura de Venta (SO) necesita Lista de Precios de Venta (SO)
			return "No se puede usar la lista de precios '" + priceList.getName() + "' porque es una Lista de Compra. " +
					"En una Factura de Venta debe usar una Lista de Precios de Venta.";
		}
		
		if (!invoice.isSOTrx() && priceList.isSOPriceList()) {
			// Factura de Compra (PO) necesita Lista de Precios de Compra (PO)
			return "No se puede usar la lista de precios '" + priceList.getName() + "' porque es una Lista de Venta. " +
					"En una Factura de Compra debe usar una Lista de Precios de Compra.";
		}
		
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {

		String error = "";

		// Antes de completar
		if (timing == TIMING_BEFORE_COMPLETE) {

			if (po instanceof MInvoice) {
				MInvoice inv = (MInvoice) po;

				// Se obtiene el tipo de documento para factura

				MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());

				// Boletas / Facturas de venta
				if (inv.isSOTrx()) {

					// Cantidad en Línea cero
					if (isValidationEnabled("qtyLineZero", po) && qtyLineZero(inv) != null)

					{
						error = qtyLineZero(inv);
					}

					// Las lineas esten afectas o exentas segun doctype.

					if (isValidationEnabled("wrongAffectsLines", po)
							&& wrongAffectsLines(inv, dt) != null) {
						error = error + wrongAffectsLines(inv, dt);
					}

					// Líneas exentas o afectas según el tipo de documento
					if (isValidationEnabled("wrongExemptLines", po)
							&& wrongExemptLines(inv, dt) != null) {
						error = error + wrongExemptLines(inv, dt);
					}

					// Moneda válida para completar
					if (isValidationEnabled("validCurrency", po)
							&& validCurrency(inv) != null) {
						error = error + validCurrency(inv);
					}

					// Valida si el campo POReference tiene caracter /
					if (isValidationEnabled("validPOReferenceChar", po)
							&& validPOReferenceChar(inv) != null) {
						error = error + validPOReferenceChar(inv);
					}

					// Actualiza la fecha contable al completar
					if (isValidationEnabled("dateAcctOnComplete", po)) {
						// This runs whenever enabled, even if an error has already been collected.
						dateAcctOnComplete(inv);
					}

				} else {
					
					// Afectas / exentas según el tipo de documento
					if(wrongAffectsLines(inv, dt) != null && wrongAffectsLines(inv, dt) != null)
					{
						error = error + wrongAffectsLines(inv, dt);
					}
					
					// For purchase invoices, the payment rule and term are taken from the linked
					// order during completion, with no enable switch.
					PaymentRuleAcctCom(inv);
				}
			}
		}

		// Facturas de vehículos generadas desde una importación: orden y recepción al completar,
		// recepción revertida antes de anular, revertir o reactivar.
		if (po instanceof MInvoice && error == "") {
			RaptorVehicleInvoiceService.InvoiceEvent event = null;
			if (timing == TIMING_BEFORE_COMPLETE)
				event = RaptorVehicleInvoiceService.InvoiceEvent.BEFORE_COMPLETE;
			else if (timing == TIMING_AFTER_COMPLETE)
				event = RaptorVehicleInvoiceService.InvoiceEvent.AFTER_COMPLETE;
			else if (timing == TIMING_BEFORE_VOID || timing == TIMING_BEFORE_REVERSECORRECT
					|| timing == TIMING_BEFORE_REVERSEACCRUAL || timing == TIMING_BEFORE_REACTIVATE)
				event = RaptorVehicleInvoiceService.InvoiceEvent.BEFORE_REVERSAL;
			if (event != null) {
				try {
					RaptorVehicleInvoiceService.onInvoiceEvent((MInvoice) po, event);
				} catch (AdempiereUserError e) {
					error = e.getMessage();
				}
			}
		}
		return (error == "" ? null : error);
	}

	/**
	 * Válida que las lineas tengan cantidad > 0, en líneas con producto o cargo
	 *
	 * @param inv Factura en Validación.
	 */
	public String qtyLineZero(MInvoice inv) {

		MInvoiceLine[] lines = inv.getLines();

		for (MInvoiceLine line : lines) {
			// Se valida solo en líneas con producto o cargo
			if (line.getM_Product_ID() > 0 || line.getC_Charge_ID() > 0) {
				String codeRef = inv.get_ValueAsString("AJ_CodRef");
				// When AJ_CodRef is "2", lines with zero or negative quantity are accepted.
				// AJ_CodRef is read as a string, so a missing value must come back as a non-null
				// string for equals to work.
				if ((line.getQtyEntered().compareTo(Env.ZERO) <= 0) && !codeRef.equals("2")) {
					return "Línea " + line.getLine() + " no puede tener cantidad 0. \n";
				}
			}
		}
		return null;
	}

	/***********************************************************************************************************************
	 * Válida si la linea tiene el tipo de
	 * impuesto correcto. Afecta o Exenta según el tipo de Documento
	 *
	 * @param inv Factura en validación.
	 * @param dt  Tipo de Documento
	 **********************************************************************************************************************/
	public String wrongAffectsLines(MInvoice inv, MDocType dt) {
		String type = dt.get_ValueAsString("Type");

		// With no Type, this only checks exempt documents for taxed lines. With a Type set, the
		// full check in wrongExemptLines runs for purchase invoices only, since sales invoices run
		// it separately in docValidate.
		if (type == null || type.trim().isEmpty()) {
			boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");

			if (taxExempt) {
				for (MInvoiceLine line : inv.getLines()) {
					if (!line.getC_Tax().isTaxExempt()) {
						return "Línea " + line.getLine() + " no puede ser afecta en documento exento. \n";
					}
				}
			}

			return null;
		} else {
			if (!inv.isSOTrx()) {
				return wrongExemptLines(inv, dt);
			} else {
				return null;
			}
		}
	}

	/*******************************************************************************************************
	 * Función que valida bloquear las lineas, si el
	 * tipo de impuesto no corresponde al tipo de doctype (Afecta, Exenta o Mixta)
	 *
	 * @param inv Factura en validación.
	 * @param dt  Tipo de Documento
	 *******************************************************************************************************/
	public String wrongExemptLines(MInvoice inv, MDocType dt) {
		String type = dt.get_ValueAsString("Type");
		type = type == null ? "" : type.trim();
		// With no Type, only the IsTaxExempt flag matters: a taxed document may not hold exempt
		// lines. Exempt documents are left to wrongAffectsLines.
		if (type.isEmpty()) {
			if (!dt.get_ValueAsBoolean("IsTaxExempt")) {
				for (MInvoiceLine line : inv.getLines()) {
					if (line.getC_Tax().isTaxExempt()) {
						return "Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
					}
				}
			}
			return null;
		}

		// A non-empty Type other than A, E or M is rejected before any line is read, so the loop
		// below only ever sees one of these three.
		if (!"A".equals(type) && !"E".equals(type) && !"M".equals(type)) {
			return "El campo Type del tipo de documento debe ser A (Afecta), E (Exenta) o M (Mixta). \n";
		}

		boolean hasAffectedLine = false;
		boolean hasExemptLine = false;
		for (MInvoiceLine line : inv.getLines()) {
			boolean exempt = line.getC_Tax().isTaxExempt();
			if ("A".equals(type) && exempt) {
				return "Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
			}
			if ("E".equals(type) && !exempt) {
				return "Línea " + line.getLine() + " no puede ser afecta en documento exento. \n";
			}
			// The flags are only accumulated for the M check, since A and E have already returned
			// on the first mismatched line.
			hasExemptLine |= exempt;
			hasAffectedLine |= !exempt;
		}

		// A mixed document needs at least one exempt and one taxed line. An invoice with no lines
		// sets neither flag and fails here, while A and E pass with no lines.
		if ("M".equals(type) && (!hasAffectedLine || !hasExemptLine)) {
			return "El documento mixto debe tener al menos una línea afecta y una línea exenta. \n";
		}

		return null;
	}

	/*******************************************************************************************************
	 * Válida Moneda de la Factura para completar
	 *
	 * @param inv factura a validar.
	 */
	public String validCurrency(MInvoice inv) {

		// Only these two currency IDs let an invoice complete; any other returns a message naming
		// the ISO code of the invoice currency.
		if (inv.getC_Currency_ID() != 228 && inv.getC_Currency_ID() != 100) {
			return "El documento no se puede completar" + " con moneda " + inv.getC_Currency().getISO_Code() + ". \n";
		} else {
			return null;
		}
	}

	/*******************************************************************************************************
	 * Válida que el el campo POReference no tenga caracter /
	 *
	 * @param inv
	 */
	public String validPOReferenceChar(MInvoice inv) {
		if (inv.getPOReference() == null)
			return null;

		if (inv.getPOReference().contains("/")) {
			return "El Documento Ref no puede llevar el caracter /";
		}
		return null;
	}
	
	/*******************************************************************************************************
	 * Actualiza la fecha contable al momento de completar el documento
	 */
	public void dateAcctOnComplete(MInvoice inv) {

		if(inv.isCreditMemo())
			return;
		
		// Orders whose document subtype is WR or WI keep their accounting date.
		if(inv.getC_Order() != null && inv.getC_Order().getC_DocType().getDocSubTypeSO() != null
				&& (inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WR")
				|| inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WI") ))
			return;
		
		
		// Document types whose name contains "boleta" in any letter case also keep their
		// accounting date.
		if(inv.getC_DocType() != null 
				&& inv.getC_DocType().getName().toLowerCase().contains("boleta"))
			return;
		
		// The current time is cut to midnight of today's local date. For example, 15:42 on a given
		// day becomes 00:00:00.0 of that day.
		Timestamp now = new Timestamp(System.currentTimeMillis());

		LocalDate localDate = now.toLocalDateTime().toLocalDate();

		Timestamp dateOnlyTimestamp = Timestamp.valueOf(localDate.atStartOfDay());
		
		
		inv.setDateAcct(dateOnlyTimestamp);
		
		// The new accounting date is written before completion goes on, within the invoice's
		// transaction.
		inv.save();
	}
	
	
	/******************************************************
	 * Copia la regla de pago y términos de pago de la OC a la factura de proveedor.
	 */
	public void PaymentRuleAcctCom(MInvoice inv)
	{
		//aplica solo a proveedores
		if (!inv.isSOTrx()) {
			
			MInvoiceLine[] lines = inv.getLines();
			// Only the first line is checked for a source order line. An invoice with no lines, or
			// whose first line has no order line, keeps its own payment rule and term.
			if(lines.length > 0) {
				MInvoiceLine line = lines[0];
				if(line.getC_OrderLine_ID()> 0) {
					// recuperar linea de order
					MOrderLine oLine = new MOrderLine(inv.getCtx(), line.getC_OrderLine_ID(), inv.get_TrxName());
					//recuperar order
					MOrder order = oLine.getParent();
					// The payment term is copied together with the rule, and only when the order
					// has a payment rule.
					if(order != null && order.getPaymentRule() != null) {
						inv.setPaymentRule(order.getPaymentRule());
						inv.setC_PaymentTerm_ID(order.getC_PaymentTerm_ID());
						inv.saveEx();

					}

				}
				
			}
		}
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
