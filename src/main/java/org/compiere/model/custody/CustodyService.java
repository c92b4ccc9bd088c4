/*
 * Keeps custody lots, which are quantities of a product held for an owner business partner, and
 * ties each change in a lot's quantity counters to ADempiere documents. receive checks a request,
 * writes the lot, completes a vendor receipt and a zero-tax internal vendor invoice for the
 * declared value, and logs a movement. returnPhysical undoes part of a lot with a vendor return, a
 * credit note and an allocation. The production, shipment and invoice hooks check or move the same
 * counters when those documents are processed. Lots and movements carry a request key that is
 * checked first, so a repeated call is either replayed or rejected.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MBPartner;
import org.compiere.model.MCharge;
import org.compiere.model.MCurrency;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocator;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MTax;
import org.compiere.model.MUOM;
import org.compiere.model.MWarehouse;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class CustodyService {
  private CustodyService() {}

  /**
   * Input for receive. An asiId or authorId of 0 means none, type must be "C" or "M", a null date
   * becomes the current time, and requestKey must be non-blank and at most 120 characters long.
   */
  public static final class ReceiptRequest {
    public int orgId, ownerId, authorId, productId, asiId, locatorId, receiptDocTypeId,
        invoiceDocTypeId, currencyId, priceListId, paymentTermId, taxId;
    public String type, requestKey;
    public BigDecimal quantity, declaredValue;
    public Timestamp date;
  }

  /**
   * Ids of the lot, receipt and internal invoice. They come from the new documents, or on a
   * repeated key from result, which looks them up through the lot's stored line ids.
   */
  public static final class ReceiptResult {
    public final int lotId;
    public final int inOutId;
    public final int invoiceId;

    private ReceiptResult(int lot, int receipt, int invoice) {
      lotId = lot;
      inOutId = receipt;
      invoiceId = invoice;
    }
  }

  /**
   * All checks run before the first row is written. The lot, receipt and invoice are then created
   * in that order inside trx. Nothing here commits, so a failure leaves every row for the caller's
   * transaction to roll back.
   */
  public static ReceiptResult receive(Properties ctx, ReceiptRequest r, String trx) {
    requireTransaction(ctx, r.orgId, trx);
    requireDocumentAccess(ctx);
    positive(r.quantity);
    key(r.requestKey);
    // A declared value may be zero but not negative. The type decides the later path: "C" lots are
    // shipped and sold through afterShipment and afterInvoice, and "M" lots are consumed by
    // production.
    if (r.declaredValue == null
        || r.declaredValue.signum() < 0
        || (!"C".equals(r.type) && !"M".equals(r.type)))
      throw new AdempiereException("Tipo y valor de custodia inválidos");
    // This is a transaction-scoped PostgreSQL advisory lock keyed on client and request key. A
    // second receive with the same key waits until this transaction ends, and its lookup below
    // then finds the first lot instead of creating another.
    DB.getSQLValueEx(
        trx,
        "SELECT 1 FROM pg_advisory_xact_lock(hashtext(?))",
        Env.getAD_Client_ID(ctx) + ":" + r.requestKey);
    PO existing = lotByKey(ctx, r.requestKey, trx);
    // A known key is accepted only when organization, owner, product, author, instance, currency,
    // locator, quantity, value and type all match. A retry then gets the same ids, while a
    // different request reusing the key fails.
    if (existing != null) {
      if (!MRole.getDefault(ctx, false)
          .isRecordAccess(existing.get_Table_ID(), existing.get_ID(), false))
        throw new AdempiereException("Sin permiso para recuperar esta recepción de custodia");
      if (existing.getAD_Org_ID() != r.orgId
          || existing.get_ValueAsInt("Owner_BPartner_ID") != r.ownerId
          || existing.get_ValueAsInt("M_Product_ID") != r.productId
          || existing.get_ValueAsInt("Author_BPartner_ID") != r.authorId
          || existing.get_ValueAsInt("M_AttributeSetInstance_ID") != r.asiId
          || existing.get_ValueAsInt("C_Currency_ID") != r.currencyId
          || existing.get_ValueAsInt("M_Locator_ID") != r.locatorId
          || decimal(existing, "QtyReceived").compareTo(r.quantity) != 0
          || decimal(existing, "DeclaredValue").compareTo(r.declaredValue) != 0
          || !r.type.equals(existing.get_ValueAsString("AJ_CustodyType")))
        throw new AdempiereException("La clave de operación ya identifica otra recepción");
      return result(existing, trx);
    }
    // Rows are loaded by id, then reference rejects ids that load nothing, inactive rows, other
    // clients, organizations other than 0 or r.orgId, and rows the role cannot read.
    MLocator l = new MLocator(ctx, r.locatorId, trx);
    MWarehouse w = new MWarehouse(ctx, l.getM_Warehouse_ID(), trx);
    MProduct p = new MProduct(ctx, r.productId, trx);
    MBPartner o = new MBPartner(ctx, r.ownerId, trx);
    reference(ctx, l, r.orgId, "Ubicación");
    reference(ctx, w, r.orgId, "Bodega");
    reference(ctx, p, r.orgId, "Producto");
    reference(ctx, o, r.orgId, "Propietario");
    // Beyond reference, the locator must belong to exactly this organization, so org 0 is not
    // enough. Its warehouse must be flagged as custody, and the product must be stocked.
    if (l.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || l.getAD_Org_ID() != r.orgId
        || !l.isActive()
        || !w.get_ValueAsBoolean("AJ_IsCustody")
        || !w.isActive()
        || !p.isStocked()
        || p.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || o.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || !o.isActive()) throw new AdempiereException("Producto, propietario o bodega de terceros fuera de alcance");
    // A product without an attribute set takes only asiId 0. A non-zero id must match exactly one
    // instance of this client within the product's attribute set.
    if (p.getM_AttributeSet_ID() == 0 && r.asiId != 0)
      throw new AdempiereException("El producto no admite instancia de atributos");
    if (r.asiId > 0
        && DB.getSQLValueEx(
                trx,
                "SELECT count(*) FROM adempiere.M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? AND M_AttributeSet_ID=?",
                r.asiId,
                Env.getAD_Client_ID(ctx),
                p.getM_AttributeSet_ID())
            != 1) throw new AdempiereException("Identidad de pieza inválida");
    if (r.asiId > 0)
      reference(ctx, new MAttributeSetInstance(ctx, r.asiId, trx), r.orgId, "Lote o serie");
    // The author must be an active partner of this client. This count is checked before reference
    // so that an id from another client is caught here.
    if (r.authorId > 0
        && DB.getSQLValueEx(
                trx,
                "SELECT count(*) FROM adempiere.C_BPartner WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y'",
                r.authorId,
                Env.getAD_Client_ID(ctx))
            != 1) throw new AdempiereException("Autor fuera de la compañía");
    if (r.authorId > 0) {
      reference(ctx, new MBPartner(ctx, r.authorId, trx), r.orgId, "Autor");
      if (r.asiId <= 0)
        throw new AdempiereException(
            "Las piezas con autor requieren lote o serie para conservar su identidad");
      // An author is stamped on the instance once, and only while the instance has no author and
      // no M_Transaction rows. Example: an instance with author 0 and no transactions gets
      // r.authorId. The same instance after any stock transaction, or one already carrying author
      // 17 when 23 is requested, is rejected.
      MAttributeSetInstance identity = new MAttributeSetInstance(ctx, r.asiId, trx);
      int oldAuthor = identity.get_ValueAsInt("Author_BPartner_ID");
      if (oldAuthor != r.authorId) {
        if (oldAuthor != 0
            || DB.getSQLValueEx(
                    trx,
                    "SELECT count(*) FROM adempiere.M_Transaction WHERE M_AttributeSetInstance_ID=?",
                    r.asiId)
                > 0)
          throw new AdempiereException("El autor histórico de la pieza no coincide");
        put(identity, "Author_BPartner_ID", r.authorId);
        identity.saveEx();
      }
    }
    // The value may carry more decimals than the currency only if they are trailing zeros. With
    // precision 2, 12.300 is accepted because it rounds to an equal 12.30, while 12.345 is
    // rejected because it rounds to 12.35.
    if (r.declaredValue.scale() > MCurrency.getStdPrecision(ctx, r.currencyId)
        && r.declaredValue
                .setScale(MCurrency.getStdPrecision(ctx, r.currencyId), RoundingMode.HALF_UP)
                .compareTo(r.declaredValue)
            != 0) throw new AdempiereException("El valor convenido excede la precisión de la moneda");
    // The receipt type needs base MMR and the invoice type base API. Both must be purchase-side
    // and carry the same custody type as the request.
    MDocType rt = docType(ctx, r.receiptDocTypeId, r.type, "MMR", trx);
    MDocType it = docType(ctx, r.invoiceDocTypeId, r.type, "API", trx);
    reference(ctx, rt, r.orgId, "Tipo de recepción");
    reference(ctx, it, r.orgId, "Tipo de obligación");
    // At least one active accounting schema must exist. The two counts further down only look for
    // schemas missing an account, so with no schema they would both pass.
    if (DB.getSQLValueEx(
            trx,
            "SELECT count(*) FROM adempiere.C_AcctSchema WHERE AD_Client_ID=? AND IsActive='Y'",
            Env.getAD_Client_ID(ctx))
        <= 0) throw new AdempiereException("Configure un esquema contable antes de recibir bienes de terceros");
    // The charge comes from the invoice document type, not from the request, so each custody
    // invoice type fixes the account its line posts to.
    int chargeId = it.get_ValueAsInt("AJ_CustodyCharge_ID");
    if (chargeId <= 0 || r.taxId <= 0 || r.priceListId <= 0 || r.paymentTermId <= 0)
      throw new AdempiereException(
          "Configure cargo, impuesto, lista de precios y condición de pago de la obligación interna");
    MCharge charge = new MCharge(ctx, chargeId, trx);
    CustodyAccounting.requireReceipt(ctx, w.get_ID(), chargeId, trx);
    reference(ctx, charge, r.orgId, "Cargo de obligación");
    if (charge.getAD_Client_ID() != Env.getAD_Client_ID(ctx) || !charge.isActive())
      throw new AdempiereException("Cargo de obligación inválido");
    MPriceList priceList = new MPriceList(ctx, r.priceListId, trx);
    reference(ctx, priceList, r.orgId, "Lista de precios");
    MPaymentTerm term = new MPaymentTerm(ctx, r.paymentTermId, trx);
    reference(ctx, term, r.orgId, "Condición de pago");
    MTax tax = new MTax(ctx, r.taxId, trx);
    reference(ctx, tax, r.orgId, "Impuesto");
    // A zero-rate, non-summary tax keeps the invoice grand total equal to the declared value. The
    // price list must be a purchase list in the request currency.
    if (priceList.isSOPriceList()
        || priceList.getC_Currency_ID() != r.currencyId
        || tax.getRate().signum() != 0
        || tax.isSummary()) throw new AdempiereException("La obligación interna exige lista de compra en la moneda convenida e impuesto cero explícito");
    // Counts active schemas with no expense account combination for this charge inside that same
    // schema. A single such schema stops the receipt.
    if (DB.getSQLValueEx(
            trx,
            "SELECT count(*) FROM adempiere.C_AcctSchema s WHERE s.AD_Client_ID=? AND s.IsActive='Y' AND NOT EXISTS(SELECT 1 FROM adempiere.C_Charge_Acct a JOIN adempiere.C_ValidCombination v ON v.C_ValidCombination_ID=a.Ch_Expense_Acct WHERE a.C_Charge_ID=? AND a.C_AcctSchema_ID=s.C_AcctSchema_ID AND a.AD_Client_ID=s.AD_Client_ID AND v.C_AcctSchema_ID=s.C_AcctSchema_ID)",
            Env.getAD_Client_ID(ctx),
            chargeId)
        > 0) throw new AdempiereException("Configure la contrapartida del cargo de obligación para todos los esquemas contables");
    // The same per-schema check for the warehouse's active custody liability account. An entry
    // whose combination belongs to another schema does not count.
    if (DB.getSQLValueEx(
            trx,
            "SELECT count(*) FROM adempiere.C_AcctSchema s WHERE s.AD_Client_ID=? AND s.IsActive='Y' AND NOT EXISTS(SELECT 1 FROM adempiere.AJ_CustodyAcct a JOIN adempiere.C_ValidCombination v ON v.C_ValidCombination_ID=a.CustodyLiability_Acct AND v.C_AcctSchema_ID=a.C_AcctSchema_ID WHERE a.AD_Client_ID=s.AD_Client_ID AND a.C_AcctSchema_ID=s.C_AcctSchema_ID AND a.M_Warehouse_ID=? AND a.IsActive='Y')",
            Env.getAD_Client_ID(ctx),
            w.get_ID())
        > 0) throw new AdempiereException("Configure la cuenta de obligación con el propietario para todos los esquemas contables");
    // The lot is saved before the receipt so its id can be stamped on the receipt and invoice
    // lines. QtyBalance starts equal to QtyReceived, the other counters start at zero, and author
    // 0 is stored as null.
    PO lot = create(ctx, "AJ_CustodyLot", r.orgId, trx);
    put(
        lot,
        "Owner_BPartner_ID",
        r.ownerId,
        "Author_BPartner_ID",
        r.authorId == 0 ? null : r.authorId,
        "AJ_CustodyType",
        r.type,
        "M_Product_ID",
        r.productId,
        "M_AttributeSetInstance_ID",
        r.asiId,
        "M_Locator_ID",
        r.locatorId,
        "QtyReceived",
        r.quantity,
        "QtyBalance",
        r.quantity,
        "QtySold",
        Env.ZERO,
        "QtyShipped",
        Env.ZERO,
        "QtyConsumed",
        Env.ZERO,
        "DeclaredValue",
        r.declaredValue,
        "C_Currency_ID",
        r.currencyId,
        "RequestKey",
        r.requestKey);
    lot.saveEx();
    MInOut io = new MInOut(ctx, 0, trx);
    io.setAD_Org_ID(r.orgId);
    io.setC_DocType_ID(rt.get_ID());
    io.setBPartner(o);
    io.setM_Warehouse_ID(w.get_ID());
    // Movement type V+ makes this a vendor receipt, so completing it adds stock at the custody
    // locator.
    io.setMovementType("V+");
    io.setMovementDate(r.date == null ? new Timestamp(System.currentTimeMillis()) : r.date);
    io.setDateAcct(io.getMovementDate());
    io.saveEx();
    MInOutLine iol = new MInOutLine(io);
    iol.setLine(10);
    iol.setM_Product_ID(r.productId);
    iol.setM_Locator_ID(r.locatorId);
    iol.setM_AttributeSetInstance_ID(r.asiId);
    iol.setC_UOM_ID(p.getC_UOM_ID());
    iol.setQty(r.quantity);
    put(iol, "AJ_CustodyLot_ID", lot.get_ID(), "Author_BPartner_ID", r.authorId == 0 ? null : r.authorId);
    iol.saveEx();
    // This back-link from lot to receipt line is later read by returnPhysical to copy product,
    // UOM, locator and instance, and by result when a key is replayed.
    put(lot, "M_InOutLine_ID", iol.get_ID());
    lot.saveEx();
    // The receipt goes through CustodyGuard before it is completed, so an exception raised there
    // stops before stock moves.
    CustodyGuard.validate(io);
    complete(io);
    // The internal vendor invoice records what is owed to the owner: one charge line with quantity
    // 1 priced at the declared value, dated and accounted like the receipt.
    MInvoice inv = new MInvoice(ctx, 0, trx);
    inv.setAD_Org_ID(r.orgId);
    inv.setIsSOTrx(false);
    inv.setBPartner(o);
    inv.setC_DocTypeTarget_ID(it.get_ID());
    inv.setM_PriceList_ID(r.priceListId);
    inv.setC_Currency_ID(r.currencyId);
    inv.setC_PaymentTerm_ID(r.paymentTermId);
    inv.setDateInvoiced(io.getMovementDate());
    inv.setDateAcct(io.getDateAcct());
    inv.setIsTaxIncluded(false);
    inv.saveEx();
    // The text names product, quantity with UOM, instance, receipt number and lot id, and is
    // written to both header and line so the obligation can be traced back to the piece.
    String piece = p.getValue() + " - " + p.getName() + "; cantidad " + r.quantity.toPlainString()
        + " " + MUOM.get(ctx, p.getC_UOM_ID()).getName()
        + (r.asiId > 0
            ? "; lote/serie " + new MAttributeSetInstance(ctx, r.asiId, trx).getDescription()
            : "")
        + "; recepción " + io.getDocumentNo() + "; lote de custodia " + lot.get_ID();
    inv.setDescription("Obligación interna de custodia. " + piece);
    inv.saveEx();
    MInvoiceLine il = new MInvoiceLine(inv);
    il.setLine(10);
    il.setC_Charge_ID(chargeId);
    il.setQty(Env.ONE);
    il.setPrice(r.declaredValue);
    il.setC_Tax_ID(r.taxId);
    il.setDescription(piece);
    put(il, "AJ_CustodyLot_ID", lot.get_ID(), "Author_BPartner_ID", r.authorId == 0 ? null : r.authorId);
    il.saveEx();
    complete(inv);
    // The invoice line id is stored only after completion. returnPhysical reads it to find the
    // charge, tax, price list and currency for the credit note.
    put(lot, "C_InvoiceLine_ID", il.get_ID());
    lot.saveEx();
    movement(ctx, lot, "R", r.quantity, iol.get_ID(), il.get_ID(), r.requestKey, trx);
    return new ReceiptResult(lot.get_ID(), io.get_ID(), inv.get_ID());
  }

  /**
   * Returns qty from the lot's unsold, unused balance to the owner and credits the matching share
   * of the obligation. It returns the id of the return shipment, including when a key is replayed.
   */
  public static int returnPhysical(
      Properties ctx, int lotId, BigDecimal qty, String requestKey, String trx) {
    positive(qty);
    key(requestKey);
    // The lot row is locked before the key lookup and balance check, so two returns on the same
    // lot cannot both pass the check.
    PO lot = lockedLot(ctx, lotId, trx);
    requireDocumentAccess(ctx);
    PO prev =
        new Query(ctx, "AJ_CustodyMovement", "AD_Client_ID=? AND RequestKey=?", trx)
            .setParameters(Env.getAD_Client_ID(ctx), requestKey)
            .first();
    // A key that was already used replays only a "D" movement on the same lot with the same
    // quantity. The id returned is the shipment holding that earlier movement's line.
    if (prev != null) {
      if (prev.get_ValueAsInt("AJ_CustodyLot_ID") != lotId
          || !"D".equals(prev.get_ValueAsString("MovementType"))
          || decimal(prev, "MovementQty").compareTo(qty) != 0)
        throw new AdempiereException("Clave de devolución ya utilizada");
      return DB.getSQLValueEx(
          trx,
          "SELECT M_InOut_ID FROM adempiere.M_InOutLine WHERE M_InOutLine_ID=?",
          prev.get_ValueAsInt("M_InOutLine_ID"));
    }
    // Example: with QtyBalance 3, a return of 4 fails and a return of 3 passes. Shipped, consumed
    // and earlier returned units have already left the balance.
    if (qty.compareTo(decimal(lot, "QtyBalance")) > 0)
      throw new AdempiereException("La devolución excede el saldo no vendido ni utilizado");
    MInOutLine oldIoLine = new MInOutLine(ctx, lot.get_ValueAsInt("M_InOutLine_ID"), trx);
    MInOut oldIo = new MInOut(ctx, oldIoLine.getM_InOut_ID(), trx);
    MInOut io = new MInOut(ctx, 0, trx);
    io.setAD_Org_ID(lot.getAD_Org_ID());
    io.setC_DocType_ID(oldIo.getC_DocType_ID());
    io.setBPartner(new MBPartner(ctx, lot.get_ValueAsInt("Owner_BPartner_ID"), trx));
    io.setM_Warehouse_ID(oldIo.getM_Warehouse_ID());
    // V- with a reference to the original receipt makes this a vendor return out of the same
    // warehouse, using the same document type.
    io.setMovementType("V-");
    io.setRef_InOut_ID(oldIo.get_ID());
    io.saveEx();
    MInOutLine iol = new MInOutLine(io);
    iol.setLine(10);
    iol.setM_Product_ID(oldIoLine.getM_Product_ID());
    iol.setC_UOM_ID(oldIoLine.getC_UOM_ID());
    iol.setM_Locator_ID(oldIoLine.getM_Locator_ID());
    iol.setM_AttributeSetInstance_ID(oldIoLine.getM_AttributeSetInstance_ID());
    iol.setQty(qty);
    put(iol, "AJ_CustodyLot_ID", lotId, "Author_BPartner_ID", lot.get_Value("Author_BPartner_ID"));
    iol.saveEx();
    MInvoiceLine oldInvoiceLine =
        new MInvoiceLine(ctx, lot.get_ValueAsInt("C_InvoiceLine_ID"), trx);
    MInvoice oldInvoice = new MInvoice(ctx, oldInvoiceLine.getC_Invoice_ID(), trx);
    // Locks the original invoice row for the rest of the transaction before its open amount is
    // read for the allocation.
    DB.getSQLValueEx(
        trx,
        "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
        oldInvoice.get_ID(),
        Env.getAD_Client_ID(ctx));
    // Takes the lowest-id active APC type of this client, in org 0 or the lot's org, with the
    // lot's custody type and the original line's charge. The return shipment is completed only
    // after this lookup succeeds.
    int creditType =
        DB.getSQLValueEx(
            trx,
            "SELECT min(C_DocType_ID) FROM adempiere.C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN(0,?) AND IsActive='Y' AND IsSOTrx='N' AND DocBaseType='APC' AND AJ_CustodyType=? AND AJ_CustodyCharge_ID=?",
            Env.getAD_Client_ID(ctx),
            lot.getAD_Org_ID(),
            lot.get_Value("AJ_CustodyType"),
            oldInvoiceLine.getC_Charge_ID());
    if (creditType <= 0) throw new AdempiereException("Configure nota de crédito interna de custodia para devolver la obligación");
    complete(io);
    MInvoice credit = new MInvoice(ctx, 0, trx);
    credit.setAD_Org_ID(lot.getAD_Org_ID());
    credit.setIsSOTrx(false);
    credit.setBPartner(new MBPartner(ctx, lot.get_ValueAsInt("Owner_BPartner_ID"), trx));
    credit.setC_DocTypeTarget_ID(creditType);
    credit.setM_PriceList_ID(oldInvoice.getM_PriceList_ID());
    credit.setC_Currency_ID(oldInvoice.getC_Currency_ID());
    credit.setC_PaymentTerm_ID(oldInvoice.getC_PaymentTerm_ID());
    credit.setRef_Invoice_ID(oldInvoice.get_ID());
    credit.saveEx();
    // The quantity already returned is derived, not stored: units gone from the balance minus
    // those shipped and consumed. Example: received 10, balance 4, shipped 3, consumed 1 gives 2
    // returned.
    BigDecimal returned =
        decimal(lot, "QtyReceived")
            .subtract(decimal(lot, "QtyBalance"))
            .subtract(decimal(lot, "QtyShipped"))
            .subtract(decimal(lot, "QtyConsumed"));
    BigDecimal priorCredit =
        DB.getSQLValueBDEx(
            trx,
            "SELECT coalesce(sum(i.LineNetAmt),0) FROM adempiere.AJ_CustodyMovement m JOIN adempiere.C_InvoiceLine i ON i.C_InvoiceLine_ID=m.C_InvoiceLine_ID WHERE m.AJ_CustodyLot_ID=? AND m.MovementType='D' AND m.AD_Client_ID=?",
            lotId,
            Env.getAD_Client_ID(ctx));
    // The credit is computed on the running total and reduced by earlier credits, so rounding does
    // not build up. Example: value 100 over 3 units returned one at a time gives 33.33, then 66.67
    // − 33.33 = 33.34, then 100 − 66.67 = 33.33, which sums to 100.
    BigDecimal amount =
        decimal(lot, "DeclaredValue")
            .multiply(returned.add(qty))
            .divide(
                decimal(lot, "QtyReceived"),
                MCurrency.getStdPrecision(ctx, oldInvoice.getC_Currency_ID()),
                RoundingMode.HALF_UP)
            .subtract(priorCredit);
    MInvoiceLine cl = new MInvoiceLine(credit);
    cl.setC_Charge_ID(oldInvoiceLine.getC_Charge_ID());
    cl.setQty(Env.ONE);
    cl.setPrice(amount);
    cl.setC_Tax_ID(oldInvoiceLine.getC_Tax_ID());
    put(cl, "AJ_CustodyLot_ID", lotId);
    cl.saveEx();
    complete(credit);
    // Allocates no more than the original invoice still owes and no more than the credit. Example:
    // open 300 and credit 500 allocate 300, while open 0 skips the allocation.
    BigDecimal open = oldInvoice.getOpenAmt(false, null).max(Env.ZERO).min(credit.getGrandTotal());
    if (open.signum() > 0) {
      MAllocationHdr alloc =
          new MAllocationHdr(
              ctx,
              false,
              credit.getDateInvoiced(),
              credit.getC_Currency_ID(),
              "Devolución de custodia",
              trx);
      alloc.setAD_Org_ID(lot.getAD_Org_ID());
      alloc.saveEx();
      // The two lines carry opposite amounts, so the allocation nets to zero and the credit note
      // offsets the open part of the original invoice.
      MAllocationLine payment =
          new MAllocationLine(alloc, open.negate(), Env.ZERO, Env.ZERO, Env.ZERO);
      payment.setC_Invoice_ID(oldInvoice.get_ID());
      payment.setC_BPartner_ID(oldInvoice.getC_BPartner_ID());
      payment.saveEx();
      MAllocationLine accrual =
          new MAllocationLine(alloc, open, Env.ZERO, Env.ZERO, Env.ZERO);
      accrual.setC_Invoice_ID(credit.get_ID());
      accrual.setC_BPartner_ID(credit.getC_BPartner_ID());
      accrual.saveEx();
      complete(alloc);
    }
    // The balance drops only after every document is completed. The "D" movement then records the
    // return line, the credit line and the key used for replay.
    put(lot, "QtyBalance", decimal(lot, "QtyBalance").subtract(qty));
    lot.saveEx();
    movement(ctx, lot, "D", qty, iol.get_ID(), cl.get_ID(), requestKey, trx);
    return io.get_ID();
  }

  /**
   * Checks a production before it runs but changes no counters. Reversals of productions that
   * involve custody are handed to CustodyProductionReversal instead.
   */
  public static void beforeProduction(MProduction production) {
    if (!CustodyGuard.installed(production.get_TrxName())) return;
    if (production.isReversal() && CustodyProductionReversal.hasCustody(production)) {
      CustodyProductionReversal.validateReversal(production);
      return;
    }
    List<MProductionLine> lines = new ArrayList<>(Arrays.asList(production.getLines()));
    // Lines are sorted by lot id so each lot row is locked in ascending order, the same order for
    // every production that goes through here.
    lines.sort(Comparator.comparingInt(l -> l.get_ValueAsInt("AJ_CustodyLot_ID")));
    Map<Integer, BigDecimal> required = new HashMap<>();
    for (MProductionLine line : lines) {
      int lotId = line.get_ValueAsInt("AJ_CustodyLot_ID");
      int custodyLocation =
          DB.getSQLValueEx(
              production.get_TrxName(),
              "SELECT count(*) FROM adempiere.M_Locator l JOIN adempiere.M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID WHERE l.M_Locator_ID=? AND w.AJ_IsCustody='Y'",
              line.getM_Locator_ID());
      // A line is skipped only if it has no lot and is not at a custody locator. Either condition
      // alone sends it through the checks below.
      if (lotId == 0 && custodyLocation == 0) continue;
      PO lot = lockedLot(production.getCtx(), lotId, production.get_TrxName());
      // The locator must be a custody one. The line must be a consumption, with negative quantity,
      // from an "M" lot with the same product, locator and instance, and the production header
      // must name the same lot.
      if (custodyLocation != 1
          || line.getMovementQty().signum() >= 0
          || !"M".equals(lot.get_ValueAsString("AJ_CustodyType"))
          || lot.get_ValueAsInt("M_Product_ID") != line.getM_Product_ID()
          || lot.get_ValueAsInt("M_Locator_ID") != line.getM_Locator_ID()
          || lot.get_ValueAsInt("M_AttributeSetInstance_ID") != line.getM_AttributeSetInstance_ID()
          || production.get_ValueAsInt("AJ_CustodyLot_ID") != lotId)
        throw new AdempiereException(
            "Asigne explícitamente el lote de material del encargo a la producción y su componente");
      // Quantities add up per lot across lines. Example: lines of −3 and −2 on a lot with balance
      // 4 pass at 3 and fail at 5.
      BigDecimal q = required.getOrDefault(lotId, Env.ZERO).add(line.getMovementQty().abs());
      required.put(lotId, q);
      if (q.compareTo(decimal(lot, "QtyBalance")) > 0)
        throw new AdempiereException("Material del cliente insuficiente para el encargo");
    }
  }

  /**
   * Runs after a production. For each line with a lot it moves the consumed quantity from
   * QtyBalance to QtyConsumed and writes a "C" movement.
   */
  public static void afterProduction(MProduction production) {
    if (!CustodyGuard.installed(production.get_TrxName())) return;
    if (production.isReversal() && CustodyProductionReversal.hasCustody(production)) {
      CustodyProductionReversal.restore(production);
      return;
    }
    for (MProductionLine line : production.getLines()) {
      int id = line.get_ValueAsInt("AJ_CustodyLot_ID");
      if (id > 0) {
        PO lot = lockedLot(production.getCtx(), id, production.get_TrxName());
        // The key is built from production and line ids, so a second run for the same line finds
        // its movement and skips it.
        String operation = "PRODUCTION:" + production.get_ID() + ":" + line.get_ID();
        if (DB.getSQLValueEx(
                production.get_TrxName(),
                "SELECT count(*) FROM adempiere.AJ_CustodyMovement WHERE AD_Client_ID=? AND RequestKey=?",
                production.getAD_Client_ID(),
                operation)
            > 0) continue;
        BigDecimal qty = line.getMovementQty().abs();
        // The consumption must have produced at least one negative inventory transaction for this
        // line, and it must still fit in the balance.
        if (DB.getSQLValueEx(
                    production.get_TrxName(),
                    "SELECT count(*) FROM adempiere.M_Transaction WHERE M_ProductionLine_ID=? AND MovementQty<0",
                    line.get_ID())
                <= 0
            || qty.compareTo(decimal(lot, "QtyBalance")) > 0)
          throw new AdempiereException("Falta consumo físico válido de material del cliente");
        put(
            lot,
            "QtyBalance",
            decimal(lot, "QtyBalance").subtract(qty),
            "QtyConsumed",
            decimal(lot, "QtyConsumed").add(qty));
        lot.saveEx();
        PO m = create(production.getCtx(), "AJ_CustodyMovement", lot.getAD_Org_ID(), production.get_TrxName());
        put(
            m,
            "AJ_CustodyLot_ID",
            id,
            "MovementType",
            "C",
            "MovementQty",
            qty,
            "M_ProductionLine_ID",
            line.get_ID(),
            "RequestKey",
            operation);
        m.saveEx();
      }
    }
  }

  /**
   * Records that qty of already shipped units was invoiced. Only QtySold changes, because the
   * balance already dropped when the units were shipped.
   */
  public static void sell(
      Properties ctx, int lotId, BigDecimal qty, int invoiceLineId, String requestKey, String trx) {
    positive(qty);
    key(requestKey);
    PO lot = lockedLot(ctx, lotId, trx);
    PO prior =
        new Query(ctx, "AJ_CustodyMovement", "AD_Client_ID=? AND RequestKey=?", trx)
            .setParameters(Env.getAD_Client_ID(ctx), requestKey)
            .first();
    // Repeating a key with the same lot, invoice line and quantity does nothing. Any difference
    // throws.
    if (prior != null) {
      if (prior.get_ValueAsInt("AJ_CustodyLot_ID") == lotId
          && prior.get_ValueAsInt("C_InvoiceLine_ID") == invoiceLineId
          && decimal(prior, "MovementQty").compareTo(qty) == 0) return;
      throw new AdempiereException("Clave de venta reutilizada con otros datos");
    }
    // Finds the lowest shipment line that this invoice line refers to. That line must carry the
    // lot, have at least qty, and belong to a completed or closed C- shipment in the lot's org
    // whose invoice has the same client, org, partner and the lot's currency.
    int ioLine =
        DB.getSQLValueEx(
            trx,
            "SELECT min(l.M_InOutLine_ID) FROM adempiere.M_InOutLine l JOIN adempiere.M_InOut h ON h.M_InOut_ID=l.M_InOut_ID JOIN adempiere.C_InvoiceLine i ON i.M_InOutLine_ID=l.M_InOutLine_ID JOIN adempiere.C_Invoice invoice ON invoice.C_Invoice_ID=i.C_Invoice_ID WHERE i.C_InvoiceLine_ID=? AND l.AJ_CustodyLot_ID=? AND h.DocStatus IN('CO','CL') AND h.AD_Client_ID=? AND h.AD_Org_ID=? AND h.MovementType='C-' AND l.MovementQty>=? AND invoice.AD_Client_ID=h.AD_Client_ID AND invoice.AD_Org_ID=h.AD_Org_ID AND invoice.C_BPartner_ID=h.C_BPartner_ID AND invoice.C_Currency_ID=?",
            invoiceLineId,
            lotId,
            Env.getAD_Client_ID(ctx),
            lot.getAD_Org_ID(),
            qty,
            lot.get_ValueAsInt("C_Currency_ID"));
    // Example: shipped 5 and sold 3 allow at most 2 more. CustodySalesReversal can lower the limit
    // further for that shipment line.
    if (ioLine <= 0
        || qty.compareTo(decimal(lot, "QtyShipped").subtract(decimal(lot, "QtySold"))) > 0
        || qty.compareTo(CustodySalesReversal.availableToInvoice(ioLine, lotId, trx)) > 0)
      throw new AdempiereException("La venta requiere una salida física completa aún no facturada de la pieza");
    put(lot, "QtySold", decimal(lot, "QtySold").add(qty));
    lot.saveEx();
    movement(ctx, lot, "S", qty, ioLine, invoiceLineId, requestKey, trx);
  }

  /**
   * A return received into a custody warehouse is handed to CustodySalesReversal. Otherwise only
   * customer C- shipments reduce "C" lots.
   */
  public static void afterShipment(MInOut io) {
    if (CustodySalesReversal.isIncomingReturn(io)
        && CustodyGuard.installed(io.get_TrxName())
        && DB.getSQLValueEx(
                io.get_TrxName(),
                "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AJ_IsCustody='Y'",
                io.getM_Warehouse_ID())
            > 0) {
      CustodySalesReversal.afterMovement(io);
      return;
    }
    if (!io.isSOTrx() || !"C-".equals(io.getMovementType())
        || !CustodyGuard.installed(io.get_TrxName())) return;
    for (MInOutLine line : io.getLines(false)) {
      int lotId = line.get_ValueAsInt("AJ_CustodyLot_ID");
      if (lotId > 0) {
        PO lot = lockedLot(io.getCtx(), lotId, io.get_TrxName());
        if ("C".equals(lot.get_ValueAsString("AJ_CustodyType"))) {
          // A key per shipment line makes a repeated completion skip lines already recorded.
          String operation = "SHIPMENT:" + line.get_ID();
          if (DB.getSQLValueEx(
                  io.get_TrxName(),
                  "SELECT count(*) FROM adempiere.AJ_CustodyMovement WHERE AD_Client_ID=? AND RequestKey=?",
                  io.getAD_Client_ID(),
                  operation)
              > 0) continue;
          // A zero or negative line quantity throws instead of being skipped.
          BigDecimal qty = line.getMovementQty();
          positive(qty);
          if (qty.compareTo(decimal(lot, "QtyBalance")) > 0)
            throw new AdempiereException("Saldo de consignación insuficiente");
          put(
              lot,
              "QtyBalance",
              decimal(lot, "QtyBalance").subtract(qty),
              "QtyShipped",
              decimal(lot, "QtyShipped").add(qty));
          lot.saveEx();
          // The "O" movement links only the shipment line. Its invoice line is stored as null
          // until sell records the sale separately.
          movement(io.getCtx(), lot, "O", qty, line.get_ID(), 0, operation, io.get_TrxName());
        }
      }
    }
  }

  /**
   * Credit memos and reversals of customer invoices go to CustodySalesReversal. Other customer
   * invoices record a sale for each line on a "C" lot.
   */
  public static void afterInvoice(MInvoice invoice) {
    if (!invoice.isSOTrx() || !CustodyGuard.installed(invoice.get_TrxName())) return;
    if (invoice.isCreditMemo() || invoice.isReversal()) {
      CustodySalesReversal.afterCredit(invoice);
      return;
    }
    for (MInvoiceLine line : invoice.getLines()) {
      int lotId = line.get_ValueAsInt("AJ_CustodyLot_ID");
      if (lotId > 0) {
        PO lot = lockedLot(invoice.getCtx(), lotId, invoice.get_TrxName());
        // The key "INVOICE:" plus the line id makes a rerun a no-op through sell's replay check.
        if ("C".equals(lot.get_ValueAsString("AJ_CustodyType")))
          sell(
              invoice.getCtx(),
              lotId,
              line.getQtyInvoiced(),
              line.get_ID(),
              "INVOICE:" + line.get_ID(),
              invoice.get_TrxName());
      }
    }
  }

  /**
   * Locks a lot row, checks organization and table access, then loads it. Every hook and public
   * method that changes a lot uses it first.
   */
  private static PO lockedLot(Properties ctx, int id, String trx) {
    if (trx == null || trx.trim().isEmpty())
      throw new AdempiereException("Custodia requiere transacción del documento");
    // FOR UPDATE holds the row until the transaction ends. A missing lot gives -1 from
    // getSQLValueEx, which requireTransaction rejects as an organization.
    int org =
        DB.getSQLValueEx(
            trx,
            "SELECT AD_Org_ID FROM adempiere.AJ_CustodyLot WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=? FOR UPDATE",
            id,
            Env.getAD_Client_ID(ctx));
    requireTransaction(ctx, org, trx);
    PO lot =
        new Query(ctx, "AJ_CustodyLot", "AJ_CustodyLot_ID=? AND AD_Client_ID=?", trx)
            .setParameters(id, Env.getAD_Client_ID(ctx))
            .first();
    if (lot == null
        || !MRole.getDefault(ctx, false)
            .isRecordAccess(lot.get_Table_ID(), id, false))
      throw new AdempiereException("Sin permiso para esta pieza");
    return lot;
  }

  /**
   * Needs a named transaction, a real client, and an org above 0 that the role may access. The
   * role also needs read-write access to both custody tables.
   */
  private static void requireTransaction(Properties ctx, int org, String trx) {
    if (trx == null
        || trx.trim().isEmpty()
        || Env.getAD_Client_ID(ctx) <= 0
        || org <= 0
        || !MRole.getDefault(ctx, false).isOrgAccess(org, true)
        || !MRole.getDefault(ctx, false)
            .isTableAccess(
                MTable.getTable_ID("AJ_CustodyLot"), false))
      throw new AdempiereException(
          "Transacción, compañía u organización no autorizada para custodia");
    if (!MRole.getDefault(ctx, false)
        .isTableAccess(
            MTable.getTable_ID("AJ_CustodyMovement"),
            false)) throw new AdempiereException("Sin permiso para movimientos de custodia");
  }

  /**
   * isTableAccess with false requires read-write access. getWindowAccess must be TRUE, meaning the
   * purchase window of shipments and invoices is editable, not merely visible.
   */
  private static void requireDocumentAccess(Properties ctx) {
    MRole role = MRole.getDefault(ctx, false);
    for (String table : new String[] {"M_InOut", "M_InOutLine", "C_Invoice", "C_InvoiceLine"})
      if (!role.isTableAccess(MTable.getTable_ID(table), false))
        throw new AdempiereException("Sin permiso de escritura para " + table);
    for (String table : new String[] {"M_InOut", "C_Invoice"}) {
      int window = MTable.get(ctx, table).getPO_Window_ID();
      if (window <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(window)))
        throw new AdempiereException(
            "La ventana de compras de " + table + " debe estar asignada y ser editable");
    }
  }

  /**
   * Only read access is needed on referenced rows. Org 0 rows are shared with every organization,
   * and other rows must belong to org.
   */
  private static void reference(Properties ctx, PO row, int org, String label) {
    MRole role = MRole.getDefault(ctx, false);
    if (row.get_ID() <= 0
        || !row.isActive()
        || row.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || (row.getAD_Org_ID() != 0 && row.getAD_Org_ID() != org)
        || !role.isTableAccess(row.get_Table_ID(), true)
        || !role.isRecordAccess(row.get_Table_ID(), row.get_ID(), true))
      throw new AdempiereException(
          label + " no disponible para esta compañía, organización o rol");
  }

  private static PO lotByKey(Properties ctx, String key, String trx) {
    return new Query(ctx, "AJ_CustodyLot", "AD_Client_ID=? AND RequestKey=?", trx)
        .setParameters(Env.getAD_Client_ID(ctx), key)
        .first();
  }

  /**
   * Rebuilds a receive result from the lot's stored receipt and invoice line ids.
   */
  private static ReceiptResult result(PO lot, String trx) {
    return new ReceiptResult(
        lot.get_ID(),
        DB.getSQLValueEx(
            trx,
            "SELECT M_InOut_ID FROM adempiere.M_InOutLine WHERE M_InOutLine_ID=?",
            lot.get_ValueAsInt("M_InOutLine_ID")),
        DB.getSQLValueEx(
            trx,
            "SELECT C_Invoice_ID FROM adempiere.C_InvoiceLine WHERE C_InvoiceLine_ID=?",
            lot.get_ValueAsInt("C_InvoiceLine_ID")));
  }

  /**
   * Creates an empty row of the named table through its model class, with the organization set and
   * nothing saved yet.
   */
  private static PO create(Properties ctx, String table, int org, String trx) {
    PO p = MTable.get(ctx, table).getPO(0, trx);
    p.setAD_Org_ID(org);
    return p;
  }

  /**
   * Writes one movement row in the lot's organization. A zero line id is stored as null.
   */
  private static void movement(
      Properties ctx,
      PO lot,
      String type,
      BigDecimal qty,
      int line,
      int invoiceLine,
      String key,
      String trx) {
    PO m = create(ctx, "AJ_CustodyMovement", lot.getAD_Org_ID(), trx);
    put(
        m,
        "AJ_CustodyLot_ID",
        lot.get_ID(),
        "MovementType",
        type,
        "MovementQty",
        qty,
        "M_InOutLine_ID",
        line == 0 ? null : line,
        "C_InvoiceLine_ID",
        invoiceLine == 0 ? null : invoiceLine,
        "RequestKey",
        key);
    m.saveEx();
  }

  /**
   * Values come in column-name and value pairs. A column that rejects its value throws, so an
   * unknown column name is not silently ignored.
   */
  private static void put(PO p, Object... values) {
    for (int i = 0; i < values.length; i += 2)
      if (!p.set_ValueOfColumnReturningBoolean((String) values[i], values[i + 1]))
        throw new AdempiereException("No se pudo asignar " + values[i]);
  }

  /**
   * A null column reads as zero, so counters never set still add and compare.
   */
  private static BigDecimal decimal(PO p, String c) {
    Object v = p.get_Value(c);
    return v == null ? Env.ZERO : (BigDecimal) v;
  }

  /**
   * Loads a document type and requires this client, active, purchase-side, the expected base type
   * and the request's custody type.
   */
  private static MDocType docType(Properties ctx, int id, String type, String base, String trx) {
    MDocType d = new MDocType(ctx, id, trx);
    if (d.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || !d.isActive()
        || d.isSOTrx()
        || !base.equals(d.getDocBaseType())
        || !type.equals(d.get_ValueAsString("AJ_CustodyType")))
      throw new AdempiereException("Tipo de documento de custodia inválido");
    return d;
  }

  /**
   * Completes a document and requires status CO, so a process that returns true but leaves another
   * status still throws. Runtime exceptions pass through unchanged.
   */
  private static void complete(DocAction d) {
    try {
      if (!d.processIt("CO") || !"CO".equals(d.getDocStatus()))
        throw new AdempiereException(d.getProcessMsg());
      ((PO) d).saveEx();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new AdempiereException("No se pudo completar documento de custodia", e);
    }
  }

  private static void positive(BigDecimal n) {
    if (n == null || n.signum() <= 0) throw new AdempiereException("Ingrese cantidad positiva");
  }

  /**
   * Only null, blank or keys longer than 120 characters are rejected.
   */
  private static void key(String k) {
    if (k == null || k.trim().isEmpty() || k.length() > 120)
      throw new AdempiereException("Clave de operación inválida");
  }
}
