/*
 * Stores tenant-scoped procedural skills as rows of one table, and moves them from a user's DRAFT
 * to an APPROVED publication for one company or, at tenant 0, for every company. Callers build a
 * validated Proposal, save it with propose, and edit it with revise under an expected revision
 * number. They publish it with approveCompany or approveGlobal, which copy the draft into a
 * separate APPROVED row; reviseApproved later edits that published row. Every row carries a
 * SHA-256 content hash over its fields, and each read through the Skill constructor recomputes it
 * and rejects mismatches, so every writer stores hash(proposal) next to the fields. Readers use
 * list and resolve, which keep one approved row per skill key by rank and hide skills whose tools
 * the caller may not use. Each public writer opens, commits or rolls back its own transaction,
 * while the package-private overloads demand an already open transaction name so they can run
 * inside a caller's unit of work.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;

/** Certified, tenant-scoped procedural skills. */
public final class IlwaSkills {

  private static final String TABLE = "adempiere.AJ_IlwaSkill";

  /**
   * Validated, normalized input for a draft or a revision. Every check runs in the constructor, so
   * an existing instance already holds an upper-case technical key, trimmed text within limits, a
   * lower-case 64-digit hash or null, and an unmodifiable tool set.
   */
  public static final class Proposal {

    public final String key;
    public final String name;
    public final String instructions;
    public final String sourceCourse;
    public final String sourceReference;
    public final String sourceHash;
    public final String roleType;
    public final Set<Tool> tools;
    public final IlwaSkillDefinition definition;

    /**
     * Shorthand for a proposal with no role type and no structured definition.
     */
    public Proposal(final String key, final String name, final String instructions, final Set<Tool> tools, final String sourceCourse, final String sourceReference, final String sourceHash) {
      this(key, name, instructions, tools, sourceCourse, sourceReference, sourceHash, null);
    }

    /**
     * Shorthand for a proposal with a role type but no structured definition.
     */
    public Proposal(final String key, final String name, final String instructions, final Set<Tool> tools, final String sourceCourse, final String sourceReference, final String sourceHash, final String roleType) {
      this(key, name, instructions, tools, sourceCourse, sourceReference, sourceHash, roleType, null);
    }

    public Proposal(final String key, final String name, final String instructions, final Set<Tool> tools, final String sourceCourse, final String sourceReference, final String sourceHash, final String roleType, final IlwaSkillDefinition definition) {
      this.key = technical(key, "La clave del skill", 80);
      this.name = text(name, "El nombre", 120, 3);
      // Instructions may be empty here (minimum 0), so a draft can be saved without them; suggest
      // and requirePublishable demand at least 12 characters.
      this.instructions = text(instructions, "Las instrucciones", 4_000, 0);
      if (tools == null) {
        throw new IllegalArgumentException("Las herramientas del borrador son obligatorias.");
      }
      // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
      // case builds an empty set directly. Either way the caller's set is copied, and later
      // changes to it do not reach the proposal.
      this.tools = Collections.unmodifiableSet(tools.isEmpty() ? EnumSet.noneOf(Tool.class) : EnumSet.copyOf(tools));
      this.definition = definition;
      this.sourceCourse = optionalTechnical(sourceCourse, 80);
      this.sourceReference = technical(sourceReference, "La procedencia", 120);
      this.sourceHash = optionalHash(sourceHash);
      // A blank role type becomes null, which means the skill is not tied to a role type. A
      // non-null value is checked against the catalog later by validateRoleType, not here.
      this.roleType = roleType == null || roleType.trim().isEmpty() ? null : roleType.trim();
      // A course reference is accepted only together with its hash, which validateCourse later
      // compares with the published guide; a hash without a course is allowed.
      if (this.sourceCourse != null && this.sourceHash == null) {
        throw new IllegalArgumentException("Un curso de origen requiere su huella certificada.");
      }
    }
  }

  /**
   * Immutable view of one stored row, built only from a result set shaped by columns().
   * Construction itself is the integrity check, so every Skill instance has a content hash that
   * matches its fields.
   */
  public static final class Skill {

    public final long id;
    public final long sourceSkillId;
    public final int originClientId;
    public final int targetClientId;
    public final int version;
    public final int revision;
    public final int createdBy;
    public final int updatedBy;
    public final int approvedBy;
    public final String key;
    public final String name;
    public final String instructions;
    public final String sourceCourse;
    public final String sourceReference;
    public final String sourceHash;
    public final String contentHash;
    public final String roleType;
    public final Scope scope;
    public final Status status;
    public final Set<Tool> tools;
    public final Timestamp updated;
    public final Timestamp approvedAt;
    public final IlwaSkillDefinition definition;

    /**
     * Reads by position, so these indexes must stay in step with the column order in columns(): 23
     * columns, ending with DefinitionJSON.
     */
    private Skill(final ResultSet row) throws SQLException {
      id = row.getLong(1);
      originClientId = row.getInt(2);
      targetClientId = row.getInt(3);
      key = row.getString(4);
      version = row.getInt(5);
      revision = row.getInt(6);
      name = row.getString(7);
      instructions = row.getString(8);
      // parseTools throws SecurityException for unknown, duplicated or excess tool names, so a row
      // carrying such a tool list fails to load instead of being returned.
      tools = parseTools(row.getString(9));
      sourceCourse = row.getString(10);
      sourceReference = row.getString(11);
      sourceHash = row.getString(12);
      contentHash = row.getString(13);
      // Scope and Status are stored as enum names; a value that is not a constant name makes
      // valueOf throw IllegalArgumentException.
      scope = Scope.valueOf(row.getString(14));
      status = Status.valueOf(row.getString(15));
      // SourceSkill_ID and ApprovedBy are coalesced to 0 in columns(), so 0 here means a row with
      // no source draft or no approver, as every draft has.
      sourceSkillId = row.getLong(16);
      createdBy = row.getInt(17);
      updatedBy = row.getInt(18);
      approvedBy = row.getInt(19);
      updated = row.getTimestamp(20);
      approvedAt = row.getTimestamp(21);
      roleType = row.getString(22);
      final String definitionJson = row.getString(23);
      // A null DefinitionJSON leaves definition null, which effectiveDefinition later replaces
      // with the builtin definition for the key.
      definition = definitionJson == null ? null : IlwaSkillDefinition.parse(definitionJson);
      // Recomputes the hash from the loaded fields with the same function the writers use; any
      // field changed without recomputing ContentHash makes the row unreadable through this class.
      if (!contentHash.equals(hash(key, name, instructions, tools, sourceCourse, sourceReference, sourceHash, roleType, definition))) {
        throw new SecurityException("El skill almacenado perdió integridad.");
      }
      // Approved rows are checked again against the publish rules, so a published row whose
      // instructions or tools no longer qualify is never returned.
      if (status == Status.APPROVED) {
        requirePublishable(instructions, tools, definition);
      }
    }

    /**
     * Returns tool names in EnumSet iteration order, which is the enum declaration order.
     */
    public List<String> toolKeys() {
      final List<String> result = new ArrayList<String>();
      for (final Tool tool : tools) {
        result.add(tool.name());
      }
      return Collections.unmodifiableList(result);
    }

