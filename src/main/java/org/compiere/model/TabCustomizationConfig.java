/*
 * Turns the persisted JSON for a tab's field and group customization into an immutable object, and
 * serializes that object back to a normalized JSON string. parse checks every key and value
 * against fixed key sets and ranges. It builds Field, Mobile and Group values and stores their
 * re-serialized JSON. merge overlays a patch on a base one entry at a time, then runs the combined
 * result through parse again, so every merged result passes the same validation as stored input.
 * Inside each value, a null property means "not set".
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.json.JSONObject;

/**
 * Immutable, validated canonical view of the tab customization schema v1.
 *
 * <p>Patches may omit fields, groups, and properties;
 * {@link #merge(TabCustomizationConfig, TabCustomizationConfig)} applies only
 * explicitly present keys while preserving the base values.
 */
public final class TabCustomizationConfig {

	/**
	 * Allowed key sets for each JSON level. rejectUnknown checks each object's keys against its
	 * set, so a misspelled or unsupported key fails the whole parse instead of being dropped
	 * quietly.
	 */
	private static final Set<String> ROOT_KEYS = keys("version", "fields", "groups", "fontSize");
	private static final Set<String> FIELD_KEYS = keys("visible", "seqNo", "fontSize", "labels",
			"mandatory", "readOnly", "group", "mobile");
	private static final Set<String> MOBILE_KEYS = keys("visible", "seqNo", "card", "cardTitle", "cardSeqNo", "cameraMode");
	private static final Set<String> GROUP_KEYS = keys("labels", "collapsed", "mobile");
	private static final Set<String> GROUP_MOBILE_KEYS = keys("collapsed");

	/**
	 * Rebuilt by canonical after validation rather than copied from the source text, so its key
	 * set and number format never depend on how the input was written.
	 */
	private final String json;
	private final Integer defaultFontSize;
	private final Map<Integer, Field> fields;
	private final Map<String, Group> groups;

	/**
	 * The maps become read-only views, so callers of fields() and groups() cannot change the
	 * parsed state.
	 */
	private TabCustomizationConfig(String json, Integer defaultFontSize,
			Map<Integer, Field> fields, Map<String, Group> groups) {
		this.json = json;
		this.defaultFontSize = defaultFontSize;
		this.fields = Collections.unmodifiableMap(fields);
		this.groups = Collections.unmodifiableMap(groups);
	}

	/** Returns an empty but canonically normalized configuration. */
	public static TabCustomizationConfig empty() {
		// Goes through parse like any other input, so the empty configuration gets the same
		// normalized json string as a parsed one.
		return parse("{\"version\":1,\"fields\":{},\"groups\":{}}");
	}

