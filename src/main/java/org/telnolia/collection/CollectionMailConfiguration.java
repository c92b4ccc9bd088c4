/*
 * Holds a versioned configuration, stored as JSON, that decides on which days a collection mail is
 * prepared for an organization and customer group, which pattern it uses, and which delivery and
 * test settings apply. parse and toJson convert between JSON and this object through Gson, and
 * both run restoreDefaults and validate, which normalize fields in place before checking limits,
 * identifiers and references. Profiles hold per-organization delivery settings that are layered
 * over the organization-0 profile, and rules pick days and patterns. matchAll merges every rule
 * that fires on a day into one Selection per pattern, in the order of the patterns list. Lookups
 * return copies, but most public calls mutate the stored lists through restoreDefaults.
 */
package org.telnolia.collection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CollectionMailConfiguration {
  /**
   * parse and validate accept only this version, and any other number is rejected.
   */
  public static final int CURRENT_VERSION = 1;
  /**
   * Each of rules, profiles and patterns is capped separately at 250 entries, and validate
   * enforces the cap.
   */
  public static final int MAX_ITEMS = 250;
  /**
   * Counted in chars (256 * 1024 = 262144) and checked before any parsing work.
   */
  public static final int MAX_JSON_CHARS = 256 * 1024;
  /**
   * With HTML escaping off, characters such as < and & in subjects and bodies are written as
   * themselves instead of as unicode escapes.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  /**
   * The default is the current version, so a freshly built instance passes the version check in
   * validate.
   */
  public int version = CURRENT_VERSION;
  public int actorUserId;
  public int actorRoleId;
  public List<Rule> rules = new ArrayList<>();
  public List<Profile> profiles = new ArrayList<>();
  public List<Pattern> patterns = new ArrayList<>();

  /**
   * Seeds the organization-0 profile, so a new configuration always has a base for
   * effectiveProfile. When Gson binds JSON that has no profiles key, this seeded list is kept.
   */
  public CollectionMailConfiguration() {
    profiles.add(defaultProfile());
  }

  /**
   * Null or blank input yields a default configuration rather than an error, and every rejection
   * surfaces as IllegalArgumentException.
   */
  public static CollectionMailConfiguration parse(final String json) {
    if (json == null || json.trim().isEmpty()) {
      return new CollectionMailConfiguration();
    }
    if (json.length() > MAX_JSON_CHARS) {
      throw new IllegalArgumentException("La configuración de cobranza supera el tamaño permitido.");
    }
    try {
      final JsonElement parsed = new JsonParser().parse(json);
      if (!parsed.isJsonObject()) {
        throw new IllegalArgumentException("La configuración de cobranza debe ser un objeto JSON.");
      }
      final JsonObject object = parsed.getAsJsonObject();
      // The version is checked on the raw tree before binding, so a missing or different version
      // fails before any field is mapped. A non-primitive version makes getAsInt throw
      // UnsupportedOperationException, which is translated below.
      if (!object.has("version") || object.get("version").getAsInt() != CURRENT_VERSION) {
        throw new IllegalArgumentException("La versión de configuración de cobranza no es compatible.");
      }
      final CollectionMailConfiguration value = GSON.fromJson(parsed, CollectionMailConfiguration.class);
      if (value == null) {
        throw new IllegalArgumentException("La configuración de cobranza está vacía.");
      }
      // Normalization mutates the bound instance in place, replacing lists and sets nulled by
      // explicit JSON nulls and trimming strings before the checks run.
      value.restoreDefaults();
      value.validate();
      return value;
    } catch (final JsonSyntaxException failure) {
      throw new IllegalArgumentException(
          "La configuración de cobranza no contiene JSON válido.", failure);
    } catch (final UnsupportedOperationException failure) {
      throw new IllegalArgumentException(
          "La configuración de cobranza contiene valores inválidos.", failure);
    }
  }

  /**
   * Normalizes and validates this instance in place before writing, so it can throw and can change
   * fields, for example by inserting a default organization-0 profile.
   */
  public String toJson() {
    restoreDefaults();
    validate();
    return GSON.toJson(this);
  }

  /**
   * An organization with its own profile keeps that profile's testMode, and a blank testRecipient
   * or deliveryMode falls back to the base profile's value. For example, base {AUTO, "a@x"} and
   * org 5 {blank mode, "b@y", test off} yield {AUTO, "b@y", false, orgId 5}. Organization 0, or
   * one without a profile, gets a copy of the base.
   */
  public Profile effectiveProfile(final int orgId) {
    if (orgId < 0) {
      throw new IllegalArgumentException("Organización inválida.");
    }
    restoreDefaults();
    // findProfile returns the first list entry when no profile has orgId 0.
    final Profile base = findProfile(0);
    final Profile own = orgId == 0 ? null : findProfile(orgId);
    // The result is a copy, so callers can edit it without altering the stored profiles.
    final Profile result = copy(own == null ? base : own);
    if (own != null) {
      result.testRecipient =
          blank(own.testRecipient) ? base.testRecipient : own.testRecipient;
      result.deliveryMode =
          blank(own.deliveryMode) ? base.deliveryMode : own.deliveryMode;
    }
    // Set to the requested id even when the base profile was copied.
    result.orgId = orgId;
    return result;
  }

  /**
   * Returns the first selection in pattern order. When nothing fires, it returns a non-matching
   * selection that carries the effective profile and no pattern.
   */
  public Selection match(final int orgId, final int groupId, final LocalDate day) {
    final List<Selection> all = matchAll(orgId, groupId, day);
    return all.isEmpty()
        ? new Selection(false, false, effectiveProfile(orgId), null, null)
        : all.get(0);
  }

  /**
   * Keeps only rules that are enabled, match the date, target this organization or 0 (all), and
   * list this group or no groups (all). Surviving rules are then merged per patternId.
   */
  public List<Selection> matchAll(final int orgId, final int groupId, final LocalDate day) {
    if (orgId < 0 || groupId < 0 || day == null) {
      throw new IllegalArgumentException("Fecha, organización y categoría son obligatorias.");
    }
    restoreDefaults();
    final Map<String, MatchState> states = new LinkedHashMap<>();
    final Profile baseProfile = effectiveProfile(orgId);
    for (final Rule rule : rules) {
      if (!rule.enabled || !dateMatches(rule, day)) {
        continue;
      }
      if (rule.orgId != 0 && rule.orgId != orgId) {
        continue;
      }
      if (!rule.groupIds.isEmpty() && !rule.groupIds.contains(Integer.valueOf(groupId))) {
        continue;
      }
      // A blank rule mode inherits the profile's mode. A null rule testMode inherits the profile's
      // test flag and recipient, an explicit true uses the rule's own recipient, and test off
      // carries no recipient.
      final String deliveryMode = blank(rule.deliveryMode)
          ? baseProfile.deliveryMode : normalize(rule.deliveryMode, "DRAFT");
      final boolean testMode = rule.testMode == null
          ? baseProfile.testMode : rule.testMode.booleanValue();
      final String testRecipient = testMode
          ? (rule.testMode == null ? baseProfile.testRecipient : rule.testRecipient)
          : null;
      // Rules for the specific organization take precedence over global rules.
      final int orgPriority = (rule.orgId == orgId && orgId != 0) ? 1 : 0;
      MatchState state = states.get(rule.patternId);
      if (state == null) {
        state = new MatchState();
        states.put(rule.patternId, state);
      }
      // MatchState starts at priority -1, so the first rule for a pattern always lands here. An
      // organization-specific rule also lands here after global ones, discarding everything they
      // accumulated.
      if (orgPriority > state.orgPriority) {
        state.orgPriority = orgPriority;
        state.matched = true;
        state.includeFuture = rule.includeFuture;
        state.deliveryMode = deliveryMode;
        state.testMode = testMode;
        state.testRecipients.clear();
        if (!blank(testRecipient)) {
          state.testRecipients.add(testRecipient.trim().toLowerCase(Locale.ROOT));
        }
      } else if (orgPriority == state.orgPriority) {
        state.matched = true;
        state.includeFuture = state.includeFuture || rule.includeFuture;
        if ("DRAFT".equals(deliveryMode)) {
          state.deliveryMode = "DRAFT";
        }
        state.testMode = state.testMode || testMode;
        if (testMode && !blank(testRecipient)) {
          state.testRecipients.add(testRecipient.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    final List<Selection> result = new ArrayList<>();
    // Output follows the patterns list, not the rules list, and patterns that no fired rule
    // references produce no entry.
    for (final Pattern rawPattern : patterns) {
      final MatchState state = states.get(rawPattern.id);
      if (state == null || !state.matched) {
        continue;
      }
      final Profile selectedProfile = copy(baseProfile);
      selectedProfile.deliveryMode = state.deliveryMode;
      selectedProfile.testMode = state.testMode;
      // Recipients are joined with ", " in first-seen order and are already lowercased and
      // deduplicated by the set.
      selectedProfile.testRecipient = state.testMode
          ? String.join(", ", state.testRecipients)
          : null;
      result.add(new Selection(
          true, state.includeFuture, selectedProfile, rawPattern.id,
          copy(rawPattern)));
    }
    // The list cannot be modified, and each Selection holds fresh profile and pattern copies.
    return Collections.unmodifiableList(result);
  }

  /**
   * Stored ids were trimmed by restoreDefaults, so the lookup compares against trimmed ids and
   * returns a copy of the first equal one, or null.
   */
  public Pattern pattern(final String id) {
    restoreDefaults();
    if (id == null) {
      return null;
    }
    for (final Pattern pattern : patterns) {
      if (id.equals(pattern.id)) {
        return copy(pattern);
      }
    }
    return null;
  }

  /**
   * Patterns are checked first so that each rule's patternId can be tested against the collected
   * ids. As side effects, profile modes are normalized, recipients are trimmed, and a default
   * organization-0 profile is inserted at index 0 if none exists.
   */
  public void validate() {
    restoreDefaults();
    if (version != CURRENT_VERSION) {
      throw new IllegalArgumentException("La versión de configuración de cobranza debe ser 1.");
    }
    if (actorUserId < 0 || actorRoleId < 0) {
      throw new IllegalArgumentException("El actor de configuración es inválido.");
    }
    if (rules.size() > MAX_ITEMS || profiles.size() > MAX_ITEMS || patterns.size() > MAX_ITEMS) {
      throw new IllegalArgumentException(
          "La configuración contiene demasiadas reglas o perfiles.");
    }
    final Set<String> patternIds = new HashSet<>();
    for (int index = 0; index < patterns.size(); index++) {
      validatePattern(patterns.get(index), index, patternIds);
    }
    final Set<String> ids = new HashSet<>();
    for (int index = 0; index < rules.size(); index++) {
      final Rule rule = rules.get(index);
      validateRule(rule, index, ids, patternIds);
    }
    final Set<Integer> organizations = new HashSet<>();
    for (int index = 0; index < profiles.size(); index++) {
      final Profile profile = profiles.get(index);
      // Set.add returning false detects a second profile for the same organization. Null and
      // negative ids are also rejected.
      if (profile == null || profile.orgId < 0 || !organizations.add(profile.orgId)) {
        throw new IllegalArgumentException(
            "Los perfiles deben tener una organización única y válida.");
      }
      // A blank mode becomes DRAFT for organization 0 and empty, inheriting the base mode, for the
      // others, and a value such as " auto" becomes AUTO before the check.
      profile.deliveryMode = normalize(profile.deliveryMode, profile.orgId == 0 ? "DRAFT" : "");
      if (!profile.deliveryMode.isEmpty() && !"DRAFT".equals(profile.deliveryMode)
          && !"AUTO".equals(profile.deliveryMode)) {
        throw new IllegalArgumentException("El modo de entrega debe ser DRAFT o AUTO.");
      }
      profile.testRecipient = trimToNull(profile.testRecipient);
    }
    if (!organizations.contains(Integer.valueOf(0))) {
      profiles.add(0, defaultProfile());
    }
  }

  /**
   * Adds the save-time rules on top of validate. A rule with testMode explicitly true needs its
   * own recipient. An enabled rule that inherits testMode needs a recipient in its organization's
   * effective profile whenever that profile is in test mode.
   */
  void validateForSave() {
    validate();
    final Set<Integer> checked = new HashSet<>();
    for (final Rule rule : rules) {
      if (Boolean.TRUE.equals(rule.testMode) && blank(rule.testRecipient)) {
        throw new IllegalArgumentException(
            "Ingrese el destinatario de prueba para la regla " + rule.name + ".");
      }
      if (rule.enabled && rule.testMode == null) {
        requireTestRecipient(rule.orgId, checked);
      }
    }
  }

  /**
   * The checked set makes each organization be examined once per save. Organization 0 gets its own
   * wording.
   */
  private void requireTestRecipient(final int orgId, final Set<Integer> checked) {
    if (!checked.add(Integer.valueOf(orgId))) {
      return;
    }
    final Profile effective = effectiveProfile(orgId);
    if (effective.testMode && blank(effective.testRecipient)) {
      throw new IllegalArgumentException(
          "Ingrese el destinatario de prueba para "
              + (orgId == 0 ? "todas las organizaciones." : "la organización seleccionada."));
    }
  }

  /**
   * Repairs nulls that explicit JSON nulls leave in lists and sets, and trims rule and pattern
   * strings. Null rule and pattern entries are skipped here and rejected later by validation.
   */
  private void restoreDefaults() {
    if (rules == null) {
      rules = new ArrayList<>();
    }
    if (profiles == null) {
      profiles = new ArrayList<>();
    }
    if (patterns == null) {
      patterns = new ArrayList<>();
    }
    if (profiles.isEmpty()) {
      profiles.add(defaultProfile());
    }
    for (int index = 0; index < rules.size(); index++) {
      final Rule rule = rules.get(index);
      if (rule == null) {
        continue;
      }
      if (rule.weekdays == null) {
        rule.weekdays = new LinkedHashSet<>();
      }
      if (rule.groupIds == null) {
        rule.groupIds = new LinkedHashSet<>();
      }
      // Passing through a TreeSet sorts and deduplicates, so weekdays and groupIds are stored and
      // serialized in ascending order.
      if (!rule.weekdays.contains(null)) {
        rule.weekdays = new LinkedHashSet<>(new TreeSet<>(rule.weekdays));
      }
      if (!rule.groupIds.contains(null)) {
        rule.groupIds = new LinkedHashSet<>(new TreeSet<>(rule.groupIds));
      }
      // A blank type becomes MONTH_DAY, and any other type is uppercased.
      rule.type = normalize(rule.type, Rule.TYPE_MONTH_DAY);
      rule.id = trimToNull(rule.id);
      rule.name = trimToNull(rule.name);
      if (rule.name == null) {
        // Default names are 1-based by list position, so an unnamed third rule becomes "Regla 3".
        rule.name = "Regla " + (index + 1);
      }
      rule.patternId = trimToNull(rule.patternId);
      rule.testRecipient = trimToNull(rule.testRecipient);
      rule.deliveryMode = trimToNull(rule.deliveryMode);
      // Normalized only when non-null, so a blank mode stays null, which matchAll reads as
      // inheriting from the profile.
      if (rule.deliveryMode != null) {
        rule.deliveryMode = normalize(rule.deliveryMode, "DRAFT");
      }
    }
    for (final Pattern pattern : patterns) {
      if (pattern != null) {
        pattern.id = trimToNull(pattern.id);
        pattern.name = trimToNull(pattern.name);
        pattern.subject = trimToNull(pattern.subject);
        pattern.body = trimToNull(pattern.body);
      }
    }
  }

  /**
   * ids accumulates rule ids to catch duplicates, and patternIds holds the ids of patterns already
   * validated.
   */
  private static void validateRule(final Rule rule, final int index,
      final Set<String> ids, final Set<String> patternIds) {
    if (rule == null) {
      throw new IllegalArgumentException("La regla " + (index + 1) + " está vacía.");
    }
    // A rule id is 1 to 80 letters, digits, underscores or hyphens, and is unique among rules.
    if (blank(rule.id) || rule.id.length() > 80 || !rule.id.matches("[A-Za-z0-9_-]+") || !ids
        .add(rule.id)) {
      throw new IllegalArgumentException("Cada regla requiere un identificador técnico único.");
    }
    if (blank(rule.name) || rule.name.length() > 120) {
      throw new IllegalArgumentException(
          "La regla " + (index + 1) + " requiere un nombre de hasta 120 caracteres.");
    }
    if (rule.orgId < 0) {
      throw new IllegalArgumentException("La organización de la regla es inválida.");
    }
    if (!Rule.TYPE_MONTH_DAY.equals(rule.type) && !Rule.TYPE_WEEKDAY.equals(rule.type)) {
      throw new IllegalArgumentException(
          "El tipo de regla debe ser MONTH_DAY o WEEKDAY.");
    }
    // monthDay is checked for WEEKDAY rules too, and the default of 1 keeps them valid. Occurrence
    // 5 covers days 29 to 31.
    if (rule.monthDay < 1 || rule.monthDay > 31) {
      throw new IllegalArgumentException("El día del mes debe estar entre 1 y 31.");
    }
    if (rule.occurrence < 0 || rule.occurrence > 5) {
      throw new IllegalArgumentException("La ocurrencia semanal debe estar entre 0 y 5.");
    }
    for (final Integer weekday : rule.weekdays) {
      // Values follow java.time DayOfWeek numbering, where 1 is Monday and 7 is Sunday.
      if (weekday == null || weekday.intValue() < 1 || weekday.intValue() > 7) {
        throw new IllegalArgumentException(
            "Los días de semana deben estar entre lunes y domingo.");
      }
    }
    if (Rule.TYPE_WEEKDAY.equals(rule.type) && rule.weekdays.isEmpty()) {
      throw new IllegalArgumentException("Una regla semanal requiere al menos un día.");
    }
    for (final Integer group : rule.groupIds) {
      if (group == null || group.intValue() <= 0) {
        throw new IllegalArgumentException(
            "Las categorías de clientes deben usar IDs válidos.");
      }
    }
    // Only enabled rules must reference an existing pattern, and disabled rules may carry none.
    if (rule.enabled && (blank(rule.patternId) || !patternIds.contains(rule.patternId))) {
      throw new IllegalArgumentException(
          "Una regla activa requiere un patrón de correo vigente.");
    }
    // The mode was already uppercased, or left null, by restoreDefaults.
    if (rule.deliveryMode != null
        && !"DRAFT".equals(rule.deliveryMode)
        && !"AUTO".equals(rule.deliveryMode)) {
      throw new IllegalArgumentException("La preparación de una regla debe ser DRAFT o AUTO.");
    }
  }

  /**
   * Pattern ids use the same format as rule ids but are kept unique in their own set.
   */
  private static void validatePattern(
      final Pattern pattern, final int index, final Set<String> ids) {
    if (pattern == null || blank(pattern.id) || pattern.id.length() > 80
        || !pattern.id.matches("[A-Za-z0-9_-]+") || !ids.add(pattern.id)) {
      throw new IllegalArgumentException(
          "Cada patrón requiere un identificador técnico único.");
    }
    if (blank(pattern.name) || pattern.name.length() > 120) {
      throw new IllegalArgumentException(
          "El patrón " + (index + 1) + " requiere un nombre de hasta 120 caracteres.");
    }
    // CR and LF are rejected, so the subject stays a single line.
    if (blank(pattern.subject) || pattern.subject.length() > 500
        || pattern.subject.indexOf('\r') >= 0 || pattern.subject.indexOf('\n') >= 0) {
      throw new IllegalArgumentException(
          "Cada patrón requiere un asunto de hasta 500 caracteres.");
    }
    // The body must hold either the three current placeholders or the older invoice-table
    // placeholder with totals, and it must stay within 12,000 chars.
    final boolean currentTables = !blank(pattern.body)
        && pattern.body.contains("{tabla_vencidas}")
        && pattern.body.contains("{tabla_por_vencer}")
        && pattern.body.contains("{totales}");
    final boolean legacyTable = !blank(pattern.body)
        && pattern.body.contains("{tabla_facturas}")
        && pattern.body.contains("{totales}");
    if (blank(pattern.body) || pattern.body.length() > 12_000 || !(currentTables || legacyTable)) {
      throw new IllegalArgumentException(
          "Incluya Facturas vencidas, Facturas por vencer y Resumen con los botones del editor.");
    }
    // Further template checks are delegated, with pia mapped to COMPLEMENT or NONE and a fixed
    // DRAFT mode.
    CollectionMailTemplates.validate(new CollectionMailTemplates.Template(
        0, pattern.subject, pattern.body,
        pattern.pia ? "COMPLEMENT" : "NONE",
        "DRAFT"));
  }

  /**
   * MONTH_DAY needs an exact day-of-month match, so 31 fires only in 31-day months. For WEEKDAY
   * the occurrence is derived from the day: day 15 gives (15 - 1) / 7 + 1 = 3, the third such
   * weekday.
   */
  private static boolean dateMatches(final Rule rule, final LocalDate day) {
    if (Rule.TYPE_MONTH_DAY.equals(rule.type)) {
      return day.getDayOfMonth() == rule.monthDay;
    }
    if (!rule.weekdays.contains(Integer.valueOf(day.getDayOfWeek().getValue()))) {
      return false;
    }
    // Occurrence 0 means every week; otherwise the n-th such weekday of the month.
    return rule.occurrence == 0
        || ((day.getDayOfMonth() - 1) / 7) + 1 == rule.occurrence;
  }

  /**
   * Returns the first profile with the id, or the first list entry as a fallback, so the profiles
   * list must not be empty.
   */
  private Profile findProfile(final int orgId) {
    for (final Profile profile : profiles) {
      if (profile.orgId == orgId) {
        return profile;
      }
    }
    return profiles.get(0);
  }

  /**
   * Starts in DRAFT with test mode on and no recipient, which validateForSave rejects for
   * inheriting enabled rules until a recipient is set.
   */
  private static Profile defaultProfile() {
    final Profile result = new Profile();
    result.orgId = 0;
    result.deliveryMode = "DRAFT";
    result.testMode = true;
    return result;
  }

  /**
   * Field-by-field copy, and the String fields are shared because strings are immutable.
   */
  private static Profile copy(final Profile source) {
    final Profile result = new Profile();
    result.orgId = source.orgId;
    result.deliveryMode = source.deliveryMode;
    result.testRecipient = source.testRecipient;
    result.testMode = source.testMode;
    return result;
  }

  private static Pattern copy(final Pattern source) {
    final Pattern result = new Pattern();
    result.id = source.id;
    result.name = source.name;
    result.subject = source.subject;
    result.body = source.body;
    result.pia = source.pia;
    return result;
  }

  /**
   * Uses Locale.ROOT so that "draft" becomes DRAFT regardless of the default locale, and blank
   * input returns the fallback.
   */
  private static String normalize(final String value, final String fallback) {
    return blank(value) ? fallback : value.trim().toUpperCase(Locale.ROOT);
  }

  private static String trimToNull(final String value) {
    return blank(value) ? null : value.trim();
  }

  /**
   * Whitespace-only text counts as blank.
   */
  private static boolean blank(final String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * testMode is a Boolean so that null can mean inheriting from the profile, and a null
   * deliveryMode inherits in the same way.
   */
  public static final class Rule {
    public String id;
    public String name;
    public String type = TYPE_MONTH_DAY;
    public int orgId;
    public int monthDay = 1;
    /**
     * An occurrence of 0 matches every week, and 1 to 5 matches the n-th such weekday of the
     * month.
     */
    public int occurrence;
    public Set<Integer> weekdays = new LinkedHashSet<>();
    public Set<Integer> groupIds = new LinkedHashSet<>();
    public boolean enabled;
    public boolean includeFuture;
    public String patternId;
    public String deliveryMode;
    public Boolean testMode;
    public String testRecipient;
    private static final String TYPE_MONTH_DAY = "MONTH_DAY";
    private static final String TYPE_WEEKDAY = "WEEKDAY";
  }

  /**
   * Only orgId 0 acts as the base, and other profiles override only their non-blank mode and
   * recipient plus their test flag.
   */
  public static final class Profile {
    public int orgId;
    public String deliveryMode = "DRAFT";
    public String testRecipient;
    public boolean testMode = true;
  }

  public static final class Pattern {
    public String id;
    public String name;
    public String subject;
    public String body;
    public boolean pia;
  }

  /**
   * matches is false only for the fallback from match, and in that case patternId and pattern are
   * null.
   */
  public static final class Selection {
    public final boolean matches;
    public final boolean includeFuture;
    public final Profile profile;
    public final String patternId;
    public final Pattern pattern;

    public Selection(final boolean matches, final boolean includeFuture,
        final Profile profile, final String patternId, final Pattern pattern) {
      this.matches = matches;
      this.includeFuture = includeFuture;
      this.profile = profile;
      this.patternId = patternId;
      this.pattern = pattern;
    }
  }

  /**
   * Per-pattern accumulator for matchAll. It starts at priority -1 so the first rule always
   * overwrites its DRAFT and test defaults.
   */
  private static final class MatchState {
    int orgPriority = -1;
    boolean matched;
    boolean includeFuture;
    String deliveryMode = "DRAFT";
    boolean testMode;
    Set<String> testRecipients = new LinkedHashSet<>();
  }
}
