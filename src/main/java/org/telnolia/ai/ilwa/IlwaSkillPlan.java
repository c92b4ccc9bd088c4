/*
 * Checks a JSON plan proposed by the model and builds the JSON schemas that limit what the model
 * may propose. parse strips an optional json code fence and accepts one or two steps. It validates
 * each Step field by field and, when requestedTargets is given, checks rename steps against it
 * through requireTargets. Other malformed input ends in one invalid-plan IllegalArgumentException.
 * requireTools separately checks that each step's operation maps to an allowed tool. schema()
 * produces the skill and step contract; requireTargetSchema then adds a fixed requestedTargets
 * array to such a schema and prunes the variants from renameSchema to those touching exactly the
 * requested entities.
 */
package org.telnolia.ai.ilwa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates a skill plan proposed by the model. A skill may select and prepare a rename; it never
 * calls a confirmation or persistence operation.
 */
public final class IlwaSkillPlan {
  /**
   * Step operations the model may name. Declaration order matters: schema() builds one argument
   * schema per constant in ordinal order and later looks each up by ordinal().
   */
  public enum Operation {
    USER_SEARCH(IlwaSkills.Tool.USER_SEARCH),
    USER_SELECT(IlwaSkills.Tool.USER_SEARCH),
    REVIEW_NAMES(IlwaSkills.Tool.USER_RENAME),
    ASK(null),
    ANSWER(null);

    /**
     * Tool that requireTools demands for this operation. USER_SEARCH and USER_SELECT both need the
     * search tool, while ASK and ANSWER have null, so they pass with any tool set.
     */
    public final IlwaSkills.Tool capability;

    Operation(IlwaSkills.Tool capability) {
      this.capability = capability;
    }
  }

  /**
   * One validated step. Only the fields belonging to its operation are filled and the rest stay
   * null; number stays 0 unless the operation is USER_SELECT.
   */
  public static final class Step {
    public final Operation operation;
    public final String query;
    public final String userName;
    public final String partnerName;
    public final String partnerSurname;
    public final String userSurnameFrom;
    public final String userSurname;
    public final String partnerSurnameFrom;
    public final String question;
    public final String matchMode;
    public final int number;

