/*
 * Keeps per-user remembered record choices (customers, vendors, products, price lists) in
 * AJ_AI_IlwaMemory and promotes a record to a shared row only when at least two distinct users
 * hold active private rows for it. applied records one observation: it checks source and target
 * access, takes a transaction-scoped advisory lock, upserts the caller's private row and logs
 * evidence. New evidence then raises the count and confidence and rebuilds the shared aggregate.
 * list, context and rank read back only what visibility allows, and list also revalidates each hit
 * against its business table through current. forget deactivates a row, and a user's deactivated
 * row also hides the shared memory for that record from them.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Scope-isolated remembered references with private-by-default promotion. */
public final class IlwaMemory {

    /**
     * Target keys are stored in TargetKey and also pick the business table that current checks:
     * C_BPartner for the two partner keys, M_Product for products, otherwise M_PriceList.
     */
    public static final String CUSTOMER = "CUSTOMER";
    public static final String VENDOR = "VENDOR";
    public static final String PRODUCT = "PRODUCT";
    public static final String PRICE_LIST = "PRICE_LIST";
    /**
     * Upper bound on the rows list returns, whatever limit the caller asks for.
     */
    private static final int MAX_ITEMS = 20;

    /**
     * Immutable snapshot of one memory row. Times are epoch milliseconds, and label is the
     * record's Name, which only current fills in.
     */
    public static final class Pattern {
        public final long id;
        public final String target;
        public final int valueId;
        public final int observations;
        public final long lastObserved;
        public final long expiresAt;
        public final double confidence;
        public final boolean shared;
        public final String label;

        /**
         * Leaves label null; used both for rows read from the table and for the probe that applied
         * passes to current.
         */
        Pattern(long id, String target, int valueId, int observations,
            long lastObserved, long expiresAt, double confidence, boolean shared) {
            this.id = id;
            this.target = target;
            this.valueId = valueId;
            this.observations = observations;
            this.lastObserved = lastObserved;
            this.expiresAt = expiresAt;
            this.confidence = confidence;
            this.shared = shared;
            this.label = null;
        }

        /**
         * Copies every field of source and attaches label, so current can return labelled copies
         * without changing the originals.
         */
        Pattern(Pattern source, String label) {
            this.id = source.id;
            this.target = source.target;
            this.valueId = source.valueId;
            this.observations = source.observations;
            this.lastObserved = source.lastObserved;
            this.expiresAt = source.expiresAt;
            this.confidence = source.confidence;
            this.shared = source.shared;
            this.label = label;
        }
    }

    private IlwaMemory() {}

    /**
     * Runs the learning in its own transaction so the lock, upsert, evidence and counters commit
     * or roll back together. Checked failures are wrapped, while runtime ones such as
     * SecurityException pass through unchanged.
     */
    public static void applied(Properties ctx, String target, int id,
                               int sourceTable, int sourceRecord) {
        String trxName = Trx.createTrxName("IlwaMemory");
        Trx trx = Trx.get(trxName, true);
        try {
            applied(ctx, target, id, sourceTable, sourceRecord, trxName);
            trx.commit(true);
        } catch (Exception ex) {
            trx.rollback();
            throw ex instanceof RuntimeException
                ? (RuntimeException) ex
                : new IllegalStateException("No se pudo guardar la memoria de Ilwa", ex);
        } finally {
            trx.close();
        }
    }

