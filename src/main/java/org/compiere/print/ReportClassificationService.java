/*
 * Lets an administrator page through a company's active native print formats that have no report
 * category, and assign each one STANDARD, ANALYTICAL or DOCUMENT. Both public entry points first
 * check for an administrator and reject template-owner companies and ids of zero or below.
 * Classification runs in one transaction: it locks the company row, checks every requested format
 * against the company's eligible set, and requires that all uncategorised formats are covered. It
 * then updates the formats one by one and re-counts the report quota, so any excess rolls the
 * whole batch back.
 */
package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MClientCustomization;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Classifies native print formats only inside an operational company. */
public final class ReportClassificationService {
    private static final String SCHEMA_PREFIX = "adempiere.";
    /**
     * Client id excluded from the listing, the eligibility query and every update through an extra
     * ad_client_id<>? condition, so passing it as companyId matches no rows.
     */
    private static final int FALLBACK_CLIENT = 1_000_062;
    /**
     * Used only by the listing; the eligibility query leaves it out so it also sees formats that
     * already have a category.
     */
    private static final String UNCLASSIFIED_FILTER = " AND p.aj_reportcategory IS NULL";

    private ReportClassificationService() { }

    public static final class Format {
        public final int id;
        public final String name;
        public final String category;
        private Format(int id, String name, String category) {
            this.id = id;
            this.name = name;
            this.category = category;
        }
    }

