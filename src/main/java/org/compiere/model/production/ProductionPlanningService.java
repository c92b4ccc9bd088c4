/*
 * Decides whether a production uses formula-driven or subproduction planning, computes formula
 * quantities for components, stores JSON snapshots of each calculation, and creates or re-links
 * child productions for BOM lines that carry a subproduction mode. afterPrepare is the main path:
 * it turns the prepared non-end lines into one requirement per BOM line, deactivates requirements
 * no longer produced, captures a snapshot revision, initializes the workflow, and creates children
 * for mode 'A'. beforeRegeneration runs ahead of a line rebuild to unlink children and source
 * lines, while validateCompletion and validateLifecycleChange guard document actions. A per-thread
 * set of product IDs, shared by afterPrepare and createChild, detects subproduction cycles. Locks
 * keyed by "production:" plus the ID serialize these paths within the transaction.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.core.domains.models.X_PP_Product_BOM;
import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Lightweight production calculation, snapshot and immutable-quantity closure service. */
public final class ProductionPlanningService {
	/**
	 * Product IDs of productions currently inside afterPrepare on this thread. It acts as the
	 * recursion path for cycle detection and the 32-level limit, and it is removed once empty so
	 * no state stays on a reused thread.
	 */
	private static final ThreadLocal<Set<Integer>> CREATING = ThreadLocal.withInitial(HashSet::new);
	private ProductionPlanningService() {}

