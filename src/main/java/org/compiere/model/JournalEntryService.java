/*
 * Checks role access to standalone GL journals and then works on them: it measures how far the
 * debits and credits of the active lines are from balancing, prepares the choice of a balancing
 * combination, copies a journal and its lines into a new draft, and inserts a line that balances a
 * journal. Every entry point starts in load, which checks the client, window, table, record,
 * organization and column access. Write paths use lock, which takes a row lock and reloads the
 * journal, and then requireWrite or requireCopy. Writes run in their own named transaction. That
 * transaction is committed through commit, rolled back on any RuntimeException and always closed.
 * Each check reads the role from MRole.getDefault on the journal's context.
 */
package org.compiere.model;
import org.compiere.process.DocAction;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Evaluator;
import org.compiere.util.Trx;

/** Security-filtered journal operations. */
public final class JournalEntryService {

  static final String UNBALANCED =
      "No se puede completar un asiento descuadrado. Presione el botón derecho "
          + "en el campo Diferencia y seleccione «Ingresar diferencia».";

  /**
   * Header columns that copy never takes from the source. These are keys, audit fields, document
   * identity and status, processing flags, totals, and the batch and reversal links. Fields that
   * matter are then set explicitly on the target after copyValues.
   */
  private static final Set<String> HEADER_RESET =
      Set.of(
          MJournal.COLUMNNAME_GL_Journal_ID,
          "AD_Client_ID",
          "AD_Org_ID",
          "Created",
          "CreatedBy",
          "Updated",
          "UpdatedBy",
          "UUID",
          MJournal.COLUMNNAME_DocumentNo,
          MJournal.COLUMNNAME_DocStatus,
          MJournal.COLUMNNAME_DocAction,
          MJournal.COLUMNNAME_Processed,
          MJournal.COLUMNNAME_Processing,
          MJournal.COLUMNNAME_ProcessedOn,
          MJournal.COLUMNNAME_Posted,
          MJournal.COLUMNNAME_ControlAmt,
          MJournal.COLUMNNAME_IsApproved,
          MJournal.COLUMNNAME_IsPrinted,
          MJournal.COLUMNNAME_TotalDr,
          MJournal.COLUMNNAME_TotalCr,
          MJournal.COLUMNNAME_GL_JournalBatch_ID,
          MJournal.COLUMNNAME_Reversal_ID);

  /**
   * Line columns that copy never takes from the source, including the parent key. The new line
   * gets its parent from the MJournalLine(target) constructor, and the organization, currency and
   * line number are set by hand afterwards.
   */
  private static final Set<String> LINE_RESET =
      Set.of(
          MJournalLine.COLUMNNAME_GL_JournalLine_ID,
          MJournalLine.COLUMNNAME_GL_Journal_ID,
          "AD_Client_ID",
          "AD_Org_ID",
          "Created",
          "CreatedBy",
          "Updated",
          "UpdatedBy",
          "UUID",
          MJournalLine.COLUMNNAME_Processed,
          MJournalLine.COLUMNNAME_IsGenerated,
          "ReversalLine_ID",
          MJournalLine.COLUMNNAME_A_Asset_ID,
          MJournalLine.COLUMNNAME_A_CreateAsset,
          MJournalLine.COLUMNNAME_A_Processed,
          "C_BankStatement_ID");

  private JournalEntryService() {}

  /**
   * Reads the imbalance without a transaction or locks, after load checks read access and lines
   * checks every line. For example, active lines with Dr 100 and Cr 60 return 40.
   */
  public static BigDecimal difference(Properties ctx, int id, int window) {
    return totalDifference(lines(load(ctx, id, window, null), false));
  }

  /** Read-only context for choosing the balancing combination. */
  public record DifferencePreview(
      BigDecimal difference, int defaultCombination, String combinationFilter) {}

