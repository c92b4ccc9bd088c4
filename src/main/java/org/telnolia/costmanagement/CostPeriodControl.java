/*
 * Reads and changes the open or closed status of monthly accounting periods for the calendars that
 * one organization, or every organization the role can see, resolves to. monthStatuses gathers the
 * period control statuses across those calendars and folds them into one MonthStatus per month.
 * preview and apply share lookup, which checks form, window, process and record access and picks
 * exactly one standard period per calendar and month. apply reruns that lookup inside a
 * transaction before and after PeriodStatus changes each period, and rolls back if the selection
 * or the authorization stamp moved. loadCalendars is the common source of organization-to-calendar
 * assignments.
 */
package org.telnolia.costmanagement;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MCalendar;
import org.compiere.model.MPeriod;
import org.compiere.model.MPeriodControl;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MYear;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Applies close/reopen only to calendars reachable by each selected organization. */
public final class CostPeriodControl {

    private CostPeriodControl() {}

    /**
     * Period ids are sorted and calendar names follow loadCalendars order, so two lookups over
     * unchanged data give equal records; apply relies on this record equality to detect drift.
     */
    public record Selection(List<Integer> periodIds, List<String> calendarNames) {}

    /**
     * One active organization with the calendar it resolves to; calendarId is 0 and name null when
     * no active calendar matched.
     */
    private record OrganizationCalendar(int organizationId, int calendarId, String name) {}

    /**
     * Key for one calendar's period in a month number from 1 to 12 of the queried year.
     */
    private record CalendarMonth(int calendarId, int month) {}

    /**
     * The first period id seen for a calendar month, plus every period control status collected
     * for that month.
     */
    private record MonthControls(int periodId, Set<String> statuses) {}

    public enum MonthStatus { OPEN, CLOSED, PERMANENTLY_CLOSED, UNAVAILABLE }