    public boolean hasStructuredDefinition() {
      return definition != null;
    }

    /**
     * Falls back to IlwaSkillDefinition.builtin for the skill key when the row stores no
     * structured definition.
     */
    public IlwaSkillDefinition effectiveDefinition() {
      return definition == null ? IlwaSkillDefinition.builtin(key) : definition;
    }
  }

  private IlwaSkills() {
  }

  /** Sorts requested tool names into known and unknown tools without persisting anything. */
  public static Suggestion suggest(final String name, final String instructions, final List<String> requestedTools) {
    final String safeName = text(name, "El nombre", 120, 3);
    // Unlike the Proposal constructor, a suggestion requires at least 12 characters of
    // instructions, the same minimum as publication.
    final String safeInstructions = text(instructions, "Las instrucciones", 4_000, 12);
    final Set<Tool> known = EnumSet.noneOf(Tool.class);
    final List<String> unknown = new ArrayList<String>();
    if (requestedTools != null) {
      for (final String raw : requestedTools) {
        try {
          // Names are trimmed and upper-cased with the root locale before matching constants. A
          // null or blank entry becomes an empty string, which valueOf rejects, so it is reported
          // as an unknown empty name. Example: [" reports", "foo", "REPORTS"] yields known
          // {REPORTS} and unknown ["foo"], because duplicates collapse in the set.
          known.add(Tool.valueOf(raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException invalid) {
          unknown.add(raw == null ? "" : raw.trim());
        }
      }
    }
    return new Suggestion(safeName, safeInstructions, known, unknown);
  }

  /**
   * Runs the draft insert in a fresh named transaction: it commits on success, rolls back on any
   * exception and closes in every case. Runtime exceptions are rethrown as they are, and checked
   * ones are wrapped.
   */
  public static Skill propose(final Properties ctx, final Proposal proposal) {
    final String txName = Trx.createTrxName("IlwaSkillDraft");
    final Trx tx = Trx.get(txName, true);
    try {
      final Skill result = propose(ctx, proposal, txName);
      tx.commit(true);
      return result;
    } catch (final Exception failure) {
      tx.rollback();
      throw wrap("No fue posible guardar el borrador de skill.", failure);
    } finally {
      tx.close();
    }
  }

  /**
   * Requires a transaction that already exists under txName, so this overload can join a larger
   * unit of work. Authorship, course and role type are checked before any lock or write.
   */
  static Skill propose(final Properties ctx, final Proposal proposal, final String txName) throws SQLException {
    requireDraftAuthor(ctx);
    if (proposal == null || txName == null || Trx.get(txName, false) == null) {
      throw new IllegalArgumentException("La propuesta y la transacción son obligatorias.");
    }
    validateCourse(proposal, txName);
    validateRoleType(ctx, proposal);

    final int client = Env.getAD_Client_ID(ctx);
    final int user = Env.getAD_User_ID(ctx);
    // Locks the company row so concurrent drafts get distinct version numbers
    DB.getSQLValueEx(txName,
      "SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE", Integer.valueOf(client));
    // The next version is one above the highest version for the same key among this company's
    // drafts and the approved COMPANY rows targeted at it; GLOBAL rows are not counted. Example:
    // drafts at 1 and 2 plus an approved company row at 3 give 4. With no rows, COALESCE yields 0
    // and the draft gets 1.
    final int version = DB.getSQLValueEx(txName,
      "SELECT COALESCE(MAX(VersionNo),0)+1 FROM adempiere.AJ_IlwaSkill"
        + " WHERE SkillKey=? AND ((Status='DRAFT' AND AD_Client_ID=?)"
        + " OR (Status='APPROVED' AND Scope='COMPANY' AND TargetClient_ID=?))",
      proposal.key, Integer.valueOf(client), Integer.valueOf(client));
    // The hash and the tool JSON come from the same helpers the Skill constructor uses, so the
    // reload below recomputes an equal hash.
    final String hash = hash(proposal);
    final String json = toolsJson(proposal.tools);
    final long id;
    // Rows are created here only as COMPANY drafts owned by the current client, org and user, with
    // revision 1 and TargetClient_ID set to the same client. RETURNING hands back the new id
    // through executeQuery.
    try (PreparedStatement statement = DB.prepareStatement(
      "INSERT INTO adempiere.AJ_IlwaSkill (AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,"
        + "SkillKey,VersionNo,RevisionNo,Name,Instructions,ToolsJSON,SourceCourse,SourceReference,SourceHash,"
        + "ContentHash,RoleType,DefinitionJSON,Status,Scope,TargetClient_ID)"
        + " VALUES(?,?,?,?,?,?,?,?,?,?,?::jsonb,?,?,?,?,?,?::jsonb, 'DRAFT','COMPANY',?)"
        + " RETURNING AJ_IlwaSkill_ID", txName)) {
      // Placeholders are bound in column order. DRAFT and COMPANY are literals, so 18 placeholders
      // remain, and the last one is TargetClient_ID.
      int p = 1;
      statement.setInt(p++, client);
      statement.setInt(p++, Env.getAD_Org_ID(ctx));
      statement.setInt(p++, user);
      statement.setInt(p++, user);
      statement.setInt(p++, user);
      statement.setString(p++, proposal.key);
      statement.setInt(p++, version);
      statement.setInt(p++, 1);
      statement.setString(p++, proposal.name);
      statement.setString(p++, proposal.instructions);
      statement.setString(p++, json);
      statement.setString(p++, proposal.sourceCourse);
      statement.setString(p++, proposal.sourceReference);
      statement.setString(p++, proposal.sourceHash);
      statement.setString(p++, hash);
      statement.setString(p++, proposal.roleType);
      statement.setString(p++, definitionJson(proposal.definition));
      statement.setInt(p++, client);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) {
          throw new AdempiereException("No se creó el borrador de skill.");
        }
        id = row.getLong(1);
      }
    }
    // Reloads through the owner filter, which re-verifies the stored hash and that the current
    // user owns the row.
    return loadOwnedDraft(ctx, id, txName, false);
  }

  /**
   * Same transaction pattern as propose, used for editing an existing draft.
   */
  public static Skill revise(final Properties ctx, final long draftId, final int expectedRevision, final Proposal proposal) {
    final String txName = Trx.createTrxName("IlwaSkillRevise");
    final Trx tx = Trx.get(txName, true);
    try {
      final Skill result = revise(ctx, draftId, expectedRevision, proposal, txName);
      tx.commit(true);
      return result;
    } catch (final Exception failure) {
      tx.rollback();
      throw wrap("No fue posible revisar el borrador de skill.", failure);
    } finally {
      tx.close();
    }
  }

