/*
 * Drives a liquid production from planning to closing as a staged workflow kept in an
 * AJ_ProductionFlow row. initialize calculates the mixture weights once and freezes ingredients,
 * weights, components and the checklist as JSON on the flow; it also creates the batch and the
 * calculation rows. action is the entry point for every later step. It locks by request key and by
 * flow, checks the revision, dispatches by action name to the stage methods, then raises the
 * revision and logs an operation row so the request can be replayed. Each stage method first
 * checks the flow's Stage code. Stock moves only through completePhysical and pack, which register
 * the production in the thread-local PHYSICAL set so that validatePhysicalCompletion accepts those
 * completions and refuses others on flow-linked productions.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.adempiere.core.domains.models.X_PP_Product_BOM;
import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
import org.compiere.model.MProductionLine;
import org.compiere.model.MUOM;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is a static-only holder: the private constructor blocks instances, and all state lives
 * in database rows plus the thread-local PHYSICAL set.
 */
public final class ProductionWorkflowService {
	// Keys (trx:productionId) of productions currently being completed through the workflow stages on this thread
	private static final ThreadLocal<Set<String>> PHYSICAL = ThreadLocal.withInitial(HashSet::new);
	private ProductionWorkflowService() {}

	/**
	 * Creates the flow for a production only once; a production that already has AJ_Flow_ID
	 * returns at once, so repeated calls are harmless. Most unmet conditions return quietly and
	 * leave an ordinary production: no active customization row, the flow flag off, not exactly
	 * one requirement in mode A or M, a mixture not in KGM, missing volume or density attributes,
	 * no volume value, or an empty or non-percentage ingredient list. More than one active
	 * customization row is an error instead.
	 */
	public static void initialize(MProduction production) {
		if (ProductionData.id(production, "AJ_Flow_ID") > 0) return;
		X_PP_Product_BOM bom = new X_PP_Product_BOM(production.getCtx(), production.getPP_Product_BOM_ID(), production.get_TrxName());
		Properties ctx = production.getCtx();
		String trx = production.get_TrxName();
		List<PO> settings = ProductionData.list(ctx, "AJ_ClientCustomization", "IsActive='Y'", "AJ_ClientCustomization_ID", trx);
		if (settings.isEmpty()) return;
		if (settings.size() != 1) throw fail("La compañía tiene más de una configuración de producción activa.");
		if (!settings.get(0).get_ValueAsBoolean("IsProductionFlowEnabled")) return;
		PO setting = settings.get(0);
		// Only requirements whose SubproductionMode is A or M count as the mixture; with zero or
		// several, the production gets no flow.
		List<PO> mixtures = ProductionPlanningService.requirements(production).stream()
			.filter(r -> java.util.List.of("A", "M").contains(ProductionData.text(r, "SubproductionMode")))
			.toList();
		if (mixtures.size() != 1) return;
		PO mixture = mixtures.get(0);
		int mixtureProduct = ProductionData.id(mixture, "M_Product_ID");
		MProduct mixtureItem = new MProduct(ctx, mixtureProduct, trx);
		if (!"KGM".equals(new MUOM(ctx, mixtureItem.getC_UOM_ID(), trx).getX12DE355())) return;
		int mixtureBom = ProductionData.id(mixture, "PP_Product_BOM_ID");
		// The requirement's own BOM wins; otherwise the product's BOM is resolved here and written
		// back to the requirement further down.
		if (mixtureBom <= 0) mixtureBom = ProductionPlanningService.resolveBom(ctx, mixtureProduct, trx);

		int volumeAttribute = ProductionData.id(setting, "ProductionVolumeAttribute_ID");
		int densityAttribute = ProductionData.id(setting, "ProductionDensityAttribute_ID");
		if (volumeAttribute <= 0 || densityAttribute <= 0) return;
		// The volume comes from the production's attribute context under the key attribute.<id>;
		// for example, attribute.1000 when the configured volume attribute ID is 1000.
		BigDecimal volume = ProductionPlanningService.context(production).get("attribute." + volumeAttribute);
		if (volume == null) return;
		List<LiquidProductionCalculator.Ingredient> inputs = new ArrayList<>();
		JSONArray source = new JSONArray();
		// Ingredients are read in Line order with the ID as tie-break, so the frozen arrays keep a
		// stable order.
		List<X_PP_Product_BOMLine> ingredients = new Query(ctx, X_PP_Product_BOMLine.Table_Name, "PP_Product_BOM_ID=? AND IsActive='Y'", trx)
			.setParameters(mixtureBom).setOrderBy("Line,PP_Product_BOMLine_ID").list();
		if (ingredients.isEmpty() || ingredients.stream().anyMatch(ingredientLine -> !ingredientLine.isQtyPercentage())) return;
		for (X_PP_Product_BOMLine ingredient : ingredients) {
			if (!ingredient.isQtyPercentage()) throw fail("Los ingredientes líquidos deben definir porcentaje en masa.");
			// Nested calculated mixtures are refused, so each ingredient is weighed directly.
			if (!ProductionData.text(ingredient, "AJ_SubproductionMode").isBlank())
				throw fail("Una receta líquida no admite otra mezcla calculada dentro de sus ingredientes.");
			requireKg(ctx, ingredient.getM_Product_ID(), trx);
			// Density is read from the ingredient's product and ASI under the configured density
			// attribute; a missing value goes on as null and is stored as JSON null in the source
			// array.
			BigDecimal density = FormulaDefinitionService.attributes(ctx, ingredient.getM_Product_ID(),
				ingredient.getM_AttributeSetInstance_ID(), trx).get("attribute." + densityAttribute);
			// The BOM line ID, as text, is the calculator key; it is parsed back to an int when
			// the weights array is built, which ties each weight to its BOM line.
			inputs.add(new LiquidProductionCalculator.Ingredient(String.valueOf(ingredient.get_ID()), ingredient.getQtyBatch(), density));
			source.put(new JSONObject().put("bomLine", ingredient.get_ID()).put("product", ingredient.getM_Product_ID())
				.put("percent", ingredient.getQtyBatch()).put("density", density == null ? JSONObject.NULL : density));
		}
		LiquidProductionCalculator.Result result;
		try {
			// Validation errors from the calculator arrive as IllegalArgumentException and are
			// rethrown as AdempiereException with the same message.
			result = LiquidProductionCalculator.calculate(new LiquidProductionCalculator.Request(production.getProductionQty(),
				volume, inputs, ProductionData.number(setting, "ProductionTankCapacity"),
				"production:" + production.get_ID(), "liquid-v1"));
		} catch (IllegalArgumentException error) {
			throw fail(error.getMessage());
		}
		// When an attribute formula already assigns the mixture a quantity, it must equal the
		// calculated weigh total under compareTo. So 12.5 and 12.50 agree, but 12.5 and 12.6 stop
		// the flow.
		BigDecimal assigned = ProductionPlanningService.componentQuantities(production).get(mixtureProduct);
		if (assigned != null && assigned.compareTo(result.totalWeighKg()) != 0)
			throw fail("La fórmula del atributo asigna una cantidad de mezcla distinta de la pesada calculada. Revise la fórmula y los datos antes de producir.");
		LiquidProductionCalculator.densityRange(result.density(),
			ProductionData.number(setting, "ProductionDensityTolerance"));

		JSONArray weights = new JSONArray();
		for (LiquidProductionCalculator.IngredientResult item : result.ingredients())
			weights.put(new JSONObject().put("bomLine", Integer.parseInt(item.key()))
				.put("theoreticalKg", item.theoreticalMassKg()).put("weighKg", item.weighKg()));
		// Components snapshot every non-output root line with its quantity as a positive amount;
		// pack later checks live lines against sourceLine and scales qty per packed unit.
		JSONArray components = new JSONArray();
		for (MProductionLine line : production.getLines()) {
			if (line.isEndProduct()) continue;
			components.put(new JSONObject().put("sourceLine", line.get_ID()).put("product", line.getM_Product_ID())
				.put("bomLine", ProductionData.id(line, "AJ_BOMLine_ID"))
				.put("requirement", ProductionData.id(line, "AJ_Requirement_ID"))
				.put("qty", line.getMovementQty().abs())
				.put("locator", line.getM_Locator_ID())
				.put("asi", line.getM_AttributeSetInstance_ID()));
		}
		// Configuration is the frozen plan: manufacture, pack, setExecutionLine, quality, details
		// and lockProducts all read it back instead of the live BOM.
		JSONObject config = new JSONObject().put("version", "liquid-v1").put("ingredients", source)
			.put("weights", weights).put("components", components).put("tanksKg", new JSONArray(result.tankLoadsKg()))
			.put("mixtureBom", mixtureBom)
			.put("checklist", checklist(ctx, production.getM_Product_ID(), trx));
		// The flow is saved first because its ID is needed on the production, the mixture
		// requirement, the batch and the calculation row.
		PO flow = ProductionData.create(ctx, "AJ_ProductionFlow", production.getAD_Org_ID(), trx);
		flow.set_ValueOfColumn("M_Production_ID", production.get_ID());
		flow.set_ValueOfColumn("M_Product_ID", production.getM_Product_ID());
		flow.set_ValueOfColumn("PP_Product_BOM_ID", bom.get_ID());
		// PL is the starting stage, and only START accepts it.
		flow.set_ValueOfColumn("Stage", "PL");
		flow.set_ValueOfColumn("PlannedQty", result.units());
		flow.set_ValueOfColumn("UnitVolumeMl", result.unitVolumeMl());
		flow.set_ValueOfColumn("TheoreticalMassKg", result.theoreticalMassKg());
		flow.set_ValueOfColumn("WeighKg", result.totalWeighKg());
		flow.set_ValueOfColumn("Density", result.density());
		flow.set_ValueOfColumn("TolerancePercent", ProductionData.number(setting, "ProductionDensityTolerance"));
		flow.set_ValueOfColumn("TankCapacity", result.tankCapacityKg());
		flow.set_ValueOfColumn("IsMaceration", setting.get_ValueAsBoolean("IsProductionMaceration"));
		flow.set_ValueOfColumn("QtyPacked", BigDecimal.ZERO);
		flow.set_ValueOfColumn("KgConsumed", BigDecimal.ZERO);
		// Revision starts at 1 and action raises it by one per accepted request; clients send it
		// back as expectedRevision.
		flow.set_ValueOfColumn("Revision", 1);
		flow.set_ValueOfColumn("MixtureRequirement_ID", mixture.get_ID());
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
		production.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		production.saveEx();
		mixture.set_ValueOfColumn("RequiredQty", result.totalWeighKg());
		mixture.set_ValueOfColumn("PP_Product_BOM_ID", mixtureBom);
		mixture.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		mixture.saveEx();
		// Root lines tied to the mixture requirement now consume exactly the calculated weigh
		// total, negated because component lines carry negative movement.
		for (MProductionLine line : production.getLines()) {
			if (ProductionData.id(line, "AJ_Requirement_ID") == mixture.get_ID()) {
				line.setMovementQty(result.totalWeighKg().negate());
				line.setPlannedQty(result.totalWeighKg());
				line.saveEx();
			}
		}
		// A batch is created with the planned units and completed; the flow and production point
		// to it, and pack later updates its completed quantity.
		MProductionBatch batch = new MProductionBatch(ctx, 0, trx);
		batch.setAD_Org_ID(production.getAD_Org_ID());
		batch.setM_Product_ID(production.getM_Product_ID());
		batch.setM_Locator_ID(production.getM_Locator_ID());
		batch.setC_DocType_ID(production.getC_DocType_ID());
		batch.setPP_Product_BOM_ID(bom.get_ID());
		batch.setTargetQty(result.units());
		batch.setMovementDate(production.getMovementDate());
		batch.setQtyOrdered(result.units());
		batch.setQtyCompleted(BigDecimal.ZERO);
		batch.setQtyReserved(BigDecimal.ZERO);
		batch.set_ValueOfColumn("CountOrder", BigDecimal.ZERO);
		batch.set_ValueOfColumn("IsComplete", false);
		batch.setIsAutoProduction(false);
		batch.set_ValueOfColumn("IsCreateMove", false);
		batch.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		batch.saveEx();
		// process throws if completion fails, so the flow is only linked to a completed batch.
		process(batch, "CO");
		flow.set_ValueOfColumn("M_ProductionBatch_ID", batch.get_ID());
		flow.saveEx();
		production.setM_ProductionBatch_ID(batch.get_ID());
		production.saveEx();

		// The calculation row keeps a copy of inputs (units N, volume v, ingredients) and results
		// under revision 1.
		PO calc = ProductionData.create(ctx, "AJ_ProductionCalc", production.getAD_Org_ID(), trx);
		calc.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		calc.set_ValueOfColumn("Revision", 1);
		calc.set_ValueOfColumn("PP_Product_BOM_ID", mixtureBom);
		calc.set_ValueOfColumn("Inputs",
			new JSONObject().put("N", result.units()).put("v", volume).put("ingredients", source).toString());
		calc.set_ValueOfColumn("Results", new JSONObject().put("theoreticalKg", result.theoreticalMassKg())
			.put("density", result.density()).put("weighKg", result.totalWeighKg()).put("weights", weights).toString());
		calc.saveEx();
	}