    private Step(JSONObject value) {
      // Rejects extra keys beside tool and arguments. Missing ones fail below, because getString
      // and getJSONObject throw, and end as the invalid-plan error.
      keys(value, Set.of("tool", "arguments"));
      try {
        // An unknown or non-string tool name is folded into the generic invalid-plan error instead
        // of the enum's own message.
        operation = Operation.valueOf(value.getString("tool"));
      } catch (Exception e) {
        throw invalidPlan();
      }
      JSONObject args = value.getJSONObject("arguments");
      // Values are read and type-checked before the key whitelist in the switch, so a known key
      // with the wrong type fails in text() first.
      query = operation == Operation.USER_SEARCH ? text(args, "query", 200, true) : null;
      // An absent matchMode defaults to CONTAINS. A present one must be a non-blank string, and
      // the switch then limits it to CONTAINS or STARTS_WITH.
      matchMode =
          operation == Operation.USER_SEARCH
              ? args.has("matchMode") ? text(args, "matchMode", 20, true) : "CONTAINS"
              : null;
      // All six rename fields are optional to text(): a missing key and an explicit JSON null both
      // yield null, which the REVIEW_NAMES rules below read as no change for that field.
      userName = operation == Operation.REVIEW_NAMES ? text(args, "userName", 255, false) : null;
      partnerName =
          operation == Operation.REVIEW_NAMES ? text(args, "partnerName", 255, false) : null;
      partnerSurname =
          operation == Operation.REVIEW_NAMES ? text(args, "partnerSurname", 120, false) : null;
      userSurnameFrom =
          operation == Operation.REVIEW_NAMES ? text(args, "userSurnameFrom", 120, false) : null;
      userSurname =
          operation == Operation.REVIEW_NAMES ? text(args, "userSurname", 120, false) : null;
      partnerSurnameFrom =
          operation == Operation.REVIEW_NAMES ? text(args, "partnerSurnameFrom", 120, false) : null;
      // ASK and ANSWER both carry their text in question, which is required and capped at 500
      // characters.
      question =
          operation == Operation.ASK || operation == Operation.ANSWER
              ? text(args, "question", 500, true)
              : null;
      // integer() accepts only whole numbers from 1 to 20, the same bounds schema() advertises for
      // USER_SELECT.
      number = operation == Operation.USER_SELECT ? integer(args, "number") : 0;
      switch (operation) {
        case USER_SEARCH -> {
          keys(args, Set.of("query", "matchMode"));
          if (!Set.of("CONTAINS", "STARTS_WITH").contains(matchMode)) {
            throw invalidPlan();
          }
        }
        case USER_SELECT -> keys(args, Set.of("number"));
        case REVIEW_NAMES -> {
          // Beyond the key whitelist, userName and partnerName must be present even if null.
          // userSurname and userSurnameFrom must come together, and partnerSurnameFrom needs
          // partnerSurname, while partnerSurname may stand alone. For example {userName: null,
          // partnerName: null, partnerSurname: "Ruiz"} passes, but adding userSurname: "Gil"
          // without userSurnameFrom fails.
          keys(
              args,
              Set.of(
                  "userName",
                  "partnerName",
                  "partnerSurname",
                  "userSurnameFrom",
                  "userSurname",
                  "partnerSurnameFrom"));
          // At least one change; full name and surname are exclusive per entity.
          if (!args.has("userName")
              || !args.has("partnerName")
              || userName == null
                  && partnerName == null
                  && partnerSurname == null
                  && userSurname == null
              || partnerName != null && partnerSurname != null
              || userName != null && userSurname != null
              || (userSurname == null) != (userSurnameFrom == null)
              || partnerSurnameFrom != null && partnerSurname == null) {
            throw invalidPlan();
          }
          // A value that, after IlwaConversationIntent.normalize, holds o or u as a separate word
          // gets its own message asking for a single name. parse rethrows that message unchanged.
          if (alternatives(userName)
              || alternatives(partnerName)
              || alternatives(partnerSurname)
              || alternatives(userSurnameFrom)
              || alternatives(userSurname)
              || alternatives(partnerSurnameFrom)) {
            throw new IllegalArgumentException(
                "Indica un único nombre o apellido antes de preparar el cambio.");
          }
        }
        case ASK -> keys(args, Set.of("question"));
        case ANSWER -> keys(args, Set.of("question"));
      }
    }
  }

  /**
   * Skill name as given in the plan; parse checks only its pattern, not whether it was among the
   * keys offered in schema().
   */
  public final String skillKey;
  public final List<Step> steps;
  /**
   * Empty when the plan omitted requestedTargets, otherwise USER and/or PARTNER; Set.copyOf makes
   * it unmodifiable.
   */
  public final Set<String> requestedTargets;

  /**
   * steps is wrapped read-only, so a parsed plan cannot gain or lose steps afterwards.
   */
  private IlwaSkillPlan(String skillKey, List<Step> steps, Set<String> requestedTargets) {
    this.skillKey = skillKey;
    this.steps = Collections.unmodifiableList(steps);
    this.requestedTargets = requestedTargets;
  }

