/*
 * Guards and plans stock that leaves production-lot control: productions, inventory movements and
 * customer shipments are checked before their stock moves, and picking needs are built and filled
 * from on-hand stock. Each validate method locks the product and lot, checks the locator's
 * organization access and the lot's status through reason, then sums outgoing quantities per
 * product, lot and locator into Demand entries that requireStock compares with M_Storage. needs
 * turns production lines into Need records, less what prepared finds already allocated, and
 * allocate spreads one Need over warehouse stock. allocateMovement writes the allocation record
 * that validateMovement and prepared later read back.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.core.domains.models.X_M_InOutLine;
import org.adempiere.core.domains.models.X_M_MovementLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MWarehouse;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductionStockService {
	/**
	 * Selects which lot states reason lets through: a lot with status RL and kind M passes for
	 * every purpose except SHIPMENT, while an approved T lot is checked the same way for every
	 * purpose.
	 */
	public enum Purpose { PRODUCTION, MATERIAL_TRANSFER, SHIPMENT }

	/**
	 * One outstanding quantity of a product and lot for a production line, built by needs and
	 * filled by allocate; kind is M for components and T for finished output, and quantity is what
	 * remains after already prepared moves.
	 */
	public static final class Need {
		public int productionId, requirementId, sourceLineId, productId, asiId, sourceLocatorId, productionLocatorId, flowId, lotId;
		public BigDecimal quantity;
		public String kind;
		/** Sub-production that feeds the need's line, 0 when none. */
		public int linkedSubProductionId;
		/** Whether the need's stock is free to pick: no sub-production, or one completed or closed. */
		public boolean stockReleased;
	}

	/**
	 * One share of a Need taken from a single locator and lot, as returned by allocate.
	 */
	public static final class StockAllocation {
		public int locatorId, asiId;
		public BigDecimal quantity;
	}

	/**
	 * Running total of outgoing quantity for one product, lot and locator, kept as a positive sum
	 * so requireStock can compare it with on-hand stock.
	 */
	private static final class Demand {
		int product, asi, locator; BigDecimal quantity = BigDecimal.ZERO;
	}

	private ProductionStockService() { }

	/**
	 * Takes two named locks for the client, first on the product and then on the product and lot;
	 * callers sort their lines by product and lot before locking, which keeps the order of
	 * acquisition the same across callers.
	 */
	public static void lockLot(Properties ctx, int productId, int asiId, String trx) {
		ProductionData.lock("production-stock:" + Env.getAD_Client_ID(ctx) + ":" + productId, trx);
		ProductionData.lock("production-stock:" + Env.getAD_Client_ID(ctx) + ":" + productId + ":" + asiId, trx);
	}

	/**
	 * Returns an empty string when the product and lot may leave stock for the purpose, otherwise
	 * the message saying why not. Without the module or a product it allows everything; with no
	 * lot it refuses only when the product has any production lot, so a managed product must name
	 * its lot. Production lot rows for the product and lot are checked in order; a lot that passes
	 * is skipped and the first blocking one decides.
	 */
	public static String reason(Properties ctx, int productId, int asiId, Purpose purpose, String trx) {
		if (!ProductionData.installed() || productId <= 0)
			return "";
		ProductAttributeIdentityService.requireProduct(ctx, productId, trx);
		if (asiId <= 0) {
			int managed = DB.getSQLValueEx(trx,
					"SELECT COUNT(*) FROM adempiere.AJ_ProductionLot WHERE AD_Client_ID=? AND M_Product_ID=?",
					Env.getAD_Client_ID(ctx), productId);
			return managed > 0
					? "Seleccione una instancia de lote explícita para respetar su liberación y trazabilidad."
					: "";
		}
		List<PO> lots = ProductionData.list(ctx, "AJ_ProductionLot",
				"M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID", trx, productId, asiId);
		for (PO lot : lots) {
			ProductionAccess.requireRecord(ctx, lot, false);
			String status = ProductionData.text(lot, "Status");
			String kind = ProductionData.text(lot, "LotKind");
			// A lot with status RL and kind M passes for production and material transfer; for
			// SHIPMENT it falls through to the RL check below and is refused.
			if ("RL".equals(status) && "M".equals(kind) && purpose != Purpose.SHIPMENT)
				continue;
			// An AP lot of kind T passes only when approved equals produced, nothing is rejected,
			// its flow is at stage CO with CompletedAt set and a production, and that production
			// is completed or closed. Example: produced 100, approved 98, rejected 2 is refused on
			// the first test.
			if ("AP".equals(status) && "T".equals(kind)) {
				if (ProductionData.number(lot, "QtyApproved").compareTo(ProductionData.number(lot, "QtyProduced")) != 0
						|| ProductionData.number(lot, "QtyRejected").signum() != 0)
					return "El lote aprobado tiene cantidades de calidad inconsistentes; regularice su inspección antes de despachar.";
				PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", ProductionData.id(lot, "AJ_Flow_ID"), trx);
				ProductionAccess.requireRecord(ctx, flow, false);
				int productionId = ProductionData.id(flow, "M_Production_ID");
				if (!"CO".equals(ProductionData.text(flow, "Stage")) || flow.get_Value("CompletedAt") == null || productionId <= 0)
					return "El lote aprobado requiere cierre operativo de su producción principal.";
				MProduction main = ProductionAccess.requireProduction(ctx, productionId, false, trx);
				if (!"CO".equals(main.getDocStatus()) && !"CL".equals(main.getDocStatus()))
					return "La producción principal todavía no está completada.";
				continue;
			}
			// An RL lot reaching here is either not of kind M, or of kind M requested for
			// SHIPMENT.
			if ("RL".equals(status))
				return "La mezcla liberada sólo puede consumirse en producción.";
			if ("PC".equals(status))
				return "Lote retenido en control previo.";
			if ("MC".equals(status))
				return "Lote retenido en maceración.";
			if ("QC".equals(status))
				return "Lote retenido en control de calidad.";
			if ("RJ".equals(status))
				return "Lote rechazado: no puede consumirse ni despacharse.";
			if ("DS".equals(status))
				return "Lote descartado: no puede consumirse ni despacharse.";
			// Statuses not listed, including AP lots not of kind T, are refused by default.
			return "El estado del lote no permite esta salida.";
		}
		// No production lot rows for the product and lot means no restriction.
		return "";
	}

	/**
	 * Throws unless the role has organization access to the locator, reason finds no block, and,
	 * for a named lot, the product accepts that attribute instance; it checks status and access
	 * only, not quantity.
	 */
	private static void requireAvailable(Properties ctx, int product, int asi, int locator, Purpose purpose, String trx) {
		ProductAttributeIdentityService.requireProduct(ctx, product, trx);
		MLocator place = new MLocator(ctx, locator, trx);
		ProductionAccess.requireRecord(ctx, place, false);
		if (!MRole.getDefault(ctx, false).isOrgAccess(place.getAD_Org_ID(), true))
			throw new AdempiereException("El rol no puede mover stock en esta organización.");
		String blocked = reason(ctx, product, asi, purpose, trx);
		if (!blocked.isEmpty())
			throw new AdempiereException(blocked);
		if (asi > 0)
			ProductAttributeIdentityService.requireSelection(ctx, product, asi, trx);
	}

	/**
	 * Adds the absolute quantity to the entry keyed product:asi:locator, creating it on first use.
	 * Example: lines of -4 and -6 for one product, lot and locator give one Demand of 10.
	 */
	private static void demand(Map<String, Demand> demands, int product, int asi, int locator, BigDecimal qty) {
		String key = product + ":" + asi + ":" + locator;
		Demand item = demands.get(key);
		if (item == null) {
			item = new Demand(); item.product = product; item.asi = asi; item.locator = locator;
			demands.put(key, item);
		}
		item.quantity = item.quantity.add(qty.abs());
	}

	/**
	 * Compares each summed demand with the QtyOnHand of that exact locator and lot in M_Storage,
	 * counting a null lot as 0, and throws on the first shortfall. Example: 10 demanded against 7
	 * on hand fails, reporting available 7 and required 10.
	 */
	private static void requireStock(Properties ctx, Map<String, Demand> demands, String trx) {
		for (Demand item : demands.values()) {
			// Only lots tracked as production lots are checked against on-hand stock
			if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_ProductionLot "
					+ "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=?",
					Env.getAD_Client_ID(ctx), item.product, item.asi) <= 0)
				continue;
			BigDecimal onHand = DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(QtyOnHand),0) FROM adempiere.M_Storage "
					+ "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_Locator_ID=? AND COALESCE(M_AttributeSetInstance_ID,0)=?",
					Env.getAD_Client_ID(ctx), item.product, item.locator, item.asi);
			if (onHand.compareTo(item.quantity) < 0)
				throw new AdempiereException("El lote liberado no tiene stock suficiente en la ubicación de salida. Disponible: "
						+ onHand + ", requerido: " + item.quantity + ".");
		}
	}

	/**
	 * Validates a production's consumption: each outgoing line of a stocked product is
	 * access-checked, locked, judged by the PRODUCTION rules and added to the demand. Stock is
	 * compared only after all lines are summed, so two lines drawing the same lot and locator are
	 * checked together. Reversals, and installs without the module, skip every check.
	 */
	public static void validateProduction(MProduction production) {
		if (!ProductionData.installed() || production.isReversal())
			return;
		String trx = production.get_TrxName();
		// The locks taken below belong to this transaction, so a transaction name is required.
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireProduction(production.getCtx(), production.get_ID(), true, trx);
		// Only negative MovementQty lines are consumption; ordering by product, lot and line ID
		// keeps the lock order stable.
		List<MProductionLine> lines = new Query(production.getCtx(), MProductionLine.Table_Name,
				MProductionLine.COLUMNNAME_M_Production_ID + "=? AND " + MProductionLine.COLUMNNAME_MovementQty + "<0", trx)
				.setParameters(production.get_ID())
				.setOrderBy(MProductionLine.COLUMNNAME_M_Product_ID + ","
						+ MProductionLine.COLUMNNAME_M_AttributeSetInstance_ID + ","
						+ MProductionLine.COLUMNNAME_M_ProductionLine_ID)
				.list();
		Map<String, Demand> demands = new LinkedHashMap<>();
		for (MProductionLine line : lines) {
			// Non-stocked products are skipped before the access check and the lock.
			if (!new MProduct(production.getCtx(), line.getM_Product_ID(), trx).isStocked())
				continue;
			ProductionAccess.requireRecord(production.getCtx(), line, true);
			lockLot(production.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
			requireAvailable(production.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
					line.getM_Locator_ID(), Purpose.PRODUCTION, trx);
			demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), line.getM_Locator_ID(), line.getMovementQty());
		}
		requireStock(production.getCtx(), demands, trx);
	}

	/**
	 * Validates each non-zero stocked line of an inventory movement. A line with one active
	 * allocation is checked against its production and counts as MATERIAL_TRANSFER when the
	 * allocation kind is M; lines without an allocation, and allocations of other kinds, are
	 * judged as SHIPMENT. Source and target locators follow the sign of the quantity, and stock is
	 * compared after all lines are summed.
	 */
	public static void validateMovement(MMovement movement) {
		if (!ProductionData.installed() || movement.isReversal())
			return;
		String trx = movement.get_TrxName();
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireRecord(movement.getCtx(), movement, true);
		// Copied into a list so it can be sorted by product, lot and ID, keeping the lock order
		// stable.
		List<MMovementLine> lines = new ArrayList<>(Arrays.asList(movement.getLines(false)));
		lines.sort(Comparator.comparingInt(X_M_MovementLine::getM_Product_ID)
				.thenComparingInt(X_M_MovementLine::getM_AttributeSetInstance_ID)
				.thenComparingInt(PO::get_ID));
		Map<String, Demand> demands = new LinkedHashMap<>();
		for (MMovementLine line : lines) {
			if (line.getM_Product_ID() <= 0 || line.getMovementQty().signum() == 0
					|| !new MProduct(movement.getCtx(), line.getM_Product_ID(), trx).isStocked())
				continue;
			ProductionAccess.requireRecord(movement.getCtx(), line, true);
			lockLot(movement.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
			List<PO> allocations = ProductionData.list(movement.getCtx(), "AJ_ProductionMoveAllocation",
					"M_MovementLine_ID=? AND IsActive='Y'", "AJ_ProductionMoveAllocation_ID", trx, line.get_ID());
			Purpose purpose = Purpose.SHIPMENT;
			if (!allocations.isEmpty()) {
				// More than one active allocation on a line is refused rather than picking one.
				if (allocations.size() != 1)
					throw new AdempiereException("La línea de movimiento tiene asignaciones ambiguas.");
				PO allocation = allocations.get(0);
				ProductionAccess.requireRecord(movement.getCtx(), allocation, true);
				MProduction production = ProductionAccess.requireProduction(movement.getCtx(),
						ProductionData.id(allocation, "M_Production_ID"), false, trx);
				int sourceLineId = ProductionData.id(allocation, "SourceLine_ID");
				if (sourceLineId > 0) {
					MProductionLine origin = new MProductionLine(movement.getCtx(), sourceLineId, trx);
					ProductionAccess.requireRecord(movement.getCtx(), origin, false);
					// The origin line must belong to the same production and product; its lot must
					// match only when it names one, so an origin with lot 0 accepts any lot on the
					// movement.
					if (origin.getM_Production_ID() != production.get_ID()
							|| origin.getM_Product_ID() != line.getM_Product_ID()
							|| (origin.getM_AttributeSetInstance_ID() > 0
							&& origin.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID()))
						throw new AdempiereException("El producto o lote de la guía no coincide con su línea de producción.");
					// Within a flow, a material move must trace to a requirement whose
					// SubproductionMode is blank; a missing requirement or any other mode is
					// refused.
					if (ProductionData.id(production, "AJ_Flow_ID") > 0
							&& "M".equals(ProductionData.text(allocation, "MovementKind"))) {
						int requirement = ProductionData.id(origin, "AJ_Requirement_ID");
						if (requirement <= 0 || !ProductionData.text(ProductionData.get(movement.getCtx(), "AJ_ProductionRequirement", requirement, trx), "SubproductionMode").isBlank())
							throw new AdempiereException("La selección de materiales de este flujo admite sólo embalajes autorizados.");
					}
				} else if (ProductionData.id(production, "AJ_Flow_ID") > 0) {
					// Inside a flow the source line is mandatory; outside one it may be absent.
					throw new AdempiereException("Falta la línea origen de la asignación de producción.");
				}
				// The line must be positive and still carry exactly the allocated quantity; for
				// example an allocation of 12 against a line edited to 10 is refused.
				if (line.getMovementQty().signum() < 0
						|| line.getMovementQty().compareTo(ProductionData.number(allocation, "Qty")) != 0)
					throw new AdempiereException("La cantidad de la guía cambió respecto de su asignación de producción.");
				int requirementId = ProductionData.id(allocation, "AJ_ProductionRequirement_ID");
				// Kind M is a material transfer and, when a requirement is set, must match its
				// production and product; any other kind is treated as finished output and must be
				// the production's own product.
				if ("M".equals(ProductionData.text(allocation, "MovementKind"))) {
					if (requirementId > 0) {
						PO requirement = ProductionData.get(movement.getCtx(), "AJ_ProductionRequirement", requirementId, trx);
						ProductionAccess.requireRecord(movement.getCtx(), requirement, false);
						if (ProductionData.id(requirement, "M_Production_ID") != production.get_ID()
								|| ProductionData.id(requirement, "M_Product_ID") != line.getM_Product_ID())
							throw new AdempiereException("El material no coincide con la necesidad de producción.");
					} else if (ProductionData.id(production, "AJ_Flow_ID") > 0) {
						throw new AdempiereException("Falta la necesidad técnica del traslado de materiales.");
					}
					purpose = Purpose.MATERIAL_TRANSFER;
				} else if (production.getM_Product_ID() != line.getM_Product_ID()) {
					throw new AdempiereException("El producto terminado no coincide con su producción.");
				}
			}
			// A negative quantity moves stock from the target locator back to the source locator
			int source = line.getMovementQty().signum() > 0 ? line.getM_Locator_ID() : line.getM_LocatorTo_ID();
			requireAvailable(movement.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), source, purpose, trx);
			demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), source, line.getMovementQty());
			// The target is the opposite locator from the source, and the role must have
			// organization access there too.
			MLocator target = new MLocator(movement.getCtx(), line.getMovementQty().signum() > 0
					? line.getM_LocatorTo_ID() : line.getM_Locator_ID(), trx);
			ProductionAccess.requireRecord(movement.getCtx(), target, false);
			if (!MRole.getDefault(movement.getCtx(), false).isOrgAccess(target.getAD_Org_ID(), true))
				throw new AdempiereException("El rol no puede ingresar stock en la organización destino.");
		}
		requireStock(movement.getCtx(), demands, trx);
	}

	/**
	 * Builds outstanding needs: components when finished is false (lines with IsEndProduct N and
	 * negative MovementQty) or finished output when true (IsEndProduct Y, positive). For finished
	 * output of a flow it first requires the flow at stage CO, then takes every completed or
	 * closed production of that flow. Each need is reduced by what allocations already prepare
	 * and, for finished output, by resolved incident losses; needs left at zero are dropped and
	 * the rest sorted by product, lot, source locator and production.
	 */
	public static List<Need> needs(Properties ctx, List<Integer> productionIds, boolean finished, String trx) {
		List<Need> result = new ArrayList<>();
		// A linked set keeps the selection order and drops productions reached twice, such as two
		// selected productions of the same flow.
		Set<Integer> executions = new LinkedHashSet<>();
		for (int selected : productionIds) {
			MProduction header = ProductionAccess.requireProduction(ctx, selected, false, trx);
			int flowId = ProductionData.id(header, "AJ_Flow_ID");
			if (finished && flowId > 0) {
				PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", flowId, trx);
				if (flow.getAD_Client_ID() != header.getAD_Client_ID()
						|| !"CO".equals(ProductionData.text(flow, "Stage")))
					throw new AdempiereException("Cierre la producción principal antes del traslado final.");
				executions.addAll(new Query(ctx, MProduction.Table_Name,
						"AD_Client_ID=? AND AJ_Flow_ID=? AND DocStatus IN ('CO','CL')", trx)
						.setParameters(Env.getAD_Client_ID(ctx), flowId).setOrderBy(MProduction.COLUMNNAME_M_Production_ID)
						.getIDsAsList());
			} else {
				executions.add(selected);
			}
		}
		for (int id : executions) {
			MProduction production = ProductionAccess.requireProduction(ctx, id, false, trx);
			ProductionAccess.requireReadRecipe(ctx, id, trx);
			int flow = ProductionData.id(production, "AJ_Flow_ID");
			// Sub-productions inside a flow give no needs of their own here.
			if (flow > 0 && production.get_ValueAsBoolean("AJ_IsSubproduction"))
				continue;
			List<MProductionLine> lines = new Query(ctx, MProductionLine.Table_Name,
					MProductionLine.COLUMNNAME_M_Production_ID + "=? AND "
					+ MProductionLine.COLUMNNAME_IsEndProduct + "=? AND " + MProductionLine.COLUMNNAME_MovementQty
					+ (finished ? ">0" : "<0"), trx)
					.setParameters(id, finished ? "Y" : "N")
					.setOrderBy(MProductionLine.COLUMNNAME_M_ProductionLine_ID).list();
			for (MProductionLine line : lines) {
				ProductionAccess.requireRecord(ctx, line, false);
				if (!new MProduct(ctx, line.getM_Product_ID(), trx).isStocked())
					continue;
				int requirement = ProductionData.id(line, "AJ_Requirement_ID");
				// For flow components, only lines from a BOM line and not fed by a sub-production
				// count, and only when their requirement has a blank SubproductionMode; a BOM line
				// without a requirement throws.
				if (!finished && flow > 0) {
					int bomLine = ProductionData.id(line, "AJ_BOMLine_ID");
					if (bomLine <= 0 || ProductionData.id(line, "AJ_SubProduction_ID") > 0)
						continue;
					if (requirement <= 0)
						throw new AdempiereException("El embalaje requiere recalcular sus necesidades de producción.");
					if (!ProductionData.text(ProductionData.get(ctx, "AJ_ProductionRequirement", requirement, trx), "SubproductionMode").isBlank())
						continue;
				}
				Need need = new Need();
				need.productionId = id; need.requirementId = requirement; need.sourceLineId = line.get_ID();
				need.productId = line.getM_Product_ID(); need.asiId = line.getM_AttributeSetInstance_ID();
				need.sourceLocatorId = line.getM_Locator_ID(); need.productionLocatorId = production.getM_Locator_ID();
				need.flowId = flow; need.kind = finished ? "T" : "M";
				need.quantity = line.getMovementQty().abs();
				if (!finished && flow > 0) {
					// Flow components take the quantity frozen in the flow configuration
					PO workflow = ProductionData.get(ctx, "AJ_ProductionFlow", flow, trx);
					// Configuration must hold a JSON object with a components array whose entries
					// carry sourceLine and qty; the entry matching this line ID replaces the
					// line's quantity, and no match throws.
					JSONArray frozen = new JSONObject(ProductionData.text(workflow, "Configuration")).getJSONArray("components");
					boolean matched = false;
					for (int n = 0; n < frozen.length(); n++)
						if (frozen.getJSONObject(n).getInt("sourceLine") == line.get_ID()) {
							// Reading qty through toString gives an exact BigDecimal whether the
							// JSON value is a number or a string.
							need.quantity = new BigDecimal(frozen.getJSONObject(n).get("qty").toString());
							matched = true; break;
						}
					if (!matched)
						throw new AdempiereException("La necesidad no pertenece a la planificación principal.");
				}
				if (finished) {
					List<PO> controlled = ProductionData.list(ctx, "AJ_ProductionLot",
							"M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID", trx, need.productId, need.asiId);
					// Finished output of a lot with any DS row is skipped silently, while any
					// other blocking status makes the whole call throw.
					if (controlled.stream().anyMatch(lot -> "DS".equals(ProductionData.text(lot, "Status"))))
						continue;
					String blocked = ProductionStockService.reason(ctx, need.productId, need.asiId, Purpose.SHIPMENT, trx);
					if (!blocked.isEmpty())
						throw new AdempiereException(blocked);
				}
				result.add(need);
			}
		}
		// Subtracts quantity already held by allocations on movements not voided or reversed,
		// floored at zero; need 50 with 20 prepared leaves 30.
		for (Need need : result)
			need.quantity = need.quantity.subtract(prepared(ctx, need.productionId, need.requirementId, need.sourceLineId,
					need.productId, need.asiId, need.kind, trx)).max(BigDecimal.ZERO);
		if (finished) {
			// Resolved incident losses per flow and lot are deducted once across the needs sharing them
			Map<String, BigDecimal> losses = new LinkedHashMap<>();
			for (Need need : result) {
				if (need.flowId <= 0)
					continue;
				String key = need.flowId + ":" + need.productId + ":" + need.asiId;
				if (!losses.containsKey(key))
					losses.put(key, DB.getSQLValueBDEx(trx,
							"SELECT COALESCE(SUM(i.Qty),0) FROM adempiere.AJ_ProductionIncident i "
							+ "JOIN adempiere.AJ_ProductionLot l ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID AND l.AD_Client_ID=i.AD_Client_ID "
							+ "WHERE i.AD_Client_ID=? AND i.AJ_Flow_ID=? AND i.IsResolved='Y' "
							+ "AND i.M_Product_ID=? AND l.M_AttributeSetInstance_ID=?",
							Env.getAD_Client_ID(ctx), need.flowId, need.productId, need.asiId));
				// Each flow, product and lot loss is read once and then consumed across needs in
				// list order. Example: a loss of 8 with needs of 5 and 6 leaves them at 0 and 3.
				BigDecimal loss = losses.get(key);
				BigDecimal deduct = loss.min(need.quantity);
				need.quantity = need.quantity.subtract(deduct);
				losses.put(key, loss.subtract(deduct));
			}
		}
		// Needs fully prepared or used up by losses are dropped here.
		result.removeIf(need -> need.quantity.signum() <= 0);
		result.sort(Comparator.comparingInt((Need need) -> need.productId)
				.thenComparingInt(need -> need.asiId).thenComparingInt(need -> need.sourceLocatorId)
				.thenComparingInt(need -> need.productionId));
		return result;
	}

	/**
	 * The material needs of the productions for picking, each with the sub-production that feeds
	 * its line and whether that sub-production has released its output.
	 */
	public static List<Need> pickingNeeds(Properties ctx, List<Integer> productionIds, String trx) {
		List<Need> result = needs(ctx, productionIds, false, trx);
		for (Need need : result) {
			// needs already dropped flow components fed by a sub-production, so a nonzero value
			// here comes from productions outside a flow.
			need.linkedSubProductionId = ProductionData.id(new MProductionLine(ctx, need.sourceLineId, trx),
					"AJ_SubProduction_ID");
			// A linked ID with no completed or closed production row, including one that does not
			// exist, gives false.
			need.stockReleased = need.linkedSubProductionId <= 0 || DB.getSQLValueEx(trx,
					"SELECT COUNT(*) FROM adempiere.M_Production WHERE M_Production_ID=? AND DocStatus IN ('CO','CL')",
					need.linkedSubProductionId) > 0;
		}
		return result;
	}

	/**
	 * Fills one need from the warehouse's stock greedily, by locator then lot, taking from each
	 * row its on-hand quantity less allocations of other open movements (DocStatus DR, IP, AP or
	 * IN, excluding ownMovement) and less what earlier calls recorded in alreadyAllocated. Rows
	 * whose lot reason blocks are skipped. The caller's map is updated so successive needs over
	 * the same stock do not take it twice; the result may total less than the need when stock runs
	 * out.
	 */
	public static List<StockAllocation> allocate(Properties ctx, Need need, int warehouse, int preferredLocator,
			int ownMovement, Map<String, BigDecimal> alreadyAllocated, String trx) {
		ProductAttributeIdentityService.requireProduct(ctx, need.productId, trx);
		ProductionAccess.requireRecord(ctx, new MWarehouse(ctx, warehouse, trx), false);
		// Locks are taken only inside a transaction; without one the stock is read unlocked.
		if (trx != null)
			lockLot(ctx, need.productId, need.asiId, trx);
		// On-hand stock per locator and lot, minus quantities reserved by other open movements
		String sql = "SELECT s.M_Locator_ID,COALESCE(s.M_AttributeSetInstance_ID,0),SUM(s.QtyOnHand),"
				+ "COALESCE((SELECT SUM(a.Qty) FROM adempiere.AJ_ProductionMoveAllocation a "
				+ "JOIN adempiere.M_MovementLine ml ON ml.M_MovementLine_ID=a.M_MovementLine_ID "
				+ "JOIN adempiere.M_Movement m ON m.M_Movement_ID=ml.M_Movement_ID "
				+ "WHERE a.AD_Client_ID=? AND a.IsActive='Y' AND m.DocStatus IN ('DR','IP','AP','IN') "
				+ "AND m.M_Movement_ID<>? AND ml.M_Product_ID=s.M_Product_ID "
				+ "AND ml.M_Locator_ID=s.M_Locator_ID "
				+ "AND COALESCE(ml.M_AttributeSetInstance_ID,0)=COALESCE(s.M_AttributeSetInstance_ID,0)),0) "
				+ "FROM adempiere.M_Storage s JOIN adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID "
				+ "WHERE s.AD_Client_ID=? AND s.M_Product_ID=? AND l.M_Warehouse_ID=?"
				+ (preferredLocator > 0 ? " AND s.M_Locator_ID=" + preferredLocator : "")
				+ (need.asiId > 0 ? " AND s.M_AttributeSetInstance_ID=" + need.asiId : "");
		// The role's access filter is added before GROUP BY so it restricts storage rows, not
		// groups.
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, "s", true, false);
		sql += " GROUP BY s.M_Product_ID,s.M_Locator_ID,s.M_AttributeSetInstance_ID"
				+ " HAVING SUM(s.QtyOnHand)>0 ORDER BY s.M_Locator_ID,s.M_AttributeSetInstance_ID LIMIT 200";
		List<StockAllocation> result = new ArrayList<>();
		BigDecimal remaining = need.quantity;
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			// Parameter order follows the placeholders: client and own movement in the subquery,
			// then client, product and warehouse in the outer query.
			ps.setInt(1, Env.getAD_Client_ID(ctx)); ps.setInt(2, ownMovement); ps.setInt(3, Env.getAD_Client_ID(ctx));
			ps.setInt(4, need.productId); ps.setInt(5, warehouse);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next() && remaining.signum() > 0) {
					int locator = rs.getInt(1), asi = rs.getInt(2);
					String blocked = reason(ctx, need.productId, asi, "T".equals(need.kind) ? Purpose.SHIPMENT : Purpose.MATERIAL_TRANSFER, trx);
					if (!blocked.isEmpty())
						continue;
					String key = need.productId + ":" + locator + ":" + asi;
					// Example: 30 on hand, 10 reserved by another open movement and 5 already
					// taken in this run leave 15; with 20 remaining, 15 is used and 5 carries to
					// the next row.
					BigDecimal avail = rs.getBigDecimal(3).subtract(rs.getBigDecimal(4))
							.subtract(alreadyAllocated.getOrDefault(key, BigDecimal.ZERO)).max(BigDecimal.ZERO);
					BigDecimal used = avail.min(remaining);
					if (used.signum() <= 0)
						continue;
					if (trx != null)
						lockLot(ctx, need.productId, asi, trx);
					// The full check runs again after locking and throws on a locator the role
					// cannot access, unlike the quiet skip for a blocked lot above.
					requireAvailable(ctx, need.productId, asi, locator, "T".equals(need.kind) ? Purpose.SHIPMENT : Purpose.MATERIAL_TRANSFER, trx);
					StockAllocation allocation = new StockAllocation();
					allocation.locatorId = locator; allocation.asiId = asi; allocation.quantity = used;
					result.add(allocation);
					alreadyAllocated.put(key, alreadyAllocated.getOrDefault(key, BigDecimal.ZERO).add(used));
					remaining = remaining.subtract(used);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible asignar stock liberado para la guía.", ex);
		}
		return result;
	}

	/**
	 * Validates customer shipments only, skipping receipts and reversals: each positive stocked
	 * line is locked, checked with SHIPMENT rules at its locator and summed for the stock
	 * comparison; zero and negative lines are skipped.
	 */
	public static void validateShipment(MInOut shipment) {
		if (!ProductionData.installed() || !shipment.isSOTrx() || shipment.isReversal())
			return;
		String trx = shipment.get_TrxName();
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireRecord(shipment.getCtx(), shipment, true);
		List<MInOutLine> lines = new ArrayList<>(Arrays.asList(shipment.getLines(false)));
		lines.sort(Comparator.comparingInt(X_M_InOutLine::getM_Product_ID)
				.thenComparingInt(X_M_InOutLine::getM_AttributeSetInstance_ID)
				.thenComparingInt(PO::get_ID));
		Map<String, Demand> demands = new LinkedHashMap<>();
		for (MInOutLine line : lines) {
			if (line.getM_Product_ID() <= 0 || line.getMovementQty().signum() <= 0
					|| !new MProduct(shipment.getCtx(), line.getM_Product_ID(), trx).isStocked())
				continue;
			ProductionAccess.requireRecord(shipment.getCtx(), line, true);
			lockLot(shipment.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
			requireAvailable(shipment.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
					line.getM_Locator_ID(), Purpose.SHIPMENT, trx);
			demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), line.getM_Locator_ID(), line.getMovementQty());
		}
		requireStock(shipment.getCtx(), demands, trx);
	}

	public static void allocateMovement(MMovementLine line, int productionId, int requirementId, String kind,
			int flowId, int lotId) {
		// Same allocation with no source line.
		allocateMovement(line, productionId, requirementId, 0, kind, flowId, lotId);
	}

	/**
	 * Records an allocation linking a saved movement line to a production, copying the line's
	 * current quantity, which validateMovement later requires the line to still match. With no lot
	 * ID given and a lot on the line, the single production lot for that product and lot is used
	 * and two or more throw. IDs of zero are stored as null.
	 */
	public static void allocateMovement(MMovementLine line, int productionId, int requirementId, int sourceLineId,
			String kind, int flowId, int lotId) {
		String trx = line.get_TrxName();
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireProduction(line.getCtx(), productionId, false, trx);
		ProductionAccess.requireRecord(line.getCtx(), line, true);
		if (sourceLineId > 0) {
			MProductionLine source = new MProductionLine(line.getCtx(), sourceLineId, trx);
			ProductionAccess.requireRecord(line.getCtx(), source, false);
			if (source.getM_Production_ID() != productionId || source.getM_Product_ID() != line.getM_Product_ID())
				throw new AdempiereException("La línea origen no corresponde a la asignación.");
		}
		if (lotId <= 0 && line.getM_AttributeSetInstance_ID() > 0) {
			List<PO> lots = ProductionData.list(line.getCtx(), "AJ_ProductionLot",
					"M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID", trx,
					line.getM_Product_ID(), line.getM_AttributeSetInstance_ID());
			if (lots.size() > 1)
				throw new AdempiereException("El lote de producción tiene referencias ambiguas.");
			if (!lots.isEmpty())
				lotId = lots.get(0).get_ID();
		}
		PO allocation = ProductionData.create(line.getCtx(), "AJ_ProductionMoveAllocation", line.getAD_Org_ID(), trx);
		allocation.set_ValueOfColumn("M_MovementLine_ID", line.get_ID());
		allocation.set_ValueOfColumn("M_Production_ID", productionId);
		allocation.set_ValueOfColumn("SourceLine_ID", sourceLineId > 0 ? sourceLineId : null);
		allocation.set_ValueOfColumn("AJ_ProductionRequirement_ID", requirementId > 0 ? requirementId : null);
		allocation.set_ValueOfColumn("AJ_Flow_ID", flowId > 0 ? flowId : null);
		allocation.set_ValueOfColumn("AJ_ProductionLot_ID", lotId > 0 ? lotId : null);
		allocation.set_ValueOfColumn("MovementKind", kind);
		allocation.set_ValueOfColumn("Qty", line.getMovementQty());
		allocation.saveEx();
	}

	public static BigDecimal prepared(Properties ctx, int productionId, int requirementId, int productId, int asiId, String kind, String trx) {
		// Same sum without filtering by source line.
		return prepared(ctx, productionId, requirementId, 0, productId, asiId, kind, trx);
	}

	/**
	 * Sums allocated quantity for the production, kind and product across movements not voided or
	 * reversed, narrowed by source line when given, otherwise by requirement, and by lot when one
	 * is named. Example: allocations of 10 and 15 plus 5 on a voided movement give 25.
	 */
	public static BigDecimal prepared(Properties ctx, int productionId, int requirementId, int sourceLineId, int productId, int asiId, String kind, String trx) {
		ProductionAccess.requireProduction(ctx, productionId, false, trx);
		String sql = "SELECT COALESCE(SUM(a.Qty),0) FROM adempiere.AJ_ProductionMoveAllocation a "
				+ "JOIN adempiere.M_MovementLine l ON l.M_MovementLine_ID=a.M_MovementLine_ID "
				+ "JOIN adempiere.M_Movement m ON m.M_Movement_ID=l.M_Movement_ID "
				+ "WHERE a.AD_Client_ID=? AND a.M_Production_ID=? AND a.IsActive='Y' "
				+ "AND a.MovementKind=? AND m.DocStatus NOT IN ('VO','RE') "
				+ "AND l.M_Product_ID=?"
				+ (sourceLineId > 0 ? " AND a.SourceLine_ID=" + sourceLineId : requirementId > 0 ? " AND a.AJ_ProductionRequirement_ID=" + requirementId : "")
				+ (asiId > 0 ? " AND l.M_AttributeSetInstance_ID=" + asiId : "");
		return DB.getSQLValueBDEx(trx, sql, Env.getAD_Client_ID(ctx), productionId, kind, productId);
	}
}
