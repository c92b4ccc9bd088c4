/*
 * Stores and merges report filters, each bound to a parameter of the process behind a print
 * format, either on the physical format itself or on a per-variant customization row in
 * AD_PrintFormatFilter. list loads the template rows, lets variant rows replace them by template
 * link or add to them, then drops inactive rows and sorts by sequence. save and remove ask
 * PrintFormatResolver whether the caller may edit the physical format; if not, they work on a
 * variant and create one when none is given. All writes of one call run inside a single
 * transaction through inTransaction. Hiding an inherited filter in a variant inserts an inactive
 * override row instead of changing the template row.
 */
package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class PrintFormatFilterCustomizationService {
  /** Supported filter types. */
  public enum FilterType { SINGLE, MULTI, DATE, DATE_RANGE, NUMBER_RANGE, TEXT }

  /** Mutable filter model used by the UI and service. */
  public static final class Filter {
    /**
     * id is the row key, templateId the base filter that a variant row overrides (0 when none),
     * and processParameterId links the filter to AD_Process_Para.
     */
    public int id, templateId, processParameterId, seqNo;
    public String name, description, defaultValue;
    public FilterType type = FilterType.SINGLE;
    /**
     * inherited is true for rows loaded from the template scope and for suggestions; remove uses
     * it to decide between inserting an inactive override and deactivating the row itself.
     */
    public boolean required, visible = true, active = true, inherited;
  }

  /** Active parameter of the process behind the report. */
  public static final class ProcessParameter {
    /**
     * name already holds the display label chosen by the query in processParameters, not
     * necessarily the raw parameter name.
     */
    public final int id;
    public final String name, description;
    public final int seqNo;

    private ProcessParameter(int id, String name, String description, int seqNo) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.seqNo = seqNo;
    }
  }

  private PrintFormatFilterCustomizationService() {}

  /** Checks the column required by this extension. */
  public static boolean isInstalled() {
    // Returns true only when the count is exactly 1 for the lowercase column in schema adempiere,
    // read outside any transaction.
    return DB.getSQLValue(null, "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere' AND table_name='ad_printformatfilter' AND column_name='ad_process_para_id'") == 1;
  }

  /** Lists base filters plus variant overrides or additions. */
  public static List<Filter> list(Properties ctx, MPrintFormat format, int variantId) {
    // A null or unsaved format yields an empty, mutable list rather than an error.
    if (format == null || format.get_ID() <= 0) return new ArrayList<>();
    // With a resolvable variant, base rows come from that variant's template format; otherwise
    // they come from the given format.
    int templateId = templateId(ctx, format, variantId);
    List<Filter> baseFilters = load(templateId, 0, true);
    // Example: base ids 5 and 7, variant row 12 with templateId 7 and variant row 13 with
    // templateId 0. Row 12 takes 7's place at the same index; row 13 is appended only if active.
    // An inactive override still replaces its base, so the removeIf below hides that filter in
    // this variant.
    if (variantId > 0) for (Filter local : load(templateId, variantId, false)) {
      boolean replaced = false;
      if (local.templateId > 0) for (int i = 0; i < baseFilters.size(); i++)
        if (baseFilters.get(i).id == local.templateId) {
          baseFilters.set(i, local);
          replaced = true;
          break;
        }
      if (!replaced && local.active) baseFilters.add(local);
    }
    // load does not filter on IsActive, so inactive template rows and inactive overrides are both
    // removed here.
    baseFilters.removeIf(filter -> !filter.active);
    // List.sort is stable, so filters with equal seqNo keep their load order; a replacing row
    // sorts by its own seqNo.
    baseFilters.sort(Comparator.comparingInt(filter -> filter.seqNo));
    return baseFilters;
  }

  /** Suggests process parameter filters not already represented in the effective filter list. */
  public static List<Filter> suggestedProcessParameterFilters(
      Properties ctx, MPrintFormat format, List<Filter> effectiveFilters) {
    List<Filter> values = new ArrayList<>();
    for (ProcessParameter p : processParameters(ctx, format)) {
      // Parameters already covered by any effective filter, matched by process parameter id, are
      // not suggested again.
      if (containsProcessParameter(effectiveFilters, p.id)) continue;
      Filter value = new Filter();
      value.processParameterId = p.id;
      value.name = p.name;
      value.description = p.description;
      value.type = FilterType.SINGLE;
      // A parameter sequence of 0 or less falls back to 10, so a saved suggestion passes the seqNo
      // > 0 check in validateDraft.
      value.seqNo = p.seqNo > 0 ? p.seqNo : 10;
      value.inherited = true;
      values.add(value);
    }
    values.sort(Comparator.comparingInt(filter -> filter.seqNo));
    return values;
  }

  private static boolean containsProcessParameter(List<Filter> filters, int processParameterId) {
    // A null list means nothing is covered, so every parameter becomes a suggestion.
    if (filters == null) return false;
    for (Filter filter : filters)
      if (filter != null && filter.processParameterId == processParameterId) return true;
    return false;
  }

  /** Lists the active parameters of the latest active process bound to the report view or table. */
  public static List<ProcessParameter> processParameters(Properties ctx, MPrintFormat format) {
    final List<ProcessParameter> values = new ArrayList<>();
    // Without a report view or table there is no process to look up.
    if (format == null || (format.getAD_ReportView_ID() <= 0 && format.getAD_Table_ID() <= 0)) return values;
    // The label falls back from translated print item name to translated parameter name, print
    // item name and parameter name, treating empty strings as missing. The LATERAL join picks the
    // first active format item whose column matches the parameter column. The process is the
    // active one bound to the format's view or, when the view id is 0, to any active view on the
    // format's table, taking the latest Updated and then the highest id.
    String sql =
        "SELECT pp.AD_Process_Para_ID,"
            + "COALESCE(NULLIF(pfit.PrintName,''),NULLIF(pptrl.Name,''),NULLIF(pfi.PrintName,''),pp.Name),"
            + "pp.Description,pp.SeqNo "
            + "FROM AD_Process_Para pp INNER JOIN AD_Process p ON p.AD_Process_ID=pp.AD_Process_ID "
            + "LEFT JOIN LATERAL (SELECT i.AD_PrintFormatItem_ID,i.PrintName FROM AD_PrintFormatItem i "
            + "INNER JOIN AD_Column c ON c.AD_Column_ID=i.AD_Column_ID WHERE i.AD_PrintFormat_ID=? "
            + "AND i.IsActive='Y' AND c.IsActive='Y' AND c.ColumnName=pp.ColumnName "
            + "ORDER BY i.SeqNo,i.AD_PrintFormatItem_ID LIMIT 1) pfi ON TRUE "
            + "LEFT JOIN AD_PrintFormatItem_Trl pfit ON pfit.AD_PrintFormatItem_ID=pfi.AD_PrintFormatItem_ID AND pfit.AD_Language=? "
            + "LEFT JOIN AD_Process_Para_Trl pptrl ON pptrl.AD_Process_Para_ID=pp.AD_Process_Para_ID AND pptrl.AD_Language=? "
            + "WHERE pp.IsActive='Y' AND p.IsActive='Y' "
            + "AND p.AD_Process_ID=(SELECT p2.AD_Process_ID FROM AD_Process p2 WHERE p2.IsActive='Y' "
            + "AND (p2.AD_ReportView_ID=? OR (?=0 AND EXISTS (SELECT 1 FROM AD_ReportView rv "
            + "WHERE rv.AD_ReportView_ID=p2.AD_ReportView_ID AND rv.AD_Table_ID=? AND rv.IsActive='Y'))) "
            + "ORDER BY p2.Updated DESC,p2.AD_Process_ID DESC LIMIT 1) "
            + "ORDER BY pp.SeqNo,pp.AD_Process_Para_ID";
    try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
      // The same language code is bound to both translation joins.
      String language = Env.getLanguage(ctx).getAD_Language();
      pstmt.setInt(1, format.get_ID());
      pstmt.setString(2, language);
      pstmt.setString(3, language);
      // The view id is bound twice: once for the direct match and once for the ?=0 test that
      // enables the table fallback.
      pstmt.setInt(4, format.getAD_ReportView_ID());
      pstmt.setInt(5, format.getAD_ReportView_ID());
      pstmt.setInt(6, format.getAD_Table_ID());
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) values.add(new ProcessParameter(
            rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4)));
      }
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible leer los parámetros del proceso del reporte", ex);
    }
    return values;
  }

  /** Creates or updates a filter on the template or, otherwise, on the variant. */
  public static int save(Properties ctx, MPrintFormat format, int variantId, Filter draft) {
    // Validation runs before the transaction opens, so an invalid draft fails without any write.
    validateDraft(ctx, format, draft);
    final boolean template = PrintFormatResolver.canEditPhysicalFormat(
        format, Env.getAD_Client_ID(ctx));
    return inTransaction("PFFilter", trx -> {
      // Owner 0 means template scope; otherwise it is the given variant or a newly created one.
      int owner = template ? 0 : ensureVariant(ctx, format, variantId);
      // Variant rows are stored against the variant's template format, the same id list uses to
      // load them.
      int formatId = template ? format.get_ID() : templateId(ctx, format, owner);
      Filter before = draft.id > 0 ? loadOne(draft.id, trx) : null;
      // An existing row must belong to this format and scope; otherwise the exception rolls the
      // transaction back. A positive id with no row falls through to an insert with a fresh id.
      if (before != null)
        validateExistingScope(formatId, owner, draft.id, trx);
      int id = before == null ? nextId(trx) : before.id;
      // An existing variant row keeps its stored link; a new one takes the draft's. Example: a
      // draft with id 0 and templateId 7 in a variant is inserted with
      // Template_AD_PrintFormatFilter_ID 7, so list shows it in place of base filter 7.
      int base = template ? 0 : before != null && before.templateId > 0 ? before.templateId : draft.templateId;
      if (before == null) insert(ctx, trx, id, formatId, owner, base, draft);
      else update(ctx, trx, id, draft);
      // The owner is returned so the caller learns the id of a variant created during the save.
      return owner;
    });
  }

  /** Removes a variant filter; inherited template filters are hidden in that variant only. */
  public static int remove(Properties ctx, MPrintFormat format, int variantId, Filter filter) {
    if (filter == null || filter.id <= 0) throw new AdempiereException("Seleccione un filtro válido.");
    final boolean template = PrintFormatResolver.canEditPhysicalFormat(
        format, Env.getAD_Client_ID(ctx));
    return inTransaction("PFFilterRemove", trx -> {
      // In template scope the row is only marked inactive, which also hides it in every variant
      // that does not override it.
      if (template) {
        validateExistingScope(format.get_ID(), 0, filter.id, trx);
        deactivate(ctx, trx, filter.id);
        return 0;
      }
      int owner = ensureVariant(ctx, format, variantId);
      int formatId = templateId(ctx, format, owner);
      // An inactive copy linked to the template id shadows the base filter in this variant only,
      // because list replaces base 7 with the inactive row and then drops it.
      if (filter.inherited) insert(ctx, trx, nextId(trx), formatId, owner, filter.id, inactiveCopy(filter));
      else {
        validateExistingScope(formatId, owner, filter.id, trx);
        deactivate(ctx, trx, filter.id);
      }
      return owner;
    });
  }

  /**
   * The template flag chooses between the no-customization scope and one variant. Only rows with a
   * process parameter are read, inactive ones included, and inherited is set to the flag.
   */
  private static List<Filter> load(int formatId, int variantId, boolean template) {
    List<Filter> values = new ArrayList<>();
    String sql =
        "SELECT AD_PrintFormatFilter_ID,COALESCE(Template_AD_PrintFormatFilter_ID,0),COALESCE(AD_Process_Para_ID,0),Name,Description,FilterType,SeqNo,DefaultValue,IsRequired,IsVisible,IsActive FROM AD_PrintFormatFilter WHERE AD_PrintFormat_ID=? "
            + "AND AD_Process_Para_ID IS NOT NULL AND "
            + (template
                ? "AD_PrintFormatCustomization_ID IS NULL"
                : "AD_PrintFormatCustomization_ID=?")
            + " ORDER BY SeqNo,AD_PrintFormatFilter_ID";
    try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
      pstmt.setInt(1, formatId);
      // The second placeholder exists only in the variant form of the query.
      if (!template) pstmt.setInt(2, variantId);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) values.add(read(rs, template));
      }
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible leer los filtros del reporte", ex);
    }
    return values;
  }

  private static Filter loadOne(int id, String trxName) {
    String sql =
        "SELECT AD_PrintFormatFilter_ID,COALESCE(Template_AD_PrintFormatFilter_ID,0),COALESCE(AD_Process_Para_ID,0),Name,Description,FilterType,SeqNo,DefaultValue,IsRequired,IsVisible,IsActive FROM AD_PrintFormatFilter WHERE AD_PrintFormatFilter_ID=?";
    try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
      pstmt.setInt(1, id);
      try (ResultSet rs = pstmt.executeQuery()) {
        // Returns null when no row matches; the result is always marked not inherited.
        return rs.next() ? read(rs, false) : null;
      }
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible validar el filtro", ex);
    }
  }

  private static void validateExistingScope(
      int formatId, int variantId, int filterId, String trxName) {
    String sql = "SELECT COUNT(*) FROM AD_PrintFormatFilter WHERE AD_PrintFormatFilter_ID=? "
        + "AND AD_PrintFormat_ID=? AND "
        + (variantId == 0
            ? "AD_PrintFormatCustomization_ID IS NULL"
            : "AD_PrintFormatCustomization_ID=?");
    // The argument count matches the placeholders in the chosen form of the query.
    int count = variantId == 0
        ? DB.getSQLValue(trxName, sql, filterId, formatId)
        : DB.getSQLValue(trxName, sql, filterId, formatId, variantId);
    // Anything but exactly one match, including a row in another scope, is rejected.
    if (count != 1) throw new AdempiereException(
        "El filtro no pertenece al reporte seleccionado.");
  }

  private static Filter read(ResultSet rs, boolean inherited) throws SQLException {
    Filter item = new Filter();
    item.id = rs.getInt(1);
    item.templateId = rs.getInt(2);
    item.processParameterId = rs.getInt(3);
    item.name = rs.getString(4);
    item.description = rs.getString(5);
    // Enum.valueOf throws IllegalArgumentException for a stored name that is not a FilterType
    // constant.
    item.type = FilterType.valueOf(rs.getString(6));
    item.seqNo = rs.getInt(7);
    item.defaultValue = rs.getString(8);
    // Only the exact string "Y" counts as true; null or any other value reads as false.
    item.required = "Y".equals(rs.getString(9));
    item.visible = "Y".equals(rs.getString(10));
    item.active = "Y".equals(rs.getString(11));
    item.inherited = inherited;
    return item;
  }

  private static void insert(
      Properties ctx, String trx, int id, int formatId, int variantId, int templateId, Filter value) {
    String sql =
        "INSERT INTO AD_PrintFormatFilter (AD_PrintFormatFilter_ID,AD_Client_ID,AD_Org_ID,AD_PrintFormat_ID,AD_PrintFormatCustomization_ID,Template_AD_PrintFormatFilter_ID,"
            + "AD_Process_Para_ID,Name,Description,FilterType,SeqNo,DefaultValue,IsRequired,IsVisible,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
            + "VALUES (?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
    try (PreparedStatement pstmt = DB.prepareStatement(sql, trx)) {
      int i = 1;
      pstmt.setInt(i++, id);
      // Template rows take the client of the format they belong to, while variant rows take the
      // session client.
      pstmt.setInt(i++, variantId == 0 ? formatClient(formatId, trx) : Env.getAD_Client_ID(ctx));
      pstmt.setInt(i++, formatId);
      // Zero ids are stored as NULL, which matches the IS NULL test in load and the
      // COALESCE(...,0) reads.
      if (variantId == 0) pstmt.setNull(i++, Types.NUMERIC);
      else pstmt.setInt(i++, variantId);
      if (templateId == 0) pstmt.setNull(i++, Types.NUMERIC);
      else pstmt.setInt(i++, templateId);
      pstmt.setInt(i++, value.processParameterId);
      pstmt.setString(i++, value.name.trim());
      pstmt.setString(i++, value.description);
      pstmt.setString(i++, value.type.name());
      pstmt.setInt(i++, value.seqNo);
      pstmt.setString(i++, value.defaultValue);
      pstmt.setString(i++, value.required ? "Y" : "N");
      pstmt.setString(i++, value.visible ? "Y" : "N");
      pstmt.setString(i++, value.active ? "Y" : "N");
      pstmt.setInt(i++, Env.getAD_User_ID(ctx));
      // The same session user is written as both creator and last updater.
      pstmt.setInt(i++, Env.getAD_User_ID(ctx));
      pstmt.executeUpdate();
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible crear el filtro", ex);
    }
  }

  /**
   * Format, customization and template link are never changed here, so a row's scope is fixed at
   * insert.
   */
  private static void update(Properties ctx, String trx, int id, Filter value) {
    String sql =
        "UPDATE AD_PrintFormatFilter SET AD_Process_Para_ID=?,Name=?,Description=?,FilterType=?,SeqNo=?,DefaultValue=?,IsRequired=?,IsVisible=?,"
            + "IsActive=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatFilter_ID=?";
    try (PreparedStatement pstmt = DB.prepareStatement(sql, trx)) {
      int i = 1;
      pstmt.setInt(i++, value.processParameterId);
      pstmt.setString(i++, value.name.trim());
      pstmt.setString(i++, value.description);
      pstmt.setString(i++, value.type.name());
      pstmt.setInt(i++, value.seqNo);
      pstmt.setString(i++, value.defaultValue);
      pstmt.setString(i++, value.required ? "Y" : "N");
      pstmt.setString(i++, value.visible ? "Y" : "N");
      pstmt.setString(i++, value.active ? "Y" : "N");
      pstmt.setInt(i++, Env.getAD_User_ID(ctx));
      pstmt.setInt(i++, id);
      // Exactly one row must change; this AdempiereException is not an SQLException, so it skips
      // the catch below and reaches the rollback in inTransaction.
      if (pstmt.executeUpdate() != 1) throw new AdempiereException("No se actualizó el filtro");
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible guardar el filtro", ex);
    }
  }

  private static void deactivate(Properties ctx, String trx, int id) {
    try (PreparedStatement pstmt = DB.prepareStatement(
        "UPDATE AD_PrintFormatFilter SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatFilter_ID=?",
        trx)) {
      pstmt.setInt(1, Env.getAD_User_ID(ctx));
      pstmt.setInt(2, id);
      // The number of rows changed is not checked here; save and remove check scope before calling
      // this.
      pstmt.executeUpdate();
    } catch (SQLException ex) {
      throw new AdempiereException("No fue posible eliminar el filtro", ex);
    }
  }

  /**
   * id and templateId stay 0; insert takes the row id and template link from its own arguments.
   */
  private static Filter inactiveCopy(Filter source) {
    Filter value = new Filter();
    value.processParameterId = source.processParameterId;
    value.name = source.name;
    value.description = source.description;
    value.type = source.type;
    value.seqNo = source.seqNo;
    value.defaultValue = source.defaultValue;
    value.required = source.required;
    value.visible = source.visible;
    value.active = false;
    return value;
  }

  /**
   * An unknown variant falls back to the format's own id, read outside the current transaction.
   */
  private static int templateId(Properties ctx, MPrintFormat format, int variantId) {
    if (variantId > 0) {
      PrintFormatResolver.Variant variant = PrintFormatResolver.loadVariant(
          variantId, Env.getAD_Client_ID(ctx), null);
      if (variant != null) return variant.templatePrintFormatId;
    }
    return format.get_ID();
  }

  private static int ensureVariant(Properties ctx, MPrintFormat format, int variantId) {
    // A positive id is used as given without checking it.
    if (variantId > 0) return variantId;
    int template = PrintFormatResolver.findSystemTemplateId(
        format.getAD_Table_ID(), format.getAD_ReportView_ID(), null);
    // Without a system template for the table or view, the format itself becomes the variant's
    // template.
    if (template <= 0) template = format.get_ID();
    return PrintFormatCustomizationService.createVariant(
        ctx, template, format.getName(), format.getDescription());
  }

  private static void validateDraft(Properties ctx, MPrintFormat format, Filter value) {
    // Formats with a Jasper process are rejected, so filters apply only to native reports.
    if (format == null || format.getJasperProcess_ID() > 0)
      throw new AdempiereException("Solo los reportes nativos admiten filtros.");
    if (value == null || value.name == null || value.name.trim().length() == 0)
      throw new AdempiereException("El nombre del filtro es obligatorio.");
    // The parameter must be among those of the report's current process, which runs the full
    // processParameters query.
    if (value.processParameterId <= 0 || !containsProcessParameterFilter(
        processParameters(ctx, format), value.processParameterId))
      throw new AdempiereException(
          "Seleccione un parámetro válido del proceso del reporte.");
    if (value.type == null || value.seqNo <= 0)
      throw new AdempiereException("Revise el tipo y la secuencia del filtro.");
  }

  private static boolean containsProcessParameterFilter(
      List<ProcessParameter> parameters, int id) {
    for (ProcessParameter parameter : parameters)
      if (parameter.id == id) return true;
    return false;
  }

  private static int formatClient(int formatId, String trx) {
    return DB.getSQLValue(trx, "SELECT AD_Client_ID FROM AD_PrintFormat WHERE AD_PrintFormat_ID=?", formatId);
  }

  private static int nextId(String trx) {
    // Ids come from a database sequence, not from the application's own id generator.
    return DB.getSQLValueEx(trx, "SELECT nextval('adempiere.ad_printformatfilter_seq')");
  }

  private interface Work<T> { T run(String trx); }

  /**
   * Runs the work in a new named transaction and commits it; any exception from the work or the
   * commit rolls back, runtime ones are rethrown unchanged, checked ones are wrapped, and the
   * transaction is always closed.
   */
  private static <T> T inTransaction(String prefix, Work<T> work) {
    Trx trx = Trx.get(Trx.createTrxName(prefix), true);
    try {
      T result = work.run(trx.getTrxName());
      trx.commit(true);
      return result;
    } catch (Exception ex) {
      trx.rollback();
      throw ex instanceof RuntimeException
          ? (RuntimeException) ex
          : new AdempiereException("No fue posible guardar los filtros", ex);
    } finally {
      trx.close();
    }
  }
}