  /**
   * Refuses a journal that is already balanced. Otherwise it returns the imbalance, a suggested
   * combination and a SQL filter. The filter allows only active combinations of the journal's
   * schema and client, in org 0 or the journal's org, whose account meets the same
   * accountEligibility predicate that accountAllowed later enforces.
   */
  public static DifferencePreview previewDifference(Properties ctx, int id, int window) {
    MJournal journal = load(ctx, id, window, null);
    BigDecimal difference = totalDifference(lines(journal, false));
    if (difference.signum() == 0) throw error("El asiento ya está cuadrado.");
    String filter =
        "C_ValidCombination.IsActive='Y' AND C_ValidCombination.C_AcctSchema_ID="
            + journal.getC_AcctSchema_ID()
            + " AND C_ValidCombination.AD_Client_ID="
            + journal.getAD_Client_ID()
            + " AND C_ValidCombination.AD_Org_ID IN (0,"
            + journal.getAD_Org_ID()
            + ") AND EXISTS (SELECT 1 FROM C_ElementValue e WHERE e.C_ElementValue_ID="
            + "C_ValidCombination.Account_ID AND "
            + accountEligibility(journal)
            + ")";
    return new DifferencePreview(difference, defaultCombination(journal), filter);
  }

  /**
   * Reads the schema's suspense-error combination. It returns 0 when no positive id is configured,
   * the id when allowedCombination accepts it for this role and journal, and -1 when an id is
   * configured but refused.
   */
  private static int defaultCombination(MJournal journal) {
    int idConfigured =
        DB.getSQLValueEx(
            null,
            "SELECT SuspenseError_Acct FROM adempiere.C_AcctSchema_GL "
                + "WHERE C_AcctSchema_ID=? AND AD_Client_ID=?",
            journal.getC_AcctSchema_ID(),
            journal.getAD_Client_ID());
    if (idConfigured <= 0) return 0;
    return allowedCombination(journal, idConfigured) != null ? idConfigured : -1;
  }

  /**
   * Builds a drafted copy of the journal in one transaction. The steps are: lock the source, check
   * copy rights, lock and read the lines, copy and reset the header, save it, then copy each line.
   * It returns the new journal's id.
   */
  public static int copy(Properties ctx, int id, int window) {
    String tx = Trx.createTrxName("JournalCopy");
    Trx trx = Trx.get(tx, true);
    try {
      MJournal source = lock(ctx, id, window, tx);
      requireCopy(source, window);
      // The lines are locked as well as the header, so their values cannot change while they are
      // being copied.
      MJournalLine[] originals = lines(source, true);
      MJournal target = new MJournal(ctx, 0, tx);
      target.setClientOrg(source.getAD_Client_ID(), source.getAD_Org_ID());
      // copyColumns throws when the role cannot both read and update any copyable column, so the
      // copy fails instead of quietly leaving fields out.
      copyValues(source, target, copyColumns(source, HEADER_RESET));
      MRole role = MRole.getDefault(ctx, false);
      // The document type is assigned directly below, whatever IsAllowCopy says, so the role must
      // be able to both read and update it.
      requireColumns(role, MJournal.Table_ID, true, MJournal.COLUMNNAME_C_DocType_ID);
      requireColumns(role, MJournal.Table_ID, false, MJournal.COLUMNNAME_C_DocType_ID);
      requireColumns(
          role,
          MJournalLine.Table_ID,
          false,
          MJournalLine.COLUMNNAME_C_ValidCombination_ID,
          MJournalLine.COLUMNNAME_AmtSourceDr,
          MJournalLine.COLUMNNAME_AmtSourceCr);
      // These explicit values make the new header an editable, unprocessed, unposted draft outside
      // any batch, with zero totals, no matter what was copied.
      target.setC_DocType_ID(source.getC_DocType_ID());
      target.setIsActive(source.isActive());
      target.setGL_JournalBatch_ID(0);
      target.setDocumentNo(null);
      target.setDocStatus(DocAction.STATUS_Drafted);
      target.setDocAction(DocAction.ACTION_Complete);
      target.setProcessed(false);
      target.setProcessing(false);
      target.setPosted(false);
      target.setIsPrinted(false);
      target.setTotalDr(Env.ZERO);
      target.setTotalCr(Env.ZERO);
      // The header must be saved before the loop, because each new line is built from the saved
      // target.
      target.saveEx();
      // The column list is computed once from the first line and reused for every line. With no
      // lines the list is empty and the loop does nothing.
      List<String> columns = originals.length == 0 ? List.of() : copyColumns(originals[0], LINE_RESET);
      requireColumns(
          role,
          MJournalLine.Table_ID,
          false,
          MJournalLine.COLUMNNAME_Line,
          MJournalLine.COLUMNNAME_IsActive,
          MJournalLine.COLUMNNAME_AD_Org_ID);
      for (MJournalLine original : originals) {
        // Each line needs write access to its own organization, which can differ from the
        // header's.
        if (!role.isOrgAccess(original.getAD_Org_ID(), true))
          throw error("No puede crear líneas en la organización del asiento original.");
        MJournalLine line = new MJournalLine(target);
        copyValues(original, line, columns);
        line.setC_Currency_ID(original.getC_Currency_ID());
        // AD_Org_ID is in LINE_RESET, so the organization, currency and line number are carried
        // over explicitly here.
        line.setAD_Org_ID(original.getAD_Org_ID());
        line.setLine(original.getLine());
        line.setIsActive(original.isActive());
        line.setProcessed(false);
        line.setIsGenerated(false);
        line.setA_CreateAsset(false);
        line.setA_Processed(false);
        line.saveEx();
      }
      commit(trx);
      return target.get_ID();
    } catch (RuntimeException failure) {
      trx.rollback();
      throw failure;
    } finally {
      trx.close();
    }
  }

