/*
 * Edits selected fields of one user record and, when asked, of the business partner linked to that
 * user, in two steps: preview, then confirm. A preview opens a private one-tab grid window for
 * each entity and applies the requested values through the model setters. It then checks lookups,
 * mandatory fields and role access, and captures before and after values and row versions in a
 * Proposal sealed with a SHA-256 hash. Confirm locks the rows, replays the same preview inside a
 * transaction and requires an identical hash. It then claims an execution row, saves each model,
 * verifies the saved values and marks the execution completed. The windows, catalog and choices
 * methods serve the read side, where a caller picks a tab, fields and option values.
 */
package org.telnolia.ai.ilwa;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.AccessSqlParser;
import org.compiere.model.GridField;
import org.compiere.model.GridFieldVO;
import org.compiere.model.GridTab;
import org.compiere.model.GridTabVO;
import org.compiere.model.GridWindow;
import org.compiere.model.GridWindowVO;
import org.compiere.model.MBPGroup;
import org.compiere.model.MBPartner;
import org.compiere.model.MLookup;
import org.compiere.model.MLookupInfo;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Native multi-field editing through GridTab, GridField, lookups and PO setters. */
public final class IlwaRecordFields {
  /**
   * Context window number under which seed, Surface and lookupSQL all store and parse context
   * values, so these methods must keep using the same number.
   */
  private static final int WINDOW_NO = 790001;
  /**
   * Proposal lifetime: 7 * 60 * 1000 = 420000 ms, so a proposal built at time t is rejected from t
   * + 420000 ms on.
   */
  private static final long LIFETIME_MS = 7 * 60 * 1000L;
  /**
   * Built-in skill key. requireSkill accepts it together with SERVICE_HASH without asking
   * IlwaSkills.
   */
  private static final String SERVICE_KEY = "EDITAR_CAMPOS_REGISTRO";
  /**
   * Computed once at class load as 64 lowercase hex characters, so it passes the hash format check
   * in preview.
   */
  private static final String SERVICE_HASH = hash("IlwaRecordFields:1");

  private IlwaRecordFields() {
  }

  /**
   * Each constant carries the AD table id, table name, key column and a default window id; the
   * default window id only feeds the sort order of candidate tabs in resolve.
   */
  public enum Entity {
    USER(MUser.Table_ID, "AD_User", "AD_User_ID", 108), PARTNER(
        MBPartner.Table_ID, "C_BPartner", "C_BPartner_ID", 123);

    /**
     * Used for every security check and for the AD_Tab lookups on this entity.
     */
    final int tableId;
    final int defaultWindow;
    final String table;
    final String key;

    Entity(int tableId, String table, String key, int window) {
      this.tableId = tableId;
      this.table = table;
      this.key = key;
      this.defaultWindow = window;
    }
  }

  /**
   * One selectable value with its display label; the value goes through copy so that a Timestamp
   * or byte array is not shared with the caller.
   */
  public static final class Choice {
    public final Object value;
    public final String label;

    Choice(Object value, String label) {
      this.value = copy(value);
      this.label = label;
    }
  }

  /**
   * Snapshot of one editable GridField for the catalog, holding its current value and, for Yes/No
   * and list fields, its selectable options.
   */
  public static final class Field {
    public final String column;
    public final String label;
    public final String nativeReason;
    public final int displayType;
    public final int length;
    public final boolean mandatory;
    public final boolean nativeOnly;
    public final Object value;
    public final List<Choice> choices;

    /**
     * The mandatory flag is evaluated against the current context, so it reflects the record's
     * values at the time the catalog is built.
     */
    Field(GridField gf, Object value, List<Choice> choices, String referenceReason) {
      this.column = gf.getColumnName();
      this.label = gf.getHeader();
      this.displayType = gf.getDisplayType();
      this.length = gf.getFieldLength();
      this.mandatory = gf.isMandatory(true);
      this.value = copy(value);
      // A reason from the field itself (callout or compound editor) takes precedence over a reason
      // from a failed reference load.
      String nativeFlow = nativeReason(gf);
      this.nativeReason = nativeFlow.isEmpty() ? referenceReason : nativeFlow;
      // Reads the field assigned on the previous line; any non-empty reason marks the field as
      // editable only in its native window.
      this.nativeOnly = !nativeReason.isEmpty();
      this.choices = immutable(choices);
    }
  }

  /**
   * Result of catalog: the resolved window and tab, plus the fields that passed available() for
   * the current role and record.
   */
  public static final class Catalog {
    public final Entity entity;
    public final int recordId;
    public final int windowId;
    public final int tabId;
    public final List<Field> fields;

    Catalog(Surface surface, List<Field> fields) {
      this.entity = surface.entity;
      // Taken from the loaded record, which authorize has already matched against the requested
      // id.
      this.recordId = surface.record.get_ID();
      this.windowId = surface.windowId;
      this.tabId = surface.tabId;
      this.fields = immutable(fields);
    }
  }

  /**
   * One editable tab the role may open for an entity, labelled "window / tab".
   */
  public static final class WindowChoice {
    public final int windowId;
    public final int tabId;
    public final String label;

    WindowChoice(int windowId, int tabId, String label) {
      this.windowId = windowId;
      this.tabId = tabId;
      this.label = label;
    }
  }

  /**
   * Public entry without a transaction; queries and security checks run outside any transaction.
   */
  public static List<WindowChoice> windows(Properties ctx, Entity entity, int recordId) {
    return windows(ctx, entity, recordId, null);
  }

  /**
   * Checks read access to the record before listing anything. Each active, non-read-only tab on
   * the entity's table is kept only if the role has access to its window. Labels prefer the es_CL
   * translations, and NULLIF lets an empty translation fall back to the base name.
   */
  static List<WindowChoice> windows(Properties ctx, Entity entity, int recordId, String trxName) {
    AssistantSecurity.requireRecordRead(ctx, entity.tableId, recordId, trxName);
    MRole role = AssistantSecurity.requireRole(ctx);
    List<WindowChoice> result = new ArrayList<>();
    try (PreparedStatement prepared = DB.prepareStatement(
        "SELECT t.AD_Window_ID,t.AD_Tab_ID,"
            + "COALESCE(NULLIF(wt.Name,''),w.Name)||' / '||"
            + "COALESCE(NULLIF(tt.Name,''),t.Name) "
            + "FROM adempiere.AD_Tab t "
            + "JOIN adempiere.AD_Window w ON w.AD_Window_ID=t.AD_Window_ID "
            + "LEFT JOIN adempiere.AD_Window_Trl wt "
            + "ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language='es_CL' "
            + "LEFT JOIN adempiere.AD_Tab_Trl tt "
            + "ON tt.AD_Tab_ID=t.AD_Tab_ID AND tt.AD_Language='es_CL' "
            + "WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y' "
            + "AND t.IsReadOnly='N' ORDER BY t.AD_Window_ID,t.TabLevel,t.SeqNo,t.AD_Tab_ID",
        null)) {
      prepared.setInt(1, entity.tableId);
      try (ResultSet rs = prepared.executeQuery()) {
        while (rs.next()) {
          // getWindowAccess returns a Boolean; both null and FALSE exclude the row.
          if (Boolean.TRUE.equals(role.getWindowAccess(rs.getInt(1)))) {
            result.add(new WindowChoice(rs.getInt(1), rs.getInt(2), rs.getString(3)));
          }
        }
      }
    } catch (SQLException failure) {
      // The SQLException is wrapped, so callers only see the application's runtime exception.
      throw new AdempiereException("No fue posible consultar las ventanas autorizadas.", failure);
    }
    return immutable(result);
  }

  /**
   * Requested value for one column. A window or tab id of 0 lets resolve pick the tab, and preview
   * rejects a null column.
   */
  public static final class Change {
    public final Entity entity;
    public final String column;
    public final Object value;
    public final int windowId;
    public final int tabId;

    public Change(Entity entity, String column, Object value, int windowId, int tabId) {
      this.entity = Objects.requireNonNull(entity);
      this.column = column;
      // The raw value is kept untyped here; preview converts it with typed() against the field's
      // display type.
      this.value = copy(value);
      this.windowId = windowId;
      this.tabId = tabId;
    }
  }