  /**
   * Turns the model's raw reply into a plan or throws IllegalArgumentException; other exceptions
   * raised while parsing are mapped to the invalid-plan error.
   */
  public static IlwaSkillPlan parse(String response) {
    // The 8000-character cap is checked on the untrimmed reply, so surrounding whitespace counts
    // toward it.
    if (response == null || response.length() > 8_000) throw invalidPlan();
    String raw = response.trim();
    // Unwraps a fence opened by three backticks, json and a newline. Those 8 leading characters
    // and the 3 closing backticks are cut, then the rest is trimmed again. A fence without the
    // json tag is left intact and then fails as JSON.
    if (raw.startsWith("```json\n") && raw.endsWith("```")) {
      raw = raw.substring(8, raw.length() - 3).trim();
    }
    try {
      JSONObject value = new JSONObject(raw);
      // requestedTargets is optional here, while skill and steps are required because text() and
      // getJSONArray fail when they are absent.
      keys(value, Set.of("skill", "steps", "requestedTargets"));
      String skill = text(value, "skill", 80, true);
      // Keys must start with an uppercase letter and then use only uppercase letters, digits,
      // underscore, dot, colon or hyphen.
      if (!skill.matches("[A-Z][A-Z0-9_.:-]*")) throw invalidPlan();
      JSONArray values = value.getJSONArray("steps");
      if (values.length() < 1 || values.length() > 2) throw invalidPlan();
      List<Step> parsed = new ArrayList<>();
      for (int i = 0; i < values.length(); i++) {
        parsed.add(new Step(values.getJSONObject(i)));
      }
      // The only two-step shape is a search or selection followed by REVIEW_NAMES; two searches,
      // or a rename first, are rejected.
      if (parsed.size() > 1
          && (parsed.get(1).operation != Operation.REVIEW_NAMES
              || (parsed.get(0).operation != Operation.USER_SEARCH
                  && parsed.get(0).operation != Operation.USER_SELECT))) {
        throw invalidPlan();
      }
      Set<String> requested = new LinkedHashSet<>();
      // Targets must be one or two distinct strings from USER and PARTNER. A repeat fails because
      // LinkedHashSet.add returns false, so [USER, USER] is rejected, and a non-string entry makes
      // getString throw.
      if (value.has("requestedTargets")) {
        JSONArray targets = value.getJSONArray("requestedTargets");
        if (targets.length() < 1 || targets.length() > 2) throw invalidPlan();
        for (int i = 0; i < targets.length(); i++) {
          String target = targets.getString(i);
          if (!Set.of("USER", "PARTNER").contains(target) || !requested.add(target))
            throw invalidPlan();
        }
      }
      // The plan is built before requireTargets because that check reads the parsed steps.
      IlwaSkillPlan plan = new IlwaSkillPlan(skill, parsed, Set.copyOf(requested));
      // With requestedTargets present, every rename step must touch exactly those entities; an
      // absent list skips the check.
      if (!requested.isEmpty()) plan.requireTargets(requested);
      return plan;
    } catch (IllegalArgumentException e) {
      // Keeps specific messages such as the single-name and target-mismatch errors; invalidPlan's
      // own exception also passes through here unchanged.
      throw e;
    } catch (Exception e) {
      // JSON syntax errors, missing keys, wrong types and any other failure all become the generic
      // invalid-plan error.
      throw invalidPlan();
    }
  }

  /**
   * Throws SecurityException when a step's operation needs a tool outside allowed, while steps
   * with a null capability always pass. parse does not call this, so it is a separate check.
   */
  public void requireTools(Set<IlwaSkills.Tool> allowed) {
    for (Step step : steps) {
      if (step.operation.capability != null && !allowed.contains(step.operation.capability))
        throw new SecurityException("La habilidad no permite esa herramienta.");
    }
  }

  /**
   * Applies only to REVIEW_NAMES steps, so a plan made only of a search, selection, question or
   * answer always passes.
   */
  public void requireTargets(Set<String> expected) {
    for (Step step : steps) {
      if (step.operation != Operation.REVIEW_NAMES) continue;
      // The From fields are not counted, since Step already ties each of them to its surname
      // field.
      boolean user = step.userName != null || step.userSurname != null;
      boolean partner = step.partnerName != null || step.partnerSurname != null;
      // Requires an exact match, not a subset. With expected {USER}, a step that also sets
      // partnerSurname throws; with {USER, PARTNER}, a step changing only userName throws too.
      if (user != expected.contains("USER") || partner != expected.contains("PARTNER")) {
        throw new IllegalArgumentException(
            "La propuesta debe conservar todas las entidades pedidas, sin agregar ni omitir cambios.");
      }
    }
  }