	/**
	 * Resolves the flow from the root production's AJ_Flow_ID or, for a subproduction, from the
	 * AJ_Flow_ID on its linked requirement. Returns null when the schema is absent or no flow is
	 * linked. Throws when the requirement or the flow belongs to a different client than the
	 * production.
	 */
	public static PO getFlow(Properties ctx, int productionId, String trx) {
		MProduction production = ProductionAccess.requireProduction(ctx, productionId, false, trx);
		if (!ProductionData.installed()) return null;
		int id = ProductionData.id(production, "AJ_Flow_ID");
		if (id <= 0 && ProductionData.id(production, "AJ_Requirement_ID") > 0) {
			PO req = ProductionData.get(ctx, "AJ_ProductionRequirement",
				ProductionData.id(production, "AJ_Requirement_ID"), trx);
			if (req.getAD_Client_ID() != production.getAD_Client_ID())
				throw fail("Relación de producción inválida.");
			id = ProductionData.id(req, "AJ_Flow_ID");
		}
		if (id <= 0) return null;
		PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", id, trx);
		if (flow.getAD_Client_ID() != production.getAD_Client_ID()) throw fail("Flujo de otra compañía.");
		return flow;
	}

	/**
	 * Builds the read model of a flow; with no flow the result is an empty object. Keys from
	 * ProductionIncidentService.details are copied last, so any key of the same name that it
	 * returns replaces the one set here.
	 */
	public static JSONObject details(Properties ctx, int productionId, String trx) {
		PO flow = getFlow(ctx, productionId, trx);
		if (flow == null) return new JSONObject();
		JSONObject out = new JSONObject();
		JSONArray lots = new JSONArray();
		JSONArray history = new JSONArray();
		JSONArray recipe = new JSONArray();
		JSONObject quality = new JSONObject();
		for (PO lot : lots(flow)) {
			MAttributeSetInstance asi = new MAttributeSetInstance(ctx,
				ProductionData.id(lot, "M_AttributeSetInstance_ID"), trx);
			lots.put(new JSONObject().put("id", lot.get_ID()).put("asiId", asi.get_ID())
				.put("code", asi.getLot() == null ? asi.getDescription() : asi.getLot())
				.put("qty", ProductionData.number(lot, "QtyProduced")).put("status", ProductionData.text(lot, "Status"))
				.put("kind", ProductionData.text(lot, "LotKind")).put("closed", lot.get_ValueAsBoolean("IsClosed")));
			// Only the first row is used, and the AttemptNo DESC order makes it the latest quality
			// attempt of the lot, whether draft or final.
			List<PO> drafts = ProductionData.list(ctx, "AJ_ProductionInspection",
				"AJ_ProductionLot_ID=? AND Kind='Q'", "AttemptNo DESC,AJ_ProductionInspection_ID DESC", trx, lot.get_ID());
			if (!drafts.isEmpty()) quality.put(String.valueOf(lot.get_ID()),
				new JSONObject().put("answers", jsonArray(ProductionData.text(drafts.get(0), "Answers")))
					.put("result", ProductionData.text(drafts.get(0), "Result"))
					.put("correction", ProductionData.text(drafts.get(0), "Correction")));
		}
		// History holds at most the newest 100 operations for the context's client, newest first.
		List<PO> operations = new Query(ctx, "AJ_ProductionOperation", "AD_Client_ID=? AND AJ_Flow_ID=?", trx)
			.setParameters(Env.getAD_Client_ID(ctx), flow.get_ID())
			.setOrderBy("Created DESC,AJ_ProductionOperation_ID DESC").setLimit(100).list();
		for (PO operation : operations) history.put(new JSONObject()
			.put("date", String.valueOf(operation.get_Value("Created"))).put("action", ProductionData.text(operation, "Action"))
			.put("user", String.valueOf(operation.get_Value("CreatedBy"))));
		int mixture = mixtureProduction(flow);
		// The recipe is listed only when the user may read the mixture subproduction; otherwise
		// recipe stays an empty array.
		out.put("canReadRecipe", mixture > 0 && ProductionAccess.canReadRecipe(ctx, mixture, trx));
		if (mixture > 0 && ProductionAccess.canReadRecipe(ctx, mixture, trx)) {
			MProduction child = ProductionAccess.requireProduction(ctx, mixture, false, trx);
			for (MProductionLine line : child.getLines()) {
				if (line.isEndProduct()) continue;
				MProduct product = new MProduct(ctx, line.getM_Product_ID(), trx);
				recipe.put(new JSONObject().put("product", product.getName()).put("qty", line.getMovementQty().abs())
					.put("uom", MUOM.get(ctx, product.getC_UOM_ID()).getName()));
			}
		}
		MProduct finalProduct = new MProduct(ctx, ProductionData.id(flow, "M_Product_ID"), trx);
		out.put("lots", lots).put("history", history).put("recipe", recipe).put("qualityByLot", quality)
			.put("checklist", configuration(flow).getJSONArray("checklist"))
			.put("canClose", canClose(flow))
			.put("incidentProducts", new JSONArray().put(new JSONObject().put("id", finalProduct.get_ID())
				.put("name", finalProduct.getName()).put("uomId", finalProduct.getC_UOM_ID())
				.put("uom", MUOM.get(ctx, finalProduct.getC_UOM_ID()).getName())));
		JSONObject incidents = ProductionIncidentService.details(ctx, flow, trx);
		for (String key : incidents.keySet()) out.put(key, incidents.get(key));
		return out;
	}

