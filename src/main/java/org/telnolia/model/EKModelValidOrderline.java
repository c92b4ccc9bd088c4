package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.telnolia.process.ProductionMaterialAdjuster;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidOrderline extends AbstractValidatingEKModel implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(EKModelValidOrderline.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Interceptar eventos de la tabla principal
		engine.addModelChange(MOrderLine.Table_Name, this);

		// Interceptar eventos de documento en C_Order
		engine.addDocValidate(MOrder.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";

		MOrderLine orderLine = (MOrderLine) po;
		if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) && po instanceof MOrderLine) {
			if (isValidationEnabled("NVOrderLineValidator", po)) {
				if (NVOrderLineValidator(orderLine) != null) {
					error += NVOrderLineValidator(orderLine);
				}
			}

			if (isValidationEnabled("validateOrderLineTax", po)) {
				if (validateOrderLineTax(orderLine, type) != null) {
					error += validateOrderLineTax(orderLine, type);
				}
			}

		}
		if (type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE) {
			boolean costChanged = false;
			if (isValidationEnabled("fillCostForEtiquetas", po)) {
				costChanged = fillCostForEtiquetas(orderLine, type);
			}

			if (isValidationEnabled("fillCostForCommission", po)) {
				boolean changed = fillCostForCommission(orderLine, type);
				costChanged = costChanged || changed;
			}

			if (isValidationEnabled("setOrderLineCommission", po)) {
				// Passes the actual event type, so on change the commission is recalculated only
				// when a field that affects it changed.
				setOrderLineCommission(orderLine, type);
			}

			if (isValidationEnabled("OrderLineProductionSyncValidator", po)) {
				if (OrderLineProductionSyncValidator(orderLine, type) != null) {
					error += OrderLineProductionSyncValidator(orderLine, type);
				}
			}
			// Bloquea cambios si existe una producción completada
			if (isValidationEnabled("validateOrderLineWithCompletedProduction", po)) {
				if (validateOrderLineWithCompletedProduction(orderLine, type) != null) {
					error += validateOrderLineWithCompletedProduction(orderLine, type);
				}
			}
		}

		// Returns null rather than an empty string when no check added a message, because the
		// framework reads a non-null result as a rejection. The result is reached only while error
		// is still the initial literal, since each check appends only a non-null message.
		return error == "" ? null : error;
	}

	private String validateOrderLineTax(MOrderLine orderLine, int type) {
		if (type != TYPE_BEFORE_NEW && type != TYPE_BEFORE_CHANGE) {
			return null;
		}

		if (orderLine.getC_Order_ID() <= 0) {
			return null;
		}

		org.compiere.model.MOrder order = new org.compiere.model.MOrder(orderLine.getCtx(), orderLine.getC_Order_ID(),
				orderLine.get_TrxName());
		if (order.get_ID() <= 0) {
			return null;
		}

		// Solo aplicamos a Compras (isSOTrx() == false).
		if (order.isSOTrx()) {
			return null;
		}

		org.compiere.model.MDocType docType = new org.compiere.model.MDocType(orderLine.getCtx(),
				order.getC_DocTypeTarget_ID(), orderLine.get_TrxName());
		if (docType.get_ID() <= 0) {
			return null;
		}

		// El tipo de documento debe estar marcado como "IsTaxExempt"
		if (!docType.get_ValueAsBoolean("IsTaxExempt")) {
			return null;
		}

		// Buscamos el Impuesto Exento del cliente
		int exemptTaxId = getExemptTaxID(orderLine);

		// The save is rejected only when the client has no active exempt tax at all.
		if (exemptTaxId <= 0) {
			return "No existe un impuesto marcado como Exento.";
		}

		// For purchases whose target document type is tax exempt, the line's tax is forced to the
		// lowest-ID active exempt tax of the client. This happens before save, so it needs no
		// extra update.
		if (orderLine.getC_Tax_ID() == exemptTaxId) {
			return null;
		}

		orderLine.setC_Tax_ID(exemptTaxId);

		return null;
	}

	// Obtiene el primer impuesto exento activo del cliente
	private int getExemptTaxID(MOrderLine orderLine) {
		String sql = "SELECT C_Tax_ID FROM C_Tax WHERE IsActive = 'Y' AND AD_Client_ID = ? AND IsTaxExempt = 'Y' ORDER BY C_Tax_ID ASC";
		// Only the first row of the ascending query is used, so the lowest C_Tax_ID wins when
		// several taxes are marked exempt.
		return org.compiere.util.DB.getSQLValue(orderLine.get_TrxName(), sql, orderLine.getAD_Client_ID());
	}

	/**
	 * Decide si hay que recalcular costo/comisión según el evento.
	 *
	 * - En AFTER_NEW siempre recalcula.
	 * - En AFTER_CHANGE no recalcula si cambió el costo o el % de comisión,
	 *   ni mientras la orden se está procesando.
	 */
	private boolean mustRecalcCost(MOrderLine ol, int type) {
		// En creación siempre recalcula
		if (type == TYPE_AFTER_NEW) {
			return true;
		}

		// TYPE_AFTER_CHANGE
		if (type == TYPE_AFTER_CHANGE) {
			// Si cambió el costo, NO recalcules
			if (ol.is_ValueChanged("CurrentCostPrice")) {
				return false;
			}

			// Si cambió comisión %, tampoco recalcules
			if (ol.is_ValueChanged("aj_percentagefrom")) {
				return false;
			}

			// No recalcula mientras la orden se está procesando
			MOrder order = ol.getParent();
			if (order.isProcessing()) {
				return false;
			}

			return true;
		}

		return false;
	}

	private boolean fillCostForEtiquetas(MOrderLine ol, int type) {
		if (!mustRecalcCost(ol, type))
			return false;
		if (!isEtiquetaOrderLine(ol))
			return false;

		BigDecimal oldCost = (BigDecimal) ol.get_Value("CurrentCostPrice");
		if (oldCost == null)
			oldCost = Env.ZERO;

		BigDecimal newCost = DB.getSQLValueBD(ol.get_TrxName(), "SELECT adempiere.getlabelcostfromorderline(?)",
				ol.getC_OrderLine_ID());

		if (newCost == null)
			newCost = Env.ZERO;

		// Solo actualiza con un costo positivo y distinto al actual
		if (newCost.compareTo(Env.ZERO) <= 0)
			return false;
		if (oldCost.compareTo(newCost) == 0)
			return false;

		// Actualiza directo en BD
		DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?",
				new Object[] { newCost, ol.getC_OrderLine_ID() }, ol.get_TrxName());

		ol.set_ValueOfColumn("CurrentCostPrice", newCost);
		return true;
	}

	private boolean fillCostForCommission(MOrderLine ol, int type) {
		if (!mustRecalcCost(ol, type))
			return false;
		// Label lines get their cost from the label function instead. The two fill methods
		// therefore never both change the same line.
		if (isEtiquetaOrderLine(ol))
			return false;

		BigDecimal oldCost = (BigDecimal) ol.get_Value("CurrentCostPrice");
		if (oldCost == null)
			oldCost = Env.ZERO;

		BigDecimal newCost = DB.getSQLValueBD(ol.get_TrxName(), "SELECT adempiere.getcommissioncost_order(?,?)",
				ol.getM_Product_ID(), ol.getC_OrderLine_ID());

		if (newCost == null)
			newCost = Env.ZERO;

		if (newCost.compareTo(Env.ZERO) <= 0)
			return false;
		if (oldCost.compareTo(newCost) == 0)
			return false;

		// The row is updated with SQL so the after-save event is not raised again, and the PO
		// value is kept in step with the row.
		DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?",
				new Object[] { newCost, ol.getC_OrderLine_ID() }, ol.get_TrxName());

		ol.set_ValueOfColumn("CurrentCostPrice", newCost);
		return true;
	}

	private void setOrderLineCommission(MOrderLine ol, int type) {

		// 1) Si cambió aj_percentagefrom, calcula la comisión a partir del
		// porcentaje y SALIR.
		if (ol.is_ValueChanged("aj_percentagefrom")) {

			BigDecimal pct = (BigDecimal) ol.get_Value("aj_percentagefrom");
			BigDecimal lineNet = ol.getLineNetAmt();

			if (pct == null)
				pct = Env.ZERO;
			if (lineNet == null)
				lineNet = Env.ZERO;

			// The commission is lineNet × pct / 100, rounded half-up to 2 decimals. For example, a
			// net line amount of 250.00 at 12.5 gives 31.25.
			BigDecimal monto = lineNet.multiply(pct).divide(Env.ONEHUNDRED, 2, RoundingMode.HALF_UP);

			DB.executeUpdateEx("UPDATE C_OrderLine SET comision=? WHERE C_OrderLine_ID=?",
					new Object[] { monto, ol.getC_OrderLine_ID() }, ol.get_TrxName());

			ol.set_ValueOfColumn("comision", monto);
			return;
		}

		// 2) Si NO cambió nada relevante, NO recalcules
		boolean shouldRecalc = false;

		// Siempre recalcula en AFTER_NEW
		if (type == TYPE_AFTER_NEW)
			shouldRecalc = true;

		// En otro caso sólo si cambió algo que afecta el costo
		if (ol.is_ValueChanged("M_Product_ID"))
			shouldRecalc = true;
		if (ol.is_ValueChanged("PriceActual"))
			shouldRecalc = true;
		if (ol.is_ValueChanged("QtyOrdered"))
			shouldRecalc = true;
		if (ol.is_ValueChanged("LineNetAmt"))
			shouldRecalc = true;
		if (ol.is_ValueChanged("CurrentCostPrice"))
			shouldRecalc = true;

		if (!shouldRecalc)
			return;

		String sql = "SELECT comision_pct, comision_monto_total " + "FROM adempiere.ajc_commission_from_orderline(?)";

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		BigDecimal pct = Env.ZERO;
		BigDecimal comisionLinea = Env.ZERO;

		try {
			pstmt = DB.prepareStatement(sql, ol.get_TrxName());
			pstmt.setInt(1, ol.getC_OrderLine_ID());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				if (rs.getBigDecimal(1) != null)
					pct = rs.getBigDecimal(1);
				if (rs.getBigDecimal(2) != null)
					comisionLinea = rs.getBigDecimal(2);
			}
		} catch (Exception e) {
			log.warning("Order commission query failed: " + e.getMessage());
		} finally {
			DB.close(rs, pstmt);
		}

		DB.executeUpdateEx("UPDATE C_OrderLine SET aj_percentagefrom=?, comision=? WHERE C_OrderLine_ID=?",
				new Object[] { pct, comisionLinea, ol.getC_OrderLine_ID() }, ol.get_TrxName());

		ol.set_ValueOfColumn("aj_percentagefrom", pct);
		ol.set_ValueOfColumn("comision", comisionLinea);
	}

	private boolean isEtiquetaOrderLine(MOrderLine ol) {
		String catName = DB.getSQLValueString(ol.get_TrxName(),
				"SELECT pc.Name " + "FROM M_Product p "
						+ "JOIN M_Product_Category pc ON pc.M_Product_Category_ID = p.M_Product_Category_ID "
						+ "WHERE p.M_Product_ID = ?",
				ol.getM_Product_ID());
		// The category name is compared after trimming and ignoring case. A product with no
		// category, or no product at all, is not treated as a label line.
		return "ETIQUETAS".equalsIgnoreCase(catName != null ? catName.trim() : null);
	}

	public String NVOrderLineValidator(MOrderLine po) {

		if (!po.getParent().isSOTrx())
			return null;

		// Validar que exista un ASI si el producto requiere atributos
		if (po.getM_Product_ID() > 0) {
			MProduct product = (MProduct) po.getM_Product();

			// On sales orders, a product with instance attributes cannot be saved without an ASI.
			if (product.isInstanceAttribute()) {
				if (po.getM_AttributeSetInstance_ID() <= 0) {
					return "El producto '" + product.getName()
							+ "' requiere un conjunto de atributos. Asigne uno antes de guardar.";
				}
			}
		}

		return null;
	}

	/**
	 * Sincroniza la producción cuando se modifica una línea de Nota
	 * de Venta
	 */
	public String OrderLineProductionSyncValidator(MOrderLine ol, int type) {

		// Solo procesar en EDICIÓN (no en creación)
		if (type != TYPE_AFTER_CHANGE)
			return null;

		// Verificar si cambió la cantidad
		boolean qtyChanged = ol.is_ValueChanged("QtyEntered") || ol.is_ValueChanged("QtyOrdered");

		// Verificar si cambió el ASI
		boolean asiChanged = ol.is_ValueChanged("M_AttributeSetInstance_ID");

		// Si no cambió nada relevante, salir
		if (!qtyChanged && !asiChanged)
			return null;

		// Solo aplicar si el documento es Sales Order
		MOrder order = ol.getParent();
		if (order == null || !order.isSOTrx())
			return null;

		// Verificar que sea un producto (no cargo)
		if (ol.getM_Product_ID() <= 0)
			return null;

		// Sincronizar con la producción
		syncProductionFromOrderLine(ol, qtyChanged, asiChanged);

		return null;
	}

	/*
	 * Sincroniza la cantidad (y ASI) de la línea de Nota de Venta con la
	 * producción en borrador relacionada.
	 */
	private void syncProductionFromOrderLine(MOrderLine orderLine, boolean qtyChanged, boolean asiChanged) {

		// Obtener la producción en borrador desde el C_OrderLine_ID
		MProduction production = new Query(orderLine.getCtx(), MProduction.Table_Name,
				"C_OrderLine_ID=? AND DocStatus='DR'", orderLine.get_TrxName())
				.setParameters(orderLine.getC_OrderLine_ID())
				.first();

		if (production == null) {
			log.fine("No existe producción en borrador para la línea de orden " + orderLine.getC_OrderLine_ID());
			return;
		}

		BigDecimal oldQtyEntered = production.getProductionQty();
		BigDecimal newQtyEntered = orderLine.getQtyEntered();

		if (newQtyEntered == null)
			return;

		BigDecimal factor = BigDecimal.ONE;

		if (qtyChanged && oldQtyEntered != null && oldQtyEntered.signum() != 0) {
			// Scale factor for the material lines, kept at 12 decimals so repeated edits lose
			// little precision. With an old quantity of 4 and a new one of 10, the factor is 2.5
			// and a material line of 3 becomes 7.5. It stays 1 when the old quantity is null or
			// zero, so the materials keep their quantities.
			factor = newQtyEntered.divide(oldQtyEntered, 12, RoundingMode.HALF_UP);
		}

		for (MProductionLine line : production.getLines()) {
			if (line == null)
				continue;

			if (line.isEndProduct()) {

				if (qtyChanged) {
					line.setMovementQty(newQtyEntered);
				}

				if (asiChanged) {
					line.setM_AttributeSetInstance_ID(orderLine.getM_AttributeSetInstance_ID());
				}

				line.setDescription(orderLine.getDescription());

				String help = (String) orderLine.get_Value("Help");
				if (help != null && !help.trim().isEmpty())
					line.set_ValueOfColumn("Help", help);

			} else {

				// Los materiales se escalan con el mismo factor que el producto final
				if (qtyChanged) {
					BigDecimal oldQty = line.getMovementQty();
					if (oldQty != null) {
						line.setMovementQty(oldQty.multiply(factor));
					}
				}
			}

			line.saveEx();
		}

		if (qtyChanged) {
			production.setProductionQty(newQtyEntered);
		}

		// IsCreated is set before the adjuster runs and again after it, so the production is saved
		// as created on both sides of applySpecialAdjustments.
		production.set_ValueOfColumn("IsCreated", true);
		production.saveEx();

		// This condition always holds here, because the caller returns early when neither the
		// quantity nor the ASI changed.
		if (qtyChanged || asiChanged) {
			applySpecialAdjustments(production, orderLine);
		}

		production.set_ValueOfColumn("IsCreated", true);
		production.saveEx();

		log.info("Producción " + production.getDocumentNo()
				+ " sincronizada | qtyChanged=" + qtyChanged
				+ " | asiChanged=" + asiChanged
				+ " | oldQty=" + oldQtyEntered
				+ " | newQty=" + newQtyEntered
				+ " | factor=" + factor);
	}

	/**
	 * Aplica ajustes de materiales especiales en producción para un
	 * cliente específico.
	 */
	private void applySpecialAdjustments(MProduction production, MOrderLine orderLine) {
		try {
			// 1. Verificar si la producción viene de una línea de orden (C_OrderLine_ID > 0) y cliente 1000070
			boolean isFromOrderLine = production.get_ValueAsInt("C_OrderLine_ID") > 0;
			// The adjustment runs only for this single client ID and only for productions linked
			// to an order line. Any other production passes through unchanged.
			boolean isClientAllowed = production.getAD_Client_ID() == 1000070;
			
			if (isFromOrderLine && isClientAllowed) {
				String summary = ProductionMaterialAdjuster.apply(
						orderLine.getCtx(),
						production.getM_Production_ID(),
						orderLine.get_TrxName(),
						"Cambiar Cono",
						1000036,
						Env.ZERO,
						false
				);
				log.info("Ajuste materiales producción " + production.getDocumentNo() + ": " + summary);
			}
		} catch (Exception e) {
			log.warning("Error en ajuste de materiales para producción " + production.getDocumentNo() + ": " + e.getMessage());
		}
	}
	

	/**
	 * Bloquea modificaciones en cantidad o ASI si ya existe una producción
	 * completada o cerrada asociada a la línea de la Nota de Venta.
	 *
	 * Usa columna: M_Production.C_OrderLine_ID
	 */
	public String validateOrderLineWithCompletedProduction(MOrderLine ol, int type) {

		// Solo en EDICIÓN
		if (type != TYPE_AFTER_CHANGE)
			return null;

		// Si no cambió ninguno de los campos relevantes, no validar
		boolean qtyChanged = ol.is_ValueChanged("QtyEntered") || ol.is_ValueChanged("QtyOrdered");
		boolean asiChanged = ol.is_ValueChanged("M_AttributeSetInstance_ID");
		if (!qtyChanged && !asiChanged)
			return null;

		// Debe venir de una línea de Nota de Venta (si aún no se guarda, no tendrá ID)
		if (ol.getC_OrderLine_ID() <= 0)
			return null;

		// Consultar si existe ALGUNA producción COMPLETED o CLOSED para esa línea
		MProduction prod = new org.compiere.model.Query(ol.getCtx(), MProduction.Table_Name,
				"C_OrderLine_ID=? AND DocStatus IN (?,?) AND IsActive='Y'", ol.get_TrxName())
						.setParameters(ol.getC_OrderLine_ID(), "CO", "CL")
						.setOrderBy("M_Production_ID DESC")
						.first();

		if (prod == null)
			return null;

		return "No puede modificar la cantidad ni la instancia de atributos porque existe la producción "
				+ prod.getDocumentNo()
				+ " completada. Debe anular o reversar la producción antes de modificar la línea de la Nota de Venta.";
	}


	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		MOrder order = (MOrder) po;

		if (timing == TIMING_BEFORE_COMPLETE) {

			if (isValidationEnabled("OrderLinechargeValidator", po)) {
				if (OrderLinechargeValidator(order) != null) {
					error += OrderLinechargeValidator(order);
				}
			}

		}
		return error == "" ? null : error;
	}

	// Si es Cargo, completar la cantidad entregada
	public String OrderLinechargeValidator(MOrder order) {

		for (MOrderLine line : order.getLines()) {

			if (line.getC_Charge_ID() > 0) {
				BigDecimal qtyOrdered = line.getQtyOrdered();
				// On completion, charge lines are marked as fully delivered and their reservation
				// is released, because nothing will be shipped for them.
				line.setQtyDelivered(qtyOrdered);
				line.setQtyReserved(BigDecimal.ZERO);
				line.saveEx();
			}
		}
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
