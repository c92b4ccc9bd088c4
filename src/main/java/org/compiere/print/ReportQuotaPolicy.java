/*
 * Counts a company's active reports against its configured maximum and guards quota changes.
 * requireRoom, requireReduction and lockCompany need an existing caller transaction and row-lock
 * the company's ad_client row, so concurrent checks for one company run in turn until that
 * transaction ends. The count adds active aj_ilwareport rows, customizations of non-Jasper formats
 * and, for companies that do not own templates, native formats categorised ANALYTICAL.
 */
package org.compiere.print;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClientCustomization;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Locks the company row, not individual configuration rows, to prevent races. */
public final class ReportQuotaPolicy {
    private static final String SCHEMA_PREFIX = "adempiere.";

    private ReportQuotaPolicy() { }

    /**
     * Template-owner companies skip the native count. Other companies must have no uncategorised
     * eligible native format; otherwise this throws instead of returning a count that omits those
     * formats. Example: 2 aj_ilwareport rows, 3 customizations and 1 ANALYTICAL format give 6.
     */
    public static int countActive(String trxName, int companyId) {
        if (companyId <= 0) throw new AdempiereException("Compañía inválida para cupo de reportes.");
        int ilwa = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM " + SCHEMA_PREFIX
            + "aj_ilwareport WHERE ad_client_id=? AND isactive='Y'", Integer.valueOf(companyId));
        int custom = DB.getSQLValueEx(trxName, "SELECT COUNT(DISTINCT c.ad_printformatcustomization_id)"
            + " FROM " + SCHEMA_PREFIX + "ad_printformatcustomization c"
            + " JOIN " + SCHEMA_PREFIX + "ad_printformat p ON p.ad_printformat_id=c.ad_printformat_id"
            + " WHERE c.ad_client_id=? AND c.isactive='Y' AND COALESCE(p.jasperprocess_id,0)=0",
            Integer.valueOf(companyId));
        if (PrintFormatResolver.isAllowedTemplateClient(companyId)) return ilwa + custom;
        int unknown = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM " + SCHEMA_PREFIX + "ad_printformat p"
            + " WHERE p.ad_client_id=? AND p.ad_client_id<>? AND p.isactive='Y'"
            + " AND COALESCE(p.isekcopy,'N')='N' AND COALESCE(p.jasperprocess_id,0)=0"
            + " AND p.aj_reportcategory IS NULL", Integer.valueOf(companyId), Integer.valueOf(1000062));
        if (unknown > 0) {
            throw new AdempiereException("Hay formatos nativos activos sin categoría de reporte; clasifíquelos antes de publicar.");
        }
        int native_ = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM " + SCHEMA_PREFIX + "ad_printformat p"
            + " WHERE p.ad_client_id=? AND p.ad_client_id<>? AND p.isactive='Y'"
            + " AND COALESCE(p.jasperprocess_id,0)=0 AND p.aj_reportcategory='ANALYTICAL'",
            Integer.valueOf(companyId), Integer.valueOf(1000062));
        return ilwa + custom + native_;
    }

    public static void requireRoom(String trxName, int companyId) {
        requireTransaction(trxName);
        lockClient(trxName, companyId);
        // Reaching the limit already counts as full, since one more report would exceed it; with
        // max 5 and 5 active, the call fails.
        int max = MClientCustomization.requireLimit(trxName, companyId, MClientCustomization.Limit.MAX_ACTIVE_REPORTS);
        if (countActive(trxName, companyId) >= max) {
            throw new AdempiereException("Se alcanzó el máximo de reportes analíticos permitido para la compañía.");
        }
    }

    public static void requireReduction(String trxName, int companyId, int requestedMax) {
        requireTransaction(trxName);
        if (requestedMax < 0) throw new AdempiereException("El cupo de reportes no puede ser negativo.");
        lockClient(trxName, companyId);
        // Reducing to exactly the active count is allowed; with 4 active, a new maximum of 4
        // passes and 3 fails.
        if (countActive(trxName, companyId) > requestedMax) {
            throw new AdempiereException("Desactive reportes antes de reducir el cupo analítico.");
        }
    }

    public static void lockCompany(String trxName, int companyId) {
        requireTransaction(trxName);
        if (companyId <= 0) throw new AdempiereException("Compañía inválida para cupo de reportes.");
        lockClient(trxName, companyId);
    }

    private static void lockClient(String trxName, int companyId) {
        int found = DB.getSQLValueEx(trxName,
            "SELECT ad_client_id FROM " + SCHEMA_PREFIX + "ad_client WHERE ad_client_id=? FOR UPDATE",
            Integer.valueOf(companyId));
        // Any result other than companyId, as when the row does not exist, aborts.
        if (found != companyId) throw new AdempiereException("La compañía seleccionada ya no está disponible.");
    }

    private static void requireTransaction(String trxName) {
        // The name must refer to a transaction that is already registered; passing false means
        // Trx.get does not create one.
        if (trxName == null || trxName.trim().isEmpty() || Trx.get(trxName, false) == null) {
            throw new AdempiereException("El cupo de reportes requiere una transacción del llamador.");
        }
    }
}