	/**
	 * Runs one workflow step with idempotency and optimistic concurrency. A request key that was
	 * already used returns its stored result without running again, provided the payload hash and
	 * flow match; otherwise the call fails. A new key must carry the flow's current revision, and
	 * a flow in stage CO accepts nothing. After the step the revision rises by one, and an
	 * operation row stores the key, hash and result for later replays.
	 */
	public static JSONObject action(Properties ctx, int productionId, String action, JSONObject payload, String requestKey,
			int expectedRevision, String trx) {
		// A named transaction is needed because the locks and all saves must commit or roll back
		// together.
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireProduction(ctx, productionId, true, trx);
		if (requestKey == null || requestKey.isBlank() || requestKey.length() > 100)
			throw fail("Falta una clave de operación válida.");
		// Locking the key first serializes concurrent retries of the same request, so only one of
		// them can pass the duplicate check below.
		ProductionData.lock("production-request:" + Env.getAD_Client_ID(ctx) + ":" + requestKey, trx);
		PO found = getFlow(ctx, productionId, trx);
		if (found == null) throw fail("La producción no tiene flujo configurado.");
		// The flow is read again after its lock, so the revision and stage checked below are
		// current rather than those seen before waiting.
		ProductionData.lock("production-flow:" + found.get_ID(), trx);
		PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", found.get_ID(), trx);
		ProductionAccess.requireProduction(ctx, ProductionData.id(flow, "M_Production_ID"), true, trx);
		// The hash covers the action, the production ID and the payload text. For example, a retry
		// of PACK with units 5 under the same key matches, while units 6 under that key is
		// refused.
		String hash = digest(action + ":" + productionId + ":" + payload.toString());
		List<PO> previous = ProductionData.list(ctx, "AJ_ProductionOperation", "RequestKey=?",
			"AJ_ProductionOperation_ID", trx, requestKey);
		if (!previous.isEmpty()) {
			PO old = previous.get(0);
			if (!hash.equals(ProductionData.text(old, "PayloadHash"))
				|| ProductionData.id(old, "AJ_Flow_ID") != flow.get_ID())
				throw fail("La clave ya corresponde a otra operación.");
			// The replayed result is the stored JSON, including the revision it produced, not the
			// flow's present state.
			return new JSONObject(ProductionData.text(old, "Result"));
		}
		if (ProductionData.id(flow, "Revision") != expectedRevision)
			throw fail("La producción cambió. Actualice antes de continuar.");
		if ("CO".equals(ProductionData.text(flow, "Stage"))) throw fail("La producción ya está cerrada.");
		// Product locks are taken for every step, in a fixed order, before any stage method
		// touches stock.
		lockProducts(flow);
		switch (action) {
			case "START" -> {
				stage(flow, "PL");
				flow.set_ValueOfColumn("StartedAt", ProductionData.now());
				flow.set_ValueOfColumn("Stage", "ST");
			}
			case "MANUFACTURE" -> manufacture(flow);
			case "PROCESS" -> inspectProcess(flow, payload);
			case "MACERATION" -> macerate(flow, payload);
			case "PACK" -> pack(flow, payload);
			// PAUSE packs first only when units is above zero, then closes the active lot so the
			// next PACK opens a new one. The stage stays PK unless that pack reached the planned
			// total.
			case "PAUSE" -> {
				stage(flow, "PK");
				if (decimal(payload, "units", false).signum() > 0)
					pack(flow, payload);
				closeActiveLot(flow);
			}
			case "QUALITY_DRAFT" -> quality(flow, payload, false);
			case "QUALITY_FINISH" -> quality(flow, payload, true);
			case "INCIDENT" -> incident(flow, payload);
			case "RESOLVE_INCIDENT" -> ProductionIncidentService.resolve(ctx, flow, payload, trx);
			// DISPOSE_LOT is RESOLVE_INCIDENT with disposeLot forced to true; the hash was taken
			// before this change, so replays still match.
			case "DISPOSE_LOT" -> {
				payload.put("disposeLot", true);
				ProductionIncidentService.resolve(ctx, flow, payload, trx);
			}
			case "CLOSE" -> close(flow);
			default -> throw fail("Acción de producción desconocida.");
		}
		// Every accepted step raises the revision, even one that only saves a draft, so clients
		// holding the old revision must refresh.
		flow.set_ValueOfColumn("Revision", expectedRevision + 1);
		flow.saveEx();
		JSONObject result = new JSONObject().put("flowId", flow.get_ID()).put("revision", expectedRevision + 1)
			.put("stage", ProductionData.text(flow, "Stage"));
		PO operation = ProductionData.create(ctx, "AJ_ProductionOperation", flow.getAD_Org_ID(), trx);
		operation.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		operation.set_ValueOfColumn("M_Production_ID", productionId);
		operation.set_ValueOfColumn("RequestKey", requestKey);
		operation.set_ValueOfColumn("Action", action);
		operation.set_ValueOfColumn("PayloadHash", hash);
		operation.set_ValueOfColumn("Result", result.toString());
		operation.saveEx();
		return result;
	}