  /**
   * Adds one line that brings the journal to zero. The caller passes the difference it showed to
   * the user. The difference recomputed under lock must equal it by compareTo, so 40.00 matches
   * 40. A positive difference becomes a credit of the same amount, and a negative one becomes a
   * debit of its absolute value. For example, Dr 100 and Cr 60 give 40, the new line credits 40,
   * and the total becomes 0.
   */
  public static MJournalLine addDifference(
      Properties ctx, int id, int window, int combinationId, BigDecimal expectedDifference) {
    // Null or zero is rejected before any transaction is opened.
    if (expectedDifference == null || expectedDifference.signum() == 0)
      throw error("El asiento ya está cuadrado o no tiene una diferencia válida.");
    String tx = Trx.createTrxName("JournalDifference");
    Trx trx = Trx.get(tx, true);
    try {
      MJournal journal = lock(ctx, id, window, tx);
      requireWrite(journal, window, true);
      BigDecimal current = totalDifference(lines(journal, true));
      if (current.compareTo(expectedDifference) != 0)
        throw error(
            "La diferencia cambió. Actualice el asiento y vuelva a ingresar la diferencia.");
      // The combination is checked again inside the transaction, so an id taken from
      // previewDifference is used only if it is still allowed.
      MAccount combination = allowedCombination(journal, combinationId);
      if (combination == null)
        throw error("La combinación seleccionada no está disponible para este asiento.");
      MRole role = MRole.getDefault(ctx, false);
      requireColumns(
          role,
          MJournalLine.Table_ID,
          false,
          MJournalLine.COLUMNNAME_Account_ID,
          MJournalLine.COLUMNNAME_Line,
          MJournalLine.COLUMNNAME_Description,
          MJournalLine.COLUMNNAME_CurrencyRate,
          MJournalLine.COLUMNNAME_C_Currency_ID,
          MJournalLine.COLUMNNAME_C_ConversionType_ID,
          MJournalLine.COLUMNNAME_DateAcct,
          MJournalLine.COLUMNNAME_AD_Org_ID,
          MJournalLine.COLUMNNAME_GL_Journal_ID,
          MJournalLine.COLUMNNAME_IsActive);
      MJournalLine line = new MJournalLine(journal);
      line.setCurrencyRate(journal.getCurrencyRate());
      // Every dimension that the combination carries onto the line needs update rights on the line
      // column of the same name.
      requireCombinationDimensions(role, combination);
      line.setC_ValidCombination_ID(combination);
      // The next line number is the largest existing number plus 10, read in the same locked
      // transaction. No lines give 10, and a maximum of 30 gives 40.
      line.setLine(
          DB.getSQLValueEx(
              tx,
              "SELECT COALESCE(MAX(" + MJournalLine.COLUMNNAME_Line + "),0)+10 FROM adempiere."
                  + MJournalLine.Table_Name + " WHERE " + MJournalLine.COLUMNNAME_GL_Journal_ID + "=?",
              id));
      line.setDescription("Diferencia del asiento");
      line.setAmtSourceDr(
          current.signum() < 0 ? current.abs() : Env.ZERO);
      line.setAmtSourceCr(
          current.signum() > 0 ? current : Env.ZERO);
      line.setIsActive(true);
      line.setProcessed(false);
      line.setIsGenerated(false);
      line.saveEx();
      // The lines are summed again after the save. Any remaining imbalance throws, and the catch
      // rolls back the new line.
      if (totalDifference(lines(journal, false)).signum() != 0)
        throw error("No se pudo cuadrar el asiento; no se guardó la línea de diferencia.");
      commit(trx);
      // The returned line is detached from the transaction name, because that transaction is
      // closed in the finally block.
      line.set_TrxName(null);
      return line;
    } catch (RuntimeException failure) {
      trx.rollback();
      throw failure;
    } finally {
      trx.close();
    }
  }