  /**
   * One column whose value differs between the snapshots before and after. derived is true when
   * the column was not requested but changed through setters or prepareNative.
   */
  public static final class Revision {
    public final Entity entity;
    public final int recordId;
    public final String column;
    public final String label;
    public final Object before;
    public final Object after;
    public final boolean derived;

    Revision(Entity entity, int recordId, String column, String label, Object before, Object after,
        boolean derived) {
      this.entity = entity;
      this.recordId = recordId;
      this.column = column;
      this.label = label;
      this.before = copy(before);
      this.after = copy(after);
      this.derived = derived;
    }
  }

  /**
   * Result of preview, to be passed unchanged to confirm. The private members hold everything
   * persist needs to rebuild and compare the preview. consumed flips only once, so a proposal can
   * be confirmed at most once.
   */
  public static final class Proposal {
    public final int selectedUserId;
    public final int partnerId;
    public final List<Revision> revisions;
    public final String executionToken;
    private final List<Change> changes;
    private final Map<Entity, State> states;
    private final String stamp;
    private final String skillKey;
    private final String skillHash;
    private final String proposalHash;
    private final String selectedUserVersion;
    /**
     * Fixed at construction; current() and isExpired compare against it with >=.
     */
    private final long expires = System.currentTimeMillis() + LIFETIME_MS;
    private final AtomicBoolean consumed = new AtomicBoolean();

    /**
     * Builds the canonical string in a fixed order: session stamp, user id and version, partner
     * id, skill key and hash, then each state as entity:record:version, then each revision as
     * entity:column:before:after. For example, a USER state for record 100 with version v adds
     * "|USER:100:v". executionToken is random and is not part of the hash, so a rebuilt proposal
     * can match the original hash.
     */
    Proposal(Properties ctx, int selectedUserId, int partnerId, String selectedUserVersion,
        List<Change> changes, Map<Entity, State> states, List<Revision> revisions,
        String skillKey, String skillHash) {
      this.selectedUserId = selectedUserId;
      this.partnerId = partnerId;
      this.changes = immutable(changes);
      this.states = Collections.unmodifiableMap(new LinkedHashMap<>(states));
      this.revisions = immutable(revisions);
      this.stamp = AssistantSecurity.authorizationStamp(ctx);
      this.skillKey = skillKey;
      this.skillHash = skillHash;
      this.selectedUserVersion = selectedUserVersion;
      this.executionToken = UUID.randomUUID().toString();
      StringBuilder canonical = new StringBuilder(stamp)
          .append('|').append(selectedUserId).append('|').append(selectedUserVersion)
          .append('|').append(partnerId).append('|').append(skillKey)
          .append('|').append(skillHash);
      // states is iterated in insertion order, which preview fills in Entity order, so the same
      // input always yields the same string.
      for (State state : states.values()) {
        canonical.append('|').append(state.entity)
            .append(':').append(state.recordId).append(':').append(state.version);
      }
      for (Revision revision : revisions) {
        canonical.append('|').append(revision.entity).append(':').append(revision.column)
            .append(':').append(encoded(revision.before))
            .append(':').append(encoded(revision.after));
      }
      this.proposalHash = hash(canonical.toString());
    }

    /**
     * A non-execution check, so it also fails once the proposal has been consumed.
     */
    public void requireCurrent(Properties ctx) {
      current(ctx, null, false);
    }

    void requireCurrent(Properties ctx, String trxName) {
      current(ctx, trxName, false);
    }

    boolean isExpired() {
      return System.currentTimeMillis() >= expires;
    }

    /**
     * Builds one Spanish line per revision. Booleans appear as Sí or No and null as "vacío", and
     * model-derived changes are flagged.
     */
    public String review() {
      StringBuilder result = new StringBuilder();
      for (Revision revision : revisions) {
        result.append(revision.entity == Entity.USER ? "Usuario: " : "Socio asociado: ")
            .append(revision.label).append(" «").append(display(revision.before))
            .append("» → «").append(display(revision.after)).append("»")
            .append(revision.derived ? " (derivado del modelo).\n" : ".\n");
      }
      return result.append("Confirma estos cambios para guardarlos juntos.").toString();
    }

    /**
     * Order of checks: consumed flag (skipped during execution, because confirm sets it just
     * before persisting), expiry, authorization stamp, user read access and unchanged user
     * version, current skill, unchanged partner link, then for each entity its authorization, row
     * version and read access to every revised column. Any mismatch throws the stale exception.
     */
    private void current(Properties ctx, String trxName, boolean execution) {
      if ((!execution && consumed.get()) || System.currentTimeMillis() >= expires
          || !stamp.equals(AssistantSecurity.authorizationStamp(ctx))) {
        throw stale();
      }
      AssistantSecurity.requireRecordRead(ctx, MUser.Table_ID, selectedUserId, trxName);
      // The user's version is compared even when only partner fields change, so any update to the
      // user row invalidates the proposal.
      if (!selectedUserVersion.equals(IlwaRecordFields.version(Entity.USER, selectedUserId, trxName))) {
        throw stale();
      }
      requireSkill(ctx, skillKey, skillHash, trxName);
      // partnerId is positive only when the preview contained a partner change.
      if (partnerId > 0) {
        AssistantSecurity.requireFields(ctx, MUser.Table_ID, "C_BPartner_ID");
        if (new MUser(ctx, selectedUserId, trxName).getC_BPartner_ID() != partnerId) {
          throw stale();
        }
      }
      for (State state : states.values()) {
        authorize(ctx, state.entity, state.recordId, state.windowId, state.tabId, trxName);
        if (!state.version.equals(version(state.entity, state.recordId, trxName))) {
          throw stale();
        }
        // Only the columns revised on this state's entity are checked for read access on its
        // table.
        List<String> columns = new ArrayList<>();
        for (Revision revision : revisions) {
          if (revision.entity == state.entity) {
            columns.add(revision.column);
          }
        }
        AssistantSecurity.requireFields(ctx, state.entity.tableId, columns.toArray(new String[0]));
      }
    }
  }

  /**
   * Public entry without a transaction.
   */
  public static Catalog catalog(Properties ctx, Entity entity, int recordId, int windowId,
      int tabId) {
    return catalog(ctx, entity, recordId, windowId, tabId, null);
  }

  /**
   * Lists every available field of the resolved tab with the record's current value. Yes/No fields
   * get fixed Sí/No choices. List fields get up to 50 options, and if their reference cannot be
   * built because context is missing, the message becomes the field's native-only reason. Other
   * lookups get no options here. Closing the surface disposes its grid window.
   */
  static Catalog catalog(Properties ctx, Entity entity, int recordId, int windowId, int tabId,
      String trxName) {
    try (Surface surface = open(ctx, entity, recordId, windowId, tabId, trxName)) {
      List<Field> fields = new ArrayList<>();
      for (GridField field : surface.tab.getFields()) {
        if (available(surface, field)) {
          String referenceReason = "";
          List<Choice> options = new ArrayList<>();
          if (field.getDisplayType() == DisplayType.YesNo) {
            options.add(new Choice(Boolean.TRUE, "Sí"));
            options.add(new Choice(Boolean.FALSE, "No"));
          } else if (field.getDisplayType() == DisplayType.List) {
            try {
              options = options(surface, field, null, 50);
            } catch (IllegalArgumentException incompleteContext) {
              referenceReason = incompleteContext.getMessage();
            }
          }
          fields.add(new Field(field, surface.record.get_Value(field.getColumnName()),
              options, referenceReason));
        }
      }
      return new Catalog(surface, fields);
    }
  }

  public static List<Choice> choices(Properties ctx, Entity entity, int recordId, int windowId,
      int tabId, String column, String search, int limit) {
    return choices(ctx, entity, recordId, windowId, tabId, column, search, limit, null);
  }

  /**
   * The limit must be 1 to 100 and the search at most 200 UTF-16 units, checked before any window
   * is opened. The column must name a field that passes available(), so choices cannot be listed
   * for hidden or protected columns.
   */
  static List<Choice> choices(Properties ctx, Entity entity, int recordId, int windowId,
      int tabId, String column, String search, int limit, String trxName) {
    if (limit < 1 || limit > 100 || (search != null && search.length() > 200)) {
      throw new IllegalArgumentException("Búsqueda de referencia inválida.");
    }
    try (Surface surface = open(ctx, entity, recordId, windowId, tabId, trxName)) {
      GridField field = surface.tab.getField(column);
      if (field == null || !available(surface, field)) {
        throw denied();
      }
      return immutable(options(surface, field, search, limit));
    }
  }

