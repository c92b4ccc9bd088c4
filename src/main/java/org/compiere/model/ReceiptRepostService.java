/*
 * Re-posts a completed purchase receipt inside its own locked transaction, optionally rebuilding
 * product costs and forcing a single exchange rate that is recorded in the description. A public
 * entry point validates the receipt and the user's role. It then locks the receipt row, checks the
 * period, currency and cost scope, and sets a savepoint. Next it writes the forced rate, rebuilds
 * costs, and posts the document while a rate scope stays open. A cost-posting error rolls back to
 * the savepoint, keeps only the error status, commits, and then rethrows.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.Doc;
import org.compiere.process.ExecutionResources;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.process.GenerateCostDetail;

/** Servicio serializado para corregir tipos de cambio de recepciones. */
public final class ReceiptRepostService
{
    private ReceiptRepostService()
    {
    }

    /** Tasa sugerida para la moneda extranjera vigente hoy. */
    public static BigDecimal getDefaultRate(Properties ctx, int M_InOut_ID)
    {
        // Loaded without a transaction; the rate comes from the first line with a product,
        // converted to the client currency at today's midnight, and is null when costs may not
        // change or no line has a product.
        MInOut receipt = new MInOut(ctx, M_InOut_ID, null);
        validate(ctx, receipt);
        if (!allowsCostChanges(receipt))
            return null;
        for (MInOutLine line : receipt.getLines(false))
        {
            if (line.getM_Product_ID() > 0)
            {
                return rateForDay(line.getC_Currency_ID(),
                    MClient.get(ctx).getC_Currency_ID(),
                    Timestamp.valueOf(LocalDate.now().atStartOfDay()),
                    line.getC_ConversionType_ID(),
                    receipt.getAD_Client_ID(), receipt.getAD_Org_ID());
            }
        }
        return null;
    }

    /** La moneda base se cotiza exactamente a uno. */
    static BigDecimal rateForDay(int sourceCurrency, int baseCurrency,
        Timestamp accountDate, int rateType, int clientId, int orgId)
    {
        // Same-currency pairs skip the rate lookup entirely, so a base-currency receipt always
        // suggests exactly 1.
        if (sourceCurrency == baseCurrency)
            return Env.ONE;
        return MConversionRate.getRate(sourceCurrency, baseCurrency,
            accountDate, rateType, clientId, orgId);
    }

