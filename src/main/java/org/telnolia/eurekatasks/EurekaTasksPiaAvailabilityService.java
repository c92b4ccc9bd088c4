/*
 * Stores and reads each client's PIA schedule: working hours, lunch break, out-of-hours and lunch
 * messages, and the suggestion flag, kept in EKT_PIAConfiguration. load checks that the caller is
 * an administrator and then hands off to effective. effective takes the client's own active row
 * and falls back to the client 0 row, marking when that happens. save checks the administrator,
 * then that the client exists and is active, then the field rules, and writes one row per client
 * in its own transaction.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksPiaAvailabilityService {
    /**
     * Mutable holder used both as the result of effective and as the input to save; clientId is
     * the client asked for, while sourceClientId is the client whose row supplied the values.
     */
    public static final class Settings {
        public int clientId, sourceClientId;
        public String timeZone;
        public LocalTime workStart;
        public LocalTime workEnd;
        public LocalTime lunchStart;
        public LocalTime lunchEnd;
        public boolean lunchEnabled;
        public boolean piaSuggestionEnabled;
        public String outOfHoursMessage;
        public String lunchMessage;
        /**
         * True only when a positive client received the client 0 row, so callers can tell that the
         * client has no schedule of its own.
         */
        public boolean inherited;
    }

    public Settings load(EurekaTasksDtos.Principal principal, int clientId) {
        requireAdmin(principal);
        return effective(clientId);
    }

    /**
     * Performs no administrator check and returns null when neither the client's row nor the
     * client 0 row is active. For example, clientId 7 with only a client 0 row gives
     * sourceClientId 0 and inherited true.
     */
    public Settings effective(int clientId) {
        // Both placeholders get the same clientId; the ORDER BY puts the client's own row ahead of
        // the client 0 row, and LIMIT 1 keeps only the first.
        String sql = "SELECT AD_Client_ID,TimeZone,WorkStart,WorkEnd,LunchEnabled,LunchStart,LunchEnd,OutOfHoursMessage,LunchMessage,IsPIASuggestionEnabled "
                + "FROM adempiere.EKT_PIAConfiguration WHERE AD_Client_ID IN (0,?) AND IsActive='Y' ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, clientId);
            ps.setInt(2, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Settings value = new Settings();
                value.clientId = clientId;
                value.sourceClientId = rs.getInt(1);
                // A request for client 0 is never marked inherited, because its row is its own.
                value.inherited = clientId > 0 && value.sourceClientId == 0;
                value.timeZone = rs.getString(2);
                value.workStart = rs.getTime(3).toLocalTime();
                value.workEnd = rs.getTime(4).toLocalTime();
                // The Y/N columns become booleans; any value other than "Y", including null, reads
                // as false.
                value.lunchEnabled = "Y".equals(rs.getString(5));
                value.lunchStart = rs.getTime(6).toLocalTime();
                value.lunchEnd = rs.getTime(7).toLocalTime();
                value.outOfHoursMessage = rs.getString(8);
                value.lunchMessage = rs.getString(9);
                value.piaSuggestionEnabled = "Y".equals(rs.getString(10));
                return value;
            }
        } catch (SQLException error) {
            throw new IllegalStateException("No fue posible cargar el horario PIA", error);
        }
    }

    public void save(EurekaTasksDtos.Principal principal, Settings value) {
        requireAdmin(principal);
        // The client id is checked against AD_Client before the field rules run, so an unknown
        // client is rejected before any field message is shown.
        validateClient(value.clientId);
        validate(value);
        // The insert runs in a dedicated transaction that is committed on success and rolled back
        // on any exception.
        String trxName = Trx.createTrxName("EKTPiaSchedule");
        Trx trx = Trx.get(trxName, true);
        try {
            // ON CONFLICT(AD_Client_ID) keeps one row per client: a second save updates the
            // values, reactivates the row and leaves Created/CreatedBy unchanged. Messages are
            // trimmed only here, after validation has measured their untrimmed length.
            DB.executeUpdateEx("""
                INSERT INTO adempiere.EKT_PIAConfiguration(EKT_PIAConfiguration_ID,AD_Client_ID,AD_Org_ID,TimeZone,WorkStart,WorkEnd,LunchEnabled,LunchStart,LunchEnd,OutOfHoursMessage,LunchMessage,IsPIASuggestionEnabled,IsActive,Created,CreatedBy,Updated,UpdatedBy)
                VALUES(nextval('adempiere.ekt_piaconfiguration_seq'),?,0,?,?,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)
                ON CONFLICT(AD_Client_ID) DO UPDATE SET TimeZone=EXCLUDED.TimeZone,WorkStart=EXCLUDED.WorkStart,WorkEnd=EXCLUDED.WorkEnd,LunchEnabled=EXCLUDED.LunchEnabled,LunchStart=EXCLUDED.LunchStart,LunchEnd=EXCLUDED.LunchEnd,OutOfHoursMessage=EXCLUDED.OutOfHoursMessage,LunchMessage=EXCLUDED.LunchMessage,IsPIASuggestionEnabled=EXCLUDED.IsPIASuggestionEnabled,IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy
                """, new Object[] {value.clientId, value.timeZone, time(value.workStart), time(value.workEnd),
                yn(value.lunchEnabled), time(value.lunchStart), time(value.lunchEnd), value.outOfHoursMessage.trim(),
                value.lunchMessage.trim(), yn(value.piaSuggestionEnabled), principal.adUserId, principal.adUserId}, trxName);
            trx.commit(true);
        } catch (Exception error) {
            trx.rollback();
            // Validation and security exceptions pass through unchanged; only checked exceptions
            // are wrapped.
            if (error instanceof RuntimeException) throw (RuntimeException) error;
            throw new IllegalStateException("No fue posible guardar el horario PIA", error);
        } finally {
            trx.close();
        }
    }

    /**
     * The time zone must parse with ZoneId.of. Work start must fall strictly before work end, and
     * lunch must be strictly ordered and lie inside working hours, with the edges allowed. With
     * work 09:00–18:00, lunch 13:00–14:00 or 09:00–10:00 passes, but 08:30–09:30 fails. The lunch
     * times are checked even when lunchEnabled is false.
     */
    private static void validate(Settings value) {
        if (value == null) throw new IllegalArgumentException("La configuración PIA es obligatoria");
        try { ZoneId.of(value.timeZone); } catch (Exception error) { throw new IllegalArgumentException("La zona horaria no es válida"); }
        if (value.workStart == null || value.workEnd == null || !value.workStart.isBefore(value.workEnd))
            throw new IllegalArgumentException("El inicio del horario laboral debe ser anterior al término");
        if (value.lunchStart == null || value.lunchEnd == null || !value.lunchStart.isBefore(value.lunchEnd)
                || value.lunchStart.isBefore(value.workStart) || value.lunchEnd.isAfter(value.workEnd))
            throw new IllegalArgumentException("La colación debe estar dentro del horario laboral");
        // A message counts as blank when it is null or only whitespace; the 10,000 character limit
        // applies to the text before trimming.
        if (blank(value.outOfHoursMessage) || value.outOfHoursMessage.length() > 10_000)
            throw new IllegalArgumentException("Revise el mensaje fuera de horario (máximo 10.000 caracteres)");
        if (blank(value.lunchMessage) || value.lunchMessage.length() > 10_000)
            throw new IllegalArgumentException("Revise el mensaje de colación (máximo 10.000 caracteres)");
    }

    private static void validateClient(int clientId) {
        // Negative ids are rejected without a query; any other id passes only if exactly one
        // active AD_Client row has it.
        if (clientId < 0 || DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
            throw new IllegalArgumentException("El cliente seleccionado no existe o está inactivo");
    }

    private static void requireAdmin(EurekaTasksDtos.Principal principal) {
        if (!EurekaTasksSecurity.isValidPrincipal(principal) || !principal.isAdmin())
            throw new SecurityException("Sólo un administrador puede configurar los horarios de PIA");
    }

    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
    private static String yn(boolean value) { return value ? "Y" : "N"; }
    /** The host binds time values as timestamps; the time column keeps the time of day. */
    private static Timestamp time(LocalTime value) { return Timestamp.valueOf(LocalDate.EPOCH.atTime(value)); }
}