  /**
   * Checks only the dimension columns the combination fills (value greater than 0). User3_ID and
   * User4_ID are given as literal names.
   */
  private static void requireCombinationDimensions(MRole role, MAccount combination) {
    for (String column :
        List.of(
            MAccount.COLUMNNAME_C_SubAcct_ID,
            MAccount.COLUMNNAME_M_Product_ID,
            MAccount.COLUMNNAME_C_BPartner_ID,
            MAccount.COLUMNNAME_AD_OrgTrx_ID,
            MAccount.COLUMNNAME_C_LocFrom_ID,
            MAccount.COLUMNNAME_C_LocTo_ID,
            MAccount.COLUMNNAME_C_SalesRegion_ID,
            MAccount.COLUMNNAME_C_Project_ID,
            MAccount.COLUMNNAME_C_Campaign_ID,
            MAccount.COLUMNNAME_C_Activity_ID,
            MAccount.COLUMNNAME_User1_ID,
            MAccount.COLUMNNAME_User2_ID,
            "User3_ID",
            "User4_ID",
            MAccount.COLUMNNAME_UserElement1_ID,
            MAccount.COLUMNNAME_UserElement2_ID))
      if (combination.get_ValueAsInt(column) > 0)
        requireColumns(role, MJournalLine.Table_ID, false, column);
  }

  /**
   * Returns the combination or null, and never throws for a refusal. It needs read access to the
   * table and the record, and the record must load with the same id. The combination must be
   * active, in the journal's client and schema, in org 0 or the journal's org, and its account
   * must pass accountAllowed. It loads in the journal's transaction.
   */
  private static MAccount allowedCombination(MJournal journal, int id) {
    MRole role = MRole.getDefault(journal.getCtx(), false);
    if (id <= 0 || !role.isTableAccess(MAccount.Table_ID, true)
        || !role.isRecordAccess(MAccount.Table_ID, id, true)) return null;
    MAccount combination = new MAccount(journal.getCtx(), id, journal.get_TrxName());
    int combinationOrgId = combination.getAD_Org_ID();
    if (combination.get_ID() != id
        || !combination.isActive()
        || combination.getAD_Client_ID() != journal.getAD_Client_ID()
        || combination.getC_AcctSchema_ID() != journal.getC_AcctSchema_ID()
        || !(combinationOrgId == 0 || combinationOrgId == journal.getAD_Org_ID())
        || !accountAllowed(journal, combination.getAccount_ID())) return null;
    return combination;
  }

