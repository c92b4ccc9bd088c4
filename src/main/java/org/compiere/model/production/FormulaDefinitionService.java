/*
 * Reads, checks and computes formulas stored as JSON on product attributes. Before reading or
 * computing anything, it checks the session, client, organization, table, record and column access
 * of the current role. The validation entry points turn a definition into canonical JSON,
 * authorize the attributes and target product it references, and walk the formula dependency graph
 * for cycles. The evaluation entry points go through context, which loads the product's attribute
 * set, parses each formula attribute, and merges stored instance values, draft values and
 * production context into an Evaluation. That Evaluation computes formulas on demand, caches each
 * result, and allows formulas that need order, parent or component data only in production mode.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttribute;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.compiere.model.ProductFixedAttributeService;
import org.json.JSONObject;

/** Service-side authorization boundary for attribute formula definitions. */
public final class FormulaDefinitionService {
	/**
	 * Column of M_Attribute holding the formula definition; each read or write of it is preceded
	 * by a column access check through requireColumns.
	 */
	private static final String JSON_COLUMN = "AJ_FormulaJSON";

	private FormulaDefinitionService() {}

	/**
	 * Result of attributeSnapshot: values keyed "attribute.<id>" in insertion order, plus the ids
	 * of formula attributes that needed production context. The constructor copies both
	 * collections and wraps them unmodifiable, so the Evaluation maps they came from cannot change
	 * them afterwards.
	 */
	public static final class AttributeSnapshot {
		public final Map<String, BigDecimal> values;
		public final Set<Integer> deferredAttributeIds;

		private AttributeSnapshot(Map<String, BigDecimal> v, Set<Integer> d) {
			values = Collections.unmodifiableMap(new LinkedHashMap<>(v));
			deferredAttributeIds = Collections.unmodifiableSet(new LinkedHashSet<>(d));
		}
	}

	/**
	 * Thrown by Evaluation.calculate when a formula needs production context outside production
	 * mode; attributeSnapshot catches only this type, so every other failure still aborts the
	 * call.
	 */
	public static final class ContextRequiredException extends AdempiereException {
		private static final long serialVersionUID = 1L;

		public ContextRequiredException(String message) {
			super(message);
		}
	}

	/**
	 * A formula attribute is one whose value type is "F"; a null attribute yields false.
	 */
	public static boolean isFormulaAttribute(MAttribute attribute) {
		return attribute != null && "F".equals(attribute.getAttributeValueType());
	}

	/**
	 * Formula attributes count as numeric because they produce numbers; authorizeReferences relies
	 * on this to accept references to both "N" and "F" attributes.
	 */
	public static boolean isNumericAttribute(MAttribute attribute) {
		return attribute != null && ("N".equals(attribute.getAttributeValueType()) || isFormulaAttribute(attribute));
	}

	/**
	 * Structural validation only: it parses and returns the canonical JSON without any session,
	 * role or reference checks.
	 */
	public static String validateFormulaJSON(String json) {
		return parse(json).json();
	}

