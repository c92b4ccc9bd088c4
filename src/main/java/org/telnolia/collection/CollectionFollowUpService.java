/*
 * Records collection follow-up rows in AJC_BusinessFollowUp for a customer's invoices. It first
 * checks the session's role, the collection form, and table and column access, plus the
 * AssistantSecurity checks when a security stamp is given. save opens and owns a transaction,
 * while saveInTransaction and recordConfirmedEmailInTransaction run inside the caller's. Each of
 * those validates input, authorizes with requireWrite, checks the partner, locks the invoices in
 * id order and inserts one row per invoice. requireRead, requireWrite, invoiceScope and accessSql
 * are public so callers can reuse the same checks and invoice filter; a null stamp skips every
 * stamp comparison and AssistantSecurity call.
 */
package org.telnolia.collection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Transactional collection follow-up service guarded by role, form and column access checks. */
public final class CollectionFollowUpService
{
    /**
     * Upper bound on distinct invoices per operation, enforced by normalizeInvoiceIds and by
     * pendingInvoiceIds, which fetches one row more than this to detect overflow.
     */
    public static final int MAX_INVOICES = 1_000;
    /**
     * requireForm only accepts a form id whose active AD_Form row has exactly this class name, so
     * the form id cannot point at another form.
     */
    private static final String FORM_CLASS = "org.telnolia.apps.form.WInvoiceBusinessFollowUp";
    /**
     * Concatenated into the insert statements and dictionary lookups, so it must stay a plain
     * table name.
     */
    private static final String FOLLOW_UP_TABLE = "AJC_BusinessFollowUp";
    /**
     * Fixed track_type, event_type and contact_type codes written by the inserts; CONTACT_EMAIL is
     * used only for confirmed e-mails.
     */
    private static final String TRACK_COLLECTION = "02";
    private static final String EVENT_MANAGEMENT = "MGT";
    private static final String CONTACT_EMAIL = "EMAIL";
    /**
     * Invoice columns requireRead checks for read access; every name must resolve to an active,
     * unencrypted, non-virtual column or the read check fails.
     */
    private static final String[] INVOICE_READ_FIELDS =
    {
        MInvoice.COLUMNNAME_C_Invoice_ID, MInvoice.COLUMNNAME_AD_Client_ID, MInvoice.COLUMNNAME_AD_Org_ID,
        MInvoice.COLUMNNAME_C_BPartner_ID, MInvoice.COLUMNNAME_C_DocType_ID, MInvoice.COLUMNNAME_C_Currency_ID,
        MInvoice.COLUMNNAME_DocumentNo, MInvoice.COLUMNNAME_DateAcct, MInvoice.COLUMNNAME_C_PaymentTerm_ID,
        MInvoice.COLUMNNAME_GrandTotal, MInvoice.COLUMNNAME_IsActive, MInvoice.COLUMNNAME_IsSOTrx,
        MInvoice.COLUMNNAME_DocStatus
    };
    /**
     * Follow-up columns the form reads, checked for read access in requireRead.
     */
    private static final String[] FOLLOW_UP_READ_FIELDS =
    {
        "AJC_BusinessFollowUp_ID", "AD_Client_ID", "AD_Org_ID", "AD_User_ID", "C_Invoice_ID", "C_BPartner_ID",
        "track_type", "event_type", "contact_type", "Created", "next_followup_at", "observations", "IsActive"
    };
    /**
     * Every column named in the insert statements, checked for write access in requireWrite.
     */
    private static final String[] FOLLOW_UP_WRITE_FIELDS =
    {
        "AJC_BusinessFollowUp_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "Created", "CreatedBy", "Updated",
        "UpdatedBy", "AD_User_ID", "track_type", "C_Invoice_ID", "C_BPartner_ID", "event_type", "contact_type",
        "next_followup_at", "observations"
    };
    /**
     * Subset the user chooses in the form; requireWrite also demands these be updateable in the
     * dictionary and, with a stamp, writable under AssistantSecurity.
     */
    private static final String[] USER_EDITABLE_FOLLOW_UP_FIELDS =
    {
        "AD_User_ID", "contact_type", "next_followup_at", "observations"
    };

    private CollectionFollowUpService()
    {
    }

    /** Runs the follow-up in its own transaction and commits or rolls back the whole operation. */
    public static int save(final List<Integer> invoiceIds, final int partnerId, final int collectionUserId,
        final String contactType, final Timestamp nextFollowUpAt, final String observations, final int formId,
        final String securityStamp) throws Exception
    {
        // The second argument asks Trx.get to create the transaction, so this method owns it and
        // must commit, roll back and close it itself.
        final Trx trx = Trx.get(Trx.createTrxName("CollectionFollowUp"), true);
        try
        {
            // All validation, locking and inserts happen in this transaction, so any failure
            // inside rolls back every inserted row.
            final int inserted = saveInTransaction(invoiceIds, partnerId, collectionUserId, contactType, nextFollowUpAt,
                observations, formId, securityStamp, trx.getTrxName());
            // A commit that returns false is turned into an exception so the catch block rolls
            // back instead of reporting success.
            if (!trx.commit(true))
            {
                throw new AdempiereException("No fue posible confirmar la gestión de cobranza.");
            }
            return inserted;
        }
        catch (Exception failure)
        {
            // Rolls back on any failure, including a failed commit, then rethrows the original
            // exception unchanged.
            trx.rollback();
            throw failure;
        }
        finally
        {
            // Runs on both success and failure, releasing the transaction and the invoice row
            // locks it holds.
            trx.close();
        }
    }

