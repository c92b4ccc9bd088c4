/*
 * Implements the vehicle consumption workflow on iDempiere. Recipes are stored as product BOMs
 * that have no parent product. Vehicles are listed with cost projections, one draft internal-use
 * inventory per vehicle is previewed and then generated, and those drafts can be edited, completed
 * and linked to sales order lines. Every public entry point starts with resetAccess and passes
 * identity, tableAccess and recordAccess checks, and its SQL embeds readable() subqueries so that
 * only rows the role may see come back. Writes run inside transaction() with FOR UPDATE locks and
 * an optimistic check on Updated. The generate call needs a token that preview stored in the
 * per-instance batches map.
 */
package org.telnolia.consumption;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.model.InventoryCostDistribution;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MColumn;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.DocumentEngine;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.model.MPPProductBOM;
import org.eevolution.manufacturing.model.MPPProductBOMLine;

/** Consumo de vehículos por recetas estándar de materiales. */
public final class VehicleConsumptionService {
	/**
	 * Used only by userMessage, to log exceptions whose text is replaced by a generic message.
	 */
	private static final CLogger LOG = CLogger.getCLogger(VehicleConsumptionService.class);
	/**
	 * identity looks up the active AD_Form with this class name; the role needs some access to
	 * that form to read and full access to write.
	 */
	private static final String FORM_CLASS = "org.telnolia.apps.form.consumption.WVehicleConsumption";
	/**
	 * Holds the recipe id on each generated inventory; preview and existingRecipeDocuments use it
	 * to find earlier documents for the same vehicle and recipe.
	 */
	private static final String RECIPE_COLUMN = "AJ_ConsumptionBOM_ID";
	/**
	 * Holds the key "token:vehicleId" on each generated inventory, so a retried generate finds and
	 * returns the existing document instead of creating a second one.
	 */
	private static final String REQUEST_COLUMN = "AJ_ConsumptionRequestKey";
	/**
	 * Upper bound for the vehicles in one preview and for the documents passed to complete.
	 */
	private static final int MAX_VEHICLES = 500;
	/**
	 * Largest page size accepted by validatePage and history; also the row LIMIT for searches and
	 * lookup lists.
	 */
	private static final int MAX_PAGE_SIZE = 30;

	/**
	 * Marks messages written for users: userMessage shows them after the documentMessage filter
	 * instead of swapping in the generic text. The private constructor means instances come only
	 * from error() or the subclass.
	 */
	public static class FunctionalError extends AdempiereException {
		private static final long serialVersionUID = 1L;

		private FunctionalError(String message) {
			super(message);
		}
	}

	/**
	 * Thrown only by validateUniqueRecipeProducts; it carries the repeated products so a caller
	 * can list them next to the message.
	 */
	public static final class RecipeDuplicatesError extends FunctionalError {
		private static final long serialVersionUID = 1L;
		private final List<Option> products;

		private RecipeDuplicatesError(List<Option> products) {
			super("La receta contiene productos repetidos. Corríjalos antes de generar consumos.");
			this.products = List.copyOf(products);
		}

		public List<Option> products() {
			return products;
		}
	}

	/**
	 * Returned by orderLinkContext; the caller sends updated back to linkOrderLine as the expected
	 * version.
	 */
	public record OrderLinkContext(Timestamp updated, int partnerId, String partnerName) {
	}
	public record Option(int id, String name) {
	}
	/**
	 * id is 0 for a line that is not saved yet. Recipe lines always carry asiId and locatorId 0
	 * because loadLines selects literal zeros for them.
	 */
	public record Line(int id, int productId, String productName, int uomId, String uomName, BigDecimal quantity, int asiId, int locatorId) {
	}
	public record Recipe(int id, String name, boolean active, Timestamp updated, List<Line> lines) {
	}
	public record RecipePage(List<Recipe> recipes, int total, int page) {
	}
	public record VehiclePage(List<Vehicle> vehicles, int total, int page) {
	}
	/**
	 * amount is zero when incomplete is true. estimated is true for DR, IP, IN and AP documents.
	 * headerEditable and orderLinkAvailable are computed in consumptionsByScope from role rights
	 * and document state.
	 */
	public record Consumption(int id, String documentNo, String status, int recipeId, String recipeName, BigDecimal amount, boolean estimated, boolean incomplete,
			Timestamp updated, boolean processing, Timestamp date, int projectId, String projectName, boolean headerEditable, boolean orderLinkAvailable) {
	}
	/**
	 * currentCost is null when no positive cost is known, and projectedCost is null whenever
	 * costIncomplete is true. projectCandidates lists only projects the caller can see.
	 */
	public record Vehicle(int id, String code, String name, String description, int projectId, String projectName,
			boolean projectAmbiguous, BigDecimal currentCost, BigDecimal pendingCost, BigDecimal projectedCost,
			boolean costIncomplete, List<Consumption> consumptions, List<Option> projectCandidates) {
	}
	public record HistoryPage(List<Vehicle> vehicles, int total, int completed, int drafts) {
	}
	/**
	 * validateHeader requires every id here to be positive and the date to be non-null.
	 */
	public record Header(Timestamp date, int orgId, int warehouseId, int locatorId, int docTypeId, int chargeId) {
	}
	/**
	 * projectId 0 means no project; a negative value is rejected by preview and validateVehicle.
	 */
	public record Selection(int vehicleId, int projectId) {
	}
	/**
	 * token is the key of the Batch that generate must later receive. repeat is true when any
	 * selected vehicle already has a non-voided document for this recipe.
	 */
	public record Preview(String token, List<String> details, boolean repeat, String recipeName, List<String> vehicleDetails,
			List<String> componentDetails) {
	}
	public record Result(int vehicleId, int inventoryId, String documentNo, boolean success, String message) {
	}
	public record Detail(Consumption consumption, int vehicleId, String vehicleName, List<Line> lines, boolean editable, Timestamp updated) {
	}
	public record LineCost(int lineId, BigDecimal unitCost, BigDecimal amount, boolean estimated, boolean incomplete) {
	}

	/**
	 * Snapshot taken by preview. userId and roleId bind it to the session that created it,
	 * recipeUpdated and lines detect recipe edits, and created limits its life to one hour. prefix
	 * stays null until the first generate call fixes it.
	 */
	private record Batch(int userId, int roleId, int recipeId, Timestamp recipeUpdated, Header header,
			List<Selection> selections, List<Line> lines, long created, String prefix) {
	}
	/**
	 * ambiguous means the user must choose a project. blocked means at least one invoice row
	 * behind the vehicle could not be read or pointed at an unreadable project.
	 */
	private record Project(int id, String name, boolean ambiguous, Set<Integer> candidates, boolean blocked) {
	}
	/**
	 * precision is the UOM's StdPrecision; validateLines uses it to reject quantities with too
	 * many decimals.
	 */
	private record Component(int uomId, String name, int precision, int attributeSetId) {
	}
	/**
	 * filter starts with FROM, so the same text serves the COUNT query and the page query. The
	 * order of args matches its placeholders.
	 */
	private record VehicleQuery(String filter, Object[] args, Map<Integer, Option> projects) {
	}

	@FunctionalInterface
	interface RowMapper<T> {
		T map(ResultSet rs) throws Exception;
	}

	private final Properties ctx;
	private final int clientId;
	/**
	 * Insertion-ordered, so the first key is the oldest batch, which is the one preview evicts. It
	 * is read and written only in the synchronized preview and generate methods.
	 */
	private final Map<String, Batch> batches = new LinkedHashMap<>();
	/**
	 * Last user and role pair that passed the AD_User_Roles check in identity; -1 forces the check
	 * to run again.
	 */
	private int checkedUser = -1;
	private int checkedRole = -1;

	public VehicleConsumptionService(Properties ctx) {
		this.ctx = ctx;
		// The client is captured once; identity later rejects the call if the context has since
		// moved to another client.
		this.clientId = Env.getAD_Client_ID(ctx);
	}

	public boolean canWriteRecipes() {
		// Probes the write rights a recipe editor needs and turns a denial into false, so the
		// caller can hide actions without handling exceptions.
		resetAccess();
		try {
			tableAccess("PP_Product_BOM", true, "Name", "IsActive");
			tableAccess("PP_Product_BOMLine", true, "M_Product_ID", "QtyBOM");
			return true;
		} catch (AdempiereException denied) {
			return false;
		}
	}

	public boolean canWriteConsumptions() {
		// Same probe as canWriteRecipes, for inventory headers and lines.
		resetAccess();
		try {
			tableAccess("M_Inventory", true, "M_Product_ID", "DocStatus");
			tableAccess("M_InventoryLine", true, "M_Product_ID", "QtyInternalUse");
			return true;
		} catch (AdempiereException denied) {
			return false;
		}
	}

