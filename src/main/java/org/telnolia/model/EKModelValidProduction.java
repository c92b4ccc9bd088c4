package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Model validator para producciones (M_Production) y sus líneas (M_ProductionLine).
 */
public class EKModelValidProduction extends AbstractValidatingEKModel implements ModelValidator {

	// Logger
	private static CLogger log = CLogger.getCLogger(EKModelValidProduction.class);

	// Public Constructor
	public EKModelValidProduction() {
		super();
	}

	// Client
	private int m_AD_Client_ID = -1;

	private static final String SYSCONFIG_DENIED_ROLES = "AJ_DELETE_PRODUCTIONLINE_ROLES";
	private static final String SYSCONFIG_TOL_PCT      = "EK_LDM_QTY_TOLERANCE_PCT"; 

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		engine.addDocValidate(MProduction.Table_Name, this);

		engine.addModelChange(MProductionLine.Table_Name, this);

		engine.addModelChange(MProduction.Table_Name, this);

	}

	@Override
	public String modelChange(PO po, int type) throws Exception {

		String sError = "";

		if (po instanceof MProductionLine && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			MProductionLine pl = (MProductionLine) po;

			// Each validation is called twice, once for the test and once to append. Any side
			// effect inside it therefore runs twice.
			if (isValidationEnabled("ValidASILote", po)) {
				if (ValidASILote(pl, po) != null)
					sError += ValidASILote(pl, po);
			}
			
			if (isValidationEnabled("validateASIByLotAndGuaranteeDate", po)) {
				if (validateASIByLotAndGuaranteeDate(pl) != null)
					sError += validateASIByLotAndGuaranteeDate(pl);
			}
		}

		// This check runs only on change, so a newly created consumption line is not checked
		// against the locator's stock here.
		if (po instanceof MProductionLine && type == TYPE_BEFORE_CHANGE) {
			MProductionLine pl = (MProductionLine) po;

			if (isValidationEnabled("ProductionLineASIInLocator", po)) {
				if (ProductionLineASIInLocator(pl, po) != null)
					sError += ProductionLineASIInLocator(pl, po);
			}
		}

		if (po instanceof MProductionLine && type == TYPE_BEFORE_DELETE) {
			MProductionLine pl = (MProductionLine) po;

			if (isValidationEnabled("validateProductionLineDelete", po)) {
				if (validateProductionLineDelete(pl) != null)
					sError += validateProductionLineDelete(pl);
			}
		}

		if (po instanceof MProduction && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
		    MProduction pr = (MProduction) po;

		    if (isValidationEnabled("validateProductionDocType", po)) {
		        if (validateProductionDocType(pr) != null)
		            sError += validateProductionDocType(pr);
		    }
		}

		if (po instanceof MProduction && type == TYPE_AFTER_CHANGE) {
			MProduction pr = (MProduction) po;

			if (isValidationEnabled("updateProductionTransactionDate", po)) {
				if (updateProductionTransactionDate(pr) != null)
					sError += updateProductionTransactionDate(pr);
			}
		}
		
		if (po instanceof MProductionLine && type == TYPE_AFTER_NEW) {

		    MProductionLine line = (MProductionLine) po;
		    

		    // The order line cost is recalculated each time a line with negative MovementQty is
		    // inserted. Each new consumption line overwrites the previous value with the sum over
		    // all current consumption lines.
		    if (line.getMovementQty().signum() < 0) {

		        MProduction production =
		            new MProduction(
		                line.getCtx(),
		                line.getM_Production_ID(),
		                line.get_TrxName()
		            );

		        // The return happens here, so any errors gathered earlier in this call are dropped
		        // for this event. None of the earlier blocks apply to AFTER_NEW, so sError is
		        // still empty at this point.
		        return updateInitialOrderLineCostAmt(production);
		    }
		}
			

		// String identity comparison. It works only because sError stays the same literal object
		// until something is appended to it.
		return ( sError == "" ) ? null : sError ;

	}
	
	
	/**
	 * Actualiza el costo inicial de la línea de la orden de venta relacionada
	 * a una producción.
	 *
	 * Se usa cuando se crea una línea con movimiento negativo.
	 *
	 * El costo se calcula sumando adempiere.getcost() de todos los materiales consumidos.
	 */
	private String updateInitialOrderLineCostAmt(MProduction production) {

	    String trxName = production.get_TrxName();

	    int M_Production_ID = production.getM_Production_ID();

	    int C_OrderLine_ID =
	        production.get_ValueAsInt("C_OrderLine_ID");

	    // Si la producción no está relacionada con una orden, no hay nada que actualizar
	    if (C_OrderLine_ID <= 0)
	        return null;

	    // ---------------------------------------------------------
	    // Obtener el costo inicial de la producción
	    // ---------------------------------------------------------
	    BigDecimal costAmt = getInitialProductionCost(M_Production_ID, trxName);

	    if (costAmt == null)
	        costAmt = BigDecimal.ZERO;

	    // ---------------------------------------------------------
	    // Actualizar directamente el costo de la línea de la orden
	    // ---------------------------------------------------------
	    String sql =
	        "UPDATE C_OrderLine " +
	        "SET CostAmt = ?," +
	        "    Updated = CURRENT_TIMESTAMP," +
	        "    UpdatedBy = ? " +
	        "WHERE C_OrderLine_ID = ?";

	    // The order line is updated in the production's transaction, so it rolls back together
	    // with the line save.
	    DB.executeUpdateEx(
	        sql,
	        new Object[] {
	            costAmt,
	            production.getUpdatedBy(),
	            C_OrderLine_ID
	        },
	        trxName
	    );

	    log.warning(
	        "Producción " + M_Production_ID +
	        " actualizó costo inicial " +
	        "C_OrderLine_ID=" + C_OrderLine_ID +
	        " CostAmt=" + costAmt
	    );

	    return null;
	}
	
	/**
	 * Calcula el costo inicial de todos los materiales (movimiento negativo)
	 * relacionados a una producción.
	 * Usa adempiere.getcost() para obtener el costo vigente por producto.
	 */
	private BigDecimal getInitialProductionCost(
	    int M_Production_ID,
	    String trxName) {

	    // Adds getcost of each consumed product at the MovementDate times the quantity consumed per
	    // unit produced, the unit cost that completion later writes too. The COALESCE yields 0 when
	    // there are no consumption lines or no production quantity.
	    String sql =
	        "SELECT COALESCE(SUM(" +
	        "    adempiere.getcost(pl.M_Product_ID, p.MovementDate) * ABS(pl.MovementQty) / NULLIF(p.ProductionQty, 0)), 0) " +
	        "FROM M_Production p " +
	        "INNER JOIN M_ProductionLine pl " +
	        "        ON pl.M_Production_ID = p.M_Production_ID " +
	        "WHERE p.M_Production_ID = ? " +
	        "AND pl.MovementQty < 0";

	    return DB.getSQLValueBD(trxName, sql, M_Production_ID);
	}
	
/**
 * Valida el tipo de documento de la producción contra la estructura de la receta.
 *
 * Comportamiento:
 *
 * 0. Si el nombre del tipo de documento de la producción contiene "produccion",
 *    no se valida.
 *
 * 1. Si existe un C_DocType_ID tanto en la producción como en la receta,
 *    ambos deben ser iguales.
 *
 * 2. Si la receta no tiene tipo de documento configurado y su DocumentNo contiene
 *    "desempaquetado", entonces la producción debe tener un tipo de documento
 *    cuyo nombre también contenga "desempaquetado".
 *
 * 3. Si la receta no tiene tipo de documento configurado y no contiene
 *    "desempaquetado" en su DocumentNo, entonces solo se permite guardar la
 *    producción si la receta está marcada como predeterminada (IsDefault = 'Y').
 *
 * La validación ignora mayúsculas/minúsculas y tolera variaciones como:
 * "desempaquetado", "Desempaquetado", "DESEMPAQUETADO", etc.
 *
 */
