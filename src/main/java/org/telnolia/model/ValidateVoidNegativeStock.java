/*
 * Refuses to void or reverse a customer shipment, customer return, inventory or production when
 * undoing its stock moves would leave some product, locator and attribute instance below zero on
 * hand. initialize hooks docValidate for the three tables, and docValidate filters by timing and
 * by an AD_SysConfig switch. Each document type then gets a grouped query over its M_Transaction
 * rows. validateNegativeStock runs that query, negates each group's movement and adds it to the
 * current M_Storage quantity. It returns a message for the first group that would go negative; the
 * lookup helpers only format that message.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInventory;
import org.compiere.model.MProduction;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Validador global de documentos.
 *
 * Objetivo:
 * Evitar que se ANULE/REVERSE un M_InOut, M_Inventory o M_Production si al revertir
 * se va a dejar el stock negativo.
 *
 * Cobertura:
 * - M_InOut: entregas de cliente / devoluciones de cliente
 * - M_Inventory: inventario
 * - M_Production: producción
 *
 * Importante:
 * - NO valida recepciones de proveedor.
 *
 * Configuración en sysconfig:
 * - VALIDATE_VOID_NEGATIVE_STOCK = Y
 *
 * Si quisieras desactivarlo rápido, cambias ese valor a N.
 */
