/*
 * Settles custody obligations inside a transaction that the caller supplies. It can offset a
 * supplier invoice against a sales invoice with a completed allocation, pay the sold share of a
 * consignment lot with a vendor payment, or reverse an offset made here. compensate and paySold
 * first turn the caller's UUID request key into a client-scoped advisory lock and a document
 * description. They then row-lock the lot or invoices and check role, client, organization and
 * status before reading balances. A repeated key is found by that description and returns the
 * earlier document when its data match, so a retry does not post twice.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MBankAccount;
import org.compiere.model.MCurrency;
import org.compiere.model.MInvoice;
import org.compiere.model.MPayment;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Operaciones de liquidación de custodia: compensación, pago de lo vendido y reversión.
 */
public final class CustodySettlementService {
  /**
   * Descriptions built from this prefix plus the request key identify offsets for retry detection
   * in compensate and also limit what reverse may undo; paySold uses its own prefix.
   */
  private static final String PREFIX = "POS Custodia compensación ";

  private CustodySettlementService() {}

  /**
   * Returns the C_AllocationHdr_ID of the completed offset. Locks are taken before any invoice is
   * read, so concurrent settlements through this class wait instead of checking the same balances.
   */
  public static int compensate(Properties ctx, int orgId, int supplierId, int salesId, BigDecimal amount, String requestKey, String trx) {
    requireTransaction(trx);
    // Both IDs must be positive and different, and the amount strictly positive.
    if (amount == null || amount.signum() <= 0 || supplierId <= 0 || salesId <= 0 || supplierId == salesId) throw new AdempiereException("Seleccione ambos documentos y un importe positivo.");
    String description = PREFIX + lockRequest(ctx, requestKey, trx);
    // Locking the lower ID first gives every caller the same order, so two offsets over the same
    // pair with swapped roles wait on one row rather than deadlocking.
    lock(ctx, orgId, Math.min(supplierId, salesId), trx);
    lock(ctx, orgId, Math.max(supplierId, salesId), trx);
    MInvoice supplier = invoice(ctx, orgId, supplierId, trx);
    MInvoice sales = invoice(ctx, orgId, salesId, trx);
    // The supplier side must be a vendor invoice and the sales side a customer invoice, neither a
    // credit memo.
    if (supplier.isSOTrx() || supplier.isCreditMemo() || !sales.isSOTrx() || sales.isCreditMemo()) throw new AdempiereException("La compensación requiere factura proveedor y factura de venta.");
    if (supplier.getC_BPartner_ID() != sales.getC_BPartner_ID() || supplier.getC_Currency_ID() != sales.getC_Currency_ID()) throw new AdempiereException("Los documentos deben corresponder al mismo tercero y moneda.");
    // Trailing zeros are ignored, so with precision 2 the value 12.500 passes (stripped scale 1)
    // while 12.505 fails (scale 3).
    if (amount.scale() > MCurrency.getStdPrecision(ctx, sales.getC_Currency_ID()) && amount.stripTrailingZeros().scale() > MCurrency.getStdPrecision(ctx, sales.getC_Currency_ID())) {
      throw new AdempiereException("El importe excede la precisión de la moneda.");
    }
    BigDecimal eligible = materialContribution(ctx, orgId, supplierId, salesId, trx);
    if (eligible.signum() <= 0) throw new AdempiereException("La venta debe corresponder a la producción y al aporte de material de esta obligación.");
    // A header with this description came from the same request key in this client and
    // organization; because of the advisory lock, a concurrent duplicate gets here only after the
    // first transaction ends.
    int existing = DB.getSQLValue(trx, "SELECT C_AllocationHdr_ID FROM C_AllocationHdr WHERE AD_Client_ID=? AND AD_Org_ID=? AND Description=? ORDER BY C_AllocationHdr_ID LIMIT 1", Env.getAD_Client_ID(ctx), orgId, description);
    if (existing > 0) {
      MAllocationHdr prior = new MAllocationHdr(ctx, existing, trx);
      if (!MAllocationHdr.DOCSTATUS_Completed.equals(prior.getDocStatus()) && !MAllocationHdr.DOCSTATUS_Closed.equals(prior.getDocStatus())) {
        throw new AdempiereException("La operación anterior está pendiente o revertida; revise su estado antes de iniciar otra compensación.");
      }
      // A replay counts only if the earlier header holds both expected lines: the sales invoice at
      // +amount and the supplier invoice at −amount; any other count means the key was used for
      // different documents or a different amount.
      int matched = DB.getSQLValue(trx, "SELECT COUNT(*) FROM C_AllocationLine WHERE C_AllocationHdr_ID=? AND ((C_Invoice_ID=? AND Amount=?) OR (C_Invoice_ID=? AND Amount=?))", existing, salesId, amount, supplierId, amount.negate());
      if (matched != 2) throw new AdempiereException("El identificador de operación ya corresponde a otra compensación.");
      return existing;
    }
    BigDecimal supplierOpen = supplier.getOpenAmt(false, null);
    BigDecimal salesOpen = sales.getOpenAmt(false, null);
    // Sums the sales invoice's lines on active completed or closed allocations that also carry a
    // negative line for this supplier invoice, i.e. earlier offsets between this pair, so repeated
    // offsets stay within the material contribution in total.
    BigDecimal applied = DB.getSQLValueBDEx(trx, """
      SELECT coalesce(sum(s.Amount),0)
      FROM adempiere.C_AllocationLine s
      JOIN adempiere.C_AllocationHdr h ON h.C_AllocationHdr_ID=s.C_AllocationHdr_ID
      WHERE s.C_Invoice_ID=? AND h.AD_Client_ID=? AND h.AD_Org_ID=? AND h.IsActive='Y'
        AND h.DocStatus IN('CO','CL')
        AND EXISTS(SELECT 1 FROM adempiere.C_AllocationLine a
          WHERE a.C_AllocationHdr_ID=h.C_AllocationHdr_ID AND a.C_Invoice_ID=? AND a.Amount<0)""",
      salesId, Env.getAD_Client_ID(ctx), orgId, supplierId);
    // Example: eligible 100.00 with 70.00 already applied leaves 30.00; if applied exceeds
    // eligible, max keeps available at zero and any positive amount is rejected.
    BigDecimal available = eligible.subtract(applied).max(Env.ZERO);
    if (amount.compareTo(available) > 0) throw new AdempiereException("La compensación supera el aporte de material de esta venta pendiente de aplicar.");
    if (amount.compareTo(supplierOpen) > 0 || amount.compareTo(salesOpen) > 0) throw new AdempiereException("El importe supera el saldo disponible de uno de los documentos.");
    // The date is now, unless either invoice is accounted later; then the latest DateAcct is used
    // so the allocation does not predate its documents.
    Timestamp date = new Timestamp(System.currentTimeMillis());
    if (date.before(supplier.getDateAcct())) date = supplier.getDateAcct();
    if (date.before(sales.getDateAcct())) date = sales.getDateAcct();
    MAllocationHdr allocation = new MAllocationHdr(ctx, true, date, sales.getC_Currency_ID(), description, trx);
    allocation.setAD_Org_ID(orgId);
    allocation.saveEx();
    // Each line carries the open balance left after it; amount 30 on sales open 50 and supplier
    // open 80 gives lines (30, 20) and (−30, −50).
    line(allocation, sales, amount, salesOpen.subtract(amount));
    line(allocation, supplier, amount.negate(), supplierOpen.subtract(amount).negate());
    // Header and lines are already saved in the transaction; throwing lets the caller roll them
    // back.
    if (!allocation.processIt(MAllocationHdr.DOCACTION_Complete)) throw new AdempiereException("No fue posible completar la compensación: " + allocation.getProcessMsg());
    allocation.saveEx();
    return allocation.getC_AllocationHdr_ID();
  }