private String validateProductionDocType(MProduction production) {
    // The check applies only when both the document type and the BOM are set. A document type
    // whose name contains "produccion" is exempt from all BOM rules.
    int productionDocTypeId = production.get_ValueAsInt("C_DocType_ID");
    int productBOMId = production.get_ValueAsInt("PP_Product_BOM_ID");

    if (productionDocTypeId <= 0 || productBOMId <= 0)
        return null;

    MDocType productionDocType = new MDocType(
        production.getCtx(),
        productionDocTypeId,
        production.get_TrxName()
    );

    String productionDocTypeName = productionDocType.getName();

    if (containsProduccion(productionDocTypeName))
        return null;

    // setClient_ID limits the search to the context's client, so a BOM from another client yields
    // the "not found" message.
    PO productBOM = new Query(
        production.getCtx(),
        "PP_Product_BOM",
        "PP_Product_BOM_ID=?",

        production.get_TrxName()
    )
        .setParameters(productBOMId)
        .setClient_ID()
        .first();

    if (productBOM == null)
        return "No se encontró la receta seleccionada.";

    int bomDocTypeId = productBOM.get_ValueAsInt("C_DocType_ID");
    boolean isDefault = productBOM.get_ValueAsBoolean("IsDefault");
    String bomDocumentNo = productBOM.get_ValueAsString("DocumentNo");

    // ---------------------------------------------------------
    // Caso 1: la receta tiene tipo documento configurado
    // ---------------------------------------------------------
    if (bomDocTypeId > 0) {
        if (productionDocTypeId != bomDocTypeId) {
            MDocType bomDocType = new MDocType(
                production.getCtx(),
                bomDocTypeId,
                production.get_TrxName()
            );

            return "El tipo de documento de la producción no corresponde al "
                + "tipo de documento configurado en la receta.\n\n"
                + "Tipo de documento de producción: " + productionDocTypeName + "\n"
                + "Tipo de documento de la receta: "
                + bomDocType.getName();
        }

        return null;
    }

    // ---------------------------------------------------------
    // Caso 2: la receta no tiene tipo documento
    // y contiene "desempaquetado" / "desempaque"
    // ---------------------------------------------------------
    if (containsDesempaquetado(bomDocumentNo)) {
        if (!containsDesempaquetado(productionDocTypeName)) {
            return "La receta seleccionada corresponde a un desempaquetado, "
                + "pero el tipo de documento de la producción es: "
                + productionDocTypeName;
        }

        return null;
    }

    // ---------------------------------------------------------
    // Caso 3: receta normal sin tipo documento
    // ---------------------------------------------------------
    if (isDefault) {
        return null;
    }

    return "La receta seleccionada no tiene configurado un tipo de documento "
        + "y tampoco está marcada como predeterminada.";
}

/**
 * Verifica si una cadena contiene la palabra "desempaquetado"
 * o la abreviatura "desempaque".
 *
 * La validación:
 *
 * - Ignora mayúsculas y minúsculas
 * - Ignora tildes y acentos
 * - Acepta diferentes variaciones del texto
 *
 * Ejemplos válidos:
 *
 * "desempaquetado"
 * "Desempaquetado"
 * "DESEMPAQUETADO"
 * "dEsEmPaQuEtAdO"
 * "desempaque"
 */
private boolean containsDesempaquetado(String text) {
	// NFD followed by removing \p{M} strips accents, so "Producción" and "produccion" compare
	// equal. Lowercasing with Locale.ROOT avoids locale-specific case rules.
	if (text == null || text.trim().isEmpty()) {
	    return false;
	}

	// Separa los acentos de las letras base (á → a + acento, etc.)
	String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);

	// Elimina marcas diacríticas (acentos y tildes).
	normalized = normalized.replaceAll("\\p{M}", "")
	    .toLowerCase(Locale.ROOT);

	return normalized.contains("desempaquetado")
	    || normalized.contains("desempaque");
}