	MRole identity(boolean write) {
		// Each call revalidates the session. The client must be unchanged and positive, and the
		// role must be active, belong to this client and have access to the form. Write calls also
		// need that form access to be TRUE: a read-only grant passes for reads and fails for
		// writes.
		MRole role = MRole.getDefault(ctx, false);
		int form = DB.getSQLValue(null, "SELECT AD_Form_ID FROM AD_Form WHERE Classname=? AND IsActive='Y'", FORM_CLASS);
		if (clientId <= 0 || clientId != Env.getAD_Client_ID(ctx) || role == null || !role.isActive()
				|| role.getAD_Client_ID() != clientId || form <= 0 || role.getFormAccess(form) == null
				|| (write && !Boolean.TRUE.equals(role.getFormAccess(form))))
			throw error("Su sesión o rol no permite acceder a Consumo de vehículos.");
		int userId = Env.getAD_User_ID(ctx), roleId = Env.getAD_Role_ID(ctx);
		// The membership query runs only when the user or role differs from the pair cached in
		// checkedUser and checkedRole; resetAccess at each public entry forces it once per call.
		if (checkedUser != userId || checkedRole != roleId) {
			// Exactly one active link between the active user and the active role is required; the
			// user may belong to this client or to client 0.
			if (DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User u JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID WHERE u.AD_User_ID=? AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) AND ur.AD_Role_ID=? AND ur.IsActive='Y'",
					userId, clientId, roleId) != 1)
				throw error("El usuario no tiene asignado el rol activo.");
			checkedUser = userId;
			checkedRole = roleId;
		}
		return role;
	}

	void resetAccess() {
		checkedUser = -1;
		checkedRole = -1;
	}

	void tableAccess(String table, boolean write, String... columns) {
		// Order of checks: session identity, then table access (the second argument of
		// isTableAccess is read-only, hence !write), then every listed column. A column id of zero
		// or less means the column is missing, which also denies access.
		MRole role = identity(write);
		int tableId = MTable.getTable_ID(table);
		if (!role.isTableAccess(tableId, !write))
			throw error("Su rol no permite acceder a " + table + ".");
		for (String column : columns) {
			int id = MColumn.getColumn_ID(table, column);
			if (id <= 0 || !role.isColumnAccess(tableId, id, !write))
				throw error("Su rol no permite acceder al campo " + column + " de " + table + ".");
		}
		// Only these tables also need a window: the role must reach an active window with an
		// active tab on the table, a tab that is not read-only for writes, and a purchase window
		// when the table is C_Invoice.
		if (!Set.of("M_Inventory", "M_Product", "PP_Product_BOM", "C_Invoice", "C_Project").contains(table))
			return;
		boolean allowed = false;
		for (int window : DB.getIDsEx(null, "SELECT DISTINCT w.AD_Window_ID FROM AD_Window w JOIN AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID WHERE w.IsActive='Y' AND t.IsActive='Y' AND t.AD_Table_ID=?"
				+ (write ? " AND t.IsReadOnly='N'" : "") + ("C_Invoice".equals(table) ? " AND w.IsSOTrx='N'" : ""), tableId)) {
			Boolean access = role.getWindowAccess(window);
			// A null window access means no grant. For reads any grant passes, and for writes the
			// grant must be TRUE.
			if (access != null && (!write || access)) {
				allowed = true;
				break;
			}
		}
		if (!allowed)
			throw error("Su rol no dispone de una ventana autorizada para " + table + ".");
	}

	/**
	 * Checks the order and order line tables, then requires at least one sales-side window for
	 * C_Order. It is separate from tableAccess because the list there does not contain C_Order.
	 */
	private void salesOrderAccess(boolean write, String... orderColumns) {
		tableAccess("C_Order", write, orderColumns);
		tableAccess("C_OrderLine", write, "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "M_Inventory_ID");
		MRole role = identity(write);
		int orderTable = MTable.getTable_ID("C_Order");
		for (int window : DB.getIDsEx(null,
				"SELECT DISTINCT w.AD_Window_ID FROM AD_Window w JOIN AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID WHERE w.IsActive='Y' AND t.IsActive='Y' AND t.AD_Table_ID=? AND w.IsSOTrx='Y'"
						+ (write ? " AND t.IsReadOnly='N'" : ""), orderTable)) {
			Boolean access = role.getWindowAccess(window);
			if (access != null && (!write || access))
				return;
		}
		throw error("Su rol no dispone de una ventana de ventas autorizada.");
	}

	String readable(String table) {
		// Builds a subquery of the table's key column, limited to clients 0 and current and
		// filtered by the role through addAccessSQL. Callers embed it as "X_ID IN (...)" and, when
		// they need an alias, rewrite the "Table." prefix, as orderLineOptions does with
		// "C_Order." becoming "o.".
		return identity(false).addAccessSQL("SELECT " + table + "." + table
				+ "_ID FROM " + table + " WHERE " + table + ".AD_Client_ID IN (0," + clientId + ")", table, true, false);
	}

	void recordAccess(PO po, boolean write, String... columns) {
		// A null record, for example one that getPO could not load, fails before any rights are
		// looked up.
		if (po == null)
			throw error("El registro ya no está disponible para su compañía o rol.");
		tableAccess(po.get_TableName(), write, columns);
		MRole role = identity(write);
		// The record must belong to this client and an organization the role may use. The
		// record-level check is skipped for unsaved records (id 0), which have no row to test yet.
		if (po.getAD_Client_ID() != clientId || !role.isOrgAccess(po.getAD_Org_ID(), write)
			|| (po.get_ID() > 0 && !role.isRecordAccess(po.get_Table_ID(), po.get_ID(), !write)))
			throw error("El registro no está disponible para su compañía, organización o rol.");
	}

	private void consumptionAccess(MInventory inventory, boolean write) {
		// A document counts as a vehicle consumption only when it lies in the organization
		// configured for the history view and the conditions of vehicleConsumptionCondition match
		// it in SQL, inside the record's own transaction.
		recordAccess(inventory, write, "IsStocktake", "AD_Org_ID");
		int allowedOrg = operationOrgId("history");
		if (inventory.get_ID() <= 0 || inventory.getAD_Org_ID() != allowedOrg
				|| DB.getSQLValue(inventory.get_TrxName(), "SELECT COUNT(*) FROM M_Inventory v WHERE v.M_Inventory_ID=? AND "
					+ vehicleConsumptionCondition(), inventory.get_ID()) != 1)
			throw error("Seleccione un consumo vinculado a un vehículo de la organización configurada.");
	}

	private String vehicleConsumptionCondition() {
		// Checks the columns the predicate reads before returning it. The predicate expects the
		// inventory alias v: not a stocktake, a vehicle set, at least one line with nonzero
		// internal-use quantity, and a readable internal-use document type of this client that is
		// not a sales transaction.
		tableAccess("M_Inventory", false, "M_Product_ID", "IsStocktake", "C_DocType_ID");
		tableAccess("M_InventoryLine", false, "M_Inventory_ID", "QtyInternalUse");
		tableAccess("C_DocType", false, "DocBaseType", "IsSOTrx");
		return "COALESCE(v.IsStocktake,'N')='N' AND COALESCE(v.M_Product_ID,0)>0 AND EXISTS (SELECT 1 FROM M_InventoryLine vc_line WHERE vc_line.M_Inventory_ID=v.M_Inventory_ID AND vc_line.AD_Client_ID=v.AD_Client_ID AND vc_line.QtyInternalUse<>0) AND EXISTS (SELECT 1 FROM C_DocType vc_type WHERE vc_type.C_DocType_ID=v.C_DocType_ID AND vc_type.AD_Client_ID=v.AD_Client_ID AND vc_type.DocBaseType='MMI' AND vc_type.IsSOTrx='N' AND vc_type.C_DocType_ID IN ("
			+ readable("C_DocType") + "))";
	}

	public List<Option> options(String kind, int parentId) {
		return options(kind, parentId, "", 0);
	}

	/**
	 * The "project" kind is mapped to openProject, so user-facing lists offer only projects whose
	 * status is neither closed nor finally closed.
	 */
	public List<Option> options(String kind, int parentId, String search, int selectedId) {
		resetAccess();
		return lookupOptions("project".equals(kind) ? "openProject" : kind, parentId, search, selectedId, MAX_PAGE_SIZE);
	}

	public OrderLinkContext orderLinkContext(int inventoryId) {
		resetAccess();
		// Reading without a transaction is enough here; linkOrderLine checks the same conditions
		// again under lock before writing.
		MInventory inventory = new MInventory(ctx, inventoryId, null);
		consumptionAccess(inventory, true);
		recordAccess(inventory, true, "C_OrderLine_ID", "C_BPartner_ID", "DocStatus", "Processing", "Updated");
		if (inventory.get_ValueAsInt("C_OrderLine_ID") > 0)
			throw error("El consumo ya está asociado a una línea de nota de venta.");
		// Only DR, CO and CL documents that are not being processed can be linked; the same rule
		// is checked again in orderLineOptions and linkOrderLine.
		if (!Set.of("DR", "CO", "CL").contains(inventory.getDocStatus()) || inventory.isProcessing())
			throw error("El estado del consumo no permite asociar una nota de venta.");
		int partnerId = inventory.get_ValueAsInt("C_BPartner_ID");
		String partnerName = "";
		if (partnerId > 0) {
			tableAccess("C_BPartner", false, "C_BPartner_ID", "Name");
			PO partner = MTable.get(ctx, "C_BPartner").getPO(partnerId, null);
			recordAccess(partner, false, "C_BPartner_ID", "Name");
			// The partner name is shown only when the loaded record is the requested one and
			// belongs to this client; otherwise it stays empty.
			if (partner.get_ID() == partnerId && partner.getAD_Client_ID() == clientId)
				partnerName = partner.get_ValueAsString("Name");
		}
		return new OrderLinkContext(inventory.getUpdated(), partnerId, partnerName == null ? "" : partnerName);
	}

	public List<Option> orderLineOptions(int inventoryId, String search) {
		// Lists candidate sales order lines for one consumption, after the same link preconditions
		// that linkOrderLine enforces and read access to orders, lines, products and partners.
		resetAccess();
		MInventory inventory = new MInventory(ctx, inventoryId, null);
		consumptionAccess(inventory, true);
		recordAccess(inventory, true, "AD_Org_ID", "C_BPartner_ID", "C_OrderLine_ID", "M_Product_ID", "DocStatus", "Processing");
		if (inventory.get_ValueAsInt("C_OrderLine_ID") > 0)
			throw error("El consumo ya está asociado a una línea de nota de venta.");
		if (!Set.of("DR", "CO", "CL").contains(inventory.getDocStatus()) || inventory.isProcessing())
			throw error("El estado del consumo no permite asociar una nota de venta.");
		salesOrderAccess(false, "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "IsSOTrx", "DocStatus",
				"Processing", "C_BPartner_ID", "DocumentNo", "IsActive");
		tableAccess("C_OrderLine", false, "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "Line", "M_Inventory_ID", "IsActive");
		tableAccess("M_Product", false, "M_Product_ID", "Value", "Name", "IsActive");
		tableAccess("C_BPartner", false, "C_BPartner_ID", "Value", "Name", "IsActive");
		// The search term is trimmed and cut to at most 120 characters before being wrapped in %
		// for ILIKE.
		String term = "%" + (search == null ? "" : search.trim().substring(0,
				Math.min((search == null ? "" : search.trim()).length(), 120))) + "%";
		// readable() yields SQL on the bare table name; the prefix is rewritten to the alias used
		// in the main query, and the inner FROM gets the same alias so the rewritten references
		// resolve.
		String orderReadable = readable("C_Order").replace("C_Order.", "o.")
				.replaceFirst("FROM C_Order\\b", "FROM C_Order o");
		String lineReadable = readable("C_OrderLine").replace("C_OrderLine.", "ol.")
				.replaceFirst("FROM C_OrderLine\\b", "FROM C_OrderLine ol");
		String productReadable = readable("M_Product").replace("M_Product.", "p.")
				.replaceFirst("FROM M_Product\\b", "FROM M_Product p");
		String partnerReadable = readable("C_BPartner").replace("C_BPartner.", "bp.")
				.replaceFirst("FROM C_BPartner\\b", "FROM C_BPartner bp");
		// Candidates must be active sales orders and lines in the consumption's organization, in
		// DR, CO or CL and not processing. The line must be unlinked on both sides (its
		// M_Inventory_ID and any inventory's C_OrderLine_ID). It must match the vehicle product
		// and, when the consumption has a partner, the order partner. Every table is filtered
		// through readable().
		String sql = "SELECT ol.C_OrderLine_ID, 'NV '||COALESCE(o.DocumentNo,'')||' · línea '||COALESCE(ol.Line::text,'')||' · '||COALESCE(p.Value||' · '||p.Name,'Producto')||CASE WHEN COALESCE(bp.Name,'')='' THEN '' ELSE ' · '||bp.Name END "
				+ "FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID AND o.AD_Client_ID=ol.AD_Client_ID "
				+ "LEFT JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID AND p.AD_Client_ID=ol.AD_Client_ID "
				+ "LEFT JOIN C_BPartner bp ON bp.C_BPartner_ID=o.C_BPartner_ID AND bp.AD_Client_ID=o.AD_Client_ID "
				+ "WHERE ol.AD_Client_ID=? AND ol.AD_Org_ID=? AND o.AD_Org_ID=ol.AD_Org_ID AND o.IsSOTrx='Y' "
				+ "AND o.IsActive='Y' AND ol.IsActive='Y' AND (p.M_Product_ID IS NULL OR p.IsActive='Y') "
				+ "AND (bp.C_BPartner_ID IS NULL OR bp.IsActive='Y') AND COALESCE(o.Processing,'N')='N' "
				+ "AND o.DocStatus IN ('DR','CO','CL') AND COALESCE(ol.M_Inventory_ID,0)=0 "
				+ "AND NOT EXISTS (SELECT 1 FROM M_Inventory vi WHERE vi.AD_Client_ID=ol.AD_Client_ID "
				+ "AND vi.C_OrderLine_ID=ol.C_OrderLine_ID) "
				+ "AND (COALESCE(?,0)=0 OR o.C_BPartner_ID=?) "
				+ "AND ol.M_Product_ID=? "
				+ "AND o.C_Order_ID IN (" + orderReadable + ") AND ol.C_OrderLine_ID IN (" + lineReadable + ") "
				+ "AND (p.M_Product_ID IS NULL OR p.M_Product_ID IN (" + productReadable + ")) "
				+ "AND (bp.C_BPartner_ID IS NULL OR bp.C_BPartner_ID IN (" + partnerReadable + ")) "
				+ "AND (?='' OR o.DocumentNo ILIKE ? OR ol.Line::text ILIKE ? OR p.Name ILIKE ? OR p.Value ILIKE ? "
				+ "OR bp.Name ILIKE ? OR bp.Value ILIKE ?) "
				+ "ORDER BY o.DocumentNo,ol.Line,ol.C_OrderLine_ID LIMIT " + MAX_PAGE_SIZE;
		// Parameter order follows the placeholders: client, organization, partner twice (the zero
		// test and the equality), vehicle product, then the term once for the empty test and six
		// times for the ILIKE columns.
		return query(sql, null, r -> new Option(r.getInt(1), r.getString(2)), clientId, inventory.getAD_Org_ID(),
				inventory.get_ValueAsInt("C_BPartner_ID"), inventory.get_ValueAsInt("C_BPartner_ID"),
				inventory.get_ValueAsInt("M_Product_ID"), term, term, term, term, term, term, term);
	}

	public void linkOrderLine(int inventoryId, Timestamp expected, int orderLineId) {
		resetAccess();
		// A null expected version or a line id of zero or less is rejected before a transaction is
		// opened.
		if (expected == null || orderLineId <= 0)
			throw error("La selección de nota de venta no es válida.");
		transaction("VehicleOrderLink", trx -> {
			linkOrderLine(inventoryId, expected, orderLineId, trx);
			return null;
		});
	}

	private void linkOrderLine(int inventoryId, Timestamp expected, int orderLineId, String trx) {
		// The inventory row is locked and reloaded inside the transaction, so checkVersion and the
		// link checks see the current row and no other writer can change it until commit.
		lock("M_Inventory", inventoryId, trx);
		MInventory inventory = new MInventory(ctx, inventoryId, trx);
		consumptionAccess(inventory, true);
		recordAccess(inventory, true, "C_OrderLine_ID", "C_BPartner_ID", "M_Product_ID", "DocStatus", "Processing", "Updated");
		checkVersion(inventory, expected);
		if (inventory.get_ValueAsInt("C_OrderLine_ID") > 0)
			throw error("El consumo ya está asociado a una línea de nota de venta.");
		if (!Set.of("DR", "CO", "CL").contains(inventory.getDocStatus()) || inventory.isProcessing())
			throw error("El estado del consumo no permite asociar una nota de venta.");
		salesOrderAccess(true, "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "IsSOTrx", "DocStatus",
				"Processing", "C_BPartner_ID", "DocumentNo", "IsActive");
		tableAccess("C_OrderLine", true, "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "Line", "M_Inventory_ID", "IsActive");
		tableAccess("M_Product", false, "M_Product_ID", "Value", "Name", "IsActive");
		tableAccess("C_BPartner", false, "C_BPartner_ID", "Value", "Name", "IsActive");
		// The order id is read from the line rather than taken from the caller, so the order lock
		// always matches the line being linked.
		int orderId = DB.getSQLValue(trx, "SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=? AND AD_Client_ID=?", orderLineId, clientId);
		if (orderId <= 0)
			throw error("La línea de nota de venta ya no está disponible.");
		// Locks are taken in a fixed order (inventory, then order, then line) before the records
		// are loaded.
		lock("C_Order", orderId, trx);
		lock("C_OrderLine", orderLineId, trx);
		PO order = MTable.get(ctx, "C_Order").getPO(orderId, trx);
		PO line = MTable.get(ctx, "C_OrderLine").getPO(orderLineId, trx);
		recordAccess(order, true, "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "IsSOTrx", "DocStatus", "Processing", "C_BPartner_ID", "IsActive");
		recordAccess(line, true, "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "M_Inventory_ID", "IsActive");
		// Order and line must belong to the client and to the consumption's organization, still
		// belong together, carry the vehicle product, and form an active sales order in DR, CO or
		// CL that is not processing.
		if (order.getAD_Client_ID() != clientId || line.getAD_Client_ID() != clientId
				|| order.getAD_Org_ID() != inventory.getAD_Org_ID() || line.getAD_Org_ID() != inventory.getAD_Org_ID()
				|| line.get_ValueAsInt("C_Order_ID") != orderId || line.get_ValueAsInt("M_Product_ID") != inventory.get_ValueAsInt("M_Product_ID")
				|| !"Y".equals(order.get_ValueAsString("IsSOTrx")) || !order.isActive() || !line.isActive()
				|| !Set.of("DR", "CO", "CL").contains(order.get_ValueAsString("DocStatus")) || order.get_ValueAsBoolean("Processing"))
			throw error("La nota de venta no está vigente para esta asociación.");
		int inventoryPartner = inventory.get_ValueAsInt("C_BPartner_ID");
		int orderPartner = order.get_ValueAsInt("C_BPartner_ID");
		// A consumption without a partner accepts any order partner; one with a partner needs the
		// same partner on the order.
		if (inventoryPartner > 0 && inventoryPartner != orderPartner)
			throw error("El socio de negocio de la nota no coincide con el consumo.");
		if (orderPartner > 0) {
			PO partner = MTable.get(ctx, "C_BPartner").getPO(orderPartner, trx);
			recordAccess(partner, false, "C_BPartner_ID", "Name", "Value", "IsActive");
			if (!partner.isActive())
				throw error("El socio de negocio de la nota está inactivo.");
		}
		int lineProduct = line.get_ValueAsInt("M_Product_ID");
		if (lineProduct > 0) {
			MProduct product = new MProduct(ctx, lineProduct, trx);
			recordAccess(product, false, "M_Product_ID", "Name", "Value", "IsActive");
			if (!product.isActive())
				throw error("El producto de la línea de nota de venta está inactivo.");
		}
		if (line.get_ValueAsInt("M_Inventory_ID") > 0)
			throw error("La línea de nota de venta ya está asociada a otro consumo.");
		// Both directions of the link are checked under FOR UPDATE, so a link written by another
		// transaction cannot slip in between this check and the updates.
		int inverse = DB.getSQLValue(trx, "SELECT M_Inventory_ID FROM M_Inventory WHERE AD_Client_ID=? AND C_OrderLine_ID=? LIMIT 1 FOR UPDATE", clientId, orderLineId);
		if (inverse > 0)
			throw error("La línea de nota de venta ya está asociada a otro consumo.");
		int reverse = DB.getSQLValue(trx, "SELECT C_OrderLine_ID FROM C_OrderLine WHERE AD_Client_ID=? AND M_Inventory_ID=? LIMIT 1 FOR UPDATE", clientId, inventoryId);
		if (reverse > 0)
			throw error("El consumo ya está asociado a otra línea de nota de venta.");
		int userId = Env.getAD_User_ID(ctx);
		// Each update is conditional on its link column still being empty and must change exactly
		// one row. A mismatch throws, and transaction() then rolls back both sides, so a
		// half-written link never commits.
		if (DB.executeUpdateEx("UPDATE C_OrderLine SET M_Inventory_ID=?,Updated=clock_timestamp(),UpdatedBy=? "
				+ "WHERE C_OrderLine_ID=? AND AD_Client_ID=? AND COALESCE(M_Inventory_ID,0)=0",
				new Object[] { inventoryId, userId, orderLineId, clientId }, trx) != 1)
			throw error("La línea de nota de venta cambió durante la asociación.");
		if (DB.executeUpdateEx("UPDATE M_Inventory SET C_OrderLine_ID=?,Updated=clock_timestamp(),UpdatedBy=? "
				+ "WHERE M_Inventory_ID=? AND AD_Client_ID=? AND COALESCE(C_OrderLine_ID,0)=0",
				new Object[] { orderLineId, userId, inventoryId, clientId }, trx) != 1)
			throw error("El consumo cambió durante la asociación.");
	}

	private int operationOrgId(String view) {
		// Uses the organization configured for the given view; a non-positive value falls back to
		// the session organization.
		int configured = new VehicleConsumptionDefaults(ctx).defaults(view).organizationId();
		return configured > 0 ? configured : Env.getAD_Org_ID(ctx);
	}

	private List<Option> lookupOptions(String kind, int parentId) {
		// Unlimited variant with no search term and no preferred row, used to build the lookup
		// maps in vehicleQuery and preview.
		return lookupOptions(kind, parentId, "", 0, 0);
	}
	private List<Option> lookupOptions(String kind, int parentId, String search, int selectedId, int limit) {
		// The switch picks the table, the label column and any extra filter for each kind; an
		// unknown kind is rejected, so no caller text ever reaches the SQL as a table name.
		// Negative parent ids for warehouse and locator are raised to 0.
		identity(false);
		String table, label = "Name", condition = "";
		switch (kind) {
			case "org" -> { table = "AD_Org"; condition = " AND AD_Org_ID>0"; }
			case "category" -> table = "M_Product_Category";
			case "project" -> table = "C_Project";
			case "openProject" -> { table = "C_Project"; condition = " AND " + openProjectCondition(); }
			case "warehouse" -> { table = "M_Warehouse"; condition = " AND AD_Org_ID=" + Math.max(0, parentId); }
			case "locator" -> { table = "M_Locator"; label = "Value"; condition = " AND M_Warehouse_ID=" + Math.max(0, parentId); }
			case "doctype" -> { table = "C_DocType"; condition = " AND DocBaseType='MMI' AND IsSOTrx='N'"; }
			case "charge" -> {
				table = "C_Charge";
				// When a default charge type is configured, the charge list is limited to that
				// type, matching the rule validateHeader applies later.
				int chargeTypeId = new VehicleConsumptionDefaults(ctx).defaults("generate").chargeTypeId();
				if (chargeTypeId > 0) {
					tableAccess(table, false, "C_ChargeType_ID");
					condition = " AND C_ChargeType_ID=" + chargeTypeId;
				}
			}
			case "uom" -> table = "C_UOM";
			default -> throw error("Lista no admitida.");
		}
		tableAccess(table, false, table + "_ID", label);
		if ("locator".equals(kind))
			tableAccess(table, false, "IsDefault", "Created");
			// Locators put the default first and then the newest; other kinds sort by label and
			// id. In every kind, the row equal to selectedId is moved to the top by the CASE
			// expression.
			String ordering = "locator".equals(kind) ? "IsDefault DESC,Created DESC,M_Locator_ID DESC" : label + "," + table + "_ID";
			String term = "%" + (search == null ? "" : search.trim()) + "%";
			// C_UOM also accepts client 0 rows, since units of measure may be shared system
			// records; other tables must belong to the current client.
			String sql = "SELECT " + table + "_ID," + label + " FROM " + table + " WHERE AD_Client_ID"
					+ ("C_UOM".equals(table) ? " IN (0,?)" : "=?")
					+ " AND IsActive='Y'" + condition + " AND " + table + "_ID IN (" + readable(table)
					+ ") AND (?='' OR " + label + " ILIKE ? OR " + table + "_ID=?) "
					+ "ORDER BY CASE WHEN " + table + "_ID=? THEN 0 ELSE 1 END," + ordering
					+ (limit > 0 ? " LIMIT " + limit : "");
			// Placeholders in order: client, the empty-term test, the ILIKE term, the id match and
			// the CASE that ranks the selected row first; selectedId fills both of the last two.
			return query(sql, null, r -> new Option(r.getInt(1), r.getString(2)),
					clientId, term, term, selectedId, selectedId);
	}

	private String openProjectCondition() {
		// The predicate refers to the unaliased name C_Project, so callers must use it in queries
		// where C_Project has no alias. A project without status counts as open.
		tableAccess("C_Project", false, "C_ProjectStatus_ID");
		tableAccess("C_ProjectStatus", false, "IsClosed", "IsFinalClose");
		return "(C_Project.C_ProjectStatus_ID IS NULL OR EXISTS (SELECT 1 FROM C_ProjectStatus ps "
				+ "WHERE ps.C_ProjectStatus_ID=C_Project.C_ProjectStatus_ID AND ps.AD_Client_ID IN (0," + clientId
				+ ") AND COALESCE(ps.IsClosed,'N')='N' AND COALESCE(ps.IsFinalClose,'N')='N' AND ps.C_ProjectStatus_ID IN ("
				+ readable("C_ProjectStatus") + ")))";
	}
	public List<Option> searchProducts(String search) {
		// The same predicate that productLookupValidation exposes filters the search; results are
		// items or services, matched on name or code and capped at MAX_PAGE_SIZE.
		String validation = productLookupValidation();
		String term = "%" + (search == null ? "" : search.trim()) + "%";
		return query("SELECT M_Product_ID,Value||' · '||Name FROM M_Product WHERE " + validation
				+ " AND (Name ILIKE ? OR Value ILIKE ?) ORDER BY Name,M_Product_ID LIMIT " + MAX_PAGE_SIZE,
				null,
				r -> new Option(r.getInt(1), r.getString(2)), term, term);
	}

	/** Predicado de compañía, autorización y tipo de producto para lookups de productos. */
	public String productLookupValidation() {
		// Returns a WHERE fragment on the unaliased M_Product for external lookups. The role
		// subquery is aliased vc_product, so its references do not bind to the outer M_Product
		// row.
		resetAccess();
		tableAccess("M_Product", false, "M_Product_ID", "Value", "Name", "C_UOM_ID", "ProductType");
		String allowed = readable("M_Product").replace("M_Product.", "vc_product.")
				.replaceFirst("FROM M_Product\\b", "FROM M_Product vc_product");
		return "M_Product.AD_Client_ID=" + clientId + " AND M_Product.IsActive='Y' "
				+ "AND M_Product.ProductType IN ('I','S') AND M_Product.M_Product_ID IN (" + allowed + ")";
	}

	/** Valida que el producto sea accesible para el rol. */
	public void requireProductAccess(int productId) {
		// recordAccess runs before the id test, so a record the role cannot use fails with the
		// access message; the id test then catches ids that did not load.
		resetAccess();
		MProduct product = new MProduct(ctx, productId, null);
		recordAccess(product, false, "M_Product_ID", "Name");
		if (productId <= 0 || product.get_ID() != productId)
			throw error("El producto no está disponible para su rol.");
	}

	/** Valida que el proyecto sea accesible para el rol. */
	public void requireProjectAccess(int projectId) {
		// Same pattern as requireProductAccess, applied to C_Project through the generic PO
		// loader.
		resetAccess();
		PO project = MTable.get(ctx, "C_Project").getPO(projectId, null);
		recordAccess(project, false, "C_Project_ID", "Name");
		if (projectId <= 0 || project.get_ID() != projectId)
			throw error("El proyecto no está disponible para su rol.");
	}

	public Line productLine(int productId) {
		resetAccess();
		// Builds an unsaved recipe line for the product with quantity 1 and the product's own UOM,
		// after the access and type checks in component.
		return component(productId);
	}

	private Line component(int productId) {
		MProduct p = new MProduct(ctx, productId, null);
		recordAccess(p, false, "Name", "C_UOM_ID", "ProductType");
		// Only active item (I) or service (S) products can be components; the same rule is applied
		// again in validateLines.
		if (p.get_ID() <= 0 || !p.isActive() || !("I".equals(p.getProductType()) || "S".equals(p.getProductType())))
			throw error("Seleccione un artículo o servicio activo.");
		tableAccess("C_UOM", false, "Name");
		// The UOM name is read through readable(), so a unit the role cannot see yields null and a
		// refusal instead of a blank name.
		String name = DB.getSQLValueString(null, "SELECT Name FROM C_UOM WHERE C_UOM_ID IN (" + readable("C_UOM")
				+ ") AND C_UOM_ID=?", p.getC_UOM_ID());
		if (name == null)
			throw error("La unidad del producto no está disponible para su rol.");
		return new Line(0, productId, p.getName(), p.getC_UOM_ID(), name, BigDecimal.ONE, 0, 0);
	}

	public List<Recipe> recipes(String search) {
		return recipes(search, 0, MAX_PAGE_SIZE).recipes();
	}

	public RecipePage recipes(String search, int page, int size) {
		// Page arguments are validated before any query runs, which keeps LIMIT and OFFSET within
		// int range.
		validatePage(page, size);
		resetAccess();
		tableAccess("PP_Product_BOM", false, "Name", "BOMType", "M_Product_ID", "IsActive", "Updated", "C_DocType_ID");
		// Recipes are BOMs of type U with no parent product, active, in organization 0 or the
		// configured recipe organization, and of the resolved recipe document type.
		int docTypeId = recipeDocTypeId(true);
		int recipeOrgId = recipeOrgId();
		String filter = "FROM PP_Product_BOM WHERE AD_Client_ID=? AND BOMType='U' AND M_Product_ID IS NULL AND IsActive='Y' "
				+ "AND AD_Org_ID IN (0,?) AND C_DocType_ID=? AND Name ILIKE ? "
				+ "AND PP_Product_BOM_ID IN (" + readable("PP_Product_BOM") + ")";
		String term = "%" + (search == null ? "" : search.trim()) + "%";
		int total = DB.getSQLValue(null, "SELECT COUNT(*) " + filter, clientId, recipeOrgId, docTypeId, term);
		// Clamps the requested page to the last page. For example, 45 rows, size 30 and page 5
		// give 5*30=150 ≥ 45, so (45-1)/30 = page 1.
		int actualPage = adjustedPage(page, size, total);
		List<Recipe> result = query("SELECT PP_Product_BOM_ID,Name,IsActive,Updated "
				+ filter + " ORDER BY IsActive DESC,Name,PP_Product_BOM_ID LIMIT " + size + " OFFSET "
				+ actualPage * size, null,
				r -> new Recipe(r.getInt(1), r.getString(2), "Y".equals(r.getString(3)), r.getTimestamp(4), List.of()),
				clientId, recipeOrgId, docTypeId, term);
		return new RecipePage(List.copyOf(result), total, actualPage);
	}

	public Recipe recipe(int id) {
		resetAccess();
		return readRecipe(id);
	}

	private Recipe readRecipe(int id) {
		MPPProductBOM bom = new MPPProductBOM(ctx, id, null);
		recordAccess(bom, false, "Name", "BOMType", "M_Product_ID", "Updated", "IsActive", "C_DocType_ID");
		// The same conditions as the recipe list are checked on one record. Anything that fails,
		// including an inactive recipe, is reported as missing.
		if (bom.get_ID() <= 0 || !bom.isActive() || !"U".equals(bom.getBOMType()) || bom.getM_Product_ID() > 0
				|| !recipeOrgAllowed(bom.getAD_Org_ID()) || bom.get_ValueAsInt("C_DocType_ID") != recipeDocTypeId(true))
			throw error("No existe la receta de consumo estándar.");
		return new Recipe(id, bom.getName(), bom.isActive(), bom.getUpdated(), loadLines(id, true, null));
	}

	private int recipeDocTypeId(boolean required) {
		// A configured document type must still be active, of base type MOP or MMP, not a sales
		// transaction and readable; otherwise an error is raised instead of silently choosing
		// another.
		int configured = new VehicleConsumptionDefaults(ctx).defaults("recipes").recipeDocTypeId();
		if (configured > 0) {
			tableAccess("C_DocType", false, "Name", "DocBaseType", "IsSOTrx", "IsActive", "AD_Org_ID", "IsDefault");
			int valid = DB.getSQLValue(null, "SELECT C_DocType_ID FROM C_DocType WHERE C_DocType_ID=? AND AD_Client_ID=? "
					+ "AND IsActive='Y' AND DocBaseType IN ('MOP','MMP') AND IsSOTrx='N' AND C_DocType_ID IN ("
					+ readable("C_DocType") + ")", configured, clientId);
			if (valid != configured)
				throw error("El tipo de documento de receta configurado no está disponible para su rol u organización.");
			return configured;
		}
		tableAccess("C_DocType", false, "Name", "DocBaseType", "IsSOTrx", "IsActive", "AD_Org_ID", "IsDefault");
		// Without configuration, it prefers a readable type whose name contains vehicul or
		// vehículo, then the default type, then the lowest id. With required false, 0 is returned
		// when none exists.
		int id = DB.getSQLValue(null, "SELECT C_DocType_ID FROM C_DocType WHERE AD_Client_ID=? AND IsActive='Y' "
				+ "AND DocBaseType IN ('MOP','MMP') AND IsSOTrx='N' AND C_DocType_ID IN (" + readable("C_DocType")
				+ ") ORDER BY CASE WHEN lower(Name) LIKE '%vehicul%' OR lower(Name) LIKE '%vehículo%' THEN 0 ELSE 1 END,"
				+ "IsDefault DESC,C_DocType_ID,Name LIMIT 1", clientId);
		if (id <= 0 && required)
			throw error("No existe un tipo de documento de lista de materiales autorizado para la organización actual.");
		return id;
	}

	private int recipeOrgId() {
		return new VehicleConsumptionDefaults(ctx).defaults("recipes").recipeOrgId();
	}

	private boolean recipeOrgAllowed(int orgId) {
		// Recipes in organization 0 are shared; any other organization must equal the configured
		// recipe organization.
		return orgId == 0 || orgId == recipeOrgId();
	}

	public int saveRecipe(int id, String name, Timestamp expected, List<Line> lines) {
		resetAccess();
		// The trimmed name is limited to 60 characters and is also written to Value, which must be
		// unique within the client.
		if (name == null || name.isBlank() || name.trim().length() > 60)
			throw error("Ingrese un nombre de hasta 60 caracteres.");
		return transaction("VehicleRecipe", trx -> {
			int docTypeId = recipeDocTypeId(true);
			MPPProductBOM bom = new MPPProductBOM(ctx, id, trx);
			// An existing recipe is locked, reloaded in the transaction and checked for type,
			// parent product, organization, document type, active state and version before any
			// field is changed.
			if (id > 0) {
				lock("PP_Product_BOM", id, trx);
				bom.load(trx);
				recordAccess(bom, false, "BOMType", "M_Product_ID", "IsActive", "C_DocType_ID", "Value");
				if (!"U".equals(bom.getBOMType()) || bom.getM_Product_ID() > 0 || !recipeOrgAllowed(bom.getAD_Org_ID())
						|| bom.get_ValueAsInt("C_DocType_ID") != docTypeId)
					throw error("La lista seleccionada no es una receta estándar sin producto padre.");
				if (!bom.isActive())
					throw error("La receta está inactiva y no se puede editar.");
				checkVersion(bom, expected);
			} else {
				// A new recipe takes the configured organization and a ValidFrom of the current
				// time; its lines later copy that ValidFrom.
				bom.setAD_Org_ID(recipeOrgId());
				bom.setBOMType("U");
				bom.setBOMUse("M");
				bom.setValidFrom(new Timestamp(System.currentTimeMillis()));
			}
			recordAccess(bom, true, "Name", "BOMType", "M_Product_ID", "IsActive", "Value", "ValidFrom", "BOMUse", "C_DocType_ID");
			// target 0 means no product is excluded. Repeated products are accepted here; preview
			// and generate reject them through validateUniqueRecipeProducts.
			validateLines(lines, 0, trx);
			bom.setName(name.trim());
			bom.setValue(name.trim());
			bom.set_ValueOfColumn("C_DocType_ID", docTypeId);
			// For a new recipe id is 0, so "PP_Product_BOM_ID<>0" compares against every recipe;
			// for an edit the recipe's own row is excluded.
			if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM PP_Product_BOM WHERE AD_Client_ID=? AND Value=? AND PP_Product_BOM_ID<>?",
					clientId, name.trim(), id) != 0)
				throw error("Ya existe una receta con ese código.");
			bom.saveEx();
			translateRecipe(bom, trx);
			replaceRecipeLines(bom, lines, trx);
			// Updated is bumped after the lines are replaced. A preview taken before the edit
			// holds the older timestamp, and generateOne then refuses that batch.
			touch("PP_Product_BOM", bom.get_ID(), trx);
			return bom.get_ID();
		});
	}

	/** Desactiva una receta sin borrarla. */
	public void deactivateRecipe(int id, Timestamp expected) {
		setRecipeActive(id, expected, false);
	}

	/** Activa o desactiva una receta mediante una transacción con control optimista. */
	public void setRecipeActive(int id, Timestamp expected, boolean active) {
		resetAccess();
		// Runs the lock, version check and recipe-type checks inside one transaction before the
		// active flag changes.
		transaction("VehicleRecipe", trx -> {
			lock("PP_Product_BOM", id, trx);
			MPPProductBOM bom = new MPPProductBOM(ctx, id, trx);
			// Write access is required only on the flag and document type; the type columns only
			// need read access.
			recordAccess(bom, true, "IsActive", "C_DocType_ID");
			recordAccess(bom, false, "BOMType", "M_Product_ID", "C_DocType_ID");
			checkVersion(bom, expected);
			if (!"U".equals(bom.getBOMType()) || bom.getM_Product_ID() > 0
					|| !recipeOrgAllowed(bom.getAD_Org_ID()) || bom.get_ValueAsInt("C_DocType_ID") != recipeDocTypeId(true))
				throw error("La lista no es una receta estándar sin producto padre.");
			bom.setIsActive(active);
			bom.saveEx();
			return null;
		});
	}

	private void replaceRecipeLines(MPPProductBOM bom, List<Line> lines, String trx) {
		// The existing lines are loaded inside the transaction. All of them must pass the write
		// check before any is deleted, so a denied line fails the call before any line is removed.
		List<MPPProductBOMLine> old = query("SELECT PP_Product_BOMLine_ID FROM PP_Product_BOMLine WHERE PP_Product_BOM_ID=?",
				trx, r -> new MPPProductBOMLine(ctx, r.getInt(1), trx), bom.get_ID());
		for (MPPProductBOMLine line : old)
			recordAccess(line, true, "M_Product_ID", "QtyBOM", "C_UOM_ID");
		for (MPPProductBOMLine line : old) line.deleteEx(true);
		// New lines are numbered 10, 20, 30 and so on, in the order of the request list.
		int number = 10;
		for (Line request : lines) {
			MPPProductBOMLine line = new MPPProductBOMLine(ctx, 0, trx);
			line.setAD_Org_ID(bom.getAD_Org_ID());
			line.setPP_Product_BOM_ID(bom.get_ID());
			recordAccess(line, true, "PP_Product_BOM_ID", "M_Product_ID", "QtyBOM", "C_UOM_ID");
			line.setLine(number);
			number += 10;
			line.setM_Product_ID(request.productId());
			line.setC_UOM_ID(request.uomId());
			line.setQtyBOM(request.quantity());
			line.setComponentType("CO");
			line.setIssueMethod("1");
			line.setValidFrom(bom.getValidFrom());
			line.setDescription("Componente de consumo estándar");
			line.saveEx();
			translateRecipeLine(line, trx);
		}
	}

	private void translateRecipe(MPPProductBOM bom, String trx) {
		// Upserts the es_CL translation row from the saved header; PostgreSQL's ON CONFLICT clause
		// needs a unique index on (PP_Product_BOM_ID, AD_Language) to match. The current user is
		// bound as both CreatedBy and UpdatedBy.
		DB.executeUpdateEx("INSERT INTO PP_Product_BOM_Trl (PP_Product_BOM_ID,AD_Language,AD_Client_ID,AD_Org_ID,"
			+ "Created,CreatedBy,Updated,UpdatedBy,IsActive,IsTranslated,Name,Description,Help) "
			+ "SELECT PP_Product_BOM_ID,'es_CL',AD_Client_ID,AD_Org_ID,now(),?,now(),?,'Y','Y',Name,Description,Help "
			+ "FROM PP_Product_BOM WHERE PP_Product_BOM_ID=? AND AD_Client_ID=? ON CONFLICT "
			+ "(PP_Product_BOM_ID,AD_Language) DO UPDATE SET Name=EXCLUDED.Name,Description=EXCLUDED.Description,"
			+ "Help=EXCLUDED.Help,IsTranslated='Y',Updated=now(),"
			+ "UpdatedBy=EXCLUDED.UpdatedBy",
			new Object[] { Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), bom.get_ID(), clientId }, trx);
	}

	private void translateRecipeLine(MPPProductBOMLine line, String trx) {
		// Same upsert as translateRecipe for one line, copying only Description and Help.
		DB.executeUpdateEx("INSERT INTO PP_Product_BOMLine_Trl (PP_Product_BOMLine_ID,AD_Language,AD_Client_ID,"
			+ "AD_Org_ID,Created,CreatedBy,Updated,UpdatedBy,IsActive,IsTranslated,Description,Help) "
			+ "SELECT PP_Product_BOMLine_ID,'es_CL',AD_Client_ID,AD_Org_ID,now(),?,now(),?,'Y','Y',Description,Help "
			+ "FROM PP_Product_BOMLine WHERE PP_Product_BOMLine_ID=? AND AD_Client_ID=? ON CONFLICT "
			+ "(PP_Product_BOMLine_ID,AD_Language) DO UPDATE SET Description=EXCLUDED.Description,"
			+ "Help=EXCLUDED.Help,IsTranslated='Y',Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy",
			new Object[] { Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), line.get_ID(), clientId }, trx);
	}

	private void validateLines(List<Line> lines, int target, String trx) {
		// A list of 1 to 300 lines is required; null and empty lists fail here. Product ids are
		// ints joined with commas, so the IN list holds only numbers.
		if (lines == null || lines.isEmpty() || lines.size() > 300)
			throw error("Ingrese entre 1 y 300 componentes.");
		tableAccess("M_Product", false, "Name", "ProductType", "C_UOM_ID", "M_AttributeSet_ID");
		tableAccess("C_UOM", false, "StdPrecision", "Name");
		String ids = lines.stream().map(l -> Integer.toString(l.productId())).distinct().collect(Collectors.joining(","));
		Map<Integer, Component> products = new HashMap<>();
		// A single query loads each distinct product with its base UOM and precision. Products
		// that are inactive, of the wrong type, of another client or not readable are simply
		// absent from the map and fail the loop below.
		query("SELECT p.M_Product_ID,p.C_UOM_ID,p.Name,u.StdPrecision,p.M_AttributeSet_ID FROM M_Product p "
				+ "JOIN C_UOM u ON u.C_UOM_ID=p.C_UOM_ID WHERE p.AD_Client_ID=? AND p.M_Product_ID IN ("
				+ ids + ") AND p.IsActive='Y' AND p.ProductType IN ('I','S') AND p.M_Product_ID IN ("
				+ readable("M_Product") + ") AND u.C_UOM_ID IN (" + readable("C_UOM") + ")", trx,
				r -> {
					products.put(r.getInt(1), new Component(r.getInt(2), r.getString(3), r.getInt(4), r.getInt(5)));
					return 0;
				}, clientId);
		Map<Integer, Integer> attributes = new HashMap<>();
		// Attribute set instances are looked up only when some line has one; the map records which
		// attribute set each instance belongs to.
		String asis = lines.stream().filter(l -> l.asiId() > 0).map(l -> Integer.toString(l.asiId())).distinct().collect(Collectors.joining(","));
		if (!asis.isEmpty()) {
			tableAccess("M_AttributeSetInstance", false, "M_AttributeSet_ID");
			query("SELECT M_AttributeSetInstance_ID,M_AttributeSet_ID FROM M_AttributeSetInstance WHERE AD_Client_ID=? AND M_AttributeSetInstance_ID IN ("
					+ asis + ") AND M_AttributeSetInstance_ID IN (" + readable("M_AttributeSetInstance") + ")",
					trx, r -> { attributes.put(r.getInt(1), r.getInt(2)); return 0; }, clientId);
		}
		for (Line line : lines) {
			Component product = products.get(line.productId());
			// Each line fails if its product is the target vehicle, if its quantity is null or not
			// positive, if its product was not loaded, or if its UOM differs from the product's
			// base UOM.
			if (line.productId() == target || line.quantity() == null || line.quantity().signum() <= 0
					|| product == null || line.uomId() != product.uomId())
				throw error("Revise producto, unidad y cantidad positiva de los componentes.");
			// Scale is measured after removing trailing zeros. With precision 2, 1.250 becomes
			// 1.25 (scale 2) and passes, while 1.255 has scale 3 and fails.
			if (line.quantity().stripTrailingZeros().scale() > product.precision())
				throw error("La cantidad supera la precisión de la unidad de " + product.name() + ".");
			// An instance passes only when the product has an attribute set and the instance
			// belongs to that set; -1 is the default for unknown instances, so they never match.
			if (line.asiId() > 0 && (product.attributeSetId() <= 0
					|| attributes.getOrDefault(line.asiId(), -1) != product.attributeSetId()))
				throw error("El atributo/lote no corresponde al componente seleccionado.");
		}
	}

	private static void validateUniqueRecipeProducts(List<Line> lines) {
		// Groups by product in first-seen order. Product 7 on two lines becomes Option(7, "<name>
		// · 2 líneas"), with the name taken from the first of those lines.
		Map<Integer, List<Line>> grouped = lines.stream()
			.collect(Collectors.groupingBy(Line::productId, LinkedHashMap::new, Collectors.toList()));
		List<Option> repeated = grouped.entrySet().stream().filter(e -> e.getValue().size() > 1)
			.map(e -> new Option(e.getKey(), e.getValue().get(0).productName() + " · "
				+ e.getValue().size() + " líneas"))
			.toList();
		if (!repeated.isEmpty())
			throw new RecipeDuplicatesError(repeated);
	}

	/**
	 * Reads either recipe lines (active ones, QtyBOM) or inventory lines (nonzero QtyInternalUse,
	 * with ASI and locator) through one parameterized query. The UOM falls back to the product's
	 * base unit when the line has none.
	 */
	private List<Line> loadLines(int id, boolean recipe, String trx) {
		String table = recipe ? "PP_Product_BOMLine" : "M_InventoryLine";
		String parent = recipe ? "PP_Product_BOM_ID" : "M_Inventory_ID";
		String quantity = recipe ? "QtyBOM" : "QtyInternalUse";
		tableAccess(table, false, "M_Product_ID", quantity, "C_UOM_ID");
		tableAccess("M_Product", false, "Name");
		tableAccess("C_UOM", false, "Name");
		// Column 9 says whether the line, its product and its UOM are all readable. Any unreadable
		// row aborts the whole load, so a partial component list is never returned.
		List<Line> result = query("SELECT l." + table + "_ID,l.M_Product_ID,COALESCE(l.C_UOM_ID,p.C_UOM_ID),l."
				+ quantity + (recipe ? ",0,0" : ",l.M_AttributeSetInstance_ID,l.M_Locator_ID") + ",p.Name,u.Name,("
				+ "l." + table + "_ID IN (" + readable(table) + ") AND p.M_Product_ID IN (" + readable("M_Product")
				+ ") AND u.C_UOM_ID IN (" + readable("C_UOM") + ")) FROM " + table
				+ " l JOIN M_Product p ON p.M_Product_ID=l.M_Product_ID AND p.AD_Client_ID=l.AD_Client_ID "
				+ "JOIN C_UOM u ON u.C_UOM_ID=COALESCE(l.C_UOM_ID,p.C_UOM_ID) "
				+ "WHERE l." + parent + "=? AND l.AD_Client_ID=?"
				+ (recipe ? " AND l.IsActive='Y'" : " AND l.QtyInternalUse<>0") + " ORDER BY l.Line,l." + table + "_ID",
				trx, r -> {
					if (!r.getBoolean(9))
						throw error("Su rol no permite consultar todos los componentes del consumo o receta.");
					return new Line(r.getInt(1), r.getInt(2), r.getString(7), r.getInt(3), r.getString(8),
							r.getBigDecimal(4), r.getInt(5), r.getInt(6));
				}, id, clientId);
		return result;
	}

	public List<Vehicle> vehicles(int categoryId, int projectId, String search) {
		return vehicles(categoryId, projectId, search, 0, MAX_PAGE_SIZE).vehicles();
	}

	/**
	 * Counts, clamps the page, loads a page of products, then fills in projects, documents and
	 * costs for just that page.
	 */
	public VehiclePage vehicles(int categoryId, int projectId, String search, int page, int size) {
		validatePage(page, size);
		resetAccess();
		VehicleQuery vehicleQuery = vehicleQuery(categoryId, projectId, search);
		int total = DB.getSQLValue(null, "SELECT COUNT(*) " + vehicleQuery.filter(), vehicleQuery.args());
		int actualPage = adjustedPage(page, size, total);
		// Rows start as placeholders with no cost and costIncomplete true; vehicleSummaries
		// replaces each one.
		List<Vehicle> base = query("SELECT p.M_Product_ID,p.Value,p.Name,p.Description " + vehicleQuery.filter()
				+ " ORDER BY p.Name,p.M_Product_ID LIMIT " + size + " OFFSET " + actualPage * size,
				null,
				r -> new Vehicle(r.getInt(1), r.getString(2), r.getString(3), r.getString(4), 0, "", false, null,
						BigDecimal.ZERO, null, true, List.of(), List.of()), vehicleQuery.args());
		if (base.isEmpty())
			return new VehiclePage(List.of(), total, actualPage);
		String ids = base.stream().map(v -> Integer.toString(v.id())).collect(Collectors.joining(","));
		Map<Integer, Project> assignments = projectsFor(ids);
		// Documents and summaries use the organization configured for the generate view.
		Map<Integer, List<Consumption>> documents = consumptions(ids, operationOrgId("generate"));
		return new VehiclePage(vehicleSummaries(base, documents, assignments, vehicleQuery.projects(),
				projectId, operationOrgId("generate")), total, actualPage);
	}

	private VehicleQuery vehicleQuery(int categoryId, int projectId, String search) {
		tableAccess("M_Product", false, "Value", "Name", "Description", "M_Product_Category_ID", "IsStocked");
		tableAccess("M_Inventory", false, "M_Product_ID", "DocumentNo", "DocStatus", "AJ_ConsumptionBOM_ID", "Updated", "Processing", "MovementDate");
		requirePurchases();
		// Built from all active, visible projects (not only open ones), to name assignments and
		// candidates. A project filter outside this set is refused.
		Map<Integer, Option> projects = lookupOptions("project", 0).stream()
				.collect(Collectors.toMap(Option::id, Function.identity()));
		if (projectId > 0 && !projects.containsKey(projectId))
			throw error("El proyecto seleccionado no está disponible para su rol.");
		// Vehicles are linked to purchases by convention: a completed or closed purchase invoice
		// whose DocumentNo equals the product's Value.
		String invoice = "SELECT i.C_Invoice_ID FROM C_Invoice i WHERE i.AD_Client_ID=p.AD_Client_ID "
				+ "AND i.DocumentNo=p.Value AND i.IsSOTrx='N' AND i.DocStatus IN ('CO','CL') AND i.C_Invoice_ID IN ("
				+ readable("C_Invoice") + ")";
		int generateOrg = operationOrgId("generate");
		// With a project filter, the invoice header must carry the project, or, when the header
		// has none, one of its readable lines. Without a category filter, a product is listed only
		// if it has such an invoice or any readable consumption.
		String filter = "FROM M_Product p WHERE p.AD_Client_ID=? AND p.AD_Org_ID IN (0,?) AND p.IsActive='Y' AND p.IsStocked='Y' "
				+ "AND p.ProductType='I' AND p.M_Product_ID IN (" + readable("M_Product") + ") "
				+ "AND (?=0 OR p.M_Product_Category_ID=?) "
				+ "AND (p.Value ILIKE ? OR p.Name ILIKE ? OR COALESCE(p.Description,'') ILIKE ?) "
				+ "AND (?=0 OR EXISTS (" + invoice + " AND (i.C_Project_ID=? OR (i.C_Project_ID IS NULL "
				+ "AND EXISTS (SELECT 1 FROM C_InvoiceLine pf WHERE pf.C_Invoice_ID=i.C_Invoice_ID AND pf.AD_Client_ID=i.AD_Client_ID "
				+ "AND pf.C_Project_ID=? AND pf.C_InvoiceLine_ID IN (" + readable("C_InvoiceLine") + ")))))) "
				+ "AND (?<>0 OR EXISTS (" + invoice + ") OR EXISTS (SELECT 1 FROM M_Inventory v "
				+ "WHERE v.AD_Client_ID=p.AD_Client_ID AND v.M_Product_ID=p.M_Product_ID AND v.M_Inventory_ID IN ("
				+ readable("M_Inventory") + ")))";
		String term = "%" + (search == null ? "" : search.trim()) + "%";
		// The args follow the placeholders: category twice, the term three times, the project
		// three times and the category again for the final test.
		return new VehicleQuery(filter, new Object[] { clientId, generateOrg, categoryId, categoryId, term, term, term,
				projectId, projectId, projectId, categoryId }, projects);
	}

	private List<Vehicle> vehicleSummaries(List<Vehicle> base, Map<Integer, List<Consumption>> documents,
			Map<Integer, Project> assignments, Map<Integer, Option> projects, int projectId, int orgId) {
		// Costs use the latest readable M_CostDetail row up to now. Only a positive
		// CurrentCostPrice counts, and the quantity is CumulatedQty plus Qty. When the role cannot
		// read cost details the maps stay empty and every vehicle is marked incomplete.
		String ids = base.stream().map(vehicle -> Integer.toString(vehicle.id())).distinct().collect(Collectors.joining(","));
		Map<Integer, BigDecimal> costs = new HashMap<>(), quantities = new HashMap<>();
			Map<Integer, Integer> categories = new HashMap<>();
			if (canCost())
				query("SELECT p.M_Product_ID,lastcost.CurrentCostPrice,lastcost.quantity,p.M_Product_Category_ID "
						+ "FROM M_Product p LEFT JOIN LATERAL ("
						+ "SELECT cd.CurrentCostPrice,COALESCE(cd.CumulatedQty,0)+COALESCE(cd.Qty,0) AS quantity "
						+ "FROM M_CostDetail cd WHERE cd.AD_Client_ID=p.AD_Client_ID AND cd.M_Product_ID=p.M_Product_ID "
						+ "AND cd.DateAcct<=CURRENT_TIMESTAMP AND cd.M_CostDetail_ID IN ("
						+ readable("M_CostDetail") + ") ORDER BY cd.DateAcct DESC,cd.SeqNo DESC LIMIT 1) lastcost "
						+ "ON true WHERE p.AD_Client_ID=? AND p.M_Product_ID IN ("
						+ ids + ")", null, r -> {
							BigDecimal cost = r.getBigDecimal(2);
							if (cost != null && cost.signum() > 0)
								costs.put(r.getInt(1), cost);
							quantities.put(r.getInt(1), r.getBigDecimal(3));
							categories.put(r.getInt(1), r.getInt(4));
							return 0;
						}, clientId);
				// Costing precision of the currency of the client's first accounting schema; it is
				// raised to 0 if the lookup yields a negative value.
				int precision = Math.max(0, DB.getSQLValue(null, "SELECT c.CostingPrecision FROM C_Currency c "
						+ "JOIN C_AcctSchema a ON a.C_Currency_ID=c.C_Currency_ID JOIN AD_ClientInfo ci "
						+ "ON ci.C_AcctSchema1_ID=a.C_AcctSchema_ID WHERE ci.AD_Client_ID=?", clientId));
				// The cost setup check runs once per product category, using the first vehicle met
				// in that category, and the answer is reused for the others.
				Map<Integer, Boolean> costingReadyByCategory = new HashMap<>();
				List<Vehicle> result = new ArrayList<>();
			for (Vehicle v : base) {
				// Vehicles without an invoice-based assignment get an ambiguous "Sin proyecto"
				// entry. An explicit project filter overrides the assignment but keeps its
				// candidates and blocked flag.
				Project project = assignments.getOrDefault(v.id(), new Project(0, "Sin proyecto", true, Set.of(), false));
				if (projectId > 0)
					project = new Project(projectId, projects.get(projectId).name(), false,
							project.candidates(), project.blocked());
				List<Consumption> docs = documents.getOrDefault(v.id(), List.of());
				BigDecimal pending = BigDecimal.ZERO;
				boolean missing = !costs.containsKey(v.id());
				// Only DR, IP, IN and AP documents add to pending, and any incomplete one of them
				// makes the projection incomplete.
				for (Consumption d : docs)
					if (pending(d.status())) {
						pending = pending.add(d.amount());
						missing |= d.incomplete();
					}
				BigDecimal current = costs.get(v.id()), quantity = quantities.get(v.id());
					// A pending amount cannot be spread without a nonzero stock quantity, and it
					// needs a category whose cost setup validates.
					if (pending.signum() != 0 && (quantity == null || quantity.signum() == 0))
						missing = true;
					if (pending.signum() != 0 && (!categories.containsKey(v.id())
							|| !costingReadyByCategory.computeIfAbsent(categories.get(v.id()),
							category -> costConfigurationValid(v.id(), orgId, null))))
						missing = true;
					// The projection adds the pending cost per unit on hand. Cost 1000, pending
					// 300 and quantity 2 at precision 0 give 1000 + 150 = 1150. Without pending
					// cost the projection equals the current cost.
					BigDecimal projected = missing ? null : pending.signum() == 0 ? current : current.add(pending
						.divide(quantity.abs(), precision, RoundingMode.HALF_UP));
				result.add(new Vehicle(v.id(), v.code(), v.name(), v.description(), project.id(), project.name(),
						project.ambiguous(), current, pending, projected, missing, List.copyOf(docs),
						project.candidates().stream().filter(projects::containsKey).sorted().map(projects::get).toList()));
			}
			return List.copyOf(result);
	}

	/** Historial paginado de consumos de vehículos de la organización configurada. */
	public HistoryPage history(int categoryId, int projectId, String search, String status,
			Timestamp from, Timestamp until, String sort, boolean ascending, int page, int size) {
		// Lists one row per consumption document, paged over documents rather than vehicles, for
		// the configured history organization.
		resetAccess();
		MRole role = identity(false);
		int orgId = operationOrgId("history");
		if (orgId <= 0 || !role.isOrgAccess(orgId, false))
			throw error("Seleccione una organización autorizada para consultar sus consumos.");
		// The size is checked here instead of in validatePage; both apply the same bounds.
		if (page < 0 || size < 1 || size > MAX_PAGE_SIZE)
			throw error("La página de consumos solicitada no es válida.");
		tableAccess("M_Inventory", false, "M_Product_ID", "DocumentNo", "Description", "DocStatus", "MovementDate", "C_Project_ID", "IsStocktake", "AD_Org_ID", "AJ_ConsumptionBOM_ID");
		tableAccess("M_Product", false, "Value", "Name", "Description", "M_Product_Category_ID");
		tableAccess("M_InventoryLine", false, "M_Inventory_ID", "M_Product_ID");
		tableAccess("C_Project", false, "Name");
			// Products and projects are left-joined through readable(), and "p.M_Product_ID IS NOT
			// NULL" later drops documents whose vehicle is not readable.
			String join = " FROM M_Inventory v LEFT JOIN M_Product p ON p.M_Product_ID=v.M_Product_ID "
					+ "AND p.AD_Client_ID=v.AD_Client_ID AND p.M_Product_ID IN (" + readable("M_Product") + ") "
					+ "LEFT JOIN C_Project cp ON cp.C_Project_ID=v.C_Project_ID "
					+ "AND cp.AD_Client_ID=v.AD_Client_ID AND cp.C_Project_ID IN (" + readable("C_Project") + ") ";
			StringBuilder where = new StringBuilder(" WHERE v.AD_Client_ID=? AND v.AD_Org_ID=? AND "
					+ vehicleConsumptionCondition() + " AND v.M_Inventory_ID IN (" + readable("M_Inventory") + ") "
					+ "AND p.M_Product_ID IS NOT NULL");
		List<Object> args = new ArrayList<>(List.of(clientId, orgId));
		if (categoryId > 0) { where.append(" AND p.M_Product_Category_ID=?"); args.add(categoryId); }
		if (projectId > 0) { where.append(" AND cp.C_Project_ID=?"); args.add(projectId); }
		String term = search == null ? "" : search.trim();
		if (!term.isEmpty()) {
			where.append(" AND (v.DocumentNo ILIKE ? OR v.Description ILIKE ? OR p.Value ILIKE ? OR p.Name ILIKE ? OR p.Description ILIKE ?)");
			for (int i = 0; i < 5; i++) args.add("%" + term + "%");
		}
		// Only the four known status filters are accepted; any other value fails instead of
		// silently listing everything.
		if ("pending".equals(status)) where.append(" AND v.DocStatus IN ('DR','IP','IN','AP')");
		else if ("completed".equals(status)) where.append(" AND v.DocStatus IN ('CO','CL')");
		else if ("voided".equals(status)) where.append(" AND v.DocStatus IN ('VO','RE')");
		else if (!"all".equals(status)) throw error("El filtro de estado no es válido.");
		if (from != null) { where.append(" AND v.MovementDate>=?"); args.add(from); }
		if (until != null) { where.append(" AND v.MovementDate<?"); args.add(until); }
		// One scan returns the total, the CO/CL count and the DR count, all under the same
		// filters, for the page header.
		int[] counts = query("SELECT COUNT(*),COUNT(*) FILTER (WHERE v.DocStatus IN ('CO','CL')),"
				+ "COUNT(*) FILTER (WHERE v.DocStatus='DR')" + join + where, null,
				r -> new int[] { r.getInt(1), r.getInt(2), r.getInt(3) }, args.toArray()).get(0);
		// The sort key becomes SQL text, so only these fixed expressions are allowed;
		// v.M_Inventory_ID DESC breaks ties for a stable page order.
		String order = switch (sort) {
			case "date" -> "v.MovementDate";
			case "document" -> "v.DocumentNo";
			case "vehicle" -> "COALESCE(p.Value,'')||' · '||COALESCE(p.Name,'Sin vehículo')";
			case "project" -> "COALESCE(cp.Name,'Sin proyecto')";
			default -> throw error("El orden de consumos no es válido.");
		};
		// Clamps the page like adjustedPage: 45 documents, size 30 and page 4 give min(4, 44/30) =
		// 1.
		int actualPage = counts[0] == 0 ? 0 : Math.min(page, (counts[0] - 1) / size);
			Map<Integer, Vehicle> products = new LinkedHashMap<>();
			Map<Integer, Integer> documentProducts = new HashMap<>();
			// Each row records its document's vehicle; the first row seen for a vehicle creates
			// that vehicle's placeholder.
			List<Integer> documentIds = query("SELECT v.M_Inventory_ID,COALESCE(v.M_Product_ID,0),"
					+ "COALESCE(p.Value,''),COALESCE(p.Name,'Sin vehículo'),p.Description" + join
					+ where + " ORDER BY " + order + (ascending ? " ASC" : " DESC")
					+ " NULLS LAST,v.M_Inventory_ID DESC LIMIT " + size
					+ " OFFSET " + actualPage * size, null, r -> {
						int product = r.getInt(2);
						documentProducts.put(r.getInt(1), product);
						products.putIfAbsent(product, new Vehicle(product, r.getString(3), r.getString(4),
								r.getString(5),
								0, "Sin proyecto", false, null, BigDecimal.ZERO, null, true, List.of(), List.of()));
						return r.getInt(1);
					}, args.toArray());
			if (documentIds.isEmpty())
				return new HistoryPage(List.of(), counts[0], counts[1], counts[2]);
			String ids = documentIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			// The page's documents are loaded again with full amounts and flags, and vehicles are
			// summarized for costs. No assignments or projects are passed, so each summary's
			// project is the "Sin proyecto" default.
			Map<Integer, List<Consumption>> pageDocuments = consumptionsByScope(
					"v.M_Inventory_ID IN (" + ids + ")", orgId);
			List<Vehicle> base = products.values().stream().filter(vehicle -> vehicle.id() > 0).toList();
			Map<Integer, Vehicle> summaries = new HashMap<>();
			if (!base.isEmpty()) {
				String productIds = base.stream().map(v -> Integer.toString(v.id())).collect(Collectors.joining(","));
				for (Vehicle v : vehicleSummaries(base, consumptions(productIds, orgId), Map.of(), Map.of(), 0, orgId))
					summaries.put(v.id(), v);
			}
			List<Vehicle> result = new ArrayList<>();
			Map<Integer, Consumption> indexedDocuments = pageDocuments.values().stream()
					.flatMap(Collection::stream).collect(Collectors.toMap(Consumption::id, Function.identity()));
			// Rows follow the order of documentIds. A document that consumptionsByScope did not
			// return is skipped, so a page can hold fewer rows than the page query found.
			for (int documentId : documentIds) {
				Consumption document = indexedDocuments.get(documentId);
				if (document == null)
					continue;
				Vehicle p = products.get(documentProducts.get(documentId));
				Vehicle v = summaries.getOrDefault(p.id(), p);
				result.add(new Vehicle(v.id(), v.code(), v.name(), v.description(), v.projectId(),
						v.projectName(), false, v.currentCost(), v.pendingCost(), v.projectedCost(),
						v.costIncomplete(), List.of(document), List.of()));
			}
			return new HistoryPage(List.copyOf(result), counts[0], counts[1], counts[2]);
	}

	private void requirePurchases() {
		// Read access to purchase invoices and their lines, which the invoice-based vehicle and
		// project matching needs.
		tableAccess("C_Invoice", false, "DocumentNo", "C_Project_ID", "IsSOTrx", "DocStatus");
		tableAccess("C_InvoiceLine", false, "C_Invoice_ID", "C_Project_ID");
	}

	private Map<Integer, Project> projectsFor(String ids) {
		tableAccess("C_Project", false, "Name", "IsActive");
		Map<Integer, Set<Integer>> found = new HashMap<>();
		Set<Integer> unresolved = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
		Map<Integer, String> names = new HashMap<>();
		// The candidate project is the invoice header's project or, only when the header has none,
		// a line's project; lines are joined only for headers without a project.
		String candidate = "COALESCE(i.C_Project_ID,il.C_Project_ID,0)";
		query("SELECT p.M_Product_ID,"
				+ candidate
				+ ",pr.Name,(i.C_Project_ID IS NOT NULL OR il.C_InvoiceLine_ID IS NULL OR il.C_InvoiceLine_ID IN ("
				+ readable("C_InvoiceLine") + ")),(pr.C_Project_ID IS NOT NULL AND pr.C_Project_ID IN ("
				+ readable("C_Project") + ")) FROM M_Product p "
				+ "JOIN C_Invoice i ON i.AD_Client_ID=p.AD_Client_ID AND i.DocumentNo=p.Value "
				+ "LEFT JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID AND il.AD_Client_ID=i.AD_Client_ID "
				+ "AND i.C_Project_ID IS NULL LEFT JOIN C_Project pr ON pr.C_Project_ID="
				+ candidate + " AND pr.AD_Client_ID=p.AD_Client_ID AND pr.IsActive='Y' "
				+ "WHERE p.AD_Client_ID=? AND p.M_Product_ID IN (" + ids + ") AND i.IsSOTrx='N' "
				+ "AND i.DocStatus IN ('CO','CL') AND i.C_Invoice_ID IN (" + readable("C_Invoice") + ")", null,
				r -> {
					// Column 4 is false when a line is unreadable, and column 5 is false when the
					// project is missing, inactive or unreadable. Either case blocks the vehicle.
					// Rows with a usable project are collected, and all other rows mark the
					// vehicle unresolved.
					int productId = r.getInt(1), project = r.getInt(2);
					if (!r.getBoolean(4) || (project > 0 && !r.getBoolean(5))) blocked.add(productId);
					if (project > 0 && r.getBoolean(4) && r.getBoolean(5)) {
						found.computeIfAbsent(productId, k -> new LinkedHashSet<>()).add(project);
						names.put(project, r.getString(3));
					} else
						unresolved.add(productId);
					return 0;
				}, clientId);
		Map<Integer, Project> result = new HashMap<>();
		found.forEach((productId, set) -> {
			// A project is assigned only when exactly one project was found and no row was
			// unresolved or blocked. Lines for projects 5 and 8 give an ambiguous result with
			// candidates {5, 8}.
			boolean ambiguous = set.size() != 1 || unresolved.contains(productId) || blocked.contains(productId);
			int project = ambiguous ? 0 : set.iterator().next();
			result.put(productId, new Project(project, ambiguous ? "Seleccione proyecto" : names.get(project),
					ambiguous, Set.copyOf(set), blocked.contains(productId)));
		});
		// Vehicles with invoices but no usable project get an ambiguous entry with no candidates;
		// vehicles without matching invoices are left out of the map.
		for (int id : unresolved)
			result.putIfAbsent(id, new Project(0, "Seleccione proyecto", true, Set.of(), blocked.contains(id)));
		return result;
	}

	private String costSql(String product, String date) {
		return costFieldSql(product, date, "cd.CurrentCostPrice");
	}

	private String costFieldSql(String product, String date, String expression) {
		// Scalar subquery for the latest readable cost detail at or before the given SQL date
		// expression. product and date are SQL fragments inserted as text, not bind parameters.
		return "(SELECT " + expression + " FROM M_CostDetail cd "
				+ "WHERE cd.AD_Client_ID=" + clientId + " AND cd.M_Product_ID=" + product
				+ " AND cd.DateAcct<=" + date + " AND cd.M_CostDetail_ID IN (" + readable("M_CostDetail")
				+ ") ORDER BY cd.DateAcct DESC,cd.SeqNo DESC LIMIT 1)";
	}

	private boolean canCost() {
		// Probes read access to every cost detail column used here; a denial turns costs into
		// unknown instead of failing the call.
		try {
			tableAccess("M_CostDetail", false, "M_Product_ID", "CurrentCostPrice", "DateAcct", "SeqNo", "CumulatedQty", "Qty");
			return true;
		} catch (AdempiereException denied) {
			return false;
		}
	}

	private Map<Integer, List<Consumption>> consumptions(String ids) {
		return consumptions(ids, Env.getAD_Org_ID(ctx));
	}

	private Map<Integer, List<Consumption>> consumptions(String ids, int orgId) {
		return consumptionsByScope("v.M_Product_ID IN (" + ids + ")", orgId);
	}

	private Map<Integer, List<Consumption>> consumptionsByScope(String scope, int orgId) {
		// Optional rights are probed first. Without header write access headers are not editable,
		// and without read access to C_OrderLine_ID no document is offered for linking.
		tableAccess("M_Inventory", false, "Processing", "Processed", "AD_Org_ID", "MovementDate", "C_Project_ID");
		tableAccess("C_Project", false, "C_Project_ID", "Name");
		boolean canEditHeader;
		try {
			tableAccess("M_Inventory", true, "MovementDate", "C_Project_ID", "Updated");
			canEditHeader = true;
		} catch (AdempiereException missingHeaderAccess) {
			canEditHeader = false;
		}
		boolean writableHeader = canEditHeader;
		boolean canReadOrderLink;
		try {
			tableAccess("M_Inventory", false, "C_OrderLine_ID");
			canReadOrderLink = true;
		} catch (AdempiereException missingOrderLink) {
			canReadOrderLink = false;
		}
		MRole role = identity(false);
		tableAccess("M_InventoryLine", false, "QtyInternalUse", "M_Product_ID", "M_Inventory_ID");
		tableAccess("PP_Product_BOM", false, "Name");
		boolean cost = canCost();
		// Finished documents take their amount from cost distribution rows, which requires table
		// and Amt column access through the role.
		boolean distribution = identity(false).isTableAccess(MTable.getTable_ID("AJ_InvCostDist"), true)
				&& identity(false).isColumnAccess(MTable.getTable_ID("AJ_InvCostDist"),
				MColumn.getColumn_ID("AJ_InvCostDist", "Amt"), true);
		String lineCost = cost ? costSql("l.M_Product_ID", "v.MovementDate") : "NULL::numeric";
		// The sum is returned only when every active distribution row is readable; otherwise it is
		// NULL, so the document is marked incomplete rather than undercounted.
		String amount = distribution
				? "(SELECT CASE WHEN COUNT(*)=COUNT(*) FILTER (WHERE d.AJ_InvCostDist_ID IN ("
				+ readable("AJ_InvCostDist") + ")) THEN SUM(d.Amt) END FROM AJ_InvCostDist d "
				+ "WHERE d.AD_Client_ID=v.AD_Client_ID AND d.M_Inventory_ID=v.M_Inventory_ID AND d.IsActive='Y')"
				: "NULL::numeric";
		// CO, CL, RE and VO documents use the distribution amount. Other documents use the lateral
		// estimate: the sum of |QtyInternalUse| × latest cost at the movement date, incomplete
		// when there are no lines or any line has no positive cost or is not readable.
		String sql = "SELECT v.M_Product_ID,v.M_Inventory_ID,v.DocumentNo,v.DocStatus,"
				+ "v.AJ_ConsumptionBOM_ID,CASE WHEN b.PP_Product_BOM_ID IN (" + readable("PP_Product_BOM")
				+ ") THEN b.Name END,v.Updated,"
				+ "CASE WHEN v.DocStatus IN ('CO','CL','RE','VO') THEN " + amount + " ELSE est.amount END,"
				+ "CASE WHEN v.DocStatus IN ('CO','CL','RE','VO') THEN " + amount
				+ " IS NULL ELSE est.missing END,v.Processing,v.MovementDate,COALESCE(cp.C_Project_ID,0),"
				+ "CASE WHEN COALESCE(v.C_Project_ID,0)=0 THEN 'Sin proyecto' ELSE COALESCE(cp.Name,'Proyecto restringido') END,"
				+ "v.Processed,v.AD_Org_ID,(COALESCE(v.C_Project_ID,0)=0 OR cp.C_Project_ID IS NOT NULL),"
				+ (canReadOrderLink ? "COALESCE(v.C_OrderLine_ID,0)=0 " : "false ")
				+ "FROM M_Inventory v "
				+ "LEFT JOIN PP_Product_BOM b ON b.PP_Product_BOM_ID=v.AJ_ConsumptionBOM_ID AND b.AD_Client_ID=v.AD_Client_ID "
				+ "LEFT JOIN C_Project cp ON cp.C_Project_ID=v.C_Project_ID AND cp.AD_Client_ID=v.AD_Client_ID AND cp.C_Project_ID IN ("
				+ readable("C_Project") + ") LEFT JOIN LATERAL (SELECT "
				+ "SUM(ABS(l.QtyInternalUse)*COALESCE(unit.cost,0)) AS amount,"
				+ "COUNT(*)=0 OR BOOL_OR(COALESCE(unit.cost,0)<=0 OR l.M_InventoryLine_ID NOT IN ("
				+ readable("M_InventoryLine") + ") OR l.M_Product_ID NOT IN (" + readable("M_Product")
				+ ")) AS missing FROM M_InventoryLine l LEFT JOIN LATERAL (SELECT " + lineCost
				+ " AS cost OFFSET 0) unit ON true WHERE l.M_Inventory_ID=v.M_Inventory_ID "
				+ "AND l.AD_Client_ID=v.AD_Client_ID AND l.QtyInternalUse<>0) est ON true "
				+ "WHERE v.AD_Client_ID=? AND v.AD_Org_ID=? AND "
				+ vehicleConsumptionCondition()
				+ " AND " + scope
				+ " AND v.M_Inventory_ID IN (" + readable("M_Inventory") + ") ORDER BY v.M_Product_ID,"
				+ "v.MovementDate,v.M_Inventory_ID";
		Map<Integer, List<Consumption>> result = new HashMap<>();
		query(sql, null, r -> {
			int vehicle = r.getInt(1);
			boolean incomplete = r.getBoolean(9);
			BigDecimal amt = r.getBigDecimal(8);
			// An incomplete or null amount becomes zero. The header is editable only for DR
			// documents that are neither processed nor processing and whose project is readable,
			// with organization write access and record write access for the role.
			Consumption item = new Consumption(r.getInt(2), r.getString(3), r.getString(4), r.getInt(5), r.getString(6),
					incomplete ? BigDecimal.ZERO : amt == null ? BigDecimal.ZERO : amt, pending(r.getString(4)), incomplete,
					r.getTimestamp(7), "Y".equals(r.getString(10)), r.getTimestamp(11), r.getInt(12), r.getString(13),
					writableHeader && r.getBoolean(16) && "DR".equals(r.getString(4)) && !"Y".equals(r.getString(14))
						&& !"Y".equals(r.getString(10)) && role.isOrgAccess(r.getInt(15), true)
						&& role.isRecordAccess(MInventory.Table_ID, r.getInt(2), false),
					r.getBoolean(17));
			// Results are grouped by vehicle product id; within a vehicle they keep the query
			// order of movement date, then id.
			result.computeIfAbsent(vehicle, k -> new ArrayList<>()).add(item);
			return 0;
		}, clientId, orgId);
		return result;
	}

	private static boolean pending(String status) {
		// Statuses treated as pending: they add to pending cost, are shown as estimates and may
		// still be completed.
		return Set.of("DR", "IP", "IN", "AP").contains(status);
	}

	public synchronized Preview preview(int recipeId, List<Selection> selected, Header header) {
		// Synchronized because it prunes and writes the shared batches map. Write identity is
		// checked up front, since the preview exists only to generate documents.
		resetAccess();
		identity(true);
		if (selected == null || selected.isEmpty() || selected.size() > MAX_VEHICLES)
			throw error("Seleccione entre 1 y 500 vehículos.");
		// The recipe is validated as a whole: active, lines valid and no product repeated. The
		// same rules run again per vehicle in generateOne.
		Recipe recipe = readRecipe(recipeId);
		if (!recipe.active())
			throw error("La receta está desactivada.");
		validateHeader(header, null);
		validateLines(recipe.lines(), 0, null);
			validateUniqueRecipeProducts(recipe.lines());
			// Exact duplicates collapse and the result is sorted by vehicle id. The same vehicle
			// with two projects, such as (3,0) and (3,5), survives as two entries and triggers the
			// error below.
			List<Selection> unique = selected.stream().distinct().sorted(Comparator.comparingInt(Selection::vehicleId)).toList();
			if (unique.stream().map(Selection::vehicleId).distinct().count() != unique.size())
				throw error("Un vehículo solo puede aparecer una vez en el lote.");
			List<String> details = new ArrayList<>(), vehicleDetails = new ArrayList<>(), componentDetails = new ArrayList<>();
				details.add("Receta: " + recipe.name() + " · " + unique.size() + " vehículo(s). Se creará un borrador por vehículo.");
				Map<Integer, Option> projects = lookupOptions("openProject", 0).stream().collect(Collectors.toMap(Option::id, Function.identity()));
				String ids = unique.stream().map(s -> Integer.toString(s.vehicleId())).collect(Collectors.joining(","));
			// Projects usable for the header organization: active, readable, in organization 0 or
			// the header organization.
			Set<Integer> orgProjects = new LinkedHashSet<>(query("SELECT C_Project_ID FROM C_Project WHERE AD_Client_ID=? "
					+ "AND AD_Org_ID IN (0,?) AND IsActive='Y' AND C_Project_ID IN (" + readable("C_Project") + ")", null,
					r -> r.getInt(1), clientId, header.orgId()));
				Map<Integer, String> vehicles = new HashMap<>();
				tableAccess("M_Product", false, "Value", "Name", "IsStocked", "ProductType");
				// Vehicles must be active, stocked item products of organization 0 or the header
				// organization and readable; missing ids are caught in the loop below.
				query("SELECT p.M_Product_ID,p.Value,p.Name FROM M_Product p WHERE p.AD_Client_ID=? "
						+ "AND p.M_Product_ID IN (" + ids + ") AND p.IsActive='Y' "
						+ "AND p.IsStocked='Y' AND p.ProductType='I' AND p.AD_Org_ID IN (0,?) "
						+ "AND p.M_Product_ID IN (" + readable("M_Product") + ")", null,
						r -> { vehicles.put(r.getInt(1), r.getString(2) + " · " + r.getString(3)); return 0; },
						clientId, header.orgId());
					Map<Integer, List<String>> repeated = new HashMap<>();
					tableAccess("M_Inventory", false, "DocumentNo", "M_Product_ID", "AJ_ConsumptionBOM_ID", "DocStatus");
					// Earlier documents with this recipe, excluding VO and RE. An unreadable one
					// aborts the preview, so a repeat warning is never hidden by missing rights.
					query("SELECT M_Product_ID,DocumentNo,M_Inventory_ID IN (" + readable("M_Inventory")
						+ ") FROM M_Inventory WHERE AD_Client_ID=? AND M_Product_ID IN (" + ids
						+ ") AND AJ_ConsumptionBOM_ID=? AND DocStatus NOT IN ('VO','RE')", null,
						r -> {
							if (!r.getBoolean(3))
								throw error("No se puede validar el historial completo de repeticiones con los permisos actuales.");
							repeated.computeIfAbsent(r.getInt(1), k -> new ArrayList<>()).add(r.getString(2));
							return 0;
						}, clientId, recipeId);
				boolean repeat = false;
			for (Selection selection : unique) {
				// Each selection needs a loaded vehicle and a non-negative project that is an
				// open, visible project of the right organization, and the vehicle must not be a
				// component of the recipe.
				if (selection.vehicleId() <= 0 || !vehicles.containsKey(selection.vehicleId())
						|| selection.projectId() < 0
						|| (selection.projectId() > 0 && !projects.containsKey(selection.projectId())))
					throw error("Hay vehículos o proyectos que ya no están disponibles para su compañía, organización o rol.");
					Option selectedProject = projects.get(selection.projectId());
					if (selection.projectId() > 0 && !orgProjects.contains(selection.projectId()))
							throw error("El proyecto pertenece a otra organización.");
					if (recipe.lines().stream().anyMatch(l -> l.productId() == selection.vehicleId()))
						throw error("El vehículo no puede ser un componente de su propio consumo.");
					List<String> previous = repeated.getOrDefault(selection.vehicleId(), List.of());
					repeat |= !previous.isEmpty();
					vehicleDetails.add(vehicles.get(selection.vehicleId()) + " · Proyecto: "
							+ (selectedProject == null ? "Sin proyecto" : selectedProject.name())
							+ (previous.isEmpty() ? "" : " · Ya tiene esta receta: " + String.join(", ", previous)));
				}
					for (Line line : recipe.lines())
						componentDetails.add(line.productName() + " · " + line.quantity().toPlainString()
								+ " " + line.uomName() + " por vehículo");
					details.addAll(vehicleDetails);
					details.addAll(componentDetails);
				// Batches older than one hour are removed first. If 12 still remain, the oldest by
				// insertion is evicted to make room.
				batches.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue().created() > 3_600_000L);
				if (batches.size() >= 12)
					batches.remove(batches.keySet().iterator().next());
				String token = UUID.randomUUID().toString();
				// The header date is copied because Timestamp is mutable; the caller's object
				// could change before generate runs.
				Header snapshot = new Header(new Timestamp(header.date().getTime()), header.orgId(),
						header.warehouseId(), header.locatorId(), header.docTypeId(), header.chargeId());
				// The batch stores the recipe's Updated and lines exactly as checked here;
				// generateOne compares both again before writing.
				batches.put(token, new Batch(Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx), recipeId,
						recipe.updated(), snapshot, List.copyOf(unique), List.copyOf(recipe.lines()),
						System.currentTimeMillis(), null));
				return new Preview(token, List.copyOf(details), repeat, recipe.name(), List.copyOf(vehicleDetails),
						List.copyOf(componentDetails));
	}

	public synchronized List<Result> generate(String token, boolean repeatConfirmed) {
		// Uses "VEH" as the document number prefix.
		return generate(token, repeatConfirmed, "VEH");
	}

	/** Genera borradores con prefijo y vuelve a validar lote y receta antes de persistir. */
	public synchronized List<Result> generate(String token, boolean repeatConfirmed, String prefix) {
		// Runs every vehicle of a previewed batch, each in its own transaction. A failure becomes
		// a failed Result instead of aborting the rest, so partial success is possible.
		resetAccess();
		identity(true);
		Batch batch = batches.get(token);
		// The token must exist and belong to the same user and role, and it lasts one hour after
		// the preview. A batch evicted by later previews also ends up here.
		if (batch == null || batch.userId() != Env.getAD_User_ID(ctx) || batch.roleId() != Env.getAD_Role_ID(ctx)
				|| System.currentTimeMillis() - batch.created() > 3_600_000L)
			throw error("La revisión venció o cambió la sesión. Revise nuevamente el lote.");
		String normalizedPrefix = normalizePrefix(prefix);
		// The first call fixes the prefix in the stored batch. Retries must reuse it, so documents
		// from one token never carry mixed prefixes.
		if (batch.prefix() != null && !batch.prefix().equals(normalizedPrefix))
			throw error("El prefijo de este lote ya fue confirmado. Conserve el prefijo al reintentar.");
		if (batch.prefix() == null) {
			batch = new Batch(batch.userId(), batch.roleId(), batch.recipeId(), batch.recipeUpdated(),
					batch.header(), batch.selections(), batch.lines(), batch.created(), normalizedPrefix);
			batches.put(token, batch);
		}
		final Batch confirmedBatch = batch;
		List<Result> results = new ArrayList<>();
		for (Selection selection : batch.selections())
			try {
				results.add(transaction("VehicleGenerate",
						trx -> generateOne(token, confirmedBatch, selection, repeatConfirmed, trx)));
			} catch (RuntimeException ex) {
				results.add(failedResult(selection.vehicleId(), 0, ex));
			}
		return List.copyOf(results);
	}

	private static String normalizePrefix(String prefix) {
		// An empty prefix is allowed and means no prefix. Otherwise it may hold up to 30 Unicode
		// letters, digits, hyphens or underscores.
		String result = prefix == null ? "" : prefix.trim();
		if (result.length() > 30 || !result.matches("[\\p{L}\\p{N}_-]*"))
			throw error("El prefijo admite hasta 30 letras, números, guiones o guiones bajos.");
		return result;
	}

	private Result generateOne(String token, Batch batch, Selection selection, boolean repeatConfirmed, String trx) {
		resetAccess();
		// Locking the vehicle's product row serializes generation for one vehicle, so two retries
		// cannot both miss the request key and create two documents.
		lock("M_Product", selection.vehicleId(), trx);
		String requestKey = token + ":" + selection.vehicleId();
		int existing = DB.getSQLValue(trx, "SELECT M_Inventory_ID FROM M_Inventory WHERE AD_Client_ID=? "
				+ "AND AJ_ConsumptionRequestKey=?", clientId, requestKey);
		// An existing document for this key is returned as a success with its number, after
		// checking that it still belongs to the same vehicle.
		if (existing > 0) {
			MInventory previous = new MInventory(ctx, existing, trx);
			recordAccess(previous, false, "DocumentNo", "M_Product_ID", "AJ_ConsumptionRequestKey");
			MProduct owner = new MProduct(ctx, selection.vehicleId(), trx);
			recordAccess(owner, false, "Name");
			if (previous.get_ValueAsInt("M_Product_ID") != selection.vehicleId())
				throw error("El vehículo del consumo generado cambió. Revise el documento existente.");
			return new Result(owner.get_ID(), existing, previous.getDocumentNo(), true,
					"Ya generado; se conservó el documento existente.");
		}
		MProduct vehicle = validateVehicle(selection, batch.header(), trx);
		lock("PP_Product_BOM", batch.recipeId(), trx);
		MPPProductBOM current = new MPPProductBOM(ctx, batch.recipeId(), trx);
		recordAccess(current, false, "Name", "BOMType", "IsActive", "Updated");
		// The recipe must still be active, of type U, with the Updated recorded at preview and the
		// same components in the same order; any edit since preview forces a new preview.
		if (!current.isActive() || !"U".equals(current.getBOMType())
				|| !current.getUpdated().equals(batch.recipeUpdated())
				|| !sameComponents(loadLines(batch.recipeId(), true, trx), batch.lines()))
			throw error("La receta cambió después de revisar el lote. Revise nuevamente antes de generar.");
		validateHeader(batch.header(), trx);
		// Lines are checked again with the vehicle as target, so the vehicle cannot be one of its
		// own components.
		validateLines(batch.lines(), vehicle.get_ID(), trx);
		validateUniqueRecipeProducts(batch.lines());
		// A vehicle with earlier documents for this recipe needs repeatConfirmed, even if the
		// preview already warned about it.
		if (!repeatConfirmed && !existingRecipeDocuments(vehicle.get_ID(), batch.recipeId(), trx).isEmpty())
			throw error("El vehículo ya tiene esta receta. Confirme explícitamente la repetición.");
		MInventory inventory = new MInventory(ctx, 0, trx);
		Header h = batch.header();
		inventory.setAD_Org_ID(h.orgId());
		inventory.setM_Warehouse_ID(h.warehouseId());
		inventory.setC_DocType_ID(h.docTypeId());
		inventory.setMovementDate(h.date());
		inventory.setC_Project_ID(selection.projectId());
		inventory.set_ValueOfColumn("M_Product_ID", vehicle.get_ID());
		inventory.set_ValueOfColumn(RECIPE_COLUMN, batch.recipeId());
		inventory.set_ValueOfColumn(REQUEST_COLUMN, requestKey);
		inventory.setDescription("Consumo estándar: " + current.getName() + " · " + vehicle.getValue());
		recordAccess(inventory, true, "M_Warehouse_ID", "C_DocType_ID", "MovementDate", "C_Project_ID",
				"M_Product_ID", RECIPE_COLUMN, REQUEST_COLUMN, "Description");
		if (!batch.prefix().isEmpty())
			tableAccess("M_Inventory", true, "DocumentNo");
		// Complete must be an allowed action for the document type before the draft is saved, so
		// no draft is created that this role could not complete.
		actionAccess(inventory, MInventory.ACTION_Complete);
		inventory.saveEx();
		if (!batch.prefix().isEmpty()) {
			// The first save assigns the sequence number, and the prefix is added afterwards:
			// "VEH" and "1000123" give "VEH-1000123" (11 characters), checked against the column
			// length.
			String documentNo = batch.prefix() + "-" + inventory.getDocumentNo();
			int maxLength = MColumn.get(ctx, MColumn.getColumn_ID("M_Inventory", "DocumentNo")).getFieldLength();
			if (documentNo.length() > maxLength)
				throw error("El prefijo y el número del consumo exceden los " + maxLength
						+ " caracteres permitidos. Use un prefijo más corto.");
			// Bloqueo transaccional sobre el número para evitar duplicados concurrentes.
			if (DB.getSQLValueEx(trx, "SELECT 1 FROM pg_advisory_xact_lock(?,hashtext(?))",
					clientId, "VehicleConsumption:" + documentNo) != 1)
				throw error("No se pudo reservar el número del consumo.");
			// Holds a PostgreSQL advisory lock on the hashed number until commit or rollback, so
			// concurrent transactions check the same number one at a time before the count below.
			if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM M_Inventory WHERE AD_Client_ID=? AND DocumentNo=? "
					+ "AND M_Inventory_ID<>?", clientId, documentNo, inventory.get_ID()) > 0)
				throw error("Ya existe un consumo con ese número. Revise la secuencia documental.");
			inventory.setDocumentNo(documentNo);
			inventory.saveEx();
		}
		int number = 10;
		for (Line line : batch.lines()) {
			saveInventoryLine(inventory, line, number, h.locatorId(), h.chargeId());
			number += 10;
		}
		return new Result(vehicle.get_ID(), inventory.get_ID(), inventory.getDocumentNo(), true, "Borrador generado.");
	}

	private static boolean sameComponents(List<Line> a, List<Line> b) {
		// Order-sensitive comparison. Quantities use compareTo, so 1.0 and 1.00 match; a swapped
		// line order counts as a change.
		if (a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++) {
			Line x = a.get(i), y = b.get(i);
			if (x.productId() != y.productId() || x.uomId() != y.uomId()
					|| x.quantity().compareTo(y.quantity()) != 0)
				return false;
		}
		return true;
	}

	private void validateHeader(Header h, String trx) {
		// Null header and any missing id fail first; each referenced record is then loaded through
		// reference(), which checks access and active state.
		identity(true);
		if (h == null || h.date() == null || h.orgId() <= 0 || h.warehouseId() <= 0 || h.locatorId() <= 0
				|| h.docTypeId() <= 0 || h.chargeId() <= 0)
			throw error("Complete fecha, organización, almacén, ubicación, tipo de documento y cargo.");
		PO warehouse = reference("M_Warehouse", h.warehouseId(), trx);
		PO locator = reference("M_Locator", h.locatorId(), trx);
		PO doctype = reference("C_DocType", h.docTypeId(), trx);
		PO charge = reference("C_Charge", h.chargeId(), trx);
		// With a default charge type configured, only charges of that type pass, matching the
		// filter of the charge lookup.
		int chargeTypeId = new VehicleConsumptionDefaults(ctx).defaults("generate").chargeTypeId();
		if (chargeTypeId > 0) {
			tableAccess("C_Charge", false, "C_ChargeType_ID");
			if (charge.get_ValueAsInt("C_ChargeType_ID") != chargeTypeId)
				throw error("El cargo seleccionado no pertenece al tipo de cargo predeterminado. Vuelva a seleccionar el cargo.");
		}
		// The role needs write access to the organization. The warehouse must be in it, the
		// locator in the warehouse, and the document type MMI and not a sales transaction; the
		// charge and document type must be in organization 0 or the header organization.
		if (!identity(true).isOrgAccess(h.orgId(), true) || warehouse.getAD_Org_ID() != h.orgId()
				|| locator.get_ValueAsInt("M_Warehouse_ID") != h.warehouseId()
				|| !"MMI".equals(doctype.get_ValueAsString("DocBaseType"))
				|| doctype.get_ValueAsBoolean("IsSOTrx")
				|| (charge.getAD_Org_ID() != 0 && charge.getAD_Org_ID() != h.orgId())
				|| (doctype.getAD_Org_ID() != 0 && doctype.getAD_Org_ID() != h.orgId()))
			throw error("Revise la organización y compatibilidad de almacén, ubicación, cargo y tipo documental.");
	}

	private MProduct validateVehicle(Selection selection, Header h, String trx) {
		// Revalidates the vehicle and project inside the transaction, after preview, so changes
		// made in between are caught before writing.
		requirePurchases();
		MProduct vehicle = new MProduct(ctx, selection.vehicleId(), trx);
		recordAccess(vehicle, false, "Value", "Name", "IsStocked", "ProductType");
		if (vehicle.get_ID() <= 0 || !vehicle.isActive() || !vehicle.isStocked()
				|| !"I".equals(vehicle.getProductType())
				|| (vehicle.getAD_Org_ID() != 0 && vehicle.getAD_Org_ID() != h.orgId()))
			throw error("El producto seleccionado no es un vehículo almacenable válido para la organización.");
		if (selection.projectId() < 0)
			throw error("El proyecto seleccionado no es válido.");
		if (selection.projectId() > 0) {
			// A project must lie in organization 0 or the header organization, and its status must
			// still be open under openProjectCondition.
			PO project = reference("C_Project", selection.projectId(), trx);
			if (project.getAD_Org_ID() != 0 && project.getAD_Org_ID() != h.orgId())
				throw error("El proyecto pertenece a otra organización.");
			if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM C_Project WHERE C_Project_ID=? AND AD_Client_ID=? "
					+ "AND " + openProjectCondition(), selection.projectId(), clientId) != 1)
				throw error("El proyecto está terminado o ya no está disponible para su rol.");
		}
		return vehicle;
	}

	private PO reference(String table, int id, String trx) {
		// Only the listed tables are accepted, each with the columns its callers read. An id of
		// zero or less, an inactive record or one that failed to load is rejected.
		if (id <= 0) throw error("Seleccione un registro de " + table + ".");
		switch (table) {
			case "M_Locator" -> tableAccess(table, false, "M_Warehouse_ID");
			case "M_Warehouse", "C_Charge" -> tableAccess(table, false, "AD_Org_ID");
			case "C_DocType" -> tableAccess(table, false, "DocBaseType", "IsSOTrx", "AD_Org_ID");
			case "C_Project" -> tableAccess(table, false, "Name", "AD_Org_ID");
			default -> throw error("Referencia no admitida.");
		}
		PO po = MTable.get(ctx, table).getPO(id, trx);
		recordAccess(po, false, table + "_ID", "IsActive");
		if (po.get_ID() <= 0 || !po.isActive()) throw error("El registro de " + table + " está inactivo o no existe.");
		return po;
	}

	private void actionAccess(MInventory inventory, String action) {
		// DocumentEngine.checkActionAccess filters the one-element action array; a result other
		// than 1 means the role may not run that action for this document type.
		String[] allowed = { action };
		if (DocumentEngine.checkActionAccess(clientId, Env.getAD_Role_ID(ctx), inventory.getC_DocType_ID(), allowed, 1) != 1)
			throw error("Su rol no permite completar este tipo de consumo.");
	}

	private List<String> existingRecipeDocuments(int vehicleId, int recipeId, String trx) {
		tableAccess("M_Inventory", false, "DocumentNo", "M_Product_ID", "AJ_ConsumptionBOM_ID", "DocStatus");
		// The DocumentNos of earlier VO/RE-excluded documents for one vehicle and recipe, in id
		// order. As in preview, an unreadable one aborts instead of being skipped.
		return query("SELECT DocumentNo,M_Inventory_ID IN (" + readable("M_Inventory")
			+ ") FROM M_Inventory WHERE AD_Client_ID=? AND M_Product_ID=? AND AJ_ConsumptionBOM_ID=? "
				+ "AND DocStatus NOT IN ('VO','RE') ORDER BY M_Inventory_ID", trx,
			r -> {
				if (!r.getBoolean(2))
					throw error("No se puede validar el historial completo de repeticiones con los permisos actuales.");
				return r.getString(1);
			}, clientId, vehicleId, recipeId);
	}

	public Detail detail(int inventoryId) {
		resetAccess();
		MInventory inventory = new MInventory(ctx, inventoryId, null);
		// Read access goes through consumptionAccess. The Consumption shown comes from
		// consumptionsByScope, which queries the configured history organization, and a document not returned
		// there raises the not-available error.
		consumptionAccess(inventory, false);
		recordAccess(inventory, false, "M_Product_ID", "DocumentNo", "DocStatus", RECIPE_COLUMN, "Updated");
		int productId = inventory.get_ValueAsInt("M_Product_ID");
		String productName = "Sin vehículo";
		if (productId > 0) {
			MProduct product = new MProduct(ctx, productId, null);
			recordAccess(product, false, "Name");
			productName = product.getName();
		}
		List<Consumption> docs = consumptionsByScope("v.M_Inventory_ID=" + inventoryId, operationOrgId("history"))
				.getOrDefault(productId, List.of());
		Consumption selected = docs.stream().filter(d -> d.id() == inventoryId).findFirst()
				.orElseThrow(() -> error("El consumo no está disponible."));
		// The detail is editable only for an unprocessed DR document that is not processing;
		// missing write rights downgrade it to read-only instead of failing.
		boolean editable = "DR".equals(inventory.getDocStatus()) && !inventory.isProcessed() && !inventory.isProcessing();
		if (editable) try {
			recordAccess(inventory, true, "Updated");
			tableAccess("M_InventoryLine", true, "QtyInternalUse", "M_Product_ID", "C_UOM_ID");
		} catch (AdempiereException denied) {
			editable = false;
		}
		return new Detail(selected, productId, productName, loadLines(inventoryId, false, null), editable, inventory.getUpdated());
	}

	public List<LineCost> lineCosts(int inventoryId) {
		resetAccess();
		MInventory inventory = new MInventory(ctx, inventoryId, null);
		consumptionAccess(inventory, false);
		recordAccess(inventory, false, "DocStatus", "MovementDate", "M_Product_ID");
		List<Line> lines = loadLines(inventoryId, false, null);
		// Pending documents get estimates from the latest cost at their movement date. Finished
		// ones use their distribution rows, and when those cannot be read every line is marked
		// incomplete.
		boolean estimate = pending(inventory.getDocStatus());
		if (!canCost())
			return lines.stream().map(l -> new LineCost(l.id(), null, null, estimate, true)).toList();
		String expression;
		if (estimate) expression = costSql("l.M_Product_ID", "v.MovementDate") + "*ABS(l.QtyInternalUse)";
		else {
			try {
				tableAccess("AJ_InvCostDist", false, "Amt", "M_InventoryLine_ID");
			} catch (AdempiereException denied) {
				return lines.stream().map(l -> new LineCost(l.id(), null, null, false, true)).toList();
			}
			expression = "(SELECT CASE WHEN COUNT(*)=COUNT(*) FILTER (WHERE d.AJ_InvCostDist_ID IN ("
					+ readable("AJ_InvCostDist") + ")) THEN SUM(d.Amt) END FROM AJ_InvCostDist d "
					+ "WHERE d.AD_Client_ID=l.AD_Client_ID AND d.M_Inventory_ID=l.M_Inventory_ID "
					+ "AND d.M_InventoryLine_ID=l.M_InventoryLine_ID AND d.IsActive='Y')";
		}
		// The unit cost is the amount divided by |qty| at 8 decimals: amount 150 over 4 units
		// gives 37.50000000. A null or non-positive amount leaves both values null and the line
		// incomplete.
		return query("SELECT l.M_InventoryLine_ID,ABS(l.QtyInternalUse)," + expression
			+ " FROM M_InventoryLine l JOIN M_Inventory v ON v.M_Inventory_ID=l.M_Inventory_ID "
			+ "AND v.AD_Client_ID=l.AD_Client_ID "
			+ "WHERE l.AD_Client_ID=? AND l.M_Inventory_ID=? AND l.QtyInternalUse<>0 "
			+ "AND l.M_InventoryLine_ID IN (" + readable("M_InventoryLine")
			+ ") ORDER BY l.Line,l.M_InventoryLine_ID", null,
			r -> {
				BigDecimal quantity = r.getBigDecimal(2), amount = r.getBigDecimal(3);
				boolean incomplete = amount == null || amount.signum() <= 0;
				return new LineCost(r.getInt(1), incomplete ? null : amount.divide(quantity, 8, RoundingMode.HALF_UP),
					incomplete ? null : amount, estimate, incomplete);
			}, clientId, inventoryId);
	}

	public void saveDraft(int inventoryId, Timestamp expected, List<Line> requested) {
		resetAccess();
		// The draft is locked and reloaded, its version checked and its DR state confirmed inside
		// the transaction before any line changes.
		transaction("VehicleDraft", trx -> {
			lock("M_Inventory", inventoryId, trx);
			MInventory inventory = new MInventory(ctx, inventoryId, trx);
			consumptionAccess(inventory, true);
			recordAccess(inventory, true, "Updated");
			checkVersion(inventory, expected);
			if (!"DR".equals(inventory.getDocStatus()) || inventory.isProcessed() || inventory.isProcessing())
				throw error("Solo se pueden editar consumos en borrador.");
			int target = inventory.get_ValueAsInt("M_Product_ID");
			validateLines(requested, target, trx);
			Map<Integer, MInventoryLine> old = new LinkedHashMap<>();
			// Every current line must be writable and must have nonzero quantity; lines with zero
			// quantity stop the edit because this form cannot represent them.
			for (MInventoryLine line : inventory.getLines(true)) {
				recordAccess(line, true, "M_Product_ID", "QtyInternalUse", "C_UOM_ID",
					"M_Locator_ID", "C_Charge_ID", "M_AttributeSetInstance_ID");
				if (line.getQtyInternalUse().signum() == 0)
					throw error("Este borrador contiene líneas especiales. Edítelo en la ventana Consumo.");
				old.put(line.get_ID(), line);
			}
			// New lines reuse the locator and charge of the first existing line, so a draft
			// without lines cannot be edited here.
			int locator = old.isEmpty() ? 0 : old.values().iterator().next().getM_Locator_ID();
			int charge = old.isEmpty() ? 0 : old.values().iterator().next().getC_Charge_ID();
			if (locator <= 0 || charge <= 0)
				throw error("Configure ubicación y cargo en la ventana Consumo antes de editar sus componentes.");
			Set<Integer> retained = new LinkedHashSet<>();
			int number = 10;
			for (Line request : requested) {
				MInventoryLine line = request.id() > 0 ? old.get(request.id()) : null;
				// A requested id must be a current line and may appear only once; otherwise the
				// request refers to lines that changed since it was loaded.
				if (request.id() > 0 && (line == null || !retained.add(request.id())))
					throw error("La línea ya no pertenece al borrador o está repetida.");
				if (line != null) {
					// Existing lines keep product, locator and ASI; only quantity and position
					// change. New lines go through saveInventoryLine, which refuses an ASI.
					if (line.getM_Product_ID() != request.productId() || line.getM_Locator_ID() != request.locatorId()
						|| line.getM_AttributeSetInstance_ID() != request.asiId())
						throw error("Conserve producto, ubicación y atributos de las líneas existentes; "
							+ "agregue otra línea si necesita cambiarlos.");
					line.setQtyInternalUse(request.quantity());
					line.setLine(number);
					line.saveEx();
				} else
					saveInventoryLine(inventory, request, number, locator, charge);
				number += 10;
			}
			// Current lines not named in the request are deleted, so the request becomes the
			// complete line list, renumbered 10, 20 and so on.
			for (MInventoryLine line : old.values()) if (!retained.contains(line.get_ID())) line.deleteEx(true);
			// Bumps Updated even when only lines changed, so the next checkVersion on this draft
			// sees the edit.
			touch("M_Inventory", inventoryId, trx);
			return null;
		});
	}

	public Timestamp saveDraftHeader(int inventoryId, Timestamp expected, Timestamp date, int projectId) {
		// Returns the new Updated, which the caller should send as expected on the next save.
		resetAccess();
		if (date == null)
			throw error("Indique la fecha del consumo.");
		if (projectId < 0)
			throw error("El proyecto seleccionado no es válido.");
		return transaction("VehicleDraftHeader", trx -> {
			lock("M_Inventory", inventoryId, trx);
			MInventory inventory = new MInventory(ctx, inventoryId, trx);
			consumptionAccess(inventory, true);
			recordAccess(inventory, true, "MovementDate", "C_Project_ID", "Updated");
			tableAccess("M_Inventory", false, "DocStatus", "Processed", "Processing", "M_Product_ID");
			checkVersion(inventory, expected);
			if (!"DR".equals(inventory.getDocStatus()) || inventory.isProcessed() || inventory.isProcessing())
				throw error("Solo se pueden editar consumos en borrador.");
			// The current project, if any, must be readable before it can be replaced.
			if (inventory.getC_Project_ID() > 0) {
				PO currentProject = MTable.get(ctx, "C_Project").getPO(inventory.getC_Project_ID(), trx);
				recordAccess(currentProject, false, "C_Project_ID", "Name");
			}
			// A new project is locked and must be active, in a compatible organization and open.
			// Keeping the current project only needs read access and an organization match, so a
			// project closed since then can stay.
			if (projectId > 0 && projectId != inventory.getC_Project_ID()) {
				lock("C_Project", projectId, trx);
				PO project = reference("C_Project", projectId, trx);
				if (project.getAD_Org_ID() != 0 && project.getAD_Org_ID() != inventory.getAD_Org_ID())
					throw error("El proyecto pertenece a otra organización.");
				if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM C_Project WHERE C_Project_ID=? AND AD_Client_ID=? "
					+ "AND " + openProjectCondition(), projectId, clientId) != 1)
					throw error("El proyecto está terminado o ya no está disponible para su rol.");
			} else if (projectId > 0) {
				PO project = MTable.get(ctx, "C_Project").getPO(projectId, trx);
				recordAccess(project, false, "C_Project_ID", "Name");
				if (project.getAD_Org_ID() != 0 && project.getAD_Org_ID() != inventory.getAD_Org_ID())
					throw error("El proyecto pertenece a otra organización.");
			}
			inventory.setMovementDate(date);
			inventory.setC_Project_ID(projectId);
			inventory.saveEx();
			touch("M_Inventory", inventoryId, trx);
			return query("SELECT Updated FROM M_Inventory WHERE M_Inventory_ID=?", trx,
				r -> r.getTimestamp(1), inventoryId).get(0);
		});
	}

	/** Indica si todos los esquemas contables activos visibles usan CLP. */
	public boolean isCostCurrencyClp() {
		// Returns true only when at least one active schema exists and every one is readable with
		// a readable CLP currency. A denied check returns false instead of throwing.
		resetAccess();
		try {
			tableAccess("C_AcctSchema", false, "C_Currency_ID", "IsActive");
			tableAccess("C_Currency", false, "ISO_Code");
			return DB.getSQLValue(null, "SELECT CASE WHEN COUNT(*)>0 AND BOOL_AND("
					+ "a.C_AcctSchema_ID IN (" + readable("C_AcctSchema") + ") "
					+ "AND c.C_Currency_ID IN (" + readable("C_Currency")
					+ ") AND COALESCE(c.ISO_Code,'')='CLP') THEN 1 ELSE 0 END "
				+ "FROM C_AcctSchema a LEFT JOIN C_Currency c ON c.C_Currency_ID=a.C_Currency_ID "
				+ "WHERE a.AD_Client_ID=? AND a.IsActive='Y'", clientId) == 1;
		} catch (AdempiereException denied) {
			return false;
		}
	}

	private void saveInventoryLine(MInventory inventory, Line request, int number, int locatorId, int chargeId) {
		// Lines created here never carry an attribute set instance, and the locator must belong to
		// the inventory's warehouse.
		if (request.asiId() != 0) throw error("Las líneas nuevas con lote o serie deben prepararse en la ventana Consumo.");
		PO locator = reference("M_Locator", locatorId, inventory.get_TrxName());
		if (locator.get_ValueAsInt("M_Warehouse_ID") != inventory.getM_Warehouse_ID())
			throw error("La ubicación no pertenece al almacén del consumo.");
		MInventoryLine line = new MInventoryLine(ctx, 0, inventory.get_TrxName());
		line.setAD_Org_ID(inventory.getAD_Org_ID());
		line.setM_Inventory_ID(inventory.get_ID());
		line.setLine(number);
		line.setM_Locator_ID(locatorId);
		line.setM_Product_ID(request.productId());
		line.setM_AttributeSetInstance_ID(0);
		line.setQtyInternalUse(request.quantity());
		line.setC_Charge_ID(chargeId);
		// C_UOM_ID is set by column name, so it holds the requested unit, which validateLines has
		// already matched to the product's base unit.
		line.set_ValueOfColumn("C_UOM_ID", request.uomId());
		line.setDescription("Componente de consumo");
		recordAccess(line, true, "M_Inventory_ID", "M_Product_ID", "QtyInternalUse", "C_UOM_ID",
			"M_Locator_ID", "C_Charge_ID", "M_AttributeSetInstance_ID", "Line", "Description");
		line.saveEx();
	}

	public List<Result> complete(List<Integer> inventoryIds) {
		// Each distinct id is completed in its own transaction, in ascending order. A failure is
		// recorded in its Result and the rest continue.
		resetAccess();
		identity(true);
		if (inventoryIds == null || inventoryIds.isEmpty() || inventoryIds.size() > MAX_VEHICLES)
			throw error("Seleccione consumos para completar.");
		List<Result> result = new ArrayList<>();
		for (int id : inventoryIds.stream().distinct().sorted().toList())
			try {
				result.add(transaction("VehicleComplete", trx -> completeOne(id, trx)));
			} catch (RuntimeException ex) {
				result.add(failedResult(0, id, ex));
			}
		return List.copyOf(result);
	}

	private Result completeOne(int id, String trx) {
		resetAccess();
			// A first read without locks finds the vehicle, so its product row is locked before
			// the inventory row, the same order generateOne uses.
			MInventory candidate = new MInventory(ctx, id, trx);
			consumptionAccess(candidate, true);
			recordAccess(candidate, true, "M_Product_ID", "DocStatus");
			int target = candidate.get_ValueAsInt("M_Product_ID");
			if (target > 0) lock("M_Product", target, trx);
			lock("M_Inventory", id, trx);
			MInventory inventory = new MInventory(ctx, id, trx);
			consumptionAccess(inventory, true);
			recordAccess(inventory, true, "DocStatus", "DocAction", "Processed",
					"Processing", "Posted", "M_Product_ID", "M_Warehouse_ID", "MovementDate");
			int vehicle = inventory.get_ValueAsInt("M_Product_ID");
			// If the vehicle changed between the unlocked read and the reload under lock, the call
			// is refused instead of completing for another vehicle.
			if (vehicle != target)
				throw error("El vehículo del consumo cambió; actualice antes de completar.");
			if (vehicle > 0) {
				MProduct product = new MProduct(ctx, vehicle, trx);
				recordAccess(product, false, "Name");
			}
			actionAccess(inventory, MInventory.ACTION_Complete);
			// Completing twice is not an error: a CO or CL document returns success without being
			// processed again.
			if (Set.of("CO", "CL").contains(inventory.getDocStatus()))
				return new Result(vehicle, id, inventory.getDocumentNo(), true, "Ya estaba completado.");
			if (!pending(inventory.getDocStatus()) || inventory.isProcessing())
				throw error("El estado del consumo no permite completarlo.");
			// Cost setup is validated for the vehicle before processIt, so a missing cost type
			// fails here with a readable message.
			if (vehicle > 0)
				validateCostConfiguration(vehicle, inventory.getAD_Org_ID(), trx);
			List<Line> lines = loadLines(id, false, trx);
		validateLines(lines, vehicle, trx);
		validateConsumptionDimensions(inventory, trx);
		// processIt can return false or leave another status; both cases throw, so transaction()
		// rolls back and the failure shows the filtered process message.
		if (!inventory.processIt(MInventory.ACTION_Complete))
			throw error("No se pudo completar " + inventory.getDocumentNo() + ": "
				+ documentMessage(inventory.getProcessMsg()));
		inventory.saveEx();
		if (!MInventory.STATUS_Completed.equals(inventory.getDocStatus()))
			throw error("El documento no quedó completado: " + documentMessage(inventory.getProcessMsg()));
		String rawProcessMessage = inventory.getProcessMsg();
		String completionMessage = (rawProcessMessage == null || rawProcessMessage.isBlank()
				? "Consumo completado."
				: "Consumo completado. " + documentMessage(rawProcessMessage));
		return new Result(vehicle, id, inventory.getDocumentNo(), true, completionMessage);
	}

	private void validateConsumptionDimensions(MInventory inventory, String trx) {
		tableAccess("M_Inventory", false, "C_DocType_ID", "C_Project_ID");
		// The warehouse must belong to the inventory's organization, and the document type must be
		// MMI and in organization 0 or the same organization.
		PO warehouse = reference("M_Warehouse", inventory.getM_Warehouse_ID(), trx);
		PO docType = reference("C_DocType", inventory.getC_DocType_ID(), trx);
		int orgId = inventory.getAD_Org_ID();
		if (warehouse.getAD_Org_ID() != orgId
				|| (docType.getAD_Org_ID() != 0 && docType.getAD_Org_ID() != orgId)
				|| !"MMI".equals(docType.get_ValueAsString("DocBaseType")))
			throw error("La bodega o el tipo de documento no corresponde al consumo de esta organización.");
		if (inventory.getC_Project_ID() > 0) {
			PO project = MTable.get(ctx, "C_Project").getPO(inventory.getC_Project_ID(), trx);
			recordAccess(project, false, "AD_Org_ID");
			if (project.getAD_Org_ID() != 0 && project.getAD_Org_ID() != orgId)
				throw error("El proyecto pertenece a otra organización.");
		}
		Set<Integer> locators = new LinkedHashSet<>(), charges = new LinkedHashSet<>();
		// All lines, including ones loadLines skips, must be writable and in the header
		// organization; their locators and positive charges are gathered for one count each.
		for (MInventoryLine line : inventory.getLines(true)) {
			recordAccess(line, true, "QtyInternalUse", "M_Product_ID", "M_AttributeSetInstance_ID",
				"C_Charge_ID", "M_Locator_ID");
			if (line.getAD_Org_ID() != orgId)
				throw error("Las líneas deben pertenecer a la organización del consumo.");
			locators.add(line.getM_Locator_ID());
			if (line.getC_Charge_ID() > 0) charges.add(line.getC_Charge_ID());
		}
		tableAccess("M_Locator", false, "M_Warehouse_ID", "IsActive");
		String locatorIds = locators.stream().map(String::valueOf).collect(Collectors.joining(","));
		// Each distinct locator must be active, readable and in the inventory's warehouse: the
		// matching count has to equal the number of distinct locators.
		int visibleLocators = DB.getSQLValue(trx,
			"SELECT COUNT(*) FROM M_Locator WHERE AD_Client_ID=? AND M_Warehouse_ID=? "
				+ "AND IsActive='Y' AND M_Locator_ID IN (" + locatorIds + ") "
				+ "AND M_Locator_ID IN (" + readable("M_Locator") + ")",
			clientId, inventory.getM_Warehouse_ID());
		if (visibleLocators != locators.size())
			throw error("Revise las ubicaciones: deben estar autorizadas y pertenecer a la bodega del consumo.");
		if (!charges.isEmpty()) {
			tableAccess("C_Charge", false, "AD_Org_ID", "IsActive");
			String chargeIds = charges.stream().map(String::valueOf).collect(Collectors.joining(","));
			// Same counting test for charges, which must be active, readable and in organization 0
			// or the inventory's organization.
			int visibleCharges = DB.getSQLValue(trx,
				"SELECT COUNT(*) FROM C_Charge WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) "
					+ "AND IsActive='Y' AND C_Charge_ID IN (" + chargeIds + ") "
					+ "AND C_Charge_ID IN (" + readable("C_Charge") + ")",
				clientId, orgId);
			if (visibleCharges != charges.size())
				throw error("Revise los cargos de las líneas para esta organización.");
		}
	}

	private boolean costConfigurationValid(int productId, int orgId, String trx) {
		// Turns the validation into a boolean for vehicleSummaries, which marks the projection
		// incomplete instead of failing.
		try {
			validateCostConfiguration(productId, orgId, trx);
			return true;
		} catch (AdempiereException invalid) {
			return false;
		}
	}

	/** Valida los esquemas contables de la compañía y resuelve el tipo de costo del producto. */
	private void validateCostConfiguration(int productId, int orgId, String trx) {
		// Every accounting schema of the client must be active and owned by it, and
		// InventoryCostDistribution.resolveCostType must accept each one for the product and
		// organization.
		MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(ctx, clientId, trx);
		if (schemas == null || schemas.length == 0)
			throw error("No existen esquemas contables para la compañía.");
		for (MAcctSchema schema : schemas) {
			if (!schema.isActive() || schema.getAD_Client_ID() != clientId)
				throw error("El esquema contable no está activo o no pertenece a la compañía.");
			InventoryCostDistribution.resolveCostType(schema, productId, orgId);
		}
	}

	private static String message(RuntimeException ex) {
		return userMessage(ex);
	}

	private Result failedResult(int vehicleId, int inventoryId, RuntimeException cause) {
		// For an inventory it replaces the vehicle id with the document's and adds its number. For
		// a vehicle it prefixes the product code and name. A failed lookup keeps the plain
		// message.
		String text = message(cause);
		String documentNo = "";
		try {
			if (inventoryId > 0) {
				MInventory document = new MInventory(ctx, inventoryId, null);
				recordAccess(document, false, "DocumentNo", "M_Product_ID");
				documentNo = document.getDocumentNo();
				vehicleId = document.get_ValueAsInt("M_Product_ID");
			} else if (vehicleId > 0) {
				MProduct product = new MProduct(ctx, vehicleId, null);
				recordAccess(product, false, "Value", "Name");
				text = product.getValue() + " · " + product.getName() + ": " + text;
			}
		} catch (AdempiereException nonTransientLookupFailure) {
			// Sin acceso al registro se conserva el mensaje original.
		}
		return new Result(vehicleId, inventoryId, documentNo, false, text);
	}

	/** Devuelve mensajes funcionales y oculta diagnósticos técnicos. */
	public static String userMessage(RuntimeException ex) {
		// FunctionalError and IllegalArgumentException texts are shown after filtering. Other
		// AdempiereExceptions without a cause are shown only when the filter leaves them
		// unchanged. Everything else is logged and replaced by the generic text.
		if (ex instanceof FunctionalError || ex instanceof IllegalArgumentException)
			return documentMessage(ex.getMessage());
		if (ex instanceof AdempiereException && ex.getCause() == null) {
			String safe = documentMessage(ex.getMessage());
			if (safe.equals(ex.getMessage()))
				return safe;
		}
		LOG.log(Level.SEVERE, "Error técnico en Consumo de vehículos", ex);
		return "No se pudo realizar la operación. Actualice y, si persiste, solicite revisar el registro de Eureka.";
	}

	private static String documentMessage(String message) {
		// Hides messages that look technical: over 800 characters, or containing SQL keywords,
		// driver or exception names, stack frames or "error:".
		if (message == null || message.isBlank())
			return "Revise la configuración y el estado del documento.";
		String lower = message.toLowerCase(Locale.ROOT);
		if (message.length() > 800 || lower.contains("sqlstate") || lower.contains("org.postgresql")
				|| lower.contains("exception") || lower.contains("select ") || lower.contains("insert into")
				|| lower.contains("update ") || lower.contains("constraint") || lower.contains("delete from")
				|| lower.contains(" at org.") || lower.contains("error:"))
			return "No se pudo procesar el documento. Solicite revisar el registro de Eureka.";
		return message;
	}

	private void touch(String table, int id, String trx) {
		// The table name is inserted into the SQL, so only the two tables listed here are
		// accepted. Updated is set with clock_timestamp(), the actual time of the call.
		if (!Set.of("PP_Product_BOM", "M_Inventory").contains(table))
			throw error("Registro no admitido.");
		int count = DB.executeUpdateEx("UPDATE " + table + " SET Updated=clock_timestamp(),UpdatedBy=? WHERE "
				+ table + "_ID=? AND AD_Client_ID=?", new Object[] { Env.getAD_User_ID(ctx), id, clientId }, trx);
		if (count != 1) throw error("El registro ya no está disponible.");
	}

	<T> List<T> query(String sql, String trx, RowMapper<T> mapper, Object... params) {
		// Runs a parameterized query and maps every row. AdempiereExceptions thrown by a mapper
		// pass through unchanged, so access refusals raised inside mappers keep their messages.
		List<T> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			DB.setParameters(ps, params);
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) result.add(mapper.map(rs)); }
		} catch (Exception ex) {
			throw ex instanceof AdempiereException e ? e
					: new AdempiereException("No se pudo consultar Consumo de vehículos.", ex);
		}
		return result;
	}

	static void validatePage(int page, int size) {
		// Bounds the page size to 1..30. The second test keeps page*size at or below
		// Integer.MAX_VALUE: with size 30, pages above 71582788 are refused.
		if (page < 0 || size < 1 || size > MAX_PAGE_SIZE)
			throw error("La página solicitada no es válida.");
		if (page > Integer.MAX_VALUE / size)
			throw error("La página solicitada excede el límite permitido.");
	}

	static int adjustedPage(int page, int size, int total) {
		// With no rows the page is kept. Otherwise a page past the end becomes the last one: total
		// 61, size 30 and page 3 give 90 ≥ 61, so page 2.
		return total > 0 && page * size >= total ? (total - 1) / size : page;
	}

	<T> T transaction(String name, Function<String, T> work) {
		// Creates a named transaction, commits when the work returns and rolls back on any
		// exception. Checked exceptions are wrapped in AdempiereException, and the transaction is
		// always closed.
		Trx trx = Trx.get(Trx.createTrxName(name), true);
		try {
			T result = work.apply(trx.getTrxName());
			trx.commit(true);
			return result;
		} catch (Exception ex) {
			trx.rollback();
			throw ex instanceof RuntimeException e ? e : new AdempiereException(ex);
		} finally {
			trx.close();
		}
	}

	private void lock(String table, int id, String trx) {
		// Locks the row with FOR UPDATE inside the given transaction. A missing row, another
		// client's row or an id of zero or less fails with the same message.
		int found = DB.getSQLValue(trx, "SELECT " + table + "_ID FROM " + table + " WHERE "
				+ table + "_ID=? AND AD_Client_ID=? FOR UPDATE", id, clientId);
		if (found != id || id <= 0) throw error("El registro ya no está disponible.");
	}

	private void checkVersion(PO po, Timestamp expected) {
		// Exact Timestamp equality with the caller's last seen Updated; a null expected value
		// always fails.
		if (expected == null || !expected.equals(po.getUpdated()))
			throw error("El registro cambió. Actualice antes de guardar.");
	}

	static AdempiereException error(String message) {
		// Returns rather than throws, so callers write "throw error(...)" and the compiler sees
		// that the branch ends.
		return new FunctionalError(message);
	}
}