	/**
	 * An existing attribute must be writable by the role, while a new one (id not positive) needs
	 * write access to the current login organization. The formula column must be writable and the
	 * value type column readable.
	 */
	public static String validateAttributeFormula(Properties ctx, int attributeId, String json, String trx) {
		requireSession(ctx);
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(MAttribute.Table_ID, false))
			throw fail("No tiene permiso para definir f\u00f3rmulas de atributos.");
		if (attributeId > 0)
			requireAttribute(ctx, attributeId, true, trx);
		else if (!role.isOrgAccess(Env.getAD_Org_ID(ctx), true))
			throw fail("No puede crear atributos en la organizaci\u00f3n actual.");
		requireColumns(ctx, "M_Attribute", false, JSON_COLUMN);
		requireColumns(ctx, "M_Attribute", true, "AttributeValueType");
		Formula formula = parse(json);
		authorizeReferences(ctx, formula, trx);
		if (formula.target() != null)
			requireProduct(ctx, formula.target(), trx);
		// The cycle and size walk over stored dependencies runs only for an existing attribute id;
		// a new definition is checked just by parsing and reference authorization.
		if (attributeId > 0)
			validateGraph(ctx, attributeId, formula, new HashSet<>(), new HashSet<>(), 0, trx);
		return formula.json();
	}

	/**
	 * Re-parses the stored definition and authorizes its references on every read, so a caller is
	 * refused a definition that points at attributes or a target product outside their access.
	 */
	public static JSONObject attributeFormula(Properties ctx, int attributeId, String trx) {
		MAttribute attribute = requireAttribute(ctx, attributeId, false, trx);
		if (!isFormulaAttribute(attribute))
			throw fail("El atributo no es de tipo F\u00f3rmula.");
		requireColumns(ctx, "M_Attribute", true, JSON_COLUMN);
		Formula formula = parse(ProductionData.text(attribute, JSON_COLUMN));
		authorizeReferences(ctx, formula, trx);
		if (formula.target() != null)
			requireProduct(ctx, formula.target(), trx);
		return new JSONObject(formula.json());
	}

	/**
	 * Evaluates a definition against caller-supplied scalars and component rows with no session,
	 * product or attribute checks.
	 */
	public static BigDecimal evaluateFormulaJSON(String json, Map<String, BigDecimal> scalars,
			List<Map<String, BigDecimal>> componentRows) {
		return evaluate(parse(json), scalars, componentRows);
	}

	/**
	 * Non-production mode: the first formula that needs order, parent or component data throws
	 * ContextRequiredException and aborts the whole call. The result holds raw numeric values and
	 * every computed formula value.
	 */
	public static Map<String, BigDecimal> attributes(Properties ctx, int productId, int asiId, String trx) {
		Evaluation evaluation = context(ctx, productId, asiId, Map.of(), Map.of(), List.of(), false, trx);
		for (Integer id : evaluation.formulas.keySet())
			evaluation.calculate(id, 0);
		return new LinkedHashMap<>(evaluation.values);
	}

	public static AttributeSnapshot attributeSnapshot(Properties ctx, int productId, int asiId,
			Map<String, BigDecimal> draft, String trx) {
		// The draft overrides stored numeric values; draft keys for formula attributes are ignored
		// in context.
		Evaluation evaluation = context(ctx, productId, asiId, draft, Map.of(), List.of(), false, trx);
		Set<Integer> deferred = new LinkedHashSet<>();
		// A formula that depends on a deferred one is deferred as well, because the exception
		// passes up through the nested calculate calls. The deferred dependency itself is recorded
		// when the loop reaches its own id, since it never entered the cache.
		for (Integer id : evaluation.formulas.keySet())
			try {
				evaluation.calculate(id, 0);
			} catch (ContextRequiredException ex) {
				deferred.add(id);
				// Drops any value under the deferred attribute's key, so the snapshot holds no
				// value for a formula it could not compute.
				evaluation.values.remove("attribute." + id);
			}
		return new AttributeSnapshot(evaluation.values, deferred);
	}

	/**
	 * Snapshot of a product's formula attributes on the product master alone (no instance), with
	 * the product's fixed numeric values as inputs; formulas that need production context are
	 * deferred.
	 */
	public static AttributeSnapshot fixedAttributeSnapshot(Properties ctx, int productId,
			Map<String, BigDecimal> draft, String trx) {
		// Fixed numeric values become draft inputs keyed "attribute.<id>", and the caller's draft
		// overrides them. Passing asiId 0 makes readRaw use only the product's own instance, and
		// context rejects any key outside the product's attribute set.
		Map<String, BigDecimal> inputs = new LinkedHashMap<>();
		ProductFixedAttributeService.numericValues(ctx, productId, trx)
				.forEach((id, value) -> inputs.put("attribute." + id, value));
		if (draft != null)
			inputs.putAll(draft);
		return attributeSnapshot(ctx, productId, 0, inputs, trx);
	}

	/**
	 * Validates the formula of a fixed attribute: a valid attribute formula that reads no
	 * production context (order, parent, component rows or a bound component).
	 */
	public static String validateFixedAttributeFormula(Properties ctx, int attributeId, String json, String trx) {
		// Runs the full validation first, then parses the canonical text again to get the
		// formula's external references for the fixed-only restrictions.
		String canonical = validateAttributeFormula(ctx, attributeId, json, trx);
		Formula formula = parse(canonical);
		// Rejects a bound target, any row-scoped term or SUM call (see needsRows), and any order,
		// parent or component reference.
		if (formula.target() != null || needsRows(formula) || formula.references().stream()
				.anyMatch(reference -> reference.startsWith("order.") || reference.startsWith("parent.")
						|| reference.startsWith("component.")))
			throw fail("Una f\u00f3rmula fija solo puede utilizar datos del maestro de producto.");
		return canonical;
	}

	public static BigDecimal evaluateAttribute(Properties ctx, int attributeId, int productId, int asiId,
			Map<String, BigDecimal> draft, String trx) {
		// Runs in non-production mode, so a contextual formula raises ContextRequiredException
		// instead of a value.
		Evaluation evaluation = context(ctx, productId, asiId, draft, Map.of(), List.of(), false, trx);
		if (!evaluation.formulas.containsKey(attributeId))
			throw fail("El atributo no es de tipo F\u00f3rmula.");
		return evaluation.calculate(attributeId, 0);
	}

	public static Map<String, BigDecimal> attributesForProduction(Properties ctx, int productId, int asiId,
			BigDecimal orderQty, Map<String, BigDecimal> parentContext,
			List<Map<String, BigDecimal>> componentRows, String trx) {
		// A null, zero or negative quantity is rejected before any access check.
		if (orderQty == null || orderQty.signum() <= 0)
			throw fail("Cantidad de producci\u00f3n positiva obligatoria.");
		Map<String, BigDecimal> context = new LinkedHashMap<>();
		context.put("order.qty", orderQty);
		if (parentContext != null)
			parentContext.forEach((k, v) -> context.put(k.startsWith("parent.") ? k : "parent." + k, v));
		// Production mode with an empty draft; context keys of the form "attribute.<id>" are only
		// checked against the set in context and never become values.
		Evaluation evaluation = context(ctx, productId, asiId, Map.of(), context, componentRows, true, trx);
		for (Integer id : evaluation.formulas.keySet())
			evaluation.calculate(id, 0);
		return new LinkedHashMap<>(evaluation.values);
	}

	/**
	 * Maps each bound target product id to its computed consumption quantity. Formulas without a
	 * target are computed only when another formula depends on them.
	 */
	public static Map<Integer, BigDecimal> evaluateBoundQuantities(Properties ctx, int productId, int asiId,
			Map<String, BigDecimal> context, List<Map<String, BigDecimal>> componentRows, String trx) {
		Evaluation evaluation = context(ctx, productId, asiId, Map.of(), context, componentRows, true, trx);
		Map<Integer, BigDecimal> result = new LinkedHashMap<>();
		for (Map.Entry<Integer, Formula> entry : evaluation.formulas.entrySet()) {
			Integer target = entry.getValue().target();
			if (target == null)
				continue;
			// Two formula attributes bound to the same component product are rejected, so each
			// target gets exactly one quantity.
			if (result.containsKey(target))
				throw fail("Hay m\u00e1s de un atributo F\u00f3rmula vinculado al mismo componente.");
			BigDecimal quantity = evaluation.calculate(entry.getKey(), 0);
			// Zero is accepted; only a negative quantity fails.
			if (quantity.signum() < 0)
				throw fail("La f\u00f3rmula de consumo no puede devolver una cantidad negativa.");
			result.put(target, quantity);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Builds an Evaluation in a fixed order of sources: stored instance values, then draft values,
	 * then non-attribute context keys. It also enforces size limits and authorizes the attribute
	 * set, every numeric or formula attribute in it, and each formula's references and target.
	 */
	private static Evaluation context(Properties ctx, int productId, int asiId, Map<String, BigDecimal> draft,
			Map<String, BigDecimal> context, List<Map<String, BigDecimal>> rows, boolean production,
			String trx) {
		requireSession(ctx);
		MProduct product = requireProduct(ctx, productId, trx);
		MRole role = MRole.getDefault(ctx, false);
		requireColumns(ctx, "M_Product", true, "M_AttributeSet_ID", "M_AttributeSetInstance_ID");
		if (context == null || rows == null)
			throw fail("Contextos de c\u00e1lculo obligatorios.");
		// Limits: at most 10000 component rows and 1024 context entries.
		if (rows.size() > 10000 || context.size() > 1024)
			throw fail("El contexto de c\u00e1lculo excede sus l\u00edmites.");
		// A product without an attribute set gets an Evaluation over the context alone, with no
		// formulas and no allowed attribute ids. Asking for an instance in that case is an error.
		if (product.getM_AttributeSet_ID() <= 0) {
			if (asiId > 0)
				throw fail("El producto no tiene conjunto de atributos.");
			return new Evaluation(context, Map.of(), Set.of(), rows, production);
		}
		MAttributeSet set = new MAttributeSet(ctx, product.getM_AttributeSet_ID(), trx);
		// The set must exist, belong to the system client (0) or the login client, and pass
		// organization, table and record read checks.
		if (set.get_ID() <= 0 || (set.getAD_Client_ID() != 0 && set.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
				|| !role.isOrgAccess(set.getAD_Org_ID(), false)
				|| !role.isTableAccess(MAttributeSet.Table_ID, true)
				|| !role.isRecordAccess(MAttributeSet.Table_ID, set.get_ID(), true))
			throw fail("El conjunto de atributos no est\u00e1 autorizado.");
		requireColumns(ctx, "M_Attribute", true, "Name", "AttributeValueType");
		// Loads active numeric and formula attributes used by the set, ordered by id. Because of
		// this order, the formulas map and the loops over it run in ascending attribute id.
		List<MAttribute> attributes = new Query(ctx, "M_Attribute",
				"AD_Client_ID IN(0,?) AND IsActive='Y' AND AttributeValueType IN('N','F') "
						+ "AND EXISTS(SELECT 1 FROM adempiere.M_AttributeUse u WHERE "
						+ "u.M_Attribute_ID=M_Attribute.M_Attribute_ID AND u.M_AttributeSet_ID=? "
						+ "AND u.IsActive='Y' AND u.AD_Client_ID IN(0,?))", trx)
				.setParameters(Env.getAD_Client_ID(ctx), set.get_ID(), Env.getAD_Client_ID(ctx))
				.setOrderBy("M_Attribute_ID").list();
		if (attributes.size() > 1024)
			throw fail("El conjunto excede 1024 atributos num\u00e9ricos.");
		Map<Integer, Formula> formulas = new LinkedHashMap<>();
		Set<Integer> allowed = new HashSet<>();
		for (MAttribute attribute : attributes) {
			// Each attribute from the query is checked again on its own for client, organization,
			// table and record access.
			requireAttribute(ctx, attribute.get_ID(), false, trx);
			allowed.add(attribute.get_ID());
			if (isFormulaAttribute(attribute)) {
				requireColumns(ctx, "M_Attribute", true, JSON_COLUMN);
				Formula formula = parse(ProductionData.text(attribute, JSON_COLUMN));
				authorizeReferences(ctx, formula, trx);
				if (formula.target() != null)
					requireProduct(ctx, formula.target(), trx);
				formulas.put(attribute.get_ID(), formula);
			}
		}
		// Limit: at most 128 formula attributes per set, applied after all of them have been
		// parsed.
		if (formulas.size() > 128)
			throw fail("El conjunto excede 128 atributos F\u00f3rmula.");
		Map<String, BigDecimal> values = readRaw(ctx, product, asiId, trx);
		if (draft != null) {
			if (draft.size() > 1024)
				throw fail("Demasiados valores de borrador.");
			for (Map.Entry<String, BigDecimal> entry : draft.entrySet()) {
				Integer id = attributeReference(entry.getKey());
				// Draft keys must have the form "attribute.<id>" for an attribute of the set. A
				// malformed key such as "attribute.x" throws inside attributeReference.
				if (id == null || !allowed.contains(id))
					throw fail("El borrador contiene una clave ajena al conjunto del producto.");
				// Formula values can never be drafted; they are always recomputed.
				if (formulas.containsKey(id))
					continue;
				// A null draft value removes the stored value for that attribute instead of
				// setting it.
				if (entry.getValue() == null)
					values.remove(entry.getKey());
				else
					values.put(entry.getKey(), entry.getValue());
			}
		}
		// Attribute keys in the context are only checked for membership in the set. Other keys
		// with non-null values, such as "order.qty", become inputs.
		for (Map.Entry<String, BigDecimal> entry : context.entrySet()) {
			Integer id = attributeReference(entry.getKey());
			if (id != null) {
				if (!allowed.contains(id))
					throw fail("El contexto contiene un atributo ajeno al producto.");
			} else if (entry.getValue() != null)
				values.put(entry.getKey(), entry.getValue());
		}
		return new Evaluation(values, formulas, allowed, rows, production);
	}

	/**
	 * Reads stored numeric values from the product's own attribute set instance first, then from
	 * the requested instance. For the same attribute, the later read overwrites the earlier one.
	 */
	private static Map<String, BigDecimal> readRaw(Properties ctx, MProduct product, int asiId, String trx) {
		Map<String, BigDecimal> values = new LinkedHashMap<>();
		Set<Integer> seen = new HashSet<>();
		requireColumns(ctx, "M_AttributeInstance", true, "ValueNumber", "M_Attribute_ID");
		MRole role = MRole.getDefault(ctx, false);
		for (int id : new int[]{product.getM_AttributeSetInstance_ID(), asiId}) {
			// Skips ids that are not positive and skips the second read when asiId equals the
			// product's own instance.
			if (id <= 0 || !seen.add(id))
				continue;
			MAttributeSetInstance instance = new MAttributeSetInstance(ctx, id, trx);
			// The instance must belong to the product's client and attribute set.
			if (instance.get_ID() <= 0 || instance.getAD_Client_ID() != product.getAD_Client_ID()
					|| instance.getM_AttributeSet_ID() != product.getM_AttributeSet_ID())
				throw fail("La instancia no corresponde al producto o compa\u00f1\u00eda.");
			// An instance other than the product's own must also pass
			// ProductAttributeIdentityService.requireSelection for this product.
			if (id == asiId && id != product.getM_AttributeSetInstance_ID())
				ProductAttributeIdentityService.requireSelection(ctx, product.get_ID(), id, trx);
			// Only non-null numbers of active "N" attributes used by the set are read; formula
			// attributes never come from storage.
			String sql = "SELECT i.M_Attribute_ID,i.ValueNumber,i.AD_Org_ID "
					+ "FROM adempiere.M_AttributeInstance i "
					+ "JOIN adempiere.M_AttributeSetInstance a ON a.M_AttributeSetInstance_ID=i.M_AttributeSetInstance_ID "
					+ "AND a.AD_Client_ID=i.AD_Client_ID "
					+ "JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=a.M_AttributeSet_ID "
					+ "AND u.M_Attribute_ID=i.M_Attribute_ID AND u.IsActive='Y' "
					+ "JOIN adempiere.M_Attribute m ON m.M_Attribute_ID=i.M_Attribute_ID AND "
					+ "m.AttributeValueType='N' AND m.IsActive='Y' WHERE "
					+ "i.M_AttributeSetInstance_ID=? AND i.ValueNumber IS NOT NULL "
					+ "AND i.AD_Client_ID IN(0,?) AND a.M_AttributeSet_ID=? AND u.AD_Client_ID IN(0,?) "
					+ "AND m.AD_Client_ID IN(0,?)";
			try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
				statement.setInt(1, id);
				statement.setInt(2, Env.getAD_Client_ID(ctx));
				statement.setInt(3, product.getM_AttributeSet_ID());
				statement.setInt(4, Env.getAD_Client_ID(ctx));
				statement.setInt(5, Env.getAD_Client_ID(ctx));
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						// Every value row is checked for organization read access, and one refusal
						// aborts the whole read.
						if (!role.isOrgAccess(result.getInt(3), false))
							throw fail("No tiene acceso a los valores de esa organizaci\u00f3n.");
						values.put("attribute." + result.getInt(1), result.getBigDecimal(2));
					}
				}
			} catch (SQLException ex) {
				throw new AdempiereException("No se pudieron leer los atributos num\u00e9ricos.", ex);
			}
		}
		return values;
	}

	/**
	 * Turns the source into a Formula with canonical JSON, its scalar and row terms, and the set
	 * of external references. Any malformed or unknown part fails the call.
	 */
	private static Formula parse(String source) {
		// Length cap of 64 * 1024 = 65536 characters.
		if (source == null || source.isBlank() || source.length() > 64 * 1024)
			throw fail("Defina una f\u00f3rmula JSON de m\u00e1ximo 65536 caracteres.");
		// The nesting depth is checked before the JSON parser runs.
		validateJsonDepth(source);
		try {
			JSONObject json = new JSONObject(source);
			// Only these six properties are allowed, and any other key is rejected.
			Set<String> fields = Set.of("version", "expression", "terms", "resultScale",
					"resultKey", "targetProductId");
			for (String key : json.keySet())
				if (!fields.contains(key))
					throw fail("Propiedad de f\u00f3rmula desconocida: " + key);
			// The version must be present and equal to 1.
			integer(json, "version", 1, 1);
			// Expression must be present as a string but may be blank when resultKey supplies it.
			String expression = string(json, "expression", false);
			// resultScale must be present, in the range 0 to 12.
			int scale = integer(json, "resultScale", 0, 12);
			if (!(json.opt("terms") instanceof JSONArray))
				throw fail("T\u00e9rminos de f\u00f3rmula debe ser una lista.");
			JSONArray terms = json.getJSONArray("terms");
			JSONArray canonicalTerms = new JSONArray();
			if (terms.length() > 128)
				throw fail("La f\u00f3rmula excede 128 t\u00e9rminos.");
			Map<String, String> scalar = new LinkedHashMap<>();
			Map<String, String> row = new LinkedHashMap<>();
			Set<String> local = new HashSet<>();
			for (int i = 0; i < terms.length(); i++) {
				if (!(terms.get(i) instanceof JSONObject))
					throw fail("T\u00e9rmino inv\u00e1lido.");
				JSONObject term = terms.getJSONObject(i);
				// Each term must have exactly the three keys key, scope and expression.
				if (!term.keySet().equals(Set.of("key", "scope", "expression")))
					throw fail("Cada t\u00e9rmino requiere s\u00f3lo clave, \u00e1mbito y expresi\u00f3n.");
				String key = string(term, "key", true);
				String scope = string(term, "scope", true);
				String text = string(term, "expression", true);
				// Scope S puts the term among the scalar terms and scope R among the row terms.
				if (!Set.of("S", "R").contains(scope))
					throw fail("\u00c1mbito inv\u00e1lido; use S o R.");
				if (!local.add(key))
					throw fail("La f\u00f3rmula repite una clave de t\u00e9rmino.");
				// A term key of the form "attribute.<id>" is refused, so local terms cannot shadow
				// attributes.
				if (attributeReference(key) != null)
					throw fail("Un t\u00e9rmino local no puede reemplazar un atributo.");
				(scope.equals("S") ? scalar : row).put(key, text);
				canonicalTerms.put(new JSONObject().put("key", key).put("scope", scope)
						.put("expression", text));
			}
			String resultKey = json.has("resultKey")
					? string(json, "resultKey", true) : null;
			// resultKey must be exactly one reference as seen by DecimalFormulaEngine.references.
			if (resultKey != null && !DecimalFormulaEngine.references(resultKey).equals(Set.of(resultKey)))
				throw fail("Resultado debe ser una clave t\u00e9cnica \u00fanica.");
			// A blank expression falls back to the result key, so
			// {"expression":"","resultKey":"t1"} evaluates "t1".
			if (expression.isBlank()) {
				if (resultKey == null)
					throw fail("Defina expresi\u00f3n o clave de resultado.");
				expression = resultKey;
			}
			if (resultKey != null && !local.contains(resultKey) && attributeReference(resultKey) == null)
				throw fail("La clave de resultado no pertenece a los t\u00e9rminos o atributos.");
			DecimalFormulaEngine.validateScoped(expression, scalar, row);
			// References are gathered from the main expression and every term, with insertion
			// order kept.
			Set<String> references = new LinkedHashSet<>(DecimalFormulaEngine.references(expression));
			for (String text : scalar.values())
				references.addAll(DecimalFormulaEngine.references(text));
			for (String text : row.values())
				references.addAll(DecimalFormulaEngine.references(text));
			// Local term keys are removed, leaving only external references such as "attribute.12"
			// or "order.qty".
			references.removeAll(local);
			// Called only for its check: a malformed attribute reference throws here.
			for (String reference : references)
				attributeReference(reference);
			Integer target = json.has("targetProductId")
					? integer(json, "targetProductId", 1, Integer.MAX_VALUE) : null;
			// The canonical JSON is rebuilt from the parsed parts, with text values trimmed and
			// version fixed at 1, so equivalent inputs produce the same stored text.
			JSONObject canonical = new JSONObject().put("version", 1).put("expression", expression)
					.put("terms", canonicalTerms).put("resultScale", scale);
			if (resultKey != null)
				canonical.put("resultKey", resultKey);
			if (target != null)
				canonical.put("targetProductId", target);
			return new Formula(canonical.toString(), expression, scalar, row, scale, target, references);
		} catch (AdempiereException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw new AdempiereException("F\u00f3rmula JSON inv\u00e1lida: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Evaluates the scoped expression and rounds HALF_UP to the formula's scale; for example 2.345
	 * at scale 2 gives 2.35.
	 */
	private static BigDecimal evaluate(Formula formula, Map<String, BigDecimal> scalars,
			List<Map<String, BigDecimal>> rows) {
		try {
			return DecimalFormulaEngine.evaluateScoped(formula.expression(), formula.scalar(),
					formula.row(), scalars, rows).setScale(formula.scale(), RoundingMode.HALF_UP);
		} catch (IllegalArgumentException ex) {
			throw new AdempiereException("No se pudo calcular el atributo: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The value must be a JSON number; a quoted "1" is rejected. intValueExact accepts 2.0 as 2
	 * but rejects 1.5 or values beyond int, and both cases report the range message.
	 */
	private static int integer(JSONObject json, String key, int min, int max) {
		Object value = json.opt(key);
		if (!(value instanceof Number))
			throw fail("La propiedad " + key + " debe ser num\u00e9rica y entera.");
		try {
			int number = new BigDecimal(value.toString()).intValueExact();
			if (number < min || number > max)
				throw new ArithmeticException();
			return number;
		} catch (ArithmeticException ex) {
			throw fail("La propiedad " + key + " est\u00e1 fuera de rango [" + min + "," + max + "].");
		}
	}

	/**
	 * The key must be present as a string even when not required, and the returned text is
	 * trimmed.
	 */
	private static String string(JSONObject json, String key, boolean required) {
		Object value = json.opt(key);
		if (!(value instanceof String))
			throw fail("La propiedad " + key + " debe ser texto.");
		String text = ((String) value).trim();
		if (required && text.isEmpty())
			throw fail("Complete la propiedad " + key + ".");
		return text;
	}

	/** Rejects JSON nested deeper than eight levels before it is parsed. */
	private static void validateJsonDepth(String source) {
		int depth = 0;
		boolean quoted = false;
		boolean escape = false;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (quoted) {
				if (escape)
					escape = false;
				else if (c == '\\')
					escape = true;
				else if (c == '"')
					quoted = false;
				continue;
			}
			if (c == '"')
				quoted = true;
			else if (c == '{' || c == '[') {
				if (++depth > 8)
					throw fail("La f\u00f3rmula JSON excede ocho niveles de estructura.");
			} else if (c == '}' || c == ']')
				depth--;
		}
	}

	/**
	 * A formula needs component rows if it has a row-scoped term, a component reference, or a SUM(
	 * call in the main expression or any scalar term. The SUM match ignores case and may span
	 * lines.
	 */
	private static boolean needsRows(Formula formula) {
		return !formula.row().isEmpty()
				|| formula.references().stream().anyMatch(reference -> reference.startsWith("component."))
				|| formula.expression().matches("(?is).*\\bSUM\\s*\\(.*")
				|| formula.scalar().values().stream().anyMatch(text -> text.matches("(?is).*\\bSUM\\s*\\(.*"));
	}

	/**
	 * Returns null for keys without the "attribute." prefix. Otherwise it accepts only a positive
	 * id written in canonical form, so "attribute.007" and "attribute.0" both fail.
	 */
	private static Integer attributeReference(String key) {
		if (key == null || !key.startsWith("attribute."))
			return null;
		try {
			int id = Integer.parseInt(key.substring("attribute.".length()));
			if (id <= 0 || !key.equals("attribute." + id))
				throw new NumberFormatException();
			return id;
		} catch (NumberFormatException ex) {
			throw fail("Referencia de atributo inv\u00e1lida: " + key);
		}
	}

	/**
	 * Every attribute reference must be readable by the role and be a numeric or formula
	 * attribute.
	 */
	private static void authorizeReferences(Properties ctx, Formula formula, String trx) {
		for (String reference : formula.references()) {
			Integer id = attributeReference(reference);
			if (id != null && !isNumericAttribute(requireAttribute(ctx, id, false, trx)))
				throw fail("La f\u00f3rmula referencia un atributo que no es num\u00e9rico ni F\u00f3rmula.");
		}
	}

	/**
	 * Depth-first walk over formula dependencies. visiting holds the current path, so meeting an
	 * id on it means a cycle, while visited skips finished ids. Stored definitions of dependent
	 * formula attributes are parsed from the database, so a stored formula that points back to the
	 * root id is reported as a cycle.
	 */
	private static void validateGraph(Properties ctx, int id, Formula formula, Set<Integer> visited,
			Set<Integer> visiting, int depth, String trx) {
		if (visited.contains(id))
			return;
		// Limits: recursion depth below 64 and fewer than 128 formulas visited or in progress.
		if (depth >= 64 || visited.size() + visiting.size() >= 128)
			throw fail("El grafo excede 64 niveles o 128 f\u00f3rmulas.");
		if (!visiting.add(id))
			throw fail("Ciclo entre atributos F\u00f3rmula.");
		try {
			for (String reference : formula.references()) {
				Integer dependency = attributeReference(reference);
				if (dependency == null)
					continue;
				if (dependency == id)
					throw fail("Ciclo entre atributos F\u00f3rmula.");
				MAttribute attribute = requireAttribute(ctx, dependency, false, trx);
				if (isFormulaAttribute(attribute))
					validateGraph(ctx, dependency, parse(ProductionData.text(attribute, JSON_COLUMN)),
							visited, visiting, depth + 1, trx);
			}
			visited.add(id);
		} finally {
			// The id leaves the path even when a nested check throws.
			visiting.remove(id);
		}
	}

	/**
	 * Loads an attribute and requires an active record, role and organization access, and table
	 * and record access. Reading allows system (client 0) attributes, while writing requires the
	 * login client itself.
	 */
	private static MAttribute requireAttribute(Properties ctx, int id, boolean write, String trx) {
		requireSession(ctx);
		MAttribute attribute = new MAttribute(ctx, id, trx);
		MRole role = MRole.getDefault(ctx, false);
		if (id <= 0 || attribute.get_ID() != id || !attribute.isActive() || (attribute.getAD_Client_ID()
				!= Env.getAD_Client_ID(ctx) && (write || attribute.getAD_Client_ID() != 0)) || role == null
				|| !role.isOrgAccess(attribute.getAD_Org_ID(), write)
				|| !role.isTableAccess(MAttribute.Table_ID, !write)
				|| !role.isRecordAccess(MAttribute.Table_ID, id, !write))
			throw fail("El atributo no est\u00e1 autorizado para esta compa\u00f1\u00eda y rol.");
		return attribute;
	}

	/**
	 * Products must be active and belong to the login client itself, with organization, table and
	 * record read access.
	 */
	private static MProduct requireProduct(Properties ctx, int id, String trx) {
		requireSession(ctx);
		MProduct product = new MProduct(ctx, id, trx);
		MRole role = MRole.getDefault(ctx, false);
		if (id <= 0 || product.get_ID() != id || !product.isActive()
				|| product.getAD_Client_ID() != Env.getAD_Client_ID(ctx) || role == null
				|| !role.isOrgAccess(product.getAD_Org_ID(), false)
				|| !role.isTableAccess(MProduct.Table_ID, true)
				|| !role.isRecordAccess(MProduct.Table_ID, id, true))
			throw fail("El producto no est\u00e1 autorizado para esta compa\u00f1\u00eda y rol.");
		return product;
	}

	/**
	 * The read flag is passed to both the table and the column access checks. A column name that
	 * does not resolve to an id is refused.
	 */
	private static void requireColumns(Properties ctx, String table, boolean read, String... columns) {
		MRole role = MRole.getDefault(ctx, false);
		int tableId = MTable.getTable_ID(table);
		if (role == null || !role.isTableAccess(tableId, read))
			throw fail("No tiene acceso a la tabla de atributos necesaria.");
		for (String column : columns) {
			int id = MColumn.getColumn_ID(table, column);
			if (id <= 0 || !role.isColumnAccess(tableId, id, read))
				throw fail("No tiene permiso sobre el campo de atributo " + column + ".");
		}
	}

	/**
	 * A session requires client and role keys in the context and a positive user id.
	 */
	private static void requireSession(Properties ctx) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID")
				|| Env.getAD_User_ID(ctx) <= 0)
			throw fail("Falta una sesi\u00f3n autenticada de compa\u00f1\u00eda y rol.");
	}

	private static AdempiereException fail(String message) {
		return new AdempiereException(message);
	}

	/**
	 * Parsed formula: canonical JSON, main expression, scalar and row term texts by key, result
	 * scale, optional bound target product id, and external references.
	 */
	private record Formula(String json, String expression, Map<String, String> scalar,
			Map<String, String> row, int scale, Integer target, Set<String> references) {}

	/**
	 * Computes formulas for one product on demand, caching each result in computed and writing it
	 * into values, so later formulas read earlier results as "attribute.<id>" inputs.
	 */
	private static final class Evaluation {
		private final Map<String, BigDecimal> values;
		private final Map<Integer, Formula> formulas;
		private final Set<Integer> allowed;
		private final List<Map<String, BigDecimal>> rows;
		private final boolean production;
		private final Map<Integer, BigDecimal> computed = new HashMap<>();
		private final Set<Integer> visiting = new HashSet<>();

		private Evaluation(Map<String, BigDecimal> values, Map<Integer, Formula> formulas, Set<Integer> allowed,
				List<Map<String, BigDecimal>> rows, boolean production) {
			// Copies the values so results can be added even when the caller passed an immutable
			// map.
			this.values = new LinkedHashMap<>(values);
			this.formulas = formulas;
			this.allowed = allowed;
			this.rows = rows;
			this.production = production;
		}

		private BigDecimal calculate(int id, int depth) {
			// A cached result is returned without redoing the checks.
			if (computed.containsKey(id))
				return computed.get(id);
			if (depth >= 64)
				throw fail("El cálculo supera 64 niveles de atributos Fórmula.");
			if (!visiting.add(id))
				throw fail("Ciclo entre atributos Fórmula: attribute." + id);
			try {
				Formula formula = formulas.get(id);
				// A formula is contextual if it has a target, needs rows, or reads order or parent
				// keys.
				boolean contextual = formula.target() != null || needsRows(formula) || formula.references()
						.stream().anyMatch(reference -> reference.startsWith("order.")
								|| reference.startsWith("parent."));
				if (!production && contextual)
					throw new ContextRequiredException(
							"El atributo se calcula al usar una producción con cantidad y componentes.");
				// In production mode, an empty recipe fails only for formulas that need rows.
				if (production && rows.isEmpty() && needsRows(formula))
					throw fail("La fórmula requiere filas de componentes; la receta está vacía.");
				// Dependencies are computed before the input map is copied at the next step, so
				// their results are included. Each referenced attribute must belong to the
				// product's set.
				for (String reference : formula.references()) {
					Integer dependency = attributeReference(reference);
					if (dependency == null)
						continue;
					if (!allowed.contains(dependency))
						throw fail("La fórmula referencia un atributo ajeno al conjunto del producto.");
					if (formulas.containsKey(dependency))
						calculate(dependency, depth + 1);
				}
				Map<String, BigDecimal> input = new LinkedHashMap<>(values);
				// For a bound formula, the single row whose component.productId equals the target
				// numerically (5 matches 5.00) is merged over the input values. A missing row
				// fails only if the formula reads component keys.
				if (formula.target() != null) {
					Map<String, BigDecimal> match = null;
					for (Map<String, BigDecimal> row : rows) {
						BigDecimal product = row.get("component.productId");
						if (product != null && product.compareTo(BigDecimal.valueOf(formula.target())) == 0) {
							if (match != null)
								throw fail("El componente objetivo aparece en más de una fila de contexto.");
							match = row;
						}
					}
					if (match != null)
						input.putAll(match);
					else if (formula.references().stream()
							.anyMatch(reference -> reference.startsWith("component.")))
						throw fail("Falta la fila del componente vinculado.");
				}
				// The full row list is still passed for row-scoped terms and SUM.
				BigDecimal result = evaluate(formula, input, rows);
				computed.put(id, result);
				values.put("attribute." + id, result);
				return result;
			} finally {
				// The id leaves the cycle path whether or not the calculation succeeded.
				visiting.remove(id);
			}
		}
	}
}
