/*
 * Collects numeric values for formula variables that a production needs before it can be prepared,
 * and applies them while the preparation runs. describe checks that the production is editable and
 * builds a Form listing the missing variables. Form.submit turns the entered numbers into a
 * serializable Request, and validate checks the Request again. The process opens a Scope from its
 * ProcessInfo. While that Scope is open, values rechecks the production under a row lock and
 * merges the request values over the saved inputs. Each stage checks again that the production,
 * session and permissions have not changed since the Form was built.
 */
package org.compiere.model.production;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductionPreparationInputs
{
  /**
   * Holds the innermost open Scope on this thread. Each Scope keeps the one opened before it, so
   * nested scopes form a stack.
   */
  private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

  private ProductionPreparationInputs()
  {
  }

  /**
   * A snapshot of the production and the session, taken when the Form is built. It holds the
   * production's product, bill, output ASI and quantity, plus the session's client, org, user and
   * role. Its missing map is the set of variable keys to ask for, each mapped to a label for
   * display.
   */
  public static final class Form implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private final int productionId;
    private final int productId;
    private final int bomId;
    private final int asiId;
    private final int clientId;
    private final int orgId;
    private final int userId;
    private final int roleId;
    private final int processId;
    private final int windowId;
    private final BigDecimal quantity;
    public final String document;
    public final String product;
    public final Map<String, String> missing;

    private Form(MProduction mo, int processId, int windowId, Map<String, String> missing)
    {
      Properties ctx = mo.getCtx();
      productionId = mo.get_ID();
      productId = mo.getM_Product_ID();
      bomId = mo.getPP_Product_BOM_ID();
      asiId = ProductionPlanningService.selectedOutputAsi(mo);
      quantity = mo.getProductionQty();
      clientId = Env.getAD_Client_ID(ctx);
      orgId = Env.getAD_Org_ID(ctx);
      userId = Env.getAD_User_ID(ctx);
      roleId = Env.getAD_Role_ID(ctx);
      this.processId = processId;
      this.windowId = windowId;
      document = mo.getDocumentNo();
      MProduct output = new MProduct(ctx, productId, mo.get_TrxName());
      product = output.getValue() + " · " + output.getName();
      // The map is copied in insertion order and wrapped read-only, so later changes to the
      // caller's map do not affect the Form.
      this.missing = Collections.unmodifiableMap(new LinkedHashMap<>(missing));
    }

    /**
     * The keys must equal the missing keys exactly, with none extra and none left out. Each value
     * must be non-null, have at most 38 significant digits and have a scale between -18 and 18.
     */
    public Request submit(Map<String, BigDecimal> numbers)
    {
      if (!missing.keySet().equals(numbers.keySet()))
        throw new AdempiereException(
            "Complete las variables solicitadas para esta producción.");
      for (Map.Entry<String, BigDecimal> entry : numbers.entrySet())
      {
        BigDecimal value = entry.getValue();
        if (value == null)
          throw new AdempiereException("Ingrese " + missing.get(entry.getKey()) + ".");
        // Example: 1234.5 has precision 5 and scale 1 and is accepted. The scale is widened to
        // long before Math.abs so that Integer.MIN_VALUE cannot overflow.
        if (value.precision() > 38 || Math.abs((long) value.scale()) > 18)
          throw new AdempiereException(
              "El valor de " + missing.get(entry.getKey()) + " excede la precisión admitida.");
      }
      return new Request(this, numbers);
    }

    /**
     * Throws if the session or the production's product, bill, quantity or output ASI differs from
     * the snapshot, then checks again that the production is still editable.
     */
    private void requireCurrent(MProduction mo)
    {
      Properties ctx = mo.getCtx();
      // Quantity is compared with compareTo, so 10 and 10.00 count as equal.
      if (mo.get_ID() != productionId || Env.getAD_Client_ID(ctx) != clientId
          || Env.getAD_Org_ID(ctx) != orgId || Env.getAD_User_ID(ctx) != userId
          || Env.getAD_Role_ID(ctx) != roleId || mo.getM_Product_ID() != productId
          || mo.getPP_Product_BOM_ID() != bomId || mo.getProductionQty().compareTo(quantity) != 0
          || ProductionPlanningService.selectedOutputAsi(mo) != asiId)
        throw new AdempiereException(
            "La sesión o los datos de la producción cambiaron. Vuelva a preparar el documento.");
      requireEditable(mo, processId, windowId);
    }
  }

  public static final class Request implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private final Form form;
    private final Map<String, BigDecimal> values;

    private Request(Form form, Map<String, BigDecimal> values)
    {
      this.form = form;
      this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
  }

  public static Form describe(Properties ctx, int productionId, int processId, int windowId)
  {
    MProduction mo = ProductionAccess.requireProduction(ctx, productionId, true, null);
    return describe(mo, processId, windowId);
  }

  /**
   * Input access is checked only when at least one variable is missing, so a production with
   * nothing to enter gets an empty Form without that check.
   */
  static Form describe(MProduction mo, int processId, int windowId)
  {
    Properties ctx = mo.getCtx();
    requireEditable(mo, processId, windowId);
    Map<String, String> missing = FormulaDefinitionService.missingProductionInputs(ctx,
        mo.getM_Product_ID(), ProductionPlanningService.selectedOutputAsi(mo),
        mo.getPreparationQuantityFormulaProducts(), ProductionPlanningService.savedManualInputs(mo),
        mo.get_TrxName());
    if (!missing.isEmpty())
      requireInputAccess(ctx);
    return new Form(mo, processId, windowId, missing);
  }

  /**
   * Reloads the production and checks it against the Form's snapshot before a Request is accepted
   * for execution.
   */
  public static void validate(Properties ctx, Request request)
  {
    MProduction mo = ProductionAccess.requireProduction(ctx, request.form.productionId, true, null);
    request.form.requireCurrent(mo);
    requireInputAccess(ctx);
  }

  /**
   * Scope is created from the running process. If the process carries a Request, that Request is
   * used by values until the Scope is closed.
   */
  public static final class Scope implements AutoCloseable
  {
    private final Scope previous;
    private final Request request;
    private final Thread owner = Thread.currentThread();
    private boolean closed;

    private Scope(ProcessInfo process)
    {
      previous = CURRENT.get();
      request = process.getSerializableObject() instanceof Request
          ? (Request) process.getSerializableObject()
          : null;
      // A Request is accepted only when the process targets the same production record, uses the
      // same process and runs for the same client and user that built the Form.
      if (request != null && (process.getTable_ID() != MProduction.Table_ID
          || process.getRecord_ID() != request.form.productionId
          || process.getAD_Process_ID() != request.form.processId
          || process.getAD_Client_ID() == null
          || process.getAD_Client_ID().intValue() != request.form.clientId
          || process.getAD_User_ID() == null
          || process.getAD_User_ID().intValue() != request.form.userId))
        throw new AdempiereException("Los datos de preparación no corresponden a este proceso.");
      CURRENT.set(this);
    }

    @Override
    public void close()
    {
      if (closed)
        return;
      // Closing only succeeds on the creating thread and only while this is the innermost scope. A
      // second close does nothing, and an out-of-order close throws.
      if (Thread.currentThread() == owner && CURRENT.get() == this)
      {
        closed = true;
        if (previous == null)
          CURRENT.remove();
        else
          CURRENT.set(previous);
        return;
      }
      throw new IllegalStateException("Contexto de preparación fuera de orden.");
    }
  }

  public static Scope capture(ProcessInfo process)
  {
    return new Scope(process);
  }

  /**
   * Returns the manual inputs to use for formula evaluation. Without a matching Request this is
   * just the saved inputs.
   */
  static Map<String, BigDecimal> values(MProduction mo)
  {
    Scope scope = CURRENT.get();
    if (scope == null || scope.request == null
        || scope.request.form.productionId != mo.get_ID())
      return ProductionPlanningService.savedManualInputs(mo);
    // Requires a transaction, takes a named lock and then a row lock on the production, so no
    // concurrent change can slip in between the checks below and the use of the values. A missing
    // row returns -1 and so fails the id comparison.
    ProductionData.requireTransaction(mo.get_TrxName());
    ProductionData.lock("production:" + mo.get_ID(), mo.get_TrxName());
    if (DB.getSQLValueEx(mo.get_TrxName(),
        "SELECT M_Production_ID FROM adempiere.M_Production WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
        mo.get_ID(), mo.getAD_Client_ID()) != mo.get_ID())
      throw new AdempiereException("La producción ya no está disponible.");
    MProduction current = ProductionAccess.requireProduction(mo.getCtx(), mo.get_ID(), true,
        mo.get_TrxName());
    // Both the freshly locked row and the caller's in-memory object must still match the snapshot.
    scope.request.form.requireCurrent(current);
    scope.request.form.requireCurrent(mo);
    requireInputAccess(mo.getCtx());
    Map<String, BigDecimal> result = new LinkedHashMap<>(
        ProductionPlanningService.savedManualInputs(mo));
    Map<String, String> missing = FormulaDefinitionService.missingProductionInputs(mo.getCtx(),
        mo.getM_Product_ID(), ProductionPlanningService.selectedOutputAsi(mo),
        mo.getPreparationQuantityFormulaProducts(), result, mo.get_TrxName());
    // The missing variables are worked out again from the saved inputs. If they no longer equal
    // the submitted keys, the formula has changed since the Form was built.
    if (!missing.keySet().equals(scope.request.values.keySet()))
      throw new AdempiereException(
          "Las variables de la fórmula cambiaron. Vuelva a preparar la producción.");
    // Submitted values override saved values that have the same key.
    result.putAll(scope.request.values);
    return Collections.unmodifiableMap(result);
  }

  /**
   * Requires the production to be draft or in progress with document action PR, and neither
   * processed, created nor a reversal. The role must have access to the window, the process and
   * the DocAction column.
   */
  private static void requireEditable(MProduction mo, int processId, int windowId)
  {
    ProductionAccess.requireRecord(mo.getCtx(), mo, true);
    MRole role = MRole.getDefault(mo.getCtx(), false);
    if (mo.isProcessed() || mo.isCreated() || mo.isReversal() || !"PR".equals(mo.getDocAction())
        || !("DR".equals(mo.getDocStatus()) || "IN".equals(mo.getDocStatus()))
        || !Boolean.TRUE.equals(role.getWindowAccess(windowId))
        || !Boolean.TRUE.equals(role.checkProcessAccess(processId)))
      throw new AdempiereException(
          "La producción ya no permite ingresar variables para prepararla.");
    int action = MColumn.getColumn_ID("M_Production", "DocAction");
    if (action <= 0 || !role.isColumnAccess(MProduction.Table_ID, action, false))
      throw new AdempiereException("No tiene permiso para preparar esta producción.");
  }

  /**
   * Throws unless the AJ_ProductionCalc table and its Inputs column exist and the role has access
   * to both, with the read-only flag set to false.
   */
  private static void requireInputAccess(Properties ctx)
  {
    MRole role = MRole.getDefault(ctx, false);
    int table = MTable.getTable_ID("AJ_ProductionCalc");
    int inputs = MColumn.getColumn_ID("AJ_ProductionCalc", "Inputs");
    if (role == null || table <= 0 || inputs <= 0 || !role.isTableAccess(table, false)
        || !role.isColumnAccess(table, inputs, false))
      throw new AdempiereException(
          "No tiene permiso para ingresar valores numéricos de producción.");
  }
}