  /**
   * Mutates schema in place. It must already have a properties object and a required array, as
   * schema() produces, or the JSON getters throw.
   */
  public static void requireTargetSchema(JSONObject schema, Set<String> requested) {
    if (requested.isEmpty() || !Set.of("USER", "PARTNER").containsAll(requested))
      throw new IllegalArgumentException(
          "Primero identifica las entidades que la persona pidió modificar.");
    // The array schema pins both size and content: minItems and maxItems equal the number of
    // targets. The top-level enum allows one array listing them in USER, PARTNER order, whatever
    // the iteration order of requested, so for {PARTNER, USER} the only accepted value is [USER,
    // PARTNER].
    JSONObject targets =
        new JSONObject()
            .put("type", "array")
            .put("minItems", requested.size())
            .put("maxItems", requested.size())
            .put("uniqueItems", true)
            .put("items", new JSONObject().put("type", "string").put("enum", new JSONArray(requested)))
            .put(
                "enum",
                new JSONArray()
                    .put(
                        new JSONArray(
                            List.of("USER", "PARTNER").stream()
                                .filter(requested::contains)
                                .collect(Collectors.toList()))))
            .put(
                "description",
                "Entidades que la persona pidió MODIFICAR en la solicitud pendiente completa: USER y/o su PARTNER asociado. Buscar no es modificar. Captura TODAS antes de planificar herramientas; la selección no modifica este objetivo.");
    // Adding the property and listing it as required makes the targets a mandatory part of any
    // plan that follows this schema.
    schema.getJSONObject("properties").put("requestedTargets", targets);
    schema.getJSONArray("required").put("requestedTargets");
    constrainTargets(schema, requested);
  }

  /**
   * Walks the schema recursively through arrays and objects until it finds a step schema whose
   * tool enum starts with REVIEW_NAMES. It then filters that step's arguments.anyOf in place and
   * does not descend further there.
   */
  private static void constrainTargets(Object value, Set<String> requested) {
    if (value instanceof JSONArray values) {
      for (int i = 0; i < values.length(); i++) constrainTargets(values.get(i), requested);
      return;
    }
    if (!(value instanceof JSONObject object)) return;
    JSONObject properties = object.optJSONObject("properties");
    // Every step schema built by schema() has a tool property with a one-item enum, so this
    // recognises the rename step by that name.
    if (properties != null
        && properties.has("tool")
        && properties
            .getJSONObject("tool")
            .getJSONArray("enum")
            .optString(0)
            .equals(Operation.REVIEW_NAMES.name())) {
      // Expects the anyOf list built by renameSchema, where each rename field is typed either
      // exactly string or null.
      JSONArray variants = properties.getJSONObject("arguments").getJSONArray("anyOf");
      JSONArray allowed = new JSONArray();
      for (int i = 0; i < variants.length(); i++) {
        JSONObject variant = variants.getJSONObject(i);
        JSONObject fields = variant.getJSONObject("properties");
        // A variant touches an entity when its full-name or surname field is typed string. The
        // From fields need no check, because renameSchema activates them only together with their
        // surname.
        boolean user =
            "string".equals(fields.getJSONObject("userName").optString("type"))
                || "string".equals(fields.getJSONObject("userSurname").optString("type"));
        boolean partner =
            "string".equals(fields.getJSONObject("partnerName").optString("type"))
                || "string".equals(fields.getJSONObject("partnerSurname").optString("type"));
        // Keeps only variants whose touched entities equal the requested set. For requested
        // {PARTNER}, only the two variants that leave the user untouched and change the partner's
        // full name, or surname with origin, remain.
        if (user == requested.contains("USER") && partner == requested.contains("PARTNER"))
          allowed.put(variant);
      }
      // Replaces the list as a whole; if no variant matches, anyOf ends up empty.
      properties.getJSONObject("arguments").put("anyOf", allowed);
      return;
    }
    // Not a rename step: descend into every value, including nested properties, items and oneOf
    // lists.
    for (String key : object.keySet()) constrainTargets(object.get(key), requested);
  }