  /**
   * Uses the built-in skill identity.
   */
  public static Proposal preview(Properties ctx, int selectedUserId, List<Change> requested) {
    return preview(ctx, selectedUserId, requested, SERVICE_KEY, SERVICE_HASH);
  }

  static Proposal preview(Properties ctx, int selectedUserId, List<Change> requested,
      String trxName) {
    return preview(ctx, selectedUserId, requested, SERVICE_KEY, SERVICE_HASH, trxName);
  }

  public static Proposal preview(Properties ctx, int selectedUserId, List<Change> requested,
      String skillKey, String skillHash) {
    return preview(ctx, selectedUserId, requested, skillKey, skillHash, null);
  }

  /**
   * Input rules: 1 to 100 changes, a skill key of 1 to 80 letters, digits or underscores, and a
   * skill hash of exactly 64 lowercase hex characters. Anything else is rejected before any
   * database access.
   */
  static Proposal preview(Properties ctx, int selectedUserId, List<Change> requested,
      String skillKey, String skillHash, String trxName) {
    if (requested == null || requested.isEmpty() || requested.size() > 100
        || skillKey == null || !skillKey.matches("[A-Za-z0-9_]{1,80}")
        || skillHash == null || !skillHash.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("La propuesta de campos no es válida.");
    }
    AssistantSecurity.requireRecordRead(ctx, MUser.Table_ID, selectedUserId, trxName);
    requireSkill(ctx, skillKey, skillHash, trxName);
    // Captured before any setter runs; current() later compares the live row against it.
    String selectedUserVersion = version(Entity.USER, selectedUserId, trxName);
    // The partner is looked up only when some change targets it; otherwise partnerId stays 0 and
    // no partner state is built.
    boolean partnerNeeded = requested.stream().anyMatch(change -> change.entity == Entity.PARTNER);
    int partnerId = 0;
    if (partnerNeeded) {
      AssistantSecurity.requireFields(ctx, MUser.Table_ID, "C_BPartner_ID");
      partnerId = new MUser(ctx, selectedUserId, trxName).getC_BPartner_ID();
      if (partnerId <= 0) {
        throw new IllegalArgumentException("El usuario seleccionado no tiene socio asociado.");
      }
    }

    Map<Entity, State> states = new LinkedHashMap<>();
    List<Revision> revisions = new ArrayList<>();
    List<Change> normalized = new ArrayList<>();
    // Entities are processed in enum order, USER then PARTNER, whatever the request order. This
    // keeps states and revisions in a stable order, so the hash of a rebuilt proposal can match.
    for (Entity entity : Entity.values()) {
      List<Change> entityChanges = new ArrayList<>();
      for (Change change : requested) {
        if (change.entity == entity) {
          entityChanges.add(change);
        }
      }
      if (entityChanges.isEmpty()) {
        continue;
      }
      // The first change of an entity decides its window and tab; every other change for that
      // entity must name the same pair.
      Change first = entityChanges.get(0);
      int recordId = entity == Entity.USER ? selectedUserId : partnerId;
      try (Surface surface = open(ctx, entity, recordId, first.windowId, first.tabId, trxName)) {
        // Snapshot of every column before any setter, used for the revision diff.
        Map<String, Object> before = values(surface.record);
        Map<String, GridField> fields = new LinkedHashMap<>();
        for (Change change : entityChanges) {
          // Rejects a second change to the same column; for example, two USER changes for Name
          // fail here.
          if (change.windowId != first.windowId || change.tabId != first.tabId
              || change.column == null || fields.containsKey(change.column)) {
            throw new IllegalArgumentException(
                "Cada entidad debe usar una sola pestaña y cada campo una sola vez.");
          }
          GridField field = surface.tab.getField(change.column);
          if (field == null || !available(surface, field)) {
            throw denied();
          }
          // Fields with callouts or compound editors are refused outright rather than edited
          // without their side effects.
          String nativeReason = nativeReason(field);
          if (!nativeReason.isEmpty()) {
            throw new IllegalArgumentException(field.getHeader() + ": " + nativeReason);
          }
          fields.put(change.column, field);
          // When the lookup key does not end in _ID, the value is typed as a String so that a text
          // key is not parsed as a number; otherwise the field's own display type decides the
          // conversion.
          Object typedValue = field.getLookup() instanceof MLookup
              && !numericKey(((MLookup) field.getLookup()).getLookupInfo())
                  ? typed(DisplayType.String, field.getFieldLength(), change.value)
                  : typed(field.getDisplayType(), field.getFieldLength(), change.value);
          if (missingMandatory(field, typedValue)) {
            throw new IllegalArgumentException(field.getHeader() + " es obligatorio.");
          }
          // The setter runs and context is refreshed before the next change, so later fields'
          // display, edit and validation logic see earlier values, and the order of changes
          // matters.
          apply(surface.record, field, typedValue);
          surface.refreshContext();
          // Stores the typed value with the resolved window and tab, so the rebuild in persist
          // opens the same tab even when the request passed 0 for either.
          normalized.add(new Change(entity, change.column, copy(typedValue),
              surface.windowId, surface.tabId));
        }
        // Write access is checked for all requested columns together, after every setter has run.
        AssistantSecurity.requireFieldsWrite(ctx, entity.tableId,
            fields.keySet().toArray(new String[0]));
        // May change further columns through the model; these then appear as derived revisions.
        prepareNative(ctx, surface.record, before, trxName);
        surface.refreshContext();
        // Checked after the changes, so a new organization or client value must still leave the
        // record updatable by the role.
        if (surface.record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
            || !surface.role.isOrgAccess(surface.record.getAD_Org_ID(), true)
            || !surface.role.canUpdate(surface.record.getAD_Client_ID(),
                surface.record.getAD_Org_ID(), entity.tableId, recordId, false)) {
          throw denied();
        }
        // Rechecks availability because new values can change display or read-only logic. Each
        // requested value must also satisfy mandatory rules and resolve to exactly one active
        // option of its reference.
        for (GridField field : fields.values()) {
          if (!available(surface, field)) {
            throw new IllegalArgumentException(
                "El cambio deja el campo fuera de las condiciones editables de la pestaña.");
          }
          Object changedValue = surface.record.get_Value(field.getColumnName());
          if (missingMandatory(field, changedValue)) {
            throw new IllegalArgumentException(field.getHeader() + " es obligatorio.");
          }
          reference(surface, field, changedValue);
        }
        // Every displayed field of the tab must remain filled, not only the requested ones.
        for (GridField field : surface.tab.getFields()) {
          if (field.isDisplayed(true)
              && missingMandatory(field, surface.record.get_Value(field.getColumnName()))) {
            throw new IllegalArgumentException(
                field.getHeader() + " es obligatorio en el contexto propuesto.");
          }
        }
        Map<String, Object> after = values(surface.record);
        // Each column that differs, including one changed only by the model, needs read and write
        // access. Its label falls back to the column name when the column is not on the tab.
        for (String column : before.keySet()) {
          if (!same(before.get(column), after.get(column))) {
            GridField field = surface.tab.getField(column);
            boolean derived = !fields.containsKey(column);
            AssistantSecurity.requireFields(ctx, entity.tableId, column);
            AssistantSecurity.requireFieldsWrite(ctx, entity.tableId, column);
            revisions.add(new Revision(entity, recordId, column,
                field == null ? column : field.getHeader(), before.get(column),
                after.get(column), derived));
          }
        }
        // The version is read again, but nothing has been saved, so it equals the stored row's
        // version and persist can compare against it.
        states.put(entity, new State(entity, recordId, surface.windowId, surface.tabId,
            version(entity, recordId, trxName), after));
      }
    }
    // A request whose values are all already stored yields no revisions and is rejected.
    if (revisions.isEmpty()) {
      throw new IllegalArgumentException("Los valores solicitados ya están guardados.");
    }
    return new Proposal(ctx, selectedUserId, partnerId, selectedUserVersion, normalized,
        states, revisions, skillKey, skillHash);
  }

