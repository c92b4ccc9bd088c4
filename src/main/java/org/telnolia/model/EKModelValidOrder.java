/*
 * Checks and adjusts sales and purchase orders when they are saved and when they are prepared or
 * completed. initialize registers one instance for both save events and document events on the
 * order table. modelChange runs the save-time rules and docValidate runs the prepare and complete
 * rules. Each rule is switched on by name through isValidationEnabled from the parent class, and
 * returns null or a message; the messages are joined, and any non-empty result vetoes the action.
 * Some rules also change the order, re-save it or save its lines, and createProductions runs a
 * production process for each eligible line inside the order's own transaction.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.Locale;
import java.util.logging.Level;

import org.telnolia.process.EKProcessCreateProductionOrder;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MIssue;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPInstance;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;
import org.compiere.util.TimeUtil;
import org.compiere.util.Trx;

/**
 * Validator for orders; the client ID captured at initialize is the only state kept between calls.
 */
public class EKModelValidOrder extends AbstractValidatingEKModel implements ModelValidator {

	/**
	 * Logger
	 */
	private static CLogger log = CLogger.getCLogger(EKModelValidOrder.class);
	/** Client */
	private int m_AD_Client_ID = -1;
	/**
	 * Process ID set both on the ProcessInfo and on the MPInstance row in runProductionProcess,
	 * while the process class itself is created directly there.
	 */
	private static final int PROCESS_CREATE_PRODUCTION_ID = 2000061;

	/**
	 * Constructor.
	 */
	public EKModelValidOrder() {

	}