    /** Recontabiliza la recepción; opcionalmente regenera costos y fuerza un tipo de cambio. */
    public static void repost(Properties ctx, int M_InOut_ID, boolean recreateCost, BigDecimal forcedRate)
    {
        // Checked once before opening a transaction so bad requests fail cheaply, and again after
        // the lock against the locked row.
        validate(ctx, new MInOut(ctx, M_InOut_ID, null));
        // A null rate means no forced rate; zero or negative rates are rejected.
        if (forcedRate != null && forcedRate.signum() <= 0)
            throw new AdempiereException("Ingresa un tipo de cambio mayor que cero.");
        String trxName = Trx.createTrxName("ReceiptRepost");
        Trx trx = Trx.get(trxName, true);
        // Holds a cost-posting error so it can be thrown only after the commit has saved the cost
        // error status.
        AdempiereException postFailureAfterCommit = null;
        try
        {
            // NOWAIT makes a concurrent repost of the same receipt fail at once instead of
            // waiting, which serializes reposts; a missing row or another client yields a value
            // other than the id.
            int locked = DB.getSQLValueEx(trxName,
                "SELECT M_InOut_ID FROM adempiere.M_InOut "
                    + "WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
                M_InOut_ID, Env.getAD_Client_ID(ctx));
            if (locked != M_InOut_ID)
                throw new AdempiereException("La recepción ya no está disponible.");

            // Reloaded inside the transaction so every later check and write sees the locked
            // state.
            MInOut receipt = new MInOut(ctx, M_InOut_ID, trxName);
            MRole role = validate(ctx, receipt);
            // Voided and reversed receipts pass validate but may only be re-posted as they are.
            if ((recreateCost || forcedRate != null) && !allowsCostChanges(receipt))
                throw new AdempiereException(
                    "Una recepción anulada o reversada solo permite recontabilizar, sin regenerar costos ni forzar tipo de cambio.");
            MDocType docType = new MDocType(ctx, receipt.getC_DocType_ID(), trxName);
            if (!MPeriod.isOpen(ctx, receipt.getDateAcct(), docType.getDocBaseType(),
                receipt.getAD_Org_ID(), trxName))
                throw new AdempiereException("El período contable de la recepción está cerrado.");

            // The TreeSet drops duplicate products and fixes their order, which the cost query and
            // the rebuild both receive.
            Set<Integer> productIds = new TreeSet<>();
            MInOutLine[] lines = receipt.getLines(false);
            for (MInOutLine line : lines)
            {
                if (line.getAD_Client_ID() != receipt.getAD_Client_ID())
                    throw new AdempiereException("La recepción tiene una línea de otra compañía.");
                if (line.getM_Product_ID() > 0)
                    productIds.add(line.getM_Product_ID());
            }
            // Cost permissions and organisations are checked only when costs will actually be
            // touched.
            if (recreateCost || forcedRate != null)
                validateCostScope(role, receipt, productIds);

            // Punto de retorno si el asiento falla por un error de costo.
            Savepoint afterCostRepair = trx.setSavepoint(null);
            if (forcedRate != null)
            {
                // All product lines must share one currency; for example, a USD line followed by
                // an EUR line is rejected. A base-currency line accepts only a rate equal to 1 by
                // compareTo, so 1.00 also passes.
                int baseCurrency = MClient.get(ctx).getC_Currency_ID();
                int foreignCurrency = 0;
                for (MInOutLine line : lines)
                {
                    if (line.getM_Product_ID() <= 0)
                        continue;
                    int currency = line.getC_Currency_ID();
                    if (foreignCurrency != 0 && foreignCurrency != currency)
                        throw new AdempiereException(
                            "La recepción mezcla monedas; no se puede aplicar una sola tasa.");
                    foreignCurrency = currency;
                    if (currency == baseCurrency && forcedRate.compareTo(Env.ONE) != 0)
                        throw new AdempiereException(
                            "La orden está en moneda base; su tipo de cambio debe ser 1.");
                }
                MColumn descriptionColumn = MTable.get(ctx, MInOut.Table_ID)
                    .getColumn(MInOut.COLUMNNAME_Description);
                if (descriptionColumn == null || !role.isColumnAccess(MInOut.Table_ID,
                    descriptionColumn.getAD_Column_ID(), false))
                    throw new AdempiereException(
                        "El rol no permite modificar la descripción de esta recepción.");
                // A field length of zero skips the length check.
                String currentDescription = ForcedExchangeRate.replace(
                    receipt.getDescription(), forcedRate);
                if (descriptionColumn.getFieldLength() > 0
                    && currentDescription.length() > descriptionColumn.getFieldLength())
                    throw new AdempiereException(
                        "La descripción no tiene espacio para registrar el tipo de cambio forzado.");
                receipt.setDescription(currentDescription);
                // Saved in the repost transaction, so any later rollback also undoes it.
                receipt.saveEx();
            }
            // A null resource is allowed in try-with-resources and is simply not closed; the scope
            // stays open through the cost rebuild and the posting, and it closes before commit.
            try (ForcedExchangeRate.Scope ignoredRate =
                forcedRate == null ? null
                    : ForcedExchangeRate.openScope(M_InOut_ID,
                        receipt.getAD_Client_ID(), forcedRate))
            {
                if ((recreateCost || forcedRate != null) && !productIds.isEmpty())
                {
                    // Costs are rebuilt from the start of the receipt's accounting day, so an
                    // accounting time of 15:30 becomes midnight of that same day.
                    GenerateCostDetail.rebuildExternal(ctx, receipt.getAD_Client_ID(), trxName,
                        productIds, Timestamp.valueOf(receipt.getDateAcct()
                            .toLocalDateTime().toLocalDate().atStartOfDay()));
                }

                MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(ctx,
                    receipt.getAD_Client_ID(), trxName);
                Doc document = Doc.get(schemas, MInOut.Table_ID, M_InOut_ID, trxName);
                if (document == null)
                    throw new AdempiereException("No se encontró el contabilizador de la recepción.");

                String postError = document.post(false, true);
                // A null or blank result means the posting succeeded.
                if (postError != null && !postError.trim().isEmpty())
                {
                    // A non-cost error propagates to the catch block, which rolls back everything.
                    if (!hasCostError(document, postError))
                        throw new AdempiereException(postError);
                    // Se descartan las correcciones y solo se conserva el estado de error de costo.
                    trx.rollback(afterCostRepair);
                    // Written after the savepoint rollback, so this status survives while the
                    // forced rate and the rebuilt costs are discarded.
                    Doc.savePostedStatus(document, Doc.STATUS_Error, trxName);
                    postFailureAfterCommit = new AdempiereException(postError);
                }
            }
            // Respeta una cancelación solicitada antes de confirmar.
            ExecutionResources resources = ExecutionResources.current();
            if (resources != null)
                resources.check();
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException("Recontabilización cancelada.");
            if (!trx.commit(true))
                throw new SQLException("La transacción no confirmó.");
        }
        catch (Exception failure)
        {
            // A failed rollback is attached as a suppressed exception rather than hiding the
            // original failure; AdempiereException passes through unchanged and other exceptions
            // are wrapped.
            if (!trx.rollback())
                failure.addSuppressed(new IllegalStateException("No se confirmó la reversión."));
            if (failure instanceof AdempiereException)
                throw (AdempiereException)failure;
            throw new AdempiereException(
                "No fue posible recontabilizar la recepción. "
                    + failure.getLocalizedMessage(), failure);
        }
        finally
        {
            // Closes the transaction on every path, including after a commit.
            trx.close();
        }
        // Thrown only after a successful commit and close, so the caller learns of the posting
        // failure while the cost error status stays stored.
        if (postFailureAfterCommit != null)
            throw postFailureAfterCommit;
    }