	/**
	 * True only when the extension is installed and a BOM is set, and one of these holds: the
	 * production is already linked to a flow or requirement, the BOM has an active line in mode
	 * 'A' or 'M', or the BOM's product has an active formula attribute (type 'F'). A BOM ID of
	 * zero always gives false.
	 */
	public static boolean configured(MProduction production) {
		if (!ProductionData.installed() || production.getPP_Product_BOM_ID() <= 0) return false;
		if (ProductionData.id(production, "AJ_Flow_ID") > 0 || ProductionData.id(production, "AJ_Requirement_ID") > 0) return true;
		return DB.getSQLValueEx(production.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.PP_Product_BOM b WHERE b.PP_Product_BOM_ID=? AND (EXISTS (SELECT 1 FROM adempiere.PP_Product_BOMLine l WHERE l.PP_Product_BOM_ID=b.PP_Product_BOM_ID AND l.IsActive='Y' AND l.AJ_SubproductionMode IN ('A','M')) OR EXISTS(SELECT 1 FROM adempiere.M_Product p JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE p.M_Product_ID=b.M_Product_ID AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F'))",
			production.getPP_Product_BOM_ID()) > 0;
	}

	/**
	 * Returns component product ID to formula quantity, or an empty map when the product has no
	 * active formula attribute. Because quantityForLine looks results up by product, each target
	 * product must sit on exactly one active BOM line. For example, a component that appears on
	 * two lines gives a count of 2 and an exception.
	 */
	public static Map<Integer, BigDecimal> componentQuantities(MProduction production) {
		if (!ProductionData.installed()) return Map.of();
		int attributesForProduct = DB.getSQLValueEx(production.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.M_Product p JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE p.M_Product_ID=? AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F'",
			production.getM_Product_ID());
		if (attributesForProduct == 0) return Map.of();
		Map<Integer, BigDecimal> quantities = FormulaDefinitionService.evaluateBoundQuantities(production.getCtx(),
			production.getM_Product_ID(), outputAsi(production), context(production),
			componentInputs(production), production.get_TrxName());
		for (Integer product : quantities.keySet()) {
			int lines = DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.PP_Product_BOMLine WHERE PP_Product_BOM_ID=? AND M_Product_ID=? AND IsActive='Y'",
				production.getPP_Product_BOM_ID(), product);
			if (lines != 1) throw new AdempiereException("La fórmula requiere una sola línea para su componente destino en esta receta.");
		}
		return quantities;
	}

	/**
	 * Without a formula result for the line's product, the native quantity is kept. A result must
	 * be in the component's base unit and must not be negative, though zero is accepted.
	 */
	public static BigDecimal quantityForLine(MProduction production, X_PP_Product_BOMLine bomLine,
			BigDecimal nativeQuantity, Map<Integer, BigDecimal> quantities) {
		BigDecimal result = quantities.get(bomLine.getM_Product_ID());
		if (result == null) return nativeQuantity;
		int nativeUnit = new MProduct(production.getCtx(), bomLine.getM_Product_ID(), production.get_TrxName()).getC_UOM_ID();
		if (bomLine.getC_UOM_ID() != nativeUnit)
			throw new AdempiereException("La cantidad calculada usa la unidad base del componente.");
		if (result.signum() < 0) throw new AdempiereException("La fórmula no puede devolver un consumo negativo.");
		return result;
	}

	/**
	 * Output attribute instance taken from the end-product lines. When several end lines differ,
	 * the highest ID wins, and 0 is used when there are none.
	 */
	private static int outputAsi(MProduction production) {
		return Math.max(0, DB.getSQLValueEx(production.get_TrxName(),
			"SELECT COALESCE(MAX(M_AttributeSetInstance_ID),0) FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND IsEndProduct='Y'",
			production.get_ID()));
	}

	/**
	 * Builds the formula variables. When the production came from a parent line, it first adds
	 * "parent.qty" and "parent."-prefixed attribute values, then lets attributesForProduction
	 * merge them with its own quantity, output attributes and component inputs.
	 */
	public static Map<String, BigDecimal> context(MProduction production) {
		Map<String, BigDecimal> parentContext = new LinkedHashMap<>();
		int origin = ProductionData.id(production, "AJ_ParentProductionLine_ID");
		if (origin > 0) {
			MProductionLine line = new MProductionLine(production.getCtx(), origin, production.get_TrxName());
			MProduction parent = new MProduction(production.getCtx(), line.getM_Production_ID(), production.get_TrxName());
			// A parent from another client is rejected before any of its values are read.
			if (parent.getAD_Client_ID() != production.getAD_Client_ID())
				throw new AdempiereException("La producción origen pertenece a otra compañía.");
			// The live parent quantity is only a default; the parent's latest snapshot below
			// overrides it when it holds "quantity".
			parentContext.put("parent.qty", parent.getProductionQty());
			// Revision DESC then ID DESC puts the newest snapshot first, so get(0) holds the
			// frozen parent inputs.
			List<PO> snapshots = ProductionData.list(production.getCtx(), "AJ_ProductionCalc", "M_Production_ID=?",
				"Revision DESC,AJ_ProductionCalc_ID DESC", production.get_TrxName(), parent.get_ID());
			if (!snapshots.isEmpty()) {
				JSONObject frozen = new JSONObject(ProductionData.text(snapshots.get(0), "Inputs"));
				if (frozen.has("quantity"))
					parentContext.put("parent.qty", new BigDecimal(frozen.get("quantity").toString()));
				JSONObject attributes = frozen.optJSONObject("attributes");
				if (attributes != null)
					for (String key : attributes.keySet())
						if (key.startsWith("attribute."))
							parentContext.put("parent." + key, new BigDecimal(attributes.get(key).toString()));
			} else {
				// When the parent has no snapshot yet, its live output attribute values are used
				// instead.
				FormulaDefinitionService.attributeSnapshot(production.getCtx(), parent.getM_Product_ID(),
					outputAsi(parent), Map.of(), production.get_TrxName()).values
					.forEach((key, value) -> parentContext.put("parent." + key, value));
			}
		}
		return FormulaDefinitionService.attributesForProduction(production.getCtx(), production.getM_Product_ID(),
			outputAsi(production), production.getProductionQty(), parentContext, componentInputs(production),
			production.get_TrxName());
	}

	/**
	 * Produces one map per active BOM line, ordered by Line and then ID. Each map holds
	 * component.productId, component.qty (QtyBOM), component.percent (QtyBatch) and the line's
	 * attribute values prefixed with "component.".
	 */
	private static List<Map<String, BigDecimal>> componentInputs(MProduction production) {
		List<Map<String, BigDecimal>> result = new ArrayList<>();
		List<X_PP_Product_BOMLine> lines = new Query(production.getCtx(), X_PP_Product_BOMLine.Table_Name,
			"PP_Product_BOM_ID=? AND IsActive='Y'", production.get_TrxName())
			.setParameters(production.getPP_Product_BOM_ID()).setOrderBy("Line,PP_Product_BOMLine_ID").list();
		for (X_PP_Product_BOMLine line : lines) {
			Map<String, BigDecimal> input = new LinkedHashMap<>();
			input.put("component.productId", BigDecimal.valueOf(line.getM_Product_ID()));
			input.put("component.qty", line.getQtyBOM());
			input.put("component.percent", line.getQtyBatch());
			FormulaDefinitionService.attributeSnapshot(production.getCtx(), line.getM_Product_ID(),
				line.getM_AttributeSetInstance_ID(), Map.of(), production.get_TrxName()).values
				.forEach((key, value) -> input.put("component." + key, value));
			result.add(input);
		}
		return result;
	}

	/**
	 * Must run before production lines are rebuilt. A production tied to a flow, or one with stock
	 * movements, cannot be regenerated. Otherwise every requirement loses its SourceLine link, and
	 * its child loses its parent line, because the old line IDs will disappear.
	 */
	public static void beforeRegeneration(MProduction production) {
		if (!configured(production)) return;
		if (ProductionData.id(production, "AJ_Flow_ID") > 0)
			throw new AdempiereException("El flujo ya conserva un cálculo aprobado. Cree otra planificación para cambiar la receta o cantidad.");
		// Taking the lock before the movement count serializes this check with afterPrepare,
		// ensureSubproduction and validateCompletion, which use the same key.
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		if (DB.getSQLValueEx(production.get_TrxName(), "SELECT COUNT(*) FROM adempiere.M_Transaction t JOIN adempiere.M_ProductionLine l ON l.M_ProductionLine_ID=t.M_ProductionLine_ID WHERE l.M_Production_ID=?", production.get_ID()) > 0)
			throw new AdempiereException("La producción tiene movimientos. Registre una corrección documentada.");
		for (PO requirement : requirements(production)) {
			int child = ProductionData.id(requirement, "SubProduction_ID");
			if (child > 0) {
				MProduction sub = new MProduction(production.getCtx(), child, production.get_TrxName());
				// A processed child cannot be detached, so regeneration stops at the first such
				// child.
				if (sub.isProcessed()) throw new AdempiereException("La subproducción ya fue procesada; no se puede recalcular su origen.");
				// Detach the child so a rebuilt recipe cannot leave a stale parent line link behind.
				sub.set_ValueOfColumn("AJ_ParentProductionLine_ID", null);
				sub.saveEx();
			}
			requirement.set_ValueOfColumn("SourceLine_ID", null);
			requirement.saveEx();
		}
	}

	public static void afterPrepare(MProduction production) {
		// Reversals and unconfigured productions are skipped, and a flow-linked plan is kept as it
		// is.
		if (!configured(production) || production.isReversal()) return;
		if (ProductionData.id(production, "AJ_Flow_ID") > 0) return; // immutable closed plan
		ProductionData.requireTransaction(production.get_TrxName());
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		Set<Integer> path = CREATING.get();
		// add returns false when this product is already being prepared higher up the current
		// path, which means the recipe loops back on itself.
		if (!path.add(production.getM_Product_ID()))
			throw new AdempiereException("La receta contiene un ciclo de subproducciones.");
		try {
			if (path.size() > 32) throw new AdempiereException("La receta supera 32 niveles de subproducción.");
			Set<Integer> seen = new HashSet<>();
			JSONArray calculated = new JSONArray();
			// Only component lines linked to a BOM line get requirements. The first active
			// requirement for that BOM line is reused, and a new one is created only when none
			// exists.
			for (MProductionLine line : production.getLines()) {
				int bomId = ProductionData.id(line, "AJ_BOMLine_ID");
				if (line.isEndProduct() || bomId <= 0) continue;
				X_PP_Product_BOMLine bomLine = new X_PP_Product_BOMLine(production.getCtx(), bomId, production.get_TrxName());
				List<PO> matches = ProductionData.list(production.getCtx(), "AJ_ProductionRequirement",
					"M_Production_ID=? AND PP_Product_BOMLine_ID=? AND IsActive='Y'", "AJ_ProductionRequirement_ID",
					production.get_TrxName(), production.get_ID(), bomId);
				PO req = matches.isEmpty() ? ProductionData.create(production.getCtx(), "AJ_ProductionRequirement", production.getAD_Org_ID(), production.get_TrxName()) : matches.get(0);
				req.set_ValueOfColumn("M_Production_ID", production.get_ID());
				req.set_ValueOfColumn("PP_Product_BOMLine_ID", bomId);
				req.set_ValueOfColumn("M_Product_ID", line.getM_Product_ID());
				req.set_ValueOfColumn("C_UOM_ID", bomLine.getC_UOM_ID());
				// Several production lines can map to one BOM line. The first occurrence in this
				// run overwrites RequiredQty, so a stale total from an earlier prepare is
				// discarded, and later occurrences add to it. For example, movements of -3 and -2
				// give 3 and then 5, with SourceLine kept from the first line.
				boolean sameRequirement = seen.contains(req.get_ID());
				req.set_ValueOfColumn("RequiredQty", sameRequirement ? ProductionData.number(req, "RequiredQty").add(line.getMovementQty().abs()) : line.getMovementQty().abs());
				req.set_ValueOfColumn("SubproductionMode", emptyToNull(ProductionData.text(bomLine, "AJ_SubproductionMode")));
				req.set_ValueOfColumn("PP_Product_BOM_ID", nullable(ProductionData.id(bomLine, "AJ_SubBOM_ID")));
				if (!sameRequirement) req.set_ValueOfColumn("SourceLine_ID", line.get_ID());
				req.saveEx();
				seen.add(req.get_ID());
				line.set_ValueOfColumn("AJ_Requirement_ID", req.get_ID());
				// The line is linked to the requirement's existing child, if any; otherwise the
				// column is cleared.
				line.set_ValueOfColumn("AJ_SubProduction_ID", nullable(ProductionData.id(req, "SubProduction_ID")));
				line.saveEx();
				// The snapshot records each production line separately, even when lines share a
				// requirement.
				calculated.put(new JSONObject().put("requirement", req.get_ID()).put("bomLine", bomId)
					.put("product", line.getM_Product_ID()).put("quantity", line.getMovementQty().abs())
					.put("unit", bomLine.getC_UOM_ID()).put("mode", ProductionData.text(req, "SubproductionMode")));
			}
			// Active requirements not rebuilt in this run belong to BOM lines that disappeared.
			// They are deactivated unless a child is linked, which would leave an orphaned
			// subproduction.
			for (PO req : requirements(production)) {
				if (!seen.contains(req.get_ID())) {
					if (ProductionData.id(req, "SubProduction_ID") > 0)
						throw new AdempiereException("La receta eliminó un componente con subproducción vinculada. Resuelva esa relación antes de recalcular.");
					req.setIsActive(false);
					req.saveEx();
				}
			}
			// The snapshot is taken before the workflow and children so it reflects only the
			// recalculated requirements. Mode 'M' requirements get no child here and are left to
			// ensureSubproduction.
			capture(production, calculated);
			ProductionWorkflowService.initialize(production);
			for (PO req : requirements(production))
				if ("A".equals(ProductionData.text(req, "SubproductionMode"))) createChild(production, req);
		} finally {
			path.remove(production.getM_Product_ID());
			if (path.isEmpty()) CREATING.remove();
		}
	}

	/**
	 * Records a new calculation revision holding the inputs (product, quantity, BOM, attribute
	 * context, and the formula definitions used by the product's attributes in attribute-ID order)
	 * and the per-line results.
	 */
	private static void capture(MProduction production, JSONArray lines) {
		JSONObject inputs = new JSONObject().put("product", production.getM_Product_ID())
			.put("quantity", production.getProductionQty()).put("bom", production.getPP_Product_BOM_ID())
			.put("attributes", new JSONObject(context(production)));
		JSONArray formulas = new JSONArray();
		List<PO> definitions = new Query(production.getCtx(), "M_Attribute",
			"AttributeValueType='F' AND IsActive='Y' AND AD_Client_ID IN(0,?) AND EXISTS(SELECT 1 FROM M_AttributeUse u JOIN M_Product p ON p.M_AttributeSet_ID=u.M_AttributeSet_ID WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID AND u.IsActive='Y' AND p.M_Product_ID=?)",
			production.get_TrxName()).setParameters(production.getAD_Client_ID(), production.getM_Product_ID())
			.setOrderBy("M_Attribute_ID").list();
		for (PO definition : definitions) formulas.put(new JSONObject().put("attributeId", definition.get_ID())
			.put("definition", new JSONObject(ProductionData.text(definition, "AJ_FormulaJSON"))));
		inputs.put("formulas", formulas);
		List<PO> previous = ProductionData.list(production.getCtx(), "AJ_ProductionCalc", "M_Production_ID=?", "Revision DESC,AJ_ProductionCalc_ID DESC", production.get_TrxName(), production.get_ID());
		String in = inputs.toString();
		String out = new JSONObject().put("lines", lines).toString();
		// When both JSON strings match the latest revision, no revision is added and requirements
		// keep their earlier stamp, so repeating a prepare with unchanged data creates no history.
		if (!previous.isEmpty() && in.equals(ProductionData.text(previous.get(0), "Inputs")) && out.equals(ProductionData.text(previous.get(0), "Results"))) return;
		PO calc = ProductionData.create(production.getCtx(), "AJ_ProductionCalc", production.getAD_Org_ID(), production.get_TrxName());
		calc.set_ValueOfColumn("M_Production_ID", production.get_ID());
		calc.set_ValueOfColumn("PP_Product_BOM_ID", production.getPP_Product_BOM_ID());
		// Revisions count up from 1 for each production. For example, a latest revision of 3
		// produces 4.
		calc.set_ValueOfColumn("Revision", previous.isEmpty() ? 1 : ProductionData.id(previous.get(0), "Revision") + 1);
		calc.set_ValueOfColumn("Inputs", in);
		calc.set_ValueOfColumn("Results", out);
		calc.saveEx();
		// Every active requirement is stamped with the revision that produced its quantity.
		for (PO req : requirements(production)) {
			req.set_ValueOfColumn("AJ_ProductionCalc_ID", calc.get_ID());
			req.set_ValueOfColumn("Revision", ProductionData.id(calc, "Revision"));
			req.saveEx();
		}
	}

	/**
	 * Active requirements of the production, in creation (ID) order.
	 */
	public static List<PO> requirements(MProduction production) {
		return ProductionData.list(production.getCtx(), "AJ_ProductionRequirement", "M_Production_ID=? AND IsActive='Y'", "AJ_ProductionRequirement_ID", production.get_TrxName(), production.get_ID());
	}

	/**
	 * Manual entry point for creating or re-linking a child. It needs a transaction, passes the
	 * access checks, takes the production lock, and accepts only an active requirement of this
	 * production and client whose mode is 'A' or 'M'.
	 */
	public static int ensureSubproduction(Properties ctx, int productionId, int requirementId, String trx) {
		ProductionData.requireTransaction(trx);
		MProduction parent = ProductionAccess.requireProduction(ctx, productionId, true, trx);
		ProductionAccess.requireReadRecipe(ctx, productionId, trx);
		ProductionData.lock("production:" + productionId, trx);
		PO req = ProductionData.get(ctx, "AJ_ProductionRequirement", requirementId, trx);
		if (req.getAD_Client_ID() != parent.getAD_Client_ID() || ProductionData.id(req, "M_Production_ID") != productionId || !req.isActive())
			throw new AdempiereException("El requerimiento no pertenece a esta producción.");
		if (!List.of("A", "M").contains(ProductionData.text(req, "SubproductionMode")))
			throw new AdempiereException("La línea no requiere subproducción.");
		return createChild(parent, req);
	}

	/**
	 * With an existing child, it verifies the link, resizes an unprocessed child to RequiredQty
	 * (clearing IsCreated and preparing again), and re-points it to the current source line.
	 * Otherwise it builds a new child from the requirement's BOM, or from the product's resolved
	 * default. Both branches end by binding the parent lines to the child.
	 */
	static int createChild(MProduction parent, PO req) {
		int existing = ProductionData.id(req, "SubProduction_ID");
		if (existing > 0) {
			MProduction sub = new MProduction(parent.getCtx(), existing, parent.get_TrxName());
			requireChildIdentity(parent, req, sub);
			BigDecimal required = ProductionData.number(req, "RequiredQty");
			// compareTo ignores scale, so 5 and 5.00 count as equal and trigger no resize.
			if (sub.getProductionQty().compareTo(required) != 0) {
				if (sub.isProcessed()) throw new AdempiereException("La subproducción procesada no se puede redimensionar.");
				sub.setProductionQty(required);
				sub.setIsCreated(false);
				sub.saveEx();
				if (!sub.processIt(MProduction.ACTION_Prepare)) throw new AdempiereException(sub.getProcessMsg());
			}
			// Restores the parent-line link that beforeRegeneration may have cleared.
			sub.set_ValueOfColumn("AJ_ParentProductionLine_ID", nullable(ProductionData.id(req, "SourceLine_ID")));
			sub.saveEx();
			bindChild(parent, req, existing);
			return existing;
		}
		if (parent.isProcessed()) throw new AdempiereException("La producción principal ya fue procesada.");
		BigDecimal qty = ProductionData.number(req, "RequiredQty");
		if (qty.signum() <= 0) throw new AdempiereException("La subproducción requiere una cantidad positiva.");
		int product = ProductionData.id(req, "M_Product_ID");
		// Refuses a child whose product is already being prepared on this thread, which would
		// close a subproduction cycle.
		if (CREATING.get().contains(product)) throw new AdempiereException("La receta contiene un ciclo de subproducciones.");
		int bomId = ProductionData.id(req, "PP_Product_BOM_ID");
		if (bomId <= 0) bomId = resolveBom(parent.getCtx(), product, parent.get_TrxName());
		X_PP_Product_BOM bom = new X_PP_Product_BOM(parent.getCtx(), bomId, parent.get_TrxName());
		// The BOM must produce this product, be active, and belong to the system client (0) or to
		// the parent's client.
		if (bom.getM_Product_ID() != product || !bom.isActive() || (bom.getAD_Client_ID() != 0 && bom.getAD_Client_ID() != parent.getAD_Client_ID()))
			throw new AdempiereException("La receta de subproducción no corresponde al componente.");
		MProduction child = new MProduction(parent.getCtx(), 0, parent.get_TrxName());
		child.setAD_Org_ID(parent.getAD_Org_ID());
		child.setM_Product_ID(product);
		child.setProductionQty(qty);
		child.setM_Locator_ID(parent.getM_Locator_ID());
		child.setPP_Product_BOM_ID(bomId);
		// The BOM's document type is used when set; otherwise the parent's is used.
		int type = bom.get_ValueAsInt("C_DocType_ID");
		child.setC_DocType_ID(type > 0 ? type : parent.getC_DocType_ID());
		child.setMovementDate(parent.getMovementDate());
		child.setDatePromised(parent.getDatePromised());
		child.setName("Subproducción");
		child.set_ValueOfColumn("AJ_IsSubproduction", true);
		child.set_ValueOfColumn("AJ_GenerationMode", ProductionData.text(req, "SubproductionMode"));
		child.set_ValueOfColumn("AJ_Requirement_ID", req.get_ID());
		child.set_ValueOfColumn("AJ_ParentProductionLine_ID", nullable(ProductionData.id(req, "SourceLine_ID")));
		ProductionWorkflowService.addCompletedBatch(child);
		child.saveEx();
		req.set_ValueOfColumn("SubProduction_ID", child.get_ID());
		req.saveEx();
		// A failed prepare surfaces the child's own process message.
		if (!child.processIt(MProduction.ACTION_Prepare)) throw new AdempiereException(child.getProcessMsg());
		child.saveEx();
		bindChild(parent, req, child.get_ID());
		return child.get_ID();
	}

	/**
	 * Points every parent line of the requirement at the child. When the requirement is the
	 * mixture requirement of its flow, the flow also records the child as its mixture production.
	 */
	private static void bindChild(MProduction parent, PO req, int childId) {
		List<MProductionLine> lines = new Query(parent.getCtx(), MProductionLine.Table_Name,
			"M_Production_ID=? AND AJ_Requirement_ID=?", parent.get_TrxName())
			.setParameters(parent.get_ID(), req.get_ID()).list();
		for (MProductionLine line : lines) {
			line.set_ValueOfColumn("AJ_SubProduction_ID", childId);
			line.saveEx();
		}
		int flowId = ProductionData.id(req, "AJ_Flow_ID");
		if (flowId > 0) {
			PO flow = ProductionData.get(parent.getCtx(), "AJ_ProductionFlow", flowId, parent.get_TrxName());
			if (ProductionData.id(flow, "MixtureRequirement_ID") == req.get_ID()) {
				flow.set_ValueOfColumn("MixtureProduction_ID", childId);
				flow.saveEx();
			}
		}
	}

	/**
	 * Candidates are active recipes for the product, valid at the current time, from the system
	 * client or the session's client. Recipes of the session's client, when present, hide system
	 * ones. Exactly one default is chosen; with no default, a single recipe is chosen; anything
	 * else, such as two defaults, two non-default recipes or no recipe at all, throws.
	 */
	public static int resolveBom(Properties ctx, int productId, String trx) {
		List<X_PP_Product_BOM> recipes = new Query(ctx, X_PP_Product_BOM.Table_Name,
			"M_Product_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?) AND (ValidFrom IS NULL OR ValidFrom<=CURRENT_TIMESTAMP) AND (ValidTo IS NULL OR ValidTo>=CURRENT_TIMESTAMP)", trx)
			.setParameters(productId, Env.getAD_Client_ID(ctx))
			.setOrderBy("AD_Client_ID DESC,IsDefault DESC,PP_Product_BOM_ID").list();
		List<X_PP_Product_BOM> owned = recipes.stream().filter(b -> b.getAD_Client_ID() == Env.getAD_Client_ID(ctx)).toList();
		if (!owned.isEmpty()) recipes = owned;
		List<X_PP_Product_BOM> defaults = recipes.stream().filter(b -> b.get_ValueAsBoolean("IsDefault")).toList();
		if (defaults.size() == 1) return defaults.get(0).get_ID();
		if (defaults.isEmpty() && recipes.size() == 1) return recipes.get(0).get_ID();
		throw new AdempiereException("Configure una receta predeterminada única para el producto "
			+ new MProduct(ctx, productId, trx).getName() + ".");
	}

	/**
	 * Before completion, every 'A' or 'M' requirement needs a matching child whose quantity equals
	 * RequiredQty and whose status is Completed or Closed. Physical completion checks follow
	 * afterwards.
	 */
	public static void validateCompletion(MProduction production) {
		if (!ProductionData.installed() || production.isReversal() || !configured(production)) return;
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		for (PO req : requirements(production)) {
			if (!List.of("A", "M").contains(ProductionData.text(req, "SubproductionMode"))) continue;
			int child = ProductionData.id(req, "SubProduction_ID");
			if (child <= 0) throw new AdempiereException("Falta crear una subproducción requerida.");
			MProduction sub = new MProduction(production.getCtx(), child, production.get_TrxName());
			requireChildIdentity(production, req, sub);
			if (sub.getProductionQty().compareTo(ProductionData.number(req, "RequiredQty")) != 0)
				throw new AdempiereException("La cantidad de la subproducción no coincide con el requerimiento.");
			if (!List.of(MProduction.DOCSTATUS_Completed, MProduction.DOCSTATUS_Closed).contains(sub.getDocStatus()))
				throw new AdempiereException("La subproducción " + sub.getDocumentNo() + " todavía no está completa.");
		}
		ProductionWorkflowService.validatePhysicalCompletion(production);
	}

	/**
	 * Returns only when the production has no flow or requirement link and none of its
	 * requirements has a child; any such link makes the change fail.
	 */
	public static void validateLifecycleChange(MProduction production) {
		if (!ProductionData.installed()) return;
		if (ProductionData.id(production, "AJ_Flow_ID") <= 0 && ProductionData.id(production, "AJ_Requirement_ID") <= 0
				&& requirements(production).stream().noneMatch(r -> ProductionData.id(r, "SubProduction_ID") > 0)) return;
		throw new AdempiereException("Esta producción tiene un flujo o subproducciones vinculadas. Registre su corrección mediante una incidencia y un documento de inventario; no se puede anular o reactivar de forma aislada.");
	}

	/**
	 * Checks client, organization, product and requirement link. The BOM is compared only when the
	 * requirement names one, so a child built from a resolved default recipe passes this check.
	 */
	private static void requireChildIdentity(MProduction parent, PO requirement, MProduction child) {
		if (child.get_ID() <= 0 || child.getAD_Client_ID() != parent.getAD_Client_ID()
				|| child.getAD_Org_ID() != parent.getAD_Org_ID() || child.getM_Product_ID() != ProductionData.id(requirement, "M_Product_ID")
				|| ProductionData.id(child, "AJ_Requirement_ID") != requirement.get_ID()
				|| (ProductionData.id(requirement, "PP_Product_BOM_ID") > 0 && child.getPP_Product_BOM_ID()
					!= ProductionData.id(requirement, "PP_Product_BOM_ID")))
			throw new AdempiereException("La relación de subproducción no corresponde al producto, organización o requerimiento.");
	}

	/**
	 * Turns 0 or a negative ID into null so the column is cleared instead of being set to 0.
	 */
	static Integer nullable(int id) { return id > 0 ? id : null; }
	/**
	 * A blank mode is stored as null.
	 */
	private static String emptyToNull(String value) { return value.isBlank() ? null : value; }
}
