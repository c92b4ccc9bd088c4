/*
 * Keeps service requests, their business-partner tab and related history tables in step with each
 * other. When a request save newly sets DocAction to CO or CL, it copies the tab's partner and
 * address data into C_BPartner, C_Location and C_BPartner_Location, then marks the request
 * completed. Before a request is saved, it fills the response fields from a standard response and
 * takes a document number from the category's sequence. After a request is saved, it mirrors the
 * sales rep and group onto an R_RequestUpdate row and keeps R_IssueStatus and R_IssueUser history
 * rows, closing the previous one with its elapsed minutes. Before a tab row changes, it appends a
 * dated log of its commercial fields to Summary. All database work runs in the saved record's
 * transaction.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.logging.Level;

import org.adempiere.core.domains.models.X_R_IssueStatus;
import org.adempiere.core.domains.models.X_R_IssueUser;
import org.adempiere.core.domains.models.X_R_Request;
import org.adempiere.exceptions.AdempiereException;
import org.adempiere.model.GenericPO;
import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.MLocation;
import org.compiere.model.MRequest;
import org.compiere.model.MRequestUpdate;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Can be registered for one client or globally. The three request steps named in modelChange run
 * only when isValidationEnabled allows them for that name and record.
 */
public class EKModelValidRequest extends AbstractValidatingEKModel implements ModelValidator
{
    /**
     * Shared by every instance of the validator. The trace lines it writes at info level show
     * which branch ran.
     */
    private static CLogger log = CLogger.getCLogger(EKModelValidRequest.class);
    /**
     * Set only when initialize receives a client; getAD_Client_ID returns it.
     */
    private int m_AD_Client_ID = -1;

    /**
     * Registers model-change listeners for both tables and a document listener for R_Request.
     * Because docValidate returns null, the document listener adds no checks.
     */
    @Override
    public void initialize(ModelValidationEngine engine, MClient client)
    {
        if (client != null)
        {
            // With a null client the field stays -1, and that value is what getAD_Client_ID
            // reports.
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        }
        else
        {
            log.info("Initializing global validator: " + this.toString());
        }

        // Tablas actuales que manejas
        engine.addModelChange("R_Request", this);
        // This table is registered by name only, so its records arrive as plain PO objects and are
        // told apart by table name at the top of modelChange.
        engine.addModelChange("AJ_RequestBPartner", this);

        engine.addDocValidate("R_Request", this);
    }