	/**
	 * Guards completion of flow-linked productions, whether root or subproduction. Unless the
	 * current thread registered this transaction and ID in PHYSICAL, it throws. Productions
	 * without a flow pass untouched.
	 */
	public static void validatePhysicalCompletion(MProduction production) {
		int flowId = ProductionData.id(production, "AJ_Flow_ID");
		if (flowId <= 0 && ProductionData.id(production, "AJ_Requirement_ID") > 0) {
			PO req = ProductionData.get(production.getCtx(), "AJ_ProductionRequirement",
				ProductionData.id(production, "AJ_Requirement_ID"), production.get_TrxName());
			flowId = ProductionData.id(req, "AJ_Flow_ID");
		}
		if (flowId > 0 && !PHYSICAL.get().contains(production.get_TrxName() + ":" + production.get_ID()))
			throw fail("Complete esta producción mediante sus etapas de fabricación o envasado.");
	}

	/**
	 * Completes the mixture subproduction at stage ST using the frozen weights; the manual
	 * subproduction must already exist and be unprocessed. The output line gets a new lot and the
	 * flow's WeighKg, and each ingredient line gets its frozen weighKg as planned, used and
	 * negated movement quantity. Then a closed mixture lot row with status PC is written, the flow
	 * records the subproduction and its ASI, and the stage becomes PC.
	 */
	private static void manufacture(PO flow) {
		stage(flow, "ST");
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		PO req = ProductionData.get(ctx, "AJ_ProductionRequirement", ProductionData.id(flow, "MixtureRequirement_ID"), trx);
		int id = ProductionData.id(req, "SubProduction_ID");
		if (id <= 0) throw fail("Cree primero la subproducción manual de mezcla.");
		MProduction child = ProductionAccess.requireProduction(ctx, id, true, trx);
		// Reading the recipe is required as well as editing, since this step writes the ingredient
		// weights.
		ProductionAccess.requireReadRecipe(ctx, id, trx);
		if (child.isProcessed()) throw fail("La mezcla ya fue procesada fuera de esta operación.");
		JSONArray weights = configuration(flow).getJSONArray("weights");
		JSONArray ingredients = configuration(flow).getJSONArray("ingredients");
		Set<Integer> used = new HashSet<>();
		MProductionLine[] childLines = child.getLines();
		requireSingleOutput(child, childLines);
		MAttributeSetInstance asi = newLot(ctx, child.getM_Product_ID(), trx);
		for (MProductionLine line : childLines) {
			if (line.isEndProduct()) {
				line.setM_AttributeSetInstance_ID(asi.get_ID());
				line.setMovementQty(ProductionData.number(flow, "WeighKg"));
			} else {
				BigDecimal qty = null;
				int source = ProductionData.id(line, "AJ_BOMLine_ID");
				JSONObject ingredient = null;
				for (int i = 0; i < ingredients.length(); i++)
					if (ingredients.getJSONObject(i).getInt("bomLine") == source) ingredient = ingredients.getJSONObject(i);
				// Each live ingredient line must map to a distinct frozen BOM line with the same
				// product, and the size check after the loop ensures that none is missing, so the
				// set matches exactly both ways.
				if (ingredient == null || ingredient.getInt("product") != line.getM_Product_ID() || !used.add(source))
					throw fail("Los ingredientes de la producción difieren de su cálculo congelado.");
				// A matched ingredient without a weight entry means the frozen arrays disagree,
				// and the step stops.
				for (int i = 0; i < weights.length(); i++)
					if (weights.getJSONObject(i).getInt("bomLine") == ProductionData.id(line, "AJ_BOMLine_ID"))
						qty = new BigDecimal(weights.getJSONObject(i).get("weighKg").toString());
				if (qty == null) throw fail("La receta de mezcla cambió desde la planificación.");
				line.setMovementQty(qty.negate());
				line.setPlannedQty(qty);
				line.setQtyUsed(qty);
			}
			line.saveEx();
		}
		if (used.size() != weights.length()) throw fail("Faltan ingredientes del cálculo congelado.");
		// The subproduction is completed only after all its lines are saved, and inside
		// completePhysical so its validation allows it.
		completePhysical(child);
		// Mixture lots are kind M and closed at creation; canClose checks only kind T lots.
		PO lot = newLotRecord(flow, child.getM_Product_ID(), asi.get_ID(), "M", "PC", ProductionData.number(flow, "WeighKg"));
		lot.set_ValueOfColumn("IsClosed", true);
		lot.set_ValueOfColumn("ClosedAt", ProductionData.now());
		lot.saveEx();
		flow.set_ValueOfColumn("MixtureProduction_ID", id);
		flow.set_ValueOfColumn("MixtureASI_ID", asi.get_ID());
		flow.set_ValueOfColumn("Stage", "PC");
	}

	/**
	 * Records a process inspection of the mixture lot at stage PC. Result P saves a non-final
	 * attempt and R a final rejection; both leave the stage at PC so another attempt can follow.
	 * Only A moves on: to MC when the flow has maceration, otherwise to PK, with lot status MC or
	 * RL to match. Approval needs the measured density inside the tolerance range around the
	 * flow's Density.
	 */
	private static void inspectProcess(PO flow, JSONObject payload) {
		stage(flow, "PC");
		BigDecimal measured = decimal(payload, "density", true);
		// Refraction is optional: when absent it reads as zero for the sign check but is stored as
		// null below.
		BigDecimal refraction = decimal(payload, "refraction", false);
		if (measured.signum() <= 0 || refraction.signum() < 0)
			throw fail("Densidad positiva y refracción no negativa requeridas.");
		String sample = required(payload, "sample");
		String color = required(payload, "color");
		String result = required(payload, "result");
		if (!List.of("A", "R", "P").contains(result)) throw fail("Resultado de proceso inválido.");
		if ("A".equals(result)) {
			BigDecimal required = ProductionData.number(flow, "Density");
			BigDecimal tolerance = ProductionData.number(flow, "TolerancePercent");
			if (!LiquidProductionCalculator.densityRange(required, tolerance).contains(measured))
				throw fail("La densidad medida está fuera de tolerancia.");
		}
		// A rejection must name its rejectType; required throws when it is missing or blank.
		if ("R".equals(result)) required(payload, "rejectType");
		PO lot = mixtureLot(flow);
		PO inspection = inspection(flow, lot, "P");
		inspection.set_ValueOfColumn("MeasuredDensity", measured);
		inspection.set_ValueOfColumn("Refraction", payload.has("refraction") ? refraction : null);
		inspection.set_ValueOfColumn("Color", color);
		inspection.set_ValueOfColumn("SampleNo", sample);
		inspection.set_ValueOfColumn("Result", result);
		inspection.set_ValueOfColumn("RejectType", payload.optString("rejectType", ""));
		inspection.set_ValueOfColumn("Description", payload.optString("observation", ""));
		inspection.set_ValueOfColumn("IsFinal", !"P".equals(result));
		inspection.saveEx();
		if ("A".equals(result)) {
			boolean mac = flow.get_ValueAsBoolean("IsMaceration");
			setLotStatus(lot, mac ? "MC" : "RL");
			flow.set_ValueOfColumn("Stage", mac ? "MC" : "PK");
		}
	}

	/**
	 * Records the maceration step at stage MC, always as a final approved inspection, then
	 * releases the mixture lot and moves to PK. With notApplicable true the duration is zero and
	 * the unit goes unchecked; otherwise the duration must be positive and the unit H or D,
	 * defaulting to H.
	 */
	private static void macerate(PO flow, JSONObject payload) {
		stage(flow, "MC");
		boolean notApplicable = payload.optBoolean("notApplicable", false);
		BigDecimal duration = notApplicable ? BigDecimal.ZERO : decimal(payload, "duration", true);
		String unit = payload.optString("unit", "H");
		if (!notApplicable && (duration.signum() <= 0 || !java.util.List.of("H", "D").contains(unit)))
			throw fail("Indique duración positiva y unidad de maceración.");
		PO lot = mixtureLot(flow);
		PO inspection = inspection(flow, lot, "M");
		inspection.set_ValueOfColumn("Duration", duration);
		inspection.set_ValueOfColumn("DurationUnit", unit);
		inspection.set_ValueOfColumn("Description", (notApplicable ? "No aplica. " : "") + payload.optString("observation", ""));
		inspection.set_ValueOfColumn("Result", "A");
		inspection.set_ValueOfColumn("IsFinal", true);
		inspection.saveEx();
		setLotStatus(lot, "RL");
		flow.set_ValueOfColumn("Stage", "PK");
	}