	/**
	 * Initialize Validation
	 * 
	 * @param engine
	 *            validation engine
	 * @param client
	 *            client
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// client = null for global validator
		if (client != null) {
			// Stored so getAD_Client_ID reports this client; for a global registration it stays
			// -1.
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		// Tables to be monitored:
		engine.addDocValidate(MOrder.Table_Name, this);
		engine.addModelChange(MOrder.Table_Name, this);
	}	// initialize

	/**
	 * Model Change of a monitored Table.
	 * 
	 * @param po
	 *            persistent object
	 * @param type
	 *            TYPE_
	 * @return error message or null
	 * @throws Exception
	 *             if the recipient wishes the change to be not accept.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {

		// Each enabled rule appends its message here, and an empty string at the end means the
		// change is accepted.
		String error = ""; 

		// After-save phase, entered only on the save where IsSOTrx itself changed; the repair
		// below can save the order again.
		if ((type == TYPE_AFTER_CHANGE || type == TYPE_AFTER_NEW)) {
			if (po instanceof MOrder && po.is_ValueChanged("IsSOTrx")  ) {
				MOrder order = (MOrder) po;
				if (isValidationEnabled("fixInvalidIsSOTrx", po)) {
					if (fixInvalidIsSOTrx(order) != null) {error += fixInvalidIsSOTrx(order);}
				}
			}
		}

		// Before-save rules may change fields on the order in memory (dates, target doc type,
		// price list), and the save in progress then writes those changes.
		if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			if (po instanceof MOrder) {
				MOrder order = (MOrder) po;

				if (isValidationEnabled("DateValidator", po)) {
					if (DateValidator(order) != null)
						error += DateValidator(order);
				}

				if (isValidationEnabled("OrderReadyForApproval", po)) {
					if (OrderReadyForApproval(order) != null)
						error += OrderReadyForApproval(order);
				}

				if (isValidationEnabled("setSalesOrderIfForeignBP", po)) {
					// Runs only for new records, so the foreign-partner doc type and price list
					// are set once at creation and never overwrite later manual edits.
					if (type != TYPE_BEFORE_CHANGE) {
						if (setSalesOrderIfForeignBP(order) != null)
							error += setSalesOrderIfForeignBP(order);
					}
				}

				if (isValidationEnabled("validateSalesOrderPriceList", po)) {
					if (validateSalesOrderPriceList(order) != null)
						error += validateSalesOrderPriceList(order);
				}

				// createProductions can throw from runProductionProcess; the exception leaves
				// modelChange and aborts the whole save.
				if (isValidationEnabled("createProductions", po)) {
					if (createProductions(order) != null)
						error += createProductions(order);
				}
			}

		}

		// Returning null lets the engine accept the save; any text blocks it and is shown as the
		// error.
		return (error == "" ? null : error);

	}

	/**
	 * Blocks only a sales order whose price list loads and is not a sales list; purchase orders, a
	 * missing list ID or a list that does not load all pass.
	 */
	private String validateSalesOrderPriceList(MOrder order) {
		if (!order.isSOTrx()) {
			return null;
		}
		if (order.getM_PriceList_ID() <= 0) {
			return null;
		}
		MPriceList priceList = new MPriceList(order.getCtx(), order.getM_PriceList_ID(), order.get_TrxName());
		if (priceList.get_ID() <= 0) {
			return null;
		}
		if (!priceList.isSOPriceList()) {
			return "No se puede guardar una Nota de Venta con una Lista de Precios de Compra: " + priceList.getName();
		}
		return null;
	}
	/*
	 * Para socios de grupo extranjero, asigna tipo de documento y lista de precios en USD
	 */
	public String setSalesOrderIfForeignBP(MOrder order) {
		// Always returns null and works only by setting fields; a null order or one without a
		// partner is left untouched.
		if (order == null || order.getC_BPartner_ID() <= 0) {
			return null;
		}
		String trxName = order.get_TrxName();

		// Validar si el socio es de grupo que contiene "Extranjero"
		String bpGroupName = DB.getSQLValueString(trxName,
				"SELECT COALESCE(bpg.Name, '') "
						+ "FROM C_BPartner bp "
						+ "INNER JOIN C_BP_Group bpg ON bpg.C_BP_Group_ID = bp.C_BP_Group_ID "
						+ "WHERE bp.C_BPartner_ID = ?",
				order.getC_BPartner_ID());
		// Case-insensitive substring match on the partner's group name; a group with no name comes
		// back as an empty string from COALESCE and fails the test.
		if (bpGroupName == null || !bpGroupName.toUpperCase().contains("EXTRANJERO")) {
			return null;
		}

		boolean isSOTrx = order.isSOTrx();
		// Both filters follow the order's current IsSOTrx, so a purchase order for a foreign
		// partner gets a purchase document type, not a sales one.
		String docBaseType = isSOTrx ? "SOO" : "POO";
		String descriptionFilter = isSOTrx ? "%Sales Order%" : "%Purchase Order%";

		StringBuilder sqlDoc = new StringBuilder();
		sqlDoc.append("SELECT C_DocType_ID ");
		sqlDoc.append("FROM C_DocType ");
		sqlDoc.append("WHERE AD_Client_ID = ? ");
		sqlDoc.append("  AND AD_Org_ID IN (0, ?) ");
		sqlDoc.append("  AND IsActive = 'Y' ");
		sqlDoc.append("  AND IsSOTrx = ? ");
		sqlDoc.append("  AND DocBaseType = ? ");
		sqlDoc.append("  AND COALESCE(Description, '') ILIKE ? ");
		// Higher org IDs sort first, so a row for the order's own org beats an org 0 row; among
		// rows with the same org, the highest doc type ID wins. Example: for org 5, rows at org 5
		// and org 0 both match and org 5 is chosen.
		sqlDoc.append("ORDER BY AD_Org_ID DESC, C_DocType_ID DESC ");
		sqlDoc.append("LIMIT 1");

		int docTypeId = DB.getSQLValue(trxName, sqlDoc.toString(),
				order.getAD_Client_ID(), order.getAD_Org_ID(), (isSOTrx ? "Y" : "N"), docBaseType, descriptionFilter);

		// If no doc type matched, the result is not positive and the target doc type keeps its
		// value.
		if (docTypeId > 0) {
			order.setC_DocTypeTarget_ID(docTypeId);
		}

		// Same org-first ordering, limited to active USD lists whose IsSOPriceList matches the
		// order side.
		int priceListId = DB.getSQLValue(trxName,
				"SELECT pl.M_PriceList_ID "
						+ "FROM M_PriceList pl INNER JOIN C_Currency c ON c.C_Currency_ID = pl.C_Currency_ID "
						+ "WHERE pl.AD_Client_ID = ? "
						+ "  AND pl.AD_Org_ID IN (0, ?) "
						+ "  AND pl.IsActive = 'Y' "
						+ "  AND pl.IsSOPriceList = ? "
						+ "  AND c.ISO_Code = 'USD' "
						+ "ORDER BY pl.AD_Org_ID DESC, pl.M_PriceList_ID DESC LIMIT 1",
				order.getAD_Client_ID(), order.getAD_Org_ID(), (isSOTrx ? "Y" : "N"));
		if (priceListId > 0) {
			order.setM_PriceList_ID(priceListId);
		}
		return null;
	}

