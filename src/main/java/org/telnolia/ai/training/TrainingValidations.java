package org.telnolia.ai.training;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Conjunto simple y determinista de condiciones propias de una escena. */
public final class TrainingValidations {
  /**
   * Only text starting with this prefix is parsed as JSON rules. Any other text, including null,
   * becomes the free note.
   */
  private static final String PREFIX = "@VALIDATIONS1:";
  /** Texto libre cuando no hay reglas. */
  public String note = "";
  /** Todas o cualquiera de las condiciones activas. */
  public String mode = "ALL";
  /** Hasta ocho reglas. */
  public List<Rule> rules = new ArrayList<>();

  /** Regla que compara el valor de un campo con un valor esperado. */
  public static final class Rule {
    /** Nombre del atributo, por ejemplo C_DocType_ID. */
    public String field = "";
    /** Operador de comparación: EQ, NE, CONTAINS, GT, GE, LT, LE o IN. */
    public String operator = "EQ";
    /** Valor o lista separada por punto y coma para IN. */
    public String expected = "";
    /** Mensaje que se devuelve cuando la regla falla. */
    public String message = "";
    /** REQUIRE o ADVICE. */
    public String behavior = "REQUIRE";
  }

  /** Separa texto libre de una definición con reglas. */
  public static TrainingValidations decode(String text) {
    if (text == null || !text.startsWith(PREFIX)) {
      TrainingValidations v = new TrainingValidations();
      v.note = text == null ? "" : text;
      return v;
    }
    TrainingValidations v =
        new Gson().fromJson(text.substring(PREFIX.length()), TrainingValidations.class);
    // Decoded JSON is validated at once, so invalid stored rules throw here rather than during
    // evaluation.
    v.validate();
    return v;
  }

  /** Codifica la nota libre o las reglas con prefijo de versión; máximo 2000 caracteres. */
  public String encode() {
    validate();
    // With no rules only the note is stored and the mode is dropped. The length limit counts the
    // prefix.
    String text = rules.isEmpty() ? note : PREFIX + new Gson().toJson(this);
    if (text != null && text.length() > 2000)
      throw new IllegalArgumentException(
          "Las validaciones superan el espacio disponible. Acorta los mensajes o reduce las"
              + " condiciones.");
    return text;
  }

  /** Rechaza modos, campos, operadores, valores y comportamientos no admitidos. */
  public void validate() {
    if (!"ALL".equals(mode) && !"ANY".equals(mode))
      throw new IllegalArgumentException("Selecciona Todas o Cualquiera.");
    if (rules == null || rules.size() > 8)
      throw new IllegalArgumentException("Se admiten hasta 8 validaciones por escena.");
    for (Rule r : rules) {
      // The field accepts at most one dotted part, such as "C_Order.C_DocType_ID". Names starting
      // with a digit or "_" are rejected.
      if (r == null
          || r.field == null
          || !r.field.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)?"))
        throw new IllegalArgumentException(
            "Indica un campo válido, por ejemplo C_DocType_ID.");
      if (!Arrays.asList(
              new String[] {"EQ", "NE", "CONTAINS", "GT", "GE", "LT", "LE", "IN"})
          .contains(r.operator))
        throw new IllegalArgumentException("Operador inválido.");
      if (r.expected == null
          || r.expected.trim().isEmpty()
          || r.message == null
          || r.message.trim().isEmpty())
        throw new IllegalArgumentException(
            "Cada validación necesita valor esperado y mensaje.");
      if (!"REQUIRE".equals(r.behavior) && !"ADVICE".equals(r.behavior))
        throw new IllegalArgumentException("Comportamiento inválido.");
      // Parsed only to reject non-numeric values early. The NumberFormatException propagates to
      // the caller.
      if (Arrays.asList(new String[] {"GT", "GE", "LT", "LE"}).contains(r.operator))
        new BigDecimal(r.expected.trim());
    }
  }

  /** Calcula los mensajes de un comportamiento usando el valor real del campo. */
  public String failures(Map<String, Object> values, String behavior) {
    List<String> messages = new ArrayList<>();
    int count = 0, passed = 0;
    for (Rule r : rules) {
      // Only rules with the requested behavior are counted, so REQUIRE and ADVICE are evaluated
      // separately.
      if (!behavior.equals(r.behavior)) continue;
      count++;
      if (matches(values.get(r.field), r)) passed++;
      else messages.add(r.message);
    }
    if (count == 0) return "";
    // In ANY mode a single passing rule clears everything. Otherwise every failing message is
    // returned, joined with " · ". With ALL, two failures out of three rules return both messages.
    if ("ANY".equals(mode) && passed > 0) return "";
    return String.join(" · ", messages);
  }

  /** Evalúa un operador fijo sin ejecutar expresiones. */
  public static boolean matches(Object actual, Rule r) {
    // A missing value fails every operator, NE included.
    if (actual == null) return false;
    String value = actual.toString().trim(), expected = r.expected.trim();
    switch (r.operator) {
      case "EQ":
        return equal(value, expected);
      case "NE":
        return !equal(value, expected);
      case "CONTAINS":
        return value.toLowerCase(Locale.ROOT).contains(expected.toLowerCase(Locale.ROOT));
      case "IN":
        // Items are separated by ";". For "1; 2", the value "2.0" matches numerically.
        for (String item : expected.split(";"))
          if (equal(value, item.trim())) return true;
        return false;
      default:
        try {
          int c = new BigDecimal(value).compareTo(new BigDecimal(expected));
          return "GT".equals(r.operator)
              ? c > 0
              : "GE".equals(r.operator)
                  ? c >= 0
                  : "LT".equals(r.operator)
                      ? c < 0
                      : "LE".equals(r.operator) && c <= 0;
        } catch (NumberFormatException ex) {
          // A non-numeric actual value fails the comparison instead of throwing.
          return false;
        }
    }
  }

  private static boolean equal(String a, String b) {
    try {
      // Numbers compare by value, so "1.0" equals "1". Anything else falls back to a
      // case-insensitive text match.
      return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
    } catch (NumberFormatException ex) {
      return a.equalsIgnoreCase(b);
    }
  }
}