  /**
   * Overload chain in which each shorter form fills defaults and delegates to the eight-argument
   * form. The defaults are all operations, no required prefix, partnerOnly false, selected true,
   * and no pinned query or names.
   */
  public static JSONObject schema(Collection<String> skillKeys) {
    return schema(skillKeys, EnumSet.allOf(Operation.class));
  }

  public static JSONObject schema(
      Collection<String> skillKeys, Set<Operation> allowedOperations) {
    return schema(skillKeys, allowedOperations, null);
  }

  public static JSONObject schema(
      Collection<String> skillKeys, Set<Operation> allowedOperations, String requiredPrefix) {
    return schema(skillKeys, allowedOperations, requiredPrefix, false);
  }

  public static JSONObject schema(
      Collection<String> skillKeys,
      Set<Operation> allowedOperations,
      String requiredPrefix,
      boolean partnerOnly) {
    return schema(
        skillKeys, allowedOperations, requiredPrefix, partnerOnly, true);
  }

  public static JSONObject schema(
      Collection<String> skillKeys,
      Set<Operation> allowedOperations,
      String requiredPrefix,
      boolean partnerOnly,
      boolean selected) {
    return schema(
        skillKeys,
        allowedOperations,
        requiredPrefix,
        partnerOnly,
        selected,
        null,
        null,
        null);
  }