    /** Reuses the caller's transaction and releases its locks with that transaction. */
    static int saveInTransaction(final List<Integer> invoiceIds, final int partnerId, final int collectionUserId,
        final String contactType, final Timestamp nextFollowUpAt, final String observations, final int formId,
        final String securityStamp, final String trxName) throws Exception
    {
        // The row locks taken below only last as long as a named transaction, so a missing name is
        // a caller error, not a user error.
        if (trxName == null || trxName.trim().isEmpty())
        {
            throw new IllegalArgumentException("La transacción de cobranza es obligatoria.");
        }
        // Sorted, de-duplicated ids; the same ascending order is used by lockInvoices, which the
        // positional check further down relies on.
        final List<Integer> orderedIds = normalizeInvoiceIds(invoiceIds);
        if (partnerId <= 0)
        {
            throw new AdempiereUserError("Debe seleccionar un cliente válido.");
        }
        if (collectionUserId <= 0)
        {
            throw new AdempiereUserError("Debe seleccionar un usuario de cobranza.");
        }
        // Blank or whitespace-only contact types count as missing; observations may be blank and
        // are then stored as NULL.
        final String normalizedContactType = required(contactType, "Debe seleccionar un tipo de contacto.");
        final String normalizedObservations = optional(observations);
        final Properties ctx = Env.getCtx();
        // Kept as the role for every later access check so all checks in this call use one role
        // object.
        final MRole initialRole = requireWrite(formId, securityStamp);
        final int clientId = Env.getAD_Client_ID(ctx);
        final int userId = Env.getAD_User_ID(ctx);
        // A session without a client or user has no identity to write into CreatedBy, UpdatedBy or
        // AD_Client_ID.
        if (clientId <= 0 || userId <= 0)
        {
            throw denied();
        }
        // The limit comes from the dictionary FieldLength of the observations column, read inside
        // the same transaction.
        final int maxLength = columnLength(FOLLOW_UP_TABLE, "observations", trxName);
        // Counts code points, not chars: text with one emoji and 9 letters has length 11 but
        // counts as 10, so it passes a limit of 10.
        if (normalizedObservations != null
            && normalizedObservations.codePointCount(0, normalizedObservations.length()) > maxLength)
        {
            throw new AdempiereUserError("Las observaciones admiten hasta " + maxLength + " caracteres.");
        }
        // Reference checks run before the invoice locks; each takes a KEY SHARE lock on its row so
        // it cannot be deleted before commit.
        requireContactType(normalizedContactType, trxName);
        requireCollectionUser(ctx, initialRole, collectionUserId, clientId, trxName, securityStamp);
        requirePartner(ctx, initialRole, partnerId, clientId, trxName, securityStamp);
        // Rows come back in ascending id order and stay locked until the caller's transaction
        // ends.
        final List<InvoiceRow> invoices = lockInvoices(ctx, initialRole, orderedIds, clientId, trxName, securityStamp);
        // Fewer rows than requested means some ids no longer exist, belong to another client or
        // fall outside the role's invoice scope.
        if (invoices.size() != orderedIds.size())
        {
            throw new AdempiereUserError("Una o más facturas ya no existen o dejaron de estar autorizadas.");
        }
        // Both lists are sorted by id, so each position must hold the same id; for ids [3,7] the
        // rows must be 3 then 7.
        for (int index = 0; index < orderedIds.size(); index++)
        {
            final InvoiceRow row = invoices.get(index);
            if (row.id != orderedIds.get(index).intValue())
            {
                throw new AdempiereUserError("No fue posible bloquear todas las facturas seleccionadas.");
            }
            // Rechecks each locked invoice is still open, belongs to the partner and is
            // accessible, now that the lock prevents concurrent changes.
            requirePendingInvoice(initialRole, row, partnerId, clientId);
        }
        // Counts inserted rows; on success it always equals the number of distinct invoice ids.
        int inserted = 0;
        // Thirteen placeholders; IsActive is fixed to 'Y' and Created and Updated take the
        // database time, so all rows share the insert time of this transaction.
        final String sql = "INSERT INTO adempiere." + FOLLOW_UP_TABLE + " (" + FOLLOW_UP_TABLE + "_ID,"
            + "AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,AD_User_ID,track_type,"
            + "C_Invoice_ID,C_BPartner_ID,event_type,contact_type,next_followup_at,observations) "
            + "VALUES (?,?,?,'Y',now(),?,now(),?,?,?,?,?,?,?,?,?)";
        for (final InvoiceRow row : invoices)
        {
            // Each follow-up row gets its own id from the ADempiere sequence, drawn in the same
            // transaction.
            final int followUpId = DB.getNextID(ctx, FOLLOW_UP_TABLE, trxName);
            // The session user is both CreatedBy and UpdatedBy, while AD_User_ID is the chosen
            // collection user.
            final int updated = DB.executeUpdateEx(sql, new Object[]
            {
                Integer.valueOf(followUpId), Integer.valueOf(clientId), Integer.valueOf(row.orgId),
                Integer.valueOf(userId), Integer.valueOf(userId), Integer.valueOf(collectionUserId),
                TRACK_COLLECTION, Integer.valueOf(row.id), Integer.valueOf(partnerId), EVENT_MANAGEMENT,
                normalizedContactType, nextFollowUpAt, normalizedObservations
            }, trxName);
            // Any count other than one aborts the whole operation, since the caller then rolls
            // back.
            if (updated != 1)
            {
                throw new AdempiereException("No se insertó la gestión de la factura seleccionada.");
            }
            inserted += updated;
        }
        // Authorization is checked again after the inserts, so a stamp or role change during the
        // work throws here and the caller's rollback discards the rows.
        requireWrite(formId, securityStamp);
        return inserted;
    }