  /**
   * Returns the C_Payment_ID of a completed vendor payment against the invoice behind a
   * consignment lot of custody type 'C'.
   */
  public static int paySold(Properties ctx, int orgId, int lotId, int bankAccountId, BigDecimal amount, String requestKey, String trx) {
    requireTransaction(trx);
    if (amount == null || amount.signum() <= 0) throw new AdempiereException("Ingrese un importe positivo.");
    String description = "POS Custodia pago " + lockRequest(ctx, requestKey, trx);
    // FOR UPDATE queues concurrent payouts on the same lot; the filters also confine it to active
    // consignment lots of this client and organization.
    int locked = DB.getSQLValue(trx, "SELECT AJ_CustodyLot_ID FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND AJ_CustodyType='C' AND IsActive='Y' FOR UPDATE", lotId, Env.getAD_Client_ID(ctx), orgId);
    if (locked <= 0) throw new AdempiereException("La consignación no está disponible en esta terminal.");
    var role = MRole.getDefault(ctx, false);
    int custodyTable = MTable.getTable_ID("AJ_CustodyLot");
    if (!role.isTableAccess(custodyTable, false) || !role.isRecordAccess(custodyTable, lotId, false)) throw new AdempiereException("Sin permiso para liquidar esta consignación.");
    // The obligation is the invoice owning the lot's invoice line; lock then rejects it if it is
    // absent or outside this organization.
    int invoiceId = DB.getSQLValue(trx, "SELECT il.C_Invoice_ID FROM AJ_CustodyLot l JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID WHERE l.AJ_CustodyLot_ID=?", lotId);
    lock(ctx, orgId, invoiceId, trx);
    MInvoice invoice = invoice(ctx, orgId, invoiceId, trx);
    if (invoice.isSOTrx() || invoice.isCreditMemo()) throw new AdempiereException("La obligación no es una factura proveedor válida.");
    int existing = DB.getSQLValue(trx, "SELECT C_Payment_ID FROM C_Payment WHERE AD_Client_ID=? AND AD_Org_ID=? AND Description=? ORDER BY C_Payment_ID LIMIT 1", Env.getAD_Client_ID(ctx), orgId, description);
    if (existing > 0) {
      MPayment prior = new MPayment(ctx, existing, trx);
      if (!MPayment.DOCSTATUS_Completed.equals(prior.getDocStatus()) && !MPayment.DOCSTATUS_Closed.equals(prior.getDocStatus())) {
        throw new AdempiereException("El pago anterior está pendiente o revertido; revise su estado antes de iniciar otro pago.");
      }
      // A replay must match invoice, amount and bank account; compareTo ignores scale, so 25.0 and
      // 25.00 match.
      if (prior.getC_Invoice_ID() != invoiceId || prior.getPayAmt().compareTo(amount) != 0 || prior.getC_BankAccount_ID() != bankAccountId) {
        throw new AdempiereException("El identificador de operación ya corresponde a otro pago.");
      }
      return existing;
    }
    // Sold share of the obligation is GrandTotal × QtySold / QtyReceived, e.g. 1000.00 × 30 / 120
    // = 250.00; a lot with nothing received yields zero.
    BigDecimal earned = DB.getSQLValueBD(trx, """
      SELECT CASE WHEN l.QtyReceived>0 THEN i.GrandTotal*l.QtySold/l.QtyReceived ELSE 0 END
      FROM AJ_CustodyLot l JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID
      JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID WHERE l.AJ_CustodyLot_ID=?""", lotId);
    BigDecimal available = invoice.getOpenAmt(false, null);
    // Totals payment-linked allocation amounts on the invoice over active completed or closed
    // allocations, taken as absolute values so the stored sign does not matter; payments from any
    // source count.
    BigDecimal supplierPayments = DB.getSQLValueBD(trx, """
      SELECT COALESCE(SUM(ABS(al.Amount)),0)
      FROM C_AllocationLine al
      JOIN C_AllocationHdr ah ON ah.C_AllocationHdr_ID=al.C_AllocationHdr_ID
      WHERE al.C_Invoice_ID=? AND al.C_Payment_ID>0
        AND ah.IsActive='Y' AND ah.DocStatus IN ('CO','CL')""", invoiceId);
    BigDecimal pending = earned.subtract(supplierPayments).max(Env.ZERO);
    // The payment must fit both the unpaid sold share and the invoice's open balance, so the
    // smaller of the two limits it.
    if (amount.compareTo(pending) > 0 || amount.compareTo(available) > 0) throw new AdempiereException("El pago supera el importe vendido pendiente de liquidación: " + pending.toPlainString());
    // Only the stripped scale is checked, so 12.500 passes with precision 2.
    if (amount.stripTrailingZeros().scale() > MCurrency.getStdPrecision(ctx, invoice.getC_Currency_ID())) throw new AdempiereException("Revise la precisión de la moneda.");
    // Needs read access to payments, write access to bank accounts and to this account, and an
    // active account of this client in the invoice currency owned by this organization or
    // organization 0.
    if (!role.isTableAccess(MPayment.Table_ID, false) || !role.isTableAccess(MBankAccount.Table_ID, true)
        || !role.isRecordAccess(MBankAccount.Table_ID, bankAccountId, true)
        || DB.getSQLValue(trx, "SELECT C_BankAccount_ID FROM C_BankAccount WHERE C_BankAccount_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND C_Currency_ID=? AND IsActive='Y'",
          bankAccountId, Env.getAD_Client_ID(ctx), orgId, invoice.getC_Currency_ID()) <= 0) {
      throw new AdempiereException("Configure una cuenta bancaria autorizada en la moneda del documento.");
    }
    MPayment payment = new MPayment(ctx, 0, trx);
    payment.setAD_Org_ID(orgId);
    // Prefers an APP document type of the terminal organization over organization 0, then the
    // default one, then by name and ID.
    int docType = DB.getSQLValue(trx, "SELECT C_DocType_ID FROM C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN(0,?) AND IsActive='Y' AND DocBaseType='APP' ORDER BY AD_Org_ID DESC,IsDefault DESC,Name,C_DocType_ID", Env.getAD_Client_ID(ctx), orgId);
    if (docType <= 0) throw new AdempiereException("Configure un tipo de pago proveedor activo para la organización de la terminal.");
    payment.setC_DocType_ID(docType);
    payment.setIsReceipt(false);
    payment.setC_BankAccount_ID(bankAccountId);
    payment.setC_BPartner_ID(invoice.getC_BPartner_ID());
    // Setting the invoice lets completion allocate the payment to it; isAllocated below checks
    // that this happened.
    payment.setC_Invoice_ID(invoiceId);
    payment.setC_Currency_ID(invoice.getC_Currency_ID());
    payment.setPayAmt(amount);
    payment.setTenderType("A");
    payment.setDateTrx(new Timestamp(System.currentTimeMillis()));
    payment.setDateAcct(payment.getDateTrx());
    payment.setDescription(description);
    payment.saveEx();
    if (!payment.processIt(DocAction.ACTION_Complete)) throw new AdempiereException("No fue posible completar el pago: " + payment.getProcessMsg());
    payment.saveEx();
    if (!payment.isAllocated()) throw new AdempiereException("El pago no quedó asignado a la obligación.");
    return payment.getC_Payment_ID();
  }