  /**
   * requiredPrefix switches the search to STARTS_WITH on that exact text, and requiredSearchQuery
   * pins a CONTAINS query. partnerOnly forces the user rename fields to null, and selected decides
   * whether REVIEW_NAMES may be a step on its own. requiredUserName or requiredPartnerName fixes
   * the new full name offered for that entity.
   */
  public static JSONObject schema(
      Collection<String> skillKeys,
      Set<Operation> allowedOperations,
      String requiredPrefix,
      boolean partnerOnly,
      boolean selected,
      String requiredSearchQuery,
      String requiredUserName,
      String requiredPartnerName) {
    if (skillKeys == null || skillKeys.isEmpty())
      throw new IllegalArgumentException("Faltan habilidades autorizadas para planificar.");
    JSONArray operations = new JSONArray();
    // Builds a schema for every operation, allowed or not, so that operations.get(ordinal()) finds
    // each one below. The allowed set is applied only when the step lists are assembled.
    for (Operation operation : Operation.values()) {
      JSONObject properties = new JSONObject();
      JSONArray required = new JSONArray();
      switch (operation) {
        case USER_SEARCH -> {
          JSONObject querySchema =
              stringSchema(200, false)
                  .put(
                      "description",
                      "Sólo el nombre, apellido o acceso literal buscado. No incluyas etiquetas como apellido, nombre o usuario, ni el nombre nuevo solicitado.");
          // With a prefix, query and matchMode each collapse to one value: the prefix and
          // STARTS_WITH.
          if (requiredPrefix != null) querySchema.put("enum", new JSONArray().put(requiredPrefix));
          properties
              .put("query", querySchema)
              .put(
                  "matchMode",
                  new JSONObject()
                      .put("type", "string")
                      .put(
                          "enum",
                          new JSONArray()
                              .put(requiredPrefix == null ? "CONTAINS" : "STARTS_WITH")));
          // requiredSearchQuery applies only without a prefix, since the prefix enum above already
          // fixes the query.
          if (requiredPrefix == null && requiredSearchQuery != null)
            querySchema.put("enum", new JSONArray().put(requiredSearchQuery));
          required.put("query").put("matchMode");
        }
        case USER_SELECT -> {
          // Same 1 to 20 range that integer() checks when parsing.
          properties.put(
              "number", new JSONObject().put("type", "integer").put("minimum", 1).put("maximum", 20));
          required.put("number");
        }
        case REVIEW_NAMES -> {
          // All six fields are required keys whose values may be null, which matches Step's demand
          // that userName and partnerName be present.
          properties
              .put(
                  "userName",
                  partnerOnly
                      ? new JSONObject().put("type", "null")
                      : stringSchema(255, true)
                          .put(
                              "description",
                              "Nombre completo NUEVO solicitado para el usuario; nunca su nombre actual. null si no se pidió cambiarlo."))
              .put(
                  "partnerName",
                  stringSchema(255, true)
                      .put(
                          "description",
                          "Nombre completo NUEVO del socio, sólo si se pidió reemplazar todo su nombre. null para cambiar sólo el apellido."))
              .put(
                  "partnerSurname",
                  stringSchema(120, true)
                      .put(
                          "description",
                          "Apellido NUEVO solicitado para el socio; el servidor conserva las otras partes de su nombre. Exige partnerName=null."));
          properties
              .put(
                  "userSurnameFrom",
                  partnerOnly
                      ? new JSONObject().put("type", "null")
                      : stringSchema(120, true)
                          .put(
                              "description",
                              "Apellido ACTUAL literal pedido para reemplazar en el usuario. Solo con userSurname, nunca adivinar el último token."))
              .put(
                  "userSurname",
                  partnerOnly
                      ? new JSONObject().put("type", "null")
                      : stringSchema(120, true)
                          .put(
                              "description",
                              "Apellido NUEVO del usuario; con userSurnameFrom y userName=null. El servidor preserva todos los demás nombres y apellidos."))
              .put(
                  "partnerSurnameFrom",
                  stringSchema(120, true)
                      .put(
                          "description",
                          "Apellido ACTUAL literal a reemplazar en el socio asociado. Con partnerSurname y partnerName=null."));
          required
              .put("userName")
              .put("partnerName")
              .put("partnerSurname")
              .put("userSurnameFrom")
              .put("userSurname")
              .put("partnerSurnameFrom");
        }
        case ASK, ANSWER -> {
          properties.put("question", stringSchema(500, false));
          required.put("question");
        }
        // Unreachable while every constant has a case; a new Operation without one fails here.
        default -> throw new IllegalStateException("Falta el contrato de la herramienta.");
      }
      JSONObject arguments =
          new JSONObject()
              .put("type", "object")
              .put("properties", properties)
              .put("required", required)
              .put("additionalProperties", false);
      // The plain rename arguments serve only as a template: renameSchema replaces them with an
      // anyOf of concrete field combinations.
      if (operation == Operation.REVIEW_NAMES)
        arguments =
            renameSchema(
                arguments, partnerOnly, requiredUserName, requiredPartnerName);
      operations.put(
          new JSONObject()
              .put("type", "object")
              .put(
                  "properties",
                  new JSONObject()
                      .put(
                          "tool",
                          new JSONObject()
                              .put("type", "string")
                              .put("enum", new JSONArray().put(operation.name())))
                      .put("arguments", arguments))
              .put("required", new JSONArray().put("tool").put("arguments"))
              .put("additionalProperties", false));
    }
    // firstSteps lists the operations allowed as a one-step plan, and firstSearchOrSelect those
    // allowed as the first of two steps.
    JSONArray firstSteps = new JSONArray();
    JSONArray firstSearchOrSelect = new JSONArray();
    for (Operation operation : Operation.values()) {
      if (!allowedOperations.contains(operation)) continue;
      // With selected false, REVIEW_NAMES is left out of one-step plans but can still follow a
      // search or selection.
      if (operation != Operation.REVIEW_NAMES || selected)
        firstSteps.put(operations.get(operation.ordinal()));
      if (operation == Operation.USER_SEARCH || operation == Operation.USER_SELECT)
        firstSearchOrSelect.put(operations.get(operation.ordinal()));
    }
    if (firstSteps.length() == 0)
      throw new IllegalArgumentException("Faltan operaciones autorizadas para planificar.");
    JSONObject oneStep =
        new JSONObject()
            .put("type", "array")
            .put("minItems", 1)
            .put("maxItems", 1)
            .put("items", new JSONObject().put("oneOf", firstSteps));
    // twoSteps uses the tuple form of items: position 0 must be a search or selection and position
    // 1 the rename schema, mirroring the order parse enforces.
    JSONObject twoSteps =
        new JSONObject()
            .put("type", "array")
            .put("minItems", 2)
            .put("maxItems", 2)
            .put(
                "items",
                new JSONArray()
                    .put(new JSONObject().put("oneOf", firstSearchOrSelect))
                    .put(operations.get(Operation.REVIEW_NAMES.ordinal())));
    JSONArray tasks = new JSONArray().put(oneStep);
    // Two-step plans are offered only when both a search or selection and REVIEW_NAMES are
    // allowed. Example: allowed {USER_SEARCH, REVIEW_NAMES} with selected false gives a oneStep
    // holding only USER_SEARCH, plus twoSteps.
    if (firstSearchOrSelect.length() > 0 && allowedOperations.contains(Operation.REVIEW_NAMES))
      tasks.put(twoSteps);
    // requestedTargets is absent here; requireTargetSchema adds it once the targets are known.
    return new JSONObject()
        .put("type", "object")
        .put(
            "properties",
            new JSONObject()
                .put("skill", stringSchema(80, false).put("enum", new JSONArray(skillKeys)))
                .put("steps", new JSONObject().put("oneOf", tasks)))
        .put("required", new JSONArray().put("skill").put("steps"))
        .put("additionalProperties", false);
  }

