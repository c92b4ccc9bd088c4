/*
 * Turns operator-selected stock quantities into inventory movements that bring materials to
 * production consumption locators, and records each movement line against the production need it
 * serves. create first validates every request against needs re-read under locks and checks role
 * permissions and destination rules. It then locks lots by product, builds one movement per source
 * organization and allocates stock for each request. Finally it either completes the movements and
 * moves consumption lines to their chosen destinations, or hands the movements to a responsible
 * user, leaving the destinations to applyCompletedDestinations. shortages runs the same allocation
 * without saving anything, to report where the selected sources fall short.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUOM;
import org.compiere.model.MWarehouse;
import org.compiere.model.inventory.MovementValidationService;
import org.compiere.model.production.ProductionStockService.Need;
import org.compiere.model.production.ProductionStockService.StockAllocation;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Allocates explicitly selected stock to production through warehouse movements.
 */
public final class ProductionPickingService {
	/**
	 * Prevents instantiation.
	 */
	private ProductionPickingService() {}

	/**
	 * Selected quantity requested for a frozen need.
	 *
	 * @param productionId using production.
	 * @param sourceLineId source row.
	 * @param locatorId source locator.
	 * @param quantity selected quantity.
	 */
	public record Request(int productionId, int sourceLineId, int locatorId, BigDecimal quantity, int destinationLocatorId, int asiId) {
		/**
		 * Creates a request using the need's own destination locator.
		 */
		public Request(int productionId, int sourceLineId, int locatorId, BigDecimal quantity) {
			// Zero for destination and attribute set means the need's production locator and the
			// need's own attribute set are used, since create and requestNeed take these values
			// only when they are above zero.
			this(productionId, sourceLineId, locatorId, quantity, 0, 0);
		}

		/**
		 * Creates a request.
		 */
		public Request(int productionId, int sourceLineId, int locatorId, BigDecimal quantity, int destinationLocatorId) {
			// A zero attribute set keeps the need's planned attribute set.
			this(productionId, sourceLineId, locatorId, quantity, destinationLocatorId, 0);
		}
	}

	/**
	 * Shortage detected while choosing a source.
	 *
	 * @param productionId using production.
	 * @param sourceLineId source row.
	 * @param productId product to purchase or transfer.
	 * @param asiId required attributes.
	 * @param locatorId source locator.
	 * @param requested selected quantity.
	 * @param available releasable quantity.
	 */
	public record Shortage(int productionId, int sourceLineId, int productId, int asiId, int locatorId,
			BigDecimal requested, BigDecimal available) {}

	/**
	 * Created movement identity.
	 */
	public record Document(int id, String documentNo) {}

	/**
	 * Creates one warehouse movement per source organization with allocation snapshots.
	 *
	 * @param ctx context.
	 * @param productionIds productions intended for production.
	 * @param requests explicit positive allocations.
	 * @param docTypeId Movement DocType selected by the operator.
	 * @param electronic whether the operator selected the electronic option.
	 * @param trx active transaction.
	 * @return created movement identities.
	 */
	public static List<Document> create(Properties ctx, List<Integer> productionIds, List<Request> requests,
			int docTypeId, boolean electronic, String trx) {
		// Passes zero as the responsible user, so the movements are completed at once and
		// consumption line destinations are updated in the same call.
		return create(ctx, productionIds, requests, docTypeId, electronic, 0, trx);
	}