  /**
   * Reverses an offset made by compensate in this client and organization; an already reversed
   * header returns without change, so a repeated call does nothing.
   */
  public static void reverse(Properties ctx, int orgId, int allocationId, String trx) {
    requireTransaction(trx);
    // Row-locking the header makes two reversals of the same offset run one after the other, so
    // the second sees the Reversed status.
    if (DB.getSQLValue(trx, "SELECT C_AllocationHdr_ID FROM C_AllocationHdr WHERE C_AllocationHdr_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE", allocationId, Env.getAD_Client_ID(ctx), orgId) <= 0) throw new AdempiereException("La compensación no pertenece a esta terminal.");
    MAllocationHdr allocation = new MAllocationHdr(ctx, allocationId, trx);
    // Only headers whose description starts with PREFIX qualify, besides org, table and record
    // access.
    if (!MRole.getDefault(ctx, false).isOrgAccess(orgId, true)
        || !MRole.getDefault(ctx, false).isTableAccess(MAllocationHdr.Table_ID, false)
        || !MRole.getDefault(ctx, false).isRecordAccess(MAllocationHdr.Table_ID, allocationId, false)
        || allocation.getDescription() == null || !allocation.getDescription().startsWith(PREFIX)) throw new AdempiereException("Sin permiso para anular esta compensación.");
    if (MAllocationHdr.DOCSTATUS_Reversed.equals(allocation.getDocStatus())) return;
    if (!allocation.processIt(DocAction.ACTION_Reverse_Correct)) throw new AdempiereException("No fue posible revertir la compensación: " + allocation.getProcessMsg());
    allocation.saveEx();
  }