    /**
     * Shared by every entry point; it checks, in order, client match, role rights, that the
     * document is a purchase receipt, and its processing state, and it returns the role for later
     * column and organisation checks.
     */
    private static MRole validate(Properties ctx, MInOut receipt)
    {
        if (receipt.get_ID() <= 0
            || receipt.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
        {
            throw new AdempiereException("Recepción inexistente o fuera de la compañía activa.");
        }
        MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
        // Runs in the receipt's transaction, which is none for the public checks and the repost
        // transaction inside repost; the count must be exactly 1 for an active user, an active
        // assignment and an active role of the receipt's client.
        int validRole = DB.getSQLValueEx(receipt.get_TrxName(),
            "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
                + "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
                + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? "
                + "AND ur.IsActive='Y' AND u.IsActive='Y' AND r.IsActive='Y' "
                + "AND r.AD_Client_ID=?",
            Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx), receipt.getAD_Client_ID());
        int windowID = MTable.get(ctx, MInOut.Table_ID).getPO_Window_ID();
        if (validRole != 1 || role == null || !role.isShowAcct()
            || !Boolean.TRUE.equals(role.getWindowAccess(windowID))
            || !role.isClientAccess(receipt.getAD_Client_ID(), true)
            || !role.isTableAccess(MInOut.Table_ID, false)
            || !role.isOrgAccess(receipt.getAD_Org_ID(), true)
            || !role.isRecordAccess(MInOut.Table_ID, receipt.get_ID(), false))
        {
            throw new AdempiereException(
                "El rol no tiene permiso para recontabilizar esta recepción.");
        }
        // Sales documents and movement types other than vendor receipts are rejected.
        if (receipt.isSOTrx() || !MInOut.MOVEMENTTYPE_VendorReceipts.equals(receipt.getMovementType()))
        {
            throw new AdempiereException("El documento no es una recepción de compra.");
        }
        // Requires processed, not processing, and one of four final statuses; drafts and
        // in-progress documents fail here.
        if (!(receipt.isProcessed() && !receipt.isProcessing()
            && (MInOut.DOCSTATUS_Completed.equals(receipt.getDocStatus())
                || MInOut.DOCSTATUS_Closed.equals(receipt.getDocStatus())
                || MInOut.DOCSTATUS_Voided.equals(receipt.getDocStatus())
                || MInOut.DOCSTATUS_Reversed.equals(receipt.getDocStatus()))))
        {
            throw new AdempiereException(
                "La recepción debe estar completada, cerrada, anulada o reversada y sin otro proceso en curso.");
        }
        return role;
    }