  /**
   * The element value must be readable and must match accountEligibility. The query returns its
   * organization, or a negative value when no row matches. That organization, org 0 included, must
   * then be readable by the role.
   */
  private static boolean accountAllowed(MJournal journal, int account) {
    if (account <= 0) return false;
    MRole role = MRole.getDefault(journal.getCtx(), false);
    if (!role.isTableAccess(MElementValue.Table_ID, true)
        || !role.isRecordAccess(MElementValue.Table_ID, account, true)) return false;
    int found =
        DB.getSQLValueEx(
            journal.get_TrxName(),
            "SELECT e.AD_Org_ID FROM adempiere.C_ElementValue e WHERE e.C_ElementValue_ID=?"
                + " AND " + accountEligibility(journal),
            account);
    return found >= 0 && role.isOrgAccess(found, false);
  }

  /**
   * Builds a predicate over alias e on C_ElementValue. It requires the same client, active,
   * non-summary, and an element registered as an active AC element of the journal's schema.
   * Posting types A, E and R exclude document-controlled accounts when the period is missing or
   * standard. A also requires PostActual, B PostBudget and S PostStatistical. So type A in a
   * standard period gets both restrictions.
   */
  private static String accountEligibility(MJournal journal) {
    String predicate =
        "e.AD_Client_ID="
            + journal.getAD_Client_ID()
            + " AND e.IsActive='Y' AND e.IsSummary='N' "
            + "AND EXISTS (SELECT 1 FROM adempiere.C_AcctSchema_Element ae "
            + "WHERE ae.C_Element_ID=e.C_Element_ID AND ae.C_AcctSchema_ID="
            + journal.getC_AcctSchema_ID()
            + " AND ae.ElementType='AC' AND ae.IsActive='Y')";
    MPeriod period = MPeriod.get(journal.getCtx(), journal.getC_Period_ID());
    boolean controlledPosting =
        "A".equals(journal.getPostingType())
            || "E".equals(journal.getPostingType())
            || "R".equals(journal.getPostingType());
    if (controlledPosting && (period == null || period.isStandardPeriod()))
      predicate += " AND COALESCE(e.IsDocControlled,'N')<>'Y'";
    if ("A".equals(journal.getPostingType()))
      predicate += " AND e.PostActual='Y'";
    if ("B".equals(journal.getPostingType()))
      predicate += " AND e.PostBudget='Y'";
    if ("S".equals(journal.getPostingType()))
      predicate += " AND e.PostStatistical='Y'";
    return predicate;
  }

  /**
   * Loads the journal in the given transaction. Every access failure gives the same message, so
   * the caller cannot tell which check failed. The window must be visible to the role and have an
   * active tab on the journal table. The journal must belong to the login client, and the role
   * must be able to read both tables, the record and its organization. After that, journals in a
   * batch are refused, and reading the line amounts is required.
   */
  private static MJournal load(Properties ctx, int id, int window, String tx) {
    if (id <= 0) throw error("Seleccione un asiento guardado.");
    MRole role = MRole.getDefault(ctx, false);
    MJournal journal = new MJournal(ctx, id, tx);
    if (journal.get_ID() != id
        || journal.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || role == null
        || role.getWindowAccess(window) == null
        || !role.isTableAccess(MJournal.Table_ID, true)
        || !role.isTableAccess(MJournalLine.Table_ID, true)
        || !role.isRecordAccess(MJournal.Table_ID, id, true)
        || !role.isOrgAccess(journal.getAD_Org_ID(), false)
        || DB.getSQLValueEx(
                tx,
                "SELECT COUNT(*) FROM adempiere.AD_Tab"
                    + " WHERE AD_Window_ID=? AND AD_Table_ID=? AND IsActive='Y'",
                window,
                MJournal.Table_ID)
            <= 0) throw error("No tiene acceso al asiento solicitado.");
    if (journal.getGL_JournalBatch_ID() != 0)
      throw error("Esta acción corresponde a los asientos independientes.");
    requireColumns(
        role,
        MJournalLine.Table_ID,
        true,
        MJournalLine.COLUMNNAME_AmtSourceDr,
        MJournalLine.COLUMNNAME_AmtSourceCr);
    return journal;
  }