  /**
   * Accepts the invoice only if the role can read it and it is an active completed or closed
   * document of the caller's client and the given organization; callers run lock first so the row
   * is already held.
   */
  private static MInvoice invoice(Properties ctx, int orgId, int invoiceId, String trx) {
    MInvoice invoice = new MInvoice(ctx, invoiceId, trx);
    var role = MRole.getDefault(ctx, false);
    boolean completed = MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus()) || MInvoice.DOCSTATUS_Closed.equals(invoice.getDocStatus());
    if (!role.isTableAccess(MInvoice.Table_ID, false) || !role.isRecordAccess(MInvoice.Table_ID, invoiceId, false)
        || invoice.getAD_Client_ID() != Env.getAD_Client_ID(ctx) || invoice.getAD_Org_ID() != orgId
        || !invoice.isActive() || !completed) {
      throw new AdempiereException("Documento no disponible o sin permiso para compensar.");
    }
    return invoice;
  }

  /**
   * Row-locks an invoice after checking that orgId is positive and the role may use that
   * organization and the allocation table; a missing row or one of another client or organization
   * reads as zero and gets the same error.
   */
  private static void lock(Properties ctx, int orgId, int invoiceId, String trx) {
    var role = MRole.getDefault(ctx, false);
    if (orgId <= 0 || !role.isOrgAccess(orgId, true) || !role.isTableAccess(MAllocationHdr.Table_ID, false)
        || DB.getSQLValue(trx, "SELECT C_Invoice_ID FROM C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",
          invoiceId, Env.getAD_Client_ID(ctx), orgId) <= 0) {
      throw new AdempiereException("El documento no pertenece a la organización autorizada de la terminal.");
    }
  }

  /**
   * Adds one allocation line with zero discount and write-off and the given remaining open amount,
   * tied to the invoice's organization and business partner with no order.
   */
  private static void line(MAllocationHdr header, MInvoice invoice, BigDecimal amount, BigDecimal open) {
    MAllocationLine line = new MAllocationLine(header, amount, Env.ZERO, Env.ZERO, open);
    line.setAD_Org_ID(invoice.getAD_Org_ID());
    line.setDocInfo(invoice.getC_BPartner_ID(), 0, invoice.getC_Invoice_ID());
    line.saveEx();
  }

  /**
   * The FOR UPDATE and transaction-scoped advisory locks only hold inside a named transaction, so
   * a null or blank name is refused.
   */
  private static void requireTransaction(String trx) {
    if (trx == null || trx.trim().isEmpty()) {
      throw new AdempiereException("La liquidación requiere una transacción documental activa.");
    }
  }

  // Validates the request key as a UUID and serializes concurrent requests with the same key
  // through a transaction-scoped advisory lock.
  private static String lockRequest(Properties ctx, String requestKey, String trxName) {
    final String normalized;
    try {
      // Parsing and printing again gives one lowercase form, so the same UUID written in upper
      // case maps to the same lock and description.
      normalized = UUID.fromString(requestKey).toString();
    } catch (RuntimeException ex) {
      throw new AdempiereException("El identificador de operación no es un UUID válido.", ex);
    }
    // The key includes the client ID, so equal request keys in different clients do not block each
    // other; PostgreSQL releases this lock when the transaction ends.
    DB.getSQLValueEx(trxName, "SELECT 1 FROM pg_advisory_xact_lock(hashtext(?))",
        Env.getAD_Client_ID(ctx) + ":custody-settlement:" + normalized);
    return normalized;
  }

  private static BigDecimal materialContribution(Properties ctx, int orgId, int supplierId, int salesId, String trx) {
    // For each sales line of a material lot (type 'M') received on the supplier invoice:
    // DeclaredValue × consumed qty / QtyReceived × QtyInvoiced / production output, capped at
    // AJ_MaterialAmt; e.g. 600 × 20/60 × 5/10 = 100, capped at 80. The lateral joins drop
    // productions with no consumption or with no output of the sold product and attribute
    // instance.
    BigDecimal gross = DB.getSQLValueBDEx(trx, """
      SELECT coalesce(sum(least(
        coalesce(s.AJ_MaterialAmt,0),
        c.DeclaredValue * used.Qty / c.QtyReceived * s.QtyInvoiced / output.Qty)),0)
      FROM adempiere.AJ_CustodyLot c
      JOIN adempiere.C_InvoiceLine obligation ON obligation.C_InvoiceLine_ID=c.C_InvoiceLine_ID
      JOIN adempiere.C_InvoiceLine s ON s.AJ_CustodyLot_ID=c.AJ_CustodyLot_ID
      JOIN adempiere.M_Production p ON p.M_Production_ID=s.AJ_CustodyProduction_ID
        AND p.AJ_CustodyLot_ID=c.AJ_CustodyLot_ID
      JOIN LATERAL (
        SELECT sum(m.MovementQty) Qty
        FROM adempiere.AJ_CustodyMovement m
        JOIN adempiere.M_ProductionLine consumed ON consumed.M_ProductionLine_ID=m.M_ProductionLine_ID
        WHERE m.AJ_CustodyLot_ID=c.AJ_CustodyLot_ID AND m.MovementType='C'
          AND consumed.M_Production_ID=p.M_Production_ID
      ) used ON used.Qty>0
      JOIN LATERAL (
        SELECT sum(pl.MovementQty) Qty FROM adempiere.M_ProductionLine pl
        WHERE pl.M_Production_ID=p.M_Production_ID AND pl.M_Product_ID=s.M_Product_ID
          AND pl.M_Product_ID=p.M_Product_ID
          AND coalesce(pl.M_AttributeSetInstance_ID,0)=coalesce(s.M_AttributeSetInstance_ID,0)
          AND pl.MovementQty>0
      ) output ON output.Qty>0
      WHERE obligation.C_Invoice_ID=? AND s.C_Invoice_ID=? AND c.AD_Client_ID=? AND c.AD_Org_ID=?
        AND c.AJ_CustodyType='M' AND c.QtyReceived>0
        AND p.AD_Client_ID=c.AD_Client_ID AND p.AD_Org_ID=c.AD_Org_ID
        AND p.DocStatus IN('CO','CL') AND s.QtyInvoiced>0""",
      supplierId, salesId, Env.getAD_Client_ID(ctx), orgId);
    // The sum is rounded half up to the sales invoice currency precision, e.g. 33.335 becomes
    // 33.34 with precision 2.
    int precision = MCurrency.getStdPrecision(ctx, DB.getSQLValueEx(trx,
      "SELECT C_Currency_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=?", salesId));
    return gross.setScale(precision, RoundingMode.HALF_UP);
  }
}