  /**
   * Optimistic concurrency: the caller passes the revision it read, the row is locked, and the
   * update matches only that revision again.
   */
  static Skill revise(final Properties ctx, final long draftId, final int expectedRevision, final Proposal proposal, final String txName) throws SQLException {
    if (proposal == null || txName == null || Trx.get(txName, false) == null) {
      throw new IllegalArgumentException("La propuesta y la transacción son obligatorias.");
    }
    // Loads with FOR UPDATE, so no other transaction can change the draft between these checks and
    // the UPDATE.
    final Skill current = loadEditableDraft(ctx, draftId, txName, true);
    if (current.revision != expectedRevision) {
      throw new AdempiereException("El borrador cambió; vuelve a cargarlo.");
    }
    // The key cannot change once a draft exists, because version numbering and list ranking both
    // group rows by SkillKey.
    if (!current.key.equals(proposal.key)) {
      throw new IllegalArgumentException("La clave estable no puede cambiar.");
    }
    validateCourse(proposal, txName);
    validateRoleType(ctx, proposal);
    final int count;
    // The WHERE clause repeats client, DRAFT status and revision, and RevisionNo is incremented in
    // SQL. A draft revised with expectedRevision 3 ends at 4, and a second request still carrying
    // 3 fails.
    try (PreparedStatement statement = DB.prepareStatement(
      "UPDATE adempiere.AJ_IlwaSkill SET Name=?,Instructions=?,ToolsJSON=?::jsonb,SourceCourse=?,"
        + "SourceReference=?,SourceHash=?,ContentHash=?,RoleType=?,DefinitionJSON=?::jsonb,"
        + "RevisionNo=RevisionNo+1,Updated=now(),UpdatedBy=?"
        + " WHERE AJ_IlwaSkill_ID=? AND AD_Client_ID=? AND Status='DRAFT' AND RevisionNo=?", txName)) {
      int p = 1;
      statement.setString(p++, proposal.name);
      statement.setString(p++, proposal.instructions);
      statement.setString(p++, toolsJson(proposal.tools));
      statement.setString(p++, proposal.sourceCourse);
      statement.setString(p++, proposal.sourceReference);
      statement.setString(p++, proposal.sourceHash);
      statement.setString(p++, hash(proposal));
      statement.setString(p++, proposal.roleType);
      statement.setString(p++, definitionJson(proposal.definition));
      statement.setInt(p++, Env.getAD_User_ID(ctx));
      statement.setLong(p++, draftId);
      statement.setInt(p++, Env.getAD_Client_ID(ctx));
      statement.setInt(p++, expectedRevision);
      count = statement.executeUpdate();
    }
    // Zero rows means the draft no longer matches; in the public overload the exception rolls back
    // the whole transaction.
    if (count != 1) {
      throw new AdempiereException("El borrador cambió durante la revisión.");
    }
    // Reloads without a lock to return the new revision number and the recomputed state.
    return loadEditableDraft(ctx, draftId, txName, false);
  }

  /** Revises the mutable fields of a published skill: company skills by their company, global skills by the system. */
  public static Skill reviseApproved(final Properties adminCtx, final long skillId, final int expectedRevision, final Proposal proposal) {
    final String txName = Trx.createTrxName("IlwaSkillApprovedRevise");
    final Trx tx = Trx.get(txName, true);
    try {
      final Skill result = reviseApproved(adminCtx, skillId, expectedRevision, proposal, txName);
      tx.commit(true);
      return result;
    } catch (final Exception failure) {
      tx.rollback();
      throw wrap("No fue posible actualizar el skill publicado.", failure);
    } finally {
      tx.close();
    }
  }

  /**
   * The caller's client decides which scope may be edited: client 0 edits GLOBAL rows, and any
   * other client edits its own COMPANY rows.
   */
  static Skill reviseApproved(
    final Properties adminCtx, final long skillId, final int expectedRevision, final Proposal proposal, final String txName) throws SQLException {
    if (proposal == null || txName == null || Trx.get(txName, false) == null) {
      throw new IllegalArgumentException("La propuesta y la transacción son obligatorias.");
    }
    final Scope contextScope = Env.getAD_Client_ID(adminCtx) == 0 ? Scope.GLOBAL : Scope.COMPANY;
    requirePublisher(adminCtx, contextScope);
    // loadApprovedForRevision already filters by that scope and by TargetClient_ID equal to the
    // caller's client, and it locks the row.
    final Skill current = loadApprovedForRevision(adminCtx, skillId, txName, true);
    if (current.scope == Scope.COMPANY && current.targetClientId != Env.getAD_Client_ID(adminCtx)) {
      throw new SecurityException("El skill pertenece a otra compañía.");
    }
    if (current.revision != expectedRevision) {
      throw new AdempiereException("El skill publicado cambió; vuelve a cargarlo.");
    }
    if (!current.key.equals(proposal.key)) {
      throw new IllegalArgumentException("La clave estable no puede cambiar.");
    }
    // The proposal must meet the publish rules before the write, since an approved row that fails
    // them could not be loaded afterwards.
    requirePublishable(proposal.instructions, proposal.tools, proposal.definition);
    validateCourse(proposal, txName);
    validateRoleType(adminCtx, proposal);
    final String newHash = hash(proposal);
    // Stores a transaction-local marker that describes exactly this change (id, old revision, old
    // hash, new hash) and confirms it took effect before updating.
    revisionToken(current, newHash, txName);
    final int count;
    // The guard adds the old ContentHash to the revision check, so the update applies only to the
    // exact content that was locked and verified.
    try (PreparedStatement statement = DB.prepareStatement(
      "UPDATE adempiere.AJ_IlwaSkill SET Name=?,Instructions=?,ToolsJSON=?::jsonb,SourceCourse=?,"
        + "SourceReference=?,SourceHash=?,ContentHash=?,RoleType=?,DefinitionJSON=?::jsonb,"
        + "RevisionNo=RevisionNo+1,Updated=now(),UpdatedBy=?"
        + " WHERE AJ_IlwaSkill_ID=? AND Status='APPROVED' AND RevisionNo=? AND ContentHash=?", txName)) {
      int p = 1;
      statement.setString(p++, proposal.name);
      statement.setString(p++, proposal.instructions);
      statement.setString(p++, toolsJson(proposal.tools));
      statement.setString(p++, proposal.sourceCourse);
      statement.setString(p++, proposal.sourceReference);
      statement.setString(p++, proposal.sourceHash);
      statement.setString(p++, newHash);
      statement.setString(p++, proposal.roleType);
      statement.setString(p++, definitionJson(proposal.definition));
      statement.setInt(p++, Env.getAD_User_ID(adminCtx));
      statement.setLong(p++, skillId);
      statement.setInt(p++, expectedRevision);
      statement.setString(p++, current.contentHash);
      count = statement.executeUpdate();
    }
    if (count != 1) {
      throw new AdempiereException("El skill publicado cambió durante la revisión.");
    }
    // loadById has no tenant filter; it is reached only after the scoped lookup above has matched
    // this id in the same transaction.
    return loadById(skillId, txName);
  }

  /** Promotes a tenant draft only for an administrator of that same tenant. */
  public static Skill approveCompany(final Properties adminCtx, final long draftId, final int expectedRevision) {
    return approve(adminCtx, draftId, expectedRevision, Scope.COMPANY);
  }

  /** Promotes a tenant draft to tenant 0. This method never creates COMPANY rows. */
  public static Skill approveGlobal(final Properties systemCtx, final long draftId, final int expectedRevision) {
    // The system check runs here and again inside approve; approveCompany relies only on the
    // checks inside approve.
    requireGlobalPublisher(systemCtx);
    return approve(systemCtx, draftId, expectedRevision, Scope.GLOBAL);
  }