  private static MJournal lock(Properties ctx, int id, int window, String tx) {
    // Check access first, then lock the row and reload it.
    load(ctx, id, window, tx);
    // FOR NO KEY UPDATE holds the header row until the transaction ends. Reloading afterwards
    // picks up any change committed before the lock was granted, and checks access again on that
    // state.
    DB.getSQLValueEx(
        tx,
        "SELECT " + MJournal.COLUMNNAME_GL_Journal_ID + " FROM adempiere."
            + MJournal.Table_Name + " WHERE " + MJournal.COLUMNNAME_GL_Journal_ID + "=? FOR NO "
            + "KEY UPDATE",
        id);
    return load(ctx, id, window, tx);
  }

  /**
   * Write access needs window access equal to TRUE and update rights on both tables, the record
   * and the organization. A journal that is still processing is refused. With adjust, the journal
   * must also be unprocessed and in Drafted, Invalid or In Progress status. The header tab must be
   * editable and the line tab must allow inserts, and any non-blank ReadOnlyLogic on them must
   * evaluate to false. Update rights on the combination and amount columns are always required.
   */
  private static void requireWrite(MJournal journal, int window, boolean adjust) {
    MRole role = MRole.getDefault(journal.getCtx(), false);
    if (!Boolean.TRUE.equals(role.getWindowAccess(window))
        || !role.isTableAccess(MJournal.Table_ID, false)
        || !role.isTableAccess(MJournalLine.Table_ID, false)
        || !role.isRecordAccess(MJournal.Table_ID, journal.get_ID(), false)
        || !role.isOrgAccess(journal.getAD_Org_ID(), true))
      throw error("El rol no tiene permiso para copiar o modificar el asiento.");
    if (journal.isProcessing())
      throw error("Espere a que termine el procesamiento del asiento.");
    if (adjust && (journal.isProcessed()
        || (!DocAction.STATUS_Drafted.equals(journal.getDocStatus())
            && !DocAction.STATUS_Invalid.equals(journal.getDocStatus())
            && !DocAction.STATUS_InProgress.equals(journal.getDocStatus()))))
      throw error("Solo se puede ingresar diferencia en un asiento editable sin completar.");
    if (adjust) {
      requireWindowTab(role.getCtx(), window, MJournal.Table_ID, false);
      requireWindowTab(role.getCtx(), window, MJournalLine.Table_ID, true);
      requireEditableTab(journal, window, false);
    }
    requireColumns(
        role,
        MJournalLine.Table_ID,
        false,
        MJournalLine.COLUMNNAME_C_ValidCombination_ID,
        MJournalLine.COLUMNNAME_AmtSourceDr,
        MJournalLine.COLUMNNAME_AmtSourceCr);
  }

  /**
   * Copying needs read and write rights on both tables, read access to the record, write access to
   * the organization, and header and line tabs that allow inserts. Read-only logic is judged as it
   * would be for the new draft. The role must also be able to update the schema, currency and date
   * columns, and to read and update the document type.
   */
  private static void requireCopy(MJournal journal, int window) {
    MRole role = MRole.getDefault(journal.getCtx(), false);
    if (role == null
        || !Boolean.TRUE.equals(role.getWindowAccess(window))
        || !role.isTableAccess(MJournal.Table_ID, true)
        || !role.isTableAccess(MJournalLine.Table_ID, true)
        || !role.isTableAccess(MJournal.Table_ID, false)
        || !role.isTableAccess(MJournalLine.Table_ID, false)
        || !role.isRecordAccess(MJournal.Table_ID, journal.get_ID(), true)
        || !role.isOrgAccess(journal.getAD_Org_ID(), true))
      throw error("El rol no tiene permiso para copiar el asiento.");
    requireWindowTab(role.getCtx(), window, MJournal.Table_ID, true);
    requireWindowTab(role.getCtx(), window, MJournalLine.Table_ID, true);
    requireEditableTab(journal, window, true);
    requireColumns(
        role,
        MJournal.Table_ID,
        false,
        MJournal.COLUMNNAME_C_AcctSchema_ID,
        MJournal.COLUMNNAME_C_Currency_ID,
        MJournal.COLUMNNAME_DateAcct,
        MJournal.COLUMNNAME_DateDoc);
    requireColumns(role, MJournal.Table_ID, true, MJournal.COLUMNNAME_C_DocType_ID);
    requireColumns(role, MJournal.Table_ID, false, MJournal.COLUMNNAME_C_DocType_ID);
  }