    /**
     * Records a confirmed collection e-mail as one follow-up per invoice, in the caller's transaction,
     * with the send time as its creation time and the mailed contact as its collection user.
     */
    static int recordConfirmedEmailInTransaction(final List<Integer> invoiceIds, final int partnerId,
        final int contactId, final Timestamp sentAt, final String observations, final int formId,
        final String securityStamp, final String trxName) throws Exception
    {
        // The invoice locks need a named transaction, as in saveInTransaction.
        if (trxName == null || trxName.trim().isEmpty())
        {
            throw new IllegalArgumentException("La transacción de cobranza es obligatoria.");
        }
        final List<Integer> orderedIds = normalizeInvoiceIds(invoiceIds);
        // The send time becomes the Created value below, so it is mandatory.
        if (partnerId <= 0 || contactId <= 0 || sentAt == null)
        {
            throw new AdempiereUserError("El correo confirmado no indica cliente, contacto o fecha de envío.");
        }
        final Properties ctx = Env.getCtx();
        final MRole role = requireWrite(formId, securityStamp);
        final int clientId = Env.getAD_Client_ID(ctx);
        final int userId = Env.getAD_User_ID(ctx);
        if (clientId <= 0 || userId <= 0)
        {
            throw denied();
        }
        // Unlike saveInTransaction, no contact type, collection user or observations length is
        // validated here; the contact id goes straight into AD_User_ID.
        requirePartner(ctx, role, partnerId, clientId, trxName, securityStamp);
        // Locked rows are not compared position by position here; only the count must match.
        final List<InvoiceRow> invoices = lockInvoices(ctx, role, orderedIds, clientId, trxName, securityStamp);
        if (invoices.size() != orderedIds.size())
        {
            throw new AdempiereUserError("Una o más facturas ya no existen o dejaron de estar autorizadas.");
        }
        // Created takes the send time from the first parameter while Updated uses the database
        // time; next_followup_at is always NULL.
        final String sql = "INSERT INTO adempiere." + FOLLOW_UP_TABLE + " (" + FOLLOW_UP_TABLE + "_ID,"
            + "AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,AD_User_ID,track_type,"
            + "C_Invoice_ID,C_BPartner_ID,event_type,contact_type,next_followup_at,observations) "
            + "VALUES (?,?,?,'Y',?,?,now(),?,?,?,?,?,?,?,NULL,?)";
        int inserted = 0;
        for (final InvoiceRow row : invoices)
        {
            // Each locked invoice must belong to the session client and to the e-mailed partner,
            // otherwise the whole batch fails.
            if (row.clientId != clientId || row.partnerId != partnerId)
            {
                throw new AdempiereUserError("Una o más facturas no pertenecen al cliente del correo.");
            }
            if (!role.isOrgAccess(row.orgId, true) || !role.isRecordAccess(MInvoice.Table_ID, row.id, true))
            {
                throw denied();
            }
            // The follow-up id is drawn per row and the row count is added as returned, with
            // contact type fixed to EMAIL.
            inserted += DB.executeUpdateEx(sql, new Object[]
            {
                Integer.valueOf(DB.getNextID(ctx, FOLLOW_UP_TABLE, trxName)), Integer.valueOf(clientId),
                Integer.valueOf(row.orgId), sentAt, Integer.valueOf(userId), Integer.valueOf(userId),
                Integer.valueOf(contactId), TRACK_COLLECTION, Integer.valueOf(row.id), Integer.valueOf(partnerId),
                EVENT_MANAGEMENT, CONTACT_EMAIL, optional(observations)
            }, trxName);
        }
        return inserted;
    }