	/**
	 * Packs finished units at stage PK and consumes a matching share of the mixture and
	 * components. The first pack reuses the root production; later ones create a new production
	 * copying the root's header, batch and flow link, with an output line at 10 and component
	 * lines from 20 in steps of 10. Units go to the active finished lot, which is opened as kind T
	 * with status QC when none is active. When the packed total reaches PlannedQty, the lot closes
	 * and the stage becomes QC.
	 */
	private static void pack(PO flow, JSONObject payload) {
		stage(flow, "PK");
		BigDecimal units = decimal(payload, "units", true);
		// Units must be whole: 5 and 5.00 pass because stripTrailingZeros gives scale 0, while 2.5
		// keeps scale 1 and is refused.
		if (units.signum() <= 0 || units.stripTrailingZeros().scale() > 0)
			throw fail("Indique unidades enteras positivas.");
		BigDecimal packed = ProductionData.number(flow, "QtyPacked");
		BigDecimal total = ProductionData.number(flow, "PlannedQty");
		// For example, PlannedQty 100, QtyPacked 40 and units 30 give next 70; this pack's mixture
		// share comes from partialConsumption with WeighKg, 70, 100 and the KgConsumed so far.
		BigDecimal next = packed.add(units);
		BigDecimal kg = LiquidProductionCalculator.partialConsumption(ProductionData.number(flow, "WeighKg"), next,
			total, ProductionData.number(flow, "KgConsumed"));
		PO mixture = mixtureLot(flow);
		// Packing requires the mixture lot in RL, which inspectProcess or macerate set.
		if (!"RL".equals(ProductionData.text(mixture, "Status"))) throw fail("La mezcla no está liberada para envasar.");
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		MProduction root = ProductionAccess.requireProduction(ctx, ProductionData.id(flow, "M_Production_ID"), true, trx);
		ProductionAccess.requireReadRecipe(ctx, root.get_ID(), trx);
		MProductionLine[] rootLines = root.getLines();
		requireSingleOutput(root, rootLines);
		JSONArray frozenComponents = configuration(flow).getJSONArray("components");
		Set<Integer> sourceIds = new HashSet<>();
		for (int i = 0; i < frozenComponents.length(); i++)
			sourceIds.add(frozenComponents.getJSONObject(i).getInt("sourceLine"));
		// Each non-output root line must be removed from the frozen source IDs exactly once; any
		// IDs left afterwards are missing, so the live and frozen sets match both ways.
		for (MProductionLine line : rootLines) {
			if (!line.isEndProduct() && !sourceIds.remove(line.get_ID()))
				throw fail("La producción tiene componentes ajenos al plan congelado.");
		}
		if (!sourceIds.isEmpty()) throw fail("Faltan componentes del plan congelado.");
		int asiId = ProductionData.id(flow, "ActiveASI_ID");
		PO lot;
		if (asiId <= 0) {
			MAttributeSetInstance asi = newLot(ctx, root.getM_Product_ID(), trx);
			asiId = asi.get_ID();
			lot = newLotRecord(flow, root.getM_Product_ID(), asiId, "T", "QC", BigDecimal.ZERO);
			flow.set_ValueOfColumn("ActiveASI_ID", asiId);
		} else lot = findLot(flow, asiId);
		// Reference comparison: when packed is zero this is the first pack, and the root
		// production itself becomes the execution.
		MProduction execution = packed.signum() == 0 ? root : new MProduction(ctx, 0, trx);
		if (execution != root) {
			execution.setAD_Org_ID(root.getAD_Org_ID());
			execution.setM_Product_ID(root.getM_Product_ID());
			execution.setPP_Product_BOM_ID(root.getPP_Product_BOM_ID());
			execution.setC_DocType_ID(root.getC_DocType_ID());
			execution.setM_Locator_ID(root.getM_Locator_ID());
			execution.setMovementDate(root.getMovementDate());
			execution.setM_ProductionBatch_ID(ProductionData.id(flow, "M_ProductionBatch_ID"));
			execution.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		}
		// The key is built before saveEx, so for a new execution it carries the ID the execution
		// has before saving; it stays registered only during the save.
		String executionKey = execution.get_TrxName() + ":" + execution.get_ID();
		Set<String> permits = PHYSICAL.get();
		permits.add(executionKey);
		try {
			execution.setProductionQty(units);
			execution.setIsCreated(true);
			execution.saveEx();
		} finally {
			permits.remove(executionKey);
			// Dropping the thread-local once the set is empty leaves no state on a pooled thread;
			// keys from outer calls keep it alive.
			if (permits.isEmpty()) PHYSICAL.remove();
		}
		if (execution == root) {
			for (MProductionLine line : rootLines)
				setExecutionLine(flow, line, units, kg, asiId, packed, next, null);
		} else {
			MProductionLine output = new MProductionLine(execution);
			output.setLine(10);
			output.setM_Product_ID(root.getM_Product_ID());
			output.setM_Locator_ID(root.getM_Locator_ID());
			output.setMovementQty(units);
			output.setM_AttributeSetInstance_ID(asiId);
			output.saveEx();
			JSONArray components = configuration(flow).getJSONArray("components");
			for (int i = 0; i < components.length(); i++) {
				JSONObject item = components.getJSONObject(i);
				MProductionLine line = new MProductionLine(execution);
				// Each frozen component's line is reloaded to take its locator and ASI, and it
				// must still belong to the root with the same product.
				MProductionLine original = new MProductionLine(ctx, item.getInt("sourceLine"), trx);
				ProductionAccess.requireRecord(ctx, original, false);
				if (original.getM_Production_ID() != root.get_ID()
					|| original.getM_Product_ID() != item.getInt("product"))
					throw fail("La fuente física del componente cambió.");
				line.setLine(20 + i * 10);
				line.setM_Product_ID(item.getInt("product"));
				line.setM_Locator_ID(original.getM_Locator_ID());
				line.setM_AttributeSetInstance_ID(original.getM_AttributeSetInstance_ID());
				line.set_ValueOfColumn("AJ_BOMLine_ID", item.getInt("bomLine"));
				line.set_ValueOfColumn("AJ_Requirement_ID", item.getInt("requirement"));
				setExecutionLine(flow, line, units, kg, asiId, packed, next, item);
			}
		}
		// Completion runs only after every line has its quantities, and under completePhysical.
		completePhysical(execution);
		lot.set_ValueOfColumn("QtyProduced", ProductionData.number(lot, "QtyProduced").add(units));
		lot.saveEx();
		flow.set_ValueOfColumn("QtyPacked", next);
		flow.set_ValueOfColumn("KgConsumed", ProductionData.number(flow, "KgConsumed").add(kg));
		// The batch tracks progress: completed becomes the new packed total, and ordered stays the
		// planned total.
		MProductionBatch batch = new MProductionBatch(ctx, ProductionData.id(flow, "M_ProductionBatch_ID"), trx);
		batch.setQtyCompleted(next);
		batch.setQtyOrdered(total);
		batch.saveEx();
		if (next.compareTo(total) == 0) {
			closeActiveLot(flow);
			flow.set_ValueOfColumn("Stage", "QC");
		}
	}

	/**
	 * Checks that every end-product line carries the production's own product and that there is
	 * exactly one such line; zero or two output lines fail.
	 */
	private static void requireSingleOutput(MProduction production, MProductionLine[] lines) {
		int count = 0;
		for (MProductionLine line : lines) {
			if (!line.isEndProduct()) continue;
			if (line.getM_Product_ID() != production.getM_Product_ID())
				throw fail("El producto de salida difiere del plan.");
			count++;
		}
		if (count != 1) throw fail("La producción debe tener exactamente una línea de producto terminado.");
	}