  /**
   * Counts the active, non-read-only tabs on the table in the window. For insert, IsInsertRecord
   * must be set too. A count of zero throws.
   */
  private static void requireWindowTab(Properties ctx, int window, int table, boolean insert) {
    String sql =
        "SELECT COUNT(*) FROM adempiere.AD_Tab WHERE AD_Window_ID=? "
            + "AND AD_Table_ID=? AND IsActive='Y' AND IsReadOnly='N'"
            + (insert ? " AND IsInsertRecord='Y'" : "");
    if (DB.getSQLValueEx(null, sql, window, table) <= 0)
      throw error("La pestaña del asiento no permite esta operación para el rol actual.");
  }

  /**
   * Reads ReadOnlyLogic from every active header and line tab of the window. The first non-blank
   * logic that evaluates to true stops the operation. A database error becomes an
   * AdempiereException.
   */
  private static void requireEditableTab(MJournal journal, int window, boolean copying) {
    try (PreparedStatement ps =
        DB.prepareStatement(
            "SELECT ReadOnlyLogic FROM adempiere.AD_Tab"
                + " WHERE AD_Window_ID=? AND AD_Table_ID IN (?,?) AND IsActive='Y'",
            journal.get_TrxName())) {
      ps.setInt(1, window);
      ps.setInt(2, MJournal.Table_ID);
      ps.setInt(3, MJournalLine.Table_ID);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String logic = rs.getString(1);
          if (logic != null
              && !logic.isBlank()
              && tabReadOnly(journal, logic, copying))
            throw error("La pestaña del asiento está en solo lectura para esta operación.");
        }
      }
    } catch (SQLException failure) {
      throw new AdempiereException(
          "No se pudieron comprobar las restricciones de las pestañas.", failure);
    }
  }

  /**
   * Evaluates the logic against the journal's values. When copying, DocStatus reads as Drafted and
   * Processed, Processing, Posted and IsApproved read as N, so the logic sees the draft that will
   * be created. For example, logic testing Processed='Y' on a processed source is false when
   * copying but true for adjust. Names that are not journal columns come from the context,
   * booleans become Y or N, and null becomes an empty string.
   */
  static boolean tabReadOnly(MJournal journal, String logic, boolean copying) {
    return Evaluator.evaluateLogic(
        name -> {
          if (copying && MJournal.COLUMNNAME_DocStatus.equals(name)) return DocAction.STATUS_Drafted;
          if (copying
              && Set.of(
                      MJournal.COLUMNNAME_Processed,
                      MJournal.COLUMNNAME_Processing,
                      MJournal.COLUMNNAME_Posted,
                      MJournal.COLUMNNAME_IsApproved)
                  .contains(name)) return "N";
          if (journal.get_ColumnIndex(name) < 0) return Env.getContext(journal.getCtx(), name);
          Object value = journal.get_Value(name);
          return value instanceof Boolean
              ? ((Boolean) value) ? "Y" : "N"
              : value == null ? "" : value.toString();
        },
        logic);
  }

  private static MJournalLine[] lines(MJournal journal, boolean lock) {
    // When lock is set, locks every line with FOR UPDATE in id order and steps through the rows so
    // that all of them are fetched and locked. The empty loop body is intended, because only the
    // locks are needed.
    if (lock)
      try (PreparedStatement ps =
          DB.prepareStatement(
              "SELECT " + MJournalLine.COLUMNNAME_GL_JournalLine_ID + " FROM adempiere."
                  + MJournalLine.Table_Name + " WHERE " + MJournalLine.COLUMNNAME_GL_Journal_ID + "=? "
                  + "ORDER BY " + MJournalLine.COLUMNNAME_GL_JournalLine_ID + " FOR UPDATE",
              journal.get_TrxName())) {
        ps.setInt(1, journal.get_ID());
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {}
        }
      } catch (SQLException failure) {
        throw new AdempiereException("No se pudieron bloquear las líneas del asiento.", failure);
      }
    MRole role = MRole.getDefault(journal.getCtx(), false);
    // The lines are reread, and any line from another client, or without record or organization
    // read access, fails the whole call.
    MJournalLine[] lines = journal.getLines(true);
    for (MJournalLine line : lines)
      if (line.getAD_Client_ID() != journal.getAD_Client_ID()
          || !role.isRecordAccess(MJournalLine.Table_ID, line.get_ID(), true)
          || !role.isOrgAccess(line.getAD_Org_ID(), false))
        throw error("No tiene acceso a todas las líneas del asiento.");
    return lines;
  }

  /**
   * Sums debit minus credit over active lines only, and inactive lines are ignored. An empty array
   * gives zero, and a positive result means the debits are larger.
   */
  static BigDecimal totalDifference(MJournalLine[] lines) {
    BigDecimal result = Env.ZERO;
    for (MJournalLine line : lines)
      if (line.isActive())
        result = result.add(line.getAmtSourceDr()).subtract(line.getAmtSourceCr());
    return result;
  }

  /**
   * Lists the active, copy-allowed, non-virtual columns of the source's table in column id order.
   * It skips excluded names and columns the PO lacks. It throws, naming the field, when the role
   * cannot both read and update a column that remains.
   */
  private static List<String> copyColumns(PO source, Set<String> excluded) {
    List<String> columns = new ArrayList<>();
    MRole role = MRole.getDefault(source.getCtx(), false);
    try (PreparedStatement ps =
        DB.prepareStatement(
            "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=?"
                + " AND IsActive='Y' AND IsAllowCopy='Y' AND ColumnSQL IS NULL ORDER BY"
                + " AD_Column_ID",
            source.get_TrxName())) {
      ps.setInt(1, source.get_Table_ID());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String name = rs.getString(1);
          if (excluded.contains(name) || source.get_ColumnIndex(name) < 0) continue;
          if (!role.isColumnAccess(source.get_Table_ID(), rs.getInt(2), true)
              || !role.isColumnAccess(source.get_Table_ID(), rs.getInt(2), false))
            throw error("El rol no permite copiar el campo " + source.get_TableName() + "." + name
                + ".");
          columns.add(name);
        }
      }
    } catch (SQLException failure) {
      throw new AdempiereException("No se pudieron consultar los campos copiables.", failure);
    }
    return columns;
  }

  /**
   * Values are passed through unchanged, in the order of the list.
   */
  private static void copyValues(PO source, PO target, List<String> columns) {
    for (String column : columns) target.set_ValueOfColumn(column, source.get_Value(column));
  }

  /**
   * Resolves each column id from the table name. A column that cannot be found counts as denied.
   * readOnly true checks read access, and false checks update access.
   */
  private static void requireColumns(
      MRole role, int table, boolean readOnly, String... names) {
    for (String name : names) {
      int column = MColumn.getColumn_ID(MTable.getTableName(role.getCtx(), table), name);
      if (column <= 0 || !role.isColumnAccess(table, column, readOnly))
        throw error("El rol no tiene permiso para " + (readOnly ? "consultar " : "modificar ") + name
            + ".");
    }
  }

  /**
   * Both a false return from commit and an SQLException become AdempiereExceptions, so the
   * caller's catch rolls back in either case.
   */
  private static void commit(Trx trx) {
    try {
      if (!trx.commit(true)) throw error("No se pudo confirmar el asiento.");
    } catch (SQLException failure) {
      throw new AdempiereException("No se pudo confirmar el asiento.", failure);
    }
  }

  /**
   * Only builds the exception, and the caller throws it.
   */
  private static AdempiereException error(String message) {
    return new AdempiereException(message);
  }
}