    /**
     * Returns null when there is nothing to report, or a message that makes the framework reject
     * the save. The request steps run in this order: partner creation, then standard response and
     * numbering before the save, then the update row and the history rows after it.
     */
    @Override
    public String modelChange(PO po, int type) throws Exception
    {
        // Collects the messages of the independent request steps. An empty value at the end
        // becomes null.
        String error = "";

        /*
         * ======================================================
         * Auditoría de cambios comerciales en socio de negocio
         * ======================================================
         */
        if ("AJ_RequestBPartner".equalsIgnoreCase(po.get_TableName()))
        {
            // Only changes to an existing tab row are logged; a new row has no old values to
            // compare against.
            if (type == ModelValidator.TYPE_BEFORE_CHANGE)
            {
                registerBPartnerCommercialChanges(po);
            }
            // Tab rows never reach the request logic below.
            return null;
        }

        // Any other record type passes through untouched.
        if (!(po instanceof MRequest))
        {
            return null;
        }

        MRequest req = (MRequest) po;

        // Shows whether DocAction changed in this save, which is what the next branch keys on.
        log.info(">>> EKModelValidRequest modelChange tabla=" + po.get_TableName()
                + ", id=" + po.get_ID()
                + ", type=" + type
                + ", DocStatus=" + po.get_ValueAsString("DocStatus")
                + ", DocAction=" + po.get_ValueAsString("DocAction")
                + ", DocActionChanged=" + po.is_ValueChanged("DocAction"));

        /*
         * ======================================================
         * Solicitud de Servicio:
         * Cuando el usuario selecciona CO o CL, ejecutar creación real.
         * No se usa processIt.
         * ======================================================
         */
        if (type == ModelValidator.TYPE_BEFORE_CHANGE)
        {
            String docAction = po.get_ValueAsString("DocAction");

            // Only a save in which DocAction itself changed to CO or CL triggers partner creation.
            // Later saves that leave DocAction alone skip this, even after it has been set to CL
            // below.
            if (po.is_ValueChanged("DocAction")
                    && ("CO".equals(docAction) || "CL".equals(docAction)))
            {
                log.info(">>> Ejecutando creación/modificación de socio desde solicitud");

                String bpError = createOrUpdateBPartnerFromRequest(req);

                // A partner error ends modelChange at once, so the request save is rejected and
                // neither the status values nor the document number are applied.
                if (bpError != null)
                {
                    return bpError;
                }

                /**
                 * Marca la solicitud como completada y procesada.
                 */
                req.set_ValueOfColumn("DocStatus", "CO");
                // These values are set before the change is written, so they are stored by the
                // same save that triggered the partner creation.
                req.set_ValueOfColumn("DocAction", "CL");

                // Guarded because Processed is set by column name and may be absent from the
                // table.
                if (req.get_ColumnIndex("Processed") >= 0)
                {
                    req.set_ValueOfColumn("Processed", true);
                }
            }
        }

        /* ===============================
         * Estándar respuesta y secuencia
         * =============================== */
        if (po instanceof MRequest
                && (type == ModelValidator.TYPE_BEFORE_NEW
                || type == ModelValidator.TYPE_BEFORE_CHANGE))
        {
            // The enable check comes first, so a disabled step never reads the database.
            if (isValidationEnabled("RequestStandardResponseValidator", po)
                    && RequestStandardResponseValidator(req) != null)
            {
                error += RequestStandardResponseValidator(req);
            }

            // This is also reached on BEFORE_NEW, but RequestSequenceByCategory acts only on
            // BEFORE_CHANGE.
            if (isValidationEnabled("RequestSequenceByCategory", po)
                    && RequestSequenceByCategory(req, type) != null)
            {
                error += RequestSequenceByCategory(req, type);
            }
        }

        /* ===============================
         * Validación de solicitudes
         * =============================== */
        if (po instanceof MRequest
                && (type == ModelValidator.TYPE_AFTER_NEW
                || type == ModelValidator.TYPE_AFTER_CHANGE)
                && isValidationEnabled("RequestValidator", po)
                && RequestValidator(req) != null)
        {
            // RequestValidator always returns null, so this adds no text; its effect is the
            // R_RequestUpdate row it saves.
            error += RequestValidator(req);
        }

        /* ===============================
         * Gestión histórico de estados y usuarios
         * =============================== */
        if (po instanceof X_R_Request
                && (type == ModelValidator.TYPE_AFTER_NEW
                || type == ModelValidator.TYPE_AFTER_CHANGE))
        {
            // This runs after the row is written, so R_Request_ID is known when the history rows
            // are created.
            X_R_Request request = (X_R_Request) po;

            // A new request gets one status row and one user row, each skipped if a matching row
            // already exists.
            if (type == ModelValidator.TYPE_AFTER_NEW)
            {
                if (!existsIssueStatus(request))
                {
                    createIssueStatus(request);
                }

                if (!existsIssueUser(request))
                {
                    createIssueUser(request);
                }

                // The after-event path ends here. The only step before it that could add text,
                // RequestValidator, always yields null.
                return null;
            }

            if (type == ModelValidator.TYPE_AFTER_CHANGE)
            {
                // The newest open status row is closed before a new one is opened. A new row is
                // skipped if this request already has one for the new status, so returning to an
                // earlier status reuses the old row.
                if (request.is_ValueChanged("R_Status_ID"))
                {
                    updatePreviousStatusResponseTime(request);

                    if (!existsIssueStatus(request))
                    {
                        createIssueStatus(request);
                    }
                }

                if (request.is_ValueChanged("SalesRep_ID"))
                {
                    // This is the rep before this save. When it is 0 (no rep before), nothing is
                    // closed and no user row is created here.
                    int oldSalesRepID = request.get_ValueOldAsInt("SalesRep_ID");
                    int newSalesRepID = request.getSalesRep_ID();

                    if (oldSalesRepID > 0 && oldSalesRepID != newSalesRepID)
                    {
                        updatePreviousIssueUserResponseTime(request, oldSalesRepID);

                        // Prevents a second open row for the same rep. Example: switching A to B
                        // closes A's row and opens B's; switching back to A closes B's row and
                        // opens a new one for A, because A's old row is already closed.
                        if (!existsOpenIssueUser(request, newSalesRepID))
                        {
                            createIssueUser(request);
                        }
                    }
                }

                return null;
            }
        }

        return error.isEmpty() ? null : error;
    }

    /**
     * Registra en Summary los cambios de datos comerciales del socio. Solo agrega mensaje si hubo cambio real en alguno de los campos comerciales.
     */
    private void registerBPartnerCommercialChanges(PO requestBP)
    {
        // A tab row not yet linked to a partner is not logged, so the first creation of a partner
        // leaves Summary unchanged.
        if (getIntValue(requestBP, "C_BPartner_ID") <= 0)
            return;

        // Holds one line per changed field, in the order of the calls below.
        StringBuilder changes = new StringBuilder();

        appendChange(requestBP, changes,
                "SO_CreditLimit",
                "Límite de crédito");

        appendChange(requestBP, changes,
                "SOCreditStatus",
                "Estado del crédito");

        appendChange(requestBP, changes,
                "SO_CreditUsed",
                "Crédito usado");

        appendChange(requestBP, changes,
                "SO_CreditAvailable",
                "Crédito disponible");

        appendChange(requestBP, changes,
                "TotalOpenBalance",
                "Crédito disponible");

        appendChange(requestBP, changes,
                "C_PaymentTerm_ID",
                "Término de pago");

        appendChange(requestBP, changes,
                "M_PriceList_ID",
                "Precio lista");

        // When no listed field really changed, Summary is left as it is.
        if (changes.length() == 0)
            return;

        String previousSummary = getStringValue(requestBP, "Summary");

        // Uses the session user. When no name is found, the entry simply omits it.
        String userName = DB.getSQLValueString(
                requestBP.get_TrxName(),
                "SELECT Name FROM AD_User WHERE AD_User_ID=?",
                Env.getAD_User_ID(requestBP.getCtx()));

        StringBuilder entry = new StringBuilder();
        // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff in the server's time
        // zone.
        entry.append("Cambios comerciales - ")
                .append(new Timestamp(System.currentTimeMillis()));

        if (hasText(userName))
        {
            entry.append(" - ").append(userName.trim());
        }

        entry.append(":\n")
                .append(changes);

        String newSummary;

        // New entries go below the trimmed old text after a blank line, so the newest entry is
        // last.
        if (hasText(previousSummary))
        {
            newSummary = previousSummary.trim() + "\n\n" + entry;
        }
        else
        {
            newSummary = entry.toString();
        }

        // Set during BEFORE_CHANGE, so it is stored by the same save that carried the changes.
        requestBP.set_ValueOfColumn("Summary", newSummary);
    }