  /**
   * Confirms in a transaction of its own. The compare-and-set lets only one of two concurrent
   * confirms proceed. consumed stays true after a failure, so a failed proposal needs a new
   * preview. Any failure rolls back the whole transaction, and closing it runs in every case.
   */
  public static void confirm(Properties ctx, Proposal proposal) {
    proposal.requireCurrent(ctx);
    if (!proposal.consumed.compareAndSet(false, true)) {
      throw stale();
    }
    String localTrx = Trx.createTrxName("IlwaRecordFields");
    Trx transaction = Trx.get(localTrx, true);
    try {
      persist(ctx, proposal, localTrx);
      transaction.commit(true);
    } catch (Exception failure) {
      transaction.rollback();
      // Runtime exceptions are rethrown unchanged; checked ones are wrapped.
      throw failure instanceof RuntimeException ? (RuntimeException) failure
          : new AdempiereException("No fue posible guardar los campos revisados.", failure);
    } finally {
      transaction.close();
    }
  }

  /**
   * Runs inside the caller's transaction. Trx.get with false does not create one, so an unknown
   * name gives null and is rejected. A savepoint limits a rollback to this work, and the caller
   * stays responsible for commit.
   */
  static void confirm(Properties ctx, Proposal proposal, String caller) {
    Trx transaction = caller == null ? null : Trx.get(caller, false);
    if (transaction == null) {
      throw new IllegalArgumentException("La transacción debe pertenecer al llamador.");
    }
    // Checked within the caller's transaction so that version reads see that transaction's state.
    proposal.current(ctx, caller, false);
    if (!proposal.consumed.compareAndSet(false, true)) {
      throw stale();
    }
    Savepoint savepoint = null;
    try {
      savepoint = transaction.setSavepoint(null);
      persist(ctx, proposal, caller);
      transaction.releaseSavepoint(savepoint);
    } catch (Exception failure) {
      if (savepoint != null) {
        try {
          transaction.rollback(savepoint);
        } catch (SQLException rollbackFailure) {
          // A failed rollback to the savepoint is attached to the original failure instead of
          // replacing it.
          failure.addSuppressed(rollbackFailure);
        }
      }
      throw failure instanceof RuntimeException ? (RuntimeException) failure
          : new AdempiereException("No fue posible guardar la propuesta en la transacción "
              + "del llamador.", failure);
    }
  }

  /**
   * Order matters. First a check, then row locks (user first, then partner), then a second check
   * under the locks so versions can no longer change. The preview is then rebuilt in the same
   * transaction and must match the hash and every after value. Only then is the execution row
   * claimed, the models saved and verified, and the execution marked completed.
   */
  private static void persist(Properties ctx, Proposal proposal, String trxName) {
    proposal.current(ctx, trxName, true);
    lock(ctx, Entity.USER, proposal.selectedUserId, trxName);
    for (State state : proposal.states.values()) {
      if (state.entity != Entity.USER) {
        lock(ctx, state.entity, state.recordId, trxName);
      }
    }
    proposal.current(ctx, trxName, true);
    // The rebuild reuses the normalized changes, so the values and resolved tabs are the ones the
    // user reviewed.
    Proposal rebuilt = preview(ctx, proposal.selectedUserId, proposal.changes,
        proposal.skillKey, proposal.skillHash, trxName);
    if (!rebuilt.proposalHash.equals(proposal.proposalHash)) {
      throw stale();
    }
    // Compares every column of each entity's after snapshot with same(), so BigDecimal scale and
    // byte array identity do not count as differences.
    for (State state : proposal.states.values()) {
      for (String column : state.after.keySet()) {
        if (!same(state.after.get(column), rebuilt.states.get(state.entity).after.get(column))) {
          throw stale();
        }
      }
    }

    int actor = Env.getAD_User_ID(ctx);
    // ON CONFLICT DO NOTHING returns 0 when this client already has a row for the token, so a
    // proposal replayed after a committed confirm fails at this point.
    int inserted = DB.executeUpdateEx(
        "INSERT INTO adempiere.AJ_IlwaSkillExecution "
            + "(AD_Client_ID,AD_Org_ID,AD_User_ID,AD_Role_ID,Created,CreatedBy,"
            + "Updated,UpdatedBy,IsActive,ExecutionToken,ProposalHash,SkillKey,"
            + "SkillContentHash,Status) VALUES (?,?,?,?,now(),?,now(),?,'Y',?,?,?,?,'CLAIMED') "
            + "ON CONFLICT (AD_Client_ID,ExecutionToken) DO NOTHING",
        new Object[] { Env.getAD_Client_ID(ctx), Env.getAD_Org_ID(ctx), actor,
            Env.getAD_Role_ID(ctx), actor, actor, proposal.executionToken,
            proposal.proposalHash, proposal.skillKey, proposal.skillHash },
        trxName);
    if (inserted != 1) {
      throw new IllegalStateException(
          "Esta confirmación ya fue utilizada. Consulta el resultado guardado.");
    }

    for (State state : proposal.states.values()) {
      // Fresh model instance that is actually saved; the surface works on its own instance for
      // context and availability.
      PO record = model(ctx, state.entity, state.recordId, trxName);
      // One surface per entity re-checks that each field is still available under the current
      // role and tab before its setter is applied, with the earlier changes already in context.
      try (Surface surface = open(ctx, state.entity, state.recordId, state.windowId,
          state.tabId, trxName)) {
        for (Change change : proposal.changes) {
          if (change.entity == state.entity) {
            GridField field = surface.tab.getField(change.column);
            if (field == null || !available(surface, field)) {
              throw denied();
            }
            // Applies the value to the surface record and refreshes context before the saved
            // record gets the same value.
            apply(surface.record, field, change.value);
            surface.refreshContext();
            apply(record, field, change.value);
          }
        }
      }
      // saveEx throws on a rejected save, which reaches the rollback in confirm.
      record.saveEx();
      // Reloads the row and compares it with the preview's after values. Updated and UpdatedBy are
      // skipped because saving always sets them.
      PO saved = model(ctx, state.entity, state.recordId, trxName);
      Map<String, Object> actualAfter = values(saved);
      for (Map.Entry<String, Object> expected : state.after.entrySet()) {
        if (!audit(expected.getKey())
            && !same(expected.getValue(), actualAfter.get(expected.getKey()))) {
          throw new IllegalStateException(
              "El modelo produjo cambios adicionales. Abre la ventana nativa y revisa "
                  + "el resultado antes de guardar.");
        }
      }
    }
    // Completes only the row this call claimed, matching token and hash while still CLAIMED. With
    // three revisions, ResultJSON is {"status":"COMPLETED","changedFields":3}.
    if (DB.executeUpdateEx(
        "UPDATE adempiere.AJ_IlwaSkillExecution SET Status='COMPLETED',CompletedAt=now(),"
            + "Updated=now(),UpdatedBy=?,ResultJSON=CAST(? AS jsonb) "
            + "WHERE AD_Client_ID=? AND ExecutionToken=? AND ProposalHash=? "
            + "AND Status='CLAIMED'",
        new Object[] { actor,
            "{\"status\":\"COMPLETED\",\"changedFields\":" + proposal.revisions.size() + "}",
            Env.getAD_Client_ID(ctx), proposal.executionToken, proposal.proposalHash },
        trxName) != 1) {
      throw new IllegalStateException("No fue posible certificar la ejecución.");
    }
  }

  /**
   * Private grid window reduced to the single requested tab and built over an isolated context
   * copy. Unreadable, protected and encrypted columns are removed before the tab exists. Must be
   * closed to dispose the window, which every caller does with try-with-resources.
   */
  private static final class Surface implements AutoCloseable {
    final Properties ctx;
    final Entity entity;
    final int windowId;
    final int tabId;
    final PO record;
    final GridWindow window;
    final GridTab tab;
    final Set<Integer> readable;
    final MRole role;

