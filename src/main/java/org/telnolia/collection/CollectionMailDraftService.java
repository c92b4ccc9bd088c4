/*
 * Prepares, stores and sends collection e-mail drafts, one per batch, client, organization,
 * partner and pattern, and records each confirmed delivery as a collection follow-up. A draft is
 * built from CollectionSummaryMailService.preparePartner and stored with a SHA-256 hash of its
 * recipient and generated sections plus a JSON snapshot of the generated text, invoices, contact
 * and delivery policy. Edits, refreshes and pattern changes are conditional updates on the Updated
 * timestamp and work only while the status is DRAFT or FAILED. Sending first claims the row as
 * PROCESSING under a random token, then revalidates and calls the mail service with that token as
 * delivery identity. The outcome is reconciled against the EKT_MailDelivery log, either at once or
 * later in recoverStaleClaims, and ends as SENT, FAILED or UNCERTAIN.
 */
package org.telnolia.collection;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.model.MBPartner;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * All state lives in the two tables and the mail delivery log; the class holds only constants and
 * static methods, and every entry point reads client, user and role from Env.getCtx(), so the
 * session context must be set before any call.
 */
public final class CollectionMailDraftService {
    private static final String DRAFT_TABLE = "AJC_CollectionMailDraft";
    private static final String BATCH_TABLE = "AJC_CollectionMailBatch";
    /**
     * Columns that requireDraftTable checks one by one: each must be registered, active and not
     * encrypted, and the role must have access to it, or every draft operation is refused.
     */
    private static final String[] DRAFT_FIELDS = { "AJC_CollectionMailDraft_ID", "AD_Client_ID", "AD_Org_ID",
            "C_BPartner_ID", "Batch_UUID", "Draft_UUID", "Pattern_ID", "Include_Future", "Status", "To_Address",
            "Cc_Address", "Bcc_Address", "Subject", "Html_Body", "Snapshot_Hash", "Snapshot_Data", "Snapshot_At",
            "PIA_Status", "MessageID", "Detail", "Claim_Token", "Claimed_At", "IsActive", "Created", "CreatedBy",
            "Updated", "UpdatedBy" };
    /**
     * Each start and end marker pair must occur exactly once in a generated or edited body; the
     * text between a pair, markers included, is what gets hashed, protected from edits and
     * replaced on refresh.
     */
    private static final String OVERDUE_START = "<!--AJ_COLLECTION_OVERDUE_START-->";
    private static final String OVERDUE_END = "<!--AJ_COLLECTION_OVERDUE_END-->";
    private static final String UPCOMING_START = "<!--AJ_COLLECTION_UPCOMING_START-->";
    private static final String UPCOMING_END = "<!--AJ_COLLECTION_UPCOMING_END-->";
    private static final String TOTALS_START = "<!--AJ_COLLECTION_TOTALS_START-->";
    private static final String TOTALS_END = "<!--AJ_COLLECTION_TOTALS_END-->";
    /**
     * One shared Gson instance converts Snapshot to and from the Snapshot_Data column.
     */
    private static final Gson GSON = new Gson();

    /**
     * Mutable view of one draft row. read fills the persisted fields, getAuthorized adds the
     * policy fields, and withPreview adds the effective and original recipients and the redirected
     * flag.
     */
    public static final class Draft {
        public String id;
        public String batchId;
        public String patternId;
        public int clientId;
        public int orgId;
        public int partnerId;
        public String partnerName;
        public String orgName;
        public boolean includeFuture;
        /**
         * Values written by this class are DRAFT, PROCESSING, SENT, FAILED and UNCERTAIN; only
         * DRAFT and FAILED allow editing or sending.
         */
        public String status;
        public String to;
        public String cc;
        public String bcc;
        public String subject;
        public String body;
        public String snapshotHash;
        public LocalDateTime snapshotAt;
        public String piaStatus;
        public String messageId;
        public String detail;
        public String deliveryMode;
        public boolean policyTestMode;
        public String policyTestRecipient;
        public boolean redirected;
        public String effectiveTo;
        public String effectiveCc;
        public String effectiveBcc;
        public String originalTo;
        public String originalCc;
        public String originalBcc;
        public boolean stale;
        /**
         * Serves as the optimistic version: save, refresh, changePattern and the send claim all
         * add Updated=? to their WHERE clause, so a row changed in between is never overwritten.
         */
        public LocalDateTime updated;
    }

    /**
     * Result of batch creation: id is the Batch_UUID, and existing is true when a scheduled run
     * for that date was already present.
     */
    public static final class Batch {
        public final String id;
        public final boolean existing;

        private Batch(String id, boolean existing) {
            this.id = id;
            this.existing = existing;
        }
    }

    /**
     * JSON layout of Snapshot_Data. policyTestMode is boxed, and null means the snapshot holds no
     * policy. retainedPolicy then falls back to the organization profile, and send leaves the
     * policy out of the hash. ruleGroupId and ruleDate are set together only for rule-created
     * drafts.
     */
    private static final class Snapshot {
        String generatedSubject;
        String generatedBody;
        int contactId;
        List<Integer> invoiceIds;
        Boolean policyTestMode;
        String policyTestRecipient;
        String policyDeliveryMode;
        Integer ruleGroupId;
        String ruleDate;
    }

    /**
     * One row of the EKT_MailDelivery log, matched by the claim token that send passes as delivery
     * UUID.
     */
    private static final class MailAudit {
        String status;
        String sender;
        String messageId;
        String detail;
        int attempts;
        Timestamp sentAt;
    }

    private CollectionMailDraftService() {
    }

    /**
     * The occurrence date is today in the America/Santiago zone. The actor comes from the session,
     * so validateBatchActor's equality check always passes for this path.
     */
    public static Batch createManualBatch() {
        Properties ctx = Env.getCtx();
        return createBatch("MANUAL", LocalDate.now(ZoneId.of("America/Santiago")), 0, Env.getAD_User_ID(ctx),
                Env.getAD_Role_ID(ctx));
    }

