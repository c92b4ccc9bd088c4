/*
 * Holds one skill definition as immutable lists of inputs, steps and outputs, where each step
 * binds argument names to "input:" or "output:" references and may carry conditions. Constructors
 * only check shape: key and text formats, list limits, null elements and duplicate keys. parse
 * runs the StrictJson syntax scanner first, then rebuilds the objects from org.json with exact
 * property sets. publicationErrors then checks meaning in step order: types, producers, and the
 * validate, review, confirm, result sequence. requirePublishable adds the tool check, and toJson
 * and hash give a stable, key-sorted form and its digest.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canonical executable definition for a designed Ilwa skill.
 */
public final class IlwaSkillDefinition {

	/**
	 * The only version parse accepts; toJson always writes it back, so a parse and toJson round
	 * trip keeps it.
	 */
	public static final int VERSION = 1;

	public enum Operation {
		COLLECT, USER_SEARCH, USER_SELECT, VALIDATE, REVIEW_FIELDS, CONFIRM, RESULT
	}

	public enum ValueType {
		TEXT, INTEGER, DECIMAL, BOOLEAN, RECORD, RECORD_LIST, FIELDS
	}

	public enum Source {
		HUMAN, SERVER
	}

	public enum ConditionOperator {
		PRESENT, ABSENT, EQUALS, NOT_EQUALS
	}

	/**
	 * label and question pass through text, so null becomes "" and surrounding spaces are trimmed;
	 * an empty label is allowed here and only reported later by publicationErrors.
	 */
	public static final class Input {
		public final String key;
		public final String label;
		public final ValueType type;
		public final boolean required;
		public final String question;
		public final Source source;

		public Input(String key, String label, ValueType type, boolean required, String question, Source source) {
			this.key = key(key);
			this.label = text(label, 120);
			this.type = required(type);
			this.required = required;
			this.question = text(question, 500);
			this.source = required(source);
		}
	}

	public static final class Output {
		public final String key;
		public final ValueType type;

		public Output(String key, ValueType type) {
			this.key = key(key);
			this.type = required(type);
		}
	}

	/**
	 * A test on a reference; PRESENT and ABSENT take no literal, while EQUALS and NOT_EQUALS need
	 * one of 1 to 80 letters, digits or "_.:-", so "a.b" passes and "a b" or "" fails.
	 */
	public static final class Condition {
		public final String reference;
		public final ConditionOperator operator;
		public final String value;

		public Condition(String reference, ConditionOperator operator, String value) {
			this.reference = reference(reference);
			this.operator = required(operator);
			this.value = value;
			// The check uses the constructor parameter rather than the field, which is the same
			// value once required has confirmed it is not null.
			if (operator == ConditionOperator.PRESENT || operator == ConditionOperator.ABSENT) {
				if (value != null)
					throw invalid("La condición de presencia no admite un valor.");
			} else if (value == null || !value.matches("[A-Za-z0-9_.:-]{1,80}")) {
				throw invalid("La condición requiere un literal técnico seguro.");
			}
		}
	}

	/**
	 * Bindings map an argument name such as "query" to a reference such as "input:searchQuery";
	 * output bindings may only point at "output:" references.
	 */
	public static final class Step {
		public final String key;
		public final String label;
		public final Operation operation;
		public final Map<String, String> inputBindings;
		public final Map<String, String> outputBindings;
		public final List<Condition> conditions;

		public Step(String key, String label, Operation operation, Map<String, String> inputBindings,
				Map<String, String> outputBindings, List<Condition> conditions) {
			this.key = key(key);
			this.label = text(label, 120);
			this.operation = required(operation);
			// bindings copies into a sorted, unmodifiable map, so two steps with the same pairs
			// compare equal whatever order the caller's map had; a null map becomes empty.
			this.inputBindings = bindings(inputBindings, false);
			this.outputBindings = bindings(outputBindings, true);
			// At most 16 conditions per step, and none may be null.
			this.conditions = immutable(conditions, 16);
		}
	}

	public final int version = VERSION;
	public final List<Input> inputs;
	public final List<Step> steps;
	public final List<Output> outputs;

