/*
 * Defines the exception thrown when a production formula cannot be evaluated. It carries the
 * production id, the product and attribute involved and the kind of failure, and it builds its
 * message from them. When constructed, it also records the session's client, org, user and role,
 * so matches can later tell whether a caller is in the same session and on the same record. A
 * thread-local ValidationScope ties a running process to the failure, and record attaches a
 * matching failure to that process's ProcessInfo.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.process.ProcessInfo;
import org.compiere.util.Env;

public final class ProductionFormulaException extends AdempiereException
{
  private static final long serialVersionUID = 1L;
  private final int productionId;
  private final String component;
  private final String output;
  private final String attribute;
  private final int attributeId;
  private final boolean missingValue;
  private final boolean missingSet;
  private final boolean duplicate;
  private final String productFieldReference;
  /**
   * The client, org, user and role are read from the context at construction, so they describe the
   * session that raised the failure.
   */
  private final int clientId;
  private final int orgId;
  private final int userId;
  private final int roleId;
  /**
   * Holds the innermost open ValidationScope on this thread. Each scope keeps the scope opened
   * before it, so nested scopes form a stack.
   */
  private static final ThreadLocal<ValidationScope> SCOPE = new ThreadLocal<>();

  public ProductionFormulaException(Properties ctx, int productionId, String component, String output,
      String attribute, int attributeId, boolean missingValue)
  {
    this(ctx, productionId, component, output, attribute, attributeId, missingValue, false, false);
  }

  public ProductionFormulaException(Properties ctx, int productionId, String component, String output,
      String attribute, int attributeId, boolean missingValue, boolean missingSet, boolean duplicate)
  {
    this(ctx, productionId, component, output, attribute, attributeId, missingValue, missingSet,
        duplicate, null);
  }

  private ProductionFormulaException(Properties ctx, int productionId, String component, String output,
      String attribute, int attributeId, boolean missingValue, boolean missingSet, boolean duplicate,
      String fieldReference)
  {
    // The message follows one order of precedence: a product field reference first, then the
    // duplicate case, and then missingSet before missingValue.
    super(fieldReference == null ? message(component, output, attribute, missingValue, missingSet,
        duplicate)
        : "La fórmula del producto " + value(component) + " utiliza el campo " + value(attribute) + " ("
            + fieldReference + "), pero este campo no tiene un valor numérico.");
    this.productionId = productionId;
    // Fields are stored already normalized by value, so a blank or null name is returned by its
    // getter as the placeholder text and never as null.
    this.component = value(component);
    this.output = value(output);
    this.attribute = value(attribute);
    this.attributeId = attributeId;
    this.missingValue = missingValue;
    this.missingSet = missingSet;
    this.duplicate = duplicate;
    this.productFieldReference = fieldReference;
    this.clientId = Env.getAD_Client_ID(ctx);
    this.orgId = Env.getAD_Org_ID(ctx);
    this.userId = Env.getAD_User_ID(ctx);
    this.roleId = Env.getAD_Role_ID(ctx);
  }

  private static String message(String component, String output, String attribute, boolean missing,
      boolean missingSet, boolean duplicate)
  {
    if (duplicate)
      return "El producto " + value(component)
          + " tiene más de un atributo Fórmula que reemplaza su cantidad.";
    return "El componente " + value(component) + " utiliza el atributo " + value(attribute) + ", pero "
        + (missingSet ? "no pertenece al conjunto de atributos del"
            : missing ? "no tiene un valor en el" : "no está disponible en el")
        + " producto a producir " + value(output) + ".";
  }

  /**
   * Trims the text, and replaces null or blank text with a fixed placeholder so messages never
   * contain "null".
   */
  private static String value(String text)
  {
    return text == null || text.trim().isEmpty() ? "(sin identificar)" : text.trim();
  }

  public int getProductionId()
  {
    return productionId;
  }

  public String getComponent()
  {
    return component;
  }

  public String getOutput()
  {
    return output;
  }

  public String getAttribute()
  {
    return attribute;
  }

  public int getAttributeId()
  {
    return attributeId;
  }

  public boolean isMissingValue()
  {
    return missingValue;
  }

  public boolean isMissingSet()
  {
    return missingSet;
  }

  public boolean isDuplicate()
  {
    return duplicate;
  }

  public boolean isProductField()
  {
    return productFieldReference != null;
  }

  public String getProductFieldReference()
  {
    return productFieldReference;
  }

  /**
   * Builds the failure for a product field that has no numeric value. The reference selects the
   * field message, and missingValue is set to true.
   */
  public static ProductionFormulaException productField(Properties ctx, int productionId, String owner,
      String output, String label, String reference)
  {
    return new ProductionFormulaException(ctx, productionId, owner, output, label, 0, true, false, false,
        reference);
  }

  /**
   * Builds the failure for a product with more than one Formula attribute that replaces its
   * quantity. No attribute is named, so the attribute is stored as the placeholder.
   */
  public static ProductionFormulaException duplicate(Properties ctx, int productionId, String component,
      String output)
  {
    return new ProductionFormulaException(ctx, productionId, component, output, "", 0, false, false, true);
  }

  /**
   * Makes its process the current scope when constructed and restores the scope before it when
   * closed. It is meant for try-with-resources, so scopes close in reverse order.
   */
  public static final class ValidationScope implements AutoCloseable
  {
    private final ProcessInfo process;
    private final ValidationScope previous;
    private final Thread owner = Thread.currentThread();
    private boolean closed;

    private ValidationScope(ProcessInfo process)
    {
      this.process = process;
      previous = SCOPE.get();
      SCOPE.set(this);
    }

    @Override
    public void close()
    {
      if (closed)
        return;
      // Closing only succeeds on the creating thread and only while this is the innermost scope. A
      // second close does nothing, and an out-of-order close throws so the stack is never left
      // corrupted.
      if (Thread.currentThread() == owner && SCOPE.get() == this)
      {
        closed = true;
        if (previous == null)
          SCOPE.remove();
        else
          SCOPE.set(previous);
        return;
      }
      throw new IllegalStateException("El contexto de fórmula pertenece a otro proceso.");
    }
  }

  public static ValidationScope captureValidation(ProcessInfo process)
  {
    return new ValidationScope(process);
  }

  /**
   * Sets the failure as the throwable of the current process, but only when that process targets
   * the same production record for the same client. The failure is always returned, so callers can
   * write throw record(...).
   */
  public static ProductionFormulaException record(ProductionFormulaException failure)
  {
    ValidationScope scope = SCOPE.get();
    if (scope != null && scope.process.getTable_ID() == MProduction.Table_ID
        && scope.process.getRecord_ID() == failure.productionId
        && scope.process.getAD_Client_ID().intValue() == failure.clientId)
      scope.process.setThrowable(failure);
    return failure;
  }

  /**
   * True only for the production table, the same record and a context whose client, org, user and
   * role all equal those captured. A null context never matches.
   */
  public boolean matches(Properties ctx, int tableId, int recordId)
  {
    return tableId == MProduction.Table_ID && recordId == productionId && ctx != null
        && Env.getAD_Client_ID(ctx) == clientId && Env.getAD_Org_ID(ctx) == orgId
        && Env.getAD_User_ID(ctx) == userId && Env.getAD_Role_ID(ctx) == roleId;
  }
}