    /**
     * Inserts a PREPARING batch owned by the given actor under client 0 and org 0. A scheduled run
     * is unique per date. Calling it twice for one date leaves the second insert doing nothing,
     * returns the first run's UUID and sets existing to true. Manual batches always insert a new
     * row.
     */
    public static Batch createBatch(String runMode, LocalDate occurrence, int schedulerId, int actorUserId,
            int actorRoleId) {
        if (!"MANUAL".equals(runMode) && !"SCHEDULED".equals(runMode))
            throw new IllegalArgumentException("Modo de lote inválido.");
        // A role ID of 0 passes this check; only negative roles, non-positive users or a missing
        // date are refused.
        if (occurrence == null || actorUserId <= 0 || actorRoleId < 0)
            throw new SecurityException("El lote requiere fecha y actor válidos.");
        validateBatchActor(actorUserId, actorRoleId);
        String uuid = UUID.randomUUID().toString();
        String trx = Trx.createTrxName("CollectionMailBatch");
        Trx transaction = Trx.get(trx, true);
        try {
            // The sequence is requested for client 0 because batch rows are stored under client 0,
            // which requireBatchActor also filters on.
            int id = DB.getNextID(0, BATCH_TABLE, trx);
            // This PostgreSQL ON CONFLICT clause with a WHERE predicate only works when a partial
            // unique index on Occurrence_Date for scheduled rows exists. Manual batches get no
            // clause and never conflict.
            String conflict = "SCHEDULED".equals(runMode)
                    ? " ON CONFLICT (Occurrence_Date) WHERE Run_Mode='SCHEDULED' DO NOTHING"
                    : "";
            int inserted = DB.executeUpdateEx("INSERT INTO adempiere."
                    + BATCH_TABLE + "(" + BATCH_TABLE + "_ID,AD_Client_ID,AD_Org_ID,Batch_UUID,Run_Mode,"
                    + "Occurrence_Date,Status,AD_Scheduler_ID,Actor_User_ID,Actor_Role_ID,IsActive,Created,CreatedBy,"
                    + "Updated,UpdatedBy) VALUES(?,0,0,?,?,?::date,'PREPARING',?,?,?,'Y',CURRENT_TIMESTAMP,?,"
                    + "CURRENT_TIMESTAMP,?)" + conflict,
                    new Object[] { id, uuid, runMode, occurrence.toString(),
                            schedulerId <= 0 ? null : schedulerId, actorUserId, actorRoleId, actorUserId,
                            actorUserId },
                            trx);
            // Zero inserted rows can only come from the scheduled conflict path, so the existing
            // row's UUID is read in the same transaction.
            if (inserted == 0)
                uuid = DB.getSQLValueStringEx(trx,
                        "SELECT Batch_UUID FROM adempiere." + BATCH_TABLE
                                + " WHERE Run_Mode='SCHEDULED' AND Occurrence_Date=?::date",
                        occurrence.toString());
            if (!transaction.commit(true))
                throw new IllegalStateException("No fue posible confirmar el lote de cobranza.");
            return new Batch(uuid, inserted == 0);
        } catch (Exception failure) {
            transaction.rollback();
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible crear el lote de cobranza.", failure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Only the actor recorded on the batch may start it. The update has no status condition, so
     * any batch is set to RUNNING with all counters reset. retry only changes the Detail text.
     */
    public static void startBatch(String batchUuid, boolean retry) {
        requireBatchActor(batchUuid);
        int updated = DB.executeUpdateEx("UPDATE adempiere." + BATCH_TABLE
                + " SET Status='RUNNING',Draft_Count=0,Sent_Count=0,Failed_Count=0,Uncertain_Count=0,"
                + "Detail=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE Batch_UUID=?",
                new Object[] { retry ? "Reintento de la ocurrencia programada existente."
                        : "Ejecución iniciada.",
                        Env.getAD_User_ID(Env.getCtx()), batchUuid },
                null);
        // Guards against the row vanishing or changing between requireBatchActor and this update.
        if (updated != 1)
            throw new SecurityException("El lote de cobranza no está disponible.");
    }

    /**
     * Records the final counters. Only COMPLETED, PARTIAL, FAILED and READY are accepted, detail
     * is cut to 2000 characters, and only the batch actor may call it.
     */
    public static void finishBatch(String batchUuid, String status, int drafts, int sent, int failed,
            int uncertain, String detail) {
        if (batchUuid == null || (!"COMPLETED".equals(status) && !"PARTIAL".equals(status)
                && !"FAILED".equals(status) && !"READY".equals(status)))
            throw new IllegalArgumentException("Estado final de lote inválido.");
        requireBatchActor(batchUuid);
        int updated = DB.executeUpdateEx("UPDATE adempiere." + BATCH_TABLE
                + " SET Status=?,Draft_Count=?,Sent_Count=?,Failed_Count=?,Uncertain_Count=?,Detail=?,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE Batch_UUID=?",
                new Object[] { status, drafts, sent, failed, uncertain, truncate(detail, 2000),
                        Env.getAD_User_ID(Env.getCtx()), batchUuid },
                        null);
        if (updated != 1)
            throw new SecurityException("El lote de cobranza no está disponible.");
    }

    /**
     * Stores a note only on drafts still in DRAFT status for the session client; no role check is
     * made here, and a missing or non-DRAFT draft is left untouched without error.
     */
    public static void note(String draftUuid, String detail) {
        DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                + " SET Detail=?,Updated=CURRENT_TIMESTAMP WHERE Draft_UUID=? AND AD_Client_ID=? AND Status='DRAFT'",
                new Object[] { truncate(detail, 2000), draftUuid, Env.getAD_Client_ID(Env.getCtx()) }, null);
    }

    /**
     * Resolves the pattern before creating the batch, so an unknown pattern fails without leaving
     * a batch. The draft always includes future installments, and the one-draft batch is then
     * marked READY.
     */
    public static Draft createManual(int partnerId, int orgId, String patternId, int formId, String securityStamp) {
        CollectionFollowUpService.requireWrite(formId, securityStamp);
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Pattern pattern = resolvePattern(configuration, patternId);
        Batch batch = createManualBatch();
        Draft draft = create(batch.id, partnerId, orgId, pattern.id, true, formId, securityStamp, true);
        finishBatch(batch.id, "READY", 1, 0, 0, 0, "Borrador manual preparado.");
        return draft;
    }

    /**
     * Public variant without rule context: the draft uses the organization's effective profile,
     * and its snapshot stores no rule ID or date, so later policy checks read that profile again.
     */
    public static Draft create(String batchUuid, int partnerId, int orgId, String patternId, boolean includeFuture,
            int formId, String securityStamp, boolean hasAttached) {
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Profile profile = configuration.effectiveProfile(orgId);
        return createResolved(batchUuid, partnerId, orgId, patternId, includeFuture, formId, securityStamp, hasAttached,
                configuration, profile, null, null);
    }

    /**
     * Variant for rule-driven runs. The rule's policy for this pattern at the logical date is
     * merged with the given policy through saferPolicy. For example, a given AUTO policy and a
     * rule policy of DRAFT yield DRAFT. A rule ID of 0 is allowed; only negative IDs are refused.
     */
    static Draft create(String batchUuid, int partnerId, int orgId, String patternId, boolean includeFuture,
            int formId, String securityStamp, boolean hasAttached, CollectionMailConfiguration.Profile policy,
            int ruleId, LocalDate logicalDate) {
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        if (ruleId < 0 || logicalDate == null)
            throw new IllegalArgumentException("La regla automatizada requiere categoría y fecha lógica.");
        CollectionMailConfiguration.Profile requested = matchedRulePolicy(configuration, orgId, ruleId,
                logicalDate, patternId);
        requested = saferPolicy(copyPolicy(policy, orgId), requested, orgId);
        return createResolved(batchUuid, partnerId, orgId, patternId, includeFuture, formId, securityStamp, hasAttached,
                configuration, requested, ruleId, logicalDate);
    }

    /**
     * Common creation path, idempotent per batch, client, org, partner and pattern. An existing
     * active draft is returned as it stands. Otherwise the summary is built, hashed and inserted
     * in its own transaction, and whichever row won a concurrent insert is returned.
     */
    private static Draft createResolved(String batchUuid, int partnerId, int orgId, String patternId,
            boolean includeFuture, int formId, String securityStamp, boolean hasAttached,
            CollectionMailConfiguration configuration,
            CollectionMailConfiguration.Profile policy, Integer ruleId, LocalDate logicalDate) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        requireDraftTable(role, true);
        CollectionMailConfiguration.Pattern pattern = resolvePattern(configuration, patternId);
        // copyPolicy normalizes the delivery mode and test recipients before they are hashed and
        // stored.
        CollectionMailConfiguration.Profile profile = copyPolicy(policy, orgId);
        int clientId = Env.getAD_Client_ID(Env.getCtx());
        String existing = DB.getSQLValueStringEx(null,
                "SELECT Draft_UUID FROM adempiere." + DRAFT_TABLE
                        + " WHERE Batch_UUID=? AND AD_Client_ID=? AND AD_Org_ID=? AND C_BPartner_ID=?"
                        + " AND Pattern_ID=? AND IsActive='Y'",
                        batchUuid, clientId, orgId, partnerId, pattern.id);
        // Returned without preview rendering, unlike the freshly created draft below.
        if (existing != null)
            return getAuthorized(existing, formId, securityStamp, false);

        CollectionSummaryMailService.Summary summary = CollectionSummaryMailService.preparePartner(partnerId, orgId,
                includeFuture, formId, securityStamp, hasAttached, pattern, profile);
        // A partner with no open installments in scope gets no draft, so an empty row is never
        // stored.
        if (summary.invoiceCount == 0)
            throw new IllegalStateException("El socio no mantiene cuotas abiertas en el alcance seleccionado.");
        String uuid = UUID.randomUUID().toString();
        // New drafts always hash the policy and store it in the snapshot, which makes send include
        // it when rehashing.
        String snapshotHash = snapshot(summary, profile, true);
        String snapshotData = snapshotJson(summary, profile, ruleId, logicalDate);
        String trx = Trx.createTrxName("CollectionMailDraft");
        Trx transaction = Trx.get(trx, true);
        int actorId = Env.getAD_User_ID(Env.getCtx());
        try {
            int id = DB.getNextID(clientId, DRAFT_TABLE, trx);
            // Cc and Bcc start empty and To takes the summary's recipient. ON CONFLICT DO NOTHING
            // lets a concurrent creator win without an error.
            DB.executeUpdateEx("INSERT INTO adempiere." + DRAFT_TABLE
                    + "(" + DRAFT_TABLE + "_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,Batch_UUID,Draft_UUID,"
                    + "Pattern_ID,Include_Future,Status,To_Address,Cc_Address,Bcc_Address,Subject,Html_Body,"
                    + "Snapshot_Hash,Snapshot_Data,Snapshot_At,PIA_Status,IsActive,Created,CreatedBy,Updated,"
                    + "UpdatedBy) VALUES(?,?,?,?,?,?,?,?,'DRAFT',?,NULL,NULL,?,?,?,?,CURRENT_TIMESTAMP,?,'Y',"
                    + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)"
                    + " ON CONFLICT(Batch_UUID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,Pattern_ID) DO NOTHING",
                    new Object[] { id, clientId, orgId, partnerId, batchUuid, uuid, pattern.id,
                            includeFuture ? "Y" : "N", summary.recipient, summary.subject, summary.html,
                            snapshotHash, snapshotData, summary.piaStatus, actorId, actorId },
                    trx);
            // Reads the UUID actually stored, which is another caller's UUID when the insert above
            // hit a conflict.
            String persistedUuid = DB.getSQLValueStringEx(trx,
                    "SELECT Draft_UUID FROM adempiere." + DRAFT_TABLE
                            + " WHERE Batch_UUID=? AND AD_Client_ID=? AND AD_Org_ID=? AND C_BPartner_ID=?"
                            + " AND Pattern_ID=?",
                            batchUuid, clientId, orgId, partnerId, pattern.id);
            if (!transaction.commit(true))
                throw new IllegalStateException("No fue posible confirmar el borrador.");
            // get runs outside this transaction, so it is called only after the commit has made
            // the row visible.
            return get(persistedUuid, formId, securityStamp);
        } catch (Exception failure) {
            transaction.rollback();
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible persistir el borrador.", failure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Returns up to 200 active, unsent drafts of the session client, newest update first, as an
     * unmodifiable list. The search text is trimmed, lower-cased and matched as a substring. For
     * example, "Acme " becomes "%acme%" and is tested against partner name, organization name and
     * subject; an empty search matches every row.
     */
    public static List<Draft> list(String searchText, int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireMailRead(formId, securityStamp);
        requireDraftTable(role, false);
        int clientId = Env.getAD_Client_ID(Env.getCtx());
        String search = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
        List<Draft> drafts = new ArrayList<>();
        String sql = "SELECT d.Draft_UUID,d.Batch_UUID,d.Pattern_ID,d.AD_Client_ID,d.AD_Org_ID,"
                + "d.C_BPartner_ID,bp.Name,o.Name,d.Include_Future,d.Status,d.To_Address,d.Cc_Address,"
                + "d.Bcc_Address,d.Subject,d.Html_Body,d.Snapshot_Hash,d.Snapshot_Data,d.Snapshot_At,"
                + "d.PIA_Status,d.MessageID,d.Detail,d.Updated FROM "
                + "adempiere." + DRAFT_TABLE + " d "
                + "JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=d.C_BPartner_ID "
                + "AND bp.AD_Client_ID=d.AD_Client_ID "
                + "JOIN adempiere.AD_Org o ON o.AD_Org_ID=d.AD_Org_ID "
                + "AND o.AD_Client_ID=d.AD_Client_ID "
                + "WHERE d.AD_Client_ID=? AND d.IsActive='Y' AND d.Status<>'SENT' "
                + CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", securityStamp)
                + " AND (?='' OR lower(bp.Name) LIKE ? OR lower(o.Name) LIKE ? OR lower(d.Subject) LIKE ?)"
                + " ORDER BY d.Updated DESC,d.Draft_UUID LIMIT 200";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, clientId);
            statement.setString(2, search);
            // LIKE wildcards typed by the user, such as % or _, are passed through inside the
            // pattern.
            String pattern = "%" + search + "%";
            statement.setString(3, pattern);
            statement.setString(4, pattern);
            statement.setString(5, pattern);
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    Draft draft = read(results);
                    // Rows from organizations outside the role are skipped silently, but
                    // requireDraftAccess throws, so a record-level denial on any listed row aborts
                    // the whole list.
                    if (role.isOrgAccess(draft.orgId, true)) {
                        requireDraftAccess(role, draft, false);
                        drafts.add(draft);
                    }
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible cargar los borradores de cobranza.", failure);
        }
        return Collections.unmodifiableList(drafts);
    }

    /**
     * Loads one draft with full authorization and renders its delivery preview.
     */
    public static Draft get(String draftUuid, int formId, String securityStamp) {
        return getAuthorized(draftUuid, formId, securityStamp, true);
    }

    /**
     * Authorizes in layers: read permission, table and column access, the partner scope filter in
     * query, same client and org, record access, and access to every invoice in the snapshot. It
     * then sets the policy fields from the policy stored in the snapshot, not the merged current
     * one.
     */
    private static Draft getAuthorized(String draftUuid, int formId, String securityStamp, boolean render) {
        MRole role = CollectionFollowUpService.requireMailRead(formId, securityStamp);
        requireDraftTable(role, false);
        Draft draft = query(draftUuid, securityStamp);
        // A missing draft, another client's draft and an inaccessible organization give the same
        // message.
        if (draft == null || draft.clientId != Env.getAD_Client_ID(Env.getCtx()) || !role.isOrgAccess(draft.orgId, true))
            throw new SecurityException("Borrador no disponible.");
        requireDraftAccess(role, draft, false);
        // Snapshot_Data is read again here because read skips that column.
        Snapshot snapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        CollectionSummaryMailService.requireInvoiceAccess(snapshot.invoiceIds, formId, securityStamp);
        CollectionMailConfiguration.Profile policy = retainedPolicy(snapshot,
                CollectionMailConfigurationService.loadForRuntime(Env.getCtx()), draft.orgId);
        draft.deliveryMode = policy.deliveryMode;
        draft.policyTestMode = policy.testMode;
        draft.policyTestRecipient = policy.testRecipient;
        return render ? withPreview(draft) : draft;
    }

    public static Draft save(String draftUuid, String to, String cc, String bcc, String subject,
            String darkHtml, int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        Draft draft = get(draftUuid, formId, securityStamp);
        requireDraftAccess(role, draft, true);
        if (!"DRAFT".equals(draft.status) && !"FAILED".equals(draft.status))
            throw new IllegalStateException("El borrador ya no admite edición.");
        Snapshot snapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        // Prose is sanitized and the protected sections are put back from the generated body
        // before anything is written.
        String safeBody = sanitizeEditedBody(darkHtml, snapshot.generatedBody);
        validateRecipients(draft, to, cc, bcc, formId, securityStamp);
        int updated = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                + " SET To_Address=?,Cc_Address=?,Bcc_Address=?,Subject=?,Html_Body=?,Detail=NULL,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Updated=? AND Status IN ('DRAFT','FAILED')",
                new Object[] { join(split(to)), join(split(cc)), join(split(bcc)), required(subject, 500),
                        safeBody, Env.getAD_User_ID(Env.getCtx()), draftUuid, draft.clientId,
                        Timestamp.valueOf(draft.updated) },
                        null);
        // Zero rows means another writer changed Updated, or the status left DRAFT and FAILED,
        // after the draft was loaded.
        if (updated != 1)
            throw new IllegalStateException("El borrador cambió mientras se guardaba.");
        return get(draftUuid, formId, securityStamp);
    }

    /**
     * Regenerates the summary, optionally with a different includeFuture, and merges the fresh
     * sections into the edited body. To is overwritten by the summary recipient, Cc and Bcc stay,
     * and the hash and snapshot are rebuilt under the merged policy.
     */
    public static Draft refresh(String draftUuid, boolean includeFuture, int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        Draft draft = get(draftUuid, formId, securityStamp);
        requireDraftAccess(role, draft, true);
        if (!"DRAFT".equals(draft.status) && !"FAILED".equals(draft.status))
            throw new IllegalStateException("El borrador ya no admite actualización.");
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Pattern pattern = resolvePattern(configuration, draft.patternId);
        Snapshot snapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        // Uses the merged policy, so a stricter rule or profile introduced since creation is
        // carried into the new snapshot.
        CollectionMailConfiguration.Profile profile = currentPolicy(snapshot, configuration, draft);
        CollectionSummaryMailService.Summary summary = CollectionSummaryMailService.preparePartner(draft.partnerId,
                draft.orgId, includeFuture, formId, securityStamp, true, pattern, profile);
        // Needs the stored body to still hold each marker pair exactly once; otherwise
        // sectionBounds throws an IllegalStateException.
        String mergedBody = mergeGenerated(draft.body, snapshot.generatedBody, summary.html);
        // Conserva un asunto editado y actualiza el generado cuando coincide con el generado anterior.
        String subject = draft.subject.equals(snapshot.generatedSubject) ? summary.subject : draft.subject;
        int updated = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                + " SET Include_Future=?,To_Address=?,Subject=?,Html_Body=?,Snapshot_Hash=?,"
                + "Snapshot_Data=?,Snapshot_At=CURRENT_TIMESTAMP,PIA_Status=?,Detail=NULL,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Updated=?"
                + " AND Status IN ('DRAFT','FAILED')",
                new Object[] { includeFuture ? "Y" : "N", summary.recipient, subject, mergedBody,
                        snapshot(summary, profile, true),
                        snapshotJson(summary, profile, snapshot.ruleGroupId, parseRuleDate(snapshot)),
                        summary.piaStatus,
                        Env.getAD_User_ID(Env.getCtx()), draftUuid, draft.clientId,
                        Timestamp.valueOf(draft.updated) },
                        null);
        if (updated != 1)
            throw new IllegalStateException("El borrador cambió mientras se actualizaba.");
        return get(draftUuid, formId, securityStamp);
    }

    /**
     * Switching to the current pattern returns the draft unchanged. Otherwise the draft is rebuilt
     * from the new pattern: Cc and Bcc are cleared, status returns to DRAFT, and edits are
     * discarded. The snapshot is written with no rule context, so from then on the draft follows
     * the organization profile.
     */
    public static Draft changePattern(String draftUuid, String patternId, int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        Draft draft = get(draftUuid, formId, securityStamp);
        requireDraftAccess(role, draft, true);
        if (!"DRAFT".equals(draft.status) && !"FAILED".equals(draft.status))
            throw new IllegalStateException("El borrador ya no admite cambio de patrón.");
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Pattern pattern = resolvePattern(configuration, patternId);
        if (pattern.id.equals(draft.patternId))
            return draft;
        Snapshot oldSnapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        CollectionMailConfiguration.Profile profile = currentPolicy(oldSnapshot, configuration, draft);
        CollectionSummaryMailService.Summary summary = CollectionSummaryMailService.preparePartner(draft.partnerId,
                draft.orgId, draft.includeFuture, formId, securityStamp, true, pattern, profile);
        int updated = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                + " SET Pattern_ID=?,To_Address=?,Cc_Address=NULL,Bcc_Address=NULL,Subject=?,Html_Body=?,"
                + "Snapshot_Hash=?,Snapshot_Data=?,Snapshot_At=CURRENT_TIMESTAMP,PIA_Status=?,"
                + "Status='DRAFT',Detail=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Updated=?"
                + " AND Status IN ('DRAFT','FAILED')",
                new Object[] { pattern.id, summary.recipient, summary.subject, summary.html,
                        snapshot(summary, profile, true), snapshotJson(summary, profile, null, null),
                        summary.piaStatus,
                        Env.getAD_User_ID(Env.getCtx()), draftUuid, draft.clientId,
                        Timestamp.valueOf(draft.updated) },
                        null);
        if (updated != 1)
            throw new IllegalStateException("El borrador cambió mientras se aplicaba el patrón.");
        return get(draftUuid, formId, securityStamp);
    }

    /**
     * Sends in three phases: validate against live data, claim the row, and call the transport.
     * Any difference between the stored policy and the current policy, or between the stored hash
     * and a recomputed one, stops the send before the claim. The claim commits PROCESSING so that
     * recoverStaleClaims can find an interrupted send.
     */
    public static EurekaMailResult send(String draftUuid, int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        Draft draft = get(draftUuid, formId, securityStamp);
        requireDraftAccess(role, draft, true);
        // Un borrador enviado, reclamado o con identidad incierta es inmutable.
        if (!"DRAFT".equals(draft.status) && !"FAILED".equals(draft.status))
            throw new IllegalStateException("El borrador está enviado, en curso o por confirmar y no puede reenviarse.");
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Pattern pattern = resolvePattern(configuration, draft.patternId);
        Snapshot immutableSnapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        CollectionMailConfiguration.Profile storedPolicy = retainedPolicy(immutableSnapshot, configuration,
                draft.orgId);
        CollectionMailConfiguration.Profile currentPolicy = currentPolicy(immutableSnapshot, configuration, draft);
        // Requires exact equality of the two policies; a change toward test mode or DRAFT also
        // blocks the send until the draft is refreshed.
        requireUnchangedPolicy(storedPolicy, currentPolicy);
        CollectionSummaryMailService.Summary current = CollectionSummaryMailService.preparePartner(draft.partnerId,
                draft.orgId, draft.includeFuture, formId, securityStamp, false, pattern, currentPolicy);
        // Policy is hashed only when the snapshot stored one, so the recomputed hash is built the
        // same way as the stored hash.
        if (!snapshot(current, currentPolicy, immutableSnapshot.policyTestMode != null).equals(draft.snapshotHash))
            throw new IllegalStateException("Los saldos o destinatarios cambiaron. Actualice el borrador antes de enviarlo.");

        // Reclama la versión validada antes de invocar el transporte.
        String claimToken = UUID.randomUUID().toString();
        String trx = Trx.createTrxName("CollectionMailClaim");
        Trx transaction = Trx.get(trx, true);
        Draft claimed;
        try {
            // The claim succeeds only if the hash and Updated still equal the validated version.
            // Because it is a single conditional update, two concurrent sends cannot both get one
            // row.
            int claimedRows = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                    + " SET Status='PROCESSING',Claim_Token=?,Claimed_At=CURRENT_TIMESTAMP,Detail=NULL,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                    + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Snapshot_Hash=? AND Updated=?"
                    + " AND Status IN ('DRAFT','FAILED')",
                    new Object[] { claimToken, Env.getAD_User_ID(Env.getCtx()), draftUuid, draft.clientId,
                            draft.snapshotHash, Timestamp.valueOf(draft.updated) },
                            trx);
            if (claimedRows != 1)
                throw new IllegalStateException("El borrador cambió o ya fue reclamado.");
            // Re-reads the claimed row under FOR UPDATE inside the claim transaction, so the
            // values sent are exactly those that were claimed.
            claimed = query(draftUuid, securityStamp, trx, true);
            if (claimed == null || !"PROCESSING".equals(claimed.status))
                throw new IllegalStateException("No fue posible leer la versión reclamada.");
            // Committing before the transport call makes PROCESSING and the token visible to
            // recovery even if this thread dies during the send.
            if (!transaction.commit(true))
                throw new IllegalStateException("No fue posible reclamar el borrador.");
        } catch (Exception failure) {
            transaction.rollback();
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible reclamar el borrador.", failure);
        } finally {
            transaction.close();
        }

        // Después de cualquier invocación de Mail, una anomalía jamás autoriza un reintento.
        boolean transportCalled[] = { false };
        EurekaMailResult result;
        // Keeps the contact from the live summary as a fallback for completeConfirmedDelivery when
        // the snapshot has no contact.
        int sentHistoryContactId = 0;
        try {
        // Revalida justo antes del envío fuera de la transacción de reclamo.
        MRole activeRole = CollectionFollowUpService.requireWrite(formId, securityStamp);
        requireDraftAccess(activeRole, claimed, true);
        validateRecipients(claimed, claimed.to, claimed.cc, claimed.bcc, formId, securityStamp);
        CollectionMailConfiguration activeConfiguration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        CollectionMailConfiguration.Pattern activePattern = resolvePattern(activeConfiguration, claimed.patternId);
        Snapshot activeSnapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        CollectionMailConfiguration.Profile reclaimedPolicy = retainedPolicy(activeSnapshot,
                activeConfiguration, claimed.orgId);
        CollectionMailConfiguration.Profile activePolicy = currentPolicy(activeSnapshot, activeConfiguration,
                claimed);
        requireUnchangedPolicy(reclaimedPolicy, activePolicy);
        CollectionSummaryMailService.Summary activeSummary = CollectionSummaryMailService.preparePartner(
                claimed.partnerId, claimed.orgId, claimed.includeFuture, formId, securityStamp, false,
                activePattern, activePolicy);
        sentHistoryContactId = activeSummary.contactId;
        if (!snapshot(activeSummary, activePolicy, activeSnapshot.policyTestMode != null).equals(claimed.snapshotHash))
            throw new IllegalStateException("Los saldos o destinatarios cambiaron. Actualice el borrador antes de enviarlo.");

        // Builds the request from the claimed row, not from values supplied by the caller.
        EurekaMailRequest request = request(claimed, claimed.to, claimed.cc, claimed.bcc, claimed.subject,
                claimed.body);
        applyPolicy(request, activePolicy);
        // The claim token becomes the delivery identity, which is how mailAudit later finds this
        // send's row in EKT_MailDelivery.
        request.deliveryUuid = claimToken;
        result = new EurekaMailService().send(request, () -> transportCalled[0] = true);
        // A sent result is recorded as a follow-up and SENT in one transaction. Any other result
        // is stored under its status name through finish, which needs the row still PROCESSING
        // with this token.
        if (result.isSent())
            completeConfirmedDelivery(draftUuid, claimToken, sentHistoryContactId, formId, securityStamp);
        else
            finish(claimed.clientId, draftUuid, claimToken, result.status.name(), result.messageId, result.detail);
        } catch (RuntimeException failure) {
            // Before treating an exception as a failure, the delivery log is checked. If it
            // reports SENT, the mail left even though something threw, for example in
            // completeConfirmedDelivery, so completion is tried again and a confirmed result is
            // returned.
            MailAudit audit = mailAudit(claimed, claimToken);
            if (audit != null && "SENT".equals(audit.status)) {
                try {
                    if (!isSent(claimed.clientId, draftUuid))
                        completeConfirmedDelivery(draftUuid, claimToken, sentHistoryContactId, formId, securityStamp);
                    return EurekaMailResult.confirmed(audit.sender, audit.messageId, audit.detail, audit.attempts);
                } catch (Exception historyFailure) {
                    // The draft stays claimed and UNCERTAIN for manual reconciliation, and the
                    // thrown message tells the user not to resend.
                    deferConfirmedAudit(claimed.clientId, draftUuid, claimToken);
                    throw new AdempiereException("El correo fue entregado, pero su gestión quedó pendiente de conciliación."
                            + " No vuelva a enviarlo.", historyFailure);
                }
            }
            // Once the transport was reached the outcome is UNCERTAIN, which send will not retry;
            // only a failure before the transport gives FAILED, which allows a resend.
            String finalStatus = transportCalled[0] ? "UNCERTAIN" : "FAILED";
            // finishSafely only logs its own failure, so the original exception is always the one
            // rethrown.
            finishSafely(claimed.clientId, draftUuid, claimToken, finalStatus, null,
                    transportCalled[0]
                            ? "El transporte fue invocado sin resultado confirmable. Revise la bitácora antes de reenviar."
                            : "El envío falló antes de invocar el transporte; el borrador se conserva.");
            throw failure;
        }
        return result;
    }

    /**
     * Shows how the mail would go out under the merged current policy. Editable drafts accept new
     * values, which are validated and sanitized. A claimed or finished draft accepts only its
     * exact persisted values, and the body is then passed on unchanged.
     */
    public static EurekaMailService.DeliveryPreview preview(String draftUuid, String to, String cc, String bcc,
            String subject, String darkHtml, int formId, String securityStamp) {
        Draft draft = get(draftUuid, formId, securityStamp);
        Snapshot snapshot = GSON.fromJson(snapshotData(draftUuid), Snapshot.class);
        boolean editable = "DRAFT".equals(draft.status) || "FAILED".equals(draft.status);
        if (editable)
            validateRecipients(draft, to, cc, bcc, formId, securityStamp);
        else if (!value(to).equals(draft.to) || !value(cc).equals(draft.cc) || !value(bcc).equals(draft.bcc)
                || !value(subject).equals(draft.subject) || !value(darkHtml).equals(draft.body))
            throw new SecurityException("Un envío en curso o por confirmar sólo admite previsualización"
                    + " de su instantánea persistida.");
        EurekaMailRequest request = request(draft, to, cc, bcc, required(subject, 500),
                editable ? sanitizeEditedBody(darkHtml, snapshot.generatedBody) : darkHtml);
        CollectionMailConfiguration configuration = CollectionMailConfigurationService
                .loadForRuntime(Env.getCtx());
        // The return value is ignored; the call only makes a removed pattern raise an error before
        // previewing.
        resolvePattern(configuration, draft.patternId);
        CollectionMailConfiguration.Profile policy = currentPolicy(snapshot, configuration, draft);
        applyPolicy(request, policy);
        return new EurekaMailService().preview(request);
    }

    /**
     * Fills the effective and original recipients from a preview. Any runtime failure is caught
     * and reported in effectiveTo as "No disponible: " plus the message, so loading a draft never
     * fails on preview; the other effective fields then stay null.
     */
    private static Draft withPreview(Draft draft) {
        try {
            CollectionMailConfiguration configuration = CollectionMailConfigurationService
                    .loadForRuntime(Env.getCtx());
            resolvePattern(configuration, draft.patternId);
            Snapshot snapshot = GSON.fromJson(snapshotData(draft.id), Snapshot.class);
            CollectionMailConfiguration.Profile policy = currentPolicy(snapshot, configuration, draft);
            EurekaMailRequest request = request(draft, draft.to, draft.cc, draft.bcc, draft.subject, draft.body);
            applyPolicy(request, policy);
            EurekaMailService.DeliveryPreview preview = new EurekaMailService().preview(request);
            draft.effectiveTo = preview.to;
            draft.effectiveCc = preview.cc;
            draft.effectiveBcc = preview.bcc;
            draft.originalTo = preview.originalTo;
            draft.originalCc = preview.originalCc;
            draft.originalBcc = preview.originalBcc;
            draft.redirected = preview.redirected;
        } catch (RuntimeException failure) {
            draft.effectiveTo = "No disponible: " + message(failure);
        }
        return draft;
    }

    /**
     * The requesting user is the session user, not the draft's creator. Addresses are split,
     * lower-cased and deduplicated.
     */
    private static EurekaMailRequest request(Draft draft, String to, String cc, String bcc,
            String subject, String htmlBody) {
        EurekaMailRequest request = new EurekaMailRequest();
        request.adClientId = draft.clientId;
        request.adOrgId = draft.orgId;
        request.adUserId = Env.getAD_User_ID(Env.getCtx());
        request.origin = "COLLECTION";
        request.to.addAll(split(to));
        request.cc.addAll(split(cc));
        request.bcc.addAll(split(bcc));
        request.subject = subject;
        request.htmlBody = htmlBody;
        return request;
    }

    /**
     * Records a confirmed delivery in one transaction: lock the draft, require its claim token
     * with status PROCESSING or UNCERTAIN, require a SENT log row with a send time, write the
     * follow-up and mark the draft SENT with the token cleared. Any failure rolls back all of it.
     * Returns the count from recordConfirmedEmailInTransaction.
     */
    static int completeConfirmedDelivery(String draftUuid, String claimToken, int fallbackContactId,
            int formId, String securityStamp) {
        CollectionFollowUpService.requireWrite(formId, securityStamp);
        String trx = Trx.createTrxName("CollectionMailSent");
        Trx transaction = Trx.get(trx, true);
        try {
            Draft draft = query(draftUuid, securityStamp, trx, true);
            if (draft == null || draft.clientId != Env.getAD_Client_ID(Env.getCtx()))
                throw new SecurityException("Borrador no disponible.");
            // Access is checked against the session role from AssistantSecurity, not against
            // formId.
            requireDraftAccess(AssistantSecurity.requireRole(Env.getCtx()), draft, true);
            // Exactly one row must still carry this token in a claimed status; a row already
            // marked SENT or claimed again under a new token stops here.
            if (DB.getSQLValueEx(trx,
                    "SELECT COUNT(*) FROM adempiere." + DRAFT_TABLE
                            + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Claim_Token=?"
                            + " AND Status IN ('PROCESSING','UNCERTAIN')",
                            draftUuid, draft.clientId, claimToken) != 1)
                throw new IllegalStateException("La entrega ya fue conciliada o cambió de identidad.");
            MailAudit audit = mailAudit(draft, claimToken, trx);
            if (audit == null || !"SENT".equals(audit.status) || audit.sentAt == null)
                throw new IllegalStateException("La bitácora de correo aún no confirma la entrega.");
            Snapshot snapshot = GSON.fromJson(snapshotData(draftUuid, draft.clientId, trx), Snapshot.class);
            // The snapshot's contact is preferred. When it is 0 and the fallback is also 0, as in
            // recoverStaleClaims, the follow-up cannot be recorded and the call fails.
            int contactId = snapshot.contactId > 0 ? snapshot.contactId : fallbackContactId;
            if (contactId <= 0)
                throw new IllegalStateException("La instantánea no conserva el contacto de cobranza.");
            int inserted = CollectionFollowUpService.recordConfirmedEmailInTransaction(
                    snapshot.invoiceIds, draft.partnerId, contactId, audit.sentAt,
                    "Correo de cobranza enviado.", formId, securityStamp, trx);
            int updated = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                    + " SET Status='SENT',MessageID=?,Detail=?,Claim_Token=NULL,Updated=CURRENT_TIMESTAMP,"
                    + "UpdatedBy=? WHERE Draft_UUID=? AND AD_Client_ID=? AND Claim_Token=?"
                    + " AND Status IN ('PROCESSING','UNCERTAIN')",
                    new Object[] { truncate(audit.messageId, 500), truncate(audit.detail, 2000),
                            Env.getAD_User_ID(Env.getCtx()), draftUuid, draft.clientId, claimToken },
                            trx);
            if (updated != 1)
                throw new IllegalStateException("No fue posible confirmar el borrador enviado.");
            if (!transaction.commit(true))
                throw new IllegalStateException("No fue posible confirmar la gestión del correo enviado.");
            return inserted;
        } catch (Exception failure) {
            transaction.rollback();
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible registrar la gestión del correo confirmado.", failure);
        } finally {
            transaction.close();
        }
    }

    private static MailAudit mailAudit(Draft draft, String claimToken) {
        return mailAudit(draft, claimToken, null);
    }

    /**
     * Finds the delivery log row whose UUID is the claim token for this client, org and COLLECTION
     * origin, whichever user requested it. No row gives null, and more than one row throws.
     */
    private static MailAudit mailAudit(Draft draft, String claimToken, String trx) {
        String sql = "SELECT Status,SenderAddress,MessageID,ErrorMessage,AttemptCount,SentAt"
                + " FROM adempiere.EKT_MailDelivery"
                + " WHERE UUID=? AND AD_Client_ID=? AND AD_Org_ID=?"
                + " AND OriginType=? AND IsActive='Y'";
        try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            statement.setString(1, claimToken);
            statement.setInt(2, draft.clientId);
            statement.setInt(3, draft.orgId);
            statement.setString(4, "COLLECTION");
            try (ResultSet results = statement.executeQuery()) {
                if (!results.next())
                    return null;
                MailAudit audit = new MailAudit();
                audit.status = results.getString(1);
                audit.sender = results.getString(2);
                audit.messageId = results.getString(3);
                audit.detail = results.getString(4);
                audit.attempts = results.getInt(5);
                audit.sentAt = results.getTimestamp(6);
                if (results.next())
                    throw new IllegalStateException("La identidad de entrega está duplicada.");
                return audit;
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible reconciliar la bitácora del correo.", failure);
        }
    }

    private static Draft query(String draftUuid, String securityStamp) {
        return query(draftUuid, securityStamp, null, false);
    }

    /**
     * Loads one active draft by UUID, limited by the partner scope clause from
     * CollectionFollowUpQuery. With lock, FOR UPDATE OF d locks only the draft row, which matters
     * only inside the given transaction.
     */
    private static Draft query(String draftUuid, String securityStamp, String trx, boolean lock) {
        String sql = "SELECT d.Draft_UUID,d.Batch_UUID,d.Pattern_ID,d.AD_Client_ID,d.AD_Org_ID,"
                + "d.C_BPartner_ID,bp.Name,o.Name,d.Include_Future,d.Status,d.To_Address,d.Cc_Address,"
                + "d.Bcc_Address,d.Subject,d.Html_Body,d.Snapshot_Hash,d.Snapshot_Data,d.Snapshot_At,"
                + "d.PIA_Status,d.MessageID,d.Detail,d.Updated FROM "
                + "adempiere." + DRAFT_TABLE + " d "
                + "JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=d.C_BPartner_ID "
                + "AND bp.AD_Client_ID=d.AD_Client_ID "
                + "JOIN adempiere.AD_Org o ON o.AD_Org_ID=d.AD_Org_ID "
                + "AND o.AD_Client_ID=d.AD_Client_ID "
                + "WHERE d.Draft_UUID=? AND d.IsActive='Y'"
                + CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", securityStamp)
                + (lock ? " FOR UPDATE OF d" : "");
        try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            statement.setString(1, draftUuid);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? read(results) : null;
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible recuperar el borrador de cobranza.", failure);
        }
    }

    /**
     * Maps columns by position, so the SELECT lists in list and query must keep this order. Column
     * 17, Snapshot_Data, is skipped on purpose and read separately.
     */
    private static Draft read(ResultSet results) throws SQLException {
        Draft draft = new Draft();
        draft.id = results.getString(1);
        draft.batchId = results.getString(2);
        draft.patternId = results.getString(3);
        draft.clientId = results.getInt(4);
        draft.orgId = results.getInt(5);
        draft.partnerId = results.getInt(6);
        draft.partnerName = results.getString(7);
        draft.orgName = results.getString(8);
        draft.includeFuture = "Y".equals(results.getString(9));
        draft.status = results.getString(10);
        // Null text becomes "", so later equals checks on recipients, subject and body never see
        // null.
        draft.to = value(results.getString(11));
        draft.cc = value(results.getString(12));
        draft.bcc = value(results.getString(13));
        draft.subject = value(results.getString(14));
        draft.body = value(results.getString(15));
        draft.snapshotHash = results.getString(16);
        Timestamp snapshot = results.getTimestamp(18);
        Timestamp updated = results.getTimestamp(22);
        draft.snapshotAt = snapshot == null ? null : snapshot.toLocalDateTime();
        draft.piaStatus = results.getString(19);
        draft.messageId = results.getString(20);
        draft.detail = results.getString(21);
        draft.updated = updated == null ? null : updated.toLocalDateTime();
        return draft;
    }

    /**
     * Resolves sends left claimed. It selects up to 500 drafts that are PROCESSING for more than
     * 15 minutes, or UNCERTAIN, and have a token. A SENT log row completes the delivery. A
     * PROCESSING draft otherwise ends FAILED if the log says FAILED, else UNCERTAIN. An UNCERTAIN
     * draft without a SENT row is left as is.
     */
    public static void recoverStaleClaims(int formId, String securityStamp) {
        MRole role = CollectionFollowUpService.requireWrite(formId, securityStamp);
        requireDraftTable(role, true);
        int tableId = MTable.getTable_ID(DRAFT_TABLE);
        int clientId = Env.getAD_Client_ID(Env.getCtx());
        List<StaleClaim> claims = new ArrayList<>();
        String sql = "SELECT " + DRAFT_TABLE + "_ID,AD_Org_ID,Draft_UUID,Claim_Token,Status FROM "
                + "adempiere." + DRAFT_TABLE
                + " WHERE AD_Client_ID=? AND IsActive='Y' AND Claim_Token IS NOT NULL"
                + " AND ((Status='PROCESSING' AND Claimed_At<CURRENT_TIMESTAMP-INTERVAL '15 minutes')"
                + " OR Status='UNCERTAIN') ORDER BY " + DRAFT_TABLE + "_ID LIMIT 500";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, clientId);
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    StaleClaim claim = new StaleClaim();
                    claim.row = results.getInt(1);
                    claim.org = results.getInt(2);
                    claim.draft = results.getString(3);
                    claim.token = results.getString(4);
                    claim.status = results.getString(5);
                    claims.add(claim);
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible recuperar los envíos interrumpidos.", failure);
        }

        for (StaleClaim claim : claims) {
            // Rows the role cannot reach are skipped without error, so several users may each
            // recover part of the backlog.
            if (!role.isOrgAccess(claim.org, false) || !role.isRecordAccess(tableId, claim.row, false))
                continue;
            MailAudit audit = null;
            try {
                Draft draft = getAuthorized(claim.draft, formId, securityStamp, false);
                audit = mailAudit(draft, claim.token);
                if (audit != null && "SENT".equals(audit.status)) {
                    completeConfirmedDelivery(claim.draft, claim.token, 0, formId, securityStamp);
                } else if ("PROCESSING".equals(claim.status)) {
                    String finalStatus = audit != null && "FAILED".equals(audit.status)
                            ? "FAILED"
                            : "UNCERTAIN";
                    String detail = "La ejecución quedó interrumpida después de reclamar el envío;"
                            + " revise la bitácora antes de cualquier reintento.";
                    finish(draft.clientId, draft.id, claim.token, finalStatus,
                            audit == null ? null : audit.messageId,
                                    audit == null || audit.detail == null ? detail : audit.detail);
                }
            } catch (RuntimeException failure) {
                if (audit != null && "SENT".equals(audit.status))
                    deferConfirmedAudit(clientId, claim.draft, claim.token);
                CLogger.getCLogger(CollectionMailDraftService.class).warning(
                        "No fue posible conciliar la gestión del borrador " + claim.draft + ".");
            }
        }
    }

    /**
     * Checks that the draft table is registered and accessible, then runs one query per field in
     * DRAFT_FIELDS. A column that is missing, inactive or encrypted returns 0 and is refused just
     * like a column the role cannot access.
     */
    private static void requireDraftTable(MRole role, boolean write) {
        int tableId = MTable.getTable_ID(DRAFT_TABLE);
        if (tableId <= 0 || role == null || !role.isTableAccess(tableId, !write))
            throw new SecurityException("Sin acceso a los borradores de cobranza.");
        for (String columnName : DRAFT_FIELDS) {
            int columnId = DB.getSQLValueEx(null,
                    "SELECT AD_Column_ID FROM adempiere.AD_Column"
                            + " WHERE AD_Table_ID=? AND lower(ColumnName)=lower(?) AND IsActive='Y'"
                            + " AND COALESCE(IsEncrypted,'N')='N'",
                            tableId, columnName);
            if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, !write))
                throw new SecurityException("Un campo del borrador de cobranza está restringido.");
        }
    }

    /**
     * Adds record-level checks: the draft row by its numeric ID, its organization, and read access
     * to the partner record.
     */
    private static void requireDraftAccess(MRole role, Draft draft, boolean write) {
        requireDraftTable(role, write);
        int tableId = MTable.getTable_ID(DRAFT_TABLE);
        int recordId = DB.getSQLValueEx(null,
                "SELECT " + DRAFT_TABLE + "_ID FROM adempiere." + DRAFT_TABLE
                        + " WHERE Draft_UUID=? AND AD_Client_ID=?",
                        draft.id, Env.getAD_Client_ID(Env.getCtx()));
        if (recordId <= 0 || !role.isRecordAccess(tableId, recordId, !write)
                || !role.isOrgAccess(draft.orgId, !write)
                || !role.isRecordAccess(MBPartner.Table_ID, draft.partnerId, true))
            throw new SecurityException("Borrador no disponible.");
    }

    private static String snapshotData(String draftUuid) {
        return snapshotData(draftUuid, Env.getAD_Client_ID(Env.getCtx()), null);
    }

    /**
     * A missing row and a null Snapshot_Data both raise the same error, so callers never parse
     * null JSON.
     */
    private static String snapshotData(String draftUuid, int clientId, String trx) {
        String data = DB.getSQLValueStringEx(trx,
                "SELECT Snapshot_Data FROM adempiere." + DRAFT_TABLE
                        + " WHERE Draft_UUID=? AND AD_Client_ID=?",
                        draftUuid, clientId);
        if (data == null)
            throw new IllegalStateException("La instantánea del borrador no está disponible.");
        return data;
    }

    /**
     * Serializes what later checks need: the generated subject and body for refresh and
     * sanitizing, invoice IDs for access checks, the contact for the follow-up, the normalized
     * policy and the rule context.
     */
    private static String snapshotJson(CollectionSummaryMailService.Summary summary,
            CollectionMailConfiguration.Profile policy, Integer ruleId, LocalDate logicalDate) {
        Snapshot snapshot = new Snapshot();
        snapshot.generatedSubject = summary.subject;
        snapshot.generatedBody = summary.html;
        snapshot.contactId = summary.contactId;
        snapshot.invoiceIds = summary.invoiceIds;
        snapshot.policyTestMode = policy.testMode;
        snapshot.policyTestRecipient = policy.testRecipient;
        snapshot.policyDeliveryMode = policy.deliveryMode;
        snapshot.ruleGroupId = ruleId;
        snapshot.ruleDate = logicalDate == null ? null : logicalDate.toString();
        return GSON.toJson(snapshot);
    }

    private static String snapshot(CollectionSummaryMailService.Summary summary,
            CollectionMailConfiguration.Profile policy, boolean includePolicy) {
        String material = summary.orgId + "|" + summary.partnerId + "|" + summary.recipient
                + "|" + section(summary.html, OVERDUE_START, OVERDUE_END) + "|"
                + section(summary.html, UPCOMING_START, UPCOMING_END) + "|"
                + section(summary.html, TOTALS_START, TOTALS_END);
        if (includePolicy)
            material += "|POLICY|" + policy.testMode + "|" + value(policy.testRecipient)
            + "|" + value(policy.deliveryMode);
        return sha256(material);
    }

    /**
     * Rebuilds the policy stored in the snapshot when one exists; otherwise uses the
     * organization's current profile.
     */
    private static CollectionMailConfiguration.Profile retainedPolicy(Snapshot snapshot,
            CollectionMailConfiguration configuration, int orgId) {
        if (snapshot != null && snapshot.policyTestMode != null) {
            CollectionMailConfiguration.Profile policy = new CollectionMailConfiguration.Profile();
            policy.orgId = orgId;
            policy.testMode = snapshot.policyTestMode;
            policy.testRecipient = snapshot.policyTestRecipient;
            policy.deliveryMode = snapshot.policyDeliveryMode;
            return copyPolicy(policy, orgId);
        }
        // Sin política guardada en la instantánea se usa el perfil vigente de la organización.
        return copyPolicy(configuration.effectiveProfile(orgId), orgId);
    }

    /**
     * Finds the policy that applies now: the same rule and pattern at the stored logical date for
     * rule-created drafts, otherwise the organization profile. It merges this with the stored
     * policy, so the result is never less restrictive than either.
     */
    private static CollectionMailConfiguration.Profile currentPolicy(Snapshot immutable,
            CollectionMailConfiguration configuration, Draft draft) {
        CollectionMailConfiguration.Profile retained = retainedPolicy(immutable, configuration, draft.orgId);
        CollectionMailConfiguration.Profile current;
        if (immutable != null && (immutable.ruleGroupId != null || immutable.ruleDate != null)) {
            LocalDate logicalDate = parseRuleDate(immutable);
            // Rule ID and date must be stored together; a snapshot with only one of them is
            // refused.
            if (immutable.ruleGroupId == null || logicalDate == null)
                throw new IllegalStateException("La instantánea no conserva el contexto completo de su regla.");
            current = matchedRulePolicy(configuration, draft.orgId, immutable.ruleGroupId,
                    logicalDate, draft.patternId);
        } else
            current = configuration.effectiveProfile(draft.orgId);
        return saferPolicy(retained, copyPolicy(current, draft.orgId), draft.orgId);
    }

    /**
     * Returns the first match for the same pattern among the selections valid for this org, rule
     * and date. If the rule was disabled, or no longer applies at that date, the draft cannot go
     * on.
     */
    private static CollectionMailConfiguration.Profile matchedRulePolicy(
            CollectionMailConfiguration configuration, int orgId, int ruleId, LocalDate logicalDate,
            String patternId) {
        for (CollectionMailConfiguration.Selection selection : configuration.matchAll(orgId, ruleId, logicalDate)) {
            // Varios patrones pueden compartir regla; conserva el destino y el modo del patrón guardado.
            if (patternId.equals(selection.patternId))
                return copyPolicy(selection.profile, orgId);
        }
        throw new IllegalStateException("La regla que originó el borrador ya no está activa o aplicable."
                + " Prepare un borrador nuevo.");
    }

    /**
     * Reads the ISO date written by LocalDate.toString in snapshotJson; a malformed value becomes
     * an IllegalStateException.
     */
    private static LocalDate parseRuleDate(Snapshot immutable) {
        if (immutable == null || immutable.ruleDate == null)
            return null;
        try {
            return LocalDate.parse(immutable.ruleDate);
        } catch (RuntimeException failure) {
            throw new IllegalStateException("La fecha lógica de la regla guardada es inválida.", failure);
        }
    }

    private static CollectionMailConfiguration.Profile saferPolicy(CollectionMailConfiguration.Profile immutable,
            CollectionMailConfiguration.Profile current, int orgId) {
        CollectionMailConfiguration.Profile safer = new CollectionMailConfiguration.Profile();
        safer.orgId = orgId;
        safer.deliveryMode = "DRAFT".equals(immutable.deliveryMode) || "DRAFT".equals(current.deliveryMode) ? "DRAFT" : "AUTO";
        // El modo de prueba de cualquiera de las dos políticas prevalece; la vigente tiene prioridad.
        if (current.testMode) {
            safer.testMode = true;
            safer.testRecipient = current.testRecipient;
        } else if (immutable.testMode) {
            safer.testMode = true;
            safer.testRecipient = immutable.testRecipient;
        } else {
            safer.testMode = false;
            safer.testRecipient = null;
        }
        return copyPolicy(safer, orgId);
    }

    /**
     * Compares mode, test flag and test recipient exactly, treating null and "" as equal.
     */
    private static void requireUnchangedPolicy(CollectionMailConfiguration.Profile immutable,
            CollectionMailConfiguration.Profile current) {
        if (immutable.testMode != current.testMode
                || !value(immutable.testRecipient).equals(value(current.testRecipient))
                || !value(immutable.deliveryMode).equals(value(current.deliveryMode)))
            throw new IllegalStateException("La política de la regla cambió. Actualice el borrador antes de enviarlo.");
    }

    /**
     * Makes a normalized copy for the given org. The mode is trimmed and upper-cased, so " auto "
     * becomes AUTO, and blank becomes DRAFT. Any other mode is refused. Test recipients are split,
     * lower-cased and rejoined.
     */
    private static CollectionMailConfiguration.Profile copyPolicy(
            CollectionMailConfiguration.Profile source, int orgId) {
        if (source == null)
            throw new IllegalArgumentException("La política de entrega es obligatoria.");
        CollectionMailConfiguration.Profile policy = new CollectionMailConfiguration.Profile();
        policy.orgId = orgId;
        policy.deliveryMode = value(source.deliveryMode).trim().toUpperCase(Locale.ROOT);
        if (policy.deliveryMode.isEmpty())
            policy.deliveryMode = "DRAFT";
        if (!"DRAFT".equals(policy.deliveryMode) && !"AUTO".equals(policy.deliveryMode))
            throw new IllegalArgumentException("La política de entrega es inválida.");
        policy.testMode = source.testMode;
        policy.testRecipient = join(split(source.testRecipient));
        return policy;
    }

    /**
     * Only the test-mode fields reach the mail request; the delivery mode is not passed on.
     */
    private static void applyPolicy(EurekaMailRequest request, CollectionMailConfiguration.Profile policy) {
        request.policyTestMode = policy.testMode;
        request.policyTestRecipient = policy.testRecipient;
    }

    private static String sha256(String material) {
        // Huella hexadecimal SHA-256 del contenido del borrador.
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            // Masking with 0xff turns signed bytes into 0 to 255, so each prints as two lowercase
            // hex digits; byte -1 becomes "ff" and the whole digest becomes 64 characters.
            for (byte current : bytes)
                result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            return result.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException("No fue posible calcular la huella del borrador.", impossible);
        }
    }

    /**
     * The edited body must hold each marker pair exactly once, or an IllegalArgumentException asks
     * the user to refresh. Whatever the user put between the markers is dropped: each section
     * becomes a plain word placeholder, the rest is sanitized, and the placeholders are replaced
     * by the generated sections.
     */
    private static String sanitizeEditedBody(String editedBody, String generatedBody) {
        String generatedOverdue = section(generatedBody, OVERDUE_START, OVERDUE_END);
        String generatedUpcoming = section(generatedBody, UPCOMING_START, UPCOMING_END);
        String generatedTotals = section(generatedBody, TOTALS_START, TOTALS_END);
        String result = value(editedBody);
        String overdueToken = "AJCOLLECTIONOVERDUETOKEN";
        String upcomingToken = "AJCOLLECTIONUPCOMINGTOKEN";
        String totalsToken = "AJCOLLECTIONTOTALSTOKEN";
        // Los tokens apartan las secciones protegidas mientras se sanea el texto editado.
        result = replaceSection(result, result, overdueToken, OVERDUE_START, OVERDUE_END, true);
        result = replaceSection(result, result, upcomingToken, UPCOMING_START, UPCOMING_END, true);
        result = replaceSection(result, result, totalsToken, TOTALS_START, TOTALS_END, true);
        result = sanitizeProse(result)
                .replace(overdueToken, generatedOverdue)
                .replace(upcomingToken, generatedUpcoming)
                .replace(totalsToken, generatedTotals);
        return result;
    }

    /**
     * Keeps the user's prose and swaps each protected section of the edited body for the same
     * section of the fresh body.
     */
    private static String mergeGenerated(String editedBody, String previousSnapshot,
            String freshSnapshot) {
        String result = value(editedBody);
        // Reemplaza sólo las secciones generadas y conserva el texto editado.
        result = replaceSection(result, previousSnapshot, freshSnapshot, OVERDUE_START, OVERDUE_END);
        result = replaceSection(result, previousSnapshot, freshSnapshot, UPCOMING_START, UPCOMING_END);
        return replaceSection(result, previousSnapshot, freshSnapshot, TOTALS_START, TOTALS_END);
    }

    /**
     * Swaps the section between the markers in source, markers included, for the same section
     * taken from freshSource; both inputs must hold each marker exactly once.
     */
    private static String replaceSection(String source, String previousSource, String freshSource,
            String startMarker, String endMarker) {
        int[] range = sectionBounds(source, startMarker, endMarker, false);
        int start = range[0];
        int end = range[1];
        return source.substring(0, start)
                + section(freshSource, startMarker, endMarker)
                + source.substring(end + endMarker.length());
    }

    /**
     * Replaces the marked section of source, markers included, with the given literal text. Bounds
     * are checked as user input, so a missing or repeated marker gives an
     * IllegalArgumentException.
     */
    private static String replaceSection(String source, String previousSource, String replacement,
            String startMarker, String endMarker, boolean user) {
        int[] range = sectionBounds(source, startMarker, endMarker, true);
        int start = range[0];
        int end = range[1];
        return source.substring(0, start) + replacement
                + source.substring(end + endMarker.length());
    }

    /**
     * Returns the section with both markers included; for "a<S>x<E>b" the result is "<S>x<E>".
     * Null input is read as "".
     */
    private static String section(String source, String startMarker, String endMarker) {
        String text = value(source);
        int[] range = sectionBounds(text, startMarker, endMarker, false);
        return text.substring(range[0], range[1] + endMarker.length());
    }

    /**
     * Returns the index of the start marker and the index where the end marker begins. It refuses
     * a missing marker, an end marker placed before the start, or a second copy of either marker.
     * User input gets an IllegalArgumentException and generated text an IllegalStateException.
     */
    private static int[] sectionBounds(String source, String startMarker, String endMarker,
            boolean fromUser) {
        String text = value(source);
        int start = text.indexOf(startMarker);
        int end = text.indexOf(endMarker);
        if (start < 0 || end <= start || text.indexOf(startMarker, start + startMarker.length()) >= 0
                || text.indexOf(endMarker, end + endMarker.length()) >= 0)
            throw fromUser
                    ? new IllegalArgumentException("El contenido alteró, eliminó o duplicó una sección protegida."
                            + " Actualice el borrador antes de guardar.")
                            : new IllegalStateException("El patrón debe generar una sola vez las tablas y el resumen de cobranza.");
        return new int[] { start, end };
    }

    /**
     * A null result from the sanitizer becomes an empty string.
     */
    private static String sanitizeProse(String darkHtml) {
        String safe = ABIRichText.sanitize(darkHtml);
        return safe == null ? "" : safe;
    }

    /**
     * Returns the configured pattern with this ID. Only when no patterns are configured and the ID
     * is blank or "legacy" does it build a fallback from the client's CollectionMailTemplates; pia
     * is true only for the COMPLEMENT mode.
     */
    private static CollectionMailConfiguration.Pattern resolvePattern(
            CollectionMailConfiguration configuration, String patternId) {
        CollectionMailConfiguration.Pattern pattern = configuration.pattern(patternId);
        if (pattern != null)
            return pattern;
        if (configuration.patterns.isEmpty() && (patternId == null || patternId.trim().isEmpty()
                || "legacy".equals(patternId))) {
            CollectionMailTemplates.Template legacy = CollectionMailTemplates
                    .load(Env.getAD_Client_ID(Env.getCtx()));
            pattern = new CollectionMailConfiguration.Pattern();
            pattern.id = "legacy";
            pattern.name = "Patrón predeterminado";
            pattern.subject = legacy.subject;
            pattern.body = legacy.body;
            pattern.pia = "COMPLEMENT".equals(legacy.piaMode);
            return pattern;
        }
        throw new IllegalArgumentException("El patrón de correo ya no está disponible.");
    }

    /**
     * Writes a final status only while the row is PROCESSING under this token, and clears the
     * token. Anything other than exactly one updated row throws.
     */
    private static void finish(int clientId, String draftUuid, String claimToken, String status,
            String messageId, String detail) {
        int updated = DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                + " SET Status=?,MessageID=?,Detail=?,Claim_Token=NULL,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE Draft_UUID=? AND AD_Client_ID=?"
                + " AND Claim_Token=? AND Status='PROCESSING'",
                new Object[] { status, truncate(messageId, 500), truncate(detail, 2000),
                        Env.getAD_User_ID(Env.getCtx()), draftUuid, clientId, claimToken },
                        null);
        if (updated != 1)
            throw new IllegalStateException("No fue posible registrar el resultado del envío.");
    }

    /**
     * True only when the draft already has status SENT, so completion is not repeated after a
     * confirmed send.
     */
    private static boolean isSent(int clientId, String draftUuid) {
        return DB.getSQLValueEx(null,
                "SELECT COUNT(*) FROM adempiere." + DRAFT_TABLE
                        + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Status='SENT'",
                        draftUuid, clientId) == 1;
    }

    /**
     * Sets UNCERTAIN with the reconciliation message but keeps the claim token, so
     * completeConfirmedDelivery can still match it later. A failure here is logged as severe and
     * not thrown.
     */
    private static void deferConfirmedAudit(int clientId, String draftUuid, String claimToken) {
        try {
            DB.executeUpdateEx("UPDATE adempiere." + DRAFT_TABLE
                    + " SET Status='UNCERTAIN',Detail='Entrega confirmada; gestión pendiente de conciliación."
                    + " No vuelva a enviar este correo.',Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                    + " WHERE Draft_UUID=? AND AD_Client_ID=? AND Claim_Token=?"
                    + " AND Status IN ('PROCESSING','UNCERTAIN')",
                    new Object[] { Env.getAD_User_ID(Env.getCtx()), draftUuid, clientId, claimToken },
                            null);
        } catch (RuntimeException failure) {
            CLogger.getCLogger(CollectionMailDraftService.class).severe(
                    "La entrega confirmada del borrador " + draftUuid
                            + " requiere conciliación manual.");
        }
    }

    /**
     * Wraps finish so that a failed status write is only logged and never hides the exception send
     * is handling.
     */
    private static void finishSafely(int clientId, String draftUuid, String claimToken, String status,
            String messageId, String detail) {
        try {
            finish(clientId, draftUuid, claimToken, status, messageId, detail);
        } catch (RuntimeException ignored) {
            // Nunca rompe el flujo principal; requiere revisión porque puede seguir reclamado.
            CLogger.getCLogger(CollectionMailDraftService.class).severe(
                    "El borrador " + draftUuid + " quedó reclamado; requiere revisión antes de cualquier reintento.");
        }
    }

    /**
     * Row identity, organization, UUID, token and status of one claimed draft selected by
     * recoverStaleClaims.
     */
    private static final class StaleClaim {
        int row;
        int org;
        String draft;
        String token;
        String status;
    }

    private static List<String> split(String raw) {
        List<String> result = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split("[,;\\s]+")) {
                if (!part.trim().isEmpty() && !result.contains(part.trim().toLowerCase(Locale.ROOT)))
                    result.add(part.trim().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * To needs at least one address. Every To, Cc and Bcc address must be well formed and appear
     * in the partner's authorized collection contacts, or the whole set is refused.
     */
    private static void validateRecipients(Draft draft, String to, String cc, String bcc, int formId,
            String securityStamp) {
        List<String> primary = split(to);
        if (primary.isEmpty())
            throw new IllegalArgumentException("Ingrese al menos un destinatario.");
        List<String> all = new ArrayList<>(primary);
        all.addAll(split(cc));
        all.addAll(split(bcc));
        List<String> allowed = CollectionSummaryMailService.authorizedRecipients(draft.partnerId, formId, securityStamp);
        for (String address : all) {
            if (!CollectionEmailService.isValidEmail(address) || !allowed.contains(address))
                throw new SecurityException("Los destinatarios deben ser contactos de cobranza"
                        + " activos del mismo socio.");
        }
    }

    private static String join(List<String> addresses) {
        return String.join(", ", addresses);
    }

    /**
     * Trims and requires 1 to max characters; the messages name the subject because that is the
     * only field it checks.
     */
    private static String required(String raw, int max) {
        String value = value(raw).trim();
        if (value.isEmpty())
            throw new IllegalArgumentException("El asunto es obligatorio.");
        if (value.length() > max)
            throw new IllegalArgumentException("El asunto admite hasta " + max + " caracteres.");
        return value;
    }

    /**
     * Null passes through unchanged; longer text is cut to its first max characters.
     */
    private static String truncate(String raw, int max) {
        return raw != null && raw.length() > max ? raw.substring(0, max) : raw;
    }

    private static String value(String raw) {
        return raw == null ? "" : raw;
    }

    /**
     * Falls back to a fixed text when the failure or its message is null, so the preview note
     * never reads "null".
     */
    private static String message(Throwable failure) {
        return failure == null || failure.getMessage() == null ? "política no disponible"
                : failure.getMessage();
    }

    /**
     * The actor must be the session user and role, and exactly one active assignment must link
     * them, with user and role both belonging to this client or to client 0.
     */
    private static void validateBatchActor(int actorUserId, int actorRoleId) {
        Properties ctx = Env.getCtx();
        int clientId = Env.getAD_Client_ID(ctx);
        if (actorUserId != Env.getAD_User_ID(ctx) || actorRoleId != Env.getAD_Role_ID(ctx)
                || DB.getSQLValueEx(null,
                        "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur"
                                + " JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID"
                                + " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID"
                                + " WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'"
                                + " AND u.IsActive='Y' AND r.IsActive='Y' AND u.AD_Client_ID IN (0,?)"
                                + " AND r.AD_Client_ID IN (0,?)",
                                actorUserId, actorRoleId, clientId, clientId) != 1)
            throw new SecurityException("El actor del lote no mantiene una asignación activa.");
    }

    /**
     * Only the session user and role recorded as the batch actor may change a batch; batches are
     * looked up under client 0, where createBatch stores them.
     */
    private static void requireBatchActor(String batchUuid) {
        int actorCount = DB.getSQLValueEx(null,
                "SELECT COUNT(*) FROM adempiere." + BATCH_TABLE
                        + " WHERE Batch_UUID=? AND AD_Client_ID=0 AND Actor_User_ID=? AND Actor_Role_ID=?"
                        + " AND IsActive='Y'",
                        batchUuid, Env.getAD_User_ID(Env.getCtx()), Env.getAD_Role_ID(Env.getCtx()));
        if (actorCount != 1)
            throw new SecurityException("El actor conectado no controla este lote de cobranza.");
    }


}