	/**
	 * Parses and validates the complete persisted JSON.
	 *
	 * @throws AdempiereException when the JSON is malformed or violates schema v1
	 */
	public static TabCustomizationConfig parse(String source) {
		JSONObject root;
		try {
			// A null, empty or whitespace-only source is read as an empty version-1 document, so a
			// blank stored value parses as a configuration with no fields or groups.
			root = new JSONObject(source == null || source.trim().isEmpty()
					? "{\"version\":1,\"fields\":{},\"groups\":{}}" : source);
		} catch (RuntimeException error) {
			// Any parser failure is rethrown as the schema exception with the cause attached, so
			// callers handle only one exception type.
			throw invalid("La personalización no es JSON válido.", error);
		}
		rejectUnknown(root, ROOT_KEYS, "configuración");
		// The version must be a JSON number equal to 1. BigDecimal.compareTo ignores scale, so 1.0
		// passes, while the string "1" or the number 2 fail.
		if (!root.has("version") || !(root.get("version") instanceof Number)
				|| new BigDecimal(root.get("version").toString()).compareTo(BigDecimal.ONE) != 0)
			throw invalid("La versión de personalización debe ser 1.");

		// Missing fields or groups default to empty objects. A present value that is not an object
		// fails inside object().
		JSONObject fieldObject = object(root, "fields", true);
		JSONObject groupObject = object(root, "groups", true);
		// An optional tab-wide font size from 12 to 24. If absent it stays null and canonical
		// leaves it out.
		Integer fontSize = integer(root, "fontSize", 12, 24);

		Map<Integer, Field> parsedFields = new LinkedHashMap<>();
		if (fieldObject != null)
			for (String key : fieldObject.keySet()) {
				// Field keys must be positive decimal ids, for example "105". Keys such as "0",
				// "007" or "abc" are rejected before the value is examined.
				int fieldId = positiveId(key, "AD_Field_ID");
				Object raw = fieldObject.get(key);
				if (!(raw instanceof JSONObject))
					throw invalid("El campo " + key + " debe ser un objeto.");
				parsedFields.put(fieldId, parseField((JSONObject) raw, key));
			}

		Map<String, Group> parsedGroups = new LinkedHashMap<>();
		if (groupObject != null)
			for (String key : groupObject.keySet()) {
				validateKey(key, "grupo");
				Object raw = groupObject.get(key);
				if (!(raw instanceof JSONObject))
					throw invalid("El grupo " + key + " debe ser un objeto.");
				parsedGroups.put(key, parseGroup((JSONObject) raw, key));
			}
		// Stores the re-serialized form, not the source, so properties that are absent stay absent
		// in json.
		JSONObject canonical = canonical(fontSize, parsedFields, parsedGroups);
		return new TabCustomizationConfig(canonical.toString(), fontSize, parsedFields, parsedGroups);
	}

	/** Merges a partial patch into a base configuration and returns a complete schema. */
	public static TabCustomizationConfig merge(TabCustomizationConfig base, TabCustomizationConfig delta) {
		if (base == null)
			base = empty();
		if (delta == null)
			return base;
		// Starts from a copy of the base, so base is never modified. Ids found only in the delta
		// are added after the base entries in the LinkedHashMap.
		Map<Integer, Field> mergedFields = new LinkedHashMap<>(base.fields);
		for (Map.Entry<Integer, Field> entry : delta.fields.entrySet()) {
			Field current = mergedFields.get(entry.getKey());
			// Field.merge returns the delta unchanged when the base has no entry for this id.
			mergedFields.put(entry.getKey(), Field.merge(current, entry.getValue()));
		}
		Map<String, Group> mergedGroups = new LinkedHashMap<>(base.groups);
		for (Map.Entry<String, Group> entry : delta.groups.entrySet()) {
			Group current = mergedGroups.get(entry.getKey());
			mergedGroups.put(entry.getKey(), Group.merge(current, entry.getValue()));
		}
		// The delta's tab font size wins only when it sets one. A patch cannot clear a font size
		// the base already has.
		Integer font = delta.defaultFontSize != null ? delta.defaultFontSize : base.defaultFontSize;
		// Runs parse again on the merged form so the result is validated and normalized exactly
		// like a stored configuration.
		return parse(canonical(font, mergedFields, mergedGroups).toString());
	}

	public String json() { return json; }
	/**
	 * A new JSONObject is built on each call, so callers can change the copy without touching the
	 * stored string.
	 */
	public JSONObject copy() { return new JSONObject(json); }
	public Integer defaultFontSize() { return defaultFontSize; }
	public Map<Integer, Field> fields() { return fields; }
	public Map<String, Group> groups() { return groups; }

	/** Canonical field and group entries, without the default font size. */
	String fieldConfigJson() {
		// Passing null for the font leaves the root fontSize out, so only the version, fields and
		// groups appear.
		return canonical(null, fields, groups).toString();
	}

