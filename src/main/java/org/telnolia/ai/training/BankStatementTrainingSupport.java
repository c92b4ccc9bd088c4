/*
 * Computes four yes/no facts about a bank statement for the Bank Statement training rules: header
 * saved, lines saved and valid, balanced, and completed. fillRuleValues first finds the statement
 * from either a header or a line record, then writes the facts into a rule-value map. matches
 * tests a single Outcome instead. Both call observe, which runs a role-scoped header query and
 * then a role-scoped line aggregate query, and passes the raw values to derive, where each fact
 * builds on the one before it. Every fact is false unless the client and role equal the current
 * context and the role has access to the statement window.
 */
package org.telnolia.ai.training;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Fact-based observation for the Bank Statement training rules. */
public final class BankStatementTrainingSupport {
    public static final int BANK_WINDOW_ID = 158;
    /**
     * The window that allowedRole requires the role to have an access entry for; without it every
     * observation is all false.
     */
    public static final int STATEMENT_WINDOW_ID = 194;
    public static final int RECONCILIATION_FORM_ID = 2000033;
    /**
     * Rule keys that fillRuleValues writes and supportsRule accepts; the match is exact and
     * case-sensitive.
     */
    public static final String HEADER_PERSISTED = "C_BankStatement.HeaderPersisted";
    public static final String LINE_PERSISTED = "C_BankStatement.LinePersisted";
    public static final String BALANCED = "C_BankStatement.Balanced";
    public static final String COMPLETED = "C_BankStatement.Completed";

    /**
     * Picks which State flag matches returns; any value other than the first three falls through
     * to the completed flag.
     */
    public enum Outcome { HEADER, LINE, BALANCED, COMPLETED }

    /**
     * Immutable snapshot whose flags nest as built by derive and empty: completed implies
     * balanced, balanced implies linePersisted, and linePersisted implies headerPersisted.
     */
    public static final class State {
        public final boolean headerPersisted;
        public final boolean linePersisted;
        public final boolean balanced;
        public final boolean completed;
        private State(boolean headerPersisted, boolean linePersisted, boolean balanced, boolean completed) {
            this.headerPersisted = headerPersisted;
            this.linePersisted = linePersisted;
            this.balanced = balanced;
            this.completed = completed;
        }
    }

    private BankStatementTrainingSupport() {
    }

    public static boolean supportsRule(String field) {
        return HEADER_PERSISTED.equals(field)
            || LINE_PERSISTED.equals(field)
            || BALANCED.equals(field)
            || COMPLETED.equals(field);
    }

    /**
     * Returns false only for a null map or a table other than C_BankStatement or
     * C_BankStatementLine, compared without regard to case. In every other case all four keys are
     * written and true is returned, even when the statement cannot be resolved; an id of 0 makes
     * observe return all false, so every key gets 0.
     */
    public static boolean fillRuleValues(Map<String, Object> values, String tableName, int recordId,
            int clientId, int roleId) {
        if (values == null)
            return false;
        int statementId = 0;
        if ("C_BankStatement".equalsIgnoreCase(tableName))
            statementId = recordId;
        else if ("C_BankStatementLine".equalsIgnoreCase(tableName))
            statementId = statementForLine(recordId, clientId, roleId);
        else
            return false;
        final State state = observe(statementId, clientId, roleId);
        // Values are stored as Integer 1 or 0, not Boolean.
        put(values, HEADER_PERSISTED, state.headerPersisted);
        put(values, LINE_PERSISTED, state.linePersisted);
        put(values, BALANCED, state.balanced);
        put(values, COMPLETED, state.completed);
        return true;
    }

    /**
     * A null outcome gives false without any query; otherwise database failures surface as
     * IllegalStateException from observe.
     */
    public static boolean matches(int clientId, int roleId, int statementId, Outcome outcome) {
        if (outcome == null)
            return false;
        final State state = observe(statementId, clientId, roleId);
        return outcome == Outcome.HEADER ? state.headerPersisted
            : outcome == Outcome.LINE ? state.linePersisted
            : outcome == Outcome.BALANCED ? state.balanced
            : state.completed;
    }