	/**
	 * Only acts when the target doc type's base type is SOO and the order is marked as a purchase
	 * or uses a purchase price list. It then logs the problem, records an MIssue and forces the
	 * order back to sales with the default sales price list.
	 */
	private String fixInvalidIsSOTrx(MOrder order) {

		String docBaseType = order.getC_DocTypeTarget().getDocBaseType();
		
		if (order.getC_DocTypeTarget().getDocBaseType().equals("SOO"))  {
			if (order.isSOTrx() == false || order.getM_PriceList().isSOPriceList()==false) {
				String error = "ERROR: Se intenta crear nota de venta como compra (Order:" + order.getDocumentNo() + ").";
				
				log.warning(error);
				
				MIssue issue = new MIssue(order.getCtx(),0,order.get_TrxName());
				// Summary
				issue.setIssueSummary(error);
				// system version 
				issue.setVersion("1");
				// system version
				issue.setReleaseNo("3.9.4");
				// component
				issue.setReleaseTag("ERROR_NV");	//	Varchar(20)
				// Is This Vanilla System ?
				issue.setIsVanillaSystem("N");
				// Comment (internal admin
				issue.setComments("ADMIN");
				// Status
				issue.setSystemStatus("P");
				// The issue is saved in the order's transaction, so it is rolled back together
				// with the order.
				issue.saveEx();
				// reset always to default priceList
				MPriceList defaultPriceList = MPriceList.getDefault(order.getCtx(), true);
				if (defaultPriceList == null) {
					// With no default sales list, the message is returned and the order is not
					// changed or saved.
					return error + " No existe lista de precios de venta por defecto.\n";
				}
				int priceListID = defaultPriceList.getM_PriceList_ID();
				order.setIsSOTrx(true);	
				order.setM_PriceList_ID(priceListID);
				// This nested save raises this validator's save events again for the corrected
				// order; with IsSOTrx now true and a sales list set, the repair branch is not
				// taken a second time.
				order.saveEx();
				
			}
		}
		return null;
	}

	/**
	 * Never blocks. For a sales order with IsReadyforApproval set, it stamps Dateprocessed if it
	 * is empty and raises DateOrdered and DatePromised so that neither is earlier than it.
	 * Example: Dateprocessed 10:00 and DateOrdered 09:00 make DateOrdered 10:00, while a
	 * DatePromised of 12:00 is kept.
	 */
	private String OrderReadyForApproval(MOrder order) {

		if (order == null) {
			return null;
		}

		if (!order.isSOTrx()) {
			return null;
		}

		final String COL_READY = "IsReadyforApproval";
		final String COL_DATEP = "Dateprocessed";

		// 1) Sin check: no hacer nada
		boolean ready = order.get_ValueAsBoolean(COL_READY);
		if (!ready)
			return null;

		// 2) Si Dateprocessed viene null -> asignar NOW
		Object datepObj = order.get_Value(COL_DATEP);
		if (datepObj == null) {
			order.set_ValueOfColumn(COL_DATEP, new Timestamp(System.currentTimeMillis()));
			// Read back so that dateProcessed holds the value actually stored in the column.
			datepObj = order.get_Value(COL_DATEP);
		}

		// Both dates are raised to the same floor, so a pair that already passed DateValidator
		// (ordered not after promised) still keeps that order afterwards.
		Timestamp dateProcessed = (Timestamp) datepObj;
		Timestamp dateOrdered = order.getDateOrdered();
		Timestamp datePromised = order.getDatePromised();

		// 3) Si Dateprocessed > DateOrdered -> DateOrdered = Dateprocessed
		if (dateProcessed != null && dateOrdered != null) {
			if (dateProcessed.after(dateOrdered)) {
				order.setDateOrdered(dateProcessed);
			}
		}

		// 4) Si Dateprocessed > DatePromised -> DatePromised = Dateprocessed
		if (dateProcessed != null && datePromised != null) {
			if (dateProcessed.after(datePromised)) {
				order.setDatePromised(dateProcessed);
			}
		}

		return null;
	}