    /** Authorizes the collection form for the mail services, which also read the contacts' e-mail. */
    public static MRole requireMailRead(final int formId, final String securityStamp)
    {
        // Mail services need the normal form read checks plus read access to the contact's e-mail
        // and partner link.
        final MRole role = requireRead(formId, securityStamp);
        requireColumns(role, MUser.Table_ID, true, "EMail", "C_BPartner_ID");
        // The AssistantSecurity field check runs only when a stamp is given, like every other
        // AssistantSecurity call here.
        if (securityStamp != null)
        {
            AssistantSecurity.requireFields(Env.getCtx(), MUser.Table_ID, "EMail", "C_BPartner_ID");
        }
        return role;
    }

    /** Returns the selected partner's open sales invoices ordered by invoice id. */
    public static List<Integer> pendingInvoiceIds(final int partnerId, final int formId, final String securityStamp)
        throws AdempiereUserError
    {
        // Reads without a transaction, so the returned ids are not locked; save and
        // saveInTransaction lock and recheck them later.
        if (partnerId <= 0)
        {
            throw new AdempiereUserError("Debe seleccionar un cliente válido.");
        }
        final Properties ctx = Env.getCtx();
        final MRole role = requireRead(formId, securityStamp);
        final int clientId = Env.getAD_Client_ID(ctx);
        // A null transaction name makes requirePartner skip its FOR KEY SHARE lock.
        requirePartner(ctx, role, partnerId, clientId, null, securityStamp);
        // Open means a completed or closed active sales ARI invoice whose open amount from
        // invoiceOpen is positive, further limited by the role's read scope.
        final String sql = "SELECT i.C_Invoice_ID,i.AD_Org_ID FROM adempiere.C_Invoice i "
            + "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
            + "WHERE i.AD_Client_ID=? AND i.C_BPartner_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' "
            + "AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' "
            + "AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 AND " + invoiceScope("i", false, securityStamp)
            + " ORDER BY i.C_Invoice_ID FETCH FIRST " + (MAX_INVOICES + 1) + " ROWS ONLY";
        final List<Integer> ids = new ArrayList<Integer>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null))
        {
            statement.setInt(1, clientId);
            statement.setInt(2, partnerId);
            try (ResultSet rows = statement.executeQuery())
            {
                while (rows.next())
                {
                    final int invoiceId = rows.getInt(1);
                    final int orgId = rows.getInt(2);
                    // An invoice returned by the scoped query but failing the org or record check
                    // aborts the call rather than being silently skipped.
                    if (!role.isOrgAccess(orgId, false)
                        || !role.isRecordAccess(MInvoice.Table_ID, invoiceId, true))
                    {
                        throw denied();
                    }
                    ids.add(Integer.valueOf(invoiceId));
                    if (ids.size() > MAX_INVOICES)
                    {
                        throw new AdempiereUserError("El cliente tiene más de " + MAX_INVOICES
                            + " facturas pendientes; acote la operación antes de continuar.");
                    }
                }
            }
        }
        catch (final SQLException failure)
        {
            throw new AdempiereException("No fue posible recuperar las facturas pendientes del cliente.", failure);
        }
        // Read-only view in ascending id order, the same order normalizeInvoiceIds produces.
        return Collections.unmodifiableList(ids);
    }

    /** Authorizes the current stamp and every column read by the collection form. */
    public static MRole requireRead(final int formId, final String securityStamp)
    {
        final Properties ctx = Env.getCtx();
        // Form and stamp are verified first, then read access on every column the form shows in
        // six tables.
        final MRole role = requireForm(ctx, formId, securityStamp);
        requireColumns(role, MInvoice.Table_ID, true, INVOICE_READ_FIELDS);
        requireColumns(role, MBPartner.Table_ID, true, "C_BPartner_ID", "AD_Client_ID", "AD_Org_ID", "Name",
            "Value", "IsActive");
        requireColumns(role, MUser.Table_ID, true, "AD_User_ID", "AD_Client_ID", "AD_Org_ID", "Name",
            "AJ_IsCollectionUser", "IsActive");
        // Custom tables are resolved through tableId, which fails instead of returning a zero id.
        final int followUpTable = tableId(FOLLOW_UP_TABLE);
        requireColumns(role, followUpTable, true, FOLLOW_UP_READ_FIELDS);
        final int docTypeTable = tableId("C_DocType");
        requireColumns(role, docTypeTable, true, "C_DocType_ID", "AD_Client_ID", "AD_Org_ID", "DocBaseType",
            "IsActive");
        final int currencyTable = tableId("C_Currency");
        requireColumns(role, currencyTable, true, "C_Currency_ID", "AD_Client_ID", "AD_Org_ID", "ISO_Code",
            "IsActive");
        // With a stamp, the same column sets must also pass the AssistantSecurity field checks.
        if (securityStamp != null)
        {
            AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, INVOICE_READ_FIELDS);
            AssistantSecurity.requireFields(ctx, MBPartner.Table_ID, "C_BPartner_ID", "AD_Client_ID", "AD_Org_ID",
                "Name", "Value", "IsActive");
            AssistantSecurity.requireFields(ctx, MUser.Table_ID, "AD_User_ID", "AD_Client_ID", "AD_Org_ID", "Name",
                "AJ_IsCollectionUser", "IsActive");
            AssistantSecurity.requireFields(ctx, followUpTable, FOLLOW_UP_READ_FIELDS);
            AssistantSecurity.requireFields(ctx, docTypeTable, "C_DocType_ID", "AD_Client_ID", "AD_Org_ID", "DocBaseType",
                "IsActive");
            AssistantSecurity.requireFields(ctx, currencyTable, "C_Currency_ID", "AD_Client_ID", "AD_Org_ID",
                "ISO_Code", "IsActive");
        }
        return role;
    }

    /** Authorizes the exact form, its tables, identity, and every persisted column. */
    public static MRole requireWrite(final int formId, final String securityStamp)
    {
        final Properties ctx = Env.getCtx();
        // Includes every read check, so write authorization is always at least as strict as read.
        final MRole role = requireRead(formId, securityStamp);
        // requireForm accepts any non-null form access answer; writing demands exactly TRUE.
        if (!Boolean.TRUE.equals(role.getFormAccess(formId)))
        {
            throw denied();
        }
        final int followUpTable = tableId(FOLLOW_UP_TABLE);
        // Passing false requests write access on the table and on every inserted column.
        requireColumns(role, followUpTable, false, FOLLOW_UP_WRITE_FIELDS);
        // The dictionary itself must mark the four user-chosen columns updateable and not virtual,
        // independent of the role.
        requireUpdateableColumns(followUpTable, USER_EDITABLE_FOLLOW_UP_FIELDS);
        if (securityStamp != null)
        {
            AssistantSecurity.requireFieldsWrite(ctx, followUpTable, USER_EDITABLE_FOLLOW_UP_FIELDS);
        }
        return role;
    }

    /** Returns a WHERE predicate limited to identities the role can actually access. */
    public static String invoiceScope(final String alias, final boolean write, final String securityStamp)
    {
        // The alias is concatenated into SQL, so only a plain identifier is accepted.
        if (alias == null || !alias.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw denied();
        }
        final Properties ctx = Env.getCtx();
        final MRole role = AssistantSecurity.requireRole(ctx);
        // Checks the stamp before any SQL is built, so a stale session never gets a predicate.
        verifyStamp(ctx, securityStamp);
        // With write false the table check asks for read-only access, with write true for
        // read-write.
        if (!role.isTableAccess(MInvoice.Table_ID, !write))
        {
            throw denied();
        }
        // The client id is an int from the context, so concatenating it cannot inject text.
        final String baseSql = "SELECT C_Invoice.C_Invoice_ID FROM adempiere.C_Invoice C_Invoice WHERE "
            + "C_Invoice.AD_Client_ID=" + Env.getAD_Client_ID(ctx);
        final String unitSql = accessSql(role, baseSql, "C_Invoice", write);
        // Both branches end with this predicate, so the role's access SQL always limits which
        // invoice ids can match.
        final String legacyPredicate = " AND " + alias + ".C_Invoice_ID IN (" + unitSql + ")";
        // With a stamp, the AssistantSecurity table check and scope predicate are added in front
        // of the role predicate.
        if (securityStamp != null)
        {
            if (write)
            {
                AssistantSecurity.requireTableWrite(ctx, MInvoice.Table_ID);
            }
            else
            {
                AssistantSecurity.requireTableRead(ctx, MInvoice.Table_ID);
            }
            return "(" + AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, alias) + ")"
                + legacyPredicate;
        }
        // Without a stamp, rows must be in the session client and either in org 0 or in an org of
        // that same client.
        final int clientId = Env.getAD_Client_ID(ctx);
        return alias + ".AD_Client_ID=" + clientId + " AND (" + alias + ".AD_Org_ID=0 OR EXISTS "
            + "(SELECT 1 FROM adempiere.AD_Org collection_org WHERE collection_org.AD_Org_ID=" + alias
            + ".AD_Org_ID AND collection_org.AD_Client_ID=" + alias + ".AD_Client_ID))" + legacyPredicate;
    }

    /**
     * Rejects null, empty and non-positive entries, then sorts and de-duplicates; for [7, 3, 7] it
     * returns [3, 7].
     */
    private static List<Integer> normalizeInvoiceIds(final List<Integer> invoiceIds) throws AdempiereUserError
    {
        if (invoiceIds == null || invoiceIds.isEmpty())
        {
            throw new AdempiereUserError("Debe seleccionar al menos una factura.");
        }
        final Set<Integer> ids = new TreeSet<Integer>();
        for (final Integer invoiceId : invoiceIds)
        {
            if (invoiceId == null || invoiceId.intValue() <= 0)
            {
                throw new AdempiereUserError("La selección contiene una factura inválida.");
            }
            ids.add(invoiceId);
        }
        // The limit applies after duplicates are removed, so 1,200 entries naming 900 invoices
        // still pass.
        if (ids.size() > MAX_INVOICES)
        {
            throw new AdempiereUserError("No se pueden registrar más de " + MAX_INVOICES
                + " facturas en una sola gestión.");
        }
        return new ArrayList<Integer>(ids);
    }

    /**
     * Requires a client in the session and an active form row with this id and FORM_CLASS; the
     * count must be exactly 1.
     */
    private static MRole requireForm(final Properties ctx, final int formId, final String securityStamp)
    {
        final MRole role = AssistantSecurity.requireRole(ctx);
        if (Env.getAD_Client_ID(ctx) <= 0 || formId <= 0
            || DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Form WHERE AD_Form_ID=? "
                + "AND Classname=? AND IsActive='Y'", Integer.valueOf(formId), FORM_CLASS) != 1)
        {
            throw denied();
        }
        final Boolean access = role.getFormAccess(formId);
        // A null answer means the role has no access to the form at all.
        if (access == null)
        {
            throw denied();
        }
        verifyStamp(ctx, securityStamp);
        return role;
    }

    /**
     * A null expected stamp skips the comparison; otherwise it must equal the session's current
     * authorization stamp.
     */
    private static void verifyStamp(final Properties ctx, final String expected)
    {
        if (expected != null && !expected.equals(AssistantSecurity.authorizationStamp(ctx)))
        {
            throw new SecurityException("Los permisos de la sesión cambiaron; vuelva a abrir cobranza.");
        }
    }

    /**
     * Resolves the table id and confirms through AD_Table that the id, name and active flag agree,
     * failing on a zero or mismatched id.
     */
    private static int tableId(final String tableName)
    {
        final int tableId = MTable.getTable_ID(tableName);
        if (tableId <= 0 || DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Table "
            + "WHERE AD_Table_ID=? AND TableName=? AND IsActive='Y'", Integer.valueOf(tableId), tableName) != 1)
        {
            throw denied();
        }
        return tableId;
    }

    /**
     * The count must equal the number of names: with the four user fields, all four must be
     * active, updateable and non-virtual, so duplicate names in the argument would always fail.
     */
    private static void requireUpdateableColumns(final int tableId, final String... columns)
    {
        final String placeholders = String.join(",", Collections.nCopies(columns.length, "?"));
        final String sql = "SELECT COUNT(*) FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' "
            + "AND IsUpdateable='Y' AND ColumnSQL IS NULL AND ColumnName IN (" + placeholders + ")";
        final List<Object> parameters = new ArrayList<Object>();
        parameters.add(Integer.valueOf(tableId));
        for (final String column : columns)
        {
            parameters.add(column);
        }
        if (DB.getSQLValueEx(null, sql, parameters.toArray()) != columns.length)
        {
            throw denied();
        }
    }

    /**
     * Each requested column must be active, unencrypted and non-virtual and pass the role's column
     * check, otherwise the call fails.
     */
    private static void requireColumns(final MRole role, final int tableId, final boolean readOnly,
        final String... columns)
    {
        if (tableId <= 0 || !role.isTableAccess(tableId, readOnly))
        {
            throw denied();
        }
        final String placeholders = String.join(",", Collections.nCopies(columns.length, "?"));
        final String sql = "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
            + "AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL "
            + "AND ColumnName IN (" + placeholders + ")";
        // Case-insensitive so the dictionary's column name spelling removes the matching request
        // regardless of case.
        final Set<String> pending = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Collections.addAll(pending, columns);
        try (PreparedStatement statement = DB.prepareStatement(sql, null))
        {
            statement.setInt(1, tableId);
            for (int index = 0; index < columns.length; index++)
            {
                statement.setString(index + 2, columns[index]);
            }
            try (ResultSet rows = statement.executeQuery())
            {
                while (rows.next())
                {
                    // Only columns the role can access are removed; any name left over is missing,
                    // inactive, encrypted, virtual or denied.
                    if (role.isColumnAccess(tableId, rows.getInt(2), readOnly))
                    {
                        pending.remove(rows.getString(1));
                    }
                }
            }
        }
        catch (final SQLException failure)
        {
            throw new AdempiereException("No fue posible comprobar los campos autorizados de cobranza.", failure);
        }
        if (!pending.isEmpty())
        {
            throw denied();
        }
    }

    /**
     * Locks the requested invoices in the given transaction and returns the rows the scope allows;
     * ids outside scope simply produce no row.
     */
    private static List<InvoiceRow> lockInvoices(final Properties ctx, final MRole role,
        final List<Integer> invoiceIds, final int clientId, final String trxName, final String securityStamp)
        throws SQLException
    {
        final String placeholders = String.join(",", Collections.nCopies(invoiceIds.size(), "?"));
        // FOR UPDATE OF i locks only invoice rows, not doc types, and ORDER BY id gives a fixed
        // lock order across concurrent callers.
        final String sql = "SELECT i.C_Invoice_ID,i.AD_Client_ID,i.AD_Org_ID,i.C_BPartner_ID,i.IsActive,i.IsSOTrx,"
            + "i.DocStatus,dt.DocBaseType,adempiere.invoiceOpen(i.C_Invoice_ID,0) "
            + "FROM adempiere.C_Invoice i JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
            + "WHERE i.AD_Client_ID=? AND i.C_Invoice_ID IN (" + placeholders + ") AND "
            + invoiceScope("i", false, securityStamp) + " ORDER BY i.C_Invoice_ID FOR UPDATE OF i";
        final List<InvoiceRow> rows = new ArrayList<InvoiceRow>();
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName))
        {
            int parameter = 1;
            // The client id takes the first placeholder, then the ids fill the IN list in order.
            statement.setInt(parameter++, clientId);
            for (final Integer invoiceId : invoiceIds)
            {
                statement.setInt(parameter++, invoiceId.intValue());
            }
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    rows.add(new InvoiceRow(resultSet));
                }
            }
        }
        return rows;
    }

    /**
     * Fails with a user error when the invoice changed owner, status or type or is no longer open,
     * and with denied when access is missing.
     */
    private static void requirePendingInvoice(final MRole role, final InvoiceRow row, final int partnerId,
        final int clientId) throws AdempiereUserError
    {
        if (row.clientId != clientId || row.partnerId != partnerId || !"Y".equals(row.active)
            || !"Y".equals(row.sales) || (!"CO".equals(row.status) && !"CL".equals(row.status))
            || !"ARI".equals(row.baseType) || row.open == null || row.open.signum() <= 0)
        {
            throw new AdempiereUserError("Una o más facturas ya no están pendientes para el cliente seleccionado.");
        }
        if (!role.isOrgAccess(row.orgId, true)
            || !role.isRecordAccess(MInvoice.Table_ID, row.id, true))
        {
            throw denied();
        }
    }

    private static void requirePartner(final Properties ctx, final MRole role, final int partnerId,
        final int clientId, final String trxName, final String securityStamp)
        throws AdempiereUserError
    {
        // With a stamp, AssistantSecurity must also allow reading this partner record.
        if (securityStamp != null)
        {
            AssistantSecurity.requireRecordRead(ctx, MBPartner.Table_ID, partnerId, trxName);
        }
        // The partner must be active in the session client; inside a transaction FOR KEY SHARE
        // keeps the row from being deleted until commit.
        final String sql = "SELECT AD_Org_ID FROM adempiere.C_BPartner WHERE C_BPartner_ID=? "
            + "AND AD_Client_ID=? AND IsActive='Y'" + (trxName == null ? "" : " FOR KEY SHARE");
        try (final PreparedStatement pstmt = DB.prepareStatement(sql, trxName))
        {
            pstmt.setInt(1, partnerId);
            pstmt.setInt(2, clientId);
            try (final ResultSet resultSet = pstmt.executeQuery())
            {
                // No row, an inaccessible org or a denied record all give the same user error, not
                // a security exception.
                if (!resultSet.next() || !role.isOrgAccess(resultSet.getInt(1), false)
                    || !role.isRecordAccess(MBPartner.Table_ID, partnerId, true))
                {
                    throw new AdempiereUserError("El cliente ya no está activo o autorizado.");
                }
            }
        }
        catch (final SQLException failure)
        {
            throw new AdempiereException("No fue posible validar el cliente de la gestión.", failure);
        }
    }

    private static void requireCollectionUser(final Properties ctx, final MRole role, final int userId,
        final int clientId, final String trxName, final String securityStamp)
        throws AdempiereUserError
    {
        if (securityStamp != null)
        {
            AssistantSecurity.requireRecordRead(ctx, MUser.Table_ID, userId, trxName);
        }
        // Accepts 'Y' or '1' as the collection flag and treats NULL as 'N'; the row is always KEY
        // SHARE locked, so a transaction name is expected.
        final String sql = "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? "
            + "AND IsActive='Y' AND COALESCE(AJ_IsCollectionUser,'N') IN ('Y','1') FOR KEY SHARE";
        try (final PreparedStatement pstmt = DB.prepareStatement(sql, trxName))
        {
            pstmt.setInt(1, userId);
            pstmt.setInt(2, clientId);
            try (final ResultSet resultSet = pstmt.executeQuery())
            {
                if (!resultSet.next() || !role.isOrgAccess(resultSet.getInt(1), false)
                    || !role.isRecordAccess(MUser.Table_ID, userId, true))
                {
                    throw new AdempiereUserError("El usuario seleccionado ya no está habilitado para cobranza.");
                }
            }
        }
        catch (final SQLException failure)
        {
            throw new AdempiereException("No fue posible validar el usuario de cobranza.", failure);
        }
    }

    private static void requireContactType(final String contactType, final String trxName)
        throws AdempiereUserError
    {
        // Finds the contact type value in the reference list bound to
        // AJC_BusinessFollowUp.contact_type and locks only the list row.
        final String sql = "SELECT l.AD_Ref_List_ID FROM adempiere.AD_Ref_List l "
            + "JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID "
            + "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
            + "WHERE t.TableName=? AND t.IsActive='Y' AND c.ColumnName='contact_type' "
            + "AND c.IsActive='Y' AND l.Value=? AND l.IsActive='Y' FOR KEY SHARE OF l";
        try (final PreparedStatement pstmt = DB.prepareStatement(sql, trxName))
        {
            pstmt.setString(1, FOLLOW_UP_TABLE);
            pstmt.setString(2, contactType);
            try (final ResultSet resultSet = pstmt.executeQuery())
            {
                // Exactly one matching list row is required; none or more than one both fail.
                if (!resultSet.next() || resultSet.next())
                {
                    throw new AdempiereUserError("El tipo de contacto ya no es válido.");
                }
            }
        }
        catch (final SQLException failure)
        {
            throw new AdempiereException("No fue posible validar el tipo de contacto.", failure);
        }
    }

    private static int columnLength(final String tableName, final String columnName, final String trxName)
    {
        // Reads the dictionary FieldLength inside the given transaction.
        final int length = DB.getSQLValueEx(trxName,
            "SELECT c.FieldLength FROM adempiere.AD_Column c "
                + "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
                + "WHERE t.TableName=? AND t.IsActive='Y' AND c.ColumnName=? AND c.IsActive='Y'",
            tableName, columnName);
        // A missing or non-positive length makes the observations limit unknown, so the operation
        // is refused.
        if (length <= 0)
        {
            throw denied();
        }
        return length;
    }

    /**
     * Applies the role's access SQL to the query without the schema prefix, then
     * restores the prefix on every FROM and JOIN table.
     */
    public static String accessSql(final MRole role, final String sql, final String tableAlias,
        final boolean requestedReadWrite)
    {
        // The alias reaches SQL through addAccessSQL, so it is limited to a plain identifier.
        if (role == null || tableAlias == null || !tableAlias.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw denied();
        }
        // The schema prefix is removed before addAccessSQL sees the query.
        final String filtered = role.addAccessSQL(sql.replace("adempiere.", ""), tableAlias, true,
            requestedReadWrite);
        // Re-adds the prefix after every FROM or JOIN: "FROM C_Invoice C_Invoice" becomes "FROM
        // adempiere.C_Invoice C_Invoice"; a FROM followed by "(" is left as is.
        return filtered.replaceAll("(?i)(\\bFROM|\\bJOIN)\\s+([A-Z_][A-Z0-9_]*)", "$1 adempiere.$2");
    }

    /**
     * Trims the value and fails with the given message when nothing remains.
     */
    private static String required(final String value, final String message) throws AdempiereUserError
    {
        final String clean = optional(value);
        if (clean == null)
        {
            throw new AdempiereUserError(message);
        }
        return clean;
    }

    /**
     * Trims; null, empty and whitespace-only input all become null.
     */
    private static String optional(final String value)
    {
        if (value == null)
        {
            return null;
        }
        final String clean = value.trim();
        return clean.isEmpty() ? null : clean;
    }

    /**
     * Returns rather than throws so callers write "throw denied()" and the compiler sees the
     * branch ends.
     */
    private static SecurityException denied()
    {
        return new SecurityException("El rol conectado no tiene permiso para esta operación de cobranza.");
    }

    /**
     * One locked invoice row; the constructor reads columns by position, so it must follow the
     * select list in lockInvoices.
     */
    private static final class InvoiceRow
    {
        private final int id;
        private final int clientId;
        private final int orgId;
        private final int partnerId;
        private final String active;
        private final String sales;
        private final String status;
        private final String baseType;
        /**
         * Open amount from invoiceOpen; null when the function returns NULL, which
         * requirePendingInvoice rejects.
         */
        private final BigDecimal open;

        private InvoiceRow(final ResultSet rs) throws SQLException
        {
            id = rs.getInt(1);
            clientId = rs.getInt(2);
            orgId = rs.getInt(3);
            partnerId = rs.getInt(4);
            active = rs.getString(5);
            sales = rs.getString(6);
            status = rs.getString(7);
            baseType = rs.getString(8);
            open = rs.getBigDecimal(9);
        }
    }
}