	/**
	 * Sets the quantities of one execution line for a pack going from before to after units. The
	 * output line is recognised by the flow's product and gets the packed units and the active
	 * lot's ASI. A component must match its frozen entry by product, requirement and BOM line.
	 * When expected is null, the entry is looked up by the line's own ID, which holds only for the
	 * root's original lines.
	 */
	private static void setExecutionLine(PO flow, MProductionLine line, BigDecimal units, BigDecimal kg, int outputAsi,
		BigDecimal before, BigDecimal after, JSONObject expected) {
		if (line.getM_Product_ID() == ProductionData.id(flow, "M_Product_ID")) {
			line.setMovementQty(units);
			line.setM_AttributeSetInstance_ID(outputAsi);
			line.saveEx();
			return;
		}
		int req = ProductionData.id(line, "AJ_Requirement_ID");
		JSONObject component = expected;
		if (component == null) {
			JSONArray components = configuration(flow).getJSONArray("components");
			for (int i = 0; i < components.length(); i++)
				if (components.getJSONObject(i).getInt("sourceLine") == line.get_ID()) component = components.getJSONObject(i);
		}
		if (component == null || component.getInt("product") != line.getM_Product_ID()
			|| component.getInt("requirement") != req
			|| component.getInt("bomLine") != ProductionData.id(line, "AJ_BOMLine_ID"))
			throw fail("La ejecución tiene componentes ajenos al plan.");
		BigDecimal qty;
		// The mixture line takes the kg already computed for this pack, the mixture lot's ASI and
		// a link to the mixture subproduction.
		if (req == ProductionData.id(flow, "MixtureRequirement_ID")) {
			qty = kg;
			line.setM_AttributeSetInstance_ID(ProductionData.id(flow, "MixtureASI_ID"));
			line.set_ValueOfColumn("AJ_SubProduction_ID", mixtureProduction(flow));
		} else {
			// Other components take the difference of cumulative rounded shares, so the pieces add
			// up to the frozen amount. Example: full 10, PlannedQty 4, packed from 1 to 3, scale 2
			// gives 10*3/4=7.50 minus 10*1/4=2.50, which is 5.00. With full 1, total 3, scale 0
			// and one unit per pack, the packs take 0, 1 and 0, totalling 1.
			BigDecimal full = new BigDecimal(component.get("qty").toString());
			BigDecimal total = ProductionData.number(flow, "PlannedQty");
			int scale = MUOM.getPrecision(flow.getCtx(),
				new MProduct(flow.getCtx(), line.getM_Product_ID(), flow.get_TrxName()).getC_UOM_ID());
			qty = full.multiply(after).divide(total, scale, java.math.RoundingMode.HALF_UP)
				.subtract(full.multiply(before).divide(total, scale, java.math.RoundingMode.HALF_UP));
		}
		line.setMovementQty(qty.negate());
		line.setPlannedQty(qty);
		line.setQtyUsed(qty);
		line.saveEx();
	}

	/**
	 * Saves a quality attempt on a closed finished lot of this flow at stage PK or QC. Each answer
	 * must name a criterion of the frozen checklist once and carry passes; a draft stores the
	 * answers with result P and leaves the lot unchanged. A finish needs every criterion answered
	 * and result A or R: a failed critical criterion (type C) forces R, and any other failure
	 * forbids A. A rejected lot needs a correction text to try again, and an approved lot cannot
	 * be inspected again.
	 */
	private static void quality(PO flow, JSONObject payload, boolean finish) {
		stage(flow, "PK", "QC");
		PO lot = ProductionData.get(flow.getCtx(), "AJ_ProductionLot", payload.optInt("lotId", 0), flow.get_TrxName());
		if (lot.getAD_Client_ID() != flow.getAD_Client_ID() || ProductionData.id(lot, "AJ_Flow_ID") != flow.get_ID()
			|| !"T".equals(ProductionData.text(lot, "LotKind")) || !lot.get_ValueAsBoolean("IsClosed"))
			throw fail("Seleccione un lote terminado cerrado de esta producción.");
		if ("AP".equals(ProductionData.text(lot, "Status")))
			throw fail("El lote ya fue aprobado; registre una incidencia para corregirlo.");
		JSONArray criteria = configuration(flow).getJSONArray("checklist");
		JSONArray answers = payload.optJSONArray("answers");
		// Missing answers count as an empty list, which a draft accepts but a finish rejects.
		if (answers == null) answers = new JSONArray();
		Set<Integer> seen = new HashSet<>();
		boolean failed = false, critical = false;
		for (int i = 0; i < answers.length(); i++) {
			JSONObject answer = answers.getJSONObject(i);
			int id = answer.optInt("criterionId", 0);
			JSONObject criterion = null;
			for (int j = 0; j < criteria.length(); j++) if (criteria.getJSONObject(j).getInt("id") == id) criterion = criteria.getJSONObject(j);
			if (criterion == null || !seen.add(id) || !answer.has("passes"))
				throw fail("Respuestas de checklist inválidas.");
			if (!answer.getBoolean("passes")) {
				failed = true;
				critical |= "C".equals(criterion.getString("type"));
			}
		}
		String result = payload.optString("result", "P");
		if (finish) {
			if (criteria.length() == 0 || seen.size() != criteria.length())
				throw fail("Complete todos los criterios del checklist configurado.");
			if (!List.of("A", "R").contains(result)) throw fail("Seleccione aprobado o rechazado.");
			if (critical) result = "R";
			else if (failed && "A".equals(result)) throw fail("Un criterio no conforme impide aprobar el lote.");
			if ("RJ".equals(ProductionData.text(lot, "Status")) && payload.optString("correction", "").isBlank())
				throw fail("Documente la corrección antes de reintentar un lote rechazado.");
		} else result = "P";
		PO inspection = inspection(flow, lot, "Q");
		inspection.set_ValueOfColumn("ChecklistSnapshot", criteria.toString());
		inspection.set_ValueOfColumn("Answers", answers.toString());
		inspection.set_ValueOfColumn("Correction", payload.optString("correction", ""));
		inspection.set_ValueOfColumn("Result", result);
		inspection.set_ValueOfColumn("IsFinal", finish);
		inspection.saveEx();
		if (finish) {
			// The whole produced quantity goes either to approved or to rejected, and the other
			// side is set to zero.
			setLotStatus(lot, "A".equals(result) ? "AP" : "RJ");
			lot.set_ValueOfColumn("QtyApproved", "A".equals(result) ? ProductionData.number(lot, "QtyProduced") : BigDecimal.ZERO);
			lot.set_ValueOfColumn("QtyRejected", "R".equals(result) ? ProductionData.number(lot, "QtyProduced") : BigDecimal.ZERO);
			lot.saveEx();
		}
	}