	/**
	 * Rejects only a sales order whose promised date is strictly before its order date; equal
	 * dates or a missing date pass.
	 */
	private String DateValidator(MOrder order) {
		if (!order.isSOTrx()) {
			return null;
		}

		Timestamp dateOrdered = order.getDateOrdered();
		Timestamp datePromised = order.getDatePromised();

		if (datePromised != null && dateOrdered != null && datePromised.before(dateOrdered)) {
			log.log(Level.WARNING, "Fecha Prometida menor que Fecha de Orden");
			return "La Fecha Prometida no puede ser menor que la Fecha de la Orden.";
		}

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {

		String error = "";
		if (po instanceof MOrder) {

			MOrder order = (MOrder) po;
			// Loaded from C_DocType_ID, the document type already applied, and shared by the
			// checks; the ready-for-approval check below uses the target type instead.
			MDocType dt = new MDocType(po.getCtx(), order.getC_DocType_ID(), po.get_TrxName());

			// Complete-time rules run one after another and their messages add up, so the user
			// sees every failing rule at once.
			if (timing == TIMING_BEFORE_COMPLETE && order.isSOTrx()) {

				if (isValidationEnabled("wrongAffectsLines", po)) {
					if (wrongAffectsLines(order, dt) != null)
						error += wrongAffectsLines(order, dt);
				}

				if (isValidationEnabled("wrongExemptLines", po)) {
					if (wrongExemptLines(order, dt) != null)
						error += wrongExemptLines(order, dt);
				}
				if (isValidationEnabled("wrongWarehouseOrg", po)) {
					if (wrongWarehouseOrg(order, dt) != null)
						error += wrongWarehouseOrg(order, dt);
				}

				if (isValidationEnabled("productionNotComplete", po)) {
					if (productionNotComplete(order, dt) != null)
						error += productionNotComplete(order, dt);
				}

				if (isValidationEnabled("OrderProductionValidator", po)) {
					if (OrderProductionValidator(order, dt) != null)
						error += OrderProductionValidator(order, dt);
				}

				if (isValidationEnabled("stockNotAvailable", po)) {
					if (stockNotAvailable(order, dt) != null)
						error += stockNotAvailable(order, dt);
				}

				if (isValidationEnabled("DatePromisedValidator", po)) {
					if (DatePromisedValidator(order) != null)
						error += DatePromisedValidator(order);
				}

				if (isValidationEnabled("copyCostAmtToCurrentCostPrice", po)) {
					if (copyCostAmtToCurrentCostPrice(order) != null)
						error += copyCostAmtToCurrentCostPrice(order);
				}

			}

			// At prepare only the stock check runs; the other rules wait for complete.
			if (timing == TIMING_BEFORE_PREPARE && order.isSOTrx()) {
				if (isValidationEnabled("stockNotAvailableinIP", po)) {
					if (stockNotAvailableinIP(order, dt) != null)
						error += stockNotAvailableinIP(order, dt);
				}
			}

			// Asegurar que isReadyforApproval sea true antes de completar.
			if (timing == TIMING_BEFORE_COMPLETE && order.isSOTrx()) {
				if (isValidationEnabled("validateReadyForApproval", po)) {
					String validationError = validateReadyForApproval(order, timing);
					if (validationError != null) {
						error += validationError;
					}
				}
			}

		}

		// Null lets the document action go ahead; any collected text stops it.
		return error.isEmpty() ? null : error;
	}

	/**
	 * Returns an empty string instead of null, so the caller appends nothing. For each line with a
	 * positive CostAmt, it copies that amount into CurrentCostPrice and saves the line in the
	 * order's transaction.
	 */
	private String copyCostAmtToCurrentCostPrice(MOrder order) {
		if (order == null || !order.isSOTrx()) {
			return "";
		}
		for (MOrderLine line : order.getLines()) {
			BigDecimal costAmt = getBigDecimalValue(line, "CostAmt");
			if (costAmt.signum() <= 0) {
				continue;
			}

			BigDecimal currentCostPrice = getBigDecimalValue(line, "CurrentCostPrice");
			// compareTo ignores scale, so 5.0 against 5.00 counts as equal and the line is not
			// saved.
			if (currentCostPrice.compareTo(costAmt) != 0) {
				line.set_ValueOfColumn("CurrentCostPrice", costAmt);
				line.saveEx(order.get_TrxName());
			}
		}
		return "";
	}
	

	/**
	 * A null column reads as zero; any value that is not a BigDecimal is parsed from its text, so
	 * an Integer 3 becomes 3.
	 */
	private BigDecimal getBigDecimalValue(PO po, String columnName) {
		Object value = po.get_Value(columnName);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * Never blocks: at complete, if DatePromised is earlier than DateProcessed it is raised to
	 * DateProcessed and the order is saved; if either date is missing, nothing changes.
	 */
	private String DatePromisedValidator(MOrder order) {
		if (!order.isSOTrx()) {
			return null;
		}
		Timestamp datePromised = order.getDatePromised();
		Timestamp dateProcessed = (Timestamp) order.get_Value("DateProcessed");

		if (datePromised != null && dateProcessed != null) {
			if (datePromised.before(dateProcessed)) {
				order.setDatePromised(dateProcessed);
				order.saveEx();
			}
		} else {
			return null;
		}

		return null;

	}

	/**
	 * On a tax-exempt document type, the first line whose tax is not exempt is reported; later
	 * offending lines are not listed.
	 */
	public String wrongAffectsLines(MOrder order, MDocType dt) {
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (taxExempt) {
			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
				if (line.getC_Tax().isTaxExempt() == false) {
					return "L\u00ednea " + line.getLine() + " no puede ser afecta en documento exento. \n";
				}
			}
		}
		return null;

	}

	/**
	 * Mirror of the previous rule: on a taxable document type, the first line with an exempt tax
	 * is reported.
	 */
	public String wrongExemptLines(MOrder order, MDocType dt) {
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (!taxExempt) {
			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
				if (line.getC_Tax().isTaxExempt()) {
					return "L\u00ednea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
				}
			}
		}
		return null;
	}

