/*
 * Validates shipment and receipt documents and their lines. On insert it fills line values from
 * the linked order line, keeps invoice lines aligned with the shipment's attribute instance, and
 * refuses to complete customer deliveries that break stock, quantity, period, production,
 * inactive-storage or invoice-link rules. modelChange and docValidate are the two entry points.
 * Each runs its checks in a fixed order, each gated by isValidationEnabled with the check's name,
 * and joins the non-null messages into one string that vetoes the save or completion. Related
 * records are read through the document's transaction name so uncommitted changes of the same
 * transaction are visible. After a customer return completes, the linked order lines' reservations
 * are adjusted through SalesReservationService.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.SalesReservationService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Holds no instance fields of its own; one instance answers every callback for the two tables it
 * registers, so all per-document data lives in locals.
 */
public class EKModelValidInOut extends AbstractValidatingEKModel implements ModelValidator {

	/**
	* CLogger de la clase.
	*/
	private static CLogger log = CLogger.getCLogger(EKModelValidInOut.class);

	/** SysConfig para obligar C_InvoiceLine_ID en líneas de despacho/entregas. */
	private static final String SYS_CONFIG_REQUIRE_INVOICE_LINE = "EK_REQUIRE_C_INVOICELINE_IN_INOUTLINE";

	/**
	 * Column name shared by the missing-invoice-line SQL and by the message that tells the user
	 * which field to fill in.
	 */
	private static final String COLUMN_C_INVOICELINE_ID = "C_InvoiceLine_ID";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// Document validation is registered only for the header, while model changes are
		// registered for both header and lines; without the line registration none of the line
		// copies or the invoice sync would ever run.
		engine.addDocValidate("M_InOut", this);
		engine.addModelChange("M_InOut", this);
		engine.addModelChange("M_InOutLine", this);
	}

	/**
	 * Returns null to let the save go on, or a non-empty string that vetoes it; when several
	 * checks fail their messages are appended one after another without a separator.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";
		// The DTE document type is chosen only before the first insert of a sales document, so the
		// replacement type is stored by that same save.
		if (type == ModelValidator.TYPE_BEFORE_NEW 
				&& po instanceof MInOut io
				&& io.isSOTrx()
				&& isValidationEnabled("dteDocumentTypeSet", po)) {
			String msg = dteDocumentTypeSet(io);
			if (msg != null)
				error += msg;
		}
		// Runs for line inserts and changes, but the three copy methods act only on
		// TYPE_BEFORE_NEW and return null without effect on a change, so only the lot check really
		// runs on updates.
		if(po instanceof MInOutLine 
				&& (type == ModelValidator.TYPE_BEFORE_NEW || type == ModelValidator.TYPE_BEFORE_CHANGE)) {
			MInOutLine line = (MInOutLine) po;
			if(isValidationEnabled("ValidASILote", po) && ValidASILote(line, po) != null) {
				error += ValidASILote(line, po);
			}
			if(isValidationEnabled("copyAssetFromOrderLineToInOut", po) && copyAssetFromOrderLineToInOut(po, type) != null) {
				error += copyAssetFromOrderLineToInOut(po, type);
			}
			if(isValidationEnabled("copyCostFromOrderLineToInOutLine", po) && copyCostFromOrderLineToInOutLine(po, type) != null) {
				error += copyCostFromOrderLineToInOutLine(po, type);
			}
			if(isValidationEnabled("copyASIFromOrderLineToInOutLine", po) && copyASIFromOrderLineToInOutLine(po, type) != null) {
				error += copyASIFromOrderLineToInOutLine(po, type);
			}
		}
		// Runs after the save so the line already has its M_InOutLine_ID, which the invoice-line
		// lookup needs.
		if(po instanceof MInOutLine 
				&& (type == ModelValidator.TYPE_AFTER_NEW || type == ModelValidator.TYPE_AFTER_CHANGE)
				&& isValidationEnabled("syncASIFromInOutLineToInvoice", po)
				&& syncASIFromInOutLineToInvoice(po, type)!=null) {
			error += syncASIFromInOutLineToInvoice(po, type);
		}
		// Header changes after save can carry a new MovementDate, which is pushed down to the
		// stock transactions.
		if(po instanceof MInOut && type == ModelValidator.TYPE_AFTER_CHANGE) {
			MInOut inOutDoc = (MInOut)po;
			if(isValidationEnabled("updateInOutTransactionDate", po) 
					&& updateInOutTransactionDate(inOutDoc)!= null)
				error += updateInOutTransactionDate(inOutDoc);
		}
		// An empty accumulated string means no check produced a message, so null is returned and
		// the save proceeds.
		return (error == "" ) ? null : error;
	}

	/**
	 * Si se modifica MovementDate en la Entrega (M_InOut) y está completa,
	 * actualiza todas las transacciones (M_Transaction) asociadas a las líneas
	 * del despacho para que reflejen la misma fecha.
	 */
	private String updateInOutTransactionDate(MInOut doc) {
		// Solo actuamos si la Entrega está completa
		if (!MInOut.DOCSTATUS_Completed.equals(doc.getDocStatus()))
			return null;
		// Solo si realmente cambió la fecha del movimiento
		if (!doc.is_ValueChanged(MInOut.COLUMNNAME_MovementDate))
			return null;
		// ✅ Verificar que el tipo de documento sea de enviós/despachos (MMS)
		MDocType dt = MDocType.get(doc.getCtx(), doc.getC_DocType_ID());
		// Only material-delivery document types are touched; receipts and other base types, or a
		// type that cannot be loaded, leave the transactions as they are.
		if (dt != null && MDocType.DOCBASETYPE_MaterialDelivery.equals(dt.getDocBaseType())) {
			// SQL para actualizar todas las transacciones de este despacho
			final String sql = "UPDATE M_Transaction mt SET MovementDate=? " +
					"WHERE mt.M_InOutLine_ID IN (" +
					"    SELECT l.M_InOutLine_ID " +
					"    FROM M_InOutLine l " + "    WHERE l.M_InOut_ID=? )";

			// One statement in the document's own transaction rewrites MovementDate on every
			// M_Transaction row belonging to any line of this document, so the stock history
			// follows the edited header date.
			DB.executeUpdateEx(
					sql,
					new Object[] {
							doc.getMovementDate(),
							doc.getM_InOut_ID()
					},
					doc.get_TrxName());
		}
		// Always null: this method never vetoes the header change.
		return null;
	}

	/**
	 * Before a sales line linked to an order line is inserted, fills CurrentCostPrice from the
	 * order line, preferring a positive CostAmt and falling back to the order line's
	 * CurrentCostPrice. Example: CostAmt 0 and CurrentCostPrice 12.50 give 12.50 on a C- delivery
	 * and -12.50 on a C+ return.
	 */
	public String copyCostFromOrderLineToInOutLine(PO po, int type) {

		if (!(po instanceof MInOutLine)) {
			return null;
		}

		if (type != ModelValidator.TYPE_BEFORE_NEW) {
			return null;
		}

		MInOutLine inOutLine = (MInOutLine) po;

		// Solo aplica si viene desde una línea de pedido
		if (inOutLine.getC_OrderLine_ID() <= 0) {
			return null;
		}

		// The header is loaded by ID in the line's transaction; get_ID() of zero or less means no
		// header row was found, and the line is left alone.
		MInOut inOut = new MInOut(inOutLine.getCtx(), inOutLine.getM_InOut_ID(), inOutLine.get_TrxName());

		// Solo deliveries
		if (inOut.get_ID() <= 0 || !inOut.isSOTrx()) {
			return null;
		}

		// ✅ Si ya viene con valor, respetar
		BigDecimal currentCost = (BigDecimal) inOutLine.get_Value("CurrentCostPrice");
		// A non-zero value already on the line wins; null and zero are both treated as unset and
		// get overwritten.
		if (currentCost != null && currentCost.signum() != 0) {
			log.warning("Se mantiene CurrentCostPrice existente: " + currentCost +
					" MovementType=" + inOut.getMovementType());
			return null;
		}

		MOrderLine orderLine = new MOrderLine(inOutLine.getCtx(), inOutLine.getC_OrderLine_ID(),
				inOutLine.get_TrxName());
		if (orderLine.get_ID() <= 0) {
			return null;
		}

		// ✅ Preferir CostAmt (costo final unitario), fallback a CurrentCostPrice de la línea de pedido
		BigDecimal costToCopy = Env.ZERO;

		BigDecimal costAmt = (BigDecimal) orderLine.get_Value("CostAmt");
		// Only a strictly positive CostAmt is used; zero, negative or null falls through to the
		// order line's CurrentCostPrice.
		if (costAmt != null && costAmt.signum() > 0) {
			costToCopy = costAmt;
		} else {
			BigDecimal orderCost = (BigDecimal) orderLine.get_Value("CurrentCostPrice");
			// Without any usable cost on the order line, the line keeps whatever it had.
			if (orderCost == null || orderCost.signum() == 0) {
				return null;
			}
			costToCopy = orderCost;
		}

		// ✅ Signo según tipo de movimiento:
		// C+ (Devolución) => negativo, lo demás => positivo
		if (MInOut.MOVEMENTTYPE_CustomerReturns.equals(inOut.getMovementType())) {
			// Customer returns always store a negative cost whatever the source sign, so 12.50 and
			// -12.50 both become -12.50; every other movement type stores the absolute value.
			costToCopy = costToCopy.abs().negate();
		} else {
			costToCopy = costToCopy.abs();
		}

		// Set on the unsaved PO, so the value is written by the same insert that triggered the
		// validator.
		inOutLine.set_ValueOfColumn("CurrentCostPrice", costToCopy);

		log.warning("CurrentCostPrice asignado por validator: " + costToCopy +
				" MovementType=" + inOut.getMovementType());

		return null;
	}

	/**
	 * On insert of a sales line linked to an order line, copies A_Asset_ID from the order line
	 * when the new line has none; an asset already on the line is kept.
	 */
	public String copyAssetFromOrderLineToInOut(PO po, int type) {
		if (type != TYPE_BEFORE_NEW)
			return null;
		if (!(po instanceof MInOutLine line))
			return null;
		// Solo deliveries (ventas)
		MInOut inout = line.getParent();
		// Uses the line's parent here, whereas the cost and attribute copies load the header by
		// ID.
		if (inout == null || !inout.isSOTrx())
			return null;
		// Debe venir vinculado a línea de pedido
		if (line.getC_OrderLine_ID() <= 0)
			return null;
		int assetId = line.get_ValueAsInt("A_Asset_ID");
		if (assetId > 0)
			return null;
		// Cargar línea de pedido
		MOrderLine orderLine = new MOrderLine(line.getCtx(), line.getC_OrderLine_ID(), line.get_TrxName());
		if (orderLine.get_ID() <= 0)
			return null;
		assetId = orderLine.get_ValueAsInt("A_Asset_ID");
		// A zero or missing asset on the order line leaves the shipment line unchanged.
		if (assetId > 0)
			line.set_ValueOfColumn("A_Asset_ID", Integer.valueOf(assetId));
		return null;
	}

	/**
	 * On insert of a sales line created from an order line, copies both the standard attribute set
	 * instance and the custom AJ_AttributeSetInstance_ID. Each is copied only when the order line
	 * has one and the shipment line has none, so an instance chosen on the line is never replaced.
	 */
	public String copyASIFromOrderLineToInOutLine(PO po, int type) {

		if (!(po instanceof MInOutLine)) {
			return null;
		}

		if (type != ModelValidator.TYPE_BEFORE_NEW) {
			return null;
		}

		MInOutLine inOutLine = (MInOutLine) po;

		// Solo si la línea de despacho fue creada desde una línea de pedido
		if (inOutLine.getC_OrderLine_ID() <= 0) {
			return null;
		}

		// Solo Entregas (ventas) => SOTrx = true
		MInOut inOut = new MInOut(inOutLine.getCtx(), inOutLine.getM_InOut_ID(), inOutLine.get_TrxName());
		if (inOut.get_ID() <= 0 || !inOut.isSOTrx()) {
			return null;
		}

		MOrderLine orderLine = new MOrderLine(inOutLine.getCtx(), inOutLine.getC_OrderLine_ID(),
				inOutLine.get_TrxName());

		if (orderLine.get_ID() <= 0) {
			return null;
		}

		/* =====================================================
		 * 1) Copiar M_AttributeSetInstance_ID estándar
		 * ===================================================== */
		int orderASI = orderLine.getM_AttributeSetInstance_ID();
		// Example: order line ASI 500 and shipment line ASI 0 sets 500; a shipment line that
		// already holds 700 keeps 700.
		if (orderASI > 0 && inOutLine.getM_AttributeSetInstance_ID() <= 0) {
			inOutLine.setM_AttributeSetInstance_ID(orderASI);
		}

		/* =====================================================
		 * 2) Copiar AJ_AttributeSetInstance_ID (columna custom)
		 * ===================================================== */
		int orderAJASI = orderLine.get_ValueAsInt("AJ_AttributeSetInstance_ID");
		int inOutAJASI = inOutLine.get_ValueAsInt("AJ_AttributeSetInstance_ID");

		// The same fill-only-when-empty rule applies independently to the custom column, so one
		// column can be copied while the other is kept.
		if (orderAJASI > 0 && inOutAJASI <= 0) {
			inOutLine.set_ValueOfColumn("AJ_AttributeSetInstance_ID", orderAJASI);
		}

		return null;
	}

	/**
	 * For a customer shipment created from an order whose ship-to location differs from its
	 * bill-to location, replaces the shipment's document type with the C_DocTypeShipmentDTE_ID
	 * configured on the order's effective document type. It returns a veto message when that
	 * configuration is missing.
	 */
	private String dteDocumentTypeSet(MInOut io) {

		//Solo entrega de cliente
		if (!MInOut.MOVEMENTTYPE_CustomerShipment.equals(io.getMovementType())) {
			return null;
		}

		//Debe existir pedido origen
		if (io.getC_Order_ID() <= 0) {
			return null;
		}

		MOrder order = new MOrder(io.getCtx(), io.getC_Order_ID(), io.get_TrxName());

		//Si el ubicación de entrega es igual al de facturación, no se cambia
		if(order.getC_BPartner_Location_ID() == order.getBill_Location_ID()) {
			return null;
		}

		//Leer DocType efectivo de la nota de venta
		int orderDocTypeId =
				(order.getC_DocTypeTarget_ID() > 0)
				? order.getC_DocTypeTarget_ID()
						: order.getC_DocType_ID();

		// The effective type is the order's target document type when one is set, otherwise its
		// current C_DocType_ID.
		MDocType dt = MDocType.get(io.getCtx(), orderDocTypeId);

		if (dt == null || dt.get_ID() <= 0) {
			return "No se encontró el Tipo de Documento efectivo de la Nota de Venta.";
		}

		// A zero from the custom column means the order type has no shipment DTE type configured,
		// and the insert is vetoed rather than saved with the original type.
		int newDocTypeId = dt.get_ValueAsInt("C_DocTypeShipmentDTE_ID");
		if (newDocTypeId <= 0) {
			return "Tipo de Documento DTE para la Entrega no seteado (C_DocTypeShipmentDTE_ID=null).";
		}
		//Setear en la Entrega
		io.setC_DocType_ID(newDocTypeId);
		return null;
	}

	/**
	 * For receipts only, rejects a lot number that already belongs to a different attribute set
	 * instance of the same client that has storage for this product. The comparison trims and
	 * ignores case, so a lot typed as ' ab12 ' collides with an existing 'AB12'.
	 */
	public String ValidASILote(MInOutLine line, PO po) {

		MInOut io = line.getParent();
		if (io == null)
			return null;

		// SOLO compras/recepción
		if (io.isSOTrx())
			return null;

		// Lines without an attribute set instance have no lot to check.
		int asiId = line.getM_AttributeSetInstance_ID();
		if (asiId <= 0)
			return null;

		org.compiere.model.MAttributeSetInstance asi =
				new org.compiere.model.MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());

		String lot = asi.getLot(); // Lot Number
		// A blank or whitespace-only lot is accepted without querying.
		if (lot == null || lot.trim().isEmpty())
			return null;

		int adClientId = line.getAD_Client_ID();
		int productId = line.getM_Product_ID();

		// Validar con EXISTS contra la instancia del lote en otra ASI (por lot global dentro del producto)
		int exists = DB.getSQLValue(po.get_TrxName(),
				"SELECT 1 " +
						"FROM M_AttributeSetInstance asi " +
						"WHERE asi.AD_Client_ID=? " +
						"  AND UPPER(asi.Lot)=UPPER(?) " +
						"  AND asi.M_AttributeSetInstance_ID<>? " +
						"  AND EXISTS (" +
						"      SELECT 1 " +
						"      FROM M_Storage s " +
						"      WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID " +
						"        AND s.M_Product_ID = ? " +
						"  )",
						adClientId, lot.trim(), asiId, productId
				);

		// A value above zero means a matching row was found; when no row is found the result is
		// not positive and the lot is accepted.
		if (exists > 0) {
			return "No se puede usar el lote '" + lot + "' porque ya existe para este producto.";
		}

		return null;
	}

	/**
	 * After a sales shipment line is saved, pushes its attribute set instance onto the invoice
	 * line that references it, so the shipment decides the instance and the invoice follows it.
	 */
	public String syncASIFromInOutLineToInvoice(PO po, int type) {

		/*
		 * 1) Solo aplica cuando se está creando o modificando una línea de despacho
		 */
		if (!(po instanceof MInOutLine)) {
			return null;
		}

		if (type != ModelValidator.TYPE_AFTER_NEW &&
				type != ModelValidator.TYPE_AFTER_CHANGE) {
			return null;
		}

		MInOutLine inOutLine = (MInOutLine) po;

		/*
		 * 2) Solo aplica para Entregas (Sales / Shipment)
		 *    (en Adempiere las ventas tienen IsSOTrx = true)
		 */
		MInOut inOut = new MInOut(
				inOutLine.getCtx(),
				inOutLine.getM_InOut_ID(),
				inOutLine.get_TrxName());

		// Receipts are not synced; only sales documents reach the invoice.
		if (!inOut.isSOTrx()) {
			return null;
		}

		/*
		 * 3) Obtener el Attribute Set Instance desde la línea de despacho
		 */
		int asiId = inOutLine.getM_AttributeSetInstance_ID();
		// A shipment line without an instance never clears the invoice line's instance; it just
		// stops here.
		if (asiId <= 0) {
			return null;
		}

		/*
		 * 4) Buscar la línea de factura asociada al despacho
		 */
		int invoiceLineId = DB.getSQLValue(
				inOutLine.get_TrxName(),
				"SELECT C_InvoiceLine_ID " +
						"FROM C_InvoiceLine " +
						"WHERE M_InOutLine_ID=?",
						inOutLine.getM_InOutLine_ID());

		/*
		 * 5) Si no hay factura asociada, no hay nada que sincronizar
		 */
		if (invoiceLineId <= 0) {
			// A result of zero or less means no invoice line points at this shipment line; when
			// several do, only the first row returned is updated.
			return null;
		}

		MInvoiceLine invoiceLine = new MInvoiceLine(
				inOutLine.getCtx(),
				invoiceLineId,
				inOutLine.get_TrxName());

		if (invoiceLine.get_ID() <= 0) {
			return null;
		}

		/*
		 * 6) Sincronizar el Attribute Set Instance
		 *    - Factura = Despacho (despacho manda)
		 */
		if (invoiceLine.getM_AttributeSetInstance_ID() != asiId) {
			// The save happens only when the values differ, and it runs in the shipment's
			// transaction, so it commits or rolls back together with the shipment line.
			invoiceLine.setM_AttributeSetInstance_ID(asiId);
			invoiceLine.saveEx();
		}

		return null;
	}

	/**
	 * Runs the completion checks before a delivery completes and applies reservation changes after
	 * a customer return completes. The result follows the same null-or-message convention as
	 * modelChange.
	 */
	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE 
				&& po instanceof MInOut io){
			try {
				// Runs for every shipment or receipt before completion, whatever its SO flag or
				// check settings. A RuntimeException returns only its message and skips every
				// later check.
				org.compiere.model.production.ProductionStockService
						.validateShipment(io);
			} catch (RuntimeException ex) {
				return ex.getMessage();
			}
			// Lógica previa que se encuentra activa solo en el caso de ser de tipo cliente.
			if (io.isSOTrx()) {
				// The date reset runs first, so the stock-history and accounting-period checks
				// after it see the new MovementDate and DateAcct rather than the values that were
				// typed in.
				if (isValidationEnabled("movementDateOnComplete", po)
						&& movementDateOnComplete(io) != null)
					error += movementDateOnComplete(io);
				if (isValidationEnabled("ValidInOutStock", po)
						&& ValidInOutStock(io, timing) != null)
					error += ValidInOutStock(io, timing);
				if (isValidationEnabled("ShipmentQtyValidator", po)
						&& ShipmentQtyValidator(io) != null)
					error += ShipmentQtyValidator(io);
				if (isValidationEnabled("ShipmentInvoicePeriodValidator", po)
						&& ShipmentInvoicePeriodValidator(io, po) != null)
					error += ShipmentInvoicePeriodValidator(io, po);

				// Valida Build (BOM) y Production antes de completar la entrega
				if (isValidationEnabled("validateInOutProduction", po)
						&& validateInOutProduction(io) != null) {
					error += validateInOutProduction(io);
				}
				// ✅ Registro de stock inactivo para producto + ubicación + ASI
				if (isValidationEnabled("validateInactiveStorageOnInOut", po)
						&& validateInactiveStorageOnInOut(io) != null) {
					error += validateInactiveStorageOnInOut(io);
				}

				if (isValidationEnabled("validateBeforeComplete", po)
						&& validateBeforeComplete(io) != null) {
					error += validateBeforeComplete(io);
				}

			}
		}
		// A credit memo's return (its lines carry the disposition): a definitive one leaves the order's
		// reservation, a reversal puts it back.
		if (timing == ModelValidator.TIMING_AFTER_COMPLETE && po instanceof MInOut io
				&& MInOut.MOVEMENTTYPE_CustomerReturns.equals(io.getMovementType()))
			for (MInOutLine line : io.getLines(false))
				if (line.getC_OrderLine_ID() > 0 && !Util.isEmpty(line.get_ValueAsString(SalesReservationService.DISPOSITION))) {
					// Only return lines that are linked to an order line and carry a disposition
					// value adjust reservations; the order line is reloaded in the document's
					// transaction.
					MOrderLine orderLine = new MOrderLine(io.getCtx(), line.getC_OrderLine_ID(), io.get_TrxName());
					SalesReservationService.applyReturn(line, orderLine, io.isReversal());
					// The reserved quantity is set to the target computed after applyReturn has
					// run, and the order line is saved in the same transaction as the return.
					SalesReservationService.setReserved(orderLine, SalesReservationService.reservationTarget(orderLine));
					orderLine.saveEx();
				}

		// Null when no before-complete check added a message.
		return (error == "") ? null : error;
	}


	/**
	 * Blocks completion of a customer delivery when any line ships from a storage record that
	 * exists but is inactive for the same product, locator and instance. It stops at the first
	 * such line.
	 */
	private String validateInactiveStorageOnInOut(MInOut inout) {
	    if (!inout.isSOTrx()) return null;

	    MDocType dt = MDocType.get(inout.getCtx(), inout.getC_DocType_ID());
	    if (dt == null) return null;
	    if (!MDocType.DOCBASETYPE_MaterialDelivery.equals(dt.getDocBaseType())) return null;

	    final String sql =
	            "SELECT COUNT(*) FROM M_Storage s " +
	            "WHERE s.M_Product_ID = ? " +
	            "  AND s.M_Locator_ID = ? " +
	            "  AND COALESCE(s.M_AttributeSetInstance_ID, 0) = COALESCE(?, 0) " +
	            "  AND s.IsActive = 'N'";

	    for (MInOutLine line : inout.getLines()) {
	        int productID = line.getM_Product_ID();
	        int locatorID = line.getM_Locator_ID();
	        int asiID = line.getM_AttributeSetInstance_ID();
	        
	        // Lines without a product or a locator cannot match a storage record and are skipped.
	        if (productID <= 0 || locatorID <= 0) continue;

	        int count = DB.getSQLValueEx(inout.get_TrxName(), sql, productID, locatorID, asiID);
	        if (count > 0) {
	        	// Product and locator names are read only to build the message and are not part of
	        	// the check.
	        	String productName = DB.getSQLValueStringEx(inout.get_TrxName(),
						"SELECT Value || ' - ' || Name FROM M_Product WHERE M_Product_ID = ?",
						productID);
	        	String locatorName = DB.getSQLValueStringEx(inout.get_TrxName(),
						"SELECT Value FROM M_Locator WHERE M_Locator_ID = ?",
						locatorID);
	            return "No se puede completar la Entrega Cliente. " +
	                   "El producto " + productName + " tiene el registro de stock inactivo para la ubicación "
	            		+ locatorName + ". " +
	                   "Active el registro de almacenaje/stock o seleccione otra ubicación.";
	        }
	    }

	    return null;
	}


	//Validación de Fecha contable Guía vs Fecha contable Factura.
	private String ShipmentInvoicePeriodValidator(MInOut io, PO po) {

		// Solo validar ventas / entregas de cliente
		if (!MInOut.MOVEMENTTYPE_CustomerShipment.equals(io.getMovementType())) {
			return null;
		}

		// The invoice is looked up in the document's transaction, so links created earlier in the
		// same transaction count.
		String trxName = po.get_TrxName();

		// Obtener la(s) factura(s) asociada(s) a esta entrega vía InOutLine -> InvoiceLine
		int invoiceId = DB.getSQLValue(
				trxName,
				"SELECT DISTINCT il.C_Invoice_ID " +
						"FROM C_InvoiceLine il " +
						"JOIN M_InOutLine iol ON il.M_InOutLine_ID = iol.M_InOutLine_ID " +
						"WHERE iol.M_InOut_ID = ?",
						io.getM_InOut_ID()
				);

		// Si la entrega no está vinculada a factura, no validamos
		if (invoiceId <= 0) {
			// When the delivery's lines point to several invoices, only the first invoice ID
			// returned is compared; with none linked, no check applies.
			return null;
		}

		MInvoice inv = new MInvoice(io.getCtx(), invoiceId, trxName);

		// Purchase invoices are not compared.
		if (!inv.isSOTrx()) {
			return null;
		}

		Timestamp dateAcctInv = inv.getDateAcct();
		Timestamp dateAcctIO = io.getDateAcct();

		// A missing accounting date on either side skips the check instead of blocking.
		if (dateAcctInv == null || dateAcctIO == null) {
			return null;
		}

		// Comparar período usando mes y año
		Calendar cInv = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, so the month boundary is the server's
		// local one.
		cInv.setTime(dateAcctInv);

		Calendar cIO = Calendar.getInstance();
		cIO.setTime(dateAcctIO);

		// Year and month must both match. An invoice on a month's last day and a guide on the next
		// month's first day fail even though they are one day apart, and the same month in
		// different years also fails.
		boolean mismoMes = (cInv.get(Calendar.YEAR) == cIO.get(Calendar.YEAR))
				&& (cInv.get(Calendar.MONTH) == cIO.get(Calendar.MONTH));

		if (!mismoMes) {
			return "No se puede completar la Guía de Entrega.\n\n" +
					"La fecha contable de la Guía (" + dateAcctIO +") debe estar en el mismo período que la factura de origen (" +dateAcctInv + ").";
		}

		return null;
	}

	/**
	 * Refuses a customer shipment that would deliver more of an order line's product than was
	 * ordered, counting earlier completed deliveries net of returns. Example: ordered 10, an
	 * earlier C- of 6 and C+ of 1 give 5 already delivered. This document's lines of 3 and 2 add 5
	 * for a total of 10, which passes; one more unit would fail.
	 */
	private String ShipmentQtyValidator(MInOut io) {

		Properties ctx = io.getCtx();
		String trxName = io.get_TrxName();

		if (io.isReversal()) {
			return null;
		}

		// Solo entregas (Sales)
		if (!io.isSOTrx()) {
			return null;
		}

		// Si quieres incluir motivos especiales, ajusta aquí:
		if (!MInOut.MOVEMENTTYPE_CustomerShipment.equals(io.getMovementType())) {
			return null; // por defecto solo validamos "entrega a cliente"
		}

		// --- Contenedor para sumar por (línea de pedido + Producto) ---
		final class Key {
			final int cOrderLineId;
			final int mProductId;

			Key(int cOrderLineId, int mProductId) {
				this.cOrderLineId = cOrderLineId;
				this.mProductId = mProductId;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (!(o instanceof Key)) return false;
				Key k = (Key) o;
				return cOrderLineId == k.cOrderLineId && mProductId == k.mProductId;
			}

			@Override
			public int hashCode() {
				return 31 * cOrderLineId + mProductId;
			}
		}

		Map<Key, BigDecimal> thisDocByKey = new HashMap<>();

		// --- 1) Sumar lo que viene en ESTE InOut (por línea de pedido + Producto) ---
		for (MInOutLine line : io.getLines(false)) {

			int orderLineId = line.getC_OrderLine_ID();
			// Lines not linked to an order line have no ordered quantity to compare and are left
			// out.
			if (orderLineId <= 0) continue;

			int productId = line.getM_Product_ID();

			BigDecimal qty = (line.getMovementQty() != null) ? line.getMovementQty() : BigDecimal.ZERO;

			Key key = new Key(orderLineId, productId);
			// merge adds each line's quantity to the running total of its key, starting from the
			// first line's quantity.
			thisDocByKey.merge(key, qty, BigDecimal::add);
		}

		// --- 2) Validar contra DB: ya entregado + lo que viene en este doc ---
		for (Map.Entry<Key, BigDecimal> e : thisDocByKey.entrySet()) {

			int orderLineId = e.getKey().cOrderLineId;
			int productId = e.getKey().mProductId;

			// Cantidad pedida (del OrderLine)
			MOrderLine oLine = new MOrderLine(ctx, orderLineId, trxName);

			BigDecimal qtyOrdered = oLine.getQtyOrdered();
			// A missing ordered quantity counts as zero, so any positive delivery for that key
			// fails.
			if (qtyOrdered == null) qtyOrdered = BigDecimal.ZERO;

			// Ya entregado en otras entregas completas/cerradas y no reversadas.
			// Interpretación:
			//   C- (entrega) suma
			//   C+ (devolución) resta
			BigDecimal alreadyDelivered = DB.getSQLValueBD(
					trxName,
					"SELECT COALESCE(SUM( "
							+ "   CASE "
							+ "     WHEN i.MovementType = 'C-' THEN l.MovementQty "
							+ "     WHEN i.MovementType = 'C+' THEN -l.MovementQty "
							+ "     ELSE 0 "
							+ "   END "
							+ " ), 0) "
							+ "FROM M_InOutLine l "
							+ "INNER JOIN M_InOut i ON (i.M_InOut_ID = l.M_InOut_ID) "
							+ "WHERE l.C_OrderLine_ID=? "
							+ "  AND l.M_Product_ID=? "
							+ "  AND i.DocStatus IN ('CO','CL') "
							+ "  AND i.Reversal_ID IS NULL "
							+ "  AND i.M_InOut_ID <> ?",
							orderLineId, productId, io.getM_InOut_ID()
					);

			// The sum counts C- quantities as positive and C+ as negative and ignores other
			// movement types. It takes only completed or closed documents without a Reversal_ID
			// and excludes this document, so re-checking it never counts it twice.
			if (alreadyDelivered == null) alreadyDelivered = BigDecimal.ZERO;

			BigDecimal thisDocDelivered = (e.getValue() != null) ? e.getValue() : BigDecimal.ZERO;
			BigDecimal totalDelivered = alreadyDelivered.add(thisDocDelivered);

			// Only strictly more than ordered fails; delivering exactly the ordered amount passes,
			// and the first key that exceeds it ends the check.
			if (totalDelivered.compareTo(qtyOrdered) > 0) {

				String product;
				if (productId > 0) {
					MProduct p = MProduct.get(ctx, productId);
					product = (p != null) ? (p.getValue() + " - " + p.getName()) : ("M_Product_ID=" + productId);
				} else {
					product = "(sin producto)";
				}

				return "No se puede entregar más cantidad que la Nota de Venta.\n"
				+ "Producto: " + product + "\n"
						+ "Cantidad Pedida: " + qtyOrdered + "\n"
						+ "Ya Entregado (otras entregas): " + alreadyDelivered + "\n"
						+ "Esta Entrega (acumulada en este documento): " + thisDocDelivered + "\n"
						+ "Total Entregado: " + totalDelivered;
			}
		}

		return null;
	}

	private String movementDateOnComplete(MInOut io){
		// Both MovementDate and DateAcct become the moment of completion, overriding the dates on
		// the document.
		io.setMovementDate(new java.sql.Timestamp(System.currentTimeMillis()));
		io.setDateAcct(new java.sql.Timestamp(System.currentTimeMillis()));
		// The header is saved right away so the later checks and the completion use the new dates;
		// a failed save turns the process message into the veto.
		if(!io.save()){
			return "Error al tratar guardar:" + io.getProcessMsg();
		}
		return null;
	}

	/**
	 * Refuses a delivery whose lines would take a locator's stock below zero according to
	 * transaction history up to the document date. Quantities are grouped by product, locator and
	 * instance before comparing.
	 */
	public String ValidInOutStock(MInOut io, int timing) {
		String trxName = io.get_TrxName();
		//Solo MMS
		MDocType dt = MDocType.get(io.getCtx(), io.getC_DocType_ID());
		if (dt == null || !MDocType.DOCBASETYPE_MaterialDelivery.equals(dt.getDocBaseType())) {
			return null;
		}
		//Reversas
		if (io.isReversal()) {
			return null;
		}

		//Entrega desde pedido WR con tipo de ubicación W -> se omite validación de stock
		if (isFromWROrderWithLocatorTypeW(io)) {
			return null;
		}

		//Bypass por override
		if (io.get_ValueAsBoolean("Override")) {
			return null;
		}

		// Without a movement date the current time is used as the cutoff for the history.
		final java.sql.Timestamp movementDate = io.getMovementDate() != null ? io.getMovementDate() : new java.sql.Timestamp(System.currentTimeMillis());
		try {
			// Lines are re-read from the database ordered by Line, so the reference line kept for
			// each key, which is shown in the message, is its lowest-numbered line.
			MInOutLine[] lines = new org.compiere.model.Query(io.getCtx(),
					org.adempiere.core.domains.models.I_M_InOutLine.Table_Name, org.adempiere.core.domains.models.I_M_InOutLine.COLUMNNAME_M_InOut_ID + "=?", trxName)
					.setParameters(io.getM_InOut_ID())
					.setOrderBy(org.adempiere.core.domains.models.I_M_InOutLine.COLUMNNAME_Line)
					.list()
					.toArray(new MInOutLine[0]);
			if (lines == null || lines.length == 0) {
				return null;
			}
			// Agrupar consumo por (M_Product_ID, M_Locator_ID, ASI).
			java.util.Map<String, BigDecimal> consumoPorClave = new java.util.LinkedHashMap<>();
			java.util.Map<String, MInOutLine> lineaReferenciaPorClave = new java.util.LinkedHashMap<>();

			for (MInOutLine l : lines) {
				int M_Product_ID = l.getM_Product_ID();
				if (M_Product_ID <= 0) {
					continue;
				}

				int M_Locator_ID = l.getM_Locator_ID();
				if (M_Locator_ID <= 0) {
					continue;
				}

				// Servicios no descuentan inventario
				MProduct prodCheck = MProduct.get(io.getCtx(), M_Product_ID);
				// Services, non-stocked products and products that cannot be loaded never reduce
				// inventory and are not checked.
				if (prodCheck == null || MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType()) || !prodCheck.isStocked()) {
					continue;
				}

				BigDecimal qty = l.getMovementQty();
				// Only zero or missing quantities are skipped; negative quantities are kept and
				// lower their key's total.
				if (qty == null || qty.signum() == 0) {
					continue;
				}

				int M_ASI_ID = l.getM_AttributeSetInstance_ID();
				// ASI 0 stands for "no instance" and forms its own key, counted against the
				// locator's stock of every instance in the historical query.
				final String key = M_Product_ID + "|" + M_Locator_ID + "|" + M_ASI_ID;

				BigDecimal acumulado = consumoPorClave.get(key);
				if (acumulado == null) {
					acumulado = Env.ZERO;
				}

				// A LinkedHashMap keeps keys in first-line order, so the first shortage reported
				// follows the line order.
				consumoPorClave.put(key, acumulado.add(qty));
				if (!lineaReferenciaPorClave.containsKey(key)) {
					lineaReferenciaPorClave.put(key, l);
				}
			}

			// Validar contra HISTÓRICO a la fecha del documento
			for (java.util.Map.Entry<String, BigDecimal> entry : consumoPorClave.entrySet()) {
				final String key = entry.getKey();
				final BigDecimal consumeTotal = entry.getValue();
				final MInOutLine lineRef = lineaReferenciaPorClave.get(key);

				int M_Product_ID = lineRef.getM_Product_ID();
				int M_Locator_ID = lineRef.getM_Locator_ID();
				int M_ASI_ID = lineRef.getM_AttributeSetInstance_ID();

				// The on-hand figure leaves out this document's own transactions, so re-completing
				// a document does not count its own movements against it.
				BigDecimal onHand = getQtyOnHandHistoricalInLocatorForInOut(
						M_Product_ID, M_ASI_ID, M_Locator_ID, movementDate, io.getM_InOut_ID(), trxName);

				if (onHand == null) onHand = Env.ZERO;

				// Example: 4 on hand and two lines of 3 and 2 on the same key require 5, which
				// fails; equal amounts pass.
				if (onHand.compareTo(consumeTotal) < 0) {
					MProduct prod = MProduct.get(io.getCtx(), M_Product_ID);
					MLocator loc = new MLocator(io.getCtx(), M_Locator_ID, trxName);

					String asiDesc = "";
					if (M_ASI_ID > 0) {
						asiDesc = DB.getSQLValueString(trxName,
								"SELECT Description FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?",
								M_ASI_ID);
					}

					return "No se puede completar la Entrega porque quedaría stock negativo.\n"
					+ "Línea: " + lineRef.getLine() + "\n"
							+ "Producto: " + ((prod != null) ? (prod.getValue() + " - " + prod.getName()) : ("ID=" + M_Product_ID)) + "\n"
							+ "Ubicación: " + ((loc != null) ? loc.getValue() : ("ID=" + M_Locator_ID)) + "\n"
							+ ((M_ASI_ID > 0)
									? ("ASI: " + M_ASI_ID + (Util.isEmpty(asiDesc, true) ? "" : " (" + asiDesc + ")") + "\n")
											: "")
							+ "Stock disponible a la fecha del documento: " + onHand + "\n"
							+ "Requerido total: " + consumeTotal + "\n"
							+ "Fecha documento: " + movementDate + "\n"
							+ "=> El movimiento dejaría el stock negativo según el histórico.";
				}
			}

			return null;
		} catch (Exception ex) {
			// Any exception, including the one raised by the history query, becomes a veto message
			// instead of propagating.
			return "Error validando stock en M_InOut: " + ex.getMessage();
		}
	}

	/** SUM(MovementQty) hasta movementDate, con reglas ASI/garantía, excluyendo la entrega actual. */
	private BigDecimal getQtyOnHandHistoricalInLocatorForInOut(
			int M_Product_ID,
			int M_ASI_ID,
			int M_Locator_ID,
			java.sql.Timestamp movementDate,
			int M_InOut_ID,          // MOVIMIENTO ACTUAL
			String trxName) {

		// Placeholders are appended conditionally, so the bind order below must follow exactly the
		// order in which the clauses are added.
		StringBuilder sql = new StringBuilder()
				.append("SELECT COALESCE(SUM(t.MovementQty), 0) ")
				.append("FROM M_Transaction t ")
				.append("LEFT JOIN M_AttributeSetInstance asi ")
				.append("  ON t.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID ")
				.append("WHERE t.M_Product_ID = ? ")
				.append("  AND t.M_Locator_ID = ? ")
				.append("  AND t.MovementDate <= ? ");

		// ASI
		if (M_ASI_ID > 0) {
			// With an instance, only that instance's transactions count; with zero, every instance
			// in the locator is summed.
			sql.append(" AND t.M_AttributeSetInstance_ID = ? ");
		}

		// Garantía
		sql.append(" AND (asi.GuaranteeDate IS NULL OR asi.GuaranteeDate >= ?) ");

		// EXCLUIR EL DOCUMENTO ACTUAL POR M_InOutLine
		if (M_InOut_ID > 0) {
			// Only transactions tied to lines of the current document drop out; transactions
			// without a shipment line, such as other movement kinds, stay in the sum.
			sql.append(" AND NOT EXISTS (")
			.append("     SELECT 1 ")
			.append("     FROM M_InOutLine iol ")
			.append("     WHERE iol.M_InOutLine_ID = t.M_InOutLine_ID ")
			.append("       AND iol.M_InOut_ID = ? ")
			.append(" ) ");
		}

		try (java.sql.PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {

			int i = 1;
			ps.setInt(i++, M_Product_ID);
			ps.setInt(i++, M_Locator_ID);
			ps.setTimestamp(i++, movementDate);

			if (M_ASI_ID > 0) {
				ps.setInt(i++, M_ASI_ID);
			}

			// The second binding of the document date feeds the guarantee clause. Transactions
			// whose instance guarantee expired before the date are excluded, while those without
			// an instance or without a guarantee date remain.
			ps.setTimestamp(i++, movementDate);

			if (M_InOut_ID > 0) {
				ps.setInt(i++, M_InOut_ID);
			}

			try (java.sql.ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					BigDecimal qty = rs.getBigDecimal(1);
					return (qty == null) ? Env.ZERO : qty;
				}
			}

		} catch (Exception e) {
			// Failures are rethrown wrapped with a message, which ValidInOutStock turns into its
			// veto text.
			throw new org.adempiere.exceptions.AdempiereException(
					"No se pudo consultar el stock histórico de la entrega", e);
		}

		return Env.ZERO;
	}

	/**
	 * True when at least one line of the document comes from an order whose target document type
	 * has sub-type 'WR' and ships from an active locator of type 'w'; a single such line exempts
	 * the whole document.
	 */
	private boolean isFromWROrderWithLocatorTypeW(MInOut io) {

		final String sql =
				"SELECT 1 " +
				"FROM M_InOutLine iol " +
				"INNER JOIN C_OrderLine ol ON ol.C_OrderLine_ID = iol.C_OrderLine_ID " +
				"INNER JOIN C_Order o ON o.C_Order_ID = ol.C_Order_ID " +
				"INNER JOIN C_DocType dt ON dt.C_DocType_ID = o.C_DocTypeTarget_ID " +
				"INNER JOIN M_Locator loc ON loc.M_Locator_ID = iol.M_Locator_ID " +
				"WHERE iol.M_InOut_ID = ? " +
				"  AND dt.DocSubTypeSO = 'WR' " +
				"  AND loc.AJ_LocatorType = 'w' " +
				"  AND loc.IsActive = 'Y'";

		int exists = DB.getSQLValueEx(
				io.get_TrxName(),
				sql,
				io.getM_InOut_ID()
		);

		// SELECT 1 yields 1 only when a row matched; any other result means no line qualified.
		return exists == 1;
	}

	/**
	 * Si alguna línea referencia un producto BOM (IsBOM = true) y su línea de pedido
	 * no tiene producción con DocStatus = 'CO', bloquear la Entrega.
	 */
	private String validateInOutProduction(MInOut inout) {
		// Purchase documents and documents with Override set skip the production check.
		if (inout == null || !inout.isSOTrx()) return null;

		if (inout.get_ValueAsBoolean("Override")) return null;

		for (MInOutLine line : inout.getLines()) {
			MProduct product = line.getProduct();
			if (product != null && product.isBOM()) {
				int orderLineId = line.getC_OrderLine_ID();
				// A BOM line without an order line is refused outright, since production is looked
				// up by order line.
				if (orderLineId <= 0) {
					return "La línea " + line.getLine()
							+ " del producto " + product.getName()
							+ " no tiene línea de pedido asociada para validar producción.";
				}
				// Any completed production for the order line satisfies the check, whatever its
				// quantity; LIMIT 1 stops at the first match.
				int hasCO = DB.getSQLValue(
						inout.get_TrxName(),
						"SELECT 1 FROM M_Production "
						+ "WHERE C_OrderLine_ID = ? "
						+ "AND DocStatus = 'CO' "
						+ "LIMIT 1",
						orderLineId
						);
				// The first BOM line lacking a completed production ends the check with its
				// message.
				if (hasCO != 1) {
					return "No se puede completar la Entrega. "
					+ "La línea " + line.getLine() + " producto "
							+ product.getName()
							+ " requiere una producción en estado Completo. "
							+ "Debe eliminar esa línea o completar su producción.";
				}
			}
		}
		return null;
	}

	/**
	 * The SysConfig flag defaults to false and is resolved for the document's client and
	 * organization; a document not yet saved never requires invoice lines.
	 */
	private boolean isInvoiceLineRequired(MInOut inOut) {
		if (inOut == null || inOut.get_ID() <= 0) {
			return false;
		}
		return MSysConfig.getBooleanValue(SYS_CONFIG_REQUIRE_INVOICE_LINE,
				false, inOut.getAD_Client_ID(), inOut.getAD_Org_ID());
	}

	/**
	 * When the SysConfig flag is on, refuses to complete a sales delivery that still has active
	 * lines with no invoice line linked. Reversals and WR deliveries through type 'w' locators are
	 * exempt.
	 */
	private String validateBeforeComplete(MInOut inOut) {
		if (!isInvoiceLineRequired(inOut)) {
			return null;
		}

		if (inOut.isReversal()) {
			return null;
		}

		// Solo ventas
		if (!inOut.isSOTrx()) {
			return null;
		}

		MDocType docType = MDocType.get(inOut.getCtx(), inOut.getC_DocType_ID());
		if (docType == null || !MDocType.DOCBASETYPE_MaterialDelivery.equals(docType.getDocBaseType())) {
			return null;
		}

		//Entrega desde pedido WR con tipo de ubicación W -> se omite validación "C_InvoiceLine_ID"
		if (isFromWROrderWithLocatorTypeW(inOut)) {
			return null;
		}

		// Lines with a null or zero invoice line both count as missing; inactive lines are
		// ignored.
		final String sql =
				"SELECT COUNT(*) " +
						"FROM M_InOutLine " +
						"WHERE M_InOut_ID=? " +
						"  AND IsActive='Y' " +
						"  AND COALESCE(" + COLUMN_C_INVOICELINE_ID + ", 0)=0";

		int missingLines = DB.getSQLValue(inOut.get_TrxName(), sql, inOut.getM_InOut_ID());
		// Zero missing lines, or a lookup that returns nothing, lets completion continue.
		if (missingLines <= 0) {
			return null;
		}

		return "No se puede completar la entrega " + inOut.getDocumentNo()
		+ " porque existen " + missingLines
		+ " línea(s) sin una línea de factura asociada.\n"
		+ "Revise el campo " + COLUMN_C_INVOICELINE_ID + ".";
	}

	@Override
	public int getAD_Client_ID() {
		// Reports the client of the current global context rather than a fixed client.
		return Env.getAD_Client_ID(Env.getCtx());
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