    Surface(Properties ctx, Entity entity, PO record, int windowId, int tabId) {
      this.ctx = ctx;
      this.entity = entity;
      this.record = record;
      this.windowId = windowId;
      this.tabId = tabId;
      this.role = AssistantSecurity.requireRole(ctx);
      // Column ids the role may read on this table; later used both to filter field definitions
      // and in available().
      this.readable = AssistantSecurity.readableColumns(ctx, entity.tableId);
      // A null window definition is treated as no access.
      GridWindowVO vo = GridWindowVO.create(ctx, WINDOW_NO, windowId);
      if (vo == null) {
        throw denied();
      }
      GridTabVO selected = null;
      for (GridTabVO candidate : vo.Tabs) {
        if (candidate != null && candidate.AD_Tab_ID == tabId) {
          selected = candidate;
        }
      }
      if (selected == null) {
        throw denied();
      }
      // Context is seeded before the tab's where clause is parsed, so references to the record's
      // columns resolve.
      seed(ctx, selected.TabNo, record);
      // Clears the definition's read-only flag before the tab is built; the built tab's own
      // isReadOnly() is checked once context is refreshed.
      selected.IsReadOnly = false;
      // The parsed clause must be non-empty, and a count filtered by it must find this record
      // exactly once; otherwise the record is outside the tab and access is denied.
      if (selected.WhereClause != null && !selected.WhereClause.isEmpty()) {
        String where = Env.parseContext(ctx, WINDOW_NO, selected.WhereClause, false);
        if (where.isEmpty() || DB.getSQLValueEx(record.get_TrxName(),
            "SELECT COUNT(*) FROM adempiere." + entity.table + " " + entity.table
                + " WHERE " + entity.key + "=? AND (" + where + ")",
            record.get_ID()) != 1) {
          throw denied();
        }
      }
      // Removing these field definitions before the GridTab is built means no GridField ever
      // exists for them.
      selected.getFields().removeIf(field -> !readable.contains(field.AD_Column_ID)
          || AssistantSecurity.isProtectedColumnName(field.ColumnName)
          || field.IsEncryptedColumn || field.IsEncryptedField);
      // Replaces field headers with es_CL translations, with empty translations falling back to
      // the base field name.
      Map<Integer, String> spanish = new LinkedHashMap<>();
      try (PreparedStatement label = DB.prepareStatement(
          "SELECT f.AD_Field_ID,COALESCE(NULLIF(trl.Name,''),f.Name) "
              + "FROM adempiere.AD_Field f LEFT JOIN adempiere.AD_Field_Trl trl "
              + "ON trl.AD_Field_ID=f.AD_Field_ID AND trl.AD_Language='es_CL' "
              + "WHERE f.AD_Tab_ID=? AND f.IsActive='Y'", null)) {
        label.setInt(1, tabId);
        try (ResultSet rs = label.executeQuery()) {
          while (rs.next()) {
            spanish.put(rs.getInt(1), rs.getString(2));
          }
        }
      } catch (SQLException failure) {
        throw new AdempiereException("No fue posible leer las etiquetas en español de Chile.",
            failure);
      }
      for (GridFieldVO field : selected.getFields()) {
        if (spanish.containsKey(field.AD_Field_ID)) {
          field.Header = spanish.get(field.AD_Field_ID);
        }
      }
      // Keeping only the selected tab makes it tab 0 of the new window.
      vo.Tabs.clear();
      vo.Tabs.add(selected);
      this.window = new GridWindow(vo, true);
      this.tab = window.getTab(0);
      // A failed init disposes the window before denying, since close() is never reached from a
      // throwing constructor.
      if (!tab.initTab(false)) {
        window.dispose();
        throw denied();
      }
      // Context must hold the record's values before isDisplayed and isReadOnly are evaluated.
      refreshContext();
      if (!tab.isDisplayed() || tab.isReadOnly()) {
        window.dispose();
        throw denied();
      }
    }

    /**
     * Re-seeds context from the record, then pushes each column value that exists on the record
     * into its GridField and updates that field's context. This lets display, read-only and
     * mandatory logic follow the latest setter calls.
     */
    void refreshContext() {
      seed(ctx, tab.getTabNo(), record);
      for (GridField field : tab.getFields()) {
        if (record.get_ColumnIndex(field.getColumnName()) >= 0) {
          field.setValue(copy(record.get_Value(field.getColumnName())), false);
          field.updateContext();
        }
      }
    }

    @Override
    public void close() {
      window.dispose();
    }
  }

  /**
   * Per-entity snapshot used by current() and persist: resolved window and tab, row version and
   * the complete after values.
   */
  private static final class State {
    final Entity entity;
    final int recordId;
    final int windowId;
    final int tabId;
    final String version;
    final Map<String, Object> after;

    State(Entity entity, int recordId, int windowId, int tabId, String version,
        Map<String, Object> after) {
      this.entity = entity;
      this.recordId = recordId;
      this.windowId = windowId;
      this.tabId = tabId;
      this.version = version;
      this.after = Collections.unmodifiableMap(new LinkedHashMap<>(after));
    }
  }

  /**
   * Resolves and authorizes first. Context is then copied into a new Properties, so values seeded
   * under WINDOW_NO go into the copy and not into the caller's session context.
   */
  private static Surface open(Properties ctx, Entity entity, int recordId, int windowId,
      int tabId, String trxName) {
    int[] resolved = resolve(ctx, entity, windowId, tabId);
    authorize(ctx, entity, recordId, resolved[0], resolved[1], trxName);
    Properties isolated = new Properties();
    isolated.putAll(ctx);
    return new Surface(isolated, entity, model(isolated, entity, recordId, trxName),
        resolved[0], resolved[1]);
  }

  /**
   * Collects active, non-read-only tabs on the entity's table, limited to the given window and tab
   * when these are non-zero, and kept only if the role can access the window. Exactly one match is
   * returned. For example, window 0 and tab 0 with two editable tabs asks the caller to choose,
   * and no match is denied.
   */
  private static int[] resolve(Properties ctx, Entity entity, int windowId, int tabId) {
    MRole role = AssistantSecurity.requireRole(ctx);
    List<int[]> matches = new ArrayList<>();
    try (PreparedStatement prepared = DB.prepareStatement(
        "SELECT t.AD_Window_ID,t.AD_Tab_ID FROM adempiere.AD_Tab t "
            + "JOIN adempiere.AD_Window w ON w.AD_Window_ID=t.AD_Window_ID "
            + "WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y' "
            + "AND t.IsReadOnly='N' AND (?=0 OR t.AD_Window_ID=?) "
            + "AND (?=0 OR t.AD_Tab_ID=?) "
            + "ORDER BY CASE WHEN t.AD_Window_ID=? THEN 0 ELSE 1 END,"
            + "t.TabLevel,t.SeqNo,t.AD_Tab_ID", null)) {
      prepared.setInt(1, entity.tableId);
      prepared.setInt(2, windowId);
      prepared.setInt(3, windowId);
      prepared.setInt(4, tabId);
      prepared.setInt(5, tabId);
      prepared.setInt(6, entity.defaultWindow);
      try (ResultSet rows = prepared.executeQuery()) {
        while (rows.next()) {
          if (Boolean.TRUE.equals(role.getWindowAccess(rows.getInt(1)))) {
            matches.add(new int[] { rows.getInt(1), rows.getInt(2) });
          }
        }
      }
    } catch (SQLException failure) {
      throw new AdempiereException("No fue posible resolver la pestaña editable.", failure);
    }
    if (matches.size() == 1) {
      return matches.get(0);
    }
    if (matches.size() > 1) {
      throw new IllegalArgumentException(
          "Selecciona la ventana y pestaña donde quieres editar el registro.");
    }
    throw denied();
  }

  /**
   * Checks, in order: the assistant capability, window write, table write, and record read. The
   * tab must belong to the window and table and be active and writable. The loaded record must
   * have the requested id and the session's client, and the role needs org access, record access
   * and update rights on it.
   */
  private static void authorize(Properties ctx, Entity entity, int recordId, int windowId,
      int tabId, String trxName) {
    if (!AssistantCapabilities.ilwaExecute(ctx)) {
      throw denied();
    }
    MRole role = AssistantSecurity.requireRole(ctx);
    AssistantSecurity.requireWindowWrite(ctx, windowId);
    AssistantSecurity.requireTableWrite(ctx, entity.tableId);
    AssistantSecurity.requireRecordRead(ctx, entity.tableId, recordId, trxName);
    if (DB.getSQLValueEx(trxName,
        "SELECT COUNT(*) FROM adempiere.AD_Tab WHERE AD_Tab_ID=? AND AD_Window_ID=? "
            + "AND AD_Table_ID=? AND IsActive='Y' AND IsReadOnly='N'",
        tabId, windowId, entity.tableId) != 1) {
      throw denied();
    }
    PO record = model(ctx, entity, recordId, trxName);
    if (record.get_ID() != recordId || record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || !role.isOrgAccess(record.getAD_Org_ID(), true)
        || !role.isRecordAccess(entity.tableId, recordId, false)
        || !role.canUpdate(record.getAD_Client_ID(), record.getAD_Org_ID(), entity.tableId,
            recordId, false)) {
      throw denied();
    }
  }