	/**
	 * Declared as Object, but the caller appends it to a String, so the translated message text
	 * ends up in the error. The warehouse's org must equal the order's org exactly, so a warehouse
	 * at org 0 also conflicts with an order at any other org.
	 */
	private Object wrongWarehouseOrg(MOrder order, MDocType dt) {
		int whOrg = order.getM_Warehouse().getAD_Org_ID();
		int ordOrg = order.getAD_Org_ID();

		if (ordOrg != whOrg) {
			return Msg.getMsg(order.getCtx(), "WarehouseOrgConflict").concat("\n");
		}

		return null;
	}

	/**
	 * For each line, it looks up a production linked to that line that is not voided or reversed.
	 * Any such production whose status is not CO blocks completion, and the message names the
	 * first line found.
	 */
	private String productionNotComplete(MOrder order, MDocType dt) {
		MOrderLine[] lines = order.getLines();
		for (MOrderLine line : lines) {
			int productionId = DB.getSQLValue(order.get_TrxName(),
					"select coalesce(M_Production_ID,0) from M_Production where docstatus not in ('VO','RE') and C_OrderLine_ID="
							+ line.getC_OrderLine_ID());
			if (productionId > 0) {
				MProduction prod = new MProduction(order.getCtx(), productionId, order.get_TrxName());
				if (!prod.getDocStatus().equals("CO")) {
					return "Se debe completar produccion " + prod.getDocumentNo() + " asociada a la linea"
							+ line.getLine() + " producto " + line.getM_Product().getName() + ". \n";
				}
			}

		}
		return null;
	}