    /**
     * The caller owns trxName and its commit. A missing identity, an unknown target or a
     * non-positive id returns without writing anything.
     */
    static void applied(Properties ctx, String target, int id,
                        int sourceTable, int sourceRecord, String trxName) {
        Identity who = identity(ctx);
        if (who == null || !target(target) || id <= 0) return;
        // A record without a table cannot be access-checked, so it is rejected. A table with
        // record 0 is allowed and checks only table read.
        if (sourceTable <= 0 && sourceRecord > 0) {
            throw new SecurityException("El origen de la memoria no es válido.");
        }
        if (sourceTable > 0) {
            AssistantSecurity.requireTableRead(ctx, sourceTable);
            if (sourceRecord > 0) {
                AssistantSecurity.requireRecordRead(ctx, sourceTable, sourceRecord);
            }
        }
        // Probe through current: the chosen record must still be active, carry the right customer
        // or vendor flag and be readable under the role, otherwise nothing is learned.
        if (current(ctx, Collections.singletonList(new Pattern(
            0, target, id, 0, 0, Long.MAX_VALUE, 0, false)), trxName).isEmpty()) return;
        // Serialize learning per client, organization, target and record within the transaction.
        try (PreparedStatement lock = DB.prepareStatement(
            "SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
            lock.setQueryTimeout(3);
            // pg_advisory_xact_lock is held until the transaction ends, so concurrent learners of
            // the same key wait for commit or rollback; example key ILWA:11:0:PRODUCT:123.
            lock.setString(1, "ILWA:" + who.client + ":" + who.org + ":" + target + ":" + id);
            lock.execute();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo coordinar el aprendizaje de Ilwa", ex);
        }
        // New rows start private and active with zero observations and zero confidence, expiring
        // 180 days out. On conflict an active row gets LastObserved and ExpiresAt pushed forward.
        // A row switched off by forget keeps its old values and stays inactive, since IsActive is
        // never set here.
        String upsert = "INSERT INTO AJ_AI_IlwaMemory(AD_Client_ID,AD_Org_ID,CreatedBy,"
            + "UpdatedBy,TargetKey,SelectedRecord_ID,ObservationCount,LastObserved,ExpiresAt,"
            + "Confidence,IsActive,IsShared) VALUES(?,?,?,?,?,"
            + " ?,0,now(),now()+interval '180"
            + " days',0,'Y','N') ON CONFLICT (AD_Client_ID,AD_Org_ID,CreatedBy,TargetKey,"
            + "SelectedRecord_ID) DO UPDATE SET Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy,"
            + "LastObserved=CASE WHEN AJ_AI_IlwaMemory.IsActive='Y' THEN now()"
            + " ELSE AJ_AI_IlwaMemory.LastObserved END,ExpiresAt=CASE WHEN AJ_AI_IlwaMemory."
            + "IsActive='Y' THEN now()+interval '180"
            + " days' ELSE AJ_AI_IlwaMemory.ExpiresAt END RETURNING AJ_AI_IlwaMemory_ID,"
            + "IsActive";
        try (PreparedStatement rememberStatement = DB.prepareStatement(upsert, trxName)) {
            rememberStatement.setQueryTimeout(3);
            int p = 1;
            // CreatedBy and UpdatedBy both take the current user, so the conflict key ties each
            // private row to one user.
            for (Object value : new Object[] {who.client, who.org, who.user, who.user, target, id}) {
                rememberStatement.setObject(p++, value);
            }
            try (ResultSet row = rememberStatement.executeQuery()) {
                if (!row.next()) throw new IllegalStateException("No se pudo identificar la memoria Ilwa");
                long memoryId = row.getLong(1);
                // An inactive row means the user forgot this record; returning here keeps it
                // forgotten instead of learning it again.
                if (!"Y".equals(row.getString(2))) return;
                // Count and confidence move only when evidence inserted a new row. A repeat that
                // hits an evidence conflict leaves them as they are.
                boolean observedNow = evidence(memoryId, target, id, sourceTable, sourceRecord, trxName);
                if (observedNow) {
                    increment(memoryId, who.user, trxName);
                    refresh(who, target, id, trxName);
                }
            }
        } catch (Exception e) {
            // Everything inside the block, including the missing-row case, surfaces as
            // IllegalStateException, which the public applied rethrows unchanged.
            throw new IllegalStateException("No se pudo guardar la memoria de Ilwa", e);
        }
    }

    public static List<Pattern> list(Properties ctx, int requestedLimit) {
        return list(ctx, requestedLimit, null);
    }

    static List<Pattern> list(Properties ctx, int requestedLimit, String trxName) {
        Identity who = identity(ctx);
        if (who == null || requestedLimit <= 0) return Collections.emptyList();
        // Example: a request for 50 becomes 20, while a request for 5 stays 5.
        int limit = Math.min(requestedLimit, MAX_ITEMS);
        // Rows of org 0 are visible from any organization. visibility adds two user placeholders,
        // bound below as parameters 3 and 4.
        String sql = "SELECT AJ_AI_IlwaMemory_ID,TargetKey,SelectedRecord_ID,"
            + "ObservationCount,LastObserved,ExpiresAt,Confidence,IsShared FROM "
            + "AJ_AI_IlwaMemory WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND "
            + "IsActive='Y' AND ExpiresAt>now() AND " + visibility()
            + " ORDER BY Confidence DESC,LastObserved DESC,AJ_AI_IlwaMemory_ID DESC "
            + "FETCH FIRST " + limit + " ROWS ONLY";
        List<Pattern> out = new ArrayList<>();
        try (PreparedStatement access = DB.prepareStatement(sql, trxName)) {
            access.setQueryTimeout(3);
            access.setInt(1, who.client);
            access.setInt(2, who.org);
            access.setInt(3, who.user);
            access.setInt(4, who.user);
            try (ResultSet row = access.executeQuery()) {
                while (row.next()) out.add(pattern(row));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo leer la memoria de Ilwa", e);
        }
        // current drops rows whose business record is gone, inactive, reclassified or unreadable,
        // so fewer than limit rows may come back.
        return current(ctx, out, trxName);
    }

    public static String context(Properties ctx, int requestedLimit) {
        List<Pattern> memories = list(ctx, requestedLimit);
        // Returns a fixed text when nothing is visible, so the caller always gets a line for the
        // prompt.
        if (memories.isEmpty()) return "Sin memoria operativa vigente.";
        StringBuilder out = new StringBuilder("Memoria vigente: ");
        for (Pattern memory : memories) {
            // The prefix is 17 characters long, so the separator appears only once an entry has
            // been appended.
            if (out.length() > 18) out.append("; ");
            // Carriage returns, newlines and tabs in names become spaces so all memories stay on
            // one line; a null name prints as empty.
            out.append(memory.target).append(": ")
                .append(memory.label == null ? "" : memory.label.replaceAll("[\\r\\n\\t]", " "))
                .append(memory.shared ? " (compartida, " : " (personal, ")
                .append(memory.observations).append(" observaciones)");
        }
        return out.toString();
    }

    public static boolean forget(Properties ctx, long id) {
        return forget(ctx, id, null);
    }

    /**
     * Returns true only when exactly one row went from active to inactive. Unknown, foreign,
     * already forgotten or disallowed ids give false.
     */
    static boolean forget(Properties ctx, long id, String trxName) {
        Identity who = identity(ctx);
        if (who == null || id <= 0) return false;
        // Full administrator means role 0 with a user of client 0; only such a caller may
        // deactivate a shared row (CreatedBy 0).
        boolean fullAdministrator = Env.getAD_Role_ID(ctx) == 0
            && MUser.get(ctx, who.user).getAD_Client_ID() == 0;
        // Rows are deactivated, not deleted. applied then sees IsActive N and stops relearning,
        // and visibility uses the inactive row to hide the shared memory from this user.
        String sql = "UPDATE AJ_AI_IlwaMemory SET IsActive='N',Updated=now(),UpdatedBy=?"
            + " WHERE AJ_AI_IlwaMemory_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?)"
            + " AND IsActive='Y' AND ((CreatedBy=? AND IsShared='N') OR (?='Y'"
            + " AND CreatedBy=0 AND IsShared='Y'))";
        try (PreparedStatement revoke = DB.prepareStatement(sql, trxName)) {
            revoke.setQueryTimeout(3);
            revoke.setInt(1, who.user);
            revoke.setLong(2, id);
            revoke.setInt(3, who.client);
            revoke.setInt(4, who.org);
            revoke.setInt(5, who.user);
            revoke.setString(6, fullAdministrator ? "Y" : "N");
            return revoke.executeUpdate() == 1;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo revocar la memoria de Ilwa", e);
        }
    }

    /**
     * Returns the highest visible confidence per record among ids for one target, so candidates
     * can be ordered. Ids with no visible memory are absent from the map.
     */
    static Map<Integer, Double> rank(Properties ctx, String target, Collection<Integer> ids) {
        Identity who = identity(ctx);
        if (who == null || !target(target) || ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        // Null and non-positive ids are skipped so they never reach the IN list; if none remain,
        // no query runs.
        List<Integer> unique = new ArrayList<>();
        for (Integer id : ids) {
            if (id != null && id > 0) unique.add(id);
        }
        if (unique.isEmpty()) return Collections.emptyMap();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < unique.size(); i++) {
            if (i > 0) marks.append(',');
            marks.append('?');
        }
        String sql = "SELECT SelectedRecord_ID,MAX(Confidence) FROM AJ_AI_IlwaMemory "
            + "WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND TargetKey=? AND "
            + "SelectedRecord_ID IN (" + marks + ") AND IsActive='Y' AND ExpiresAt>now()"
            + " AND " + visibility() + " GROUP BY SelectedRecord_ID";
        Map<Integer, Double> out = new HashMap<>();
        try (PreparedStatement access = DB.prepareStatement(sql, null)) {
            access.setQueryTimeout(3);
            // Placeholder order must follow the SQL text: client, org, target, each id, then the
            // two user slots from visibility.
            int p = 1;
            access.setInt(p++, who.client);
            access.setInt(p++, who.org);
            access.setString(p++, target);
            for (Integer id : unique) access.setInt(p++, id);
            access.setInt(p++, who.user);
            access.setInt(p, who.user);
            try (ResultSet row = access.executeQuery()) {
                while (row.next()) out.put(row.getInt(1), row.getDouble(2));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo clasificar la memoria de Ilwa", e);
        }
        return out;
    }

    /**
     * Needs two user parameters in this order: the owner of private rows, then the owner of
     * revoked rows. A shared row shows only while at least two distinct users still hold active,
     * unexpired private rows for the same client, org, target and record, so it disappears once
     * contributors drop below two, even before refresh runs again. Any inactive row of the current
     * user for that record hides both kinds.
     */
    private static String visibility() {
        return "((CreatedBy=? AND IsShared='N') OR (CreatedBy=0 AND IsShared='Y' AND "
            + "(SELECT COUNT(DISTINCT contributor.CreatedBy) FROM AJ_AI_IlwaMemory "
            + "contributor WHERE contributor.AD_Client_ID=AJ_AI_IlwaMemory.AD_Client_ID AND "
            + "contributor.AD_Org_ID=AJ_AI_IlwaMemory.AD_Org_ID AND contributor.TargetKey="
            + "AJ_AI_IlwaMemory.TargetKey AND contributor.SelectedRecord_ID=AJ_AI_IlwaMemory."
            + "SelectedRecord_ID AND contributor.CreatedBy<>0 AND contributor.IsActive='Y'"
            + " AND contributor.ExpiresAt>now())>=2))"
            + " AND NOT EXISTS (SELECT 1 FROM AJ_AI_IlwaMemory revoked WHERE "
            + "revoked.AD_Client_ID=AJ_AI_IlwaMemory.AD_Client_ID AND "
            + "revoked.AD_Org_ID=AJ_AI_IlwaMemory.AD_Org_ID AND revoked.TargetKey="
            + "AJ_AI_IlwaMemory.TargetKey AND revoked.SelectedRecord_ID="
            + "AJ_AI_IlwaMemory.SelectedRecord_ID AND revoked.CreatedBy=? AND "
            + "revoked.IsActive='N')";
    }

    /**
     * Returns true only when a new evidence row was inserted. ObservedOn is the current date.
     */
    private static boolean evidence(long memoryId, String target, int id,
                                    int sourceTable, int sourceRecord,
                                    String trxName) throws Exception {
        String sql = "INSERT INTO AJ_AI_IlwaMemoryEvidence(AJ_AI_IlwaMemory_ID,"
            + "SourceTable_ID,SourceRecord_ID,TargetKey,SelectedRecord_ID,ObservedOn)"
            + " VALUES(?,?,?,?,?,CURRENT_DATE) ON CONFLICT DO NOTHING";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setQueryTimeout(3);
            statement.setLong(1, memoryId);
            // Negative or zero source ids are stored as 0.
            statement.setInt(2, Math.max(0, sourceTable));
            statement.setInt(3, Math.max(0, sourceRecord));
            statement.setString(4, target);
            statement.setInt(5, id);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Confidence is 1 - exp(-n/3) for the new count n, capped at 0.95. n=1 gives about 0.28, n=3
     * about 0.63 and n=8 about 0.93; from n=9 (0.9502) the 0.95 cap applies.
     */
    private static void increment(long memoryId, int userId, String trxName) throws Exception {
        String sql = "UPDATE AJ_AI_IlwaMemory SET ObservationCount=ObservationCount+1,"
            + "Confidence=LEAST(0.95,1-exp(-(ObservationCount+1)::numeric/3.0)),"
            + "Updated=now(),UpdatedBy=? WHERE AJ_AI_IlwaMemory_ID=?";
        try (PreparedStatement update = DB.prepareStatement(sql, trxName)) {
            update.setInt(1, userId);
            update.setLong(2, memoryId);
            update.executeUpdate();
        }
    }

    /**
     * Rebuilds the shared row (CreatedBy 0, IsShared Y) for one record from all active, unexpired
     * private rows in the same client and exact org: counts are summed and the other values take
     * the maximum. HAVING stops the insert when fewer than two distinct users contribute, and an
     * existing shared row is then left untouched. The conflict update does not change IsActive, so
     * a shared row deactivated by forget stays inactive.
     */
    private static void refresh(Identity who, String target, int id, String trxName)
        throws Exception {
        String sql = "INSERT INTO AJ_AI_IlwaMemory(AD_Client_ID,AD_Org_ID,CreatedBy,"
            + "UpdatedBy,TargetKey,SelectedRecord_ID,ObservationCount,LastObserved,"
            + "ExpiresAt,Confidence,IsActive,IsShared) SELECT ?,?,0,0,?,?,SUM("
            + "ObservationCount),MAX(LastObserved),MAX(ExpiresAt),MAX(Confidence),'Y','Y' "
            + "FROM AJ_AI_IlwaMemory WHERE AD_Client_ID=? AND AD_Org_ID=? AND TargetKey=?"
            + " AND SelectedRecord_ID=? AND CreatedBy<>0 AND IsActive='Y' AND "
            + "ExpiresAt>now() HAVING COUNT(DISTINCT CreatedBy)>=2"
            + " ON CONFLICT (AD_Client_ID,AD_Org_ID,"
            + "CreatedBy,TargetKey,SelectedRecord_ID) DO UPDATE SET ObservationCount="
            + "EXCLUDED.ObservationCount,LastObserved=EXCLUDED.LastObserved,ExpiresAt="
            + "EXCLUDED.ExpiresAt,Confidence=EXCLUDED.Confidence";
        try (PreparedStatement merge = DB.prepareStatement(sql, trxName)) {
            int p = 1;
            // The first four values fill the inserted row; the last four filter the private rows
            // being aggregated.
            for (Object value : new Object[] {who.client, who.org, target, id,
                who.client, who.org, target, id}) merge.setObject(p++, value);
            merge.executeUpdate();
        }
    }

    /**
     * Revalidates memories against their business tables with the current role's access SQL. The
     * records are read per target, and the results keep the input order.
     */
    private static List<Pattern> current(Properties ctx, List<Pattern> memories,
                                         String trxName) {
        // Grouping by target lets one query per business table check all of that target's records.
        Map<String, List<Pattern>> grouped = new HashMap<>();
        for (Pattern memory : memories) {
            List<Pattern> group = grouped.get(memory.target);
            if (group == null) { group = new ArrayList<>(); grouped.put(memory.target, group); }
            group.add(memory);
        }
        List<Pattern> out = new ArrayList<>();
        // Keys are the Pattern objects themselves, which use identity equality, so two entries for
        // the same record each map to their own labelled copy.
        Map<Pattern, Pattern> labelled = new HashMap<>();
        for (Map.Entry<String, List<Pattern>> target : grouped.entrySet()) {
            String table = CUSTOMER.equals(target.getKey()) || VENDOR.equals(target.getKey())
                ? "C_BPartner" : PRODUCT.equals(target.getKey())
                ? "M_Product" : "M_PriceList";
            String keyColumn = table + "_ID";
            // Partner targets also require the customer or vendor flag, so a partner that lost
            // that role no longer matches.
            String classification = CUSTOMER.equals(target.getKey()) ? " AND C_BPartner.IsCustomer='Y'"
                : VENDOR.equals(target.getKey()) ? " AND C_BPartner.IsVendor='Y'" : "";
            int tableId = MTable.get(ctx, table).getAD_Table_ID();
            // Table read and column read access are checked before the query runs, including the
            // flag column the classification uses.
            AssistantSecurity.requireTableRead(ctx, tableId);
            requireColumns(ctx, tableId, keyColumn, "Name", "AD_Client_ID", "IsActive");
            if (CUSTOMER.equals(target.getKey())) requireColumns(ctx, tableId, "IsCustomer");
            if (VENDOR.equals(target.getKey())) requireColumns(ctx, tableId, "IsVendor");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < target.getValue().size(); i++) {
                if (i > 0) marks.append(',');
                marks.append('?');
            }
            // addAccessSQL appends the role's access restrictions for this table, so rows outside
            // the role's reach are not returned.
            String sql = MRole.getDefault(ctx, false).addAccessSQL("SELECT " + keyColumn
                + ",Name FROM " + table + " WHERE AD_Client_ID=? AND IsActive='Y'"
                + classification + " AND " + keyColumn + " IN (" + marks + ")", table, true, false);
            Map<Integer, String> names = new HashMap<>();
            try (PreparedStatement read = DB.prepareStatement(sql, trxName)) {
                int p = 1;
                // The client comes from the context and is bound first to match the placeholder
                // order.
                read.setInt(p++, Env.getAD_Client_ID(ctx));
                for (Pattern memory : target.getValue()) read.setInt(p++, memory.valueId);
                try (ResultSet row = read.executeQuery()) {
                    while (row.next()) names.put(row.getInt(1), row.getString(2));
                }
            } catch (Exception e) {
                throw new IllegalStateException("No se pudo revalidar la memoria de Ilwa", e);
            }
            for (Pattern memory : target.getValue()) {
                // Records the query did not return are dropped, and each surviving one must also
                // pass a per-record read check before it is labelled.
                if (!names.containsKey(memory.valueId)) continue;
                AssistantSecurity.requireRecordRead(ctx, tableId, memory.valueId);
                labelled.put(memory, new Pattern(memory, names.get(memory.valueId)));
            }
        }
        // Walking the input list again restores the caller's order, which list relies on to keep
        // its ranking.
        for (Pattern memory : memories) {
            Pattern found = labelled.get(memory);
            if (found != null) out.add(found);
        }
        return out;
    }

    /**
     * Each column must exist and be active in AD_Column and be readable by the role; a missing
     * column raises SecurityException.
     */
    private static void requireColumns(Properties ctx, int tableId, String... columns) {
        for (String column : columns) {
            int columnId = DB.getSQLValueEx(null,
                "SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND "
                    + "ColumnName=? AND IsActive='Y'", tableId, column);
            if (columnId <= 0) throw new SecurityException("La columna requerida no está disponible.");
            AssistantSecurity.requireColumnRead(ctx, tableId, columnId);
        }
    }

    /**
     * Reads the columns by position, so it must match the SELECT order in list.
     */
    private static Pattern pattern(ResultSet row) throws Exception {
        Timestamp observed = row.getTimestamp(5);
        Timestamp expires = row.getTimestamp(6);
        return new Pattern(row.getLong(1), row.getString(2), row.getInt(3), row.getInt(4),
            observed.getTime(), expires.getTime(), row.getDouble(7), "Y".equals(row.getString(8)));
    }

    /**
     * Returns null, meaning no memory access, when the context lacks a client or user, the org is
     * negative, or the role lacks access to the context org; org 0 is accepted.
     */
    private static Identity identity(Properties ctx) {
        if (ctx == null) return null;
        int client = Env.getAD_Client_ID(ctx);
        int organization = Env.getAD_Org_ID(ctx);
        int user = Env.getAD_User_ID(ctx);
        if (client <= 0 || organization < 0 || user <= 0) return null;
        MRole role = AssistantSecurity.requireRole(ctx);
        return role.isOrgAccess(organization, false) ? new Identity(client, organization, user) : null;
    }

    /**
     * Accepts only the four target constants, and the spelling must match exactly.
     */
    private static boolean target(String value) {
        return CUSTOMER.equals(value) || VENDOR.equals(value) || PRODUCT.equals(value)
            || PRICE_LIST.equals(value);
    }

    /**
     * Client, org and user are read from the context once per call and reused for every query of
     * that call.
     */
    private static final class Identity {
        final int client;
        final int org;
        final int user;
        Identity(int client, int org, int user) {
            this.client = client; this.org = org; this.user = user;
        }
    }
}