    static State observe(int statementId, int clientId, int roleId) {
        final MRole role = allowedRole(clientId, roleId);
        // The role check runs before any SQL, and a non-positive id also skips the queries.
        if (role == null || statementId <= 0)
            return empty();
        // The access filter is applied to the inner header rows, which use the unaliased table
        // name and are read-only scoped, before headerSql wraps them with the bank account and
        // document type checks.
        final String headerSql = headerSql(role.addAccessSQL(headerRowsSql(),
            "C_BankStatement", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO));
        BigDecimal beginning;
        BigDecimal ending;
        BigDecimal difference;
        String status;
        String processed;
        try (PreparedStatement ps = DB.prepareStatement(headerSql, null)) {
            // Each query is limited to 3 seconds; a timeout is wrapped in the
            // IllegalStateException below.
            ps.setQueryTimeout(3);
            ps.setInt(1, statementId);
            ps.setInt(2, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                // No row means the header failed a filter (inactive, unnamed, no date, wrong
                // status, missing active bank or CMB document type, or hidden by the role), so
                // nothing is reported as persisted.
                if (!rs.next())
                    return empty();
                beginning = amount(rs.getBigDecimal(1));
                ending = amount(rs.getBigDecimal(2));
                difference = amount(rs.getBigDecimal(3));
                status = rs.getString(4);
                processed = rs.getString(5);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo observar el estado de cuenta bancario", exception);
        }

        // The payment subquery is scoped separately with its own alias, so a line counts as valid
        // only if its payment is also visible to the role.
        final String lineScope = role.addAccessSQL(lineRowsSql(), "l", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RW);
        final String paymentScope = role.addAccessSQL(paymentSql(), "p",
            MRole.SQL_FULLYQUALIFIED, MRole.SQL_RW);
        final String lineSql = lineAggregateSql(lineScope, paymentScope);
        int lines;
        int validLines;
        BigDecimal lineTotal;
        try (PreparedStatement ps = DB.prepareStatement(lineSql, null)) {
            ps.setQueryTimeout(3);
            ps.setInt(1, statementId);
            ps.setInt(2, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return empty();
                // An aggregate without GROUP BY returns one row even for a statement with no
                // lines, so lines is then 0 and linePersisted ends up false.
                lines = rs.getInt(1);
                validLines = rs.getInt(2);
                lineTotal = amount(rs.getBigDecimal(3));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudieron observar las líneas bancarias", exception);
        }
        // The header is passed as persisted because the header query returned a row.
        return derive(true, lines, validLines, beginning, ending, difference, lineTotal, status, processed);
    }

    /**
     * Null amounts become zero, and compareTo ignores scale, so 250.00 equals 250. Example:
     * beginning 1000, difference 250, line total 250 and ending 1250 give balanced, because
     * 1000+250=1250. An ending of 1200 fails. Completed additionally needs Processed 'Y' and
     * DocStatus CO or CL.
     */
    static State derive(boolean headerPersisted, int lineCount, int validLineCount,
            BigDecimal beginning, BigDecimal ending, BigDecimal difference, BigDecimal lineTotal,
            String status, String processed) {
        beginning = amount(beginning);
        ending = amount(ending);
        difference = amount(difference);
        lineTotal = amount(lineTotal);
        // At least one line, and every active line must pass the validity filter; 3 lines with 2
        // valid gives false.
        final boolean linePersisted = headerPersisted && lineCount > 0 && validLineCount == lineCount;
        final boolean balanced = linePersisted
            && difference.compareTo(lineTotal) == 0
            && ending.compareTo(beginning.add(difference)) == 0;
        final boolean completed = balanced && "Y".equals(processed)
            && ("CO".equals(status) || "CL".equals(status));
        return new State(headerPersisted, linePersisted, balanced, completed);
    }

    /**
     * The two placeholders are statement id and then client id. The extra bank account, document
     * type and client columns exist only for the outer existence checks in headerSql, and
     * Processed reads as 'N' when null.
     */
    static String headerRowsSql() {
        return "SELECT C_BankStatement.BeginningBalance,"
            + "C_BankStatement.EndingBalance,"
            + "C_BankStatement.StatementDifference,"
            + "C_BankStatement.DocStatus,"
            + "COALESCE(C_BankStatement.Processed,'N') AS Processed,"
            + "C_BankStatement.C_BankAccount_ID,"
            + "C_BankStatement.C_DocType_ID,"
            + "C_BankStatement.AD_Client_ID "
            + "FROM C_BankStatement WHERE C_BankStatement.C_BankStatement_ID=? "
            + "AND C_BankStatement.AD_Client_ID=? AND C_BankStatement.IsActive='Y' "
            + "AND C_BankStatement.C_BankAccount_ID>0 AND C_BankStatement.C_DocType_ID>0 "
            + "AND C_BankStatement.StatementDate IS NOT NULL "
            + "AND COALESCE(TRIM(C_BankStatement.Name),'')<>'' "
            + "AND C_BankStatement.DocStatus IN ('DR','IP','CO','CL')";
    }

    /**
     * Same header query without any role access filter.
     */
    static String headerSql() {
        return headerSql(headerRowsSql());
    }

    /** Wraps the scoped header rows and requires an active bank account, bank and CMB document type. */
    private static String headerSql(String scopedHeaderRows) {
        // Column order must match the indices 1 to 5 that observe reads.
        return "SELECT statement.BeginningBalance,statement.EndingBalance,"
            + "statement.StatementDifference,statement.DocStatus,statement.Processed "
            + "FROM (" + scopedHeaderRows + ") statement "
            + "WHERE EXISTS(SELECT 1 FROM C_BankAccount ba JOIN C_Bank b "
            + "ON b.C_Bank_ID=ba.C_Bank_ID AND b.AD_Client_ID=statement.AD_Client_ID "
            + "AND b.IsActive='Y' WHERE ba.C_BankAccount_ID=statement.C_BankAccount_ID "
            + "AND ba.AD_Client_ID=statement.AD_Client_ID AND ba.IsActive='Y') "
            + "AND EXISTS(SELECT 1 FROM C_DocType dt WHERE dt.C_DocType_ID=statement.C_DocType_ID "
            + "AND dt.AD_Client_ID IN (0,statement.AD_Client_ID) AND dt.IsActive='Y' "
            + "AND dt.DocBaseType='CMB')";
    }

    /**
     * Bound with the same two parameters as the header query: statement id, then client id; only
     * active lines of that client are counted.
     */
    static String lineRowsSql() {
        return "SELECT l.C_BankStatementLine_ID,l.AD_Client_ID,"
            + "l.C_Payment_ID,l.C_Charge_ID,l.C_Currency_ID,l.StmtAmt,l.DateAcct "
            + "FROM C_BankStatementLine l WHERE l.C_BankStatement_ID=? "
            + "AND l.AD_Client_ID=? AND l.IsActive='Y'";
    }

    /**
     * A correlated subquery that refers to the outer alias line, so it only runs when embedded in
     * lineAggregateSql. It accepts only an active completed or closed payment of the same client.
     */
    static String paymentSql() {
        return "SELECT p.C_Payment_ID FROM C_Payment p WHERE p.C_Payment_ID=line.C_Payment_ID "
            + "AND p.AD_Client_ID=line.AD_Client_ID AND p.IsActive='Y' "
            + "AND p.DocStatus IN ('CO','CL')";
    }

    /**
     * Unscoped variant with no role access filter on either lines or payments.
     */
    static String lineAggregateSql() {
        return lineAggregateSql(lineRowsSql(), paymentSql());
    }

    /**
     * The first count covers all active lines. The filtered count needs a currency, an accounting
     * date, a nonzero amount and a payment or a charge, and each one referenced must exist and be
     * active; a charge may belong to client 0. The sum covers all active lines, not just valid
     * ones, and is 0 when none exist.
     */
    private static String lineAggregateSql(String scopedLineRows, String scopedPaymentSql) {
        return "SELECT COUNT(*),COUNT(*) FILTER (WHERE line.C_Currency_ID>0 "
            + "AND line.DateAcct IS NOT NULL AND line.StmtAmt<>0 "
            + "AND (COALESCE(line.C_Payment_ID,0)>0 OR COALESCE(line.C_Charge_ID,0)>0) "
            + "AND (COALESCE(line.C_Payment_ID,0)=0 OR EXISTS(" + scopedPaymentSql + ")) "
            + "AND (COALESCE(line.C_Charge_ID,0)=0 OR EXISTS(SELECT 1 FROM C_Charge c "
            + "WHERE c.C_Charge_ID=line.C_Charge_ID "
            + "AND c.AD_Client_ID IN (0,line.AD_Client_ID) AND c.IsActive='Y'))),"
            + "COALESCE(SUM(line.StmtAmt),0) FROM (" + scopedLineRows + ") line";
    }

    /**
     * Resolves a line to its statement id, returning 0 when the role is refused, the id is
     * non-positive or no visible active line matches.
     */
    private static int statementForLine(int lineId, int clientId, int roleId) {
        final MRole role = allowedRole(clientId, roleId);
        if (role == null || lineId <= 0)
            return 0;
        final String sql = role.addAccessSQL("SELECT l.C_BankStatement_ID FROM C_BankStatementLine l "
                + "WHERE l.C_BankStatementLine_ID=? AND l.AD_Client_ID=? AND l.IsActive='Y'",
            "l", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RW);
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setQueryTimeout(3);
            ps.setInt(1, lineId);
            ps.setInt(2, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo resolver la línea bancaria", exception);
        }
    }

    /**
     * Refuses unless client and role are positive, equal the context's current client and role,
     * the role belongs to that client, and it has access to the statement window.
     */
    private static MRole allowedRole(int clientId, int roleId) {
        final Properties ctx = Env.getCtx();
        if (ctx == null || clientId <= 0 || roleId <= 0
                || clientId != Env.getAD_Client_ID(ctx)
                || roleId != Env.getAD_Role_ID(ctx))
            return null;
        final MRole role = MRole.get(ctx, roleId);
        return role != null && role.getAD_Client_ID() == clientId
            && role.getWindowAccess(STATEMENT_WINDOW_ID) != null ? role : null;
    }

    private static void put(Map<String, Object> values, String key, boolean value) {
        values.put(key, value ? 1 : 0);
    }

    /**
     * Lets null database amounts compare as zero instead of raising NullPointerException.
     */
    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The result for anything refused or not found: every fact false.
     */
    private static State empty() {
        return new State(false, false, false, false);
    }
}