	/**
	 * Needed quantity is ordered minus delivered, and it is compared with warehouse stock (on hand
	 * minus reserved) plus this line's own reservation. Example: ordered 10, delivered 4, so 6 is
	 * pending; storage gives 3 and the line has reserved 2, so 5 is available and the line fails.
	 */
	private String stockNotAvailable(MOrder order, MDocType dt) {
		if (shouldSkipForSalesReturn(order, dt)) {
			return null;
		}
		// Reloads the lines from the database instead of using the cached array.
		MOrderLine[] lines = order.getLines(true, null);
		StringBuilder error = new StringBuilder();
		for (MOrderLine line : lines) {
			if (line.getM_Product_ID() <= 0) {
				continue;
			}
			MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
			
			// Only stocked, non-service products are checked
			if (prodCheck == null || !prodCheck.isStocked() || "S".equals(prodCheck.getProductType())) {
				continue;
			}
			
			BigDecimal qtyOrdered = line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO;
			BigDecimal qtyDelivered = line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO;
			BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);
			if (qtyPending.compareTo(Env.ZERO) <= 0) {
				continue;
			}
			int asiID = line.getM_AttributeSetInstance_ID();
			String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) "
					+ "FROM M_Storage s JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID "
					+ "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
			BigDecimal qtyOnHand;
			// With an attribute set instance only matching storage is counted; without one, stock
			// of every instance in the warehouse is summed.
			if (asiID > 0) {
				sql += "AND s.M_AttributeSetInstance_ID = ? ";
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql, line.getM_Product_ID(),
						order.getM_Warehouse_ID(), asiID);
			} else {
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql, line.getM_Product_ID(),
						order.getM_Warehouse_ID());
			}
			if (qtyOnHand == null) {
				qtyOnHand = Env.ZERO;
			}

			// Read already reserved for THIS line from this order
			BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
					"SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", line.getC_OrderLine_ID());
			if (myReserved == null) {
				myReserved = Env.ZERO;
			}
			// Storage's reserved quantity already includes this line's own reservation, so it is
			// added back to avoid counting the line against itself.
			BigDecimal availableForThisLine = qtyOnHand.add(myReserved);

			// Fail only when total storage availability (taking into account
			// this line's reserved) is not enough
			if (availableForThisLine.compareTo(qtyPending) < 0) {
				error.append("No hay stock suficiente para el producto ").append(prodCheck.getName());
				if (asiID > 0) {
					error.append(" (atributo ").append(asiID).append(")");
				}
				error.append(" en la l\u00ednea ").append(line.getLine()).append(" bodega ");
				error.append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName() : order.getM_Warehouse_ID());
				error.append(". Disponible: ").append(availableForThisLine)
						.append(", Requerido: ").append(qtyPending)
						.append("\n");
			}
			
		}
		return error.length() > 0 ? error.toString() : null;

	}

	/**
	 * Same availability calculation as stockNotAvailable, run at prepare instead of at complete.
	 */
	private String stockNotAvailableinIP(MOrder order, MDocType dt) {
		if (shouldSkipForSalesReturn(order, dt)) {
			return null;
		}
		MOrderLine[] lines = order.getLines(true, null);
		StringBuilder error = new StringBuilder();
		for (MOrderLine line : lines) {
			if (line.getM_Product_ID() <= 0) {
				continue;
			}
			MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
			// Only stocked, non-service products are checked
			if (prodCheck == null || !prodCheck.isStocked() || "S".equals(prodCheck.getProductType())) {
				continue;
			}
			BigDecimal qtyOrdered = line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO;
			BigDecimal qtyDelivered = line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO;
			BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);
			if (qtyPending.compareTo(Env.ZERO) <= 0) {
				continue;
			}
			int asiID = line.getM_AttributeSetInstance_ID();
			String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) "
					+ "FROM M_Storage s JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID "
					+ "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
			BigDecimal qtyOnHand;
			if (asiID > 0) {
				sql += "AND s.M_AttributeSetInstance_ID = ? ";
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql, line.getM_Product_ID(),
						order.getM_Warehouse_ID(), asiID);
			} else {
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql, line.getM_Product_ID(),
						order.getM_Warehouse_ID());
			}
			if (qtyOnHand == null) {
				qtyOnHand = Env.ZERO;
			}
			// Read already reserved for THIS line from this order
			BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
					"SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", line.getC_OrderLine_ID());
			if (myReserved == null) {
				myReserved = Env.ZERO;
			}
			BigDecimal availableForThisLine = qtyOnHand.add(myReserved);
			// Fail only when total storage availability (taking into account
			// this line's reserved) is not enough
			if (availableForThisLine.compareTo(qtyPending) < 0) {
				error.append("No hay stock suficiente para el producto ").append(prodCheck.getName());
				if (asiID > 0) {
					error.append(" (atributo ").append(asiID).append(")");
				}
				error.append(" en la l\u00ednea ").append(line.getLine()).append(" bodega ");
				error.append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName()
						: order.getM_Warehouse_ID());
				error.append(". Disponible: ").append(availableForThisLine)
						.append(", Requerido: ").append(qtyPending)
						.append("\n");
			}
		}
		return error.length() > 0 ? error.toString() : null;
	}

	/**
	 * Skips availability validation only for sales return (devolucion de venta).
	 */
	private boolean shouldSkipForSalesReturn(MOrder order, MDocType dt) {
		if (dt == null) {
			int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID() : order.getC_DocType_ID();
			if (docTypeId > 0) {
				dt = new MDocType(order.getCtx(), docTypeId, order.get_TrxName());
			}
		}
		if (dt == null || dt.getName() == null) {
			return false;
		}
		String name = normalize(dt.getName());
		return name.contains("devolucion") && name.contains("venta");
	}

	/**
	 * NFD splits accented letters into a base letter plus a combining mark, and the marks are
	 * removed. The text is then lower-cased with the root locale, trimmed, and runs of whitespace
	 * become one space.
	 */
	private String normalize(String s) {
		String n = Normalizer.normalize(s, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return n.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
	}

	/**
	 * Blocks only when every line has a BOM product and no line has a completed production; one
	 * completed production anywhere is enough. A line without a product counts as non-producible,
	 * so it lets the order pass. Returns (sub-type WR) are exempt.
	 */
	private String OrderProductionValidator(MOrder order, MDocType dt) {
		if (order == null || !order.isSOTrx()) {
			return null;
		}
		
		if (dt == null) {
			int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID() : order.getC_DocType_ID();
			if (docTypeId > 0) {
				dt = MDocType.get(order.getCtx(), docTypeId);
			}
		}
		if (dt != null && "WR".equals(dt.getDocSubTypeSO())) {
			return null; // devoluciones no exigen produccion
		}

		boolean hasProducible = false;
		boolean hasNonProducible = false;
		boolean hasCompletedProduction = false;

		for (MOrderLine line : order.getLines()) {
			MProduct product = line.getProduct();
			if (product != null && product.isBOM()) {
				hasProducible = true;
				// The query yields 1 when a completed production exists for the line; any other
				// result leaves the flag unchanged.
				int hasCO = DB.getSQLValue(order.get_TrxName(),
						"SELECT 1 FROM M_Production WHERE C_OrderLine_ID = ? AND DocStatus = 'CO' LIMIT 1",
						line.getC_OrderLine_ID());
				if (hasCO == 1) {
					hasCompletedProduction = true;
				}
			} else {
				hasNonProducible = true;
			}
		}

		if (!hasProducible) {
			return null; // sin productos producibles, no aplica
		}
		if (hasNonProducible) {
			return null; // mezcla fabricado/no fabricado, no aplica
		}
		if (hasCompletedProduction) {
			return null; // ya completado
		}

		return "No se puede completar la Nota de Venta porque los productos producibles no tienen producci\u00f3n en estado Completo.";
	}

	/**
	 * Validates that IsReadyforApproval is true before completing the order.
	 * Only applies to Sales Orders (SOO doctype), except returns.
	 * 
	 * @param order The MOrder being processed
	 * @param timing The event timing (only TIMING_BEFORE_COMPLETE is checked)
	 * @return Error message if validation fails, null otherwise
	 */
	private String validateReadyForApproval(MOrder order, int timing) {

		// Guards against calls from other timings, since the rule is only meant for completion.
		if (timing != TIMING_BEFORE_COMPLETE) {
			return null;
		}

		if (!order.isSOTrx()) {
			return null;
		}

		// Uses the target doc type, so only SOO targets that are not returns need the ready flag.
		MDocType docType = MDocType.get(order.getCtx(), order.getC_DocTypeTarget_ID());
		if (docType == null || !"SOO".equals(docType.getDocBaseType())) {
			return null;
		}

		// Exempt return sales orders only from validateReadyForApproval.
		if ("WR".equals(docType.getDocSubTypeSO())) {
			return null;
		}

		if (!order.get_ValueAsBoolean("IsReadyforApproval")) {
			return "No se puede preparar ni completar la nota de venta " 
			+ order.getDocumentNo() + " porque no tiene marcado el check \"Listo para aprobar\".";
		}
		

		return null;
	}

	/**
	 * Fires only on the save where IsReadyforApproval is set true on a sales order, and runs
	 * before that save inside the same transaction. Lines that are not eligible are skipped, and
	 * any process failure throws.
	 */
	private String createProductions(MOrder order) throws Exception {
		if (!order.isSOTrx() || !order.is_ValueChanged("IsReadyforApproval") || !order.get_ValueAsBoolean("IsReadyforApproval")) {
			return null;
		}

		// Found once and used for every line; it is 0 when the order has no warehouse.
		int locatorId = getDefaultLocatorId(order);
		int generated = 0;
		int skipped = 0;

		for (MOrderLine line : order.getLines()) {
			if (!isEligibleForProduction(line, order)) {
				skipped++;
				continue;
			}
			// Lanza excepción si el proceso falla
			String result = runProductionProcess(line, locatorId, order.get_TrxName());

			log.info("Línea " + line.getLine() + ": " + result);

			// Counted only for the log line: a run that succeeds with other summary text is
			// tallied as skipped.
			if (result != null && result.startsWith("Se genera Produccion")) {
			    generated++;
			} else {
			    skipped++;
			}
						
		}

		log.info("NV " + order.getDocumentNo() + ": producciones generadas=" + generated + ", líneas omitidas=" + skipped);
		return null;
		
		
	}

	/**
	 * Eligible means a BOM product that has an active product BOM for the order's org or org 0,
	 * valid now, and whose document number does not contain the literal 'desempaqu'.
	 */
	private boolean isEligibleForProduction(MOrderLine line, MOrder order) {
		if (line.getM_Product_ID() <= 0) {
			return false;
		}
		MProduct product = MProduct.get(order.getCtx(), line.getM_Product_ID());
		if (product == null || !product.isBOM()) {
			return false;
		}
		
		Timestamp today = new Timestamp(System.currentTimeMillis());
		int bomId = DB.getSQLValue(order.get_TrxName(),
				"SELECT pb.PP_Product_BOM_ID FROM PP_Product_BOM pb "
						+ "WHERE pb.IsActive='Y' "
						+ "  AND pb.M_Product_ID=? "
						+ "  AND (pb.AD_Org_ID=? OR pb.AD_Org_ID=0) "
						+ "  AND (pb.ValidFrom IS NULL OR pb.ValidFrom<=?) "
						+ "  AND (pb.ValidTo IS NULL OR pb.ValidTo>=?) "
						+ "  AND LOWER(pb.DocumentNo) NOT LIKE '%desempaqu%' "
						+ "ORDER BY CASE WHEN pb.AD_Org_ID=? THEN 0 ELSE 1 END, "
						+ "         pb.PP_Product_BOM_ID DESC LIMIT 1",
				line.getM_Product_ID(), order.getAD_Org_ID(), today, TimeUtil.getDay(today), order.getAD_Org_ID());
		return bomId > 0;
	}

	/**
	 * Prefers the warehouse's default locator, then the lowest locator ID among active locators of
	 * the order's org or org 0.
	 */
	private int getDefaultLocatorId(MOrder order) {
		if (order.getM_Warehouse_ID() <= 0) {
			return 0;
		}
		return DB.getSQLValue(order.get_TrxName(),
				"SELECT l.M_Locator_ID FROM M_Locator l "
						+ "WHERE l.IsActive='Y' "
						+ "  AND l.M_Warehouse_ID=? "
						+ "  AND (l.AD_Org_ID=? OR l.AD_Org_ID=0) "
						+ "ORDER BY CASE WHEN l.IsDefault='Y' THEN 0 ELSE 1 END, "
						+ "         l.M_Locator_ID LIMIT 1",
				order.getM_Warehouse_ID(), order.getAD_Org_ID());
	}

	/**
	 * Builds the ProcessInfo with the locator parameter and saves an MPInstance row in the given
	 * transaction, then runs the process class directly on the order line. A false result or an
	 * error flag throws IllegalStateException with the summary, or a fallback text naming the
	 * line, so the caller's save is aborted.
	 */
	private String runProductionProcess(MOrderLine line, int locatorId, String trxName) throws Exception {
		ProcessInfoParameter locatorParameter = new ProcessInfoParameter("M_Locator_ID", locatorId, null, null, null);
		ProcessInfo pi = new ProcessInfo("Generar producción desde Nota de Venta", PROCESS_CREATE_PRODUCTION_ID,
				MOrderLine.Table_ID, line.getC_OrderLine_ID());
		pi.setAD_Client_ID(line.getAD_Client_ID());
		pi.setAD_User_ID(Env.getAD_User_ID(line.getCtx()));
		pi.setParameter(new ProcessInfoParameter[] { locatorParameter });
		MPInstance instance = new MPInstance(line.getCtx(), 0, trxName);
		instance.setAD_Process_ID(PROCESS_CREATE_PRODUCTION_ID);
		instance.setRecord_ID(line.getC_OrderLine_ID());
		instance.saveEx();
		pi.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		// Looks up the existing transaction by name without creating one; with no transaction
		// name, the process runs without a transaction.
		Trx trx = trxName == null ? null : Trx.get(trxName, false);
		EKProcessCreateProductionOrder process = new EKProcessCreateProductionOrder();
		boolean ok = process.startProcess(line.getCtx(), pi, trx);
		if (!ok || pi.isError()) {
			String message = pi.getSummary();
			throw new IllegalStateException(message != null && !message.trim().isEmpty()
					? message
					: "No se pudo generar la producción de la línea " + line.getLine());
		}
		return pi.getSummary();
	}

	/**
	 * Get Client to be monitored
	 * 
	 * @return AD_Client_ID client
	 */
	@Override
	public int getAD_Client_ID() {
		// -1 unless initialize received a client.
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		// No login-time check; null lets the login proceed.
		return null;
	}
	
}