    /**
     * Returns an empty map when no readable in-scope organization has a calendar, otherwise a
     * status for each month 1 to 12. Organization 0 means every organization the role can read,
     * and an in-scope organization without a calendar makes every month incomplete. Only read
     * access to the form is demanded here.
     */
    public static Map<Integer, MonthStatus> monthStatuses(Properties ctx, int organizationId, int year) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            MRole role = requireFormAccess(ctx, false);
            AssistantSecurity.requireWindowRead(ctx, MTable.get(ctx, MCalendar.Table_ID).getAD_Window_ID());
            AssistantSecurity.requireFields(ctx, MCalendar.Table_ID, "C_Calendar_ID");
            AssistantSecurity.requireFields(ctx, MYear.Table_ID, "C_Year_ID", "C_Calendar_ID");
            AssistantSecurity.requireFields(ctx, MPeriod.Table_ID, "C_Period_ID", "C_Year_ID",
                "StartDate", "EndDate");
            AssistantSecurity.requireFields(ctx, MPeriodControl.Table_ID, "C_PeriodControl_ID",
                "C_Period_ID", "PeriodStatus");
            try {
                var client = Env.getAD_Client_ID(ctx);
                Set<Integer> calendars = new HashSet<>();
                boolean missingCalendar = false;
                // Runs without a transaction, so this read-only view locks no rows.
                for (var item : loadCalendars(client, null).values()) {
                    if ((organizationId != 0 && organizationId != item.organizationId())
                        || !role.isOrgAccess(item.organizationId(), false)) continue;
                    if (item.calendarId() > 0) calendars.add(item.calendarId());
                    else missingCalendar = true;
                }
                if (calendars.isEmpty()) return Map.of();
                return readMonthStatuses(role, client, year, calendars, missingCalendar);
            } catch (SQLException ex) {
                throw new AdempiereException(
                    "No fue posible consultar el estado de los períodos contables.", ex);
            }
        });
    }

    /**
     * Rows that are not exact calendar months are skipped. Rows whose calendar, year, period or
     * control record the role cannot read mark that calendar month unavailable instead of adding a
     * status.
     */
    private static Map<Integer, MonthStatus> readMonthStatuses(MRole role, int client, int year,
        Set<Integer> calendars, boolean missingCalendar) throws SQLException {
        LinkedHashMap<CalendarMonth, MonthControls> controls = new LinkedHashMap<>();
        Set<CalendarMonth> unavailable = new HashSet<>();
        // One bind marker per calendar, bound from index 4 after the client and the two year
        // bounds.
        String placeholders = String.join(",", Collections.nCopies(calendars.size(), "?"));
        // The control join keeps inactive controls only when their status is not N. A period with
        // no control row still comes back, with zeros in the control columns.
        String sql = "SELECT cal.C_Calendar_ID,cal.AD_Org_ID,y.C_Year_ID,y.AD_Org_ID,\n"
            + "       p.C_Period_ID,p.AD_Org_ID,p.StartDate,p.EndDate,\n"
            + "       pc.C_PeriodControl_ID,pc.AD_Org_ID,pc.PeriodStatus\n"
            + "FROM adempiere.C_Period p\n"
            + "JOIN adempiere.C_Year y ON y.C_Year_ID=p.C_Year_ID AND y.AD_Client_ID=p.AD_Client_ID\n"
            + "JOIN adempiere.C_Calendar cal ON cal.C_Calendar_ID=y.C_Calendar_ID AND cal.AD_Client_ID=y.AD_Client_ID\n"
            + "LEFT JOIN adempiere.C_PeriodControl pc ON pc.C_Period_ID=p.C_Period_ID\n"
            + "    AND pc.AD_Client_ID=p.AD_Client_ID AND (pc.IsActive='Y' OR pc.PeriodStatus<>'N')\n"
            + "WHERE p.AD_Client_ID=? AND p.StartDate>=? AND p.StartDate<?\n"
            + "  AND p.IsActive='Y' AND p.PeriodType='S' AND cal.IsActive='Y'\n"
            + "  AND cal.C_Calendar_ID IN (\n" + placeholders + ")";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, client);
            ps.setTimestamp(2, asTimestamp(LocalDate.of(year, 1, 1)));
            ps.setTimestamp(3, asTimestamp(LocalDate.of(year + 1, 1, 1)));
            int index = 4;
            for (int calendar : calendars) ps.setInt(index++, calendar);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    LocalDate start = rs.getDate(7).toLocalDate();
                    Date end = rs.getDate(8);
                    YearMonth month = YearMonth.from(start);
                    var periodId = rs.getInt(5);
                    // A February period, for example, must start on day 1 and end on the month's
                    // last day (28 or 29); a half-month period is skipped, so its month later
                    // counts as missing.
                    if (end == null || start.getDayOfMonth() != 1
                        || !month.atEndOfMonth().equals(end.toLocalDate())) continue;
                    var key = new CalendarMonth(rs.getInt(1), month.getMonthValue());
                    // A period without a control row gives id 0 in column 9, which canRead
                    // rejects, so that month becomes unavailable.
                    if (!canRead(role, MCalendar.Table_ID, rs.getInt(1), rs.getInt(2))
                        || !canRead(role, MYear.Table_ID, rs.getInt(3), rs.getInt(4))
                        || !canRead(role, MPeriod.Table_ID, periodId, rs.getInt(6))
                        || !canRead(role, MPeriodControl.Table_ID, rs.getInt(9), rs.getInt(10))) {
                        unavailable.add(key);
                        continue;
                    }
                    var entries = controls.computeIfAbsent(key,
                        ignored -> new MonthControls(periodId, new HashSet<>()));
                    // A second, different period for the same calendar month makes the month
                    // ambiguous; its statuses are still merged, but the month is flagged.
                    if (entries.periodId() != periodId) unavailable.add(key);
                    entries.statuses().add(rs.getString(11));
                }
            }
        }
        Map<Integer, MonthStatus> result = new LinkedHashMap<>();
        // Every month 1 to 12 is reported. A month is incomplete if any selected calendar has no
        // usable period for it, or if an in-scope organization had no calendar.
        for (int month = 1; month <= 12; month++) {
            Set<String> statuses = new HashSet<>();
            boolean incomplete = missingCalendar;
            for (int calendar : calendars) {
                var key = new CalendarMonth(calendar, month);
                MonthControls entries = controls.get(key);
                if (unavailable.contains(key) || entries == null) incomplete = true;
                if (entries != null) statuses.addAll(entries.statuses());
            }
            result.put(month, summarizeMonth(statuses, incomplete));
        }
        return Map.copyOf(result);
    }

    /**
     * A zero id, which also stands for a missing joined row, never passes; record access is
     * checked in read-only mode.
     */
    private static boolean canRead(MRole role, int tableId, int recordId, int orgId) {
        return recordId > 0 && role.isOrgAccess(orgId, false)
            && role.isRecordAccess(tableId, recordId, true);
    }

    /**
     * An O from any calendar wins even when the data is incomplete. Otherwise, incomplete, empty
     * or unknown codes give UNAVAILABLE; a set holding only P gives PERMANENTLY_CLOSED; any other
     * mix of C, N and P, such as {C, P}, gives CLOSED.
     */
    private static MonthStatus summarizeMonth(Set<String> statuses, boolean incomplete) {
        if (statuses.contains("O")) return MonthStatus.OPEN;
        if (incomplete || statuses.isEmpty() || statuses.stream().anyMatch(status ->
            !"O".equals(status) && !"C".equals(status)
                && !"N".equals(status) && !"P".equals(status)))
            return MonthStatus.UNAVAILABLE;
        if (statuses.size() == 1 && statuses.contains("P"))
            return MonthStatus.PERMANENTLY_CLOSED;
        return MonthStatus.CLOSED;
    }

    /**
     * Only a SecurityException from the access checks maps to false; other failures, such as a
     * failed SQL lookup, propagate.
     */
    public static boolean canManage(Properties ctx) {
        try { requireAccess(ctx); return true; }
        catch (SecurityException ex) { return false; }
    }

    /**
     * Resolves without a transaction, so no locks are taken; the returned Selection is what apply
     * later expects to match.
     */
    public static Selection preview(Properties ctx, int organizationId, int year,
        List<Integer> months) {
        return resolve(ctx, organizationId, year, months, null);
    }

    /**
     * Returns the summed counts that applyPeriodStatus reports. expected must come from an
     * earlier preview with the same organization, year and months, or the first comparison rejects
     * the request.
     */
    public static int apply(Properties ctx, int organizationId, int year,
        List<Integer> months, Selection expected, boolean open) {
        Trx trx = Trx.get(Trx.createTrxName("CostPeriodControl"), true);
        String tx = trx.getTrxName();
        int updates = 0;
        try {
            // Fail instead of waiting indefinitely behind another period mutation.
            DB.executeUpdateEx("SET LOCAL lock_timeout='8s'", tx);
            // The stamp is taken before any change so that an access change during the update can
            // be detected afterwards.
            String access = AssistantSecurity.authorizationStamp(ctx);
            // This transactional lookup locks the period rows and organization assignments, so the
            // selection cannot change between this check and commit.
            if (!expected.equals(resolve(ctx, organizationId, year, months, tx)))
                throw new IllegalArgumentException(
                    "Cambió el calendario de los meses seleccionados. Vuelve a seleccionarlos.");
            MRole role = AssistantSecurity.requireRole(ctx);
            String action = open ? "O" : "C";
            for (int periodId : expected.periodIds())
                updates += applyPeriodStatus(ctx, role, periodId, action, tx);
            // The second lookup and stamp comparison catch scope or access changes seen after the
            // updates ran; throwing here rolls back every period change.
            if (!expected.equals(resolve(ctx, organizationId, year, months, tx))
                || !access.equals(AssistantSecurity.authorizationStamp(ctx)))
                throw new SecurityException(
                    "Cambió el acceso o el alcance del calendario. Vuelve a seleccionar los meses.");
            // A false commit is turned into an SQLException so that the handler below rolls back
            // and wraps it.
            if (!trx.commit(true))
                throw new SQLException("No se pudieron confirmar los cambios de período.");
        } catch (SQLException ex) {
            trx.rollback();
            throw new AdempiereException("No fue posible actualizar los períodos.", ex);
        } catch (AdempiereUserError ex) {
            trx.rollback();
            throw new AdempiereException(ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            trx.rollback();
            throw ex;
        } finally {
            trx.close();
        }
        // Caches are cleared only after a successful commit; any exception leaves this loop
        // unreached.
        for (int periodId : expected.periodIds())
            clearPeriodCache(periodId);
        return updates;
    }

    /**
     * The period action of the PeriodStatus process for one period: sets the status of every
     * period control row that is neither permanently closed nor already in that status, and
     * returns how many rows changed. Only open (O) and close (C) are accepted.
     */
    static int applyPeriodStatus(Properties ctx, MRole role, int periodId, String action,
        String tx) throws AdempiereUserError {
        MPeriod period = new MPeriod(ctx, periodId, tx);
        if (period.get_ID() == 0)
            throw new AdempiereUserError("@NotFound@ @C_Period_ID@=" + periodId);
        if (!role.canUpdate(period.getAD_Client_ID(), period.getAD_Org_ID(),
            MPeriodControl.Table_ID, 0, false))
            throw new AdempiereUserError("@AccessCannotUpdate@ @C_PeriodControl_ID@");
        String status;
        if (MPeriodControl.PERIODACTION_OpenPeriod.equals(action))
            status = MPeriodControl.PERIODSTATUS_Open;
        else if (MPeriodControl.PERIODACTION_ClosePeriod.equals(action))
            status = MPeriodControl.PERIODSTATUS_Closed;
        else
            throw new AdempiereUserError("@PeriodAction@ " + action);
        return DB.executeUpdateEx("UPDATE adempiere.C_PeriodControl SET PeriodStatus=?,"
            + "PeriodAction='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE C_Period_ID=?"
            + " AND PeriodStatus<>? AND PeriodStatus<>?",
            new Object[] { status, Env.getAD_User_ID(ctx), periodId,
                MPeriodControl.PERIODSTATUS_PermanentlyClosed, status }, tx);
    }

    /** Drops the cached period and period controls so the new status is read at once. */
    static void clearPeriodCache(int periodId) {
        CacheMgt.get().reset(MPeriodControl.Table_Name, 0);
        CacheMgt.get().reset(MPeriod.Table_Name, periodId);
    }

    /**
     * Writing needs form write access, write access to the calendar window and access to the
     * system-level PeriodStatus process; any missing piece throws SecurityException.
     */
    private static MRole requireAccess(Properties ctx) {
        MRole role = requireFormAccess(ctx, true);
        int window = MTable.get(ctx, MCalendar.Table_ID).getAD_Window_ID();
        org.telnolia.ai.AssistantSecurity.requireWindowWrite(ctx, window);
        int process = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process\n"
            + "WHERE Value='C_Period_Process'\n"
            + "    AND IsActive='Y' AND Classname='org.compiere.process.PeriodStatus' AND AD_Client_ID=0\n");
        // A non-positive id means no active matching process was found, which counts as no
        // permission.
        if (process <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(process)))
            throw new SecurityException("El rol no tiene permiso para abrir o cerrar períodos contables.");
        return role;
    }

    /**
     * A missing form or null form access means no access. False means read-only, which satisfies
     * reads but fails when write is requested.
     */
    private static MRole requireFormAccess(Properties ctx, boolean write) {
        MRole role = AssistantSecurity.requireRole(ctx);
        int form = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form\n"
            + "WHERE Classname='org.telnolia.apps.form.WCostManagement'\n"
            + "    AND IsActive='Y' AND AD_Client_ID=0\n");
        Boolean access = form > 0 ? role.getFormAccess(form) : null;
        if (access == null || write && !access)
            throw new SecurityException(write
                ? "El rol tiene Gestión de Costos en modo de solo lectura."
                : "El rol no tiene acceso al formulario Gestión de Costos.");
        return role;
    }

    /**
     * Wraps lookup in the same read authorization as monthStatuses and converts SQL failures to
     * AdempiereException; a null tx gives an unlocked preview.
     */
    private static Selection resolve(Properties ctx, int organizationId, int year,
        List<Integer> months, String tx) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            try { return lookup(ctx, organizationId, year, months, tx); }
            catch (SQLException ex) {
                throw new AdempiereException(
                    "No fue posible consultar los períodos seleccionados.", ex);
            }
        });
    }

    private static Selection lookup(Properties ctx, int organizationId,
        int year, List<Integer> months, String tx) throws SQLException {
        // The year must be 2000 to 2200 and every month 1 to 12; duplicate months are allowed and
        // removed below.
        if (year < 2000 || year > 2200 || months.isEmpty()
            || months.stream().anyMatch(m -> m < 1 || m > 12))
            throw new IllegalArgumentException("Selecciona al menos un mes válido.");
        MRole role = requireAccess(ctx);
        AssistantSecurity.requireFields(ctx, MCalendar.Table_ID, "C_Calendar_ID", "Name");
        AssistantSecurity.requireFields(ctx, MYear.Table_ID, "C_Year_ID", "C_Calendar_ID");
        AssistantSecurity.requireFields(ctx, MPeriod.Table_ID, "C_Period_ID",
            "C_Year_ID", "StartDate", "EndDate");
        int client = Env.getAD_Client_ID(ctx);
        var organizations = loadCalendars(client, tx);
        Map<Integer, String> calendars = new LinkedHashMap<>();
        for (var item : organizations.values()) {
            int id = item.organizationId();
            // With organization 0, every readable organization is in scope; otherwise only the
            // given id, and an unknown or inactive id leaves the map empty.
            if (organizationId == 0 ? !role.isOrgAccess(id, false) : organizationId != id)
                continue;
            // One in-scope organization without a calendar or without write access fails the whole
            // request rather than being skipped.
            if (item.calendarId() <= 0 || !role.isOrgAccess(id, true))
                throw new SecurityException("Selecciona una organización con calendario editable.");
            calendars.put(item.calendarId(), item.name());
        }
        if (calendars.isEmpty())
            throw new SecurityException("No hay un calendario disponible para la organización.");
        // Every organization sharing a chosen calendar must be writable, even one outside the
        // selection or unreadable by the role, since the periods belong to the calendar and not to
        // one organization.
        for (var item : organizations.values()) {
            if (calendars.containsKey(item.calendarId())
                && !role.isOrgAccess(item.organizationId(), true))
                throw new SecurityException(
                    "El calendario es compartido con una organización que el rol no puede editar.");
        }
        ArrayList<Integer> periods = new ArrayList<>();
        HashSet<Integer> checkedYears = new HashSet<>();
        // Months are made distinct and sorted, so a request for months 3, 1, 3 queries 1 and then
        // 3.
        var selectedMonths = months.stream().distinct().sorted().toList();
        // Dates are compared as dates, so time parts do not matter. Inside a transaction the
        // period rows are locked for update and their years for share.
        String sql = "SELECT p.C_Period_ID,y.C_Year_ID FROM adempiere.C_Period p\n"
            + "JOIN adempiere.C_Year y ON y.C_Year_ID=p.C_Year_ID AND y.AD_Client_ID=p.AD_Client_ID\n"
            + "WHERE p.AD_Client_ID=? AND y.C_Calendar_ID=? AND p.IsActive='Y' AND p.PeriodType='S'\n"
            + "  AND p.StartDate::date=?::date AND p.EndDate::date=?::date\n"
            + "ORDER BY p.C_Period_ID\n" + (tx == null ? "" : " FOR UPDATE OF p FOR SHARE OF y");
        try (PreparedStatement ps = DB.prepareStatement(sql, tx)) {
            for (int calendar : calendars.keySet()) {
                AssistantSecurity.requireRecordRead(ctx, MCalendar.Table_ID, calendar, tx);
                for (int month : selectedMonths) {
                    YearMonth selected = YearMonth.of(year, month);
                    ps.setInt(1, client);
                    ps.setInt(2, calendar);
                    ps.setTimestamp(3, asTimestamp(selected.atDay(1)));
                    ps.setTimestamp(4, asTimestamp(selected.atEndOfMonth()));
                    try (ResultSet rs = ps.executeQuery()) {
                        // Exactly one period must match; none, or a second row, aborts the lookup.
                        // For example, two calendars and three months yield six period ids.
                        if (!rs.next()) throw new IllegalArgumentException("No hay un período mensual exacto para "
                            + selected + " en " + calendars.get(calendar) + ".");
                        int periodId = rs.getInt(1);
                        int yearId = rs.getInt(2);
                        // Each year is access-checked once, however many of its months are
                        // selected.
                        if (checkedYears.add(yearId))
                            AssistantSecurity.requireRecordRead(ctx, MYear.Table_ID, yearId, tx);
                        AssistantSecurity.requireRecordRead(ctx, MPeriod.Table_ID, periodId, tx);
                        periods.add(periodId);
                        if (rs.next()) throw new IllegalArgumentException("Hay más de un período para "
                            + selected + " en " + calendars.get(calendar) + ".");
                    }
                }
            }
        }
        // Sorting the ids makes the result independent of the order of the calendar and month
        // loops.
        return new Selection(periods.stream().sorted().toList(), List.copyOf(calendars.values()));
    }

    /**
     * Keyed by organization id and iterated in calendar id order, then organization order. An
     * organization uses its own calendar when that is set and nonzero, otherwise the client's
     * calendar.
     */
    private static Map<Integer, OrganizationCalendar> loadCalendars(int client, String tx)
        throws SQLException {
        // Inside a transaction, lock organization info rows so calendar assignments stay fixed.
        if (tx != null)
            try (PreparedStatement ps = DB.prepareStatement(
                "SELECT AD_Org_ID FROM adempiere.AD_OrgInfo WHERE AD_Client_ID=?\n"
                    + "ORDER BY AD_Org_ID FOR SHARE\n", tx)) {
                ps.setInt(1, client);
                // Only the locks matter here; the rows are discarded.
                ps.executeQuery().close();
            }
        String sql = "SELECT o.AD_Org_ID,cal.C_Calendar_ID,cal.Name\n"
            + "FROM adempiere.AD_Org o\n"
            + "JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=o.AD_Client_ID\n"
            + "LEFT JOIN adempiere.AD_OrgInfo oi ON oi.AD_Org_ID=o.AD_Org_ID\n"
            + "    AND oi.AD_Client_ID=o.AD_Client_ID\n"
            + "LEFT JOIN adempiere.C_Calendar cal ON cal.C_Calendar_ID=COALESCE("
            + "NULLIF(oi.C_Calendar_ID,0),ci.C_Calendar_ID)\n"
            + "    AND cal.AD_Client_ID=o.AD_Client_ID AND cal.IsActive='Y'\n"
            + "WHERE o.AD_Client_ID=? AND o.AD_Org_ID>0 AND o.IsActive='Y'\n"
            + "ORDER BY cal.C_Calendar_ID,o.AD_Org_ID\n"
            + (tx == null ? "" : " FOR SHARE OF ci,o");
        Map<Integer, OrganizationCalendar> result = new LinkedHashMap<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, tx)) {
            ps.setInt(1, client);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A missing or inactive calendar reads as id 0 with a null name, which callers
                    // treat as no calendar.
                    result.put(rs.getInt(1), new OrganizationCalendar(
                        rs.getInt(1), rs.getInt(2), rs.getString(3)));
                }
            }
        }
        return result;
    }

    /**
     * Midnight of the date in the JVM default time zone, used for both the period bounds and the
     * year bounds.
     */
    private static Timestamp asTimestamp(LocalDate date) {
        return Timestamp.valueOf(date.atStartOfDay());
    }
}