public class ValidateVoidNegativeStock implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(ValidateVoidNegativeStock.class);

	/**
	 * Left at -1 when the validator is registered without a client.
	 */
	private int m_AD_Client_ID = -1;

	private static final String SYSCONFIG_ENABLE = "VALIDATE_VOID_NEGATIVE_STOCK";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Only document events are registered, so modelChange has nothing to do.
		engine.addDocValidate(MInOut.Table_Name, this);
		engine.addDocValidate(MInventory.Table_Name, this);
		engine.addDocValidate(MProduction.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {

		// Completing, preparing and all other document actions return here before any query runs.
		if (!isTimingToValidate(timing)) {
			return null;
		}

		if (!isValidationEnabled(po)) {
			return null;
		}

		if (po instanceof MInOut) {
			return validateInOut((MInOut) po);
		}

		if (po instanceof MInventory) {
			return validateInventory((MInventory) po);
		}

		if (po instanceof MProduction) {
			return validateProduction((MProduction) po);
		}

		return null;
	}

	/**
	 * Solo validamos cuando el documento está por:
	 *
	 * - anularse
	 * - reversarse (corrección)
	 * - reversarse (acumulación)
	 */
	private boolean isTimingToValidate(int timing) {
		return timing == TIMING_BEFORE_VOID
				|| timing == TIMING_BEFORE_REVERSECORRECT
				|| timing == TIMING_BEFORE_REVERSEACCRUAL;
	}

	/**
	 * Se controla por AD_SysConfig para poder activar / desactivar sin compilar.
	 * Si no existe el registro, la validación queda activa.
	 */
	private boolean isValidationEnabled(PO po) {
		String value = MSysConfig.getValue(SYSCONFIG_ENABLE, "Y", po.getAD_Client_ID(), po.getAD_Org_ID());
		// Any value other than Y, compared without regard to case, turns the check off: "y" keeps
		// it on and "N" switches it off. The value is read for the document's client and
		// organization.
		return "Y".equalsIgnoreCase(value);
	}

	/**
	 * Valida entregas / devoluciones de cliente según el tipo base de documento.
	 *
	 * Estrategia:
	 * 1. Trae agrupados los movimientos del documento por:
	 *    producto + locator + ASI
	 * 2. Compara el reverso de cada grupo contra el stock actual y devuelve
	 *    un mensaje con el primer grupo que quedaría negativo
	 */
	private String validateInOut(MInOut inout) {
		MDocType dt = MDocType.get(inout.getCtx(), inout.getC_DocType_ID());
		// Without a document type, the document passes unchecked.
		if (dt == null) {
			return null;
		}

		String docBaseType = dt.getDocBaseType();

		boolean isEntregaCliente = MDocType.DOCBASETYPE_MaterialDelivery.equals(docBaseType);
		// A material receipt counts only when its type is a sales transaction, so vendor receipts
		// fall through to the null return below.
		boolean isDevolucionCliente = MDocType.DOCBASETYPE_MaterialReceipt.equals(docBaseType) && dt.isSOTrx();

		if (!isEntregaCliente && !isDevolucionCliente) {
			return null;
		}

		// =========================================
		// Trae agrupado por documento + producto + locator + ASI
		// para no validar duplicados de la misma línea
		// =========================================
		String sql =
				"SELECT t.M_Product_ID, t.M_Locator_ID, " +
				"       COALESCE(t.M_AttributeSetInstance_ID, 0) AS M_AttributeSetInstance_ID, " +
				"       SUM(t.MovementQty) AS MovementQty " +
				"FROM M_Transaction t " +
				"INNER JOIN M_InOutLine l ON l.M_InOutLine_ID = t.M_InOutLine_ID " +
				"WHERE l.M_InOut_ID = ? " +
				"GROUP BY t.M_Product_ID, t.M_Locator_ID, COALESCE(t.M_AttributeSetInstance_ID, 0)";

		String tipoDocumento = isEntregaCliente ? "Entrega Cliente" : "Devolución Cliente";

		return validateNegativeStock(inout.getCtx(), sql, inout.getM_InOut_ID(), inout.get_TrxName(),
				tipoDocumento, inout.getDocumentNo());
	}

	private String validateInventory(MInventory inventory) {

		String sql =
				"SELECT t.M_Product_ID, t.M_Locator_ID, " +
				"       COALESCE(t.M_AttributeSetInstance_ID, 0) AS M_AttributeSetInstance_ID, " +
				"       SUM(t.MovementQty) AS MovementQty " +
				"FROM M_Transaction t " +
				"INNER JOIN M_InventoryLine l ON l.M_InventoryLine_ID = t.M_InventoryLine_ID " +
				"WHERE l.M_Inventory_ID = ? " +
				"GROUP BY t.M_Product_ID, t.M_Locator_ID, COALESCE(t.M_AttributeSetInstance_ID, 0)";

		return validateNegativeStock(inventory.getCtx(), sql, inventory.getM_Inventory_ID(), inventory.get_TrxName(),
				"Inventario", inventory.getDocumentNo());
	}

	private String validateProduction(MProduction production) {

		String sql =
				"SELECT t.M_Product_ID, t.M_Locator_ID, " +
				"       COALESCE(t.M_AttributeSetInstance_ID, 0) AS M_AttributeSetInstance_ID, " +
				"       SUM(t.MovementQty) AS MovementQty " +
				"FROM M_Transaction t " +
				"INNER JOIN M_ProductionLine l ON l.M_ProductionLine_ID = t.M_ProductionLine_ID " +
				"WHERE l.M_Production_ID = ? " +
				"GROUP BY t.M_Product_ID, t.M_Locator_ID, COALESCE(t.M_AttributeSetInstance_ID, 0)";

		return validateNegativeStock(production.getCtx(), sql, production.getM_Production_ID(), production.get_TrxName(),
				"Producción", production.getDocumentNo());
	}

	private String validateNegativeStock(Properties ctx, String sql, int recordID, String trxName,
			String documentTypeName, String documentNo) {

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Passing the document's transaction name keeps the reads inside the same database
			// transaction as the document action.
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setInt(1, recordID);
			rs = pstmt.executeQuery();

			while (rs.next()) {

				int M_Product_ID = rs.getInt("M_Product_ID");
				int M_Locator_ID = rs.getInt("M_Locator_ID");
				int M_AttributeSetInstance_ID = rs.getInt("M_AttributeSetInstance_ID");
				BigDecimal movementQty = rs.getBigDecimal("MovementQty");

				// A null sum is treated as zero, and a zero reversal can never push stock below
				// its current level.
				if (movementQty == null) {
					movementQty = Env.ZERO;
				}

				// Reverso: invertimos el efecto original
				BigDecimal reverseQty = movementQty.negate();

				BigDecimal currentQty = getCurrentQtyOnHand(M_Product_ID, M_Locator_ID,
						M_AttributeSetInstance_ID, trxName);

				// Example: a group whose movements sum to 3, with 2 on hand, gives reverseQty -3
				// and finalQty -1, so the action is refused. A group summing to -5 adds 5 back and
				// fails only if stock was already below -5.
				BigDecimal finalQty = currentQty.add(reverseQty);

				// Returning on the first negative group means the message names only that group,
				// even if later groups would also go negative.
				if (finalQty.signum() < 0) {

					String productName = getProductName(M_Product_ID, trxName);
					String locatorValue = getLocatorValue(M_Locator_ID, trxName);
					String asiDescription = getASIDescription(M_AttributeSetInstance_ID, trxName);

					return "No se puede anular/reversar " + documentTypeName + " N° " + documentNo +
							" porque dejaría stock negativo. \n" +
							"Producto: " + productName + "\n" +
							"Ubicación: " + locatorValue + "\n" +
							"ASI: " + asiDescription + "\n" +
							"Stock actual: " + currentQty + "\n" +
							"Cantidad a reversar: " + reverseQty + "\n" +
							"Stock final proyectado: " + finalQty;
				}
			}

		} catch (Exception e) {
			// Any failure, including SQL errors, returns a message instead of null, so the
			// document action is stopped rather than let through unchecked.
			log.log(Level.SEVERE, "Error validando stock negativo al anular/reversar", e);
			return "Error validando stock negativo al anular/reversar: " + e.getMessage();
		} finally {
			// The finally block also closes the result set after the early return inside the loop.
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}

		return null;
	}

	private BigDecimal getCurrentQtyOnHand(int M_Product_ID, int M_Locator_ID,
			int M_AttributeSetInstance_ID, String trxName) {

		// COALESCE turns the SUM over no rows into 0, so a location with no storage record counts
		// as empty. The ASI match uses the same COALESCE to 0 as the grouped transaction queries,
		// so rows without an instance line up with each other.
		String sql =
				"SELECT COALESCE(SUM(QtyOnHand), 0) " +
				"FROM M_Storage " +
				"WHERE M_Product_ID = ? " +
				"AND M_Locator_ID = ? " +
				"AND COALESCE(M_AttributeSetInstance_ID, 0) = ?";

		BigDecimal qty = DB.getSQLValueBD(trxName, sql, M_Product_ID, M_Locator_ID, M_AttributeSetInstance_ID);
		if (qty == null) {
			qty = Env.ZERO;
		}
		return qty;
	}

	private String getProductName(int M_Product_ID, String trxName) {
		// When the product row exists, the concatenation yields at least " - ", so the ID fallback
		// below applies when the query returns no value.
		String sql = "SELECT COALESCE(Value, '') || ' - ' || COALESCE(Name, '') FROM M_Product WHERE M_Product_ID = ?";
		String value = DB.getSQLValueString(trxName, sql, M_Product_ID);
		if (Util.isEmpty(value, true)) {
			return String.valueOf(M_Product_ID);
		}
		return value;
	}

	private String getLocatorValue(int M_Locator_ID, String trxName) {
		String sql = "SELECT Value FROM M_Locator WHERE M_Locator_ID = ?";
		String value = DB.getSQLValueString(trxName, sql, M_Locator_ID);
		if (Util.isEmpty(value, true)) {
			return String.valueOf(M_Locator_ID);
		}
		return value;
	}

	private String getASIDescription(int M_AttributeSetInstance_ID, String trxName) {
		// ID 0 is the COALESCE placeholder for transactions without an attribute instance, so it
		// gets a fixed label and no lookup.
		if (M_AttributeSetInstance_ID <= 0) {
			return "Sin ASI";
		}

		String sql = "SELECT COALESCE(Description, '') FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID = ?";
		String value = DB.getSQLValueString(trxName, sql, M_AttributeSetInstance_ID);
		if (Util.isEmpty(value, true)) {
			return String.valueOf(M_AttributeSetInstance_ID);
		}
		return value;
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