	private static Field parseField(JSONObject object, String key) {
		rejectUnknown(object, FIELD_KEYS, "campo " + key);
		Boolean visible = bool(object, "visible");
		Integer seqNo = integer(object, "seqNo", 0, Integer.MAX_VALUE);
		Integer fontSize = integer(object, "fontSize", 12, 24);
		Map<String, String> labels = labels(object, "labels");
		Boolean mandatory = bool(object, "mandatory");
		// Only true or absence is accepted. An explicit false fails, so these flags can only add a
		// constraint.
		if (mandatory != null && !Boolean.TRUE.equals(mandatory))
			throw invalid("mandatory solo admite true o ausencia.");
		Boolean readOnly = bool(object, "readOnly");
		if (readOnly != null && !Boolean.TRUE.equals(readOnly))
			throw invalid("readOnly solo admite true o ausencia.");
		String group = string(object, "group", 80);
		JSONObject mobileObject = object(object, "mobile", false);
		// The mobile block is optional. If it is absent the field keeps a null Mobile, and
		// Mobile.merge handles that.
		Mobile mobile = mobileObject == null ? null : parseMobile(mobileObject, key);
		return new Field(visible, seqNo, fontSize, labels, mandatory, readOnly, group, mobile);
	}

	private static Mobile parseMobile(JSONObject object, String key) {
		rejectUnknown(object, MOBILE_KEYS, "mobile del campo " + key);
		return new Mobile(bool(object, "visible"), integer(object, "seqNo", 0, Integer.MAX_VALUE),
				bool(object, "card"), bool(object, "cardTitle"), integer(object, "cardSeqNo", 0, Integer.MAX_VALUE),
				cameraMode(string(object, "cameraMode", 20)));
	}

	private static CameraMode cameraMode(String name) {
		if (name == null)
			return null;
		try {
			// valueOf matches exactly and is case-sensitive, so "ocr" is rejected while "OCR" is
			// accepted.
			return CameraMode.valueOf(name);
		} catch (IllegalArgumentException e) {
			throw invalid("cameraMode solo admite OFF, ATTACHMENT u OCR.");
		}
	}

	private static Group parseGroup(JSONObject object, String key) {
		rejectUnknown(object, GROUP_KEYS, "grupo " + key);
		Map<String, String> labels = labels(object, "labels");
		Boolean collapsed = bool(object, "collapsed");
		JSONObject mobile = object(object, "mobile", false);
		// Stays null when there is no mobile block or no collapsed key inside it. The nested
		// object is flattened into this single Boolean.
		Boolean mobileCollapsed = null;
		if (mobile != null) {
			rejectUnknown(mobile, GROUP_MOBILE_KEYS, "mobile del grupo " + key);
			mobileCollapsed = bool(mobile, "collapsed");
		}
		return new Group(labels, collapsed, mobileCollapsed);
	}

	/**
	 * Writes only the properties each Field and Group actually sets, so a parse of this output
	 * rebuilds equal values.
	 */
	private static JSONObject canonical(Integer font, Map<Integer, Field> fields, Map<String, Group> groups) {
		JSONObject root = new JSONObject();
		root.put("version", 1);
		JSONObject fieldObject = new JSONObject();
		for (Map.Entry<Integer, Field> entry : fields.entrySet())
			fieldObject.put(String.valueOf(entry.getKey()), entry.getValue().json());
		root.put("fields", fieldObject);
		JSONObject groupObject = new JSONObject();
		for (Map.Entry<String, Group> entry : groups.entrySet())
			groupObject.put(entry.getKey(), entry.getValue().json());
		root.put("groups", groupObject);
		if (font != null)
			root.put("fontSize", font);
		return root;
	}

	/**
	 * Checks keys only. Value types are checked by the helpers each parser calls afterwards.
	 */
	private static void rejectUnknown(JSONObject object, Set<String> allowed, String location) {
		for (String key : object.keySet())
			if (!allowed.contains(key))
				throw invalid("Propiedad desconocida en " + location + ": " + key + ".");
	}

	/**
	 * When defaultEmpty is false, a missing key returns null so the caller can tell "absent" from
	 * "empty object".
	 */
	private static JSONObject object(JSONObject owner, String key, boolean defaultEmpty) {
		if (!owner.has(key))
			return defaultEmpty ? new JSONObject() : null;
		Object value = owner.get(key);
		if (!(value instanceof JSONObject))
			throw invalid(key + " debe ser un objeto.");
		return (JSONObject) value;
	}