	/**
	 * Each list is copied and capped at 32 entries; uniqueness is checked per category only, so an
	 * input and an output may share a key because their references differ by prefix.
	 */
	public IlwaSkillDefinition(List<Input> inputs, List<Step> steps, List<Output> outputs) {
		this.inputs = immutable(inputs, 32);
		this.steps = immutable(steps, 32);
		this.outputs = immutable(outputs, 32);
		Set<String> keys = new HashSet<>();
		for (Input input : this.inputs)
			if (!keys.add(input.key))
				throw invalid("Entrada duplicada.");
		// The set is cleared between passes so keys are compared only within inputs, steps or
		// outputs, never across them.
		keys.clear();
		for (Step step : this.steps)
			if (!keys.add(step.key))
				throw invalid("Paso duplicado.");
		keys.clear();
		for (Output output : this.outputs)
			if (!keys.add(output.key))
				throw invalid("Salida duplicada.");
	}

	/**
	 * Passes construction, but publicationErrors reports it for having no inputs, steps or
	 * outputs.
	 */
	public static IlwaSkillDefinition skeleton() {
		return new IlwaSkillDefinition(List.of(), List.of(), List.of());
	}

	/**
	 * Any failure ends as IllegalArgumentException: validation and enum lookups keep their own
	 * message, while org.json errors are wrapped with a generic one.
	 */
	public static IlwaSkillDefinition parse(String json) {
		// The limit counts UTF-16 chars, not bytes.
		if (json == null || json.length() > 32_768)
			throw invalid("La definición excede el límite permitido.");
		try {
			// Syntax is checked before org.json builds anything, so deep nesting, bad numbers, bad
			// escapes and trailing text are rejected up front.
			new StrictJson(json).validate();
			JSONObject root = new JSONObject(json);
			// keys needs an exact match, so a missing property and an extra one both fail.
			keys(root, Set.of("version", "inputs", "steps", "outputs"));
			// Reads as (not Integer and not Long) or value != 1; the cast runs only when one of
			// the type tests passed, so a string "1" or a fraction fails without a
			// ClassCastException.
			Object versionValue = root.get("version");
			if (!(versionValue instanceof Integer) && !(versionValue instanceof Long)
					|| ((Number) versionValue).longValue() != VERSION)
				throw invalid("Versión de definición no soportada.");

			List<Input> inputs = new ArrayList<>();
			JSONArray array = root.getJSONArray("inputs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				keys(item, Set.of("key", "label", "type", "required", "question", "source"));
				// Only a JSON boolean is accepted here; a string such as "true" is rejected.
				Object required = item.get("required");
				if (!(required instanceof Boolean))
					throw invalid("required debe ser booleano.");
				// valueOf throws IllegalArgumentException for an unknown or lowercase name, which
				// the first catch passes through unchanged.
				inputs.add(new Input(string(item, "key"), string(item, "label"),
						ValueType.valueOf(string(item, "type")), (Boolean) required, string(item, "question"),
						Source.valueOf(string(item, "source"))));
			}

			List<Output> outputs = new ArrayList<>();
			array = root.getJSONArray("outputs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				keys(item, Set.of("key", "type"));
				outputs.add(new Output(string(item, "key"), ValueType.valueOf(string(item, "type"))));
			}

			List<Step> steps = new ArrayList<>();
			array = root.getJSONArray("steps");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				keys(item, Set.of("key", "label", "operation", "inputBindings", "outputBindings", "conditions"));
				List<Condition> conditions = new ArrayList<>();
				JSONArray predicates = item.getJSONArray("conditions");
				for (int c = 0; c < predicates.length(); c++) {
					JSONObject predicate = predicates.getJSONObject(c);
					keys(predicate, Set.of("reference", "operator", "value"));
					// "value" must always be present because keys demands it; JSON null maps to a
					// Java null, as PRESENT and ABSENT need.
					conditions.add(new Condition(string(predicate, "reference"),
							ConditionOperator.valueOf(string(predicate, "operator")),
							predicate.isNull("value") ? null : string(predicate, "value")));
				}
				// map keeps the JSON key order, but Step re-sorts the bindings, so that order does
				// not survive.
				steps.add(new Step(string(item, "key"), string(item, "label"),
						Operation.valueOf(string(item, "operation")), map(item.getJSONObject("inputBindings")),
						map(item.getJSONObject("outputBindings")), conditions));
			}
			return new IlwaSkillDefinition(inputs, steps, outputs);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception cause) {
			// Catches org.json failures, such as a getJSONArray on a non-array or a missing key.
			throw new IllegalArgumentException("La definición JSON no cumple el contrato Ilwa.", cause);
		}
	}

	/**
	 * Gathers every problem rather than stopping at the first, so the caller gets the full list.
	 * Steps are walked in order, and an output reference only becomes usable after the step that
	 * produces it.
	 */
	public List<String> publicationErrors() {
		List<String> errors = new ArrayList<>();
		// Maps each prefixed reference, e.g. "input:searchQuery", to its declared type;
		// checkReference and bindingTypes read this.
		Map<String, ValueType> declared = new LinkedHashMap<>();
		// Filled only after a step's own bindings are checked, so a step cannot consume an output
		// it produces itself.
		Set<String> produced = new HashSet<>();
		for (Input input : inputs) {
			declared.put("input:" + input.key, input.type);
			// Read as: empty label, or a HUMAN input that is required but has no question; SERVER
			// and optional inputs may leave the question empty.
			if (input.label.isEmpty() || input.source == Source.HUMAN && input.required && input.question.isEmpty())
				errors.add("Completa la etiqueta y pregunta de " + input.key + ".");
		}
		for (Output output : outputs)
			declared.put("output:" + output.key, output.type);
		if (inputs.isEmpty())
			errors.add("Define al menos una entrada.");
		if (steps.isEmpty())
			errors.add("Define al menos un paso.");
		if (outputs.isEmpty())
			errors.add("Define al menos una salida.");

		// Indices hold the latest REVIEW_FIELDS, CONFIRM and VALIDATE seen so far, -1 meaning
		// none; reviewed and validated keep those steps' bindings for equality tests.
		int review = -1;
		int confirm = -1;
		int reviewCount = 0;
		int confirmCount = 0;
		boolean writes = false;
		Map<String, String> reviewed = null;
		Map<String, String> validated = null;
		int validation = -1;
		for (int index = 0; index < steps.size(); index++) {
			Step step = steps.get(index);
			if (step.label.isEmpty())
				errors.add("Completa el título de " + step.key + ".");
			// Binding and condition references are checked against what exists before this step.
			for (String reference : step.inputBindings.values())
				checkReference(reference, declared, produced, errors);
			for (Condition condition : step.conditions)
				checkReference(condition.reference, declared, produced, errors);
			checkOperationBindings(step, declared, errors);
			// A conditional step could be skipped, so letting it produce an output or be the final
			// result would leave that value possibly unset.
			if (!step.conditions.isEmpty() && (!step.outputBindings.isEmpty() || step.operation == Operation.RESULT))
				errors.add("Los pasos que producen salidas y el resultado final no pueden ser condicionales.");
			if (step.operation == Operation.COLLECT && step.inputBindings.isEmpty())
				errors.add("El paso de recopilación requiere una entrada.");
			// Passes if any bound reference has the expected type; bindingTypes checks the exact
			// arguments separately.
			if (step.operation == Operation.USER_SEARCH && !accepts(step, declared, ValueType.TEXT))
				errors.add("La búsqueda requiere una entrada de texto.");
			if (step.operation == Operation.USER_SELECT && !accepts(step, declared, ValueType.RECORD_LIST)
					&& !accepts(step, declared, ValueType.RECORD))
				errors.add("La selección requiere registros autorizados.");
			if (step.operation == Operation.VALIDATE) {
				validation = index;
				validated = step.inputBindings;
				if (!step.conditions.isEmpty())
					errors.add("La validación de cambios no puede ser condicional.");
			}
			if (step.operation == Operation.REVIEW_FIELDS) {
				writes = true;
				review = index;
				reviewCount++;
				reviewed = step.inputBindings;
				// Map equality needs the same argument names and references as the latest
				// VALIDATE; a review with no earlier validation fails.
				if (validation < 0 || !step.inputBindings.equals(validated) || !step.conditions.isEmpty())
					errors.add("La revisión requiere los mismos campos y registro validados, sin condiciones.");
			}
			if (step.operation == Operation.CONFIRM) {
				confirm = index;
				confirmCount++;
				// Example: validate at 4, review at 5 and confirm at 6 passes, since review == 6 -
				// 1 and validation <= review; any step between review and confirm breaks it.
				if (review != index - 1 || validation < 0 || validation > review
						|| !step.inputBindings.equals(reviewed) || !step.conditions.isEmpty())
					errors.add("La confirmación debe seguir directamente a la revisión validada de los mismos campos, sin condiciones.");
			}
			// bindings already forced the "output:" prefix, so an undeclared key is the only way a
			// reference can be missing from declared here.
			for (String reference : step.outputBindings.values()) {
				if (!declared.containsKey(reference))
					errors.add("Salida no declarada: " + reference + ".");
				else if (!produced.add(reference))
					errors.add("Una salida sólo puede tener un productor: " + reference + ".");
			}
		}
		// Checked once after the loop, against the last step only.
		if (!steps.isEmpty() && steps.get(steps.size() - 1).operation != Operation.RESULT)
			errors.add("El último paso debe presentar el resultado.");
		// writes is set by any REVIEW_FIELDS; a missing confirm leaves confirm at -1.
		if (writes && (confirm < review || confirm < 0))
			errors.add("Los cambios requieren confirmación humana después de la revisión.");
		// Exactly one review and one confirm, and confirm must sit just before the final RESULT
		// step; with 8 steps it must be index 6.
		if (writes && (confirmCount != 1 || reviewCount != 1 || confirm != steps.size() - 2))
			errors.add("La revisión y confirmación deben cerrar una única propuesta antes del resultado.");
		// Every declared output needs a producer, not just the referenced ones.
		for (Output output : outputs)
			if (!produced.contains("output:" + output.key))
				errors.add("La salida " + output.key + " no tiene productor.");
		return Collections.unmodifiableList(errors);
	}

	/**
	 * Throws with all publication errors joined by spaces, then checks each step's tool; a null
	 * set counts as no tools registered.
	 */
	public void requirePublishable(Set<IlwaSkills.Tool> registeredTools) {
		List<String> errors = publicationErrors();
		if (!errors.isEmpty())
			throw invalid(String.join(" ", errors));
		for (Step step : steps) {
			// Search and select steps need the USER_SEARCH tool, review and confirm need
			// USER_RENAME, and the other operations need none.
			IlwaSkills.Tool tool = step.operation == Operation.USER_SEARCH || step.operation == Operation.USER_SELECT
					? IlwaSkills.Tool.USER_SEARCH
					: step.operation == Operation.REVIEW_FIELDS || step.operation == Operation.CONFIRM
							? IlwaSkills.Tool.USER_RENAME
							: null;
			if (tool != null && (registeredTools == null || !registeredTools.contains(tool)))
				throw invalid("La operación " + step.operation + " requiere la herramienta " + tool + ".");
		}
	}

	/**
	 * Writes every property parse demands, including a JSON null condition value, so the output
	 * can be parsed back.
	 */
	public String toJson() {
		JSONObject root = new JSONObject().put("version", VERSION);
		JSONArray ins = new JSONArray();
		JSONArray outs = new JSONArray();
		JSONArray stepArray = new JSONArray();
		for (Input input : inputs)
			ins.put(new JSONObject().put("key", input.key).put("label", input.label).put("type", input.type.name())
					.put("required", input.required).put("question", input.question)
					.put("source", input.source.name()));
		for (Output output : outputs)
			outs.put(new JSONObject().put("key", output.key).put("type", output.type.name()));
		for (Step step : steps) {
			JSONArray predicates = new JSONArray();
			// Null becomes JSONObject.NULL, as the key would otherwise be dropped and parse would
			// then reject the missing "value".
			for (Condition condition : step.conditions)
				predicates.put(new JSONObject().put("reference", condition.reference)
						.put("operator", condition.operator.name())
						.put("value", condition.value == null ? JSONObject.NULL : condition.value));
			stepArray.put(new JSONObject().put("key", step.key).put("label", step.label)
					.put("operation", step.operation.name()).put("inputBindings", new JSONObject(step.inputBindings))
					.put("outputBindings", new JSONObject(step.outputBindings)).put("conditions", predicates));
		}
		// canonical sorts keys and drops whitespace, so equal definitions always produce identical
		// text.
		return canonical(root.put("inputs", ins).put("steps", stepArray).put("outputs", outs));
	}

	/**
	 * Lowercase hex of SHA-256 over the canonical UTF-8 text, 64 characters long; definitions that
	 * differ only in JSON key order or spacing share a hash.
	 */
	public String hash() {
		try {
			// Every Java platform must provide SHA-256, so the catch below is not expected to run.
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(toJson().getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			// The 0xff mask keeps negative bytes as two hex digits, e.g. -1 becomes "ff".
			for (byte value : bytes)
				result.append(String.format("%02x", value & 0xff));
			return result.toString();
		} catch (Exception impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Returns null for unknown keys; the two modifying keys build the same definition.
	 */
	public static IlwaSkillDefinition builtin(String builtInKey) {
		// Search alone gives 4 steps: collect, search, select, result.
		boolean modifying = "RENOMBRAR_USUARIO".equals(builtInKey) || "MODIFICAR_USUARIO".equals(builtInKey);
		if (!modifying && !"BUSCAR_USUARIOS".equals(builtInKey))
			return null;
		List<Input> inputs = new ArrayList<>();
		inputs.add(new Input("searchQuery", "Búsqueda", ValueType.TEXT, true, "¿Qué usuario buscas?", Source.HUMAN));
		List<Output> outputs = new ArrayList<>();
		outputs.add(new Output("matches", ValueType.RECORD_LIST));
		outputs.add(new Output("selectedUser", ValueType.RECORD));
		List<Step> steps = new ArrayList<>();
		steps.add(new Step("collectSearch", "Recopilar búsqueda", Operation.COLLECT,
				Map.of("query", "input:searchQuery"), Map.of(), List.of()));
		steps.add(new Step("search", "Buscar usuarios", Operation.USER_SEARCH, Map.of("query", "input:searchQuery"),
				Map.of("matches", "output:matches"), List.of()));
		steps.add(new Step("select", "Seleccionar usuario", Operation.USER_SELECT, Map.of("matches", "output:matches"),
				Map.of("record", "output:selectedUser"), List.of()));
		// Adds collect, validate, review and confirm after select, making 8 steps with confirm at
		// index 6 and result last, the order publicationErrors requires.
		if (modifying) {
			inputs.add(new Input("changes", "Campos solicitados", ValueType.FIELDS, true,
					"¿Qué campos deseas cambiar?", Source.HUMAN));
			steps.add(new Step("collectChanges", "Recopilar cambios", Operation.COLLECT, Map.of("fields", "input:changes"), Map.of(), List.of()));
			steps.add(new Step("validate", "Validar permisos y campos", Operation.VALIDATE,
					Map.of("record", "output:selectedUser", "fields", "input:changes"), Map.of(), List.of()));
			steps.add(new Step("review", "Revisar cambios", Operation.REVIEW_FIELDS,
					Map.of("record", "output:selectedUser", "fields", "input:changes"), Map.of(), List.of()));
			steps.add(new Step("confirm", "Confirmar cambios", Operation.CONFIRM,
					Map.of("record", "output:selectedUser", "fields", "input:changes"), Map.of(), List.of()));
		}
		// Appended last in both variants so the final step is always RESULT.
		steps.add(new Step("result", "Presentar resultado", Operation.RESULT, Map.of("record", "output:selectedUser"),
				Map.of(), List.of()));
		return new IlwaSkillDefinition(inputs, steps, outputs);
	}

	/**
	 * Inputs only need to be declared; outputs must also have been produced by an earlier step.
	 */
	private static void checkReference(String reference, Map<String, ValueType> declared, Set<String> produced,
			List<String> errors) {
		if (!declared.containsKey(reference) || reference.startsWith("output:") && !produced.contains(reference))
			errors.add("Referencia no disponible: " + reference + ".");
	}

	/**
	 * An undeclared reference yields null from declared and never matches.
	 */
	private static boolean accepts(Step step, Map<String, ValueType> declared, ValueType expected) {
		for (String reference : step.inputBindings.values())
			if (declared.get(reference) == expected)
				return true;
		return false;
	}

	/**
	 * Each operation has a fixed argument contract; bindingTypes enforces exact names and types
	 * for search, select, validate, review and confirm.
	 */
	private static void checkOperationBindings(Step step, Map<String, ValueType> declared, List<String> errors) {
		switch (step.operation) {
		case COLLECT:
			if (!step.outputBindings.isEmpty())
				errors.add("Recopilar no produce salidas del servidor.");
			for (String reference : step.inputBindings.values())
				if (!reference.startsWith("input:"))
					errors.add("Recopilar requiere entradas declaradas.");
			break;
		case USER_SEARCH:
			bindingTypes(step.inputBindings, Map.of("query", ValueType.TEXT), declared, errors);
			bindingTypes(step.outputBindings, Map.of("matches", ValueType.RECORD_LIST), declared, errors);
			break;
		case USER_SELECT:
			bindingTypes(step.inputBindings, Map.of("matches", ValueType.RECORD_LIST), declared, errors);
			bindingTypes(step.outputBindings, Map.of("record", ValueType.RECORD), declared, errors);
			break;
		case VALIDATE:
		case REVIEW_FIELDS:
		case CONFIRM:
			// VALIDATE, REVIEW_FIELDS and CONFIRM share one contract: a RECORD named "record" and
			// a FIELDS value named "fields".
			bindingTypes(step.inputBindings, Map.of("record", ValueType.RECORD, "fields", ValueType.FIELDS), declared,
					errors);
			if (!step.outputBindings.isEmpty())
				errors.add("El paso " + step.operation + " no declara salidas de este adaptador.");
			break;
		case RESULT:
			if (!step.outputBindings.isEmpty() || step.inputBindings.isEmpty())
				errors.add("El resultado debe presentar valores producidos previamente.");
			break;
		// Each current constant has a case, so this branch runs only for a constant without one.
		default:
			errors.add("Operación sin adaptador registrado.");
		}
	}

	/**
	 * Names must match exactly; on a mismatch only one error is added and types are not checked.
	 */
	private static void bindingTypes(Map<String, String> bindings, Map<String, ValueType> expected,
			Map<String, ValueType> declared, List<String> errors) {
		if (!bindings.keySet().equals(expected.keySet())) {
			errors.add("Los vínculos no coinciden con los argumentos registrados: " + expected.keySet() + ".");
			return;
		}
		// An undeclared reference gives null and fails the type test; e.g. "query" bound to an
		// INTEGER input reports that it must be TEXT.
		for (Map.Entry<String, ValueType> argument : expected.entrySet())
			if (declared.get(bindings.get(argument.getKey())) != argument.getValue())
				errors.add("El vínculo " + argument.getKey() + " debe tener tipo " + argument.getValue() + ".");
	}

	/**
	 * A Map cannot hold duplicate argument names; the TreeMap gives the sorted order that equality
	 * tests and canonical output rely on.
	 */
	private static Map<String, String> bindings(Map<String, String> source, boolean outputs) {
		Map<String, String> result = new TreeMap<>();
		if (source == null)
			return Collections.unmodifiableMap(result);
		// More than 32 entries throws; an empty map is allowed.
		if (source.size() > 32)
			throw invalid("Demasiados vínculos.");
		for (Map.Entry<String, String> entry : source.entrySet()) {
			// Both the reference and the argument name are checked, so a bad key or target throws
			// before anything is stored.
			String reference = reference(entry.getValue());
			if (outputs && !reference.startsWith("output:"))
				throw invalid("Una salida debe referenciar output.");
			result.put(key(entry.getKey()), reference);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Null lists, lists over the limit and null elements all throw; the copy keeps later caller
	 * changes out.
	 */
	private static <T> List<T> immutable(List<T> source, int limit) {
		if (source == null || source.size() > limit)
			throw invalid("Lista de definición inválida.");
		List<T> result = new ArrayList<>();
		for (T value : source)
			result.add(required(value));
		return Collections.unmodifiableList(result);
	}

	/**
	 * Order is ignored; the sets must be equal.
	 */
	private static void keys(JSONObject object, Set<String> expected) {
		Set<String> actual = new HashSet<>();
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext())
			actual.add(iterator.next());
		if (!actual.equals(expected))
			throw invalid("Propiedades de definición desconocidas o incompletas.");
	}

	/**
	 * A missing key makes org.json throw, and a number or JSON null is rejected here as non-text.
	 */
	private static String string(JSONObject object, String key) {
		Object value = object.get(key);
		if (!(value instanceof String))
			throw invalid("Se requiere texto para " + key + ".");
		return (String) value;
	}

	/**
	 * All binding values must be JSON strings; reference format is checked later in Step.
	 */
	private static Map<String, String> map(JSONObject object) {
		Map<String, String> result = new LinkedHashMap<>();
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			result.put(key, string(object, key));
		}
		return result;
	}

	/**
	 * Recursive writer with keys sorted at every object level and no spaces, e.g.
	 * {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
	 */
	private static String canonical(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// A TreeMap orders keys by String.compareTo, so the output does not depend on
			// org.json's internal order.
			TreeMap<String, Object> entries = new TreeMap<>();
			Iterator<String> iterator = object.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				entries.put(key, object.get(key));
			}
			List<String> parts = new ArrayList<>();
			for (Map.Entry<String, Object> entry : entries.entrySet())
				parts.add(JSONObject.quote(entry.getKey()) + ":" + canonical(entry.getValue()));
			return "{" + String.join(",", parts) + "}";
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<String> parts = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				parts.add(canonical(array.get(i)));
			return "[" + String.join(",", parts) + "]";
		}
		// Strings are quoted and escaped; numbers and booleans use their toString.
		return value == JSONObject.NULL ? "null" : value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
	}

	/**
	 * One letter, then up to 79 letters, digits or underscores: 1 to 80 characters in all.
	 */
	private static String key(String value) {
		if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]{0,79}"))
			throw invalid("Clave de definición inválida.");
		return value;
	}

	/**
	 * Same key rule after an "input:" or "output:" prefix, e.g. "output:matches".
	 */
	private static String reference(String value) {
		if (value == null || !value.matches("(input|output):[A-Za-z][A-Za-z0-9_]{0,79}"))
			throw invalid("Referencia de definición inválida.");
		return value;
	}

	/**
	 * The limit applies after trimming; control characters other than newline and tab are
	 * rejected, so "a\r\nb" fails on the carriage return.
	 */
	private static String text(String value, int limit) {
		String result = value == null ? "" : value.trim();
		if (result.length() > limit || result.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"))
			throw invalid("Texto de definición inválido.");
		return result;
	}

	/**
	 * Returns the value so callers can check and assign in one expression.
	 */
	private static <T> T required(T value) {
		if (value == null)
			throw invalid("Valor de definición obligatorio.");
		return value;
	}

	/**
	 * Returns rather than throws, so callers write "throw invalid(...)" and the compiler sees the
	 * path end.
	 */
	private static IllegalArgumentException invalid(String reason) {
		return new IllegalArgumentException(reason);
	}

	/** Strict prevalidator rejects NaN/Infinity, malformed numbers and excessive nesting. */
	private static final class StrictJson {
		/**
		 * The whole input and a single cursor that every scanning method advances; nothing is
		 * built, only syntax is checked.
		 */
		private final String source;
		private int position;

		private StrictJson(String source) {
			this.source = source;
		}

		/**
		 * The top-level value must be an object, and only whitespace may follow it.
		 */
		private void validate() {
			space();
			if (peek() != '{')
				throw invalid("La definición debe ser un objeto JSON.");
			value(0);
			space();
			if (position != source.length())
				throw invalid("Contenido posterior al JSON.");
		}

		/**
		 * depth counts enclosing containers; the root is 0, so any value inside more than 12
		 * containers is rejected.
		 */
		private void value(int depth) {
			if (depth > 12)
				throw invalid("Anidación JSON excesiva.");
			space();
			char c = peek();
			// Objects and arrays share one loop; for objects each member first needs a quoted key
			// and a colon.
			if (c == '{' || c == '[') {
				boolean object = c == '{';
				position++;
				space();
				char end = object ? '}' : ']';
				// Handles {} and [] before the loop, which otherwise demands at least one value.
				if (peek() == end) {
					position++;
					return;
				}
				while (true) {
					if (object) {
						string();
						space();
						take(':');
					}
					value(depth + 1);
					space();
					if (peek() == end) {
						position++;
						return;
					}
					// After a comma the loop needs another member, so trailing commas such as [1,]
					// fail when value meets ']'.
					take(',');
					space();
				}
			}
			if (c == '"') {
				string();
				return;
			}
			// Keywords are matched by prefix; trailing letters, as in "truex", fail at the next
			// comma or closer.
			for (String keyword : List.of("true", "false", "null"))
				if (source.startsWith(keyword, position)) {
					position += keyword.length();
					return;
				}
			// Number grammar: an optional minus, then 0 or a digit run starting 1-9; NaN, Infinity
			// and "+1" fail on the first digit test.
			int start = position;
			if (c == '-')
				position++;
			// A leading 0 ends the integer part, so in "01" the '1' is left over and later fails
			// as bad syntax.
			if (peek() == '0')
				position++;
			else if (peek() >= '1' && peek() <= '9')
				while (digit(peek()))
					position++;
			else
				throw invalid("Valor JSON inválido.");
			// A fraction needs at least one digit, so "1." fails.
			if (peek() == '.') {
				position++;
				if (!digit(peek()))
					throw invalid("Número JSON inválido.");
				while (digit(peek()))
					position++;
			}
			// An exponent takes an optional sign and needs digits, so "1e" and "1e+" fail.
			if (peek() == 'e' || peek() == 'E') {
				position++;
				if (peek() == '+' || peek() == '-')
					position++;
				if (!digit(peek()))
					throw invalid("Exponente JSON inválido.");
				while (digit(peek()))
					position++;
			}
			if (position == start)
				throw invalid("Valor JSON inválido.");
		}

		private void string() {
			take('"');
			while (position < source.length()) {
				char c = source.charAt(position++);
				if (c == '"')
					return;
				if (c < 0x20)
					throw invalid("Control inválido en JSON.");
				// A backslash at the very end breaks out and reports the string as unterminated.
				if (c == '\\') {
					if (position == source.length())
						break;
					char escape = source.charAt(position++);
					if (escape == 'u') {
						for (int i = 0; i < 4; i++)
							if (position == source.length() || Character.digit(source.charAt(position++), 16) < 0)
								throw invalid("Escape Unicode inválido.");
					} else if ("\"\\/bfnrt".indexOf(escape) < 0)
						throw invalid("Escape JSON inválido.");
				}
			}
			throw invalid("Cadena JSON incompleta.");
		}

		/**
		 * Only the four JSON whitespace characters are skipped.
		 */
		private void space() {
			while (position < source.length() && " \t\r\n".indexOf(source.charAt(position)) >= 0)
				position++;
		}

		/**
		 * Returns 0 at end of input, which matches no expected character, so callers fail with a
		 * syntax error instead of an index exception.
		 */
		private char peek() {
			return position < source.length() ? source.charAt(position) : 0;
		}

		/**
		 * Consumes one expected character or throws.
		 */
		private void take(char expected) {
			if (peek() != expected)
				throw invalid("Sintaxis JSON inválida.");
			position++;
		}

		private static boolean digit(char value) {
			return value >= '0' && value <= '9';
		}
	}
}