  /**
   * Expands the rename arguments into one schema for each allowed pair of user change (subject)
   * and partner change (target).
   */
  private static JSONObject renameSchema(
      JSONObject base,
      boolean partnerOnly,
      String requiredUserName,
      String requiredPartnerName) {
    JSONArray variants = new JSONArray();
    // subject: 0 none, 1 full name, 2 surname; target: 0 none, 1 full name, 2 surname with origin, 3 surname
    for (int subject = 0; subject < 3; subject++)
      for (int target = 0; target < 4; target++) {
        // Skips the no-change pair, and with partnerOnly every pair that changes the user.
        if (subject == 0 && target == 0 || partnerOnly && subject != 0) continue;
        // A pinned user or partner name restricts the pairs to a full-name change for that entity.
        if (requiredUserName != null && subject != 1) continue;
        if (requiredPartnerName != null && target != 1) continue;
        // Deep copy through toString, so each variant can be edited without touching base or the
        // other variants.
        JSONObject variant = new JSONObject(base.toString());
        JSONObject fields = variant.getJSONObject("properties");
        for (String name :
            new String[] {
              "userName",
              "userSurnameFrom",
              "userSurname",
              "partnerName",
              "partnerSurnameFrom",
              "partnerSurname"
            }) {
          // Target 2 activates partnerSurnameFrom and partnerSurname, target 3 only
          // partnerSurname, and subject 2 activates both user surname fields.
          boolean active =
              name.equals("userName") && subject == 1
                  || (name.equals("userSurnameFrom") || name.equals("userSurname")) && subject == 2
                  || name.equals("partnerName") && target == 1
                  || name.equals("partnerSurnameFrom") && target == 2
                  || name.equals("partnerSurname") && target >= 2;
          // Active fields keep their length limits and description but lose null as a type.
          // Inactive ones become a bare null schema, and constrainTargets relies on these exact
          // types.
          if (active)
            fields.getJSONObject(name).put("type", "string");
          else
            fields.put(name, new JSONObject().put("type", "null"));
        }
        // A partner surname without its current surname is kept only next to a full user rename.
        // Without pins this leaves 9 variants: 2 with subject none, 4 with subject full name and 3
        // with subject surname. With partnerOnly, 2 remain.
        if (target == 3 && subject != 1) continue;
        if (requiredUserName != null)
          fields.getJSONObject("userName").put("enum", new JSONArray().put(requiredUserName));
        if (requiredPartnerName != null)
          fields.getJSONObject("partnerName").put("enum", new JSONArray().put(requiredPartnerName));
        variants.put(variant);
      }
    return new JSONObject().put("anyOf", variants);
  }