	private static Boolean bool(JSONObject owner, String key) {
		if (!owner.has(key))
			return null;
		Object value = owner.get(key);
		if (!(value instanceof Boolean))
			throw invalid(key + " debe ser booleano.");
		return (Boolean) value;
	}

	/**
	 * Returns null for a missing key. Otherwise the value must be an integral number inside the
	 * inclusive range, for example fontSize 18 passes and 25 fails.
	 */
	private static Integer integer(JSONObject owner, String key, int minimum, int maximum) {
		if (!owner.has(key))
			return null;
		Object value = owner.get(key);
		if (!(value instanceof Number))
			throw invalid(key + " debe ser entero.");
		BigDecimal decimal;
		try {
			// Goes through the number's text so that both integer and floating JSON numbers are
			// handled. Text BigDecimal cannot read, such as NaN, is reported as not an integer.
			decimal = new BigDecimal(value.toString());
		} catch (NumberFormatException error) {
			throw invalid(key + " debe ser entero.", error);
		}
		int number;
		try {
			// intValueExact accepts 12.0 as 12. It rejects 12.5 and values outside the int range,
			// so overflowing input fails instead of wrapping.
			number = decimal.intValueExact();
		} catch (ArithmeticException error) {
			throw invalid(key + " debe ser entero.", error);
		}
		if (number < minimum || number > maximum)
			throw invalid(key + " está fuera del rango permitido.");
		return number;
	}

	private static String string(JSONObject owner, String key, int maximum) {
		if (!owner.has(key))
			return null;
		Object value = owner.get(key);
		if (!(value instanceof String))
			throw invalid(key + " debe ser texto.");
		String text = (String) value;
		// Text must be non-empty, have no leading or trailing whitespace, fit within the length
		// limit and contain no control characters. For example " A" and an 81-character group name
		// both fail.
		if (text.isEmpty() || !text.equals(text.trim()) || text.length() > maximum || hasControl(text))
			throw invalid(key + " contiene texto inválido.");
		return text;
	}

	private static Map<String, String> labels(JSONObject owner, String key) {
		JSONObject object = object(owner, key, false);
		if (object == null)
			return Collections.emptyMap();
		Map<String, String> result = new LinkedHashMap<>();
		for (String locale : object.keySet()) {
			// Locale keys are a 2–8 letter code followed by optional _ or - parts of 2–8
			// characters, at most 40 in total. For example "es", "en_US" and "pt-BR" pass, while
			// "e" fails.
			if (!locale.matches("[A-Za-z]{2,8}([_-][A-Za-z0-9]{2,8})*") || locale.length() > 40)
				throw invalid("Idioma inválido en " + key + ": " + locale + ".");
			Object raw = object.get(locale);
			// Label text must be a non-empty string of at most 2000 characters with no control
			// characters. Surrounding spaces are allowed here, unlike in string().
			if (!(raw instanceof String) || ((String) raw).isEmpty() || ((String) raw).length() > 2000
					|| hasControl((String) raw))
				throw invalid("Etiqueta inválida para " + locale + ".");
			result.put(locale, (String) raw);
		}
		return Collections.unmodifiableMap(result);
	}

	private static int positiveId(String value, String name) {
		try {
			// The pattern allows up to ten digits, so values above the int limit such as
			// 9999999999 fail in Integer.parseInt. That failure is reported through the same catch
			// as a bad pattern.
			if (!value.matches("[1-9][0-9]{0,9}")) throw new NumberFormatException(value);
			int id = Integer.parseInt(value);
			if (id <= 0) throw new NumberFormatException(value);
			return id;
		} catch (NumberFormatException error) {
			throw invalid(name + " inválido: " + value + ".", error);
		}
	}

	private static void validateKey(String value, String name) {
		// Group ids only need to be non-empty, trimmed, at most 80 characters and free of control
		// characters. Unlike field ids, they need not be numeric.
		if (value == null || value.isEmpty() || value.length() > 80 || !value.equals(value.trim())
				|| hasControl(value))
			throw invalid("Identificador de " + name + " inválido.");
	}