  /**
   * The public list overloads pass no transaction name, so their queries run outside any named
   * transaction.
   */
  public static List<Skill> list(final Properties ctx, final int limit) {
    return list(ctx, limit, null);
  }

  public static List<Skill> list(
    final Properties ctx, final String search, final String roleType, final int offset, final int limit) {
    return list(ctx, search, roleType, offset, limit, null);
  }

  static List<Skill> list(final Properties ctx, final int limit, final String txName) {
    return list(ctx, null, null, 0, limit, txName);
  }

  /**
   * Returns at most one approved row per skill key visible to the caller. These are COMPANY rows
   * for the caller's client plus GLOBAL rows, limited to the caller's role type or to no role
   * type, with skills that use tools this context may not use left out.
   */
  static List<Skill> list(
    final Properties ctx, final String search, final String requestedRoleType, final int offset,
    final int limit, final String txName) {
    AssistantSecurity.requireRole(ctx);
    if (!AssistantCapabilities.ilwaAdvise(ctx)) {
      throw new SecurityException("Ilwa no está habilitada para este rol.");
    }
    // limit and offset are concatenated into the SQL text, so they are range-checked first: offset
    // 0 to 100000 and limit 1 to 200.
    requirePage(offset, limit, 200);
    final int client = Env.getAD_Client_ID(ctx);
    final String term = searchTerm(search);
    // The caller's own role type always filters; the optional requested type only narrows further
    // and must itself be a valid catalog entry.
    final String roleType = IlwaAdministrationCatalog.currentRoleType(ctx);
    final String filterType = requestedRoleType == null || requestedRoleType.trim().isEmpty()
      ? null : IlwaAdministrationCatalog.requireRoleType(ctx, requestedRoleType);
    // The inner query ranks rows per SkillKey and keeps rank 1: role-specific rows before generic
    // ones, then COMPANY before GLOBAL, then higher version, then higher id. Filters sit inside
    // the ranked subquery, so a search term picks the best row among matching rows only. Example:
    // a generic COMPANY row at version 1 beats a generic GLOBAL row at version 5, but a GLOBAL row
    // tied to the role type beats both.
    final String sql = "SELECT " + columns() + " FROM ("
      + "SELECT " + columns()
      + ",row_number() OVER(PARTITION BY SkillKey ORDER BY CASE WHEN RoleType IS NOT NULL THEN 0 ELSE 1 END,"
      + "CASE Scope WHEN 'COMPANY' THEN 0 ELSE 1 END,VersionNo DESC,AJ_IlwaSkill_ID DESC)"
      + " AS SkillPriority FROM adempiere.AJ_IlwaSkill"
      + " WHERE Status='APPROVED' AND IsActive='Y'"
      + " AND ((Scope='COMPANY' AND TargetClient_ID=?) OR Scope='GLOBAL')"
      + " AND (RoleType IS NULL OR RoleType=?)"
      + toolsPredicate(ctx)
      + (filterType == null ? "" : " AND (RoleType IS NULL OR RoleType=?)")
      + (term == null ? "" : " AND (position(? in lower(SkillKey))>0 OR position(? in lower(Name))>0)")
      + ") ranked WHERE SkillPriority=1"
      + " ORDER BY CASE WHEN RoleType IS NOT NULL THEN 0 ELSE 1 END,"
      + "CASE Scope WHEN 'COMPANY' THEN 0 ELSE 1 END,SkillKey,VersionNo DESC,AJ_IlwaSkill_ID DESC"
      + " LIMIT " + limit + " OFFSET " + offset;
    final List<Skill> result = new ArrayList<Skill>();
    try (PreparedStatement statement = DB.prepareStatement(sql, txName)) {
      // Binding must follow the order in which placeholders appear: client, role type, the
      // optional filter type, then the search term twice.
      int p = 1;
      statement.setInt(p++, client);
      statement.setString(p++, roleType);
      if (filterType != null) {
        statement.setString(p++, filterType);
      }
      if (term != null) {
        statement.setString(p++, term);
        statement.setString(p++, term);
      }
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          // Each row is hash-checked as it is built; one altered row makes the whole listing fail
          // with a SecurityException.
          result.add(new Skill(rows));
        }
      }
    } catch (final SQLException failure) {
      throw new AdempiereException("No fue posible listar los skills Ilwa.", failure);
    }
    return Collections.unmodifiableList(result);
  }

  /** Resolves an exact skill key or exact name to the highest-ranked match, or null when nothing matches. */
  public static Skill resolve(final Properties ctx, final String keyOrName) {
    return resolve(ctx, keyOrName, null);
  }

  /**
   * Matching is exact but case-insensitive, on either key or name. Ranking is the same as in list,
   * and LIMIT 1 picks a single winner when several keys match, for example when one skill's name
   * equals another skill's key.
   */
  static Skill resolve(final Properties ctx, final String keyOrName, final String txName) {
    AssistantSecurity.requireRole(ctx);
    if (!AssistantCapabilities.ilwaAdvise(ctx)) {
      throw new SecurityException("Ilwa no está habilitada para este rol.");
    }
    // The search text must be 1 to 120 characters after trimming, so a null or blank argument
    // throws instead of returning null.
    final String search = text(keyOrName, "La búsqueda", 120, 1);
    final String roleType = IlwaAdministrationCatalog.currentRoleType(ctx);
    final int client = Env.getAD_Client_ID(ctx);
    final String sql = "SELECT " + columns() + " FROM ("
      + "SELECT " + columns()
      + ",row_number() OVER(PARTITION BY SkillKey ORDER BY CASE WHEN RoleType IS NOT NULL THEN 0 ELSE 1 END,"
      + "CASE Scope WHEN 'COMPANY' THEN 0 ELSE 1 END,VersionNo DESC,AJ_IlwaSkill_ID DESC)"
      + " AS SkillPriority FROM adempiere.AJ_IlwaSkill"
      + " WHERE Status='APPROVED' AND IsActive='Y'"
      + " AND ((Scope='COMPANY' AND TargetClient_ID=?) OR Scope='GLOBAL')"
      + " AND (RoleType IS NULL OR RoleType=?)"
      + toolsPredicate(ctx)
      + " AND (lower(SkillKey)=lower(?) OR lower(Name)=lower(?))) ranked WHERE SkillPriority=1"
      + " ORDER BY CASE WHEN RoleType IS NOT NULL THEN 0 ELSE 1 END,"
      + "CASE Scope WHEN 'COMPANY' THEN 0 ELSE 1 END,SkillKey,VersionNo DESC,AJ_IlwaSkill_ID DESC LIMIT 1";
    try (PreparedStatement statement = DB.prepareStatement(sql, txName)) {
      statement.setInt(1, client);
      statement.setString(2, roleType);
      statement.setString(3, search);
      statement.setString(4, search);
      try (ResultSet row = statement.executeQuery()) {
        // Returns null when nothing visible matches.
        return row.next() ? new Skill(row) : null;
      }
    } catch (final SQLException failure) {
      throw new AdempiereException("No fue posible resolver el skill Ilwa.", failure);
    }
  }

  /**
   * Returns the most recently updated drafts first.
   */
  public static List<Skill> drafts(final Properties ctx, final int limit) {
    return drafts(ctx, null, null, 0, limit);
  }

  public static List<Skill> drafts(
    final Properties ctx, final String search, final String roleType, final int offset, final int limit) {
    // Company administrators see every active draft of their client; other users pass the author
    // checks and see only drafts they created.
    final boolean administrator = IlwaKnowledgeNotes.isCompanyAdministrator(ctx);
    if (administrator) {
      requireCompanyPublisher(ctx);
    } else {
      requireDraftAuthor(ctx);
    }
    requirePage(offset, limit, 200);
    final String term = searchTerm(search);
    final String type = roleType == null || roleType.trim().isEmpty()
      ? null : IlwaAdministrationCatalog.requireRoleType(ctx, roleType);
    final List<Skill> result = new ArrayList<Skill>();
    // AD_User_ID holds the author, set from the current user at insert time; AD_Client_ID keeps
    // the listing within the caller's company.
    final String sql = select() + " WHERE Status='DRAFT' AND IsActive='Y' AND AD_Client_ID=?"
      + (administrator ? "" : " AND AD_User_ID=?")
      + (type == null ? "" : " AND (RoleType IS NULL OR RoleType=?)")
      + (term == null ? "" : " AND (position(? in lower(SkillKey))>0 OR position(? in lower(Name))>0)")
      + " ORDER BY Updated DESC,AJ_IlwaSkill_ID DESC"
      + " LIMIT " + limit + " OFFSET " + offset;
    // A null transaction name runs the query outside any named transaction.
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      int p = 1;
      statement.setInt(p++, Env.getAD_Client_ID(ctx));
      if (!administrator) {
        statement.setInt(p++, Env.getAD_User_ID(ctx));
      }
      if (type != null) {
        statement.setString(p++, type);
      }
      if (term != null) {
        statement.setString(p++, term);
        statement.setString(p++, term);
      }
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          result.add(new Skill(rows));
        }
      }
    } catch (final SQLException failure) {
      throw new AdempiereException("No fue posible listar los borradores de skills.", failure);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Draft revision is tenant-scoped. A tenant administrator may see only their own tenant.
   * The system administrator may choose a tenant-scoped view or tenant 0 to see every skill.
   */
  public static List<Skill> review(final Properties adminCtx, final int targetClientId, final int limit) {
    return review(adminCtx, targetClientId, null, null, null, 0, limit);
  }

  /**
   * A system-client caller (client 0) may target any tenant, or 0; a company caller must target
   * its own client.
   */
  public static List<Skill> review(
    final Properties adminCtx, final int targetClientId, final Status status, final String search,
    final String roleType, final int offset, final int limit) {
    if (Env.getAD_Client_ID(adminCtx) == 0) {
      requireGlobalPublisher(adminCtx);
    } else {
      requireCompanyPublisher(adminCtx);
      if (targetClientId != Env.getAD_Client_ID(adminCtx)) {
        throw new SecurityException("Solo puedes revisar skills de la compañía conectada.");
      }
    }
    // Checked after the role checks; for a company caller a negative target has already failed the
    // equality test above.
    if (targetClientId < 0) {
      throw new IllegalArgumentException("Revisión de skills inválida.");
    }
    requirePage(offset, limit, 200);
    final String term = searchTerm(search);
    final String type = roleType == null || roleType.trim().isEmpty()
      ? null : IlwaAdministrationCatalog.requireRoleType(adminCtx, roleType);
    final List<Skill> result = new ArrayList<Skill>();
    // With target 0 the first predicate is true and every active row is returned. Otherwise the
    // view holds that client's drafts plus approved GLOBAL rows and approved COMPANY rows targeted
    // at it. Example: target 7 shows the drafts of client 7, all global skills and the company
    // skills published for 7.
    final String sql = select()
      + " WHERE IsActive='Y' AND (?=0 OR (Status='DRAFT' AND AD_Client_ID=?)"
      + " OR (Status='APPROVED' AND (Scope='GLOBAL' OR (Scope='COMPANY' AND TargetClient_ID=?))))"
      + (status == null ? "" : " AND Status=?")
      + (type == null ? "" : " AND (RoleType IS NULL OR RoleType=?)")
      + (term == null ? "" : " AND (position(? in lower(SkillKey))>0 OR position(? in lower(Name))>0)")
      + " ORDER BY Updated DESC,AJ_IlwaSkill_ID DESC"
      + " LIMIT " + limit + " OFFSET " + offset;
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      int p = 1;
      // The same target id fills the three leading placeholders.
      statement.setInt(p++, targetClientId);
      statement.setInt(p++, targetClientId);
      statement.setInt(p++, targetClientId);
      if (status != null) {
        statement.setString(p++, status.name());
      }
      if (type != null) {
        statement.setString(p++, type);
      }
      if (term != null) {
        statement.setString(p++, term);
        statement.setString(p++, term);
      }
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          result.add(new Skill(rows));
        }
      }
    } catch (final SQLException failure) {
      throw new AdempiereException("No fue posible revisar los skills Ilwa.", failure);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Checks the publisher before opening the transaction; the inner overload checks again for
   * callers that supply their own transaction.
   */
  private static Skill approve(final Properties adminCtx, final long draftId, final int expectedRevision, final Scope scope) {
    requirePublisher(adminCtx, scope);
    final String txName = Trx.createTrxName("IlwaSkillApprove");
    final Trx tx = Trx.get(txName, true);
    try {
      final Skill result = approve(adminCtx, draftId, expectedRevision, scope, txName);
      tx.commit(true);
      return result;
    } catch (final Exception failure) {
      tx.rollback();
      throw wrap("No fue posible publicar el skill.", failure);
    } finally {
      tx.close();
    }
  }

  /**
   * Publishing never modifies the draft. It inserts a separate APPROVED row linked through
   * SourceSkill_ID, or returns one that already exists.
   */
  static Skill approve(final Properties adminCtx, final long draftId, final int expectedRevision, final Scope scope, final String txName) throws SQLException {
    if (scope == null || txName == null || Trx.get(txName, false) == null) {
      throw new IllegalArgumentException("El alcance y la transacción son obligatorios.");
    }
    requirePublisher(adminCtx, scope);
    // GLOBAL publishing may take a draft from any client above 0, while COMPANY publishing takes
    // one only from the caller's own client. The row is locked against concurrent revision.
    final Skill source = loadDraftForReview(adminCtx, draftId, scope, txName, true);
    if (source.revision != expectedRevision) {
      throw new AdempiereException("El borrador cambió; vuelve a revisarlo.");
    }
    // The draft's stored content must pass the publish rules, because drafts allow empty
    // instructions and no tools.
    requirePublishable(source.instructions, source.tools, source.definition);
    if (scope == Scope.GLOBAL) {
      ClientCustomizationAdministrationService.load(adminCtx, source.originClientId);
    }
    // COMPANY publications target the draft's own client; GLOBAL publications target 0.
    final int target = scope == Scope.GLOBAL ? 0 : source.originClientId;
    final int actor = Env.getAD_User_ID(adminCtx);
    // If an active publication from this draft already exists for the same scope and target, its
    // id is reused and nothing is inserted, so a repeated approval returns the same row.
    long id = findPublication(source.id, scope, target, txName);
    if (id == 0L) {
      // Sets the transaction-local approval marker before the insert and confirms that it was
      // applied.
      publicationToken(source, scope, target, txName);
      // Published rows are owned by client 0 and org 0, keep the draft's version, restart at
      // revision 1, and copy the draft's content hash unchanged. The hash covers no scope, status
      // or owner field, so it stays valid for the new row.
      try (PreparedStatement statement = DB.prepareStatement(
        "INSERT INTO adempiere.AJ_IlwaSkill (AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,"
          + "SkillKey,VersionNo,RevisionNo,Name,Instructions,ToolsJSON,SourceCourse,SourceReference,"
          + "SourceHash,ContentHash,RoleType,DefinitionJSON,Status,Scope,TargetClient_ID,"
          + "ApprovedBy,ApprovedAt,SourceSkill_ID)"
          + " VALUES(0,0,?,?,?,?,?,?,?,?,?::jsonb,?,?,?,?,?,?::jsonb, 'APPROVED',?,?,?,now(),?)"
          + " RETURNING AJ_IlwaSkill_ID", txName)) {
        int p = 1;
        statement.setInt(p++, actor);
        statement.setInt(p++, actor);
        statement.setInt(p++, actor);
        statement.setString(p++, source.key);
        statement.setInt(p++, source.version);
        statement.setInt(p++, 1);
        statement.setString(p++, source.name);
        statement.setString(p++, source.instructions);
        statement.setString(p++, toolsJson(source.tools));
        statement.setString(p++, source.sourceCourse);
        statement.setString(p++, source.sourceReference);
        statement.setString(p++, source.sourceHash);
        statement.setString(p++, source.contentHash);
        statement.setString(p++, source.roleType);
        statement.setString(p++, definitionJson(source.definition));
        statement.setString(p++, scope.name());
        statement.setInt(p++, target);
        statement.setInt(p++, actor);
        statement.setLong(p++, source.id);
        try (ResultSet row = statement.executeQuery()) {
          if (!row.next()) {
            throw new AdempiereException("No se creó la publicación del skill.");
          }
          id = row.getLong(1);
        }
      }
    }
    // Reloads the publication, which re-runs the hash and publish checks on the stored row.
    return loadById(id, txName);
  }

  /**
   * Drafting requires an assistant role, a real tenant (client above 0) and the ilwaFill
   * capability.
   */
  private static void requireDraftAuthor(final Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    if (Env.getAD_Client_ID(ctx) <= 0 || !AssistantCapabilities.ilwaFill(ctx)) {
      throw new SecurityException("Ilwa no puede proponer skills en este contexto.");
    }
  }

  /**
   * Company publishing requires a company administrator and the ilwaAdvise capability.
   */
  private static void requireCompanyPublisher(final Properties ctx) {
    IlwaKnowledgeNotes.requireCompanyAdministrator(ctx);
    if (!AssistantCapabilities.ilwaAdvise(ctx)) {
      throw new SecurityException("Ilwa no está habilitada en esta compañía.");
    }
  }

  /**
   * Global publishing depends solely on the system-administrator check.
   */
  private static void requireGlobalPublisher(final Properties ctx) {
    IlwaKnowledgeNotes.requireSystemAdministrator(ctx);
  }

  /**
   * A null scope falls through to the exception.
   */
  private static void requirePublisher(final Properties ctx, final Scope scope) {
    if (scope == Scope.COMPANY) {
      requireCompanyPublisher(ctx);
    } else if (scope == Scope.GLOBAL) {
      requireGlobalPublisher(ctx);
    } else {
      throw new IllegalArgumentException("Alcance de publicación inválido.");
    }
  }

  /**
   * Matches only active drafts of the caller's client and user; a missing row and another user's
   * row both raise the same SecurityException.
   */
  private static Skill loadOwnedDraft(final Properties ctx, final long id, final String txName, final boolean lock) throws SQLException {
    requireDraftAuthor(ctx);
    try (PreparedStatement statement = DB.prepareStatement(
      select() + " WHERE AJ_IlwaSkill_ID=? AND Status='DRAFT' AND IsActive='Y'"
        + " AND AD_Client_ID=? AND AD_User_ID=?" + (lock ? " FOR UPDATE" : ""), txName)) {
      statement.setLong(1, id);
      statement.setInt(2, Env.getAD_Client_ID(ctx));
      statement.setInt(3, Env.getAD_User_ID(ctx));
      try (ResultSet row = statement.executeQuery()) {
        if (row.next()) {
          return new Skill(row);
        }
      }
    }
    throw new SecurityException("El borrador de skill no pertenece al usuario actual.");
  }

  /** A tenant administrator may revise any draft in their company; others keep ownership scope. */
  private static Skill loadEditableDraft(
    final Properties ctx, final long id, final String txName, final boolean lock) throws SQLException {
    final boolean administrator = IlwaKnowledgeNotes.isCompanyAdministrator(ctx);
    if (administrator) {
      requireCompanyPublisher(ctx);
    } else {
      requireDraftAuthor(ctx);
    }
    // Non-administrators get the extra AD_User_ID predicate, which is why the third parameter is
    // bound only for them.
    final String sql = select()
      + " WHERE AJ_IlwaSkill_ID=? AND Status='DRAFT' AND IsActive='Y' AND AD_Client_ID=?"
      + (administrator ? "" : " AND AD_User_ID=?")
      + (lock ? " FOR UPDATE" : "");
    try (PreparedStatement statement = DB.prepareStatement(sql, txName)) {
      statement.setLong(1, id);
      statement.setInt(2, Env.getAD_Client_ID(ctx));
      if (!administrator) {
        statement.setInt(3, Env.getAD_User_ID(ctx));
      }
      try (ResultSet row = statement.executeQuery()) {
        if (row.next()) {
          return new Skill(row);
        }
      }
    }
    throw new SecurityException("El borrador de skill no está disponible para edición.");
  }

  private static Skill loadDraftForReview(
    final Properties ctx, final long id, final Scope scope, final String txName, final boolean lock
  ) throws SQLException {
    // Only active COMPANY drafts of a real tenant qualify; the client filter is added for COMPANY
    // publishing only.
    final String sql = select()
      + " WHERE AJ_IlwaSkill_ID=? AND Status='DRAFT' AND Scope='COMPANY'"
      + " AND AD_Client_ID>0 AND IsActive='Y'"
      + (scope == Scope.COMPANY ? " AND AD_Client_ID=?" : "")
      + (lock ? " FOR UPDATE" : "");
    try (PreparedStatement statement = DB.prepareStatement(sql, txName)) {
      statement.setLong(1, id);
      if (scope == Scope.COMPANY) {
        statement.setInt(2, Env.getAD_Client_ID(ctx));
      }
      try (ResultSet row = statement.executeQuery()) {
        if (row.next()) {
          return new Skill(row);
        }
      }
    }
    throw new SecurityException("El borrador de skill no está disponible para publicación.");
  }

  /**
   * Looks up by id alone, with no tenant or status filter; a missing or inactive row throws
   * AdempiereException instead of returning null.
   */
  private static Skill loadById(final long id, final String txName) throws SQLException {
    try (PreparedStatement statement = DB.prepareStatement(
      select() + " WHERE AJ_IlwaSkill_ID=? AND IsActive='Y'", txName)) {
      statement.setLong(1, id);
      try (ResultSet row = statement.executeQuery()) {
        if (row.next()) {
          return new Skill(row);
        }
      }
    }
    throw new AdempiereException("El skill no está disponible.");
  }

  private static Skill loadApprovedForRevision(
    final Properties ctx, final long id, final String txName, final boolean lock) throws SQLException {
    // Scope and TargetClient_ID both come from the caller's client: client 0 reaches GLOBAL rows
    // targeted at 0, and any other client reaches its own COMPANY rows.
    final boolean system = Env.getAD_Client_ID(ctx) == 0;
    final String sql = select()
      + " WHERE AJ_IlwaSkill_ID=? AND Status='APPROVED' AND IsActive='Y'"
      + " AND Scope=? AND TargetClient_ID=?"
      + (lock ? " FOR UPDATE" : "");
    try (PreparedStatement statement = DB.prepareStatement(sql, txName)) {
      statement.setLong(1, id);
      statement.setString(2, system ? "GLOBAL" : "COMPANY");
      statement.setInt(3, Env.getAD_Client_ID(ctx));
      try (ResultSet row = statement.executeQuery()) {
        if (row.next()) {
          return new Skill(row);
        }
      }
    }
    throw new SecurityException("El skill publicado no está disponible para edición.");
  }

  /**
   * Returns the highest matching id, or 0 when the draft has no active publication for this scope
   * and target.
   */
  private static long findPublication(final long sourceId, final Scope scope, final int target, final String txName) {
    return DB.getSQLValueEx(txName,
      "SELECT COALESCE(MAX(AJ_IlwaSkill_ID),0) FROM adempiere.AJ_IlwaSkill"
        + " WHERE SourceSkill_ID=? AND Scope=? AND TargetClient_ID=?"
        + " AND Status='APPROVED' AND IsActive='Y'",
      BigDecimal.valueOf(sourceId), scope.name(), Integer.valueOf(target));
  }

  /**
   * The token format is id:revision:scope:target:contentHash. set_config with true as its third
   * argument keeps the value only until the current transaction ends and returns the value it set,
   * which is compared to confirm the setting.
   */
  private static void publicationToken(final Skill source, final Scope scope, final int target, final String txName) {
    final String token = source.id + ":" + source.revision + ":" + scope.name()
      + ":" + target + ":" + source.contentHash;
    final String applied = DB.getSQLValueStringEx(txName, "SELECT set_config('aj.ilwa.skill_approval',?,true)", token);
    if (!token.equals(applied)) {
      throw new SecurityException("No fue posible asegurar la publicación del skill.");
    }
  }

  /**
   * The token format is id:oldRevision:oldContentHash:newContentHash, kept only for the current
   * transaction like the approval marker.
   */
  private static void revisionToken(final Skill current, final String newHash, final String txName) {
    final String token = current.id + ":" + current.revision + ":" + current.contentHash + ":" + newHash;
    final String applied = DB.getSQLValueStringEx(txName, "SELECT set_config('aj.ilwa.skill_revision',?,true)", token);
    if (!token.equals(applied)) {
      throw new SecurityException("No fue posible asegurar la revisión del skill publicado.");
    }
  }

  /**
   * A course is accepted only when an active, published, Ilwa-ready training guide with that Value
   * exists at client 0 and its ContentHash equals the proposal's hash, ignoring case. With no
   * course there is nothing to check.
   */
  private static void validateCourse(final Proposal proposal, final String txName) {
    if (proposal.sourceCourse == null) {
      return;
    }
    final String hash = DB.getSQLValueStringEx(txName,
      "SELECT ContentHash FROM adempiere.AJ_AI_TrainingGuide"
        + " WHERE Value=? AND AD_Client_ID=0 AND IsActive='Y'"
        + " AND IsPublished='Y' AND IlwaReady='Y'", proposal.sourceCourse);
    if (hash == null || !hash.equalsIgnoreCase(proposal.sourceHash)) {
      throw new SecurityException("El curso de origen no está publicado o su huella cambió.");
    }
  }

  /**
   * Delegates to the catalog check; a null role type needs no check.
   */
  private static void validateRoleType(final Properties ctx, final Proposal proposal) {
    if (proposal.roleType != null) {
      IlwaAdministrationCatalog.requireRoleType(ctx, proposal.roleType);
    }
  }

  /**
   * Builds one AND NOT containment clause for each tool the context may not use, so any skill
   * listing such a tool is hidden. Only enum constant names enter the SQL text. Example: a context
   * without the execute capability gets a clause that excludes skills whose tool array contains
   * USER_RENAME.
   */
  private static String toolsPredicate(final Properties ctx) {
    final StringBuilder sql = new StringBuilder();
    for (final Tool tool : Tool.values()) {
      if (!tool.allowed(ctx)) {
        sql.append(" AND NOT ToolsJSON @> '[\"").append(tool.name()).append("\"]'::jsonb");
      }
    }
    return sql.toString();
  }

  /**
   * Rejects arrays longer than the enum, duplicate names and names that are not constants. Every
   * failure, including malformed JSON, becomes a SecurityException.
   */
  private static Set<Tool> parseTools(final String json) {
    try {
      final JSONArray values = new JSONArray(json);
      if (values.length() > Tool.values().length) {
        throw new IllegalArgumentException();
      }
      final Set<Tool> result = EnumSet.noneOf(Tool.class);
      for (int i = 0; i < values.length(); i++) {
        if (!result.add(Tool.valueOf(values.getString(i)))) {
          throw new IllegalArgumentException();
        }
      }
      return Collections.unmodifiableSet(result);
    } catch (final Exception invalid) {
      throw new SecurityException("El skill contiene herramientas no registradas.", invalid);
    }
  }

  /**
   * Emits tools in enum declaration order whatever the set's source, so equal sets always give
   * identical JSON and identical hashes. Example: {DOCUMENTS, REPORTS} gives
   * ["REPORTS","DOCUMENTS"].
   */
  private static String toolsJson(final Set<Tool> tools) {
    final JSONArray values = new JSONArray();
    for (final Tool tool : Tool.values()) {
      if (tools.contains(tool)) {
        values.put(tool.name());
      }
    }
    return values.toString();
  }

  private static String hash(final Proposal proposal) {
    return hash(proposal.key, proposal.name, proposal.instructions, proposal.tools,
      proposal.sourceCourse, proposal.sourceReference, proposal.sourceHash, proposal.roleType,
      proposal.definition);
  }

  /**
   * Joins the fields with newlines; string concatenation turns null fields into the text null. The
   * role type is appended only when present, so a skill without one hashes the seven base fields
   * alone.
   */
  private static String hash(
    final String key, final String name, final String instructions, final Set<Tool> tools,
    final String course, final String reference, final String sourceHash, final String roleType) {
    final String base = key + "\n" + name + "\n" + instructions + "\n" + toolsJson(tools)
      + "\n" + course + "\n" + reference + "\n" + sourceHash;
    return sha256(roleType == null ? base : base + "\nROLETYPE:" + roleType);
  }

  private static String hash(
    final String key, final String name, final String instructions, final Set<Tool> tools,
    final String course, final String reference, final String sourceHash, final String roleType,
    final IlwaSkillDefinition definition) {
    // With no definition the result equals the base hash. With one, the base hash is hashed again
    // together with a fixed 1 and the definition's own hash.
    final String legacy = hash(
      key, name, instructions, tools, course, reference, sourceHash, roleType);
    return definition == null ? legacy : sha256(legacy
      + "\nDEFINITION:" + 1 + ":" + definition.hash());
  }

  private static String definitionJson(final IlwaSkillDefinition definition) {
    return definition == null ? null : definition.toJson();
  }

  /** Shared publish invariant used before DB writes and after DB reads. */
  static void requirePublishable(
    final String instructions, final Set<Tool> tools, final IlwaSkillDefinition definition) {
    // Called for its check only: it enforces 12 to 4000 characters of instructions.
    text(instructions, "Las instrucciones publicadas", 4_000, 12);
    if (tools == null || tools.isEmpty()) {
      throw new IllegalArgumentException("Una publicación necesita al menos una herramienta registrada.");
    }
    if (definition != null) {
      definition.requirePublishable(tools);
    }
  }

  /**
   * Produces 64 lower-case hex digits; masking with 0xff keeps negative bytes from printing as
   * sign-extended values. This is the same format optionalHash accepts.
   */
  private static String sha256(final String value) {
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      final StringBuilder out = new StringBuilder(64);
      for (final byte item : digest) {
        out.append(String.format("%02x", Integer.valueOf(item & 0xff)));
      }
      return out.toString();
    } catch (final Exception impossible) {
      throw new IllegalStateException("SHA-256 no está disponible.", impossible);
    }
  }

  private static String select() {
    return "SELECT " + columns() + " FROM adempiere.AJ_IlwaSkill";
  }

  /**
   * Column order is the contract with the Skill constructor; jsonb columns are cast to text so
   * they can be read with getString.
   */
  private static String columns() {
    return "AJ_IlwaSkill_ID,AD_Client_ID,TargetClient_ID,SkillKey,VersionNo,RevisionNo,"
      + "Name,Instructions,ToolsJSON::text AS ToolsJSON,SourceCourse,SourceReference,SourceHash,"
      + "ContentHash,Scope,Status,COALESCE(SourceSkill_ID,0) AS SourceSkill_ID,CreatedBy,"
      + "UpdatedBy,COALESCE(ApprovedBy,0) AS ApprovedBy,Updated,ApprovedAt,RoleType,"
      + "DefinitionJSON::text AS DefinitionJSON";
  }

  /**
   * Bounds are inclusive: offset 0 to 100000, and limit 1 to maximum.
   */
  private static void requirePage(final int offset, final int limit, final int maximum) {
    if (offset < 0 || offset > 100_000 || limit < 1 || limit > maximum) {
      throw new IllegalArgumentException("La paginación de skills no es válida.");
    }
  }

  /**
   * A blank value means no filter. Otherwise the term is validated and lower-cased with the root
   * locale to match the SQL lower() comparisons.
   */
  private static String searchTerm(final String value) {
    return value == null || value.trim().isEmpty()
      ? null : text(value, "La búsqueda", 120, 1).toLowerCase(Locale.ROOT);
  }

  /**
   * Trims and upper-cases, then requires a letter followed by at most maximum minus 1 letters,
   * digits, underscores, dots, colons or hyphens. Example: " sales.report " with maximum 80
   * becomes SALES.REPORT, while "1ABC" fails.
   */
  private static String technical(final String value, final String label, final int maximum) {
    final String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    if (!normalized.matches("[A-Z][A-Z0-9_.:-]{0," + (maximum - 1) + "}")) {
      throw new IllegalArgumentException(label + " no es una clave técnica válida.");
    }
    return normalized;
  }

  private static String optionalTechnical(final String value, final int maximum) {
    return value == null || value.trim().isEmpty() ? null : technical(value, "El curso de origen", maximum);
  }

  /**
   * A blank value becomes null; otherwise the value must be exactly 64 hex digits after
   * lower-casing.
   */
  private static String optionalHash(final String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    final String normalized = value.trim().toLowerCase(Locale.ROOT);
    if (!normalized.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("La huella de origen debe ser SHA-256.");
    }
    return normalized;
  }

  /**
   * Turns CRLF and lone CR into LF and trims, then checks the length and rejects control
   * characters other than newline, carriage return and tab. The length is measured after trimming,
   * so surrounding spaces do not count.
   */
  private static String text(
    final String value, final String label, final int maximum, final int minimum) {
    final String normalized = value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n').trim();
    if (normalized.length() < minimum || normalized.length() > maximum
      || normalized.matches("(?s).*[\\p{Cntrl}&&[^\\r\\n\\t]].*")) {
      throw new IllegalArgumentException(label + " debe tener entre "
        + minimum + " y " + maximum + " caracteres de texto.");
    }
    return normalized;
  }

  /**
   * Runtime exceptions, including SecurityException and IllegalArgumentException, pass through
   * unchanged; only checked exceptions such as SQLException are wrapped with the message.
   */
  private static RuntimeException wrap(final String message, final Exception failure) {
    return failure instanceof RuntimeException ? (RuntimeException) failure : new AdempiereException(message, failure);
  }

  /**
   * Result of suggest; executable is true only when at least one known tool was found and no
   * requested name was unknown.
   */
  public static final class Suggestion {

    public final String name;
    public final String instructions;
    public final Set<Tool> tools;
    public final List<String> unknownTools;
    public final boolean executable;

    private Suggestion(
      final String name, final String instructions, final Set<Tool> tools, final List<String> unknown) {
      this.name = name;
      this.instructions = instructions;
      this.tools = Collections.unmodifiableSet(tools);
      this.unknownTools = Collections.unmodifiableList(unknown);
      this.executable = !tools.isEmpty() && unknown.isEmpty();
    }
  }

  /**
   * Stored by name in the Scope column; COMPANY rows target one client, and GLOBAL rows target
   * client 0.
   */
  public enum Scope {
    COMPANY,
    GLOBAL
  }

  /**
   * Stored by name; publication inserts a new APPROVED row and leaves the DRAFT row in place.
   */
  public enum Status {
    DRAFT,
    APPROVED
  }

  /**
   * Each tool is either advisory or executing, and its flag decides which capability allowed
   * checks.
   */
  public enum Tool {
    SALES_ANALYSIS(false),
    DASHBOARDS(false),
    REPORTS(false),
    USER_SEARCH(false),
    USER_RENAME(true),
    DOCUMENTS(false);

    private final boolean execute;

    Tool(final boolean execute) {
      this.execute = execute;
    }

    /**
     * Used by toolsPredicate to hide skills from contexts that lack the capability a tool needs.
     */
    boolean allowed(final Properties ctx) {
      return execute ? AssistantCapabilities.ilwaExecute(ctx) : AssistantCapabilities.ilwaAdvise(ctx);
    }
  }
}