  /**
   * Strings of 1 to maxLength characters. Nullable ones also accept JSON null, to which minLength
   * does not apply.
   */
  private static JSONObject stringSchema(int maxLength, boolean nullable) {
    JSONObject value = new JSONObject().put("type", nullable ? new JSONArray().put("string").put("null") : "string");
    return value.put("minLength", 1).put("maxLength", maxLength);
  }

  /**
   * Prose form of the operation contracts that schema() and Step encode; keep it in step with them
   * when either changes.
   */
  public static String contracts() {
    return "USER_SEARCH {query:string,matchMode:CONTAINS|STARTS_WITH}: query contiene sólo el nombre, apellido o acceso buscado; nunca antepongas las etiquetas apellido, nombre o usuario, ni incluyas el nombre de destino. STARTS_WITH significa que empieza por el texto pedido, CONTAINS que lo contiene. Reintenta sin distinguir tildes si no encuentra coincidencias. "
        + "USER_SELECT {number:integer 1..20}: selecciona SOLO un número de la lista vigente indicado por la persona. "
        + "REVIEW_NAMES {userName:string|null,userSurnameFrom:string|null,userSurname:string|null,partnerName:string|null,partnerSurnameFrom:string|null,partnerSurname:string|null}: prepara el nombre completo o sustituye exactamente el apellido literal actual por el nuevo, conservando el resto; solo el socio realmente asociado, nunca guarda. "
        + "ASK {question:string}: solicita un dato faltante o aclara ambigüedad. "
        + "ANSWER {question:string}: responde una explicación o pregunta sobre el funcionamiento, sin consultar ni cambiar registros. Nunca afirma un guardado. "
        + "Máximo dos pasos: búsqueda o selección y luego REVIEW_NAMES; una búsqueda múltiple siempre espera la selección humana. No existe herramienta de guardar, confirmar, SQL, estructura, permisos ni login en este registro.";
  }

  /**
   * Only rejects unknown keys; it never requires any key to be present.
   */
  private static void keys(JSONObject value, Set<String> allowed) {
    for (Iterator<String> keys = value.keys(); keys.hasNext(); )
      if (!allowed.contains(keys.next())) throw invalidPlan();
  }

  /**
   * Missing keys and JSON null are treated alike: null when optional, invalid plan when required.
   * Numbers and booleans are not converted to text.
   */
  private static String text(JSONObject value, String key, int maxLength, boolean required) {
    if (!value.has(key) || value.isNull(key)) {
      if (required) throw invalidPlan();
      return null;
    }
    Object raw = value.get(key);
    if (!(raw instanceof String text)) throw invalidPlan();
    // Rejects blank, overlong or padded values and any control character, including line breaks
    // and tabs. For example, Ana with a trailing space fails even though it is short.
    if (text.isBlank() || text.length() > maxLength || !text.equals(text.trim())
        || text.matches("(?s).*\\p{Cntrl}.*")) throw invalidPlan();
    return text;
  }

  /**
   * A missing key throws from args.get, which parse maps to the invalid-plan error.
   */
  private static int integer(JSONObject args, String key) {
    Object raw = args.get(key);
    if (!(raw instanceof Number number)) throw invalidPlan();
    double value = number.doubleValue();
    // Whole values only: 3 and 3.0 give 3, while 2.5, 0 and 21 are rejected.
    if (value < 1 || value > 20 || value != Math.rint(value)) throw invalidPlan();
    return (int) value;
  }

  /**
   * True when the normalized value holds o or u as a separate word between whitespace; a null
   * value returns false.
   */
  private static boolean alternatives(String value) {
    return value != null && IlwaConversationIntent.normalize(value).matches(".*\\s(?:o|u)\\s.*");
  }

  /**
   * Builds rather than throws, so callers write throw invalidPlan(), and every structural failure
   * shares this one message.
   */
  private static IllegalArgumentException invalidPlan() {
    return new IllegalArgumentException(
        "El modelo no propuso pasos válidos para esta habilidad. Reformula la solicitud; no se guardaron cambios.");
  }
}
