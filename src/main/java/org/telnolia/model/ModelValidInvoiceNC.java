/*
 * Checks sales credit memos against the invoice named in AJ_RefDoc_ID and, when a material-return
 * credit memo completes, books a completed customer-return receipt for its stocked lines.
 * modelChange runs the per-line product, quantity and price checks when an invoice line is
 * changed. docValidate repeats those checks for every line before completion and adds a
 * per-product available-quantity check for return credit memos. It also reverses the linked return
 * receipts before the invoice is reversed, and calls InvoiceReturn after completion. Each check
 * has its own isValidationEnabled key, and all of them share getSourceInvoiceId and the document
 * type helpers.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.SalesReservationService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * The only instance state is the client id captured in initialize, which getAD_Client_ID reports;
 * it stays -1 when initialize receives no client.
 */
public class ModelValidInvoiceNC
    extends AbstractValidatingEKModel
    implements ModelValidator
{

  /**    Logger    */
  private static CLogger log = CLogger.getCLogger(ModelValidInvoiceNC.class);
  /** Client Info */
  private int m_AD_Client_ID = -1;

  /**
   *    Initialize Validation
   *    @param engine validation engine
   *    @param client client
   */
  @Override
  public void initialize(ModelValidationEngine engine, MClient client)
  {
    // A null client leaves m_AD_Client_ID at -1 and changes only the log message; the
    // registrations below run in both cases.
    if (client != null)
    {
      m_AD_Client_ID = client.getAD_Client_ID();
      log.info(client.toString());
    }
    else
    {
      log.info("Initializing global validator: " + this.toString());
    }

    // Routes line changes to modelChange and invoice document events to docValidate; the
    // instanceof checks in those methods expect exactly these two tables.
    engine.addModelChange("C_InvoiceLine", this);
    engine.addDocValidate("C_Invoice", this);
  }

  /**
   * Returns null when nothing is wrong, otherwise the failing messages joined with no separator.
   * Only TYPE_BEFORE_CHANGE events do any work, so lines being created are not checked here.
   */
  @Override
  public String modelChange(PO po, int type) throws Exception
  {
    String error = "";
    if (!(po instanceof MInvoiceLine))
      return null;

    MInvoiceLine il = (MInvoiceLine) po;
    // The header is loaded by id in the line's transaction and supplies the processed flag,
    // document type and reference that the checks below read.
    MInvoice inv = new MInvoice(il.getCtx(), il.getC_Invoice_ID(), il.get_TrxName());

    // Changing the return disposition of a processed credit memo is refused on its own, without
    // running the other checks.
    if (    type == TYPE_BEFORE_CHANGE
        && il.is_ValueChanged("EK_ReturnDisposition")
        && inv.isProcessed())
    {
      return "No puede cambiar el tipo de devolución de una nota de crédito procesada.";
    }

    if (type == TYPE_BEFORE_CHANGE)
    {
      // A failing check is called once in the condition and again to fetch its message, so its
      // queries run twice; a passing check adds nothing.
      if (    isValidationEnabled("ValidLineProduct", po) 
          &&  ValidLineProduct(il,inv)!=null)
      {
        error += ValidLineProduct(il,inv);
      }
      if (    isValidationEnabled("ValidLineQty", po)
          &&  ValidLineQty(il,inv)!=null)
      {
        error += ValidLineQty(il,inv);
      }
      if (    isValidationEnabled("ValidLinePrice", po)
          &&  ValidLinePrice(il,inv)!=null)
      {
        error += ValidLinePrice(il,inv);
      }
    }
    // Maps the empty accumulator to null, the value that lets the change proceed.
    return error == "" ? null : error;
  }

  /**
   * Notas de credito que correspondan a Notas de Debito, o notas de credito
   * cuyo tipo de documento no es de devolución, no deben verificar coincidencia
   * con la factura original.
   */
  private boolean mustSkipReferenceValidation(MInvoice inv)
  {
    // AJ_CodRef value 2 always skips the reference checks. Value 3 skips them unless the document
    // type name, upper-cased and with its accents folded, contains DEVOLUCION. Any other value
    // never skips. Example: "Nota de Crédito Devolución" becomes "NOTA DE CREDITO DEVOLUCION", so
    // that memo is still validated.
    int AJ_CodRef_id = inv.get_ValueAsInt("AJ_CodRef");

    if (AJ_CodRef_id == 2)
    {
      return true;
    }
    if (AJ_CodRef_id == 3)
    {
      // Uses the target document type when it is set, otherwise the current one, the same choice
      // isSalesCreditMemo makes.
      int dtId = inv.getC_DocTypeTarget_ID() > 0 ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();
      MDocType dt = MDocType.get(inv.getCtx(), dtId);
      // A missing document type or name falls through to false, so the checks still run.
      if (dt != null)
      {
        String name = dt.getName();
        if (name != null)
        {
          String n = name.toUpperCase().replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O")
              .replace("Ú", "U").replace("Ü", "U");
          if (!n.contains("DEVOLUCION"))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** 1) Producto de la línea debe existir en algún item de la factura de referencia */
  public String ValidLineProduct(MInvoiceLine il, MInvoice inv)
  {
    // A credit memo that is skipped, is not a sales credit memo, or has no reference passes; only
    // after these gates is a line without product rejected.
    if (mustSkipReferenceValidation(inv))
      return null;
    if (!isSalesCreditMemo(inv))
      return null;
    int srcInvoiceId = getSourceInvoiceId(inv);
    if (srcInvoiceId <= 0)
      return null; // no se puede validar si no hay referencia

    int productId = il.getM_Product_ID();
    if (productId <= 0)
      return "La línea no tiene producto.";

    // The product matches when at least one line of the source invoice carries it, whatever its
    // quantity or price.
    if (!existsProductInInvoice(srcInvoiceId, productId, il.get_TrxName()))
    {
      return "El producto de la línea no existe en la factura de referencia.";
    }
    return null;
  }

  /**
   * 2) Cantidad (entered) de la línea de la NC no debe exceder la cantidad total
   * del producto en la factura de referencia (sumatoria por producto).
   */
  public String ValidLineQty(MInvoiceLine il, MInvoice inv)
  {
    // Compares one line only; totals across this memo's lines and earlier returns are left to
    // ValidReturnAvailableQty.
    if (mustSkipReferenceValidation(inv))
      return null;
    if (!isSalesCreditMemo(inv))
      return null;
    int srcInvoiceId = getSourceInvoiceId(inv);
    if (srcInvoiceId <= 0)
      return null;

    int productId = il.getM_Product_ID();
    // Both sides are absolute values. Example: source lines entered as 4 and 6 give 10, so a
    // credit line of -12 becomes 12 and fails, while -10 passes.
    BigDecimal srcTotalQty = getTotalQtyForProduct(srcInvoiceId, productId, il.get_TrxName());
    BigDecimal cnQty = il.getQtyEntered() != null ? il.getQtyEntered().abs() : Env.ZERO;
    if (cnQty.compareTo(srcTotalQty) > 0)
    {
      return "La cantidad de la línea de la NC (" + cnQty + ") supera la cantidad de la factura ("
          + srcTotalQty + ").";
    }
    return null;
  }

  /**
   * Validación global para NC de devolución.
   *
   * Regla usada:
   * sumatoria(QtyInvoiced de NC devolución previas completadas para la factura original)
   * + cantidad de la NC actual, por producto, no puede superar la sumatoria(QtyInvoiced
   * de la factura original).
   */
  public String ValidReturnAvailableQty(MInvoice inv)
  {
    // Unlike the per-line checks, a return credit memo with no reference fails here instead of
    // passing, and mustSkipReferenceValidation is not consulted.
    if (!isSalesReturnCreditMemo(inv))
      return null;

    int srcInvoiceId = getSourceInvoiceId(inv);
    if (srcInvoiceId <= 0)
      return "No se puede completar la NC devolución porque no tiene una factura de referencia.";

    // The FOR UPDATE row lock lasts until the transaction ends, so another transaction running
    // this check for the same source invoice waits before it reads the earlier-return totals.
    String trxName = inv.get_TrxName();
    // Bloquear la factura original durante la validación
    DB.getSQLValue(trxName, "SELECT C_Invoice_ID FROM C_Invoice WHERE C_Invoice_ID=? FOR UPDATE", srcInvoiceId);

    // Sums the absolute QtyInvoiced per product over this memo's lines and skips lines without
    // product; insertion order keeps the messages in line order.
    Map<Integer, BigDecimal> currentQtyByProduct = new LinkedHashMap<>();
    for (MInvoiceLine line : inv.getLines(false))
    {
      int productId = line.getM_Product_ID();
      if (productId <= 0)
        continue;
      BigDecimal qty = line.getQtyInvoiced();
      qty = qty != null ? qty.abs() : Env.ZERO;
      BigDecimal accumulated = currentQtyByProduct.get(productId);
      if (accumulated == null)
        accumulated = Env.ZERO;
      currentQtyByProduct.put(productId, accumulated.add(qty));
    }

    StringBuilder errors = new StringBuilder();
    for (Map.Entry<Integer, BigDecimal> entry : currentQtyByProduct.entrySet())
    {
      int productId = entry.getKey();
      BigDecimal currentQty = entry.getValue();

      // Source quantity adds up the absolute QtyInvoiced of each line, so a product on two source
      // lines counts both.
      BigDecimal sourceQty = DB.getSQLValueBD(trxName,
          "SELECT COALESCE(SUM(ABS(QtyInvoiced)),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
          srcInvoiceId, productId);

      // Earlier returns are other completed or closed ARC invoices that reference the same source
      // and have EK_ReturnMaterial set. This memo is excluded so that re-validation does not count
      // it twice.
      BigDecimal previouslyReturnedQty = DB.getSQLValueBD(trxName,
          "SELECT COALESCE(SUM(ABS(ncl.QtyInvoiced)),0) "
              + "FROM C_InvoiceLine ncl "
              + "JOIN C_Invoice nc ON nc.C_Invoice_ID=ncl.C_Invoice_ID "
              + "JOIN C_DocType dt ON dt.C_DocType_ID=CASE WHEN nc.C_DocTypeTarget_ID>0 THEN nc.C_DocTypeTarget_ID ELSE nc.C_DocType_ID END "
              + "WHERE nc.AJ_RefDoc_ID=? "
              + "AND nc.C_Invoice_ID<>? "
              + "AND nc.DocStatus IN ('CO','CL') "
              + "AND dt.DocBaseType='ARC' "
              + "AND nc.EK_ReturnMaterial='Y' "
              + "AND ncl.M_Product_ID=?",
          srcInvoiceId, inv.getC_Invoice_ID(), productId);

      if (sourceQty == null)
        sourceQty = Env.ZERO;
      if (previouslyReturnedQty == null)
        previouslyReturnedQty = Env.ZERO;

      // Example: 10 invoiced and 7 returned before leave 3, so a memo for 5 fails and the message
      // shows all four numbers. A negative balance is clamped to 0, and then any quantity fails.
      BigDecimal availableQty = sourceQty.subtract(previouslyReturnedQty);
      if (availableQty.signum() < 0)
        availableQty = Env.ZERO;

      if (currentQty.compareTo(availableQty) > 0)
      {
        // The message names the product by Value, by Name when Value is empty, and by the bare id
        // when both are blank.
        String product = DB.getSQLValueString(trxName,
            "SELECT COALESCE(NULLIF(Value,''),Name) FROM M_Product WHERE M_Product_ID=?", productId);
        if (product == null || product.trim().isEmpty())
          product = String.valueOf(productId);

        if (errors.length() > 0)
          errors.append("\n");
        errors.append("No se puede completar la NC devolución para el producto ")
            .append(product)
            .append(". Cantidad facturada: ").append(sourceQty)
            .append(", devuelta anteriormente: ").append(previouslyReturnedQty)
            .append(", disponible: ").append(availableQty)
            .append(", cantidad de esta NC: ").append(currentQty)
            .append(". La devolución dejaría la cantidad facturada/entregada en negativo.");
      }
    }

    return errors.length() == 0 ? null : errors.toString();
  }

  /** 3) Precio de cada línea de la NC no debe superar el precio de la factura para el mismo producto */
  public String ValidLinePrice(MInvoiceLine il, MInvoice inv)
  {
    // Compares PriceActual, sign kept, with the highest PriceActual of the product on the source
    // invoice. Example: source lines at 100 and 120 give 120, so 110 passes and 130 fails. A
    // product absent from the source gives 0, so any positive price fails.
    if (mustSkipReferenceValidation(inv))
      return null;
    if (!isSalesCreditMemo(inv))
      return null;
    int srcInvoiceId = getSourceInvoiceId(inv);
    if (srcInvoiceId <= 0)
      return null;

    int productId = il.getM_Product_ID();
    BigDecimal srcMaxPrice = getMaxPriceForProduct(srcInvoiceId, productId, il.get_TrxName());
    BigDecimal cnPrice = il.getPriceActual() != null ? il.getPriceActual() : Env.ZERO;
    if (cnPrice.compareTo(srcMaxPrice) > 0)
    {
      return "El precio de una línea de la NC (" + cnPrice + ") supera el precio de la factura ("
          + srcMaxPrice + ").";
    }
    return null;
  }

  // Helpers
  private boolean isSalesCreditMemo(MInvoice inv)
  {
    // A sales credit memo is a sales transaction whose target (or else current) document type has
    // base type ARC; a missing document type means false.
    int docTypeId = inv.getC_DocTypeTarget_ID() > 0 ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();
    if (docTypeId <= 0)
      return false;
    MDocType dt = MDocType.get(inv.getCtx(), docTypeId);
    return inv.isSOTrx() && dt != null && "ARC".equals(dt.getDocBaseType());
  }

  private boolean isSalesReturnCreditMemo(MInvoice inv)
  {
    // Reversal documents are excluded, and SalesReservationService.isMaterialReturn decides
    // whether the memo is a material return.
    return isSalesCreditMemo(inv)
        && !inv.isReversal()
        && SalesReservationService.isMaterialReturn(inv);
  }

  private int getSourceInvoiceId(MInvoice inv)
  {
    int ref = 0;
    // Campo personalizado AJ_RefDoc_ID
    try { 
      // Any exception while reading AJ_RefDoc_ID is swallowed, and callers read the resulting 0 as
      // having no reference.
      int aj = inv.get_ValueAsInt("AJ_RefDoc_ID"); 
      if (aj > 0) 
        return aj; 
      } 
    catch (Exception e) {}
    if (ref > 0)
      return ref;
    return 0;
  }

  private boolean existsProductInInvoice(int invoiceId, int productId, String trx)
  {
    int cnt = org.compiere.util.DB.getSQLValue(trx, "SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
        invoiceId, productId);
    return cnt > 0;
  }

  private BigDecimal getMaxPriceForProduct(int invoiceId, int productId, String trx)
  {
    BigDecimal v = org.compiere.util.DB.getSQLValueBD(trx,
        "SELECT COALESCE(MAX(PriceActual),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
        invoiceId, productId);
    return v != null ? v : Env.ZERO;
  }

  private BigDecimal getTotalQtyForProduct(int invoiceId, int productId, String trx)
  {
    // The absolute value is applied to the sum, not to each line: lines of 10 and -3 give 7, and
    // no lines give 0.
    BigDecimal v = org.compiere.util.DB.getSQLValueBD(trx,
        "SELECT COALESCE(SUM(QtyEntered),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
        invoiceId, productId);
    return v != null ? v.abs() : Env.ZERO;
  }

  @Override
  public String docValidate(PO po, int timing)
  {
    String error = "";
    if (!(po instanceof MInvoice))
      return null;
    MInvoice inv = (MInvoice) po;
    // Loaded from C_DocType_ID, not the target type, and used only as the argument to
    // InvoiceReturn.
    MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());

    // Before a reverse-correct or reverse-accrual, every completed or closed customer return
    // receipt with a line linked to this invoice's lines is reversed first, lowest id first, with
    // the matching action.
    if (timing == TIMING_BEFORE_REVERSECORRECT || timing == TIMING_BEFORE_REVERSEACCRUAL)
    {
      List<MInOut> generated = new Query(inv.getCtx(), MInOut.Table_Name,
          MInOut.COLUMNNAME_AD_Client_ID + "=? AND DocStatus IN ('CO','CL') AND MovementType='C+' "
              + "AND EXISTS (SELECT 1 FROM M_InOutLine io JOIN C_InvoiceLine il "
              + "ON il.C_InvoiceLine_ID=io.C_InvoiceLine_ID "
              + "WHERE io.M_InOut_ID=M_InOut.M_InOut_ID AND il.C_Invoice_ID=?)",
          inv.get_TrxName()).setParameters(inv.getAD_Client_ID(), inv.get_ID()).setOrderBy("M_InOut_ID").list();
      for (MInOut receipt : generated)
      {
        String action = timing == TIMING_BEFORE_REVERSECORRECT ? MInOut.DOCACTION_Reverse_Correct
            : MInOut.DOCACTION_Reverse_Accrual;
        // The first receipt that fails to reverse stops the loop, and its process message vetoes
        // the invoice reversal.
        if (!receipt.processIt(action))
        {
          return receipt.getProcessMsg();
        }
        receipt.saveEx();
      }
    }

    if (timing == TIMING_BEFORE_COMPLETE)
    {
      if (isSalesReturnCreditMemo(inv))
      {
        // Bloquear las órdenes origen antes de validar las líneas de devolución
        java.util.TreeSet<Integer> orderIds = new java.util.TreeSet<>();
        // Order ids go into a sorted set, so each order is locked once and in ascending id order
        // before any return line is validated, and concurrent completions take the locks in the
        // same order.
        for (MInvoiceLine line : inv.getLines(false))
        {
          int lineId = SalesReservationService.orderLineId(line);
          if (lineId > 0)
            orderIds.add(org.compiere.util.DB.getSQLValueEx(inv.get_TrxName(),
                "SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", lineId));
        }
        for (int id : orderIds)
          SalesReservationService.lockOrder(id, inv.get_TrxName());
        for (MInvoiceLine line : inv.getLines(false))
          SalesReservationService.validateCreditReturnLine(inv, line);
      }

      if (isSalesCreditMemo(inv))
      {
        for (MInvoiceLine il : inv.getLines(false))
        {
          // Product and price checks run for every credit memo. The per-line quantity check is
          // left out for return memos because the aggregate check below replaces it.
          if (isValidationEnabled("ValidLineProduct", po) && ValidLineProduct(il, inv) != null)
            error += ValidLineProduct(il, inv);
          // La NC de devolución valida la cantidad disponible por producto más abajo.
          if (!isSalesReturnCreditMemo(inv) && isValidationEnabled("ValidLineQty", po))
          {
            String qtyError = ValidLineQty(il, inv);
            if (qtyError != null)
              error += qtyError;
          }
          if (isValidationEnabled("ValidLinePrice", po) && ValidLinePrice(il, inv) != null)
            error += ValidLinePrice(il, inv);
        }
        // For return memos, the ValidLineQty switch also governs the per-product
        // available-quantity check.
        if (isSalesReturnCreditMemo(inv) && isValidationEnabled("ValidLineQty", po))
        {
          String qtyError = ValidReturnAvailableQty(inv);
          if (qtyError != null)
            error += qtyError;
        }
      }
    }

    // After completion a return credit memo gets its receipt, and any error text is appended like
    // the others.
    if (timing == TIMING_AFTER_COMPLETE)
    {
      if (isValidationEnabled("InvoiceReturn", po))
      {
        String returnError = InvoiceReturn(inv, dt);
        if (returnError != null)
          error += returnError;
      }
    }

    return error == "" ? null : error;
  }

  /**
   * Genera la devolución (M_InOut C+) vinculada a las líneas de la NC de devolución.
   * @return mensaje de error o null
   */
  public String InvoiceReturn(MInvoice inv, MDocType dt)
  {
    // Non-return invoices return null at once; requireTransaction is called before the work runs
    // under the invoice's transaction name.
    if (!isSalesReturnCreditMemo(inv))
      return null;
    SalesReservationService.requireTransaction(inv.get_TrxName());
    try
    {
      // An error from generateReturn is rethrown as AdempiereException inside the transaction run
      // and caught below, so callers get only a message or null.
      org.compiere.util.Trx.run(inv.get_TrxName(), trx -> {
        String error = generateReturn(inv, dt);
        if (error != null)
          throw new org.adempiere.exceptions.AdempiereException(error);
      });
      return null;
    }
    catch (Exception ex)
    {
      return ex.getMessage();
    }
  }

  /**
   * Genera un ingreso por devolución (C+) con las líneas de la NC e impacta inventario.
   */
  private String generateReturn(MInvoice inv, MDocType dt)
  {
    try
    {
      if (!isSalesReturnCreditMemo(inv))
        return null;
      // Each line passes validateCreditReturnLine again before anything is created; a thrown
      // exception is turned into the returned message by the catch at the end.
      for (MInvoiceLine line : inv.getLines(false))
        SalesReservationService.validateCreditReturnLine(inv, line);
      SalesReservationService.requireTransaction(inv.get_TrxName());
      // Evitar duplicados: buscar alguna línea ya vinculada
      int exists = org.compiere.util.DB.getSQLValueEx(inv.get_TrxName(),
          "SELECT COUNT(*) FROM M_InOutLine io JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=io.C_InvoiceLine_ID "
              + "JOIN M_InOut h ON h.M_InOut_ID=io.M_InOut_ID "
              + "WHERE il.C_Invoice_ID=? AND io.AD_Client_ID=? AND h.DocStatus NOT IN ('VO','RE')",
          inv.get_ID(), inv.getAD_Client_ID());
      // A receipt line already linked to one of this invoice's lines, on a receipt that is not
      // voided or reversed, means the return exists and nothing is created. After a reversal, a
      // new receipt can therefore be generated.
      if (exists > 0)
        return null;

      // The NC-RET mark with the document number is written into the receipt description.
      String refMark = "NC-RET:" + inv.getDocumentNo();
      int M_Warehouse_ID = getWarehouseIdFromRelatedOrder(inv);
      if (M_Warehouse_ID <= 0)
      {
        M_Warehouse_ID = org.compiere.util.DB.getSQLValue(inv.get_TrxName(),
            "SELECT M_Warehouse_ID FROM M_Warehouse WHERE AD_Org_ID=? AND IsActive='Y' ORDER BY IsDefault DESC",
            inv.getAD_Org_ID());
      }
      // The warehouse comes from the related order, then from the organization's active warehouses
      // with the default first; with none, the whole return fails.
      if (M_Warehouse_ID <= 0)
        throw new org.adempiere.exceptions.AdempiereException("No se pudo determinar el Almacén para la devolución.");

      // Crear InOut
      MInOut io = new MInOut(inv, 0, null, M_Warehouse_ID);
      // The receipt runs in the invoice's transaction and is saved before its lines, so each line
      // can point to it.
      io.set_TrxName(inv.get_TrxName());
      io.setIsSOTrx(true);
      io.setMovementType(MInOut.MOVEMENTTYPE_CustomerReturns);
      // Movement and accounting dates follow the invoice's accounting date, or the current time
      // when that date is null.
      java.sql.Timestamp when = inv.getDateAcct() != null ? inv.getDateAcct()
          : new java.sql.Timestamp(System.currentTimeMillis());
      io.setMovementDate(when);
      io.setDateAcct(when);
      // findCustomerReturnDocType prefers an MMR type of the invoice's organization over one at
      // organization 0.
      int inoutDT = findCustomerReturnDocType(inv.getCtx(), inv.getAD_Client_ID(), inv.getAD_Org_ID(),
          inv.get_TrxName());
      if (inoutDT <= 0)
        throw new org.adempiere.exceptions.AdempiereException(
            "No se pudo encontrar el Tipo de Documento 'Devolución de materiales'.");
      io.setC_DocType_ID(inoutDT);

      String baseDesc = io.getDescription() == null ? "" : io.getDescription() + " ";
      io.setDescription(baseDesc + "Devolución por Nota de Crédito " + inv.getDocumentNo() + " " + refMark);
      io.saveEx();

      // Crear líneas de devolución
      for (MInvoiceLine il : inv.getLines(false))
      {
        // Lines without product, with a non-stocked product, or with zero or null QtyInvoiced get
        // no receipt line.
        if (il.getM_Product_ID() == 0 || !il.getM_Product().isStocked())
          continue;
        BigDecimal qty = il.getQtyInvoiced();
        if (qty == null || qty.signum() == 0)
          continue;
        // La línea de inout C+ se registra con cantidad positiva
        BigDecimal qtyToReceive = qty.abs();
        // Credit memo quantities may be negative, but a C+ line is stored positive, e.g. -6
        // becomes 6.
        MInOutLine iol = new MInOutLine(io);
        iol.setAD_Org_ID(io.getAD_Org_ID());
        iol.setM_Product_ID(il.getM_Product_ID());
        iol.setC_UOM_ID(il.getC_UOM_ID());

        // Reutilizar el lote/conjunto de atributos de la salida original correspondiente.
        MInOutLine sourceShipment = findOriginalShipmentLine(inv, il);
        // Finding the source shipment and its ASI throws on ambiguous or missing data, and the
        // catch below then aborts the whole receipt.
        int originalASI = getOriginalShipmentASI(il, sourceShipment);
        iol.setM_AttributeSetInstance_ID(originalASI);
        // The locator is resolved inside the header warehouse, and a missing one fails the return.
        // It reads the invoice line's existing receipt link, which is replaced further down.
        int locatorId = getLocatorForHeaderWarehouse(il, M_Warehouse_ID, inv.get_TrxName());
        if (locatorId <= 0)
          throw new org.adempiere.exceptions.AdempiereException(
              "No se encontró un Locator para la devolución en la bodega seleccionada.");
        iol.setM_Locator_ID(locatorId);
        iol.setQty(qtyToReceive); // Usar cantidad de factura (unidad base del producto)
        iol.setMovementQty(qtyToReceive);

        // Cantidad ingresada proporcional en la UOM/escala de la línea origen
        BigDecimal sourceInvoiced = il.getQtyInvoiced().abs();
        // QtyEntered keeps the invoice line's unit. Example: QtyInvoiced -6 and QtyEntered -1 give
        // 6 × 1 / 6 = 1.000000, at scale max(0, 6) = 6.
        BigDecimal sourceEntered = il.getQtyEntered().abs();
        int enteredPrecision = Math.max(sourceEntered.scale(), 6);
        iol.setQtyEntered(sourceInvoiced.signum() == 0 ? sourceEntered : qtyToReceive.multiply(sourceEntered)
            .divide(sourceInvoiced, enteredPrecision, java.math.RoundingMode.HALF_UP));
        // The invoice line id stored next is the link that the duplicate check above and the
        // reversal lookup in docValidate search for. The order line and the original shipment line
        // are copied when known.
        iol.set_ValueOfColumn("EK_ReturnDisposition", il.get_ValueAsString("EK_ReturnDisposition"));
        // Mantener vínculos si existen
        iol.set_ValueOfColumn("C_InvoiceLine_ID", il.get_ID());
        int sourceOrderLine = SalesReservationService.orderLineId(il);
        if (sourceOrderLine > 0)
          iol.setC_OrderLine_ID(sourceOrderLine);
        if (sourceShipment != null)
          iol.setRef_InOutLine_ID(sourceShipment.getM_InOutLine_ID());

        iol.saveEx();
        // Registrar vínculo en la línea de factura
        il.setM_InOutLine_ID(iol.getM_InOutLine_ID());

        // The invoice line now points at the new receipt line, in place of any earlier
        // M_InOutLine_ID link.
        il.saveEx();
      }

      // Completar
      if (!io.processIt(MInOut.DOCACTION_Complete))
      {
        // A receipt that will not complete throws, and the catch logs the text and returns it.
        throw new org.adempiere.exceptions.AdempiereException(
            "No se pudo completar el Ingreso por Devolución: " + io.getProcessMsg());
      }
      io.saveEx();
      return null;
    }
    catch (Exception e)
    {
      log.severe("Error creando devolución por NC: " + e.getMessage());
      return e.getMessage();
    }
  }

  /**
   * Busca la línea de salida original (C-) de la factura de referencia para la línea de la NC.
   * Si la línea tiene Ref_InvoiceLine_ID se usa esa relación; si no, se busca por vínculo
   * directo, match invoice->inout o línea de pedido origen. Los casos ambiguos se bloquean.
   */
  private MInOutLine findOriginalShipmentLine(MInvoice inv, MInvoiceLine line)
  {
    // validShipment limits candidates to active lines with positive movement quantity on completed
    // or closed sales C- shipments of the same client and product. Its three placeholders are
    // client, product and client.
    int sourceInvoiceId = getSourceInvoiceId(inv);
    int referenceLineId = line.getRef_InvoiceLine_ID();

    String validShipment = "AD_Client_ID=? AND M_Product_ID=? AND IsActive='Y' AND MovementQty>0 "
        + "AND EXISTS (SELECT 1 FROM M_InOut h WHERE h.M_InOut_ID=M_InOutLine.M_InOut_ID AND h.AD_Client_ID=? "
        + "AND h.IsSOTrx='Y' AND h.MovementType='C-' AND h.DocStatus IN ('CO','CL'))";

    // An explicit Ref_InvoiceLine_ID must exist and match the client, source invoice and product,
    // or the line is rejected. When that reference line has its own shipment link, the shipment
    // must pass validShipment and is returned directly.
    if (referenceLineId > 0)
    {
      MInvoiceLine reference = new MInvoiceLine(inv.getCtx(), referenceLineId, inv.get_TrxName());
      if (reference.get_ID() != referenceLineId || reference.getAD_Client_ID() != inv.getAD_Client_ID()
          || reference.getC_Invoice_ID() != sourceInvoiceId || reference.getM_Product_ID() != line.getM_Product_ID())
        throw new org.adempiere.exceptions.AdempiereException("La línea " + line.getLine()
            + " no referencia un producto de la factura original. Revise Ref_InvoiceLine_ID.");
      if (reference.getM_InOutLine_ID() > 0)
      {
        MInOutLine shipment = new Query(inv.getCtx(), MInOutLine.Table_Name,
            validShipment + " AND " + MInOutLine.COLUMNNAME_M_InOutLine_ID + "=?", inv.get_TrxName())
            .setParameters(inv.getAD_Client_ID(), line.getM_Product_ID(), inv.getAD_Client_ID(),
                reference.getM_InOutLine_ID())
            .first();
        if (shipment == null)
          throw new org.adempiere.exceptions.AdempiereException(
              "La entrega original de la línea " + line.getLine() + " no es una salida de cliente completada y vigente.");
        return shipment;
      }
    }

    // The order line filter is used only when there is no reference line; otherwise the reference
    // line id narrows the search.
    int orderLineId = referenceLineId > 0 ? 0 : SalesReservationService.orderLineId(line);
    // Relación con la factura origen: vínculo directo, match invoice->inout o línea de pedido.
    String sourceRelation = " AND EXISTS (SELECT 1 FROM C_InvoiceLine src WHERE src.C_Invoice_ID=? "
        + "AND src.AD_Client_ID=M_InOutLine.AD_Client_ID AND src.M_Product_ID=M_InOutLine.M_Product_ID "
        + "AND (?=0 OR src.C_InvoiceLine_ID=?) "
        + "AND (?=0 OR src.C_OrderLine_ID=?) "
        + "AND (src.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID OR EXISTS (SELECT 1 FROM M_MatchInv mi "
        + "WHERE mi.C_InvoiceLine_ID=src.C_InvoiceLine_ID AND mi.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID "
        + "AND mi.AD_Client_ID=M_InOutLine.AD_Client_ID AND mi.IsActive='Y') "
        + "OR (COALESCE(src.M_InOutLine_ID,0)=0 AND src.C_OrderLine_ID>0 AND src.C_OrderLine_ID=M_InOutLine.C_OrderLine_ID)))";
    // Each "?=0 OR column=?" pair turns its filter off when the id is 0, so one statement serves
    // the reference-line, order-line and unfiltered cases. Source lines reach shipments by a
    // direct link, through M_MatchInv, or, when they have no shipment link, through a shared order
    // line.
    List<MInOutLine> shipments = new Query(inv.getCtx(), MInOutLine.Table_Name, validShipment + sourceRelation,
        inv.get_TrxName()).setParameters(inv.getAD_Client_ID(), line.getM_Product_ID(), inv.getAD_Client_ID(),
            sourceInvoiceId, referenceLineId, referenceLineId, orderLineId, orderLineId)
        .setOrderBy(MInOutLine.COLUMNNAME_M_InOutLine_ID).list();
    // A candidate the credit line already points to wins, then a single candidate; several
    // candidates are rejected as ambiguous.
    for (MInOutLine shipment : shipments)
      if (shipment.getM_InOutLine_ID() == line.getM_InOutLine_ID())
        return shipment;
    if (shipments.size() == 1)
      return shipments.get(0);
    if (shipments.size() > 1)
      throw new org.adempiere.exceptions.AdempiereException("La línea " + line.getLine()
          + " tiene varias entregas originales posibles. Relacione la línea de la NC con la línea de factura y la entrega que corresponde devolver.");
    // With no candidate, products with an attribute set are rejected because there is no ASI to
    // reuse; other products get null and no shipment link.
    if (line.getM_Product().getM_AttributeSet_ID() > 0)
      throw new org.adempiere.exceptions.AdempiereException("No se encontró la entrega original de la línea "
          + line.getLine() + ". Revise la relación con la factura para reutilizar su ASI.");
    return null;
  }

  /**
   * Obtiene el ASI despachado por la salida original según sus transacciones de egreso
   * para el mismo producto; si no hay, usa el ASI de la línea de salida. Varios lotes
   * distintos se consideran ambiguos y se bloquean.
   * Si el producto no participa en atributos, el ASI se deja en 0.
   */
  private int getOriginalShipmentASI(MInvoiceLine line, MInOutLine shipment)
  {
    // Products without an attribute set get ASI 0 with no lookup; otherwise a shipment is
    // required.
    if (line.getM_Product().getM_AttributeSet_ID() <= 0)
      return 0;
    if (shipment == null)
      throw new org.adempiere.exceptions.AdempiereException("No se identificó la entrega original de la línea " + line.getLine());

    String movementFilter = " FROM M_Transaction WHERE AD_Client_ID=? AND M_Product_ID=? AND M_InOutLine_ID=? "
        + "AND MovementType='C-' AND MovementQty<0 AND IsActive='Y'";
    // Counts the distinct ASIs on the shipment line's outgoing C- transactions; COUNT(DISTINCT)
    // ignores null ASIs.
    int instanceCount = org.compiere.util.DB.getSQLValueEx(line.get_TrxName(),
        "SELECT COUNT(DISTINCT M_AttributeSetInstance_ID)" + movementFilter,
        line.getAD_Client_ID(), line.getM_Product_ID(), shipment.getM_InOutLine_ID());
    if (instanceCount > 1)
      throw new org.adempiere.exceptions.AdempiereException("La entrega original de la línea " + line.getLine()
          + " despachó varios conjuntos de atributos. Desglose la devolución por ASI antes de completarla; "
          + "no se puede asignar un lote arbitrariamente.");
    // A single distinct ASI is taken from the transactions; with none, the shipment line's own ASI
    // is used. Example: two lots shipped give a count of 2, and the line is rejected above.
    int instanceId = instanceCount == 1 ? org.compiere.util.DB.getSQLValueEx(line.get_TrxName(),
        "SELECT MIN(M_AttributeSetInstance_ID)" + movementFilter, line.getAD_Client_ID(), line.getM_Product_ID(),
        shipment.getM_InOutLine_ID()) : shipment.getM_AttributeSetInstance_ID();
    // An ASI of 0 or less, from either source, rejects the line.
    if (instanceId <= 0)
      throw new org.adempiere.exceptions.AdempiereException("La entrega original de la línea " + line.getLine()
          + " no tiene un ASI válido para reutilizar. Revise la asignación de atributos de la entrega original antes de completar la devolución.");
    return instanceId;
  }

  /**
   * Busca el tipo de documento de devoluciones de clientes (MMR). Se prioriza el
   * de la misma organización y, a continuación, uno global.
   */
  private int findCustomerReturnDocType(java.util.Properties ctx, int adClientId, int adOrgId, String trxName)
  {
    // Sorting by AD_Org_ID descending puts the invoice organization's types before organization 0,
    // then default types, then the lowest id. The first row is returned, or 0 when there is none.
    Integer id = org.compiere.util.DB.getSQLValueEx(trxName,
        "SELECT C_DocType_ID FROM C_DocType WHERE AD_Client_ID=? AND IsActive='Y' AND DocBaseType='MMR' "
            + "AND (AD_Org_ID=? OR AD_Org_ID=0) ORDER BY AD_Org_ID DESC, IsDefault DESC, C_DocType_ID",
        adClientId, adOrgId);
    if (id != null && id > 0)
      return id;
    return id != null ? id : 0;
  }

  /**
   * Obtiene el M_Warehouse_ID a partir de pedidos relacionados: primero por cabecera
   * Order de la factura, luego por los order lines de las líneas y, si no, el mayor
   * almacén activo de la organización.
   */
  private int getWarehouseIdFromRelatedOrder(MInvoice inv)
  {
    // Warehouse priority: the invoice's order, then the first order line with a warehouse, then
    // the highest active warehouse id in the invoice's organization.
    if (inv.getC_Order_ID() > 0)
    {
      MOrder o = (MOrder) inv.getC_Order();
      if (o != null && o.getM_Warehouse_ID() > 0) return o.getM_Warehouse_ID();
    }
    // Lines are walked in getLines order, and the first order line with a positive warehouse wins.
    for (MInvoiceLine il : inv.getLines())
    {
      if (il.getC_OrderLine_ID() > 0)
      {
        MOrderLine ol = (MOrderLine) il.getC_OrderLine();
        if (ol != null && ol.getM_Warehouse_ID() > 0) return ol.getM_Warehouse_ID();
      }
    }
    // This fallback query runs without the invoice's transaction name.
    return org.compiere.util.DB.getSQLValue(null, "SELECT COALESCE(MAX(M_Warehouse_ID),0) FROM M_Warehouse WHERE AD_Org_ID=? AND IsActive='Y'", inv.getAD_Org_ID());
  }

  /**
   * Determina el locator a usar para la línea de devolución respetando la bodega del encabezado.
   * Prioridad: M_InOutLine.M_Locator (si pertenece a la bodega del encabezado), luego
   * Locator por defecto del warehouse del encabezado; si no existe, se usa el primero del warehouse.
   */
  private int getLocatorForHeaderWarehouse(MInvoiceLine il, int headerWarehouseId, String trxName)
  {
    // The first choice is the locator of the receipt line the invoice line already links to, when
    // it lies in the header warehouse.
    int wh = 0;
    if (il.getM_InOutLine_ID() > 0)
    {
      int loc = org.compiere.util.DB.getSQLValue(trxName, "SELECT M_Locator_ID FROM M_InOutLine WHERE M_InOutLine_ID=?", il.getM_InOutLine_ID());
      if (isLocatorInWarehouse(loc, headerWarehouseId, trxName))
        return loc;
    }
    // An order line with a warehouse still yields the header warehouse's default locator, the same
    // result as the final fallback.
    if (il.getC_OrderLine_ID() > 0)
    {
      Integer whOL = getWarehouseFromOrderLine(il.getC_OrderLine_ID(), trxName);
      if (whOL != null)
        wh = whOL;
      
      if (wh > 0)
      {
        // la línea de pedido tiene bodega: usar el locator por defecto del encabezado
        int loc = getDefaultLocator(headerWarehouseId, trxName);
        if (loc > 0) return loc;
      }
    }
    return getDefaultLocator(headerWarehouseId, trxName); // puede ser >0 o 0
  }

  private boolean isLocatorInWarehouse(int locatorId, int warehouseId, String trxName)
  {
    // A non-positive id, or a locator whose warehouse differs from the given one, gives false.
    if (locatorId <= 0)
      return false;
    Integer wh = org.compiere.util.DB.getSQLValueEx(trxName, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locatorId);
    return wh != null && wh == warehouseId;
  }

  private int getDefaultLocator(int warehouseId, String trxName)
  {
    // Default-flagged locators come first, lowest id first; otherwise the lowest-id locator of the
    // warehouse is used, and 0 when it has none.
    int loc = org.compiere.util.DB.getSQLValue(trxName, "SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? AND IsDefault='Y' ORDER BY M_Locator_ID", warehouseId);
    if (loc > 0) return loc;
    loc = org.compiere.util.DB.getSQLValue(trxName, "SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? ORDER BY M_Locator_ID", warehouseId);
    return loc > 0 ? loc : 0;
  }

  private Integer getWarehouseFromOrderLine(int orderLineId, String trxName)
  {
    // Returns null for a non-positive id without querying.
    if (orderLineId <= 0) return null;
    return org.compiere.util.DB.getSQLValueEx(trxName, "SELECT M_Warehouse_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLineId);
  }

  /**
   * Recalcula QtyInvoiced en las líneas de pedido vinculadas a las líneas de la factura según la sumatoria de
   * cantidades facturadas (ARI suma, ARC resta) en las facturas de cliente relacionadas.
   */
  private void recalcOrderQtyInvoicedFromInvoices(MInvoice inv)
  {
    String trxName = inv.get_TrxName();
    for (MInvoiceLine il : inv.getLines(false))
    {
      int orderLineId = il.getC_OrderLine_ID();
      if (orderLineId <= 0)
        continue;
      // Sums QtyInvoiced over every line of non-voided, non-reversed ARI and ARC invoices on the
      // order line, with ARC counted negative whatever its stored sign. Example: invoiced 10 and
      // credited 3 give 10 - 3 = 7.
      BigDecimal totalInvoiced = org.compiere.util.DB.getSQLValueBD(trxName,
          "SELECT COALESCE(SUM(" +
              "       CASE WHEN dt.DocBaseType = 'ARC'" +
              "             THEN -ABS(il.QtyInvoiced)" + // ARC resta
              "             ELSE  ABS(il.QtyInvoiced)" + // ARI suma positivo
              "        END   ), 0)" +
              " FROM C_InvoiceLine il" +
              " JOIN C_Invoice i ON (il.C_Invoice_ID = i.C_Invoice_ID)" +
              " JOIN C_DocType dt ON (i.C_DocType_ID = dt.C_DocType_ID)" +
              " WHERE il.C_OrderLine_ID = ?" +
              " AND i.DocStatus NOT IN ('VO','RE')" +
              " AND dt.DocBaseType IN ('ARI','ARC')",
          orderLineId);
      if (totalInvoiced == null)
        totalInvoiced = Env.ZERO;
      // The total is written directly into QtyInvoiced and saved in the invoice's transaction.
      MOrderLine oLine = new MOrderLine(inv.getCtx(), orderLineId, trxName);
      // Seteamos directamente QtyInvoiced (cantidad base) para no depender de QtyEntered
      oLine.setQtyInvoiced(totalInvoiced);
      oLine.saveEx();
    }
  }

  /**
   * Reports -1 when initialize received no client.
   */
  @Override
  public int getAD_Client_ID()
  {
    return m_AD_Client_ID;
  }

  /**
   * Performs no login check; returning null lets the login proceed.
   */
  @Override
  public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
  {
    return null;
  }

}
