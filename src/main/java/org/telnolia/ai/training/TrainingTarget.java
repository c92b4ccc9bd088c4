package org.telnolia.ai.training;

/**
 * Referencia a una acción: tipo, clave, nombre e identificadores de pestaña, ventana y
 * formulario.
 */
public final class TrainingTarget {
  /** Tipo de acción. */
  public final String kind;

  /** Clave de la acción. */
  public final String key;

  /** Nombre visible del control. */
  public final String name;

  /** Pestaña de la acción. */
  public final int tabId;

  /** Ventana de la acción. */
  public final int windowId;

  /** Formulario de la acción. */
  public final int formId;

  /**
   * Values are stored as given, without null or range checks. An id that does not apply to the
   * action, such as a tab, window or form, is simply whatever the caller passes.
   */
  public TrainingTarget(
      String theKind,
      String theKey,
      String theName,
      int theTabId,
      int theWindowId,
      int theFormId) {
    kind = theKind;
    key = theKey;
    name = theName;
    tabId = theTabId;
    windowId = theWindowId;
    formId = theFormId;
  }
}