	private static boolean hasControl(String value) {
		for (int i = 0; i < value.length(); i++)
			if (Character.isISOControl(value.charAt(i)))
				return true;
		return false;
	}

	/**
	 * Builds an insertion-ordered, read-only set for the allowed-key constants.
	 */
	private static Set<String> keys(String... values) {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		Collections.addAll(result, values);
		return Collections.unmodifiableSet(result);
	}

	private static AdempiereException invalid(String message) {
		return new AdempiereException(message);
	}

	private static AdempiereException invalid(String message, Throwable cause) {
		return new AdempiereException(message, cause);
	}

	/** Field-specific settings; a null value means the property is not set. */
	public static final class Field {
		private final Boolean visible;
		private final Integer seqNo;
		private final Integer fontSize;
		private final Map<String, String> labels;
		private final Boolean mandatory;
		private final Boolean readOnly;
		private final String group;
		private final Mobile mobile;

		private Field(Boolean visible, Integer seqNo, Integer fontSize, Map<String, String> labels,
				Boolean mandatory, Boolean readOnly, String group, Mobile mobile) {
			this.visible = visible;
			this.seqNo = seqNo;
			this.fontSize = fontSize;
			this.labels = labels;
			this.mandatory = mandatory;
			this.readOnly = readOnly;
			this.group = group;
			this.mobile = mobile;
		}

		private static Field merge(Field base, Field delta) {
			if (base == null)
				return delta;
			Map<String, String> labels = new LinkedHashMap<>(base.labels);
			labels.putAll(delta.labels);
			// mandatory and readOnly are combined with OR. Once either side is true the result
			// stays true, so a patch can never clear these flags.
			Boolean required = Boolean.TRUE.equals(base.mandatory) || Boolean.TRUE.equals(delta.mandatory) ? Boolean.TRUE : null;
			Boolean readonly = Boolean.TRUE.equals(base.readOnly) || Boolean.TRUE.equals(delta.readOnly) ? Boolean.TRUE : null;
			// Every other property takes the delta's value when it is set and falls back to the
			// base. Labels are merged per locale, so a patch adds or replaces locales but cannot
			// remove one.
			return new Field(delta.visible != null ? delta.visible : base.visible,
					delta.seqNo != null ? delta.seqNo : base.seqNo,
					delta.fontSize != null ? delta.fontSize : base.fontSize,
					Collections.unmodifiableMap(labels), required, readonly,
					delta.group != null ? delta.group : base.group,
					Mobile.merge(base.mobile, delta.mobile));
		}

		private JSONObject json() {
			JSONObject value = new JSONObject();
			if (visible != null) value.put("visible", visible);
			if (seqNo != null) value.put("seqNo", seqNo);
			if (fontSize != null) value.put("fontSize", fontSize);
			putLabels(value, labels);
			if (mandatory != null) value.put("mandatory", mandatory);
			if (readOnly != null) value.put("readOnly", readOnly);
			if (group != null) value.put("group", group);
			if (mobile != null) value.put("mobile", mobile.json());
			return value;
		}

		public Boolean visible() { return visible; }
		public Integer seqNo() { return seqNo; }
		public Integer fontSize() { return fontSize; }
		public Map<String, String> labels() { return labels; }
		public Boolean mandatory() { return mandatory; }
		public Boolean readOnly() { return readOnly; }
		public String group() { return group; }
		public Mobile mobile() { return mobile; }
	}

	/** What the mobile camera does on a field: nothing, attach a photo, or read text from it. */
	public enum CameraMode {
		OFF, ATTACHMENT, OCR
	}

	/** Mobile-specific field overrides; a null value means the property is not set. */
	public static final class Mobile {
		private final Boolean visible;
		private final Integer seqNo;
		private final Boolean card;
		private final Boolean cardTitle;
		private final Integer cardSeqNo;
		private final CameraMode cameraMode;