	/**
	 * Opens an unresolved incident for the finished product against one of this flow's finished
	 * lots, in any stage that action allows. The product and unit default to the flow's product
	 * and its UOM, and any other value is refused. qty must be positive and reason non-blank. A
	 * payload carrying resolutionRecordId is refused here.
	 */
	private static void incident(PO flow, JSONObject payload) {
		int product = payload.optInt("productId", ProductionData.id(flow, "M_Product_ID"));
		if (product != ProductionData.id(flow, "M_Product_ID"))
			throw fail("La incidencia debe corresponder al producto terminado de esta producción.");
		MProduct item = new MProduct(flow.getCtx(), product, flow.get_TrxName());
		BigDecimal qty = decimal(payload, "qty", true);
		if (qty.signum() <= 0 || payload.optInt("uomId", item.getC_UOM_ID()) != item.getC_UOM_ID())
			throw fail("Cantidad o unidad de incidencia inválida.");
		int lotId = payload.optInt("lotId", 0);
		if (lotId <= 0) throw fail("Seleccione el lote terminado afectado por la incidencia.");
		// Always true here, since the check above already rejects lotId <= 0.
		if (lotId > 0) {
			PO lot = ProductionData.get(flow.getCtx(), "AJ_ProductionLot", lotId, flow.get_TrxName());
			if (lot.getAD_Client_ID() != flow.getAD_Client_ID() || ProductionData.id(lot, "AJ_Flow_ID") != flow.get_ID()
				|| ProductionData.id(lot, "M_Product_ID") != product || !"T".equals(ProductionData.text(lot, "LotKind")))
				throw fail("El lote terminado no pertenece a esta producción.");
		}
		if (payload.optInt("resolutionRecordId", 0) > 0)
			throw fail("La resolución debe registrarse mediante el documento de inventario autorizado.");
		PO incident = ProductionData.create(flow.getCtx(), "AJ_ProductionIncident", flow.getAD_Org_ID(), flow.get_TrxName());
		incident.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		incident.set_ValueOfColumn("AJ_ProductionLot_ID", ProductionPlanningService.nullable(lotId));
		incident.set_ValueOfColumn("M_Product_ID", product);
		incident.set_ValueOfColumn("Qty", qty);
		incident.set_ValueOfColumn("C_UOM_ID", item.getC_UOM_ID());
		incident.set_ValueOfColumn("Reason", required(payload, "reason"));
		incident.set_ValueOfColumn("IsResolved", false);
		incident.saveEx();
	}

	/**
	 * Closes the flow from stage QC. canClose must hold and ProductionIncidentService validates
	 * resolution again; then the root production and the batch are processed with CL, and the
	 * stage becomes CO, after which action refuses every request.
	 */
	private static void close(PO flow) {
		stage(flow, "QC");
		if (!canClose(flow)) throw fail("Faltan unidades, calidad de lotes o resolución de incidencias para cerrar.");
		ProductionIncidentService.validateResolved(flow.getCtx(), flow, flow.get_TrxName());
		MProduction root = new MProduction(flow.getCtx(), ProductionData.id(flow, "M_Production_ID"), flow.get_TrxName());
		process(root, "CL");
		MProductionBatch batch = new MProductionBatch(flow.getCtx(), ProductionData.id(flow, "M_ProductionBatch_ID"), flow.get_TrxName());
		process(batch, "CL");
		flow.set_ValueOfColumn("Stage", "CO");
		flow.set_ValueOfColumn("CompletedAt", ProductionData.now());
	}

	/**
	 * True only when QtyPacked equals PlannedQty under compareTo, every finished lot (kind T) is
	 * closed with status AP or DS, and no active incident of the flow is unresolved. Mixture lots
	 * are ignored.
	 */
	private static boolean canClose(PO flow) {
		if (ProductionData.number(flow, "QtyPacked").compareTo(ProductionData.number(flow, "PlannedQty")) != 0)
			return false;
		for (PO lot : lots(flow)) {
			if ("T".equals(ProductionData.text(lot, "LotKind"))
				&& (!lot.get_ValueAsBoolean("IsClosed") || !java.util.List.of("AP", "DS")
					.contains(ProductionData.text(lot, "Status"))))
				return false;
		}
		return DB.getSQLValueEx(flow.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.AJ_ProductionIncident WHERE AJ_Flow_ID=? AND IsResolved='N' AND IsActive='Y'",
			flow.get_ID()) == 0;
	}

	/**
	 * Closes the lot of ActiveASI_ID and clears that column so the next pack opens a new lot;
	 * without an active lot it does nothing.
	 */
	private static void closeActiveLot(PO flow) {
		int id = ProductionData.id(flow, "ActiveASI_ID");
		if (id <= 0) return;
		PO lot = findLot(flow, id);
		lot.set_ValueOfColumn("IsClosed", true);
		lot.set_ValueOfColumn("ClosedAt", ProductionData.now());
		lot.saveEx();
		flow.set_ValueOfColumn("ActiveASI_ID", null);
	}