private boolean containsProduccion(String text) {
	
	if (text == null || text.trim().isEmpty()) {
	    return false;
	}
	
	String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
	
	normalized = normalized.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	
	return normalized.contains("produccion");
}
	
	
	
	/**
	 * Valida el lote y la fecha de vencimiento del producto terminado.
	 *
	 * Si en la ubicación existe un ASI con el mismo lote y la misma fecha, lo asigna a la línea.
	 * Si el lote existe en la ubicación con otra fecha de vencimiento, devuelve un error.
	 */
	private String validateASIByLotAndGuaranteeDate(MProductionLine line) {

	    // Accepts both a "Y" string and a boolean value for IsEndProduct.
	    boolean isEndProduct = "Y".equals(line.get_ValueAsString("IsEndProduct"))
	        || line.get_ValueAsBoolean("IsEndProduct");

	    if (!isEndProduct)
	        return null;

	    int M_Product_ID = line.getM_Product_ID();
	    int M_Locator_ID = line.getM_Locator_ID();

	    String lot = line.get_ValueAsString("Lot");
	    Timestamp guaranteeDate = (Timestamp) line.get_Value("GuaranteeDate");

	    if (M_Product_ID <= 0)
	        return null;

	    if (M_Locator_ID <= 0)
	        return null;

	    // Without a product, locator, lot or expiry date there is nothing to match, and the line
	    // is left alone.
	    if (lot == null || lot.trim().length() == 0)
	        return null;

	    if (guaranteeDate == null)
	        return null;

	    lot = lot.trim();

	    // ---------------------------------------------------------
	    // 1. BUSCAR ASI EXISTENTE CON EL MISMO LOTE
	    //    Y MISMA FECHA DE VENCIMIENTO EN LA UBICACIÓN
	    // ---------------------------------------------------------
	    String sqlExact =
	        "SELECT asi.M_AttributeSetInstance_ID " +
	        "FROM M_Storage s " +
	        "INNER JOIN M_AttributeSetInstance asi " +
	        "   ON asi.M_AttributeSetInstance_ID = s.M_AttributeSetInstance_ID " +
	        "WHERE s.M_Product_ID = ? " +
	        "  AND s.M_Locator_ID = ? " +
	        "  AND UPPER(TRIM(asi.Lot)) = UPPER(TRIM(?)) " +
	        "  AND asi.GuaranteeDate::date = ?::date " +
	        "ORDER BY asi.M_AttributeSetInstance_ID DESC ";

	    int asiID = DB.getSQLValueEx(
	        line.get_TrxName(),
	        sqlExact,
	        M_Product_ID,
	        M_Locator_ID,
	        lot,
	        guaranteeDate
	    );

	    // The matched ASI is written both to the line and to AJ_AttributeSetInstance_ID.
	    // createASIIfNeeded later reuses it instead of creating a new ASI.
	    if (asiID > 0) {
	        line.set_ValueOfColumn("AJ_AttributeSetInstance_ID", asiID);
	        line.setM_AttributeSetInstance_ID(asiID);
	        return null;
	    }

	    // ---------------------------------------------------------
	    // 2. VALIDAR SI EL LOTE YA EXISTE CON OTRA FECHA EN LA UBICACIÓN
	    // ---------------------------------------------------------
	    String sqlOtherDate =
	        "SELECT asi.GuaranteeDate " +
	        "FROM M_Storage s " +
	        "INNER JOIN M_AttributeSetInstance asi " +
	        "   ON asi.M_AttributeSetInstance_ID = s.M_AttributeSetInstance_ID " +
	        "WHERE s.M_Product_ID = ? " +
	        "  AND s.M_Locator_ID = ? " +
	        "  AND UPPER(TRIM(asi.Lot)) = UPPER(TRIM(?)) " +
	        "  AND asi.GuaranteeDate IS NOT NULL " +
	        "ORDER BY asi.M_AttributeSetInstance_ID DESC ";

	    // If the lot exists in the locator with another expiry date, the newest ASI's date is
	    // reported as the correct one.
	    Timestamp existingDate = DB.getSQLValueTSEx(
	        line.get_TrxName(),
	        sqlOtherDate,
	        M_Product_ID,
	        M_Locator_ID,
	        lot
	    );

	    if (existingDate != null) {

	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	        String fechaCorrecta = sdf.format(existingDate);

	        return "La fecha de vencimiento ingresada no es válida para el lote "
	            + lot
	            + ". La fecha correcta para ese lote es "
	            + fechaCorrecta
	            + ".";
	    }

	    // ---------------------------------------------------------
	    // 3. NO EXISTE ASI CON ESTE LOTE EN LA UBICACIÓN
	    //    NO HACEMOS NADA
	    // ---------------------------------------------------------
	    return null;
	}
	
	private String updateProductionTransactionDate(MProduction doc) {

		// Only completed productions whose MovementDate changed in this save propagate the new
		// date to their M_Transaction rows. No other table is updated.
		if (!"CO".equals(doc.getDocStatus()))
			return null;

		if (!doc.is_ValueChanged("MovementDate"))
			return null;

		String sql =
			"UPDATE M_Transaction mt " +
			"SET MovementDate=? " +
			"WHERE mt.M_ProductionLine_ID IN (" +
			"    SELECT l.M_ProductionLine_ID " +
			"    FROM M_ProductionLine l " +
			"    WHERE l.M_Production_ID=? )";

		DB.executeUpdateEx(
			sql,
			new Object[]{
				doc.getMovementDate(),
				doc.getM_Production_ID()
			},
			doc.get_TrxName()
		);

		return null;
	}
	
	private String validateProductionLineDelete(MProductionLine line) {

		// Role and client come from the session context, while the org comes from the line. The
		// configured value is a comma-separated list of AD_Role_IDs. Non-numeric entries are
		// ignored, and an empty value denies no role.
		int currentRoleId = Env.getAD_Role_ID(line.getCtx());

		// With no role in the context, deletion is always refused.
		if (currentRoleId <= 0) {
			return "No se pudo determinar el rol actual del usuario.";
		}

		String deniedRoles = MSysConfig.getValue(
			SYSCONFIG_DENIED_ROLES,
			"",
			Env.getAD_Client_ID(line.getCtx()),
			line.getAD_Org_ID()
		);

		boolean isDenied = Arrays.stream(deniedRoles.split(","))
			.map(String::trim)
			.filter(s -> !s.isEmpty())
			.anyMatch(role -> {
				try {
					return Integer.parseInt(role) == currentRoleId;
				} catch (NumberFormatException e) {
					return false;
				}
			});

		if (isDenied) {
			return "El rol actual no tiene permiso para eliminar líneas de producción.";
		}

		return null;
	}
	
	public String ValidASILote(MProductionLine line, PO po) {

		// Rejects an ASI whose lot number, ignoring case and spaces, is already used by another
		// ASI of the same client for the same product, either in storage or on any production
		// line.
		int asiId = line.getM_AttributeSetInstance_ID();

		if (asiId <= 0)
			return null;

		// Evitar validar si no hubo cambio real en el ASI
		if (line.get_ID() > 0 && !line.is_ValueChanged("M_AttributeSetInstance_ID"))
			return null;

		MAttributeSetInstance asi = new MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());

		String lot = asi.getLot();

		if (lot == null || lot.trim().isEmpty())
			return null;

		// Validar si otro ASI con el mismo número de lote ya existe para el mismo producto
		// en inventario o en líneas de producción
		String sql =
		    "SELECT COUNT(*) " +
		    "FROM M_AttributeSetInstance asi " +
		    "WHERE asi.AD_Client_ID = ? " +
		    "  AND UPPER(TRIM(asi.Lot)) = UPPER(TRIM(?)) " +
		    "  AND asi.M_AttributeSetInstance_ID <> ? " +
		    "  AND ( " +
		    // Ya existe en storage para el mismo producto
		    "       EXISTS ( " +
		    "           SELECT 1 " +
		    "           FROM M_Storage s " +
		    "           WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID " +
		    "             AND s.M_Product_ID = ? " +
		    "       ) " +
		    // O ya fue usado en líneas de producción para el mismo producto
		    // Esto protege el caso donde el lote fue aprobado/usado,
		    // aunque luego fuera consumido y no tuviera storage actual.
		    " OR EXISTS ( " +
		    "           SELECT 1 " +
		    "           FROM M_ProductionLine pl " +
		    "           WHERE pl.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID " +
		    "             AND pl.M_Product_ID = ? " +
		    "       ) " +
		    " )";

		int count = DB.getSQLValue(
			po.get_TrxName(),
			sql,
			line.getAD_Client_ID(),
			lot.trim(),
			asiId,
			line.getM_Product_ID(),
			line.getM_Product_ID()
		);

		if (count > 0)
			return "Ya existe otro lote con el mismo número para este producto: " + lot.trim();

		return null;
	}

	/**
	 * For non end-product lines, requires positive on-hand stock of the selected ASI in the
	 * selected locator. Services and non-stocked products are skipped.
	 */
	public String ProductionLineASIInLocator(MProductionLine line, PO po) {

	    // Producto terminado no valida
	    boolean isEndLine =
	        (line != null && line.get_ValueAsBoolean("IsEndProduct"))
	     || (po != null && po.get_ValueAsBoolean("IsEndProduct"));

	    if (isEndLine)
	        return null;

	    // Values are read from po, which is the same object as line when called from modelChange.
	    // If either one marks the line as an end product, the check is skipped.
	    int productId = po.get_ValueAsInt("M_Product_ID");
	    int locatorId = po.get_ValueAsInt("M_Locator_ID");
	    int asiId = po.get_ValueAsInt("M_AttributeSetInstance_ID");

	    if (asiId <= 0)
	        return null;

	    if (productId <= 0 || locatorId <= 0)
	        return null;

	    MProduct p = MProduct.get(Env.getCtx(), productId);

	    if (p == null || !p.isStocked() || "S".equals(p.getProductType()))
	        return null;

	    BigDecimal qtyOnHand = getQtyOnHand(
	        productId,
	        locatorId,
	        asiId,
	        po.getAD_Client_ID()
	    );

	    if (qtyOnHand != null && qtyOnHand.signum() > 0)
	        return null;

	    return "Este lote no esta en la ubicacion seleccionada, por favor refresque el campo de atributos y seleccione uno valido para dicha ubicacion";
	}
		
		/**
		 * Sums QtyOnHand without a transaction, so storage changes made earlier in the current,
		 * uncommitted transaction are not seen. It returns null when no row matches.
		 */
		private BigDecimal getQtyOnHand(
				int productId,
				int locatorId,
				int asiId,
				int clientId) {

			String where =
				"M_Product_ID=?" +
				" AND M_Locator_ID=?" +
				" AND M_AttributeSetInstance_ID=?" +
				" AND AD_Client_ID=?";

			return
				new org.compiere.model.Query(
					Env.getCtx(),
					"M_Storage",
					where,
					null
				)
				.setParameters(
					productId,
					locatorId,
					asiId,
					clientId
				)
				.aggregate(
					"QtyOnHand",
					org.compiere.model.Query.AGGREGATE_SUM
				);
		}

	/**
	 * Each validation is called twice, once to test and once to append. Methods that write, such
	 * as processSalesOrderCompletion, copyAttributesToOrderLine and createASIForEndProductLines,
	 * run twice when they return a message.
	 */
	@Override
	public String docValidate(PO po, int timing) {

		String error = "";

		if (po instanceof MProduction) {
			MProduction prod = (MProduction) po;

			if (timing == TIMING_AFTER_COMPLETE) {

				if (isValidationEnabled("validAttributeSetInProduction", po)) {
					if (validAttributeSetInProduction(prod) != null)
						error += validAttributeSetInProduction(prod);
				}

				if (isValidationEnabled("processSalesOrderCompletion", po)) {
					if (processSalesOrderCompletion(prod) != null)
						error += processSalesOrderCompletion(prod);
				}

				if (isValidationEnabled("updateOrderLineCostAmt", po)) {
					if (updateOrderLineCostAmt(prod) != null)
						error += updateOrderLineCostAmt(prod);
				}
			}


			// Order matters: ValidProductionStock checks the ASIs already set on the lines, and
			// only afterwards does createASIForEndProductLines create the missing end-product
			// ASIs.
			if (timing == TIMING_BEFORE_COMPLETE) {

				if (isValidationEnabled("dateNotValid", po)) {
					if (dateNotValid(prod) != null)
						error += dateNotValid(prod);
				}

				if (isValidationEnabled("ValidProductionStock", po)) {
					if (ValidProductionStock(prod, po) != null) {
						error += ValidProductionStock(prod, po);
					}

				}
				
				if (isValidationEnabled("ProductionMovementQtyValidator", po)) {
				    if (ProductionMovementQtyValidator(prod) != null)
				        error += ProductionMovementQtyValidator(prod);
				}
				
				if (isValidationEnabled("validateProductionLocatorsSameWarehouse", po)) {
					if (validateProductionLocatorsSameWarehouse(prod) != null)
						error += validateProductionLocatorsSameWarehouse(prod);
				}
				
				if (isValidationEnabled("createASIForEndProductLines", po)) {
					if (createASIForEndProductLines(prod) != null)
						error += createASIForEndProductLines(prod);
				}

				if (isValidationEnabled("copyAttributesToOrderLine", po)) {
					if (copyAttributesToOrderLine(prod) != null)
						error += copyAttributesToOrderLine(prod);
				}
			}

			if (timing == TIMING_BEFORE_VOID) {

				// The void date window is enforced only for productions already completed. Drafts
				// can be voided on any date.
				if ("CO".equals(prod.getDocStatus())) {
					if (isValidationEnabled("dateNotValidVoid", po)) {
						if (dateNotValidVoid(prod) != null)
							error += dateNotValidVoid(prod);
					}

				}

			}

			if (timing == TIMING_AFTER_VOID) {

				if (isValidationEnabled("unlinkVoidedProductionFromOrderLine", po)) {
					if (unlinkVoidedProductionFromOrderLine(prod) != null)
						error += unlinkVoidedProductionFromOrderLine(prod);
				}
			}

		}

		// Identity comparison against the literal. The empty initial value is only ever replaced
		// when text is appended.
		return ( error == "" ) ? null : error ;
	}
	

	/**
	 * Actualiza el costo de la línea de la orden de venta con el costo unitario
	 * del producto terminado de la producción.
	 * 
	 * Utiliza M_CostDetail que ya tiene el costo real de transacción.
	 */
	private String updateOrderLineCostAmt(MProduction production) {

	    String trxName = production.get_TrxName();

	    int M_Production_ID = production.getM_Production_ID();

	    int C_OrderLine_ID = production.get_ValueAsInt("C_OrderLine_ID");

	    // No es una producción generada desde venta
	    if (C_OrderLine_ID <= 0)
	        return null;

	    // ---------------------------------------------------------
	    // Obtener el costo desde M_CostDetail (costo de transacción)
	    // ---------------------------------------------------------
	    BigDecimal costAmt = getCostAmtFromCostDetail(M_Production_ID, C_OrderLine_ID, trxName);
	    
	    if (costAmt == null)
	        costAmt = BigDecimal.ZERO;

	    // ---------------------------------------------------------
	    // Actualizar línea de venta
	    // ---------------------------------------------------------
	    
	    String sql =
	        "UPDATE C_OrderLine " +
	        "SET CostAmt = ?," +
	        "    Updated = CURRENT_TIMESTAMP," +
	        "    UpdatedBy = ? " +
	        "WHERE C_OrderLine_ID = ?";

	    DB.executeUpdateEx(
	        sql,
	        new Object[] {
	            costAmt,
	            production.getUpdatedBy(),
	            C_OrderLine_ID
	        },
	        trxName
	    );

	    log.warning(
	        "Producción " + M_Production_ID +
	        " actualizó C_OrderLine_ID=" + C_OrderLine_ID +
	        " CostAmt=" + costAmt
	    );

	    return null;
	}

	/**
	 * Obtiene el costo unitario (CostAmt / Qty) desde M_CostDetail para las líneas
	 * producidas (movimiento positivo) del mismo producto que la línea de la orden.
	 */
	private BigDecimal getCostAmtFromCostDetail(
	    int M_Production_ID,
	    int C_OrderLine_ID,
	    String trxName) {

	    // Divides CostAmt by Qty per cost detail. NULLIF turns a zero Qty into null, and COALESCE
	    // then gives 0. Only the client's primary accounting schema is read, and among its cost
	    // details the lowest cost element is used.
	    String sql =
	        "SELECT COALESCE(cd.CostAmt / NULLIF(cd.Qty, 0), 0) " +
	        "FROM M_CostDetail cd " +
	        "JOIN M_ProductionLine pl " +
	        "    ON pl.M_ProductionLine_ID = cd.M_ProductionLine_ID " +
	        "JOIN C_OrderLine ol " +
	        "    ON ol.C_OrderLine_ID = ? " +
	        "WHERE pl.M_Production_ID = ? " +
	        "  AND pl.M_Product_ID = ol.M_Product_ID " +
	        "  AND pl.MovementQty > 0 " +
	        "  AND cd.C_AcctSchema_ID = (SELECT ci.C_AcctSchema1_ID FROM AD_ClientInfo ci " +
	        "                            WHERE ci.AD_Client_ID = cd.AD_Client_ID) " +
	        "ORDER BY cd.M_CostElement_ID, cd.M_CostDetail_ID";

	    return DB.getSQLValueBD(
	        trxName,
	        sql,
	        C_OrderLine_ID,
	        M_Production_ID
	    );
	}

	/**
	 * Only active end-product lines whose product has an attribute set are considered. The first
	 * line that fails stops processing and returns its message.
	 */
	private String createASIForEndProductLines(MProduction production) {

	    String whereClause =
	        "M_Production_ID=?"
	        + " AND IsEndProduct='Y'"
	        + " AND EXISTS ("
	        + "    SELECT 1"
	        + "    FROM M_Product p"
	        + "    WHERE p.M_Product_ID = M_ProductionLine.M_Product_ID"
	        + "    AND p.M_AttributeSet_ID IS NOT NULL"
	        + "    AND p.M_AttributeSet_ID > 0"
	        + " )";

	    List<MProductionLine> lines =
	        new Query(
	            production.getCtx(),
	            MProductionLine.Table_Name,
	            whereClause,
	            production.get_TrxName()
	        )
	        .setParameters(production.getM_Production_ID())
	        .setOnlyActiveRecords(true)
	        .list();

	    for (MProductionLine line : lines) {

	        String msg = createASIIfNeeded(line);

	        if (msg != null)
	            return msg;
	    }

	    return null;
	}
	/*Crear el ASI de la linea*/
	private String createASIIfNeeded(MProductionLine line) {

	    int currentASI = line.getM_AttributeSetInstance_ID();

	    // ------------------------------------------------
	    // Si la línea ya tiene ASI,
	    // no volver a crear ni recalcular.
	    // ------------------------------------------------
	    if (currentASI > 0) {
	        return null;
	    }

	    // Si ya se encontró un ASI existente para el lote, solo lo copiamos.
	    int currentAJASI = line.get_ValueAsInt("AJ_AttributeSetInstance_ID");

	    if (currentAJASI > 0) {
	        line.setM_AttributeSetInstance_ID(currentAJASI);
	        line.saveEx(line.get_TrxName());
	        return null;
	    }

	    int M_Product_ID = line.getM_Product_ID();

	    if (M_Product_ID <= 0)
	        return null;

	    String lot = line.get_ValueAsString("Lot");

	    Timestamp guaranteeDate =
	        (Timestamp) line.get_Value("GuaranteeDate");

	    // ------------------------------------------------
	    // Validaciones
	    // ------------------------------------------------

	    if (lot == null || lot.trim().length() == 0)
	        return "Debe ingresar lote para el producto terminado.";

	    if (guaranteeDate == null)
	        return "Debe ingresar fecha de vencimiento para el lote " + lot + ".";

	    lot = lot.trim();

	    // ------------------------------------------------
	    // Obtener conjunto de atributos del producto
	    // ------------------------------------------------

	    MProduct product =
	        MProduct.get(
	            line.getCtx(),
	            M_Product_ID
	        );

	    int M_AttributeSet_ID =
	        product.getM_AttributeSet_ID();

	    if (M_AttributeSet_ID <= 0)
	        return "El producto "
	            + product.getValue()
	            + " no tiene conjunto de atributos configurado.";

	    // ------------------------------------------------
	    // Crear el ASI
	    // ------------------------------------------------

	    MAttributeSetInstance asi =
	        new MAttributeSetInstance(
	            line.getCtx(),
	            0,
	            line.get_TrxName()
	        );

	    asi.setM_AttributeSet_ID(M_AttributeSet_ID);

	    asi.setLot(lot);

	    asi.setGuaranteeDate(guaranteeDate);

	    // ------------------------------------------------
	    // Description adicional: <lote>_<fecha vencimiento>
	    // ------------------------------------------------

	    SimpleDateFormat sdf =
	        new SimpleDateFormat("dd/MM/yyyy");

	    String fechaTexto =
	        sdf.format(guaranteeDate);

	    // Description format is "<LOT>_dd/MM/yyyy". For example, lot A1 expiring on the 5th of
	    // March gives "<A1>_05/03/" followed by the year.
	    String description =
	        "<"
	        + lot
	        + ">_"
	        + fechaTexto;

	    asi.setDescription(description);

	    if (!asi.save())
	        return "No se pudo crear el ASI para el lote "
	            + lot
	            + ".";

	    int newASI_ID =
	        asi.getM_AttributeSetInstance_ID();

	    line.setM_AttributeSetInstance_ID(newASI_ID);

	    line.set_ValueOfColumn(
	        "AJ_AttributeSetInstance_ID",
	        newASI_ID
	    );

	    line.saveEx(line.get_TrxName());

	    return null;
	}
	
	/**
	 * Counts the distinct warehouses of active lines and locators. Locators whose Value contains
	 * TERMIN, in upper case, are excluded, so only the others must all share one warehouse.
	 */
	private String validateProductionLocatorsSameWarehouse(MProduction prod) {

        String trxName = prod.get_TrxName();

        String sql =
            "SELECT COUNT(DISTINCT loc.M_Warehouse_ID) " +
            "FROM M_ProductionLine pl " +
            "INNER JOIN M_Locator loc " +
            "    ON loc.M_Locator_ID = pl.M_Locator_ID " +
            "WHERE pl.M_Production_ID = ? " +
            "  AND pl.IsActive = 'Y' " +
            "  AND loc.IsActive = 'Y' " +
            "  AND UPPER(COALESCE(loc.Value, '')) NOT LIKE '%TERMIN%' ";

        int warehouseCount =
            DB.getSQLValueEx(
                trxName,
                sql,
                prod.getM_Production_ID()
            );

        if (warehouseCount > 1) {
            return "No se puede completar la producción. "
                + "Todas las ubicaciones deben pertenecer a la misma bodega, "
                + "excepto las ubicaciones que contengan la palabra 'Termin'.";
        }

        return null;
    }
	
	/**
	 * Validador de cantidades de consumo de producción (MovementQty) usando estructura LDM (PP_Product_BOM).
	 *
	 * Objetivo:
	 * Evitar que se complete un comprobante de producción cuyo consumo (MovementQty) sea inferior al mínimo permitido
	 * según la estructura del producto configurada en el LDM (PP_Product_BOM/PP_Product_BOMLine).
	 *
	 * Definiciones:
	 * - El mínimo es un PORCENTAJE de tolerancia tomado desde el SysConfig (ej: 5 => 5%).
	 * - El consumo es el MovementQty (normalmente viene NEGATIVO), se compara usando ABS().
	 * - La validación se omite completamente si:
	 *      * La producción no amerita stock (MustBeStocked),
	 *      * El tipo de documento no contiene "Produccion",
	 *      * El SysConfig está vacío/no existe o el valor es inválido,
	 *      * No hay producto terminado, o el componente no tiene línea en el LDM.
	 *
	 * Regla:
	 * - Solo aplica a materiales con categoría que contenga "Limitar-Produccion".
	 *
	 * Ejemplo: BOM define 0.01 kg por 1 unidad terminada.
	 * Si produces 2 unidades terminadas -> 0.02 esperado.
	 * Con tolerancia 5% -> mínimo permitido 0.019.
	 *
	 * @param production Documento de producción (M_Production)
	 * @throws AdempiereException Si detecta consumo menor al mínimo permitido.
	 */
	public String ProductionMovementQtyValidator(MProduction production) {

	    // ------------------------------------------------------------
	    // Validación base
	    // ------------------------------------------------------------
		if (production == null || production.getM_Production_ID() <= 0)
		    return null;

		// Validar solo si la producción amerita stock (campo custom)
		if (!production.get_ValueAsBoolean("MustBeStocked"))
		    return null;

		// Validar solo documentos cuyo tipo contenga "Produccion"
		if (!isProductionDocument(production))
		    return null;

		return validateMovementQty(production);
	}
	
	/**
	 * Only active document types whose name contains PRODUCCION, with or without the accent, count
	 * as production documents. An inactive or missing type yields false.
	 */
	private boolean isProductionDocument(MProduction production) {
		
		int cDocTypeId = production.get_ValueAsInt("C_DocType_ID");
		
		if (cDocTypeId <= 0)
		    return false;
		
		String sql =
		    "SELECT CASE "
		  + "         WHEN UPPER(COALESCE(Name, '')) LIKE '%PRODUCCION%' "
		  + "           OR UPPER(COALESCE(Name, '')) LIKE '%PRODUCCIÓN%' "
		  + "         THEN 'Y' "
		  + "         ELSE 'N' "
		  + "       END "
		  + "FROM C_DocType "
		  + "WHERE C_DocType_ID=? "
		  + "  AND IsActive='Y'";
		
		String result = DB.getSQLValueString(
		    production.get_TrxName(),
		    sql,
		    cDocTypeId
		);
		
		return "Y".equalsIgnoreCase(result);
		
	}

	/**
	 * Compares each consumed component against the BOM quantity scaled by the produced quantity.
	 * It stays silent whenever the configured tolerance, the end product or the BOM line cannot be
	 * determined.
	 */
	private String validateMovementQty(MProduction production) {

	    Properties ctx = production.getCtx();
	    String trxName = production.get_TrxName();

	    int productionId = production.getM_Production_ID();
	    int AD_Client_ID = Env.getAD_Client_ID(ctx);

	    // ------------------------------------------------------------
	    // Leer tolerancia desde SysConfig
	    // ------------------------------------------------------------
	    String cfg = MSysConfig.getValue(SYSCONFIG_TOL_PCT, "", AD_Client_ID);

	    // Silencioso si no hay config
	    if (cfg == null || cfg.trim().isEmpty())
	        return null;

	    BigDecimal tolPct;

	    try {
	        tolPct = new BigDecimal(cfg.trim());
	    } catch (Exception ex) {
	        // Silencioso: si la config está mala, simplemente no valida
	        return null;
	    }

	    // Si el usuario mete algo raro/negativo, silencioso
	    if (tolPct.signum() < 0)
	        return null;

	    // ------------------------------------------------------------
	    // Obtener producto terminado producido desde líneas (IsEndProduct='Y')
	    // ------------------------------------------------------------
	    ProducedInfo produced = getProducedInfoFromLines(productionId, trxName);

	    // Silencioso si no hay producto terminado
	    if (produced == null || produced.producedProductId <= 0)
	        return null;

	    BigDecimal productionQty = produced.productionQty;

	    // With no produced quantity or a zero quantity, 1 is used, so the expected amount equals
	    // the BOM quantity for a single unit.
	    if (productionQty == null || productionQty.signum() == 0)
	        productionQty = BigDecimal.ONE;

	    productionQty = productionQty.abs();

	    // ------------------------------------------------------------
	    // Obtener todos los consumos (MovementQty negativo), excepto el producido
	    // ------------------------------------------------------------
	    String sql =
	        "SELECT M_Product_ID, ABS(SUM(MovementQty)) AS QtyConsumed "
	            + "FROM M_ProductionLine "
	            + "WHERE M_Production_ID=? "
	            + "  AND IsEndProduct='N' "           // solo consumos
	            + "GROUP BY M_Product_ID";

	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {

	        pstmt = DB.prepareStatement(sql, trxName);
	        pstmt.setInt(1, productionId);
	        rs = pstmt.executeQuery();

	        // Each consumed product is checked independently. The first one below its minimum
	        // throws, and the rest are not checked.
	        while (rs.next()) {

	            int componentProductId = rs.getInt("M_Product_ID");
	            BigDecimal qtyConsumed = rs.getBigDecimal("QtyConsumed");

	            if (componentProductId <= 0 || qtyConsumed == null)
	                continue;

	            // ------------------------------------------------------------
	            // Validación automática por categoría:
	            // Solo aplicar validación si la categoría es "Limitar-Produccion"
	            // ------------------------------------------------------------
	            if (!hasLimitarProduccionInCategory(componentProductId, trxName))
	                continue;

	            // ------------------------------------------------------------
	            // Obtener cantidad esperada desde LDM
	            // ------------------------------------------------------------
	            BomExpected expected =
	                getExpectedQtyFromBOM(
	                    produced.producedProductId,
	                    componentProductId,
	                    productionQty,
	                    trxName
	                );

	            // Si no hay estructura válida, no se puede validar (silencioso)
	            if (expected == null || expected.expectedQty == null)
	                continue;

	            BigDecimal expectedQty = expected.expectedQty.abs();

	            // mínimo permitido = esperado * (1 - tolerancia%)
	            BigDecimal factor = BigDecimal.ONE.subtract(
	                tolPct.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP)
	            );

	            // Clamping at zero keeps a tolerance above 100% from producing a negative minimum.
	            if (factor.signum() < 0)
	                factor = Env.ZERO;

	            BigDecimal minAllowed = expectedQty.multiply(factor);

	            // ------------------------------------------------------------
	            // Validación de cantidad mínima
	            // ------------------------------------------------------------
	            if (qtyConsumed.compareTo(minAllowed) < 0) {
	                MProduct product = MProduct.get(ctx, componentProductId);

	                String productName =
	                    product != null
	                        ? product.getName()
	                        : String.valueOf(componentProductId);

	                // Unlike the other validations, this one throws instead of returning a
	                // message. ProductionMovementQtyValidator only ever returns null.
	                throw new AdempiereException(
	                    "La cantidad consumida del producto '"
	                        + productName
	                        + "' no puede ser inferior al mínimo permitido según la receta (LDM). "
	                        + "Cantidad consumida: "
	                        + qtyConsumed.stripTrailingZeros().toPlainString()
	                        + ", cantidad esperada: "
	                        + expectedQty.stripTrailingZeros().toPlainString()
	                        + ", mínimo permitido: "
	                        + minAllowed.stripTrailingZeros().toPlainString()
	                        + " ("
	                        + tolPct.stripTrailingZeros().toPlainString()
	                        + "% de tolerancia)."
	                );
	            }
	        }

	    } catch (Exception e) {

	        // The AdempiereException with the message for the user is rethrown unchanged. Any
	        // other error is wrapped, so this validation never fails silently once the rows are
	        // being read.
	        if (e instanceof AdempiereException)
	            throw (AdempiereException) e;

	        throw new AdempiereException(
	            "Error validando cantidades de consumo de producción: " + e.getMessage(),
	            e
	        );

	    } finally {
	        DB.close(rs, pstmt);
	    }

	    return null;
	}
	
	// ===============================================================
	// MÉTODOS AUXILIARES
	// ===============================================================

	/**
	 * Devuelve TRUE solo si la categoría del producto contiene "Limitar-Produccion"
	 * en su Description, ignorando mayúsculas/minúsculas.
	 */
	private boolean hasLimitarProduccionInCategory(int mProductId, String trxName) {

	    // ILIKE is PostgreSQL specific. A product without a category gets no row, the result is
	    // null, and the check is skipped.
	    String sql =
	        "SELECT CASE "
	      + "         WHEN COALESCE(pc.Description, '') ILIKE '%Limitar-Produccion%' THEN 'Y' "
	      + "         ELSE 'N' "
	      + "       END "
	      + "FROM M_Product p "
	      + "INNER JOIN M_Product_Category pc "
	      + "        ON pc.M_Product_Category_ID = p.M_Product_Category_ID "
	      + "WHERE p.M_Product_ID=?";

	    String result = DB.getSQLValueString(trxName, sql, mProductId);

	    return "Y".equalsIgnoreCase(result);
	}

	private static class ProducedInfo {
	    int producedProductId;
	    BigDecimal productionQty;
	}

	/**
	 * Returns the end product with the largest absolute total. If several products are marked
	 * IsEndProduct='Y', the rest are ignored. On a SQL error it returns null and the validation is
	 * skipped.
	 */
	private ProducedInfo getProducedInfoFromLines(int mProductionId, String trxName) {

	    // Evitar casos donde existen múltiples Y: toma el mayor abs(MovementQty)
	    String sql =
	        "SELECT pl.M_Product_ID, ABS(SUM(pl.MovementQty)) AS QtyProduced "
	      + "FROM M_ProductionLine pl "
	      + "WHERE pl.M_Production_ID=? "
	      + "  AND pl.IsEndProduct='Y' "
	      + "GROUP BY pl.M_Product_ID "
	      + "ORDER BY ABS(SUM(pl.MovementQty)) DESC";

	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {
	        pstmt = DB.prepareStatement(sql, trxName);
	        pstmt.setInt(1, mProductionId);
	        rs = pstmt.executeQuery();
	        if (!rs.next())
	            return null;

	        ProducedInfo out = new ProducedInfo();
	        out.producedProductId = rs.getInt("M_Product_ID");
	        out.productionQty = rs.getBigDecimal("QtyProduced");
	        return out;

	    } catch (Exception e) {
	        log.warning("Error obteniendo producto producido: " + e.getMessage());
	        return null;
	    } finally {
	        DB.close(rs, pstmt);
	    }
	}

	private static class BomExpected {
	    BigDecimal expectedQty;
	}

	/**
	 * Expected quantity is QtyBOM × productionQty, taken from the most recently updated active BOM
	 * of the produced product that includes this component. With no line, or a QtyBOM of zero, it
	 * returns null and the component is not validated.
	 */
	private BomExpected getExpectedQtyFromBOM(
	    int producedProductId,
	    int componentProductId,
	    BigDecimal productionQty,
	    String trxName) {

	    // ============================================================
	    // - BOM se identifica por PP_Product_BOM.M_Product_ID = producto padre (producido)
	    // - La línea pertenece a PP_Product_BOM por PP_Product_BOMLine.PP_Product_BOM_ID
	    // - Se selecciona la BOM más reciente (updated DESC) que tenga la línea del consumo.
	    // ============================================================

	    String sql =
	        "SELECT bl.QtyBOM "
	      + "FROM PP_Product_BOM b "
	      + "JOIN PP_Product_BOMLine bl "
	      + "  ON bl.PP_Product_BOM_ID = b.PP_Product_BOM_ID "
	      + "WHERE b.IsActive='Y' "
	      + "  AND bl.IsActive='Y' "
	      + "  AND b.M_Product_ID=? "      // producto padre (producido)
	      + "  AND bl.M_Product_ID=? "    // componente a consumir
	      + "ORDER BY b.Updated DESC";

	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {

	        pstmt = DB.prepareStatement(sql, trxName);
	        pstmt.setInt(1, producedProductId);
	        pstmt.setInt(2, componentProductId);

	        rs = pstmt.executeQuery();

	        // Si no existe línea en ninguna BOM activa con estos parámetros, NO validar
	        if (!rs.next())
	            return null;

	        BigDecimal qtyBomLine = rs.getBigDecimal(1);

	        // Si la cantidad base es 0 o null, NO validar
	        if (qtyBomLine == null || qtyBomLine.signum() == 0)
	            return null;

	        BomExpected out = new BomExpected();
	        out.expectedQty = qtyBomLine.multiply(productionQty);

	        return out;

	    } catch (Exception ex) {

	        log.warning("Error obteniendo cantidad esperada BOM: " + ex.getMessage());

	        // Silencioso (no tumbar el flujo)
	        return null;

	    } finally {
	        DB.close(rs, pstmt);
	    }
	}
	
	
	
	
	/**
	 * Valida que la fecha de movimiento de la producción esté entre hace X días y hoy.
	 * El valor de X se obtiene desde SysConfig: 
	 *  Key: PROD_COMPLETE_MAX_DAYS
	 *  Value: días hacia atrás (por defecto 7)
	 */
	private String dateNotValid(MProduction prod) {

	    int maxDays = MSysConfig.getIntValue(
	        "PROD_COMPLETE_MAX_DAYS",
	        7,
	        prod.getAD_Client_ID(),
	        prod.getAD_Org_ID()
	    );

	    LocalDateTime ahora = LocalDateTime.now();
	    LocalDateTime limiteInferior = ahora.toLocalDate().minusDays(maxDays).atStartOfDay();

	    Timestamp tsHoy   = Timestamp.valueOf(ahora);
	    Timestamp tsDesde = Timestamp.valueOf(limiteInferior);

	    // The window runs from the start of the day maxDays back to now, to the millisecond. A
	    // future MovementDate, even later today, is also rejected.
	    if (prod.getMovementDate().compareTo(tsDesde) < 0 || prod.getMovementDate().compareTo(tsHoy) > 0) {
	        return "Solo se pueden completar Producciones de hace " + maxDays + " días hasta hoy.";
	    }

	    return null;
	}

	private String dateNotValidVoid(MProduction prod) {

		LocalDateTime ahora = LocalDateTime.now(); // fecha y hora actual

		LocalDateTime hace8dias = ahora.minusDays(8); // 8 dias para atras 

		
		Timestamp ts = Timestamp.valueOf(ahora);

		Timestamp tsHace8dias = Timestamp.valueOf(hace8dias);

		
		// compareTo on Timestamp returns -1, 0 or 1, so ">= 1" means strictly after the point
		// eight days back. The window therefore spans eight days back from now, although the
		// message speaks of seven days.
		if (prod.getMovementDate().compareTo(tsHace8dias) >= 1 && prod.getMovementDate().compareTo(ts) <= 0) {
			return null;
			
		}else {
			return "No se pueden anular Producciones completadas con más de 7 días.";
		}
			
	}
	
	/**
	 * Only the first end-product line is checked. The break stops the loop whether or not that
	 * line required an ASI.
	 */
	private Object validAttributeSetInProduction(MProduction prod) {
		MProductionLine[] productionLine = prod.getLines();

		// Solo se revisa la primera línea de producto final
		for (MProductionLine pl : productionLine) {

			if (pl.isEndProduct()) {
				if (pl.getM_Product().getM_AttributeSet_ID() > 0) {

					if (pl.getM_AttributeSetInstance_ID() <= 0) {
						return "Producto final con conjunto de atributo favor llenar datos.";
					}

				}

				break;
			}

		}

		return null;
	}

	/**
	 * Strips case, line breaks, spaces and pipes so that an ASI description already present in the
	 * order line is still found after reformatting.
	 */
	private String norm(String s) {
		if (s == null)
			return "";
		return s.toLowerCase().replace("\r", "").replace("\n", "").replace(" ", "").replace("|", "");
	}
	
	/**
	 * Copia la instancia de atributos del producto terminado de la producción a la línea de la orden de venta (C_OrderLine)
	 * relacionada con esta producción, siempre que el producto terminado tenga instancia de atributos asociada.
	 *
	 * Esta función busca el Producto Terminado de la producción (IsEndProduct = 'Y'),
	 * obtiene su M_AttributeSetInstance_ID, lo asigna a la línea de la orden de venta (`C_OrderLine`)
	 * y agrega la descripción de los atributos a la descripción de la línea si aún no la contiene.
	 *
	 * Caso de uso:
	 * - Se ejecuta antes de completar el documento de producción.
	 * - Asegura que el atributo del producto final se mantenga en la línea de venta original,
	 *   especialmente útil para trazabilidad por número de lote o series.
	 *
	 * Recomendación:
	 * - Asegúrate que la columna `C_OrderLine_ID` exista en `M_Production` para que funcione correctamente.
	 *
	 */
	
	public String copyAttributesToOrderLine(MProduction prod) {

		int ol_id = prod.getC_OrderLine_ID();

		if (ol_id <= 0)
			return null;

		// Buscar la IsEndProduct
		for (MProductionLine prodLine : prod.getLines_OrderedByIsEndProduct()) {

			if (prodLine.isEndProduct()) {

				int asiId = prodLine.getM_AttributeSetInstance_ID();
				if (asiId > 0) {

					// Obtener descripcion que arma el metodo
					String asiDesc = getAttributeDescription(asiId, prod.get_TrxName());
					if (asiDesc == null)
						asiDesc = "";

					asiDesc = asiDesc.trim();

					// Leer descripcion actual de la orderline
					String currentDesc = DB.getSQLValueString(prod.get_TrxName(),
							"SELECT COALESCE(Description,'') FROM C_OrderLine WHERE C_OrderLine_ID=?", ol_id);

					if (currentDesc == null)
						currentDesc = "";

					currentDesc = currentDesc.trim();

					// Si la descripcion ya tiene el asi evitar ponerla de nuevo
					if (!asiDesc.isEmpty() && norm(currentDesc).contains(norm(asiDesc))) {
						// Solo garantizar ASI en la línea de venta
						DB.executeUpdate("UPDATE C_OrderLine SET M_AttributeSetInstance_ID=? WHERE C_OrderLine_ID=?",
								new Object[] { asiId, ol_id }, true, prod.get_TrxName());
						return null;
					}

					// Construir nueva descripcion SOLO si no existe aun
					String newDesc;
					if (currentDesc.isEmpty())
						newDesc = asiDesc;
					else
						newDesc = currentDesc + "\n" + asiDesc;

					DB.executeUpdate(
							"UPDATE C_OrderLine SET M_AttributeSetInstance_ID=?, Description=? WHERE C_OrderLine_ID=?",
							new Object[] { asiId, newDesc, ol_id }, true, prod.get_TrxName());

					return null;
				}
			}

		}

		return null;
	}
	
	/**
	 * Completes the linked sales order after the production completes. An order already in CO is
	 * left untouched, and a failure is returned as a message, not thrown.
	 */
	private String processSalesOrderCompletion(MProduction production) {
	    int orderLineId = production.getC_OrderLine_ID();
	    if (orderLineId <= 0) {
	        return null; // No hay línea de orden asociada
	    }

	    MOrderLine orderLine = new MOrderLine(production.getCtx(), orderLineId, production.get_TrxName());
	    MOrder order = orderLine.getParent();

	    if ("CO".equals(order.getDocStatus())) {
	        return null; // Ya está completada
	    }

	    // Completar la orden de venta
	    boolean ok = order.processIt("CO");
	    String msg = order.getProcessMsg();

	    log.warning("Intentando completar orden ID=" + order.get_ID() + ", resultado: " + ok + ", mensaje: " + msg);

	    if (!ok) {
	        return "Error al completar la orden: " + msg;
	    }

	    // Marcar estado y procesado
	    order.setDocStatus("CO");
	    order.setProcessed(ok);
	    order.saveEx();

	    return null;
	}
	
	/**
	 * Builds "N°Serie:x | Lote:y | " followed by each attribute as "name:value|", ordered by the
	 * attribute set's sequence. It reads in the given transaction, so an ASI created in the same
	 * uncommitted transaction is visible.
	 */
	public String getAttributeDescription(int M_AttributeSetInstance_ID, String trxName)
	{
		MAttributeSetInstance masi = new MAttributeSetInstance(Env.getCtx(), M_AttributeSetInstance_ID, trxName);
		String sql = "select ma.name||':'||mai.value as attribute from m_attributeinstance mai "
				+ "join m_attribute ma on ma.m_attribute_id=mai.m_attribute_id "
				+ "join m_attributeuse mau on (mau.m_attribute_id=ma.m_attribute_id and mau.m_attributeset_id=?) "
				+ "where m_attributesetinstance_id=? order by mau.seqno";
		PreparedStatement ps=null;
		ResultSet rs=null;
		String serno=masi.getSerNo()==null?"":"N°Serie:".concat(masi.getSerNo().concat(" | "));
		String lot=masi.getLot()==null?"":"Lote:".concat(masi.getLot().concat(" | "));
		String desc=serno+lot;
		try
		{
			ps=DB.prepareStatement(sql, trxName);
			ps.setInt(1, masi.getM_AttributeSet_ID());
			ps.setInt(2, masi.getM_AttributeSetInstance_ID());
			rs=ps.executeQuery();
			while(rs.next())
			{
				desc=desc.concat(rs.getString("attribute").concat("|"));
			}
		}
		catch(Exception e)
		{
			log.warning("Error:"+e.getMessage());
		}
		finally
		{
			DB.close(rs, ps);
		}
		
		return desc;
	}
	
	/**
	 * Desvincula la producción de la línea de venta si fue anulada.
	 */
	public String unlinkVoidedProductionFromOrderLine(MProduction prod) {

		if (prod == null)
			return null;

		// Clearing C_OrderLine_ID through SQL after a void lets the order line be linked to a new
		// production.
		int cOrderLineId = prod.get_ValueAsInt("C_OrderLine_ID");

		// si no tiene relación con orden de venta, no hacer nada
		if (cOrderLineId > 0) {

			String sql =
				"UPDATE M_Production SET C_OrderLine_ID=NULL WHERE M_Production_ID=?";

			DB.executeUpdateEx(
				sql,
				new Object[] { prod.getM_Production_ID() },
				prod.get_TrxName()
			);
		}

		return null;
	}
	
	/**
	 * Before completing, checks that the historical stock at the MovementDate covers the quantity
	 * consumed per product, locator and ASI. It runs only when MustBeStocked is set.
	 */
	public String ValidProductionStock(MProduction prod, PO po) {

	    try {

	        String trxName = prod.get_TrxName();

	        if (!prod.get_ValueAsBoolean("MustBeStocked"))
	            return null;

	        // ------------------------------------------------
	        // Obtener líneas
	        // ------------------------------------------------
	        MProductionLine[] lines =
	            new Query(
	                prod.getCtx(),
	                MProductionLine.Table_Name,
	                "M_Production_ID=?",
	                trxName
	            )
	            .setParameters(prod.getM_Production_ID())
	            .setOrderBy("Line")
	            .list()
	            .toArray(new MProductionLine[0]);

	        // ------------------------------------------------
	        // Detectar si es desempaquetado
	        // (cuando existe línea con MovementQty < 0 y IsEndProduct = Y)
	        // ------------------------------------------------
	        boolean isUnpack = false;

	        for (MProductionLine l : lines) {
	            BigDecimal qty = l.getMovementQty();
	            if (qty != null
	                && qty.signum() < 0
	                && l.get_ValueAsBoolean("IsEndProduct")) {

	                isUnpack = true;
	                break;
	            }
	        }

	        // ------------------------------------------------
	        // Fecha de validación
	        // ------------------------------------------------
	        Timestamp movementDate = prod.getMovementDate();

	        if (movementDate == null) {
	            // With no MovementDate, stock is measured as of the current moment.
	            movementDate = new Timestamp(System.currentTimeMillis());
	        }

	        // key -> qty requerida
	        Map<String, BigDecimal> consumoPorClave = new LinkedHashMap<>();

	        // key -> una línea de referencia
	        Map<String, MProductionLine> lineaReferenciaPorClave = new LinkedHashMap<>();

	        // ------------------------------------------------
	        // Consolidar consumo por:
	        // Producto + Ubicación + ASI
	        // ------------------------------------------------
	        for (MProductionLine line : lines) {

	            if (line.getM_Product_ID() <= 0)
	                continue;

	            if (!line.getM_Product().isStocked())
	                continue;

	            BigDecimal movementQty = line.getMovementQty();

	            if (movementQty == null || movementQty.signum() >= 0)
	                continue;

	            boolean isEnd = line.get_ValueAsBoolean("IsEndProduct");

	            // Normal -> consumos
	            // Desempaquetado -> producto final
	            if (isUnpack && !isEnd)
	                continue;

	            if (!isUnpack && isEnd)
	                continue;

	            int M_Product_ID = line.getM_Product_ID();
	            int M_Locator_ID = line.getM_Locator_ID();
	            int M_ASI_ID = line.getM_AttributeSetInstance_ID();

	            if (M_Locator_ID <= 0)
	                continue;

	            BigDecimal needed = movementQty.abs();

	            // IMPORTANTE:
	            // esto evita sumar 5 ASI diferentes como si fuera 1 solo stock
	            String key =
	                M_Product_ID + "|" +
	                M_Locator_ID + "|" +
	                M_ASI_ID;

	            BigDecimal acumulado = consumoPorClave.get(key);

	            if (acumulado == null)
	                acumulado = Env.ZERO;

	            consumoPorClave.put(key, acumulado.add(needed));

	            // Only the first line for each key is kept as a reference. It is used to rebuild
	            // the product, locator and ASI for the message, and all lines sharing a key carry
	            // those same values.
	            if (!lineaReferenciaPorClave.containsKey(key)) {
	                lineaReferenciaPorClave.put(key, line);
	            }
	        }

	        // ------------------------------------------------
	        // Validación final por stock histórico
	        // ------------------------------------------------
	        for (Map.Entry<String, BigDecimal> entry : consumoPorClave.entrySet()) {

	            String key = entry.getKey();
	            BigDecimal neededTotal = entry.getValue();
	            MProductionLine lineRef = lineaReferenciaPorClave.get(key);

	            int M_Product_ID = lineRef.getM_Product_ID();
	            int M_Locator_ID = lineRef.getM_Locator_ID();
	            int M_ASI_ID = lineRef.getM_AttributeSetInstance_ID();

	            BigDecimal onHand =
	                getQtyOnHandHistoricalInLocator(
	                    M_Product_ID,
	                    M_ASI_ID,
	                    M_Locator_ID,
	                    movementDate,
	                    prod.getM_Production_ID(),
	                    trxName
	                );

	            if (onHand == null)
	                onHand = Env.ZERO;

	            if (onHand.compareTo(neededTotal) < 0) {

	                String prodValue = DB.getSQLValueString(
	                    trxName,
	                    "SELECT Value FROM M_Product WHERE M_Product_ID=?",
	                    M_Product_ID
	                );

	                String prodName = DB.getSQLValueString(
	                    trxName,
	                    "SELECT Name FROM M_Product WHERE M_Product_ID=?",
	                    M_Product_ID
	                );

	                String locatorName = DB.getSQLValueString(
	                    trxName,
	                    "SELECT Value FROM M_Locator WHERE M_Locator_ID=?",
	                    M_Locator_ID
	                );

	                String asiDesc = "";

	                if (M_ASI_ID > 0) {
	                    asiDesc = DB.getSQLValueString(
	                        trxName,
	                        "SELECT Description FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?",
	                        M_ASI_ID
	                    );
	                }

	                String rol = isUnpack ? "producto final" : "componente";

	                String msg =
	                    "No se puede completar la producción "
	                        + prod.getDocumentNo()
	                        + " porque el "
	                        + rol
	                        + " "
	                        + (Util.isEmpty(prodValue, true) ? "" : prodValue + " - ")
	                        + (Util.isEmpty(prodName, true) ? "ID:" + M_Product_ID : prodName)
	                        + " no tiene stock suficiente para la fecha "
	                        + movementDate
	                        + " en la ubicación "
	                        + (Util.isEmpty(locatorName, true) ? "ID:" + M_Locator_ID : locatorName)
	                        + ". Cantidad requerida: "
	                        + neededTotal
	                        + ", stock disponible a esa fecha: "
	                        + onHand
	                        + (M_ASI_ID > 0
	                            ? ". ASI/Lote: "
	                                + M_ASI_ID
	                                + (Util.isEmpty(asiDesc, true) ? "" : " (" + asiDesc + ")")
	                            : ". Sin ASI/Lote asociado")
	                        + ".";

	                throw new AdempiereUserError(msg);
	            }
	        }

	    } catch (AdempiereUserError e) {

	        return e.getMessage();

	    } catch (Exception ex) {

	        log.severe(
	            "Error validando stock : " + ex.getMessage()
	        );

	        return
	            "Error al validar stock : "
	            + ex.getMessage();
	    }

	    return null;
	}
	
	private BigDecimal getQtyOnHandHistoricalInLocator(
	    int M_Product_ID,
	    int M_ASI_ID,
	    int M_Locator_ID,
	    Timestamp movementDate,
	    int M_Production_ID,
	    String trxName) {

	    StringBuilder sql = new StringBuilder()
	        .append("SELECT COALESCE(SUM(t.MovementQty), 0) ")
	        .append("FROM M_Transaction t ")
	        .append("WHERE t.M_Product_ID = ? ")
	        .append("  AND t.M_Locator_ID = ? ")
	        .append("  AND t.MovementDate <= ? ");

	    // Placeholders are added in the same order as the clauses. Any new condition must be bound
	    // in the same position in the block that sets the parameters.
	    // Lines without an ASI count the locator's stock of every ASI.
	    if (M_ASI_ID > 0) {
	        sql.append(" AND t.M_AttributeSetInstance_ID = ? ");
	    }

	    // Excluir las transacciones de la propia producción
	    if (M_Production_ID > 0) {
	        sql.append(" AND NOT EXISTS (")
	           .append("     SELECT 1 ")
	           .append("     FROM M_ProductionLine pl ")
	           .append("     WHERE pl.M_ProductionLine_ID = t.M_ProductionLine_ID ")
	           .append("       AND pl.M_Production_ID = ? ")
	           .append(" ) ");
	    }

	    try (PreparedStatement ps =
	             DB.prepareStatement(sql.toString(), trxName)) {

	        int i = 1;

	        ps.setInt(i++, M_Product_ID);
	        ps.setInt(i++, M_Locator_ID);
	        ps.setTimestamp(i++, movementDate);

	        if (M_ASI_ID > 0) {
	            ps.setInt(i++, M_ASI_ID);
	        }

	        if (M_Production_ID > 0) {
	            ps.setInt(i++, M_Production_ID);
	        }

	        try (ResultSet rs = ps.executeQuery()) {

	            if (rs.next()) {

	                BigDecimal qty = rs.getBigDecimal(1);

	                return qty == null
	                    ? Env.ZERO
	                    : qty;
	            }
	        }

	    } catch (Exception e) {

	        // On a query error it logs and returns zero. The caller then treats this as having no
	        // stock and rejects the completion.
	        log.warning(
	            "getQtyOnHandHistoricalInLocator error: "
	                + e.getMessage()
	        );
	    }

	    return Env.ZERO;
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
