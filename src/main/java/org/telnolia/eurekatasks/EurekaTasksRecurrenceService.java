/*
 * Generates request tickets on a schedule from System-level recurring templates, and lets
 * administrators list and create those templates. Creating a template stores its first run as
 * local midnight of the start date in the template's zone. A scheduler run then repeatedly claims
 * the oldest due template and reserves one cycle row for it in a short transaction. It creates or
 * recovers the ticket for that cycle, then marks the cycle GENERATED and moves the template's
 * NextRunAt forward with nextCycle. Three things together keep retries, overlapping runners and
 * interrupted runs from producing a second ticket for one cycle: the cycle row keyed by template
 * and CycleAt, the origin key stored in the ticket's ContextSnapshot, and compare-and-set updates
 * on NextRunAt. Failures are recorded without advancing NextRunAt, so the same cycle is retried by
 * a later run.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.eurekatasks.EurekaTasksDtos.IdResponse;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.EurekaTasksDtos.TicketRequest;
import org.telnolia.eurekatasks.EurekaTasksService.AccessScope;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Genera solicitudes operativas a partir de plantillas específicas de un cliente.
 * Usa ciclos canónicos y unicidad de base para evitar duplicados ante reintentos.
 */
public final class EurekaTasksRecurrenceService {

    /**
     * Must equal the Value of the System process that the scheduler entry runs and that the
     * scheduler's role may access, otherwise requireNativeScheduler rejects the run.
     */
    public static final String PROCESS_VALUE = "EurekaTasksRecurrence";
    /**
     * Zone used whenever a template or a client setting leaves the time zone blank.
     */
    public static final String DEFAULT_ZONE = "America/Santiago";
    /**
     * Upper bound on cycles claimed in one executeScheduled call, counting successes and failures
     * alike, so one run cannot loop indefinitely over a large backlog.
     */
    private static final int MAX_TOTAL_CYCLES = 100;
    /**
     * Per-template cap within one run: a template that is many cycles behind catches up at most
     * this many cycles per run, leaving the rest to later runs and leaving room for other
     * templates.
     */
    private static final int MAX_CYCLES_PER_TEMPLATE = 12;
    /**
     * A cycle still in GENERATING whose LastAttemptAt is older than this many minutes is treated
     * as abandoned and may be reclaimed by claimCycle.
     */
    private static final int STALE_MINUTES = 15;
    private static final CLogger LOG = CLogger.getCLogger(EurekaTasksRecurrenceService.class);

    /**
     * Input for create; validate checks every field, and a blank timeZone is replaced by the
     * client's default zone before validation.
     */
    public static final class TemplateRequest {
        public int sourceClientId;
        public int sourceOrgId;
        public Integer assignedUserId;
        public String title;
        public String description;
        public String frequencyType;
        public int frequencyInterval;
        public LocalDate startDate;
        public String timeZone;
    }

    /**
     * One row of list: an active template plus the still-open tickets of its generated cycles,
     * which loadPending fills in.
     */
    public static final class TemplateView {
        public int id;
        public int sourceClientId;
        public String clientName;
        public String title;
        public String frequencyType;
        public int frequencyInterval;
        public String timeZone;
        public String assignedUserName;
        public Timestamp nextRunAt;
        public String lastError;
        public final List<PendingTicket> pendingTickets = new ArrayList<PendingTicket>();
    }

    /**
     * Open ticket produced by a generated cycle; overdue is computed by the database by comparing
     * DueDate with its own current time.
     */
    public static final class PendingTicket {
        public int id;
        public String code;
        public String title;
        public Timestamp cycleAt;
        public Timestamp dueDate;
        public boolean overdue;
    }

    public static final class Option {
        public final int id;
        public final String name;