  /**
   * A field is usable only if its column is readable, it is not a key, encrypted, virtual or
   * protected column, it is displayed and editable in the current context, and the role has column
   * access.
   */
  private static boolean available(Surface surface, GridField field) {
    return field != null && surface.readable.contains(field.getAD_Column_ID())
        && !field.isKey() && !field.isEncrypted() && !field.isVirtualColumn()
        && !AssistantSecurity.isProtectedColumnName(field.getColumnName())
        && field.isDisplayed(true) && field.isEditable(true)
        && surface.role.isColumnAccess(surface.entity.tableId,
            field.getAD_Column_ID(), false);
  }

  /**
   * An empty string means the field can be edited here; any other result is the message shown to
   * send the user to the native window.
   */
  private static String nativeReason(GridField field) {
    if (field.getCallout() != null && !field.getCallout().trim().isEmpty()) {
      return "Este campo ejecuta un callout; continúa en su ventana nativa para "
          + "revisar sus efectos.";
    }
    int type = field.getDisplayType();
    if (type == DisplayType.Button || type == DisplayType.Binary
        || type == DisplayType.Image || type == DisplayType.PAttribute
        || type == DisplayType.Location || type == DisplayType.Account
        || type == DisplayType.Assignment) {
      return "Este campo utiliza un editor compuesto; continúa en su ventana nativa.";
    }
    return "";
  }