		private Mobile(Boolean visible, Integer seqNo, Boolean card, Boolean cardTitle, Integer cardSeqNo,
				CameraMode cameraMode) {
			this.visible = visible;
			this.seqNo = seqNo;
			this.card = card;
			this.cardTitle = cardTitle;
			this.cardSeqNo = cardSeqNo;
			this.cameraMode = cameraMode;
		}

		/**
		 * Either side may be null. If the delta has no mobile block, the base's block is kept
		 * unchanged.
		 */
		private static Mobile merge(Mobile base, Mobile delta) {
			if (delta == null)
				return base;
			if (base == null)
				return delta;
			return new Mobile(delta.visible != null ? delta.visible : base.visible,
					delta.seqNo != null ? delta.seqNo : base.seqNo,
					delta.card != null ? delta.card : base.card,
					delta.cardTitle != null ? delta.cardTitle : base.cardTitle,
					delta.cardSeqNo != null ? delta.cardSeqNo : base.cardSeqNo,
					delta.cameraMode != null ? delta.cameraMode : base.cameraMode);
		}

		private JSONObject json() {
			JSONObject value = new JSONObject();
			if (visible != null) value.put("visible", visible);
			if (seqNo != null) value.put("seqNo", seqNo);
			if (card != null) value.put("card", card);
			if (cardTitle != null) value.put("cardTitle", cardTitle);
			if (cardSeqNo != null) value.put("cardSeqNo", cardSeqNo);
			// An unset mode is left out instead of being written as OFF, so parsing the output
			// still reads it as unset, even though the getter reports OFF.
			if (cameraMode != null) value.put("cameraMode", cameraMode.name());
			return value;
		}

		public Boolean visible() { return visible; }
		public Integer seqNo() { return seqNo; }
		public Boolean card() { return card; }
		public Boolean cardTitle() { return cardTitle; }
		public Integer cardSeqNo() { return cardSeqNo; }
		/** An unset camera mode is OFF. */
		public CameraMode cameraMode() { return cameraMode == null ? CameraMode.OFF : cameraMode; }
	}

	/**
	 * Group-specific settings; a null value means the property is not set, and mobileCollapsed
	 * holds the nested mobile.collapsed value.
	 */
	public static final class Group {
		private final Map<String, String> labels;
		private final Boolean collapsed;
		private final Boolean mobileCollapsed;

		private Group(Map<String, String> labels, Boolean collapsed, Boolean mobileCollapsed) {
			this.labels = labels;
			this.collapsed = collapsed;
			this.mobileCollapsed = mobileCollapsed;
		}

		/**
		 * Labels are merged per locale, and each flag takes the delta's value only when the delta
		 * sets it.
		 */
		private static Group merge(Group base, Group delta) {
			if (base == null)
				return delta;
			Map<String, String> labels = new LinkedHashMap<>(base.labels);
			labels.putAll(delta.labels);
			return new Group(Collections.unmodifiableMap(labels), delta.collapsed != null ? delta.collapsed : base.collapsed,
					delta.mobileCollapsed != null ? delta.mobileCollapsed : base.mobileCollapsed);
		}

		private JSONObject json() {
			JSONObject value = new JSONObject();
			putLabels(value, labels);
			if (collapsed != null) value.put("collapsed", collapsed);
			// Rebuilds the nested mobile object that parseGroup flattened, so output and input
			// have the same shape.
			if (mobileCollapsed != null) value.put("mobile", new JSONObject().put("collapsed", mobileCollapsed));
			return value;
		}

		public Map<String, String> labels() { return labels; }
		public Boolean collapsed() { return collapsed; }
		public Boolean mobileCollapsed() { return mobileCollapsed; }
	}

	/**
	 * An empty label map writes no labels key at all, matching the absent key that labels() reads
	 * as an empty map.
	 */
	private static void putLabels(JSONObject owner, Map<String, String> labels) {
		if (labels.isEmpty()) return;
		JSONObject value = new JSONObject();
		for (Map.Entry<String, String> entry : labels.entrySet())
			value.put(entry.getKey(), entry.getValue());
		owner.put("labels", value);
	}
}