	/**
	 * Creates and saves a new lot ASI for the product. The product needs an attribute set with lot
	 * tracking and a lot control; otherwise the step fails with the product's name.
	 */
	private static MAttributeSetInstance newLot(Properties ctx, int productId, String trx) {
		MProduct product = new MProduct(ctx, productId, trx);
		if (product.getAttributeSet() == null || !product.getAttributeSet().isLot()
			|| product.getAttributeSet().getM_LotCtl_ID() <= 0)
			throw fail("Configure conjunto de atributos con lote y controlador de lotes para " + product.getName() + ".");
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, 0, trx);
		asi.setM_AttributeSet_ID(product.getM_AttributeSet_ID());
		if (asi.createLot(productId) == null) throw fail("No se pudo generar el lote.");
		asi.setDescription();
		return ProductAttributeIdentityService.save(ctx, productId, asi, trx);
	}

	/**
	 * Takes the stock lock on product and ASI before writing the lot row, which starts open with
	 * zero approved and zero rejected quantities.
	 */
	private static PO newLotRecord(PO flow, int product, int asi, String kind, String status, BigDecimal qty) {
		ProductionStockService.lockLot(flow.getCtx(), product, asi, flow.get_TrxName());
		PO lot = ProductionData.create(flow.getCtx(), "AJ_ProductionLot", flow.getAD_Org_ID(), flow.get_TrxName());
		lot.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		lot.set_ValueOfColumn("M_Product_ID", product);
		lot.set_ValueOfColumn("M_AttributeSetInstance_ID", asi);
		lot.set_ValueOfColumn("LotKind", kind);
		lot.set_ValueOfColumn("Status", status);
		lot.set_ValueOfColumn("QtyProduced", qty);
		lot.set_ValueOfColumn("QtyApproved", BigDecimal.ZERO);
		lot.set_ValueOfColumn("QtyRejected", BigDecimal.ZERO);
		lot.set_ValueOfColumn("IsClosed", false);
		lot.set_ValueOfColumn("OpenedAt", ProductionData.now());
		lot.saveEx();
		return lot;
	}

	/**
	 * Status changes also take the product and ASI lock first, as lot creation does.
	 */
	private static void setLotStatus(PO lot, String status) {
		ProductionStockService.lockLot(lot.getCtx(), ProductionData.id(lot, "M_Product_ID"),
			ProductionData.id(lot, "M_AttributeSetInstance_ID"), lot.get_TrxName());
		lot.set_ValueOfColumn("Status", status);
		lot.saveEx();
	}

	/**
	 * Starts an unsaved inspection row, which callers fill and save. AttemptNo counts per lot and
	 * kind: with attempts 1 and 2 stored the next is 3, and COALESCE makes the first one 1. The
	 * flow's density and tolerance are copied so each attempt keeps the values in force at the
	 * time.
	 */
	private static PO inspection(PO flow, PO lot, String kind) {
		PO row = ProductionData.create(flow.getCtx(), "AJ_ProductionInspection", flow.getAD_Org_ID(), flow.get_TrxName());
		row.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		row.set_ValueOfColumn("AJ_ProductionLot_ID", lot.get_ID());
		row.set_ValueOfColumn("Kind", kind);
		int attempt = DB.getSQLValueEx(flow.get_TrxName(), "SELECT COALESCE(MAX(AttemptNo),0)+1 "
			+ "FROM adempiere.AJ_ProductionInspection WHERE AJ_ProductionLot_ID=? AND Kind=?", lot.get_ID(), kind);
		row.set_ValueOfColumn("AttemptNo", attempt);
		row.set_ValueOfColumn("TheoreticalDensity", ProductionData.number(flow, "Density"));
		row.set_ValueOfColumn("TolerancePercent", ProductionData.number(flow, "TolerancePercent"));
		return row;
	}

	/**
	 * Freezes the finished product's checklist. Exactly one active definition must exist and it
	 * must have active lines, which are taken in SeqNo order. Each criterion carries its ID, name,
	 * type, checklist ID and revision; quality answers refer to it by id.
	 */
	private static JSONArray checklist(Properties ctx, int product, String trx) {
		List<PO> definitions = ProductionData.list(ctx, "AJ_ProductionChecklist",
			"M_Product_ID=? AND IsActive='Y'", "Revision DESC,AJ_ProductionChecklist_ID", trx, product);
		if (definitions.size() != 1) throw fail("Configure un único checklist activo para el producto terminado.");
		PO definition = definitions.get(0);
		JSONArray result = new JSONArray();
		for (PO line : ProductionData.list(ctx, "AJ_ProductionCheckLine",
			"AJ_ProductionChecklist_ID=? AND IsActive='Y'", "SeqNo,AJ_ProductionCheckLine_ID", trx, definition.get_ID()))
			result.put(new JSONObject().put("id", line.get_ID()).put("name", ProductionData.text(line, "Name"))
				.put("type", ProductionData.text(line, "CriterionType"))
				.put("checklist", definition.get_ID())
				.put("revision", ProductionData.id(definition, "Revision")));
		if (result.length() == 0) throw fail("El checklist no contiene criterios.");
		return result;
	}

	/**
	 * Runs the CO action with this transaction and ID registered in PHYSICAL, so
	 * validatePhysicalCompletion lets this completion through; the finally block removes the key
	 * even when completion throws.
	 */
	private static void completePhysical(MProduction production) {
		String key = production.get_TrxName() + ":" + production.get_ID();
		Set<String> allowed = PHYSICAL.get();
		allowed.add(key);
		try {
			process(production, "CO");
		} finally {
			allowed.remove(key);
			if (allowed.isEmpty()) PHYSICAL.remove();
		}
	}

	/**
	 * Tells callers whether this production is being completed or saved through the workflow on
	 * the current thread at this moment.
	 */
	public static boolean isPhysicalExecution(MProduction production) {
		return PHYSICAL.get().contains(production.get_TrxName() + ":" + production.get_ID());
	}

	/**
	 * Locks the finished product and every product in the frozen ingredients and components, with
	 * ASI 0. The TreeSet drops duplicates and yields ascending IDs, so concurrent transactions
	 * take these locks in the same order.
	 */
	private static void lockProducts(PO flow) {
		SortedSet<Integer> products = new TreeSet<>();
		products.add(ProductionData.id(flow, "M_Product_ID"));
		JSONObject config = configuration(flow);
		for (String collection : new String[] {"ingredients", "components"}) {
			JSONArray entries = config.getJSONArray(collection);
			for (int i = 0; i < entries.length(); i++) products.add(entries.getJSONObject(i).getInt("product"));
		}
		for (int product : products) ProductionStockService.lockLot(flow.getCtx(), product, 0, flow.get_TrxName());
	}

	/**
	 * On 3.9.4 a change of a production line's quantity is reserved on the production's batch, in the
	 * batch's locator, and completing a production moves stock only when it has a completed batch: a new
	 * production gets, before its first save, a completed batch of its product, locator, date and quantity.
	 * The batch's target is the quantity's size, since the batch refuses an unpacking (a negative production
	 * quantity) against a negative target; the new production takes that target as its quantity on saving.
	 */
	public static void addCompletedBatch(MProduction production) {
		MProductionBatch batch = new MProductionBatch(production.getCtx(), 0, production.get_TrxName());
		batch.setAD_Org_ID(production.getAD_Org_ID());
		batch.setM_Product_ID(production.getM_Product_ID());
		batch.setM_Locator_ID(production.getM_Locator_ID());
		batch.setMovementDate(production.getMovementDate());
		batch.setTargetQty(production.getProductionQty().abs());
		batch.setIsAutoProduction(false);
		batch.saveEx();
		process(batch, DocAction.ACTION_Complete);
		production.setM_ProductionBatch_ID(batch.get_ID());
	}

	/**
	 * Runs a document action on a row that must implement DocAction, then saves it. A false result
	 * throws with the document's process message. AdempiereException passes through unchanged, and
	 * any other exception, such as a failed cast, is wrapped with a generic message.
	 */
	private static void process(PO row, String action) {
		try {
			DocAction document = (DocAction) row;
			if (!document.processIt(action)) throw fail(document.getProcessMsg());
			row.saveEx();
		} catch (AdempiereException error) {
			throw error;
		} catch (Exception error) {
			throw new AdempiereException("No se pudo procesar el documento de producción.", error);
		}
	}

	/**
	 * Refuses any product whose UOM X12DE355 code is not KGM, naming the product in the message.
	 */
	private static void requireKg(Properties ctx, int product, String trx) {
		MProduct p = new MProduct(ctx, product, trx);
		MUOM u = MUOM.get(ctx, p.getC_UOM_ID());
		if (!"KGM".equals(u.getX12DE355()))
			throw fail("La mezcla y sus ingredientes deben usar kilogramo (KGM): " + p.getName());
	}

	/**
	 * Parses the frozen Configuration on each call, so changes to the returned object are never
	 * saved.
	 */
	private static JSONObject configuration(PO flow) {
		return new JSONObject(ProductionData.text(flow, "Configuration"));
	}

	/**
	 * Returns all lots of the flow, oldest ID first.
	 */
	private static List<PO> lots(PO flow) {
		return ProductionData.list(flow.getCtx(), "AJ_ProductionLot", "AJ_Flow_ID=?", "AJ_ProductionLot_ID",
			flow.get_TrxName(), flow.get_ID());
	}

	/**
	 * Returns the first lot of the flow with this ASI, or fails when none matches.
	 */
	private static PO findLot(PO flow, int asi) {
		return lots(flow).stream().filter(l -> ProductionData.id(l, "M_AttributeSetInstance_ID") == asi).findFirst()
			.orElseThrow(() -> fail("Lote no encontrado en esta producción."));
	}
	/**
	 * The mixture lot is found through MixtureASI_ID, which manufacture sets.
	 */
	private static PO mixtureLot(PO flow) {
		return findLot(flow, ProductionData.id(flow, "MixtureASI_ID"));
	}
	/**
	 * Prefers the ID stored by manufacture and falls back to the requirement's SubProduction_ID,
	 * which lets details find the mixture before manufacture runs.
	 */
	private static int mixtureProduction(PO flow) {
		int id = ProductionData.id(flow, "MixtureProduction_ID");
		if (id > 0) return id;
		PO req = ProductionData.get(flow.getCtx(), "AJ_ProductionRequirement",
			ProductionData.id(flow, "MixtureRequirement_ID"), flow.get_TrxName());
		return ProductionData.id(req, "SubProduction_ID");
	}
	/**
	 * Fails unless the flow's current Stage is one of the allowed codes.
	 */
	private static void stage(PO flow, String... allowed) {
		if (!java.util.List.of(allowed).contains(ProductionData.text(flow, "Stage")))
			throw fail("La acción no corresponde a la etapa actual.");
	}
	/**
	 * Absent or JSON null keys fail when required and read as zero otherwise. Numbers and numeric
	 * strings both parse through toString, while text such as abc fails.
	 */
	private static BigDecimal decimal(JSONObject data, String key, boolean required) {
		if (!data.has(key) || data.isNull(key)) {
			if (required) throw fail("Falta " + key + ".");
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(data.get(key).toString());
		} catch (NumberFormatException e) {
			throw fail("Número inválido: " + key);
		}
	}
	/**
	 * Returns the trimmed text; absent, null or blank values fail with the key's name.
	 */
	private static String required(JSONObject data, String key) {
		String value = data.optString(key, "").trim();
		if (value.isBlank()) throw fail("Falta " + key + ".");
		return value;
	}
	/**
	 * Blank text, such as a row with no stored answers, gives an empty array.
	 */
	private static JSONArray jsonArray(String text) {
		return text.isBlank() ? new JSONArray() : new JSONArray(text);
	}
	/**
	 * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex digits. Every Java platform must
	 * provide this algorithm, so the catch only rewraps.
	 */
	private static String digest(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Returns the exception rather than throwing it, so callers write throw fail(...) and can also
	 * pass it to orElseThrow.
	 */
	private static AdempiereException fail(String message) {
		return new AdempiereException(message);
	}
}