  /**
   * Converts a raw value by display type. Yes/No accepts Y, true, sí or si and N, false or no,
   * ignoring case. ID and Integer accept only exact integers, so "12.0" gives 12 and "12.5" fails.
   * Numeric keeps the BigDecimal as written, so "3.50" keeps scale 2. Time "08:30" becomes that
   * time on 1970-01-01. A date of ten characters becomes midnight of that day, and a longer value
   * is read as a date-time with its space replaced by T. Text is limited by code points, and an
   * empty string becomes null.
   */
  static Object typed(int displayType, int length, Object raw) {
    if (raw == null) {
      return null;
    }
    if (displayType == DisplayType.YesNo) {
      if (raw instanceof Boolean) {
        return raw;
      }
      String value = raw.toString().trim();
      if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("true")
          || value.equalsIgnoreCase("sí") || value.equalsIgnoreCase("si")) {
        return Boolean.TRUE;
      }
      if (value.equalsIgnoreCase("N") || value.equalsIgnoreCase("false")
          || value.equalsIgnoreCase("no")) {
        return Boolean.FALSE;
      }
      throw new IllegalArgumentException("Seleccione Sí o No.");
    }
    // intValueExact also rejects values outside the int range.
    if (DisplayType.isID(displayType) || displayType == DisplayType.Integer) {
      try {
        return new BigDecimal(raw.toString().trim()).intValueExact();
      } catch (ArithmeticException | NumberFormatException invalid) {
        throw new IllegalArgumentException("Seleccione un identificador entero válido.");
      }
    }
    if (DisplayType.isNumeric(displayType)) {
      try {
        return new BigDecimal(raw.toString().trim());
      } catch (NumberFormatException invalid) {
        throw new IllegalArgumentException("Ingrese un número decimal válido.");
      }
    }
    if (DisplayType.isDate(displayType)) {
      if (raw instanceof Timestamp) {
        return copy(raw);
      }
      try {
        String value = raw.toString().trim();
        if (displayType == DisplayType.Time) {
          return Timestamp.valueOf(LocalTime.parse(value).atDate(LocalDate.of(1970, 1, 1)));
        }
        return Timestamp.valueOf(value.length() == 10 ? LocalDate.parse(value).atStartOfDay()
            : LocalDateTime.parse(value.replace(' ', 'T')));
      } catch (DateTimeException invalid) {
        throw new IllegalArgumentException(
            "Ingrese una fecha válida en formato aaaa-mm-dd y, si corresponde, hh:mm:ss.");
      }
    }
    // Length is counted in code points, so a character outside the BMP counts as one, not two.
    String text = raw.toString();
    if (length > 0 && text.codePointCount(0, text.length()) > length) {
      throw new IllegalArgumentException("El valor supera la longitud máxima del campo.");
    }
    return text.isEmpty() ? null : text;
  }

  /**
   * Looks for a one-argument setter named set plus the column, then, for Is columns, without the
   * Is; for example, IsLoginUser tries setIsLoginUser, then setLoginUser. A null value matches
   * only a non-primitive parameter. A non-null value matches by instance or boxed int or boolean.
   * Without a match, the generic column setter must accept the value or an
   * IllegalArgumentException is thrown.
   */
  private static void apply(PO record, GridField field, Object value) {
    String column = field.getColumnName();
    String setterName = "set" + column;
    String alternate = column.startsWith("Is") ? "set" + column.substring(2) : setterName;
    Method best = null;
    for (String name : new String[] { setterName, alternate }) {
      for (Method candidate : record.getClass().getMethods()) {
        if (!candidate.getName().equals(name) || candidate.getParameterCount() != 1) {
          continue;
        }
        Class<?> type = candidate.getParameterTypes()[0];
        if (value == null && !type.isPrimitive()) {
          best = candidate;
          break;
        }
        if (value != null && (type.isInstance(value)
            || type == int.class && value instanceof Integer
            || type == boolean.class && value instanceof Boolean)) {
          best = candidate;
          break;
        }
      }
      if (best != null) {
        break;
      }
    }
    if (best == null) {
      if (record.get_ColumnIndex(column) >= 0
          && record.set_ValueOfColumnReturningBoolean(column, value)) {
        return;
      }
      throw new IllegalArgumentException("No fue posible validar el campo en el modelo nativo.");
    }
    try {
      best.invoke(record, value);
    } catch (IllegalAccessException failure) {
      throw new AdempiereException("No fue posible utilizar el setter nativo.", failure);
    } catch (InvocationTargetException failure) {
      Throwable cause = failure.getCause();
      // Runtime exceptions thrown by the setter are passed on unchanged, so the model's own
      // validation message reaches the caller.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new AdempiereException("El modelo rechazó el valor propuesto.", cause);
    }
  }

  /**
   * Model-specific steps after the setters. A user without Value needs read access to the listed
   * columns before setValue(null) is called. A partner whose group changed needs read access to
   * the group and its listed columns before the group is applied with setBPGroup. Columns changed
   * here appear as derived revisions.
   */
  private static void prepareNative(Properties ctx, PO record,
      Map<String, Object> before, String trxName) {
    if (record instanceof MUser && record.get_Value("Value") == null) {
      AssistantSecurity.requireFields(ctx, MUser.Table_ID, "Name", "Value", "EMail",
          "LDAPUser", "IsLoginUser", "IsWebstoreUser");
      ((MUser) record).setValue(null);
    }
    if (record instanceof MBPartner
        && !same(before.get("C_BP_Group_ID"), record.get_Value("C_BP_Group_ID"))) {
      MBPartner partner = (MBPartner) record;
      int groupId = partner.getC_BP_Group_ID();
      AssistantSecurity.requireRecordRead(ctx, MBPGroup.Table_ID, groupId, trxName);
      AssistantSecurity.requireFields(ctx, MBPGroup.Table_ID, "C_Dunning_ID",
          "M_PriceList_ID", "PO_PriceList_ID", "M_DiscountSchema_ID",
          "PO_DiscountSchema_ID");
      partner.setBPGroup(new MBPGroup(ctx, groupId, trxName));
    }
  }

  /**
   * Wraps the lookup query as a derived table whose four columns are named option_id,
   * option_value, option_label and option_active. Only active rows are kept, with an optional
   * case-insensitive label search. Rows are sorted by label, then by the numeric or text key, and
   * cut at limit. Non-list references have each value authorized as it is read.
   */
  private static List<Choice> options(Surface surface, GridField field, String search, int limit) {
    if (!(field.getLookup() instanceof MLookup)) {
      return Collections.emptyList();
    }
    MLookupInfo info = ((MLookup) field.getLookup()).getLookupInfo();
    String source = lookupSQL(surface, field, info);
    List<Choice> result = new ArrayList<>();
    String filtered = "SELECT option_row.* FROM (" + source
        + ") option_row(option_id,option_value,option_label,option_active) "
        + "WHERE option_row.option_active='Y'";
    if (search != null && !search.isEmpty()) {
      filtered += " AND lower(option_row.option_label) LIKE ?";
    }
    filtered += " ORDER BY option_row.option_label,option_row." + (numericKey(info)
        ? "option_id" : "option_value") + " FETCH FIRST " + limit + " ROWS ONLY";
    try (PreparedStatement prepared = DB.prepareStatement(filtered, surface.record.get_TrxName())) {
      if (search != null && !search.isEmpty()) {
        // Escapes backslash, percent and underscore so that the search matches literally; for
        // example, "50%" becomes "%50\%%".
        prepared.setString(1, "%" + search.toLowerCase(Locale.ROOT)
            .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
      }
      try (ResultSet rows = prepared.executeQuery()) {
        while (rows.next()) {
          // Numeric keys come from the id column and text keys from the value column, matching
          // what reference() later compares.
          Object value = numericKey(info) ? rows.getInt(1) : rows.getString(2);
          if (field.getDisplayType() != DisplayType.List) {
            authorizeReference(surface, info, value);
          }
          result.add(new Choice(value, rows.getString(3)));
        }
      }
    } catch (SQLException failure) {
      throw new AdempiereException("No fue posible consultar las opciones autorizadas.", failure);
    }
    return result;
  }

  /**
   * Empty values and non-lookup fields pass. Otherwise the field needs an MLookup, and the value
   * must match exactly one active row of the same derived table that options() uses.
   */
  private static void reference(Surface surface, GridField field, Object value) {
    if (empty(value) || !DisplayType.isLookup(field.getDisplayType())) {
      return;
    }
    if (!(field.getLookup() instanceof MLookup)) {
      throw new IllegalArgumentException("Valida este campo desde su editor nativo.");
    }
    MLookupInfo info = ((MLookup) field.getLookup()).getLookupInfo();
    String source = lookupSQL(surface, field, info);
    String key = numericKey(info) ? "option_id" : "option_value";
    if (field.getDisplayType() != DisplayType.List) {
      authorizeReference(surface, info, value);
    }
    if (DB.getSQLValueEx(surface.record.get_TrxName(),
        "SELECT COUNT(*) FROM (" + source
            + ") option_row(option_id,option_value,option_label,option_active) "
            + "WHERE option_row." + key + "=? AND option_row.option_active='Y'",
        value) != 1) {
      throw new IllegalArgumentException(
          field.getHeader() + ": selecciona una opción válida para el contexto actual.");
    }
  }

  /**
   * Builds the lookup SQL for the current context. It rejects a query containing a semicolon, and
   * an empty parse of a non-empty validation code counts as missing context. For non-list
   * references it also checks table and zoom window access, limits the tables used, requires read
   * on every column named, and adds the scope predicate and role access SQL.
   */
  private static String lookupSQL(Surface surface, GridField field, MLookupInfo info) {
    String source = info.Query;
    if (source == null || source.indexOf(';') >= 0) {
      throw denied();
    }
    String validation = Env.parseContext(surface.ctx, WINDOW_NO,
        info.ValidationCode == null ? "" : info.ValidationCode, false);
    if (info.ValidationCode != null && !info.ValidationCode.isEmpty() && validation.isEmpty()) {
      throw new IllegalArgumentException("La referencia requiere completar los campos de contexto.");
    }
    // Inserts the validation before the last ORDER BY, joined with AND when a WHERE follows the
    // last FROM. For example, "... FROM T WHERE a ORDER BY b" becomes "... FROM T WHERE a AND (v)
    // ORDER BY b".
    if (!info.IsValidated && !validation.isEmpty()) {
      int order = source.lastIndexOf(" ORDER BY ");
      if (order < 0) {
        order = source.length();
      }
      int fromIndex = source.lastIndexOf(" FROM ");
      source = source.substring(0, order)
          + (source.indexOf(" WHERE ", fromIndex) >= 0 ? " AND " : " WHERE ")
          + "(" + validation + ")" + source.substring(order);
    }
    if (field.getDisplayType() != DisplayType.List) {
      String table = identifier(info.TableName);
      MTable reference = MTable.get(surface.ctx, table);
      if (reference == null) {
        throw denied();
      }
      AssistantSecurity.requireTableRead(surface.ctx, reference.getAD_Table_ID());
      if (info.ZoomWindow > 0) {
        AssistantSecurity.requireWindowRead(surface.ctx, info.ZoomWindow);
      }
      // Only the reference table, its _Trl table and the two access storage tables may appear; any
      // other table is refused.
      AccessSqlParser parser = new AccessSqlParser(source);
      for (int statement = 0; statement < parser.getNoSqlStatments(); statement++) {
        AccessSqlParser.TableInfo[] sources = parser.getTableInfo(statement);
        if (sources == null) {
          throw denied();
        }
        for (AccessSqlParser.TableInfo used : sources) {
          String usedTable = used.getTableName();
          boolean nativeAccessStorage =
              "AD_Private_Access".equalsIgnoreCase(usedTable)
                  || "AD_Record_Access".equalsIgnoreCase(usedTable);
          if (!table.equalsIgnoreCase(usedTable)
              && !(table + "_Trl").equalsIgnoreCase(usedTable)
              && !nativeAccessStorage) {
            throw new IllegalArgumentException(
                "La referencia combina otros registros; continúa en el selector "
                    + "nativo autorizado.");
          }
        }
      }
      try (PreparedStatement columns = DB.prepareStatement(
          "SELECT AD_Column_ID,ColumnName FROM adempiere.AD_Column "
              + "WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
        columns.setInt(1, reference.getAD_Table_ID());
        try (ResultSet rows = columns.executeQuery()) {
          while (rows.next()) {
            // Whole-word, case-insensitive match of each active column name of the reference
            // table, so a column used anywhere in the SQL needs column read access.
            if (Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(rows.getString(2))
                + "(?![A-Za-z0-9_])").matcher(source).find()) {
              AssistantSecurity.requireColumnRead(surface.ctx,
                  reference.getAD_Table_ID(), rows.getInt(1));
            }
          }
        }
      } catch (SQLException failure) {
        throw new AdempiereException("No fue posible autorizar la etiqueta de referencia.", failure);
      }
      // Positions are recomputed because the validation insertion may have changed the string.
      int order = source.lastIndexOf(" ORDER BY ");
      if (order < 0) {
        order = source.length();
      }
      int fromIndex = source.lastIndexOf(" FROM ");
      source = source.substring(0, order)
          + (source.indexOf(" WHERE ", fromIndex) >= 0 ? " AND " : " WHERE ")
          + AssistantSecurity.scopePredicate(surface.ctx, reference.getAD_Table_ID(), table)
          + source.substring(order);
      source = AssistantSecurity.requireRole(surface.ctx).addAccessSQL(source, table, true, false);
    }
    return source;
  }

  /**
   * Text keys are allowed only for AD_Language, which needs table read. Any other value must be a
   * positive Number, and that record must be readable.
   */
  private static void authorizeReference(Surface surface, MLookupInfo info, Object value) {
    MTable table = MTable.get(surface.ctx, identifier(info.TableName));
    if (table == null) {
      throw denied();
    }
    if (value instanceof String && "AD_Language".equalsIgnoreCase(info.TableName)) {
      AssistantSecurity.requireTableRead(surface.ctx, table.getAD_Table_ID());
      return;
    }
    if (!(value instanceof Number) || ((Number) value).intValue() <= 0) {
      throw denied();
    }
    AssistantSecurity.requireRecordRead(surface.ctx, table.getAD_Table_ID(),
        ((Number) value).intValue(), surface.record.get_TrxName());
  }

  /**
   * Decides whether option keys are read and compared as integers or as text.
   */
  private static boolean numericKey(MLookupInfo info) {
    return info.KeyColumn != null && info.KeyColumn.endsWith("_ID");
  }

  /**
   * The built-in identity passes at once. Any other skill must resolve to the same key and content
   * hash. Inside a transaction, the approved, active row with that id and hash is also locked FOR
   * SHARE, so it cannot be updated until this transaction ends, and exactly one such row must
   * exist.
   */
  private static void requireSkill(Properties ctx, String skillKey, String skillHash,
      String trxName) {
    if (SERVICE_KEY.equals(skillKey) && SERVICE_HASH.equals(skillHash)) {
      return;
    }
    IlwaSkills.Skill current = IlwaSkills.resolve(ctx, skillKey, trxName);
    if (current == null || !skillKey.equals(current.key)
        || !skillHash.equals(current.contentHash)) {
      throw stale();
    }
    if (trxName != null) {
      try (PreparedStatement lock = DB.prepareStatement(
          "SELECT AJ_IlwaSkill_ID FROM adempiere.AJ_IlwaSkill "
              + "WHERE AJ_IlwaSkill_ID=? AND ContentHash=? AND Status='APPROVED' "
              + "AND IsActive='Y' FOR SHARE", trxName)) {
        lock.setLong(1, current.id);
        lock.setString(2, skillHash);
        try (ResultSet rows = lock.executeQuery()) {
          if (!rows.next() || rows.getLong(1) != current.id || rows.next()) {
            throw stale();
          }
        }
      } catch (SQLException failure) {
        throw new AdempiereException(
            "No fue posible bloquear la revisión publicada del skill.", failure);
      }
    }
  }

  /**
   * Writes every non-protected column into context at window level and tab level. Booleans become
   * Y or N and null becomes an empty string. The tab's key column name is set as well.
   */
  private static void seed(Properties ctx, int tabNo, PO record) {
    for (int index = 0; index < record.get_ColumnCount(); index++) {
      String column = record.get_ColumnName(index);
      if (AssistantSecurity.isProtectedColumnName(column)) {
        continue;
      }
      Object value = record.get_Value(index);
      String text = value == null ? "" : value instanceof Boolean
          ? ((Boolean) value) ? "Y" : "N" : value.toString();
      Env.setContext(ctx, WINDOW_NO, column, text);
      Env.setContext(ctx, WINDOW_NO, tabNo, column, text);
    }
    Env.setContext(ctx, WINDOW_NO, tabNo, "_TabInfo_KeyColumnName",
        record instanceof MUser ? "AD_User_ID" : "C_BPartner_ID");
  }

  private static PO model(Properties ctx, Entity entity, int recordId, String trxName) {
    return entity == Entity.USER ? new MUser(ctx, recordId, trxName)
        : new MBPartner(ctx, recordId, trxName);
  }

  /**
   * Locks the row FOR UPDATE through the same scope predicate and role access SQL as reads; a
   * result other than recordId means the row is outside the role's reach.
   */
  private static void lock(Properties ctx, Entity entity, int recordId, String trxName) {
    String sql = "SELECT " + entity.table + "." + entity.key + " FROM adempiere."
        + entity.table + " " + entity.table + " WHERE " + entity.table + "." + entity.key
        + "=? AND " + AssistantSecurity.scopePredicate(ctx, entity.tableId, entity.table);
    sql = AssistantSecurity.requireRole(ctx).addAccessSQL(sql, entity.table, true, false)
        + " FOR UPDATE";
    if (DB.getSQLValueEx(trxName, sql, recordId) != recordId) {
      throw denied();
    }
  }

  /**
   * The version joins PostgreSQL's xmin, which changes on every update of the row, with Updated; a
   * missing row gives null and is denied.
   */
  private static String version(Entity entity, int recordId, String trxName) {
    String result = DB.getSQLValueStringEx(trxName,
        "SELECT xmin::text||':'||Updated::text FROM adempiere." + entity.table
            + " WHERE " + entity.key + "=?", recordId);
    if (result == null) {
      throw denied();
    }
    return result;
  }

  /**
   * Copies every column of the model in column order, including columns not shown on the tab.
   */
  private static Map<String, Object> values(PO record) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (int index = 0; index < record.get_ColumnCount(); index++) {
      result.put(record.get_ColumnName(index), copy(record.get_Value(index)));
    }
    return result;
  }

  /**
   * Columns that saving always sets, skipped when saved values are verified.
   */
  private static boolean audit(String column) {
    return "Updated".equals(column) || "UpdatedBy".equals(column);
  }

  /**
   * Only null, "" and Integer 0 count as empty; a BigDecimal zero or FALSE does not.
   */
  private static boolean empty(Object value) {
    return value == null || value instanceof String && ((String) value).isEmpty()
        || value instanceof Integer && ((Integer) value) == 0;
  }

  private static boolean missingMandatory(GridField field, Object value) {
    // Zero is accepted as a value for the client and organization columns.
    if (value instanceof Integer && ((Integer) value).intValue() == 0
        && ("AD_Org_ID".equals(field.getColumnName()) || "AD_Client_ID".equals(field.getColumnName()))) {
      return false;
    }
    // Uses the context-dependent mandatory flag, so fields that are mandatory only under some
    // values follow the current record.
    return field.isMandatory(true) && empty(value);
  }

  /**
   * Timestamp needs its nanos restored because the millisecond constructor keeps only millisecond
   * precision; byte arrays are cloned and other values are returned as they are.
   */
  private static Object copy(Object value) {
    if (value instanceof Timestamp) {
      Timestamp result = new Timestamp(((Timestamp) value).getTime());
      result.setNanos(((Timestamp) value).getNanos());
      return result;
    }
    if (value instanceof byte[]) {
      return ((byte[]) value).clone();
    }
    return value;
  }

  /**
   * BigDecimals compare by value, so 1.0 equals 1.00; byte arrays compare by content.
   */
  private static boolean same(Object left, Object right) {
    if (left instanceof BigDecimal && right instanceof BigDecimal) {
      return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
    }
    if (left instanceof byte[] && right instanceof byte[]) {
      return Arrays.equals((byte[]) left, (byte[]) right);
    }
    return Objects.equals(left, right);
  }

  /**
   * Copies before wrapping, so later changes to the source list do not show through.
   */
  private static <T> List<T> immutable(List<T> values) {
    return Collections.unmodifiableList(new ArrayList<>(values));
  }

  private static String display(Object value) {
    return value == null ? "vacío" : value instanceof Boolean
        ? ((Boolean) value) ? "Sí" : "No" : value.toString();
  }

  /**
   * The length prefix keeps the parts of the canonical string unambiguous; for example, "ab"
   * becomes "19:java.lang.String:ab" and null becomes "4:null".
   */
  private static String encoded(Object value) {
    String text = value == null ? "null" : value.getClass().getName() + ":" + value.toString();
    return text.length() + ":" + text;
  }

  /**
   * Returns 64 lowercase hex characters, two per digest byte.
   */
  private static String hash(String value) {
    try {
      byte[] result = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte current : result) {
        hex.append(String.format("%02x", current & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException failure) {
      throw new AdempiereException("SHA-256 no está disponible.", failure);
    }
  }

  /**
   * Accepts only a letter followed by letters, digits or underscores, since the name is later
   * placed directly into SQL text.
   */
  private static String identifier(String value) {
    if (value != null && value.matches("[A-Za-z][A-Za-z0-9_]*")) {
      return value;
    }
    throw denied();
  }

  /**
   * Returns a new exception for the caller to throw, with a single message for every access
   * failure.
   */
  private static SecurityException denied() {
    return new SecurityException(
        "El rol conectado no puede editar estos campos en esta ventana y compañía.");
  }

  /**
   * Shared by every expiry, session, version or replay mismatch; its message asks the user to
   * review a new proposal.
   */
  private static IllegalStateException stale() {
    return new IllegalStateException(
        "La revisión venció, la sesión cambió o el registro fue modificado. "
            + "Revisa una propuesta nueva.");
  }
}