    /**
     * Returns up to 200 eligible uncategorised formats ordered by name and then id; the id
     * tie-break keeps consecutive pages from overlapping or skipping rows.
     */
    public static List<Format> listUnclassified(Properties ctx, int companyId, int offset) {
        requireSystemAdministrator(ctx);
        requireClient(companyId);
        // The offset counts rows, not pages; for example, offset 400 returns the third page of
        // 200.
        if (offset < 0 || offset > 1000000) {
            throw new AdempiereException("Página inválida.");
        }
        String sql = "SELECT p.ad_printformat_id,p.name,p.aj_reportcategory"
                + " FROM " + SCHEMA_PREFIX + "ad_printformat p"
                + " WHERE p.ad_client_id=? AND p.ad_client_id<>?"
                + " AND p.isactive='Y' AND COALESCE(p.isekcopy,'N')='N'"
                + " AND COALESCE(p.jasperprocess_id,0)=0"
                + UNCLASSIFIED_FILTER
                + " ORDER BY p.name,p.ad_printformat_id"
                + " LIMIT 200 OFFSET ?";
        List<Format> rows = new ArrayList<Format>();
        // A null transaction name runs the read outside any transaction, so it sees only committed
        // data.
        try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
            pstmt.setInt(1, companyId);
            pstmt.setInt(2, FALLBACK_CLIENT);
            pstmt.setInt(3, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) rows.add(new Format(rs.getInt(1), rs.getString(2), rs.getString(3)));
            }
        } catch (Exception ex) {
            throw new AdempiereException("No se pudo listar formatos sin clasificar.", ex);
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Owns a fresh transaction: it commits on success, rolls back on any runtime failure
     * (including the security and validation exceptions below), and closes the transaction in
     * every case.
     */
    public static void classify(Properties ctx, int companyId, Map<Integer, String> categories) {
        requireSystemAdministrator(ctx);
        requireClient(companyId);
        String trxName = Trx.createTrxName("ReportClassification");
        Trx trx = Trx.get(trxName, true);
        try {
            classify(ctx, companyId, categories, trxName);
            // A false commit result becomes an exception, so the catch block rolls back instead of
            // reporting success.
            if (!trx.commit()) throw new AdempiereException("No fue posible confirmar la clasificación.");
        } catch (RuntimeException ex) {
            trx.rollback();
            throw ex;
        } finally {
            trx.close();
        }
    }

    /** Package-only overload for an already-opened transaction. */
    static void classify(Properties ctx, int companyId, Map<Integer, String> categories, String trxName) {
        requireSystemAdministrator(ctx);
        requireClient(companyId);
        if (trxName == null || trxName.trim().isEmpty()) {
            throw new IllegalArgumentException("Transacción obligatoria.");
        }
        if (categories == null || categories.isEmpty()) throw new AdempiereException("Seleccione al menos un formato.");
        // Stops before any lock or update if the category column is absent, since every query
        // below reads or writes it.
        validateMetadata(trxName);
        // This row lock is held until commit or rollback, and ReportQuotaPolicy locks the same
        // row, so classification and quota changes for one company run one after another.
        int activeCompanyId = DB.getSQLValueEx(trxName,
                "SELECT ad_client_id FROM " + SCHEMA_PREFIX + "ad_client WHERE ad_client_id=? AND isactive='Y' FOR UPDATE",
                Integer.valueOf(companyId));
        // A missing or inactive company yields a value other than companyId, and the batch stops.
        if (activeCompanyId != companyId) throw new SecurityException("La compañía seleccionada no está activa.");
        Map<Integer, String> existing = eligible(trxName, companyId);
        // Every entry is validated before any update, so a bad id or category leaves nothing
        // half-written.
        for (Map.Entry<Integer, String> e : categories.entrySet()) {
            if (!existing.containsKey(e.getKey())) throw new SecurityException("El formato no pertenece a la compañía.");
            if (!allowed(e.getValue())) throw new AdempiereException("Categoría de reporte inválida.");
        }
        // Every uncategorised eligible format must be in the request. For example, with eligible
        // {10:null, 11:null, 12:DOCUMENT}, a request for only 10 fails because 11 is missing,
        // while 12 may be left out or re-categorised.
        for (Integer id : existing.keySet()) if (existing.get(id) == null && !categories.containsKey(id)) {
            throw new AdempiereException("Clasifique todos los formatos desconocidos antes de confirmar.");
        }
        for (Map.Entry<Integer, String> e : categories.entrySet()) {
            // The eligibility conditions are repeated so that a format changed since the read is
            // not updated; updatedby is taken from the context user.
            int updated = DB.executeUpdateEx("UPDATE " + SCHEMA_PREFIX
                    + "ad_printformat SET aj_reportcategory=?,updated=CURRENT_TIMESTAMP,updatedby=?"
                    + " WHERE ad_printformat_id=? AND ad_client_id=? AND isactive='Y'"
                    + " AND COALESCE(isekcopy,'N')='N' AND COALESCE(jasperprocess_id,0)=0 AND ad_client_id<>?",
                    new Object[] { e.getValue(), Integer.valueOf(Env.getAD_User_ID(ctx)), e.getKey(),
                        Integer.valueOf(companyId), Integer.valueOf(FALLBACK_CLIENT) }, trxName);
            // Exactly one row must match each id; zero means the format no longer qualifies.
            if (updated != 1) throw new AdempiereException("El formato cambió durante la clasificación.");
        }
        // The quota is checked after the updates and inside the same transaction, so the count
        // already includes formats just set to ANALYTICAL. Exceeding the limit throws, and
        // rollback undoes the batch.
        int active = ReportQuotaPolicy.countActive(trxName, companyId);
        int max = MClientCustomization.requireLimit(trxName, companyId, MClientCustomization.Limit.MAX_ACTIVE_REPORTS);
        if (active > max) throw new AdempiereException("La clasificación supera el cupo activo de reportes.");
    }

    /**
     * Maps each eligible format id to its current category, or to null when it has none, with no
     * category filter and no row limit.
     */
    private static Map<Integer, String> eligible(String trxName, int companyId) {
        Map<Integer, String> rows = new LinkedHashMap<Integer, String>();
        String sql = "SELECT p.ad_printformat_id,p.aj_reportcategory FROM " + SCHEMA_PREFIX + "ad_printformat p"
                + " WHERE p.ad_client_id=? AND p.ad_client_id<>? AND p.isactive='Y'"
                + " AND COALESCE(p.isekcopy,'N')='N' AND COALESCE(p.jasperprocess_id,0)=0";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            pstmt.setInt(1, companyId);
            pstmt.setInt(2, FALLBACK_CLIENT);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) rows.put(rs.getInt(1), rs.getString(2));
            }
        } catch (Exception ex) {
            throw new AdempiereException("No se pudieron validar formatos.", ex);
        }
        return rows;
    }

    private static void validateMetadata(String trxName) {
        int count = DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere'"
                + " AND table_name='ad_printformat' AND column_name='aj_reportcategory'");
        if (count != 1) throw new AdempiereException("Falta la metadata AJ_ReportCategory.");
    }

    /**
     * Matches exactly and is case-sensitive, so null or a value such as "standard" is rejected.
     */
    private static boolean allowed(String category) {
        return "STANDARD".equals(category)
                || "ANALYTICAL".equals(category)
                || "DOCUMENT".equals(category);
    }

    private static void requireClient(int companyId) {
        if (companyId <= 0 || PrintFormatResolver.isAllowedTemplateClient(companyId)) {
            throw new SecurityException(
                "Seleccione una compañía operativa, distinta de las propietarias de plantillas.");
        }
    }

    private static void requireSystemAdministrator(Properties ctx) {
        ClientCustomizationAdministrationService.requireAdministrator(ctx);
    }
}