    /**
     * Appends one line in the form "- label: de old a new." A field is skipped if the table lacks
     * the column, if the column is not flagged as changed, or if the old and new values compare
     * equal.
     */
    private void appendChange(
            PO requestBP,
            StringBuilder changes,
            String columnName,
            String label)
    {
        if (requestBP.get_ColumnIndex(columnName) < 0)
            return;

        if (!requestBP.is_ValueChanged(columnName))
            return;

        Object oldValue = requestBP.get_ValueOld(columnName);
        Object newValue = requestBP.get_Value(columnName);

        if (sameValue(oldValue, newValue))
            return;

        changes.append("- ")
                .append(label)
                .append(": de ")
                .append(getDisplayValue(requestBP, columnName, oldValue))
                .append(" a ")
                .append(getDisplayValue(requestBP, columnName, newValue))
                .append(".\n");
    }

    /**
     * Blank or null values read "vacío". Payment term and price list IDs become their record
     * names, the credit status code becomes its list name, and decimals lose trailing zeros, so
     * 1500.00 shows as "1500". When a name lookup finds nothing, the raw value is shown instead.
     */
    private String getDisplayValue(
            PO requestBP,
            String columnName,
            Object value)
    {
        if (value == null || value.toString().trim().isEmpty())
            return "vacío";

        // Computed for every value but used only by the two ID branches. Text that is not a number
        // gives 0, for which getRecordName returns null and the raw value is shown.
        int id = toInt(value);

        if ("C_PaymentTerm_ID".equals(columnName))
        {
            String name = getRecordName(
                    requestBP,
                    "C_PaymentTerm",
                    "C_PaymentTerm_ID",
                    id);

            return hasText(name) ? name : value.toString();
        }

        if ("M_PriceList_ID".equals(columnName))
        {
            String name = getRecordName(
                    requestBP,
                    "M_PriceList",
                    "M_PriceList_ID",
                    id);

            return hasText(name) ? name : value.toString();
        }

        if ("SOCreditStatus".equals(columnName))
        {
            // Finds the reference list attached to this table's SOCreditStatus column and the
            // entry whose Value matches the code. COALESCE prefers the translation in the session
            // language and falls back to the base list name.
            String listName = DB.getSQLValueString(
                    requestBP.get_TrxName(),
                    "SELECT COALESCE(rlt.Name, rl.Name) " +
                            "FROM AD_Column c " +
                            "JOIN AD_Ref_List rl ON rl.AD_Reference_ID=c.AD_Reference_Value_ID " +
                            "AND rl.Value=? " +
                            "LEFT JOIN AD_Ref_List_Trl rlt ON rlt.AD_Ref_List_ID=rl.AD_Ref_List_ID " +
                            "AND rlt.AD_Language=? " +
                            "WHERE c.AD_Table_ID=? AND c.ColumnName=?",
                    value.toString(),
                    Env.getAD_Language(requestBP.getCtx()),
                    requestBP.get_Table_ID(),
                    columnName);

            return hasText(listName) ? listName : value.toString();
        }

        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }

        return value.toString();
    }

    /**
     * Returns null for ids of 0 or below. The table and column names are put into the SQL text,
     * while the id is bound as a parameter.
     */
    private String getRecordName(
            PO po,
            String tableName,
            String idColumn,
            int id)
    {
        if (id <= 0)
            return null;

        return DB.getSQLValueString(
                po.get_TrxName(),
                "SELECT Name FROM " + tableName + " WHERE " + idColumn + "=?",
                id);
    }

    /**
     * Null is equal only to null. Two BigDecimals compare by value, so 2.0 and 2.00 count as the
     * same. Any other pair uses equals, so an Integer 5 and a BigDecimal 5 differ.
     */
    private boolean sameValue(
            Object oldValue,
            Object newValue)
    {
        if (oldValue == null)
            return newValue == null;

        if (newValue == null)
            return false;

        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal)
        {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }

        return oldValue.equals(newValue);
    }

    /**
     * Numbers are truncated by intValue, so 12.9 becomes 12. Text that cannot be parsed becomes 0.
     */
    private int toInt(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).intValue();
        }

        try
        {
            return Integer.parseInt(value.toString());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Copies the three columns from the selected standard response onto the request, overwriting
     * what was there. Nothing changes when none is selected or the row is missing. A database
     * error comes back as a message, which rejects the save.
     */
    private String RequestStandardResponseValidator(MRequest req)
    {
        int standardResponseID = req.get_ValueAsInt("R_StandardResponse_ID");

        if (standardResponseID <= 0)
            return null;

        String sql =
                "SELECT ResponseText, AJ_AssociatedArticle, AJ_CustomerSatisfaction " +
                        "FROM R_StandardResponse WHERE R_StandardResponse_ID=?";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = DB.prepareStatement(sql, req.get_TrxName());
            pstmt.setInt(1, standardResponseID);
            rs = pstmt.executeQuery();

            if (rs.next())
            {
                req.set_ValueOfColumn("ResponseText", rs.getString("ResponseText"));
                req.set_ValueOfColumn("AJ_AssociatedArticle", rs.getString("AJ_AssociatedArticle"));
                req.set_ValueOfColumn("AJ_CustomerSatisfaction", rs.getString("AJ_CustomerSatisfaction"));
            }
        }
        catch (Exception e)
        {
            return "Error al cargar respuesta estándar: " + e.getMessage();
        }
        finally
        {
            // Runs on success and on failure alike, so the statement and result set are always
            // released.
            DB.close(rs, pstmt);
        }

        return null;
    }

    /**
     * Keeps the first R_RequestUpdate row that Query returns for the request, or a new one, in
     * step with the request's sales rep and group. No ordering is set, so when there are several
     * rows, which one is used depends on the database. A failed saveEx throws out of modelChange.
     */
    private String RequestValidator(MRequest req)
    {
        int salesRepId = req.getSalesRep_ID();
        int groupId = req.getR_Group_ID();
        int requestId = req.getR_Request_ID();

        String where = "R_Request_ID=?";

        MRequestUpdate update = new Query(
                req.getCtx(),
                "R_RequestUpdate",
                where,
                req.get_TrxName())
                .setParameters(requestId)
                .first();

        if (update == null)
        {
            update = new MRequestUpdate(req.getCtx(), 0, req.get_TrxName());
            update.setR_Request_ID(requestId);
        }

        update.set_ValueOfColumn("SalesRep_ID", salesRepId);
        update.set_ValueOfColumn("R_Group_ID", groupId);
        update.saveEx();

        return null;
    }

    /**
     * Acts only on BEFORE_CHANGE, when a category is set and either the category or DocumentNo
     * changed in this save. A DocumentNo typed by the user is therefore replaced by the next
     * sequence number, and each such save uses up a number.
     */
    private String RequestSequenceByCategory(MRequest req, int type)
    {
        if (type != ModelValidator.TYPE_BEFORE_CHANGE)
            return null;

        if (req.getR_Category_ID() <= 0)
            return null;

        if (!req.is_ValueChanged("R_Category_ID") && !req.is_ValueChanged("DocumentNo"))
            return null;

        // When the category row is missing or has no sequence, the result is 0 or below and the
        // current DocumentNo is kept.
        int sequenceId = DB.getSQLValue(
                req.get_TrxName(),
                "SELECT AD_Sequence_ID FROM R_Category WHERE R_Category_ID=?",
                req.getR_Category_ID());

        if (sequenceId <= 0)
            return null;

        String documentNo = getDocumentNoFromSequence(sequenceId, req.get_TrxName());

        // A null or blank result leaves DocumentNo as it was.
        if (documentNo != null && documentNo.trim().length() > 0)
        {
            req.setDocumentNo(documentNo);
            log.info("DocumentNo aplicado por categoría: " + documentNo);
        }

        return null;
    }

    /**
     * Locks the sequence row with FOR UPDATE in the caller's transaction, so concurrent saves in
     * other transactions wait until commit. It formats CurrentNext and then advances it by
     * IncrementNo. Example: prefix "SR-", CurrentNext 42, pattern "0000", no suffix and increment
     * 1 give "SR-0042", and CurrentNext becomes 43.
     */
    private String getDocumentNoFromSequence(int sequenceId, String trxName)
    {
        String sql =
                "SELECT COALESCE(Prefix,''), CurrentNext, IncrementNo, COALESCE(Suffix,''), COALESCE(DecimalPattern,'') " +
                        "FROM AD_Sequence " +
                        "WHERE AD_Sequence_ID=? AND IsActive='Y' AND IsAutoSequence='Y' AND IsTableID='N' " +
                        "FOR UPDATE";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = DB.prepareStatement(sql, trxName);
            pstmt.setInt(1, sequenceId);
            rs = pstmt.executeQuery();

            // No row comes back when the sequence is inactive, not automatic, or a table-ID
            // sequence.
            if (!rs.next())
            {
                return null;
            }

            String prefix = rs.getString(1);
            int currentNext = rs.getInt(2);
            int incrementNo = rs.getInt(3);
            String suffix = rs.getString(4);
            String decimalPattern = rs.getString(5);

            String number;

            if (decimalPattern != null && decimalPattern.trim().length() > 0)
            {
                // Applies the sequence's own DecimalFormat pattern; without one, the plain integer
                // is used.
                number = new DecimalFormat(decimalPattern).format(currentNext);
            }
            else
            {
                number = String.valueOf(currentNext);
            }

            String documentNo = prefix + number + suffix;

            // Runs in the same transaction, so the increment is rolled back together with the
            // request save if that save fails.
            DB.executeUpdateEx(
                    "UPDATE AD_Sequence SET CurrentNext = CurrentNext + ? WHERE AD_Sequence_ID=?",
                    new Object[] { incrementNo, sequenceId },
                    trxName);

            return documentNo;
        }
        catch (Exception e)
        {
            // Errors are only logged. The null result keeps the old DocumentNo and lets the save
            // continue.
            log.log(Level.SEVERE, "Error generando DocumentNo desde AD_Sequence_ID=" + sequenceId, e);
            return null;
        }
        finally
        {
            DB.close(rs, pstmt);
        }
    }

    /**
     * Records the request's current status, rep, type and group; the group is set only when it is
     * above 0. AJ_ResponseTime stays null, which is what marks the row as open for
     * updatePreviousStatusResponseTime.
     */
    private void createIssueStatus(X_R_Request request)
    {
        X_R_IssueStatus issueStatus = new X_R_IssueStatus(request.getCtx(), 0, request.get_TrxName());

        issueStatus.setAD_Org_ID(request.getAD_Org_ID());
        issueStatus.set_ValueOfColumn("R_Request_ID", request.getR_Request_ID());
        issueStatus.set_ValueOfColumn("R_Status_ID", request.getR_Status_ID());
        issueStatus.set_ValueOfColumn("SalesRep_ID", request.getSalesRep_ID());
        issueStatus.set_ValueOfColumn("R_RequestType_ID", request.getR_RequestType_ID());

        if (request.getR_Group_ID() > 0)
        {
            issueStatus.set_ValueOfColumn("R_Group_ID", request.getR_Group_ID());
        }

        issueStatus.setName(request.getDocumentNo());
        issueStatus.saveEx();
    }

    /**
     * Counts every row for this request and status, open or closed.
     */
    private boolean existsIssueStatus(X_R_Request request)
    {
        String sql =
                "SELECT COUNT(*) FROM R_IssueStatus WHERE R_Request_ID=? AND R_Status_ID=?";

        int count = DB.getSQLValueEx(request.get_TrxName(), sql,
                request.getR_Request_ID(),
                request.getR_Status_ID());

        return count > 0;
    }

    /**
     * Closes the newest open status row of the request. AJ_ResponseTime is the whole minutes since it
     * was created, rounded half up: 90 s gives 2, and 89 s gives 1. AJ_RemainingTime is that
     * elapsed value minus the R_Status target, so 50 minutes against a 30-minute target stores 20.
     * A status with no target counts as 0.
     */
    private void updatePreviousStatusResponseTime(X_R_Request request)
    {
        String sql =
                "SELECT R_IssueStatus_ID FROM R_IssueStatus " +
                        "WHERE R_Request_ID=? AND AJ_ResponseTime IS NULL ORDER BY Created DESC ";

        // getSQLValueEx reads the first row, so ORDER BY Created DESC picks the most recent open
        // status row.
        int issueStatusID = DB.getSQLValueEx(
                request.get_TrxName(),
                sql,
                request.getR_Request_ID());

        if (issueStatusID <= 0)
            return;

        // Loaded in the request's transaction so the update is committed or rolled back together
        // with the request.
        X_R_IssueStatus previous =
                new X_R_IssueStatus(request.getCtx(), issueStatusID, request.get_TrxName());

        Timestamp created = previous.getCreated();
        Timestamp now = new Timestamp(System.currentTimeMillis());

        // Uses the application server's clock against the row's Created time.
        long diffMillis = now.getTime() - created.getTime();
        BigDecimal minutes = BigDecimal.valueOf(diffMillis)
                .divide(BigDecimal.valueOf(60 * 1000), 0, RoundingMode.HALF_UP);

        previous.set_ValueOfColumn("AJ_ResponseTime", minutes);

        // COALESCE turns a status without a target into 0. A missing R_Status row gives null,
        // which is handled below.
        BigDecimal configuredTime = DB.getSQLValueBD(
                request.get_TrxName(),
                "SELECT COALESCE(AJ_ResponseTime,0) FROM R_Status WHERE R_Status_ID=?",
                previous.get_ValueAsInt("R_Status_ID"));

        if (configuredTime == null)
            configuredTime = Env.ZERO;

        // Negative when the status was left before its target: 20 minutes against a 30-minute
        // target gives -10.
        BigDecimal remainingTime = minutes.subtract(configuredTime);

        previous.set_ValueOfColumn("AJ_RemainingTime", remainingTime);
        previous.saveEx();

        log.info("AJ_ResponseTime=" + minutes + " / Tiempo restante=" + remainingTime);
    }

    /**
     * The row is opened with a null AJ_ResponseTime. The request's DocumentNo is stored in the
     * username column.
     */
    private void createIssueUser(X_R_Request request)
    {
        X_R_IssueUser issueUser = new X_R_IssueUser(request.getCtx(), 0, request.get_TrxName());

        issueUser.setAD_Org_ID(request.getAD_Org_ID());
        issueUser.set_ValueOfColumn("R_Request_ID", request.getR_Request_ID());
        issueUser.set_ValueOfColumn("SalesRep_ID", request.getSalesRep_ID());
        issueUser.set_ValueOfColumn("R_Status_ID", request.getR_Status_ID());
        issueUser.set_ValueOfColumn("R_RequestType_ID", request.getR_RequestType_ID());
        issueUser.set_ValueOfColumn("R_Group_ID", request.getR_Group_ID());
        issueUser.set_ValueOfColumn("username", request.getDocumentNo());

        issueUser.saveEx();
    }

    /**
     * Counts rows for the request's current rep whether open or closed. It is used only when the
     * request is new.
     */
    private boolean existsIssueUser(X_R_Request request)
    {
        String sql =
                "SELECT COUNT(*) FROM R_IssueUser WHERE R_Request_ID=? AND SalesRep_ID=?";

        int count = DB.getSQLValueEx(request.get_TrxName(), sql,
                request.getR_Request_ID(),
                request.getSalesRep_ID());

        return count > 0;
    }

    /**
     * Works like the status version but is limited to rows of the rep being replaced, and it
     * stores only the elapsed minutes, rounded half up, with no remaining time.
     */
    private void updatePreviousIssueUserResponseTime(X_R_Request request, int oldSalesRepID)
    {
        String sql =
                "SELECT R_IssueUser_ID FROM R_IssueUser " +
                        "WHERE R_Request_ID=? AND SalesRep_ID=? AND AJ_ResponseTime IS NULL " +
                        "ORDER BY Created DESC ";

        int issueUserID = DB.getSQLValueEx(
                request.get_TrxName(),
                sql,
                request.getR_Request_ID(),
                oldSalesRepID);

        if (issueUserID <= 0)
            return;

        X_R_IssueUser previous =
                new X_R_IssueUser(request.getCtx(), issueUserID, request.get_TrxName());

        Timestamp created = previous.getCreated();
        Timestamp now = new Timestamp(System.currentTimeMillis());

        long diffMillis = now.getTime() - created.getTime();
        BigDecimal minutes = BigDecimal.valueOf(diffMillis)
                .divide(BigDecimal.valueOf(60 * 1000), 0, RoundingMode.HALF_UP);

        previous.set_ValueOfColumn("AJ_ResponseTime", minutes);
        previous.saveEx();
    }

    /**
     * Only rows still open (AJ_ResponseTime null) count, unlike existsIssueUser.
     */
    private boolean existsOpenIssueUser(X_R_Request request, int salesRepID)
    {
        String sql =
                "SELECT COUNT(*) FROM R_IssueUser " +
                        "WHERE R_Request_ID=? AND SalesRep_ID=? AND AJ_ResponseTime IS NULL";

        int count = DB.getSQLValueEx(request.get_TrxName(), sql,
                request.getR_Request_ID(),
                salesRepID);

        return count > 0;
    }

    /**
     * Returns null for every timing, so no document-processing checks are made.
     */
    @Override
    public String docValidate(PO po, int timing)
    {
        return null;
    }

    /**
     * Crea o modifica socio de negocio desde la información de la pestaña Socio de Negocio de la solicitud.
     */
    private String createOrUpdateBPartnerFromRequest(MRequest request)
    {
        log.info(">>> createOrUpdateBPartnerFromRequest ejecutad ");
        try
        {
            // Only request document types of base type POR whose type or base-type name or
            // description contains "cliente" create partners. For any other type this returns
            // null, and the request is still marked CO.
            if (!isCustomerRequestDocType(request))
            {
                return null;
            }

            // Takes the newest active tab row; ties on Created are broken by the highest ID.
            int requestBPartnerId = DB.getSQLValueEx(request.get_TrxName(),
                    "SELECT AJ_RequestBPartner_ID " +
                            "FROM AJ_RequestBPartner " +
                            "WHERE R_Request_ID=? AND IsActive='Y' " +
                            "ORDER BY Created DESC, AJ_RequestBPartner_ID DESC",
                    request.getR_Request_ID());

            if (requestBPartnerId <= 0)
            {
                // The returned message rejects the save, so a customer request cannot complete
                // without tab data.
                return "No se encontró información en la pestaña Socio de Negocio de la solicitud.";
            }

            GenericPO requestBP = new GenericPO(
                    "AJ_RequestBPartner",
                    request.getCtx(),
                    requestBPartnerId,
                    request.get_TrxName());

            int cBPartnerId = getIntValue(requestBP, "C_BPartner_ID");

            MBPartner bp;
            if (cBPartnerId > 0)
            {
                bp = new MBPartner(request.getCtx(), cBPartnerId, request.get_TrxName());
                // The tab points to a partner ID that does not load.
                if (bp.get_ID() <= 0)
                {
                    return "No se encontró el socio de negocio indicado en la solicitud.";
                }
            }
            else
            {
                // A new partner is created as a customer only, in the request's organization.
                bp = new MBPartner(request.getCtx(), 0, request.get_TrxName());
                bp.setAD_Org_ID(request.getAD_Org_ID());
                bp.setIsCustomer(true);
                bp.setIsVendor(false);
            }

            String name = getStringValue(requestBP, "Name");
            String value = getStringValue(requestBP, "Value");
            String taxId = getStringValue(requestBP, "TaxID");
            String name2 = getStringValue(requestBP, "Name2");
            String description = getStringValue(requestBP, "Description");
            String soCreditStatus = getStringValue(requestBP, "SOCreditStatus");

            BigDecimal soCreditLimit = getBDValue(requestBP, "SO_CreditLimit");
            BigDecimal soCreditUsed = getBDValue(requestBP, "SO_CreditUsed");
            BigDecimal totalOpenBalance = getBDValue(requestBP, "TotalOpenBalance");
            BigDecimal soCreditAvailable = getBDValue(requestBP, "SO_CreditAvailable");

            // A name is required for both new and existing partners.
            if (!hasText(name))
            {
                return "Debe ingresar el nombre del socio de negocio.";
            }

            bp.setName(name.trim());

            // The search key comes from the tab's Value. A new partner falls back to TaxID and
            // then to the name; an existing partner keeps its key when Value is blank.
            if (hasText(value))
            {
                bp.setValue(value.trim());
            }
            else if (bp.get_ID() <= 0 && hasText(taxId))
            {
                bp.setValue(taxId.trim());
            }
            else if (bp.get_ID() <= 0)
            {
                bp.setValue(name.trim());
            }

            if (hasText(taxId))
            {
                bp.setTaxID(taxId.trim());
            }

            if (hasText(name2))
            {
                bp.setName2(name2.trim());
            }

            if (hasText(description))
            {
                bp.setDescription(description.trim());
            }

            // The group from the tab wins. Without one, the partner's current group is kept, and
            // the save is rejected if the partner has none.
            int bpGroupId = getIntValue(requestBP, "C_BP_Group_ID");
            if (bpGroupId > 0)
            {
                bp.setC_BP_Group_ID(bpGroupId);
            }
            else if (bp.getC_BP_Group_ID() <= 0)
            {
                return "Debe ingresar el grupo del socio de negocio.";
            }

            // Only positive IDs are applied, so a blank tab field never clears the partner's
            // payment term or price list.
            int paymentTermId = getIntValue(requestBP, "C_PaymentTerm_ID");
            if (paymentTermId > 0)
            {
                bp.set_ValueOfColumn("C_PaymentTerm_ID", paymentTermId);
            }

            int priceListId = getIntValue(requestBP, "M_PriceList_ID");
            if (priceListId > 0)
            {
                bp.set_ValueOfColumn("M_PriceList_ID", priceListId);
            }

            // Credit fields are copied only when present and non-null; a blank credit status is
            // skipped.
            if (hasText(soCreditStatus))
            {
                setIfColumnExists(bp, "SOCreditStatus", soCreditStatus.trim());
            }

            if (soCreditLimit != null)
            {
                setIfColumnExists(bp, "SO_CreditLimit", soCreditLimit);
            }

            if (soCreditUsed != null)
            {
                setIfColumnExists(bp, "SO_CreditUsed", soCreditUsed);
            }

            if (totalOpenBalance != null)
            {
                setIfColumnExists(bp, "TotalOpenBalance", totalOpenBalance);
            }

            if (soCreditAvailable != null)
            {
                setIfColumnExists(bp, "SO_CreditAvailable", soCreditAvailable);
            }

            // The partner is saved first so that a new partner has an ID for the address link.
            bp.saveEx();

            // Failures here throw AdempiereException, which the catch below turns into a returned
            // message.
            createOrUpdateBPartnerLocationFromRequest(request, requestBP, bp);

            // Writing back the partner ID makes later runs update the same partner. This save also
            // stores the location IDs that the address step set, and it passes through this
            // validator's AJ_RequestBPartner branch.
            requestBP.set_ValueOfColumn("C_BPartner_ID", bp.getC_BPartner_ID());
            requestBP.saveEx();

            // The request is still being saved, so this value is stored by that same save.
            if (request.get_ColumnIndex("C_BPartner_ID") >= 0)
            {
                request.setC_BPartner_ID(bp.getC_BPartner_ID());
            }

            return null;
        }
        catch (Exception e)
        {
            // Any failure, including one thrown by the address step, becomes a message that
            // rejects the request save.
            log.log(Level.SEVERE, "Error creando/modificando socio desde solicitud", e);
            return "Error creando/modificando socio desde solicitud: " + e.getMessage();
        }
    }

    /**
     * Loads the link row named on the tab, or creates a new one flagged bill-to, ship-to, pay-from
     * and remit-to. It reuses the link's C_Location, else the tab's, else creates one. The tab's
     * address values then overwrite it. It throws when the named link row is missing or when no
     * country is known.
     */
    private void createOrUpdateBPartnerLocationFromRequest(MRequest request, GenericPO requestBP, MBPartner bp)
    {
        String trxName = request.get_TrxName();

        int cBPartnerLocationId = getIntValue(requestBP, "C_BPartner_Location_ID");

        GenericPO bpl;

        if (cBPartnerLocationId > 0)
        {
            bpl = new GenericPO("C_BPartner_Location", request.getCtx(), cBPartnerLocationId, trxName);

            if (bpl.get_ID() <= 0)
            {
                throw new AdempiereException("No se encontró la dirección del socio de negocio indicada.");
            }
        }
        else
        {
            bpl = new GenericPO("C_BPartner_Location", request.getCtx(), 0, trxName);
            bpl.setAD_Org_ID(bp.getAD_Org_ID());
            setIfColumnExists(bpl, "C_BPartner_ID", bp.getC_BPartner_ID());
            setIfColumnExists(bpl, "IsActive", true);
            setIfColumnExists(bpl, "IsBillTo", true);
            setIfColumnExists(bpl, "IsShipTo", true);
            setIfColumnExists(bpl, "IsPayFrom", true);
            setIfColumnExists(bpl, "IsRemitTo", true);
        }

        // The location already on the link row wins over the tab's location.
        int cLocationId = getIntValue(bpl, "C_Location_ID");

        if (cLocationId <= 0)
        {
            cLocationId = getIntValue(requestBP, "C_Location_ID");
        }

        // An ID of 0 creates a new location record.
        MLocation loc = new MLocation(request.getCtx(), cLocationId > 0 ? cLocationId : 0, trxName);

        String address1 = getStringValue(requestBP, "Address1");
        String address2 = getStringValue(requestBP, "Address2");
        String city = getStringValue(requestBP, "City");
        String postal = getStringValue(requestBP, "Postal");

        int cCountryId = getIntValue(requestBP, "C_Country_ID");
        int cRegionId = getIntValue(requestBP, "C_Region_ID");
        int cCityId = getIntValue(requestBP, "C_City_ID");

        // The tab's country wins. Without one, an existing location keeps its country, and a new
        // one is rejected.
        if (cCountryId > 0)
        {
            loc.setC_Country_ID(cCountryId);
        }
        else if (loc.getC_Country_ID() <= 0)
        {
            throw new AdempiereException("Debe ingresar el país en la dirección del socio de negocio.");
        }

        if (cRegionId > 0)
        {
            loc.setC_Region_ID(cRegionId);
        }

        if (cCityId > 0)
        {
            setIfColumnExists(loc, "C_City_ID", cCityId);
        }

        // A blank Address1 or City is stored as "-", and this overwrites any earlier value on a
        // reused location.
        loc.setAddress1(hasText(address1) ? address1.trim() : "-");

        if (hasText(address2))
        {
            loc.setAddress2(address2.trim());
        }

        loc.setCity(hasText(city) ? city.trim() : "-");

        if (hasText(postal))
        {
            loc.setPostal(postal.trim());
        }

        loc.saveEx();

        String phone = getStringValue(requestBP, "Phone");
        String phone2 = getStringValue(requestBP, "Phone2");
        String locationName = getStringValue(requestBP, "LocationName");
        String locationDescription = getStringValue(requestBP, "LocationDescription");

        // The name falls back from LocationName to Address1, then to the partner name, and finally
        // to "Dirección principal".
        if (!hasText(locationName))
        {
            locationName = address1;
        }

        if (!hasText(locationName))
        {
            locationName = bp.getName();
        }

        // Also applied to an existing link row, so that row ends up pointing at this partner.
        setIfColumnExists(bpl, "C_BPartner_ID", bp.getC_BPartner_ID());
        setIfColumnExists(bpl, "C_Location_ID", loc.getC_Location_ID());
        setIfColumnExists(bpl, "Name", hasText(locationName) ? locationName.trim() : "Dirección principal");
        // Empty strings pass setIfColumnExists, which skips only null, so a blank tab field clears
        // the phone, fax or description on the link row.
        setIfColumnExists(bpl, "Phone", hasText(phone) ? phone.trim() : "");
        setIfColumnExists(bpl, "Phone2", hasText(phone2) ? phone2.trim() : "");
        setIfColumnExists(bpl, "Fax", "");

        if (hasText(locationDescription))
        {
            setIfColumnExists(bpl, "Description", locationDescription.trim());
        }
        else
        {
            setIfColumnExists(bpl, "Description", "");
        }

        log.info(">>> Guardando C_BPartner_Location con GenericPO C_BPartner_ID="
                + bp.getC_BPartner_ID()
                + " C_Location_ID=" + loc.getC_Location_ID()
                + " Name=" + (hasText(locationName) ? locationName.trim() : "Dirección principal"));

        bpl.saveEx();

        int newBPartnerLocationId = bpl.get_ID();

        // Set only in memory here; the caller's requestBP.saveEx stores these IDs.
        setIfColumnExists(requestBP, "C_BPartner_Location_ID", newBPartnerLocationId);
        setIfColumnExists(requestBP, "C_Location_ID", loc.getC_Location_ID());

        log.info(">>> Dirección guardada correctamente C_BPartner_Location_ID="
                + newBPartnerLocationId
                + " C_Location_ID=" + loc.getC_Location_ID());
    }

    /**
     * Returns null when the column is missing, the value is null, or the text does not parse.
     * Other Number types go through double, so an Integer 5 becomes 5.0.
     */
    private BigDecimal getBDValue(PO po, String columnName)
    {
        if (po.get_ColumnIndex(columnName) < 0)
            return null;

        Object value = po.get_Value(columnName);

        if (value == null)
            return null;

        if (value instanceof BigDecimal)
            return (BigDecimal) value;

        if (value instanceof Number)
            return BigDecimal.valueOf(((Number) value).doubleValue());

        try
        {
            return new BigDecimal(value.toString());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A null value is skipped, so this can never clear a column. A missing column is only logged.
     */
    private void setIfColumnExists(PO po, String columnName, Object value)
    {
        if (value == null)
            return;

        if (po.get_ColumnIndex(columnName) < 0)
        {
            log.info(">>> Columna no existe en tabla " + po.get_TableName() + ": " + columnName);
            return;
        }

        po.set_ValueOfColumn(columnName, value);
    }

    /**
     * The match on "cliente" is made on lowercased text, so it also matches words that contain it.
     * The join pairs the document type with its base-type row through the DocBaseType code.
     */
    private boolean isCustomerRequestDocType(MRequest request)
    {
        int cDocTypeId = request.get_ValueAsInt("C_DocType_ID");

        if (cDocTypeId <= 0)
            return false;

        String sql =
                "SELECT COUNT(*) " +
                "FROM C_DocType dt " +
                "JOIN C_DocBaseType dbt ON dbt.DocBaseType = dt.DocBaseType " +
                "WHERE dt.C_DocType_ID=? " +
                "AND dt.DocBaseType='POR' " +
                "AND (" +
                "    LOWER(COALESCE(dt.Name,'')) LIKE '%cliente%' " +
                "    OR LOWER(COALESCE(dt.Description,'')) LIKE '%cliente%' " +
                "    OR LOWER(COALESCE(dbt.Name,'')) LIKE '%cliente%' " +
                "    OR LOWER(COALESCE(dbt.Description,'')) LIKE '%cliente%' " +
                ")";

        int count = DB.getSQLValueEx(request.get_TrxName(), sql, cDocTypeId);

        return count > 0;
    }

    /**
     * Returns null when the table lacks the column or the value is null. The text is returned
     * untrimmed.
     */
    private String getStringValue(PO po, String columnName)
    {
        if (po.get_ColumnIndex(columnName) < 0)
            return null;

        Object value = po.get_Value(columnName);

        if (value == null)
            return null;

        return value.toString();
    }

    /**
     * Returns 0 when the column is missing, the value is null, or the text is not an integer;
     * callers treat 0 and below as "not set".
     */
    private int getIntValue(PO po, String columnName)
    {
        if (po.get_ColumnIndex(columnName) < 0)
            return 0;

        Object value = po.get_Value(columnName);

        if (value == null)
            return 0;

        if (value instanceof Number)
            return ((Number) value).intValue();

        try
        {
            return Integer.parseInt(value.toString());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean hasText(String value)
    {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Reports the client given to initialize.
     */
    @Override
    public int getAD_Client_ID()
    {
        return m_AD_Client_ID;
    }

    /**
     * Makes no checks at login and returns null for any user, role or organization.
     */
    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
    {
        return null;
    }
}