        public Option(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Returns the templates visible under the principal's scope, ordered by client name and title,
     * then attaches pending tickets through a second query keyed by template id.
     */
    public List<TemplateView> list(Principal principal) {
        requirePrincipal(principal);
        AccessScope scope = templateScope(principal, "r");
        // The derived table gives each template a fixed TicketType 'REQUEST', an empty
        // OriginGroupValue and a zero Origin_EKT_Role_ID; templateScope explains why.
        String sql = "SELECT r.EKT_RecurringTemplate_ID,r.Source_AD_Client_ID,c.Name,r.Title,"
                + "r.FrequencyType,r.FrequencyInterval,r.TimeZone,u.Name,r.NextRunAt,r.LastError"
                + " FROM (SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,"
                + "0::numeric AS Origin_EKT_Role_ID FROM adempiere.EKT_RecurringTemplate base) r"
                + " JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.Source_AD_Client_ID"
                + " LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=r.AssignedUser_ID"
                + " WHERE r.AD_Client_ID=0 AND r.IsActive='Y' AND " + scope.sql
                + " ORDER BY lower(c.Name),c.AD_Client_ID,lower(r.Title),r.EKT_RecurringTemplate_ID";
        List<TemplateView> values = new ArrayList<TemplateView>();
        // byId holds the same TemplateView objects as values, so pending tickets added through the
        // map show up in the returned list.
        Map<Integer, TemplateView> byId = new LinkedHashMap<Integer, TemplateView>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            setParameters(statement, 1, scope.params);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    TemplateView value = new TemplateView();
                    value.id = rows.getInt(1);
                    value.sourceClientId = rows.getInt(2);
                    value.clientName = rows.getString(3);
                    value.title = rows.getString(4);
                    value.frequencyType = rows.getString(5);
                    value.frequencyInterval = rows.getInt(6);
                    value.timeZone = rows.getString(7);
                    value.assignedUserName = rows.getString(8);
                    value.nextRunAt = rows.getTimestamp(9);
                    value.lastError = rows.getString(10);
                    values.add(value);
                    byId.put(Integer.valueOf(value.id), value);
                }
            }
            // Runs inside the try so that SQL failures in the pending query are wrapped with the
            // same message.
            loadPending(byId, principal);
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible cargar las tareas recurrentes.", failure);
        }
        return values;
    }

    /**
     * Lists the clients that the workbench service reports as visible to the principal, as id/name
     * options; a missing name becomes the text "null" through String.valueOf.
     */
    public List<Option> clients(Principal principal) {
        requirePrincipal(principal);
        List<Option> values = new ArrayList<Option>();
        for (Map<String, Object> row : new EurekaTasksWorkbenchService().listVisibleClients(principal)) {
            values.add(new Option(((Number) row.get("id")).intValue(), String.valueOf(row.get("name"))));
        }
        return values;
    }

    /**
     * sourceClientId only gates access here; the options come from the users listed as assignable
     * for the principal.
     */
    public List<Option> assignees(Principal principal, int sourceClientId) {
        requireClientAccess(principal, sourceClientId);
        List<Option> values = new ArrayList<Option>();
        for (Map<String, Object> row : new EurekaTasksService().listAssignableUsers(principal)) {
            values.add(new Option(((Number) row.get("id")).intValue(), String.valueOf(row.get("name"))));
        }
        return values;
    }

    /**
     * Takes the zone from the client's effective availability settings and falls back to
     * DEFAULT_ZONE when the settings or the zone are missing; a configured zone that does not
     * parse raises IllegalArgumentException instead of falling back.
     */
    public String defaultTimeZone(Principal principal, int sourceClientId) {
        requireClientAccess(principal, sourceClientId);
        EurekaTasksPiaAvailabilityService.Settings settings =
                new EurekaTasksPiaAvailabilityService().effective(sourceClientId);
        String configured = settings == null ? null : trimToNull(settings.timeZone);
        // Passing the value through zone and getId returns the parsed identifier, without the
        // surrounding spaces of the setting.
        return configured == null ? DEFAULT_ZONE : zone(configured).getId();
    }

    /**
     * Stores a new System-level template and returns its id; no ticket is created here, since the
     * first cycle is produced by a later scheduler run once NextRunAt is due.
     */
    public int create(Principal principal, TemplateRequest request) {
        requireAdmin(principal);
        // A null request is left for validate to reject with its own message; the default-zone
        // lookup checks client access before validate repeats that check.
        if (request != null && trimToNull(request.timeZone) == null) {
            request.timeZone = defaultTimeZone(principal, request.sourceClientId);
        }
        validate(request, principal);
        ZoneId zone = zone(request.timeZone);
        // The first cycle is local midnight of the start date in the template zone. If midnight
        // falls in a DST gap, atZone moves it forward by the length of the gap, and nextCycle
        // restores the midnight wall-clock time for the following cycles.
        LocalDateTime localStart = LocalDateTime.of(request.startDate, LocalTime.MIDNIGHT);
        Timestamp nextRun = Timestamp.from(localStart.atZone(zone).toInstant());
        String trx = Trx.createTrxName("EKTRecurrence");
        Trx transaction = Trx.get(trx, true);
        try {
            // The id is drawn from a database sequence inside this transaction.
            int id = next("ekt_recurringtemplate_seq", trx);
            String sql = "INSERT INTO adempiere.EKT_RecurringTemplate("
                    + "EKT_RecurringTemplate_ID,AD_Client_ID,AD_Org_ID,Source_AD_Client_ID,Source_AD_Org_ID,"
                    + "Title,Description,AssignedUser_ID,FrequencyType,FrequencyInterval,StartAt,TimeZone,"
                    + "AnchorDay,NextRunAt,IsActive,Created,CreatedBy,Updated,UpdatedBy)"
                    + " VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
            try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
                // Parameters are bound in column-list order: StartAt and NextRunAt both receive
                // nextRun, and CreatedBy and UpdatedBy both receive the principal's user.
                int p = 1;
                statement.setInt(p++, id);
                statement.setInt(p++, request.sourceClientId);
                // Organization ids of zero or below are stored as 0; validate only checks
                // organizations greater than zero.
                statement.setInt(p++, Math.max(0, request.sourceOrgId));
                statement.setString(p++, request.title.trim());
                statement.setString(p++, trimToNull(request.description));
                if (request.assignedUserId == null) statement.setNull(p++, Types.NUMERIC);
                else statement.setInt(p++, request.assignedUserId.intValue());
                statement.setString(p++, request.frequencyType);
                statement.setInt(p++, request.frequencyInterval);
                statement.setTimestamp(p++, nextRun);
                statement.setString(p++, zone.getId());
                // AnchorDay is the start day of the month, and monthly cycles aim for it in every
                // month. For example, a start on the 31st gives the 30th in a 30-day month and the
                // 31st again in the next 31-day month.
                statement.setInt(p++, request.startDate.getDayOfMonth());
                statement.setTimestamp(p++, nextRun);
                statement.setInt(p++, principal.adUserId);
                statement.setInt(p, principal.adUserId);
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("No se insertó la plantilla recurrente.");
                }
            }
            transaction.commit(true);
            return id;
        } catch (Exception failure) {
            transaction.rollback();
            // Validation and security exceptions keep their type and message; only checked
            // exceptions are wrapped.
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible guardar la tarea recurrente.", failure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Entry point for the scheduled process. It verifies the scheduler identity, then claims and
     * processes due cycles one at a time until none are left or a run limit is hit, and returns a
     * summary of the counts.
     */
    public String executeScheduled(Properties context) {
        int actor = requireNativeScheduler(context);
        int generated = 0;
        int failed = 0;
        Map<Integer, Integer> perTemplate = new HashMap<Integer, Integer>();
        Set<Integer> failedTemplates = new HashSet<Integer>();
        // Claiming, ticket creation and confirmation each run in separate transactions, so a
        // failure in one cycle does not undo earlier cycles.
        for (int i = 0; i < MAX_TOTAL_CYCLES; i++) {
            Claim claim = claimNext(actor, perTemplate, failedTemplates);
            // Nothing is claimable when every due template is locked by another runner, capped,
            // already failed in this run, or not yet due.
            if (claim == null) break;
            // The count rises before processing, so a failing cycle still uses up one of the
            // template's per-run slots.
            perTemplate.put(Integer.valueOf(claim.templateId), Integer.valueOf(perTemplate.getOrDefault(Integer.valueOf(claim.templateId), Integer.valueOf(0)).intValue() + 1));
            try {
                // A ticket with this cycle's origin key may already exist from an earlier attempt
                // that stopped before finish, for example one that was later reclaimed as stale;
                // reusing that ticket avoids creating a second one.
                int ticketId = recoverTicket(claim);
                if (ticketId <= 0) ticketId = generateTicket(claim, actor).id;
                finish(claim, ticketId, actor);
                generated++;
            } catch (RuntimeException failure) {
                failed++;
                // The template is excluded for the rest of this run, but its NextRunAt is not
                // advanced, so the same cycle is retried by a later run.
                failedTemplates.add(Integer.valueOf(claim.templateId));
                fail(claim, failure, actor);
                LOG.log(Level.SEVERE, "Fallo al generar ciclo recurrente [templateId=" + claim.templateId
                        + ", cycleAt=" + claim.cycleAt + "]", failure);
            }
        }
        return "Recurrencias: " + generated + " generadas, " + failed + " fallidas.";
    }

    /**
     * Computes the instant of the cycle after current in the given zone, stepping in local
     * date-time so the wall-clock time survives DST changes. Daily and weekly frequencies add days
     * or weeks; monthly moves to the anchor day of the target month, clamped to that month's
     * length. Throws IllegalArgumentException for a null current, an interval below 1, an invalid
     * zone or an unknown frequency.
     */
    public static Timestamp nextCycle(Timestamp current, String frequencyType, int interval,
                                      int anchorDay, String zoneName) {
        if (current == null || interval < 1) {
            throw new IllegalArgumentException("El ciclo y el intervalo son obligatorios.");
        }
        ZoneId zone = zone(zoneName);
        LocalDateTime local = LocalDateTime.ofInstant(current.toInstant(), zone);
        // Finds the first transition strictly after one second before current, that is, a
        // transition at or after current; only a gap exactly at current shows that the time was
        // pushed there.
        ZoneOffsetTransition gap = zone.getRules().nextTransition(current.toInstant().minusSeconds(1));
        if (gap != null && gap.isGap() && gap.getInstant().equals(current.toInstant())) {
            // A cycle moved forward by a DST gap keeps the wall-clock time it was scheduled for.
            local = gap.getDateTimeBefore();
        }
        LocalDateTime next;
        if ("D".equals(frequencyType)) {
            next = local.plusDays(interval);
        } else if ("W".equals(frequencyType)) {
            next = local.plusWeeks(interval);
        } else if ("M".equals(frequencyType)) {
            // Months are added on YearMonth so that the day is chosen afresh each time: anchor 31
            // with interval 1 gives the last day of a 28- or 30-day month and the 31st again in a
            // 31-day month, instead of staying on the shorter day.
            YearMonth target = YearMonth.from(local).plusMonths(interval);
            // An anchorDay below 1, such as 0 read from an empty column, is raised to 1.
            int day = Math.min(Math.max(1, anchorDay), target.lengthOfMonth());
            next = LocalDateTime.of(target.atDay(day), local.toLocalTime());
        } else {
            throw new IllegalArgumentException("Frecuencia recurrente no soportada: " + frequencyType);
        }
        // A local time that does not exist in the zone is moved forward by the length of the gap;
        // in an overlap the earlier offset is used.
        return Timestamp.from(next.atZone(zone).toInstant());
    }

    /**
     * Attaches to each listed template its generated cycles whose tickets are still active and not
     * CLOSED or FINISHED, ordered by cycle time.
     */
    private void loadPending(Map<Integer, TemplateView> templates, Principal principal) throws SQLException {
        // Skips the query when no template is visible.
        if (templates.isEmpty()) return;
        AccessScope templateScope = templateScope(principal, "r");
        AccessScope ticketScope = EurekaTasksService.ticketScope(principal, "t");
        // Both the template and the ticket pass the principal's scope, so a visible template only
        // shows tickets the principal may also see.
        String sql = "SELECT c.EKT_RecurringTemplate_ID,t.EKT_Ticket_ID,t.TicketNo,t.Title,c.CycleAt,"
                + "t.DueDate,CASE WHEN t.DueDate<CURRENT_TIMESTAMP THEN 'Y' ELSE 'N' END"
                + " FROM adempiere.EKT_RecurringCycle c"
                + " JOIN (SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,"
                + "0::numeric AS Origin_EKT_Role_ID FROM adempiere.EKT_RecurringTemplate base) r"
                + " ON r.EKT_RecurringTemplate_ID=c.EKT_RecurringTemplate_ID"
                + " JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID"
                + " WHERE c.Status='GENERATED' AND c.IsActive='Y' AND r.IsActive='Y'"
                + " AND " + templateScope.sql
                + " AND t.IsActive='Y' AND t.ResolutionState NOT IN ('CLOSED','FINISHED') AND "
                + ticketScope.sql + " ORDER BY c.EKT_RecurringTemplate_ID,c.CycleAt,t.EKT_Ticket_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            // Template scope parameters are bound first because that predicate comes before the
            // ticket predicate in the SQL; the returned index continues the numbering.
            int next = setParameters(statement, 1, templateScope.params);
            setParameters(statement, next, ticketScope.params);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    TemplateView template = templates.get(Integer.valueOf(rows.getInt(1)));
                    // Rows for templates missing from the map are skipped, for example templates
                    // the first query left out through its AD_Client_ID=0 condition.
                    if (template == null) continue;
                    PendingTicket ticket = new PendingTicket();
                    ticket.id = rows.getInt(2);
                    ticket.code = rows.getString(3);
                    ticket.title = rows.getString(4);
                    ticket.cycleAt = rows.getTimestamp(5);
                    ticket.dueDate = rows.getTimestamp(6);
                    ticket.overdue = "Y".equals(rows.getString(7));
                    template.pendingTickets.add(ticket);
                }
            }
        }
    }

    /**
     * Finds the oldest due template this run may still process and reserves its current cycle.
     * This happens in a short transaction committed before any ticket work, so the row locks are
     * released quickly. Returns null when no template can be claimed.
     */
    private Claim claimNext(int actor, Map<Integer, Integer> perTemplate, Set<Integer> failedTemplates) {
        String trx = Trx.createTrxName("EKTRecClaim");
        Trx transaction = Trx.get(trx, true);
        try {
            // FOR UPDATE SKIP LOCKED makes concurrent runners pass over templates that another
            // transaction holds instead of waiting on them.
            String sql = "SELECT r.EKT_RecurringTemplate_ID,r.Source_AD_Client_ID,r.Source_AD_Org_ID,"
                    + "r.Title,r.Description,r.AssignedUser_ID,r.FrequencyType,r.FrequencyInterval,"
                    + "r.AnchorDay,r.TimeZone,r.NextRunAt"
                    + " FROM adempiere.EKT_RecurringTemplate r"
                    + " WHERE r.AD_Client_ID=0 AND r.IsActive='Y' AND r.NextRunAt<=CURRENT_TIMESTAMP"
                    + " ORDER BY r.NextRunAt,r.EKT_RecurringTemplate_ID FOR UPDATE SKIP LOCKED";
            try (PreparedStatement statement = DB.prepareStatement(sql, trx);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    int templateId = rows.getInt(1);
                    // Templates that failed earlier in this run, or that already reached
                    // MAX_CYCLES_PER_TEMPLATE, are passed over so that the next due template can
                    // be tried.
                    if (failedTemplates.contains(Integer.valueOf(templateId))
                            || perTemplate.getOrDefault(Integer.valueOf(templateId), Integer.valueOf(0)).intValue() >= MAX_CYCLES_PER_TEMPLATE) {
                        continue;
                    }
                    Claim claim = new Claim();
                    claim.templateId = templateId;
                    claim.sourceClientId = rows.getInt(2);
                    claim.sourceOrgId = rows.getInt(3);
                    claim.title = rows.getString(4);
                    claim.description = rows.getString(5);
                    int assigned = rows.getInt(6);
                    claim.assignedUserId = rows.wasNull() ? null : Integer.valueOf(assigned);
                    claim.frequencyType = rows.getString(7);
                    claim.frequencyInterval = rows.getInt(8);
                    claim.anchorDay = rows.getInt(9);
                    claim.timeZone = rows.getString(10);
                    // The cycle is identified by the template's NextRunAt at claim time; the same
                    // value becomes the ticket due date and part of the origin key.
                    claim.cycleAt = rows.getTimestamp(11);
                    // A false result means the cycle is already generated or still being worked
                    // on, and the loop tries the next due template; any template advance made
                    // inside claimCycle commits with this transaction.
                    if (claimCycle(claim, actor, trx)) {
                        transaction.commit(true);
                        return claim;
                    }
                }
            }
            // Commits even when nothing was claimed, so that template advances made in claimCycle
            // for already generated cycles are kept.
            transaction.commit(true);
            return null;
        } catch (Exception failure) {
            transaction.rollback();
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new AdempiereException("No fue posible reservar el siguiente ciclo recurrente.", failure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Reserves the cycle row for (template, CycleAt) and returns whether this run now owns it. New
     * rows start in GENERATING with AttemptCount 1. Existing rows are reclaimed unless they are
     * already generated or were attempted recently.
     */
    private boolean claimCycle(Claim claim, int actor, String trx) throws SQLException {
        // ON CONFLICT on (EKT_RecurringTemplate_ID, CycleAt) needs a unique index on those
        // columns; it turns a concurrent or repeated claim of the same cycle into zero inserted
        // rows instead of an error.
        String insert = "INSERT INTO adempiere.EKT_RecurringCycle("
                + "EKT_RecurringCycle_ID,AD_Client_ID,AD_Org_ID,EKT_RecurringTemplate_ID,CycleAt,Status,"
                + "AttemptCount,LastAttemptAt,IsActive,Created,CreatedBy,Updated,UpdatedBy)"
                + " VALUES(nextval('adempiere.ekt_recurringcycle_seq'),0,0,?,?,'GENERATING',1,CURRENT_TIMESTAMP,"
                + "'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) ON CONFLICT(EKT_RecurringTemplate_ID,CycleAt) DO NOTHING";
        int inserted;
        try (PreparedStatement statement = DB.prepareStatement(insert, trx)) {
            statement.setInt(1, claim.templateId);
            statement.setTimestamp(2, claim.cycleAt);
            statement.setInt(3, actor);
            statement.setInt(4, actor);
            inserted = statement.executeUpdate();
        }
        if (inserted == 1) return true;

        // The existing row is locked so that two runners cannot both decide to reclaim it.
        String state = "SELECT Status,LastAttemptAt FROM adempiere.EKT_RecurringCycle"
                + " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? FOR UPDATE";
        try (PreparedStatement statement = DB.prepareStatement(state, trx)) {
            statement.setInt(1, claim.templateId);
            statement.setTimestamp(2, claim.cycleAt);
            try (ResultSet row = statement.executeQuery()) {
                // A conflict but no row means the row vanished in between, so the cycle is treated
                // as not claimable.
                if (!row.next()) return false;
                String status = row.getString(1);
                Timestamp last = row.getTimestamp(2);
                // A generated cycle whose template still points to it means the earlier
                // confirmation did not advance the template; advancing here moves the template
                // past it without creating another ticket.
                if ("GENERATED".equals(status)) {
                    advanceTemplate(claim, actor, trx);
                    return false;
                }
                // Example: a LastAttemptAt five minutes ago is inside the fifteen-minute window,
                // so another runner is assumed busy; one twenty minutes ago is outside it, and the
                // cycle is reclaimed.
                if ("GENERATING".equals(status) && last != null
                        && last.toInstant().isAfter(Instant.now().minusSeconds(STALE_MINUTES * 60L))) {
                    return false;
                }
            }
        }
        // Reached for FAILED rows, stale GENERATING rows and GENERATING rows without a
        // LastAttemptAt; the attempt count grows and the previous error is cleared.
        DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle"
                        + " SET Status='GENERATING',AttemptCount=AttemptCount+1,LastAttemptAt=CURRENT_TIMESTAMP,"
                        + "ErrorMessage=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                        + " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=?",
                new Object[]{Integer.valueOf(actor), Integer.valueOf(claim.templateId), claim.cycleAt}, trx);
        return true;
    }

    /**
     * Creates the ticket for a claimed cycle as the integration principal of the source client,
     * with the actor as requester and the cycle instant as due date.
     */
    private IdResponse generateTicket(Claim claim, int actor) {
        // If no principal resolves for this client and actor, the cycle aborts with a
        // SecurityException, which executeScheduled records through fail.
        Principal principal = EurekaTasksSecurity.resolveIntegrationPrincipal(claim.sourceClientId, actor);
        if (principal == null) {
            throw new SecurityException("El ejecutor no tiene un rol Administrador General único en la compañía "
                    + claim.sourceClientId + ".");
        }
        TicketRequest request = new TicketRequest();
        request.boardId = clientRequestBoard();
        request.sourceClientId = claim.sourceClientId;
        request.sourceOrgId = claim.sourceOrgId;
        request.assignedUserId = claim.assignedUserId;
        request.requesterUserId = actor;
        request.requesterName = principal.name;
        request.title = claim.title;
        request.description = claim.description;
        request.bodyFormat = "TEXT";
        request.priority = "MEDIUM";
        request.area = "General";
        request.ticketType = "REQUEST";
        request.originChannel = "RECURRENCE";
        // Instant.toString gives the ISO-8601 form in UTC.
        request.dueDate = claim.cycleAt.toInstant().toString();
        request.contextTitle = "Tarea recurrente";
        // The origin key is stored in ContextSnapshot so that recoverTicket can later find this
        // ticket by exact text match.
        request.contextSnapshot = originKey(claim);
        try {
            return new EurekaTasksService().createTicket(principal, request);
        } catch (RuntimeException failure) {
            // If a matching ticket exists despite the exception, it is returned with status
            // "RECOVERED" and the cycle continues as a success; otherwise the original exception
            // propagates.
            int recovered = recoverTicket(claim);
            if (recovered > 0) return new IdResponse(recovered, "RECOVERED");
            throw failure;
        }
    }

    /**
     * Returns the lowest matching ticket id for this cycle's origin key, queried outside any
     * transaction so only committed tickets are seen; callers treat a non-positive value as no
     * ticket.
     */
    private int recoverTicket(Claim claim) {
        return DB.getSQLValue(null, "SELECT EKT_Ticket_ID FROM adempiere.EKT_Ticket"
                + " WHERE AD_Client_ID=0 AND Source_AD_Client_ID=? AND OriginChannel='RECURRENCE'"
                + " AND ContextSnapshot=? ORDER BY EKT_Ticket_ID LIMIT 1", claim.sourceClientId, originKey(claim));
    }

    /**
     * Marks the cycle GENERATED with its ticket and advances the template in one transaction, and
     * publishes a change event for the ticket only after a successful commit.
     */
    private void finish(Claim claim, int ticketId, int actor) {
        String trx = Trx.createTrxName("EKTRecFinish");
        Trx transaction = Trx.get(trx, true);
        try {
            // Only a cycle still in GENERATING is confirmed here.
            int updated = DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle"
                            + " SET EKT_Ticket_ID=?,Status='GENERATED',ErrorMessage=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                            + " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? AND Status='GENERATING'",
                    new Object[]{Integer.valueOf(ticketId), Integer.valueOf(actor),
                            Integer.valueOf(claim.templateId), claim.cycleAt}, trx);
            // Zero rows means the cycle has left GENERATING, for example because another runner
            // confirmed it; that is accepted only if the cycle is GENERATED with this same ticket.
            // A missing row returns a negative value, which also fails the check.
            if (updated != 1) {
                int confirmedTicketId = DB.getSQLValue(trx, "SELECT COALESCE(EKT_Ticket_ID,0)"
                        + " FROM adempiere.EKT_RecurringCycle WHERE EKT_RecurringTemplate_ID=?"
                        + " AND CycleAt=? AND Status='GENERATED'",
                        new Object[]{Integer.valueOf(claim.templateId), claim.cycleAt});
                if (confirmedTicketId != ticketId) {
                    throw new AdempiereException("El ciclo recurrente cambió antes de confirmar su ticket.");
                }
            }
            // Advancing in the same transaction makes the GENERATED status and the template's new
            // NextRunAt commit together.
            advanceTemplate(claim, actor, trx);
            transaction.commit(true);
        } catch (Exception failure) {
            transaction.rollback();
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new AdempiereException("No fue posible confirmar el ciclo recurrente.", failure);
        } finally {
            transaction.close();
        }
        // Placed after the transaction block, so it runs only when the commit succeeded.
        EurekaTasksEvents.changed(ticketId);
    }

    /**
     * Moves the template's NextRunAt from the claimed cycle to the next one and records the
     * claimed cycle as LastRunAt. The NextRunAt=? condition makes this a compare-and-set: if the
     * template was already advanced or changed, no row is updated and no error is raised.
     */
    private void advanceTemplate(Claim claim, int actor, String trx) {
        Timestamp next = nextCycle(claim.cycleAt, claim.frequencyType, claim.frequencyInterval,
                claim.anchorDay, claim.timeZone);
        DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringTemplate"
                        + " SET NextRunAt=?,LastRunAt=?,LastError=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                        + " WHERE EKT_RecurringTemplate_ID=? AND NextRunAt=?",
                new Object[]{next, claim.cycleAt, Integer.valueOf(actor), Integer.valueOf(claim.templateId), claim.cycleAt},
                trx);
    }

    /**
     * Records a failure on the cycle and on the template in a transaction of its own, leaving
     * NextRunAt unchanged so the cycle stays due. A failure while recording is attached as
     * suppressed to the original exception and not thrown, so the run continues.
     */
    private void fail(Claim claim, RuntimeException failure, int actor) {
        // Exceptions without a message are recorded by their simple class name.
        String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        String trx = Trx.createTrxName("EKTRecFail");
        Trx transaction = Trx.get(trx, true);
        try {
            // Only a cycle still in GENERATING becomes FAILED, so a cycle already confirmed by
            // another runner keeps its GENERATED status.
            DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle SET Status='FAILED',ErrorMessage=?,"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                            + " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? AND Status='GENERATING'",
                    new Object[]{truncate(message, 2000), Integer.valueOf(actor),
                            Integer.valueOf(claim.templateId), claim.cycleAt}, trx);
            // As in advanceTemplate, the NextRunAt condition writes the error only to a template
            // still at this cycle.
            DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringTemplate SET LastAttemptAt=CURRENT_TIMESTAMP,"
                            + "LastError=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                            + " WHERE EKT_RecurringTemplate_ID=? AND NextRunAt=?",
                    new Object[]{truncate(message, 2000), Integer.valueOf(actor),
                            Integer.valueOf(claim.templateId), claim.cycleAt}, trx);
            transaction.commit(true);
        } catch (Exception persistenceFailure) {
            transaction.rollback();
            failure.addSuppressed(persistenceFailure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Accepts only a run started by a scheduler entry in the System client and System
     * organization, and returns the context user as the actor for all writes. The scheduler,
     * process, user, role and the user-role link must all be active System records, and the role
     * needs access to the process.
     */
    private int requireNativeScheduler(Properties context) {
        // The property check rejects a run without a scheduler before any id is read from the
        // context.
        if (context == null || context.getProperty("#AD_Scheduler_ID") == null) {
            throw new AdempiereException("La recurrencia requiere una ejecución del scheduler nativo.");
        }
        int schedulerId = Env.getContextAsInt(context, "#AD_Scheduler_ID");
        int userId = Env.getAD_User_ID(context);
        int roleId = Env.getAD_Role_ID(context);
        // Role id 0 is accepted, while scheduler and user ids must be positive.
        if (schedulerId <= 0 || userId <= 0 || roleId < 0
                || Env.getAD_Client_ID(context) != 0 || Env.getAD_Org_ID(context) != 0) {
            throw new AdempiereException("La recurrencia requiere usuario, rol y agenda válidos en System/*.");
        }
        // Exactly one row must match: this scheduler entry with its fixed schedule settings,
        // running the process with PROCESS_VALUE, while the context user holds the context role.
        String sql = "SELECT COUNT(*) FROM adempiere.AD_Scheduler s"
                + " JOIN adempiere.AD_Process p ON p.AD_Process_ID=s.AD_Process_ID"
                + " JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'"
                + " JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.AD_Client_ID=0 AND u.IsActive='Y'"
                + " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=0 AND r.IsActive='Y'"
                + " WHERE s.AD_Scheduler_ID=? AND s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND s.IsActive='Y'"
                + " AND s.ScheduleType='F' AND s.FrequencyType='M' AND s.Frequency BETWEEN 1 AND 1440"
                + " AND p.Value=? AND p.AD_Client_ID=0 AND p.IsActive='Y'";
        if (DB.getSQLValueEx(null, sql, Integer.valueOf(userId), Integer.valueOf(roleId),
                Integer.valueOf(schedulerId), PROCESS_VALUE) != 1) {
            throw new AdempiereException("La identidad o configuración de la agenda recurrente no es válida.");
        }
        // The role is loaded for the context user and checked for access to the process found by
        // its value.
        MRole role = MRole.get(context, roleId, userId, true);
        int processId = DB.getSQLValueEx(null,
                "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value=? AND AD_Client_ID=0 AND IsActive='Y'",
                PROCESS_VALUE);
        if (role == null || role.getProcessAccess(processId) == null) {
            throw new AdempiereException("El rol System no tiene acceso al proceso de recurrencias.");
        }
        return userId;
    }

    /**
     * Checks, in order: the request exists, client access, title length after trim from 1 to 255,
     * frequency D, W or M, interval from 1 to 365, a start date, a parseable zone, an assignee
     * among the options, and an organization that belongs to the client. The first failing check
     * throws.
     */
    private void validate(TemplateRequest request, Principal principal) {
        if (request == null) throw new IllegalArgumentException("Completa la tarea recurrente.");
        requireClientAccess(principal, request.sourceClientId);
        if (request.title == null || request.title.trim().length() == 0 || request.title.trim().length() > 255) {
            throw new IllegalArgumentException("El título es obligatorio y admite hasta 255 caracteres.");
        }
        if (!"D".equals(request.frequencyType) && !"W".equals(request.frequencyType)
                && !"M".equals(request.frequencyType))
            throw new IllegalArgumentException("Selecciona una frecuencia diaria, semanal o mensual.");
        if (request.frequencyInterval < 1 || request.frequencyInterval > 365) {
            throw new IllegalArgumentException("El intervalo debe estar entre 1 y 365.");
        }
        if (request.startDate == null) throw new IllegalArgumentException("La fecha de inicio es obligatoria.");
        // Called only for its exception; the parsed zone is not kept here.
        zone(request.timeZone);
        // isAssignable goes through assignees, which repeats the client access check.
        if (request.assignedUserId != null && !isAssignable(principal, request.sourceClientId, request.assignedUserId.intValue())) {
            throw new SecurityException("El responsable no pertenece al equipo visible de Eureka Tasks.");
        }
        // An organization id of 0 or less skips this check.
        if (request.sourceOrgId > 0 && DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_Org"
                + " WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'", request.sourceOrgId, request.sourceClientId) != 1)
            throw new SecurityException("La organización no pertenece a la compañía seleccionada.");
    }

    private static void requirePrincipal(Principal principal) {
        if (!EurekaTasksSecurity.isValidPrincipal(principal)) {
            throw new SecurityException(EurekaTasksSecurity.ACCESS_DENIED_MESSAGE);
        }
    }

    private static void requireAdmin(Principal principal) {
        requirePrincipal(principal);
        if (!principal.isAdmin()) throw new SecurityException("Solo un administrador de Eureka Tasks puede configurar recurrencias.");
    }

    /**
     * Allows a positive client id only when the principal sees all clients or belongs to that
     * client, and only when the client is active.
     */
    private static void requireClientAccess(Principal principal, int sourceClientId) {
        requirePrincipal(principal);
        if (sourceClientId <= 0 || !(principal.canViewAllClients || principal.sourceClientId == sourceClientId)) {
            throw new SecurityException("La compañía no pertenece al alcance autorizado.");
        }
        if (DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",
                sourceClientId) != 1) {
            throw new SecurityException("La compañía seleccionada no está activa.");
        }
    }

    private boolean isAssignable(Principal principal, int sourceClientId, int userId) {
        for (Option option : assignees(principal, sourceClientId)) {
            if (option.id == userId) return true;
        }
        return false;
    }

    /**
     * Templates are filtered with the same predicate builder as tickets; list and loadPending wrap
     * the template table in a derived table that carries fixed TicketType, OriginGroupValue and
     * Origin_EKT_Role_ID columns such a predicate can refer to.
     */
    private static AccessScope templateScope(Principal principal, String alias) {
        return EurekaTasksService.ticketScope(principal, alias);
    }

    /**
     * Binds the values from index start onward and returns the next free index, so several scopes
     * can be bound one after another.
     */
    private static int setParameters(PreparedStatement statement, int start, Object[] values) throws SQLException {
        int parameter = start;
        for (Object value : values) statement.setObject(parameter++, value);
        return parameter;
    }

    /**
     * Blank values resolve to DEFAULT_ZONE; unknown or malformed ids become
     * IllegalArgumentException, so callers see one kind of validation error.
     */
    private static ZoneId zone(String value) {
        try {
            return ZoneId.of(trimToNull(value) == null ? DEFAULT_ZONE : value.trim());
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("La zona horaria no es válida.", invalid);
        }
    }

    /**
     * Builds a JSON-like key from the template id and the cycle instant in UTC; template 7, for
     * example, gives {"recurrenceTemplateId":7,"cycle":"<instant>"}. recoverTicket compares it by
     * exact text, so the format must stay stable or earlier tickets will not be found.
     */
    private static String originKey(Claim claim) {
        return "{\"recurrenceTemplateId\":" + claim.templateId + ",\"cycle\":\""
                + claim.cycleAt.toInstant().toString() + "\"}";
    }

    /**
     * Picks the lowest-id active System board with value CLIENT; when none exists the cycle fails.
     */
    private static int clientRequestBoard() {
        int boardId = DB.getSQLValue(null, "SELECT EKT_Board_ID FROM adempiere.EKT_Board"
                + " WHERE AD_Client_ID=0 AND Value='CLIENT' AND IsActive='Y' ORDER BY EKT_Board_ID LIMIT 1");
        if (boardId <= 0) throw new AdempiereException("No existe el tablero activo de solicitudes por cliente.");
        return boardId;
    }

    /**
     * The sequence name goes straight into the SQL text, so it must be a fixed internal name; a
     * non-positive result counts as a failure.
     */
    private static int next(String sequence, String trx) {
        int value = DB.getSQLValue(trx, "SELECT nextval('adempiere." + sequence + "')");
        if (value <= 0) throw new AdempiereException("No fue posible reservar el identificador de recurrencia.");
        return value;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /**
     * Cuts the value to at most length chars; null and shorter strings are returned unchanged.
     */
    private static String truncate(String value, int length) {
        return value != null && value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * Snapshot of a due template at claim time; later steps use these values instead of rereading
     * the template, so edits made after claiming do not affect this cycle.
     */
    private static final class Claim {
        int templateId;
        int sourceClientId;
        int sourceOrgId;
        Integer assignedUserId;
        String title;
        String description;
        String frequencyType;
        int frequencyInterval;
        int anchorDay;
        String timeZone;
        /**
         * Together with templateId it identifies the cycle row and the origin key of its ticket.
         */
        Timestamp cycleAt;
    }
}