	/**
	 * Creates one warehouse movement per source organization and optionally queues it for user validation.
	 *
	 * @param ctx context.
	 * @param productionIds productions intended for production.
	 * @param requests explicit positive allocations.
	 * @param docTypeId Movement DocType selected by the operator.
	 * @param electronic whether the operator selected the electronic option.
	 * @param responsibleUserId user allowed to review and validate; 0 processes immediately.
	 * @param trx active transaction.
	 * @return created movement identities queued for or completed through validation.
	 */
	public static List<Document> create(Properties ctx, List<Integer> productionIds, List<Request> requests,
			int docTypeId, boolean electronic, int responsibleUserId, String trx) {
		// Every named lock, row lock and save below is bound to trx, so the whole picking commits
		// or rolls back together with the caller's transaction.
		ProductionData.requireTransaction(trx);
		if (productionIds == null || productionIds.isEmpty() || requests == null || requests.isEmpty())
			throw fail("Seleccione producciones y cantidades para recoger.");
		// The TreeSet drops duplicate production ids and sorts them, so locks are always taken in
		// ascending order; the 200 cap applies to the deduplicated productions, the 2000 cap to
		// the raw request count.
		var ids = new TreeSet<Integer>(productionIds);
		if (ids.size() > 200 || requests.size() > 2000)
			throw fail("Prepare un máximo de 200 producciones por picking.");
		// Flow ids are collected first so that flow locks are taken in ascending order before any
		// production lock; productions with no flow (id 0 or below) add none.
		var flows = new TreeSet<Integer>();
		for (var id : ids) {
			var production = ProductionAccess.requireProduction(ctx, id, false, trx);
			int flow = ProductionData.id(production, "AJ_Flow_ID");
			if (flow > 0) flows.add(flow);
		}
		for (var flow : flows) ProductionData.lock("production-flow:" + flow, trx);
		for (var id : ids) ProductionData.lock("production-picking:" + id, trx);
		// Lock the selected productions together with their linked sub-productions.
		var documentsToLock = new TreeSet<Integer>(ids);
		// This first read only finds which sub-productions and source lines to row-lock; the needs
		// used for validation are read again once those locks are held.
		List<Need> initial = ProductionStockService.pickingNeeds(ctx, new ArrayList<>(ids), trx);
		for (Need need : initial)
			if (need.linkedSubProductionId > 0) documentsToLock.add(need.linkedSubProductionId);
		// Ids come from a TreeSet, so the FOR UPDATE row locks are taken in ascending order, and
		// the client filter limits them to the caller's client.
		for (int id : documentsToLock)
			DB.getSQLValueEx(trx,
				"SELECT M_Production_ID FROM adempiere.M_Production WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
				id, Env.getAD_Client_ID(ctx));
		var initialLines = new TreeSet<Integer>();
		for (Need need : initial) initialLines.add(need.sourceLineId);
		// Lock the selected source lines.
		for (int id : initialLines)
			DB.getSQLValueEx(trx,
				"SELECT M_ProductionLine_ID FROM adempiere.M_ProductionLine WHERE M_ProductionLine_ID=? AND AD_Client_ID=? FOR UPDATE",
				id, Env.getAD_Client_ID(ctx));
		Map<String, Need> pending = new HashMap<>();
		// Needs are re-read after every lock is held and keyed by production and source line, so
		// the quantities checked below reflect the locked state.
		for (Need need : ProductionStockService.pickingNeeds(ctx, new ArrayList<>(ids), trx))
			pending.put(key(need.productionId, need.sourceLineId), need);
		var ordered = new ArrayList<>(requests);
		// Requests are ordered by product, then production, then source line, so lot locks and
		// allocations follow the same order on every call; a request with no matching need sorts
		// as product 0 and is rejected in the loop below.
		ordered.sort(Comparator.comparingInt((Request request) -> {
			Need need = pending.get(key(request.productionId(), request.sourceLineId()));
			return need == null ? 0 : need.productId;
		}).thenComparingInt(Request::productionId).thenComparingInt(Request::sourceLineId));
		var totals = new HashMap<String, BigDecimal>();
		var sources = new HashMap<Integer, MLocator>();
		var destinations = new HashMap<Integer, MLocator>();
		var destinationLines = new LinkedHashMap<Integer, MProductionLine>();
		var requestedDestinations = new HashMap<Integer, Integer>();
		var writableProductions = new HashSet<Integer>();
		var precisions = new HashMap<Integer, Integer>();
		var writableOrgs = new HashSet<Integer>();
		// This first pass only validates and caches; nothing is saved until every request has
		// passed, so a rejected request leaves no movement behind.
		for (Request request : ordered) {
			Need need = pending.get(key(request.productionId(), request.sourceLineId()));
			if (need == null || !ids.contains(request.productionId()))
				throw fail("La selección cambió. Vuelva a abrir el modo picking.");
			if (request.quantity() == null || request.quantity().signum() <= 0)
				throw fail("Las cantidades a recoger deben ser positivas.");
			if (request.asiId() > 0 && need.asiId > 0 && request.asiId() != need.asiId)
				throw fail("El conjunto de atributos no corresponde a la necesidad congelada.");
			// Totals accumulate per production and source line across requests. For example, a
			// need of 10 picked as 6 from one locator and 5 from another reaches 11 on the second
			// request and fails.
			BigDecimal total = totals.merge(key(request.productionId(), request.sourceLineId()), request.quantity(), BigDecimal::add);
			if (total.compareTo(need.quantity) > 0)
				throw fail("La cantidad asignada supera el pendiente de la producción. Actualice el picking.");
			// Product checks and the standard precision of the product's unit are done once per
			// product and cached.
			Integer precision = precisions.get(need.productId);
			if (precision == null) {
				ProductAttributeIdentityService.requireProduct(ctx, need.productId, trx);
				MProduct product = new MProduct(ctx, need.productId, trx);
				precision = MUOM.get(ctx, product.getC_UOM_ID()).getStdPrecision();
				precisions.put(need.productId, precision);
			}
			// Source allocations must never create or increase inventory through rounding.
			if (request.quantity().stripTrailingZeros().scale() > precision.intValue())
				throw fail("La cantidad tiene más decimales que la unidad del producto.");
			// Source locators are cached by id, so the read-access and active checks on the
			// locator and its warehouse run only on first use.
			MLocator source = sources.get(request.locatorId());
			if (source == null) {
				source = new MLocator(ctx, request.locatorId(), trx);
				ProductionAccess.requireRecord(ctx, source, false);
				if (!source.isActive()) throw fail("La ubicación origen ya no está activa.");
				// An active locator may still belong to a deactivated warehouse.
				MWarehouse warehouse = new MWarehouse(ctx, source.getM_Warehouse_ID(), trx);
				ProductionAccess.requireRecord(ctx, warehouse, false);
				if (!warehouse.isActive()) throw fail("La bodega origen ya no está activa.");
				sources.put(source.get_ID(), source);
			}
			// A consumption line may receive only one destination per picking.
			int destinationId = request.destinationLocatorId() > 0 ? request.destinationLocatorId() : need.productionLocatorId;
			// putIfAbsent returns the destination already recorded for this source line, so a
			// second request for the same line with another destination fails here.
			Integer previousDestination = requestedDestinations.putIfAbsent(need.sourceLineId, destinationId);
			if (previousDestination != null && previousDestination.intValue() != destinationId)
				throw fail("Una línea de consumo no puede tener dos ubicaciones destino en el mismo picking.");
			// Each source line is loaded and checked once; the cached object is later used to
			// write the new destination.
			MProductionLine sourceLine = destinationLines.get(need.sourceLineId);
			if (sourceLine == null) {
				sourceLine = new MProductionLine(ctx, need.sourceLineId, trx);
				ProductionAccess.requireRecord(ctx, sourceLine, false);
				if (sourceLine.getM_Production_ID() != need.productionId || sourceLine.isEndProduct())
					throw fail("La línea de consumo seleccionada ya no es válida.");
				if (sourceLine.getParent() != null && sourceLine.getParent().isProcessed())
					throw fail("La producción de la línea de consumo ya está procesada.");
				// Moving a line to a new consumption locator is refused while material already
				// prepared for it sits elsewhere. Otherwise the move needs write access to the
				// line, its production, the production window and the line's locator column.
				if (sourceLine.getM_Locator_ID() != destinationId) {
					if (ProductionStockService.prepared(ctx, need.productionId, need.requirementId, need.sourceLineId,
						need.productId, need.asiId, need.kind, trx).signum() > 0)
						throw fail("Esta línea ya tiene materiales recogidos en otra ubicación. "
							+ "Traslade primero lo preparado y cambie la ubicación de consumo "
							+ "en la producción antes de continuar.");
					// Changing the consumption locator requires write access to the line and its production.
					ProductionAccess.requireRecord(ctx, sourceLine, true);
					// add returns false for a production already checked, so the production-level
					// write and window checks run once per production.
					if (writableProductions.add(need.productionId)) {
						ProductionAccess.requireProduction(ctx, need.productionId, true, trx);
						MTable productionTable = MTable.get(ctx, MProduction.Table_ID);
						if (productionTable == null || productionTable.getAD_Window_ID() <= 0
							|| !Boolean.TRUE.equals(MRole.getDefault(ctx, false)
								.getWindowAccess(productionTable.getAD_Window_ID())))
							throw fail("El rol necesita acceso editable a la ventana de producción para cambiar su ubicación de consumo.");
					}
					int locatorColumn = MColumn.getColumn_ID(MProductionLine.Table_Name, MProductionLine.COLUMNNAME_M_Locator_ID);
					if (locatorColumn <= 0 || !MRole.getDefault(ctx, false)
						.isColumnAccess(MProductionLine.Table_ID, locatorColumn, false))
						throw fail("El rol no puede modificar la ubicación de consumo de la producción.");
				}
				destinationLines.put(need.sourceLineId, sourceLine);
			}
			MLocator destination = destinations.get(destinationId);
			if (destination == null) {
				destination = new MLocator(ctx, destinationId, trx);
				ProductionAccess.requireRecord(ctx, destination, false);
				destinations.put(destination.get_ID(), destination);
			}
			// A request fails if its source and destination are the same locator or the
			// destination is inactive; the destination warehouse is reloaded and checked for every
			// request.
			if (!destination.isActive() || source.get_ID() == destination.get_ID())
				throw fail("Seleccione una ubicación origen diferente a la ubicación de producción.");
			MWarehouse destinationWarehouse = new MWarehouse(ctx, destination.getM_Warehouse_ID(), trx);
			ProductionAccess.requireRecord(ctx, destinationWarehouse, false);
			if (!destinationWarehouse.isActive()) throw fail("La bodega destino ya no está activa.");
			// Deny unauthorized production org before any movement is created.
			if (!MRole.getDefault(ctx, false).isOrgAccess(destination.getAD_Org_ID(), true))
				throw fail("El rol no puede ingresar materiales a la organización de producción.");
			// Validate every distinct source organization before any movement header is saved.
			if (writableOrgs.add(source.getAD_Org_ID())) {
				requireCreate(ctx, "M_Movement", source.getAD_Org_ID(), "C_DocType_ID",
					"MovementDate", "Description");
				requireCreate(ctx, "M_MovementLine", source.getAD_Org_ID(), "M_Movement_ID",
					"M_Locator_ID", "M_LocatorTo_ID", "M_Product_ID",
					"M_AttributeSetInstance_ID", "MovementQty");
				requireCreate(ctx, "AJ_ProductionMoveAllocation", source.getAD_Org_ID(),
					"M_MovementLine_ID", "M_Production_ID", "SourceLine_ID", "AJ_Flow_ID",
					"AJ_ProductionLot_ID", "MovementKind", "Qty");
			}
		}
		// Lock lots in a deterministic product order.
		var products = new TreeSet<Integer>();
		// The pending lookup cannot be null here, because the validation pass rejected any request
		// without a need.
		for (Request request : ordered)
			products.add(pending.get(key(request.productionId(), request.sourceLineId())).productId);
		// Lots are locked once per product in ascending order, matching the request sort, before
		// any movement is saved.
		for (int product : products)
			ProductionStockService.lockLot(ctx, product, 0, trx);
		// Movements are keyed by source organization in first-use order, so the returned list
		// follows the sorted requests; allocated is shared by every allocate call in this run.
		var documents = new LinkedHashMap<Integer, MMovement>();
		var allocated = new LinkedHashMap<String, BigDecimal>();
		// One timestamp serves as the movement date of every movement created in this call.
		Timestamp date = new Timestamp(System.currentTimeMillis());
		for (Request request : ordered) {
			Need need = pending.get(key(request.productionId(), request.sourceLineId()));
			MLocator source = sources.get(request.locatorId());
			int orgId = source.getAD_Org_ID();
			// A movement header is created and saved the first time a source organization is met;
			// later requests from that organization add lines to the same header.
			MMovement movement = documents.get(orgId);
			if (movement == null) {
				// The selected document type must be accessible, active and a material movement for this organization.
				String docTypeSql = MRole.getDefault(ctx, false).addAccessSQL(
					"SELECT C_DocType.C_DocType_ID FROM adempiere.C_DocType WHERE C_DocType.C_DocType_ID=?"
						+ " AND C_DocType.AD_Client_ID IN (0,?) AND C_DocType.AD_Org_ID IN (0,?)"
						+ " AND C_DocType.IsActive='Y' AND C_DocType.DocBaseType='MMM'"
						+ (electronic ? " AND C_DocType.EK_SIICode='52'" : ""),
					"C_DocType", true, false);
				// Any result other than the requested id means the type is not usable for this
				// organization, and no header is saved.
				if (DB.getSQLValueEx(trx, docTypeSql, docTypeId, Env.getAD_Client_ID(ctx), orgId) != docTypeId)
					throw fail("Configure un tipo de traslado compatible con la organización de origen y la opción DTE.");
				movement = new MMovement(ctx, 0, trx);
				movement.setAD_Org_ID(orgId);
				movement.setC_DocType_ID(docTypeId);
				movement.setMovementDate(date);
				movement.setDescription("Picking de materiales de producción");
				movement.saveEx();
				documents.put(orgId, movement);
			}
			// Apply the selected attribute set only for this request.
			Need selectedNeed = requestNeed(ctx, need, request, trx);
			// Allocation is limited to the source warehouse and locator and tied to this movement;
			// the same allocated map is passed to every call in this run.
			List<StockAllocation> stock = ProductionStockService.allocate(ctx,
				selectedNeed, source.getM_Warehouse_ID(), source.get_ID(), movement.get_ID(), allocated, trx);
			BigDecimal supplied = stock.stream().map(allocation -> allocation.quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
			// Supply must match exactly. For example, a request for 5 answered with allocations of
			// 3 and 1 totals 4 and stops the call with an exception.
			if (supplied.compareTo(request.quantity()) != 0)
				throw fail("El stock liberado de la ubicación elegida es insuficiente. Actualice el picking.");
			// Each allocation becomes its own movement line, taking its locator and attribute set
			// from the allocation rather than from the request.
			for (StockAllocation assignment : stock) {
				MMovementLine line = new MMovementLine(movement);
				// Same destination rule as in the validation pass, so it matches the destination
				// recorded for the source line.
				int destinationId = request.destinationLocatorId() > 0
					? request.destinationLocatorId() : need.productionLocatorId;
				line.setM_Locator_ID(assignment.locatorId);
				line.setM_LocatorTo_ID(destinationId);
				line.setM_Product_ID(need.productId);
				line.setM_AttributeSetInstance_ID(assignment.asiId);
				line.setMovementQty(assignment.quantity);
				line.saveEx();
				// Links the saved movement line to the production, requirement, source line, kind,
				// flow and lot of the need it serves.
				ProductionStockService.allocateMovement(line, need.productionId, need.requirementId,
					need.sourceLineId, need.kind, need.flowId, need.lotId);
			}
		}
		var created = new ArrayList<Document>();
		for (MMovement movement : documents.values()) {
			// Each movement is checked as a whole after all its lines exist and before it is
			// queued or completed.
			ProductionStockService.validateMovement(movement);
			// With a responsible user, the movement is only prepared for validation and left
			// uncompleted, and the destination update below is skipped.
			if (responsibleUserId > 0) {
				MovementValidationService.prepareForValidation(ctx, movement, responsibleUserId, trx);
				created.add(new Document(movement.get_ID(), movement.getDocumentNo()));
				continue;
			}
			movement.setDocAction("CO");
			// A failed completion throws with the document's process message; the document is
			// saved only after success.
			if (!movement.processIt("CO"))
				throw fail(movement.getProcessMsg());
			movement.saveEx();
			created.add(new Document(movement.get_ID(), movement.getDocumentNo()));
		}
		// Apply chosen destinations only after every movement is complete.
		if (responsibleUserId <= 0)
			for (var entry : destinationLines.entrySet()) {
				// Every cached line got an entry in requestedDestinations during validation, so
				// this unboxing never meets null; lines already at their destination are not saved
				// again.
				int destinationId = requestedDestinations.get(entry.getKey());
				MProductionLine sourceLine = entry.getValue();
				if (sourceLine.getM_Locator_ID() != destinationId) {
					sourceLine.setM_Locator_ID(destinationId);
					sourceLine.saveEx();
				}
			}
		return created;
	}

	/**
	 * Moves only source-line destinations that the accountable user chose during validation.
	 *
	 * @param ctx context.
	 * @param movement validated movement.
	 * @param trx active transaction.
	 */
	public static void applyCompletedDestinations(Properties ctx, MMovement movement, String trx) {
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireRecord(ctx, movement, true);
		if (!movement.isProcessed() || !"CO".equals(movement.getDocStatus()))
			throw fail("Complete primero la guía para aplicar el destino de los materiales.");
		// Groups the active allocations of this movement's lines by source line, within the
		// caller's client and the movement's organization. Equal MIN and MAX to-locators prove a
		// single destination per line: lines moving to 50 and 50 pass, while 50 and 60 fail.
		String sql = "SELECT a.SourceLine_ID,MIN(ml.M_LocatorTo_ID),MAX(ml.M_LocatorTo_ID)"
			+ " FROM adempiere.AJ_ProductionMoveAllocation a JOIN adempiere.M_MovementLine"
			+ " ml ON ml.M_MovementLine_ID=a.M_MovementLine_ID"
			+ " WHERE ml.M_Movement_ID=?"
			+ " AND a.AD_Client_ID=?"
			+ " AND a.AD_Org_ID=?"
			+ " AND a.IsActive='Y'"
			+ " AND a.SourceLine_ID IS NOT NULL"
			+ " GROUP BY a.SourceLine_ID"
			+ " ORDER BY a.SourceLine_ID";
		try (var statement = DB.prepareStatement(sql, trx)) {
			statement.setInt(1, movement.get_ID());
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			statement.setInt(3, movement.getAD_Org_ID());
			try (var rows = statement.executeQuery()) {
				while (rows.next()) {
					if (rows.getInt(2) != rows.getInt(3))
						throw fail("La preparación tiene destinos distintos para una misma línea de producción.");
					// The production is read from the line so it can be locked before the line is
					// loaded and changed; ORDER BY makes these locks follow ascending source line
					// order.
					int productionId = DB.getSQLValueEx(trx,
						"SELECT M_Production_ID FROM adempiere.M_ProductionLine WHERE M_ProductionLine_ID=?",
						rows.getInt(1));
					ProductionData.lock("production:" + productionId, trx);
					MProductionLine line = new MProductionLine(ctx, rows.getInt(1), trx);
					ProductionAccess.requireRecord(ctx, line, true);
					MProduction production = ProductionAccess.requireProduction(ctx, line.getM_Production_ID(), true, trx);
					// A processed production makes the whole call fail instead of skipping that
					// line.
					if (production.isProcessed())
						throw fail("La producción ya fue procesada y no admite actualizar su ubicación.");
					// Only a differing locator is written, so a repeated call on the same movement
					// saves nothing new.
					if (line.getM_Locator_ID() != rows.getInt(2)) {
						line.setM_Locator_ID(rows.getInt(2));
						line.saveEx();
					}
				}
			}
		} catch (SQLException error) {
			// SQL errors are wrapped with a business message that keeps the original cause.
			throw new AdempiereException("No fue posible aplicar los destinos del picking validado.", error);
		}
	}

	/**
	 * Calculates each selected source's later shortage before any document is saved.
	 *
	 * @param ctx context.
	 * @param productionIds productions intended for production.
	 * @param requests explicit positive allocations.
	 * @param trx active transaction.
	 * @return deterministic list of source shortages.
	 */
	public static List<Shortage> shortages(Properties ctx, List<Integer> productionIds, List<Request> requests, String trx) {
		// Unlike create, empty input yields an empty list, and no transaction check or lock is
		// made, since nothing is saved.
		if (productionIds == null || productionIds.isEmpty() || requests == null || requests.isEmpty())
			return Collections.emptyList();
		var ids = new TreeSet<Integer>(productionIds);
		if (ids.size() > 200 || requests.size() > 2000)
			throw fail("Prepare un máximo de 200 producciones por picking.");
		Map<String, Need> pending = new HashMap<>();
		for (Need need : ProductionStockService.pickingNeeds(ctx, new ArrayList<>(ids), trx))
			pending.put(key(need.productionId, need.sourceLineId), need);
		var ordered = new ArrayList<>(requests);
		ordered.sort(Comparator.comparingInt((Request request) -> {
			Need need = pending.get(key(request.productionId(), request.sourceLineId()));
			// Requests without a need sort last, but the loop still rejects them.
			return need == null ? Integer.MAX_VALUE : need.productId;
		}).thenComparingInt(Request::productionId).thenComparingInt(Request::sourceLineId));
		// Results are grouped by identity, meaning product, effective attribute set and source
		// locator, because several needs may draw on the same stock.
		var allocated = new LinkedHashMap<String, BigDecimal>();
		var requestedByIdentity = new LinkedHashMap<String, BigDecimal>();
		var requestedByNeed = new HashMap<String, BigDecimal>();
		var suppliedByIdentity = new LinkedHashMap<String, BigDecimal>();
		var identityData = new LinkedHashMap<String, Shortage>();
		var sources = new HashMap<Integer, MLocator>();
		for (Request request : ordered) {
			// Quantity is checked before the need lookup here, the reverse of create, and neither
			// precision nor destination rules are checked.
			if (request.quantity() == null || request.quantity().signum() <= 0)
				throw fail("Las cantidades a recoger deben ser positivas.");
			Need need = pending.get(key(request.productionId(), request.sourceLineId()));
			if (need == null || !ids.contains(request.productionId()))
				throw fail("La selección cambió. Vuelva a abrir el modo picking.");
			BigDecimal requestedForNeed = requestedByNeed.merge(key(request.productionId(),
				request.sourceLineId()), request.quantity(), BigDecimal::add);
			if (requestedForNeed.compareTo(need.quantity) > 0)
				throw fail("La cantidad asignada supera el pendiente de la producción. Actualice el picking.");
			MLocator source = sources.get(request.locatorId());
			if (source == null) {
				source = new MLocator(ctx, request.locatorId(), trx);
				ProductionAccess.requireRecord(ctx, source, false);
				if (!source.isActive()) throw fail("La ubicación origen ya no está activa.");
				MWarehouse sourceWarehouse = new MWarehouse(ctx, source.getM_Warehouse_ID(), trx);
				ProductionAccess.requireRecord(ctx, sourceWarehouse, false);
				if (!sourceWarehouse.isActive()) throw fail("La bodega origen ya no está activa.");
				sources.put(request.locatorId(), source);
			}
			Need selectedNeed = requestNeed(ctx, need, request, trx);
			// Movement id 0 is passed because no movement exists yet; the shared allocated map is
			// passed to every call, as in create.
			List<StockAllocation> stock = ProductionStockService.allocate(ctx,
				selectedNeed, source.getM_Warehouse_ID(), source.get_ID(), 0, allocated, trx);
			BigDecimal available = stock.stream().map(allocation -> allocation.quantity)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
			// For example, product 7 with no attribute set from locator 50 gives the identity
			// "7:0:50".
			String identity = need.productId + ":" + selectedNeed.asiId + ":" + request.locatorId();
			requestedByIdentity.merge(identity, request.quantity(), BigDecimal::add);
			suppliedByIdentity.merge(identity, available, BigDecimal::add);
			// The first request for an identity supplies the production and source line reported
			// for it; the zero quantities are replaced when a shortage is built.
			identityData.putIfAbsent(identity, new Shortage(need.productionId, need.sourceLineId,
				need.productId, selectedNeed.asiId, request.locatorId(), BigDecimal.ZERO, BigDecimal.ZERO));
		}
		var result = new ArrayList<Shortage>();
		// Example: requests of 4 and 3 for one identity answered with 4 and 1 give requested 7 and
		// available 5, so one shortage is reported. Identities with enough supply are omitted, and
		// the order follows first appearance in the sorted requests.
		for (var entry : requestedByIdentity.entrySet()) {
			BigDecimal requested = entry.getValue();
			BigDecimal available = suppliedByIdentity.getOrDefault(entry.getKey(), BigDecimal.ZERO);
			if (available.compareTo(requested) < 0) {
				Shortage base = identityData.get(entry.getKey());
				result.add(new Shortage(base.productionId(), base.sourceLineId(), base.productId(),
					base.asiId(), base.locatorId(), requested, available));
			}
		}
		return result;
	}

	/**
	 * Formats a Java map key.
	 *
	 * @param production production identity.
	 * @param line source row identity.
	 * @return stable key.
	 */
	private static String key(int production, int line) {
		return production + ":" + line;
	}

	/**
	 * Applies a user-selected attribute set to an existing frozen need.
	 *
	 * @param ctx context.
	 * @param original authoritative planned need.
	 * @param request selected request.
	 * @param trx active transaction.
	 * @return selection-scoped need.
	 */
	private static Need requestNeed(Properties ctx, Need original, Request request, String trx) {
		// A negative attribute set is always rejected. A positive one must equal the planned one
		// when the need has one, and is then checked as a valid selection for the product.
		if (request.asiId() < 0 || original.asiId > 0 && request.asiId() > 0
			&& request.asiId() != original.asiId)
			throw fail("El conjunto de atributos no corresponde a la necesidad planificada.");
		if (request.asiId() > 0)
			ProductAttributeIdentityService.requireSelection(ctx, original.productId, request.asiId(), trx);
		// All identity fields are copied unchanged and only the attribute set and quantity come
		// from the request, so the need held in the pending map is never altered.
		var result = new Need();
		result.productionId = original.productionId;
		result.requirementId = original.requirementId;
		result.sourceLineId = original.sourceLineId;
		result.productId = original.productId;
		result.asiId = request.asiId() > 0 ? request.asiId() : original.asiId;
		result.sourceLocatorId = original.sourceLocatorId;
		result.productionLocatorId = original.productionLocatorId;
		result.flowId = original.flowId;
		result.lotId = original.lotId;
		result.linkedSubProductionId = original.linkedSubProductionId;
		result.stockReleased = original.stockReleased;
		result.kind = original.kind;
		result.quantity = request.quantity();
		return result;
	}

	/**
	 * Validates explicitly requested movement metadata for the active role.
	 *
	 * @param ctx context.
	 * @param tableName table that will be inserted.
	 * @param orgId requested organization.
	 * @param columnNames mandatory fields set by the service.
	 */
	private static void requireCreate(Properties ctx, String tableName, int orgId, String... columnNames) {
		// The role needs write access to the organization and the table; movement headers also
		// need an editable movement window.
		MRole role = MRole.getDefault(ctx, false);
		MTable table = MTable.get(ctx, tableName);
		if (table == null || !role.isOrgAccess(orgId, true) || !role.isTableAccess(table.get_ID(), false))
			throw fail("El rol no puede crear los documentos y asignaciones del picking.");
		if (MMovement.Table_Name.equals(tableName) && (table.getAD_Window_ID() <= 0
			|| !Boolean.TRUE.equals(role.getWindowAccess(table.getAD_Window_ID()))))
			throw fail("El rol necesita acceso editable a la ventana de movimientos.");
		// Each column the service sets must exist and be writable for the role, otherwise the
		// whole picking stops.
		for (String column : columnNames) {
			int columnId = MColumn.getColumn_ID(tableName, column);
			if (columnId <= 0 || !role.isColumnAccess(table.get_ID(), columnId, false))
				throw fail("El rol no puede definir todos los campos necesarios del picking.");
		}
	}

	/**
	 * Builds a controlled business failure.
	 *
	 * @param message operator-facing message.
	 * @return exception with that message.
	 */
	private static AdempiereException fail(String message) {
		// Returns rather than throws, so callers write throw fail(...) and the compiler sees each
		// failing branch end.
		return new AdempiereException(message);
	}
}