    /** Reconoce si esta recepción conserva autorización para tocar costos. */
    public static boolean allowsCostChanges(Properties ctx, int M_InOut_ID)
    {
        // Validates first, so an unauthorized caller gets an exception rather than a plain false.
        MInOut receipt = new MInOut(ctx, M_InOut_ID, null);
        validate(ctx, receipt);
        return allowsCostChanges(receipt);
    }

    private static boolean allowsCostChanges(MInOut receipt)
    {
        // Only completed or closed receipts may have their costs changed; voided and reversed
        // receipts return false.
        return MInOut.DOCSTATUS_Completed.equals(receipt.getDocStatus())
            || MInOut.DOCSTATUS_Closed.equals(receipt.getDocStatus());
    }

    /**
     * Blocks a cost rebuild that would reach organisations outside the role, since the rebuild
     * covers every movement of these products from the receipt date on.
     */
    private static void validateCostScope(MRole role, MInOut receipt,
        Set<Integer> productIds) throws SQLException
    {
        if (productIds.isEmpty())
            return;
        // Both the cost table and the cost detail table must be writable by the role.
        if (!role.isTableAccess(MCost.Table_ID, false)
            || !role.isTableAccess(MCostDetail.Table_ID, false))
        {
            throw new AdempiereException(
                "El rol no tiene permiso para regenerar costos.");
        }
        // One placeholder per product; for three products the list becomes "?,?,?", and the
        // parameters follow in order as client, date, then products, matching the index plus one
        // binding below. Dates are compared by day.
        String sql = "SELECT DISTINCT AD_Org_ID FROM adempiere.RV_Transaction "
            + "WHERE AD_Client_ID=? AND DATE_TRUNC('day',DateAcct)>="
            + "DATE_TRUNC('day',?::timestamp) AND M_Product_ID IN ("
            + String.join(",", Collections.nCopies(productIds.size(), "?")) + ")";
        List<Object> parameters = new ArrayList<>();
        parameters.add(receipt.getAD_Client_ID());
        parameters.add(receipt.getDateAcct());
        parameters.addAll(productIds);
        try (PreparedStatement statement = DB.prepareStatement(sql, receipt.get_TrxName()))
        {
            for (int index = 0; index < parameters.size(); index++)
                statement.setObject(index + 1, parameters.get(index));
            try (ResultSet result = statement.executeQuery())
            {
                while (result.next())
                {
                    // Any single inaccessible organisation aborts the whole operation, before
                    // anything has been written.
                    if (!role.isOrgAccess(result.getInt(1), true))
                    {
                        throw new AdempiereException(
                            "El recálculo afecta movimientos de una organización que el rol no puede modificar.");
                    }
                }
            }
        }
    }

    /**
     * A posting that failed on the receipt's costs: an error status whose message names the
     * costs, as the 3.9.4 posting reports missing or invalid costs.
     */
    private static boolean hasCostError(Doc document, String postError)
    {
        return Doc.STATUS_Error.equals(document.getPostStatus()) && postError != null
            && postError.toLowerCase(java.util.Locale.ROOT).contains("cost");
    }
}
