/*
 * Fixes the day on which landed costs take effect in valuation, and resolves that day for each
 * cost allocation. The write path builds a chain of common table expressions (cost_bounds, rules,
 * links) that ties each landed-cost rule without a forced date to receipt lines. It locks those
 * rules, in bounded mode share-locks their invoices and receipts, checks that each rule's receipts
 * fall on one day, and then writes that date. The read path joins each allocation to every
 * matching rule and folds the rows through CandidateAccumulator, then passes the result to the
 * timestamp-based resolve. All queries are restricted to the client in the current context.
 */
package org.adempiere.engine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MLandedCostAllocation;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Applies plain calendar-date semantics to landed costs.
 *
 * The effective date used by landed-cost valuation is truncated to day
 * granularity.
 */
public final class LandedCostDatePolicy {

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private LandedCostDatePolicy() {
	}

	/**
	 * Fills the effective costing date for every relevant cost rule
	 * that does not already have a forced date.  Rules without a receipt
	 * line are matched through their receipt or their allocations.
	 *
	 * @return number of rules completed
	 */
	public static int completeMissingDatesForReceiptLines(Set<Integer> receiptLineIds, Set<Integer> costElementIds, String trxName) {
		// Passing null bounds selects unbounded mode, which drops the invoice-status, period and
		// invoice-before-receipt filters.
		return completeMissingDatesForReceiptLines(receiptLineIds, costElementIds, null, null, trxName);
	}

	/**
	 * Steps run in a fixed order: validate, lock rules, share-lock documents (bounded mode only),
	 * compute one day per rule, then update. A rule is written only if all its linked receipts
	 * share one accounting day. The return value is the number of rows updated.
	 */
	public static int completeMissingDatesForReceiptLines(Set<Integer> receiptLineIds, Set<Integer> costElementIds,
			Timestamp from, Timestamp to, String trxName) {
		// An empty receipt set returns 0 before the client and transaction checks, so that case
		// never throws.
		if (receiptLineIds == null || receiptLineIds.isEmpty())
			return 0;
		int clientAcctID = Env.getAD_Client_ID(Env.getCtx());
		// The transaction must already exist, because the row locks taken below only protect the
		// later update while that same transaction is still open.
		if (clientAcctID <= 0 || trxName == null || Trx.get(trxName, false) == null)
			throw new AdempiereException("La fecha de costos adicionales requiere la compañía y la transacción de generación.");

		// This check comes after the transaction check, so an empty element set without a
		// transaction still throws.
		if (costElementIds == null || costElementIds.isEmpty())
			return 0;
		// Element ids are written into the SQL text rather than bound, so every id must be a
		// positive Integer. A single bad id aborts the whole call.
		StringJoiner elements = new StringJoiner(",");
		for (Integer id : costElementIds) {
			if (id == null || id <= 0)
				throw new AdempiereException("El elemento seleccionado para costos adicionales no es válido.");
			elements.add(id.toString());
		}

		// The TreeSet drops duplicates and sorts, so the IN list is stable; for example, input {7,
		// 3, 7} yields "3,7".
		Set<Integer> validReceiptLineIds = new TreeSet<>();
		for (Integer receiptLineID : receiptLineIds) {
			if (receiptLineID == null || receiptLineID <= 0)
				throw new AdempiereException("La recepción seleccionada para costos adicionales no es válida.");
			validReceiptLineIds.add(receiptLineID);
		}
		StringJoiner receiptLines = new StringJoiner(",");
		for (Integer receiptLineID : validReceiptLineIds)
			receiptLines.add(receiptLineID.toString());

		// Both fragments switch on from != null. Bounded mode adds the cost_bounds CTE, whose two
		// timestamp parameters precede the client parameter of the rules CTE.
		String links = missingRuleReceiptLinks(elements.toString(), from != null);
		String selectedRuleScope = selectedReceiptRuleScope(receiptLines.toString(), from != null);
		Set<Integer> ruleIDs = new TreeSet<>();
		// Rows are ordered by id before FOR UPDATE, so concurrent runs take locks in the same
		// order. The forced-date filter is repeated here on the locked table itself.
		String rulesSql = links + " SELECT lc.C_LandedCost_ID FROM adempiere.C_LandedCost lc"
			+ " WHERE lc.AD_Client_ID=? AND lc.AJ_ForcedCostDate IS NULL"
			+ " AND lc.C_LandedCost_ID IN (" + selectedRuleScope + ")"
			+ " ORDER BY lc.C_LandedCost_ID FOR UPDATE OF lc";
		try (PreparedStatement ps = DB.prepareStatement(rulesSql, trxName)) {
			// The scope binder fills the CTE parameters and returns the next index for the outer
			// client filter. In bounded mode that gives from=1, to=2, rules client=3, outer
			// client=4.
			int index = bindReceiptRuleScope(ps, clientAcctID, from, to);
			ps.setInt(index, clientAcctID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					ruleIDs.add(rs.getInt(1));
			}
		} catch (Exception e) {
			throw new AdempiereException("No se pudieron bloquear las fechas pendientes de costos adicionales.",
				e);
		}
		// If none of the selected lines reaches a pending rule, nothing is locked or written.
		if (ruleIDs.isEmpty())
			return 0;
		StringJoiner ruleIdList = new StringJoiner(",");
		for (Integer id : ruleIDs)
			ruleIdList.add(id.toString());

		// This runs only in bounded mode, where the check depends on invoice and receipt dates; it
		// keeps those documents from changing before the update.
		if (from != null)
			lockReceiptRuleDocuments(links, ruleIdList.toString(), clientAcctID, from, to, trxName);

		// For each rule this reads the earliest receipt time, the number of distinct receipt days,
		// and the number of links with no date. Receipts at 10:00 and 15:00 on one day give 1 day
		// and 0 nulls, so the 10:00 value is stored. In bounded mode the scope filter is applied
		// again, so a rule that has left the period drops out.
		String datesSql = links + " SELECT C_LandedCost_ID,MIN(DateAcct),COUNT(DISTINCT DATE_TRUNC('day',DateAcct)),"
			+ "COUNT(*) FILTER (WHERE DateAcct IS NULL) FROM links"
			+ " WHERE C_LandedCost_ID IN (" + ruleIdList + ")"
			+ (from == null ? "" : " AND C_LandedCost_ID IN (" + selectedRuleScope + ")")
			+ " GROUP BY C_LandedCost_ID ORDER BY C_LandedCost_ID";
		Map<Integer, Timestamp> datesByRule = new TreeMap<>();
		try (PreparedStatement ps = DB.prepareStatement(datesSql, trxName)) {
			// The only parameters here are those inside the links prefix, because the appended
			// scope subquery adds none of its own.
			bindReceiptRuleScope(ps, clientAcctID, from, to);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (rs.getInt(3) != 1 || rs.getInt(4) != 0)
						throw new AdempiereException("El costo adicional " + rs.getInt(1)
							+ " abarca recepciones con fechas contables distintas o sin fecha. Defina su fecha forzada antes de regenerar costos.");
					datesByRule.put(rs.getInt(1), rs.getTimestamp(2));
				}
			}
		} catch (AdempiereException e) {
			throw e;
		} catch (Exception e) {
			throw new AdempiereException("No se pudieron comprobar las recepciones de costos adicionales.",
				e);
		}
		// A rule that was locked but returns no row here lost its links, or fell out of scope,
		// after the lock.
		if (datesByRule.size() != ruleIDs.size())
			throw new AdempiereException("Las recepciones de costos adicionales cambiaron durante la preparación. Reintente la generación.");

		// Each VALUES row takes two parameters. Parameters are bound in this order: user, the
		// id/date pairs in ascending rule order, then the client. Two rules therefore need six
		// values.
		StringJoiner values = new StringJoiner(",");
		for (int i = 0; i < datesByRule.size(); i++)
			values.add("(?::numeric,?::timestamp)");
		// The forced-date IS NULL guard keeps a date set in the meantime from being overwritten.
		String updateSql = "UPDATE adempiere.C_LandedCost lc SET AJ_ForcedCostDate=v.DateAcct,"
			+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? FROM (VALUES " + values + ") v(C_LandedCost_ID,DateAcct)"
			+ " WHERE lc.C_LandedCost_ID=v.C_LandedCost_ID AND lc.AD_Client_ID=?"
			+ " AND lc.AJ_ForcedCostDate IS NULL";
		List<Object> updateParameters = new ArrayList<>();
		updateParameters.add(Env.getAD_User_ID(Env.getCtx()));
		for (Map.Entry<Integer, Timestamp> entry : datesByRule.entrySet()) {
			updateParameters.add(entry.getKey());
			updateParameters.add(entry.getValue());
		}
		updateParameters.add(clientAcctID);
		int updated = DB.executeUpdateEx(updateSql, updateParameters.toArray(), trxName);
		// Only bounded mode treats a short update count as an error; unbounded mode returns
		// whatever count was written.
		if (from != null && updated != datesByRule.size())
			throw new AdempiereException("Cambió la configuración de los costos adicionales. Vuelva a ejecutar el proceso.");
		return updated;
	}

	/**
	 * Selects rules linked to any of the chosen receipt lines. In bounded mode the invoice day
	 * must be strictly earlier than the receipt day, and the receipt must fall in the bounds.
	 * ToDate counts inclusively, so a midnight ToDate still admits receipts up to the end of that
	 * day.
	 */
	private static String selectedReceiptRuleScope(String receiptLineIDs, boolean checkedPeriod) {
		return "SELECT DISTINCT l.C_LandedCost_ID FROM links l"
			+ (checkedPeriod ? " JOIN rules r USING (C_LandedCost_ID) CROSS JOIN cost_bounds b" : "")
			+ " WHERE l.M_InOutLine_ID IN (" + receiptLineIDs + ")"
			+ (checkedPeriod ? " AND r.InvoiceDate::date < l.DateAcct::date"
				+ " AND l.DateAcct>=b.FromDate AND (b.ToDate IS NULL OR l.DateAcct < b.ToDate + interval '1 day')" : "");
	}

	/**
	 * cost_bounds comes first in the WITH clause, so its parameters are bound before the rules
	 * client. A null 'to' is bound as SQL null, which the queries treat as an open end.
	 */
	private static int bindReceiptRuleScope(PreparedStatement ps, int clientAcctID, Timestamp from,
			Timestamp to) throws SQLException {
		int index = 1;
		if (from != null) {
			ps.setTimestamp(index++, midnight(from));
			ps.setTimestamp(index++, to == null ? null : midnight(to));
		}
		ps.setInt(index++, clientAcctID);
		return index;
	}

	/**
	 * The rows are discarded; the call exists only for the share locks it holds until the
	 * transaction ends.
	 */
	private static void lockReceiptRuleDocuments(String links, String ruleIDs, int clientAcctID, Timestamp from,
			Timestamp to, String trxName) {
		String sql = lockReceiptRuleDocumentsSql(links, ruleIDs);
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			bindReceiptRuleScope(ps, clientAcctID, from, to);
			ps.executeQuery().close();
		} catch (SQLException e) {
			throw new AdempiereException(
				"No se pudieron proteger las fechas de factura y recepción para el costeo.", e);
		}
	}

	/**
	 * Locks invoice, invoice line, receipt and receipt line in one ordered pass. The locks cover
	 * only documents reachable through a rule's links.
	 */
	private static String lockReceiptRuleDocumentsSql(String links, String ruleIDs) {
		return links + " SELECT i.C_Invoice_ID,io.M_InOut_ID"
			+ " FROM links a"
			+ " JOIN rules r USING (C_LandedCost_ID)"
			+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=r.C_InvoiceLine_ID"
			+ " AND il.AD_Client_ID=r.AD_Client_ID"
			+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
			+ " AND i.AD_Client_ID=il.AD_Client_ID"
			+ " JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=a.M_InOutLine_ID"
			+ " AND l.AD_Client_ID=r.AD_Client_ID"
			+ " JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID"
			+ " AND io.AD_Client_ID=l.AD_Client_ID"
			+ " WHERE r.C_LandedCost_ID IN (" + ruleIDs + ")"
			+ " ORDER BY i.C_Invoice_ID,io.M_InOut_ID,il.C_InvoiceLine_ID,l.M_InOutLine_ID"
			+ " FOR SHARE OF i,io,il,l";
	}

	/**
	 * The rules CTE holds the pending rules for the given elements. In bounded mode it also
	 * requires an active, completed or closed invoice dated within the bounds, and exposes that
	 * invoice's date. The links CTE has three branches: a direct receipt line; every line of the
	 * rule's receipt when no line is set, optionally filtered by product; and allocations with the
	 * same invoice line, element, type and product when neither line nor receipt is set. UNION ALL
	 * may repeat a pair; the callers only use DISTINCT, MIN and counts, which tolerate this.
	 */
	private static String missingRuleReceiptLinks(String elements, boolean dateBounded) {
		String qualifying = dateBounded
			? "SELECT lc.*,i.DateAcct AS InvoiceDate FROM adempiere.C_LandedCost lc"
				+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=lc.C_InvoiceLine_ID"
					+ " AND il.AD_Client_ID=lc.AD_Client_ID"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
					+ " AND i.AD_Client_ID=lc.AD_Client_ID"
				+ " CROSS JOIN cost_bounds b"
				+ " WHERE lc.AD_Client_ID=? AND lc.AJ_ForcedCostDate IS NULL"
				+ " AND il.IsActive='Y' AND i.IsActive='Y' AND i.DocStatus IN ('CO','CL')"
				+ " AND i.DateAcct>=b.FromDate"
				+ " AND (b.ToDate IS NULL OR i.DateAcct < b.ToDate + interval '1 day')"
				+ " AND lc.M_CostElement_ID IN (" + elements + ")"
			: "SELECT * FROM adempiere.C_LandedCost WHERE AD_Client_ID=?"
				+ " AND AJ_ForcedCostDate IS NULL AND M_CostElement_ID IN (" + elements + ")";
		return "WITH " + (dateBounded ? "cost_bounds AS (SELECT ?::timestamp AS FromDate,?::timestamp AS ToDate), " : "")
			+ "rules AS (" + qualifying + "), links AS ("
			+ " SELECT lc.C_LandedCost_ID,l.M_InOutLine_ID,io.DateAcct FROM rules lc"
			+ " JOIN adempiere.M_InOutLine l ON l.AD_Client_ID=lc.AD_Client_ID"
				+ " AND l.M_InOutLine_ID=lc.M_InOutLine_ID"
			+ " JOIN adempiere.M_InOut io ON io.AD_Client_ID=l.AD_Client_ID"
				+ " AND io.M_InOut_ID=l.M_InOut_ID"
			+ " UNION ALL"
			+ " SELECT lc.C_LandedCost_ID,l.M_InOutLine_ID,io.DateAcct FROM rules lc"
			+ " JOIN adempiere.M_InOut io ON io.AD_Client_ID=lc.AD_Client_ID"
				+ " AND io.M_InOut_ID=lc.M_InOut_ID"
			+ " JOIN adempiere.M_InOutLine l ON l.AD_Client_ID=io.AD_Client_ID"
				+ " AND l.M_InOut_ID=io.M_InOut_ID"
			+ " WHERE COALESCE(lc.M_InOutLine_ID,0)=0"
				+ " AND (COALESCE(lc.M_Product_ID,0)=0 OR lc.M_Product_ID=l.M_Product_ID)"
			+ " UNION ALL"
			+ " SELECT lc.C_LandedCost_ID,l.M_InOutLine_ID,io.DateAcct FROM rules lc"
			+ " JOIN adempiere.C_LandedCostAllocation a ON a.AD_Client_ID=lc.AD_Client_ID"
				+ " AND a.C_InvoiceLine_ID=lc.C_InvoiceLine_ID"
				+ " AND COALESCE(a.M_CostElement_ID,0)=COALESCE(lc.M_CostElement_ID,0)"
				+ " AND COALESCE(a.C_LandedCostType_ID,0)=COALESCE(lc.C_LandedCostType_ID,0)"
				+ " AND a.M_Product_ID=lc.M_Product_ID"
			+ " JOIN adempiere.M_InOutLine l ON l.AD_Client_ID=a.AD_Client_ID"
				+ " AND l.M_InOutLine_ID=a.M_InOutLine_ID"
			+ " JOIN adempiere.M_InOut io ON io.AD_Client_ID=l.AD_Client_ID"
				+ " AND io.M_InOut_ID=l.M_InOut_ID"
			+ " WHERE COALESCE(lc.M_InOutLine_ID,0)=0 AND COALESCE(lc.M_InOut_ID,0)=0"
				+ " AND lc.M_Product_ID>0)";
	}

	/**
	 * Holds one resolved outcome. date is midnight-truncated when both dates are present and raw
	 * otherwise. landedCostId is 0 when no rule matched. message is set for missing dates,
	 * before-receipt dates and ambiguity.
	 */
	public static final class ResolvedDate {
		public final Timestamp date;
		public final int landedCostId;
		public final boolean beforeReceipt;
		public final String message;
		public final boolean ambiguous;
		public final boolean forced;

		private ResolvedDate(Timestamp date, int landedCostId, boolean beforeReceipt,
				String message, boolean ambiguous, boolean forced) {
			this.date = date;
			this.landedCostId = landedCostId;
			this.beforeReceipt = beforeReceipt;
			this.message = message;
			this.ambiguous = ambiguous;
			this.forced = forced;
		}
	}

	/** Returns the effective date used by valuation. */
	public static Timestamp getApplicationDate(MLandedCostAllocation allocation) {
		// A date earlier than the receipt causes a failure only when it came from a forced rule; a
		// date taken from the invoice is returned even if it precedes the receipt.
		if (allocation == null)
			throw new AdempiereException("No se puede resolver la fecha del costo adicional.");
		// An allocation that is not found yields a null date, so callers here see the missing-date
		// message rather than the not-found message.
		ResolvedDate resolved = resolve(allocation.getC_LandedCostAllocation_ID(), allocation.get_TrxName());
		if (resolved.ambiguous)
			throw new AdempiereException(resolved.message);
		if (resolved.date == null)
			throw new AdempiereException("El costo adicional o su recepción no tiene fecha contable.");
		if (resolved.beforeReceipt && resolved.forced)
			throw new AdempiereException(resolved.message);
		return resolved.date;
	}

	public static ResolvedDate resolve(int allocationId, String trxName) {
		// Allocations that produce no query row are absent from the bulk map, which is why a
		// placeholder result is built here.
		Map<Integer, ResolvedDate> resolved = resolveAll(Collections.singleton(allocationId), trxName);
		ResolvedDate result = resolved.get(allocationId);
		return result != null ? result :
			new ResolvedDate(null, 0, false,
				"No se encontró la asignación de costo adicional " + allocationId + ".", false, false);
	}

	/**
	 * Bulk-resolves allocation dates including direct receipt, receipt-total,
	 * and product-only cost rules. Ambiguity is represented explicitly instead
	 * of depending on arbitrary SQL row order.
	 */
	public static Map<Integer, ResolvedDate> resolveAll(Set<Integer> allocationIds, String trxName) {
		Map<Integer, ResolvedDate> result = new HashMap<>();
		if (allocationIds == null || allocationIds.isEmpty())
			return result;
		// Null and non-positive ids are dropped rather than rejected, and duplicates collapse.
		Set<Integer> ids = new HashSet<>();
		for (Integer id : allocationIds)
			if (id != null && id > 0)
				ids.add(id);
		if (ids.isEmpty())
			return result;
		// Unlike the write path, a missing client returns an empty map instead of throwing.
		int clientAcctID = Env.getAD_Client_ID(Env.getCtx());
		if (clientAcctID <= 0)
			return result;

		StringJoiner placeholders = new StringJoiner(",");
		for (int i = 0; i < ids.size(); i++)
			placeholders.add("?");
		// Inner joins require an invoice line, invoice, receipt line and receipt, so an allocation
		// lacking any of them returns no row. The LEFT JOIN yields one row per matching rule, or a
		// single row with a null rule. Its three OR branches mirror the three link branches of the
		// write path. Sorting by rule id makes the lowest rule id the first candidate.
		String sql = "SELECT i.DateAcct,io.DateAcct,lc.C_LandedCost_ID,lc.AJ_ForcedCostDate,a.C_LandedCostAllocation_ID"
			+ " FROM C_LandedCostAllocation a"
			+ " JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=a.C_InvoiceLine_ID AND il.AD_Client_ID=a.AD_Client_ID"
			+ " JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=il.AD_Client_ID"
			+ " JOIN M_InOutLine iol ON iol.M_InOutLine_ID=a.M_InOutLine_ID AND iol.AD_Client_ID=a.AD_Client_ID"
			+ " JOIN M_InOut io ON io.M_InOut_ID=iol.M_InOut_ID AND io.AD_Client_ID=iol.AD_Client_ID"
			+ " LEFT JOIN C_LandedCost lc ON lc.C_InvoiceLine_ID=a.C_InvoiceLine_ID"
			+ " AND lc.AD_Client_ID=a.AD_Client_ID"
			+ " AND COALESCE(lc.M_CostElement_ID,0)=COALESCE(a.M_CostElement_ID,0)"
			+ " AND COALESCE(lc.C_LandedCostType_ID,0)=COALESCE(a.C_LandedCostType_ID,0)"
			+ " AND ("
			+ "(lc.M_InOutLine_ID>0 AND lc.M_InOutLine_ID=a.M_InOutLine_ID)"
			+ " OR (COALESCE(lc.M_InOutLine_ID,0)=0 AND COALESCE(lc.M_InOut_ID,0)>0"
			+ " AND lc.M_InOut_ID=io.M_InOut_ID AND (COALESCE(lc.M_Product_ID,0)=0 OR lc.M_Product_ID=a.M_Product_ID))"
			+ " OR (COALESCE(lc.M_InOutLine_ID,0)=0 AND COALESCE(lc.M_InOut_ID,0)=0"
			+ " AND COALESCE(lc.M_Product_ID,0)>0 AND lc.M_Product_ID=a.M_Product_ID)"
			+ ") WHERE a.AD_Client_ID=? AND a.C_LandedCostAllocation_ID IN (" + placeholders + ")"
			+ " ORDER BY a.C_LandedCostAllocation_ID,lc.C_LandedCost_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			int index = 1;
			ps.setInt(index++, clientAcctID);
			for (Integer id : ids)
				ps.setInt(index++, id);
			try (ResultSet rs = ps.executeQuery()) {
				Map<Integer, CandidateAccumulator> accumulators = new HashMap<>();
				while (rs.next()) {
					int allocationId = rs.getInt(5);
					CandidateAccumulator accumulator = accumulators.get(allocationId);
					if (accumulator == null) {
						// Every row of one allocation carries the same invoice and receipt dates,
						// so they are taken once from the first row.
						accumulator = new CandidateAccumulator(rs.getTimestamp(1), rs.getTimestamp(2));
						accumulators.put(allocationId, accumulator);
					}
					int landedCostId = rs.getInt(3);
					// wasNull must be checked right after getInt(3), since getInt returns 0 for a
					// SQL null caused by the left-join miss.
					boolean hasLandedCost = !rs.wasNull();
					Timestamp forced = rs.getTimestamp(4);
					// An unforced rule always proposes the invoice date, so unforced candidates
					// never differ by day.
					Timestamp candidateDate = forced != null ? forced : accumulator.sourceDate;
					accumulator.add(landedCostId, candidateDate, forced != null, hasLandedCost);
				}
				for (Map.Entry<Integer, CandidateAccumulator> entry : accumulators.entrySet())
					result.put(entry.getKey(), entry.getValue().result(entry.getKey()));
			}
		} catch (Exception e) {
			if (e instanceof AdempiereException)
				throw (AdempiereException) e;
			throw new AdempiereException("No se pudieron resolver las fechas de costos adicionales.", e);
		}
		return result;
	}

	/**
	 * Collects the candidate rules for one allocation across its result rows.
	 */
	private static final class CandidateAccumulator {
		private final Timestamp sourceDate;
		private final Timestamp receiptDate;
		private Timestamp resolvedDate;
		private int selectedLandedCostId;
		private boolean sawCandidate;
		private boolean ambiguous;
		private boolean forced;

		private CandidateAccumulator(Timestamp sourceDate, Timestamp receiptDate) {
			this.sourceDate = sourceDate;
			this.receiptDate = receiptDate;
		}

		/**
		 * The first rule fixes the date, id and forced flag. Any later rule differing in day or in
		 * forced flag marks the result ambiguous; for example, a forced rule and an unforced one
		 * on the same day still conflict.
		 */
		private void add(int landedCostId, Timestamp candidateDate, boolean candidateForced, boolean hasLandedCost) {
			if (!hasLandedCost)
				return;
			if (!sawCandidate) {
				resolvedDate = candidateDate;
				selectedLandedCostId = landedCostId;
				forced = candidateForced;
				sawCandidate = true;
			} else if (!sameDay(resolvedDate, candidateDate) || forced != candidateForced) {
				ambiguous = true;
			}
		}

		private ResolvedDate result(int allocationId) {
			// With no candidate, the invoice date is used and treated as unforced. When ambiguous,
			// the result keeps the first candidate's date and before-receipt flag but replaces the
			// message and sets ambiguous.
			Timestamp effectiveDate = sawCandidate ? resolvedDate : sourceDate;
			ResolvedDate resolved = resolve(effectiveDate, receiptDate, selectedLandedCostId, sawCandidate && forced);
			if (ambiguous)
				return new ResolvedDate(resolved.date, selectedLandedCostId, resolved.beforeReceipt,
					"Hay varias reglas de costo adicional aplicables con fechas o configuración distintas"
					+ " para la asignación " + allocationId + ". Revise sus líneas de costo.",
					true, resolved.forced);
			return resolved;
		}
	}

	public static ResolvedDate resolve(Timestamp applicationDate, Timestamp receiptAccountingDate,
			int landedCostId) {
		return resolve(applicationDate, receiptAccountingDate, landedCostId, false);
	}

	public static ResolvedDate resolve(Timestamp applicationDate, Timestamp receiptAccountingDate,
			int landedCostId, boolean forced) {
		// If either date is missing, the date is returned untruncated and beforeReceipt stays
		// false.
		if (applicationDate == null || receiptAccountingDate == null)
			return new ResolvedDate(applicationDate, landedCostId, false,
				"El costo adicional o su recepción no tiene fecha contable.", false, forced);
		Timestamp normalized = midnight(applicationDate);
		LocalDate applicationDay = normalized.toLocalDateTime().toLocalDate();
		LocalDate receiptDay = receiptAccountingDate.toLocalDateTime().toLocalDate();
		// Only calendar days are compared. Day N at 23:00 against a receipt at 08:00 on day N+1
		// counts as before; the same times on one day do not.
		boolean beforeReceipt = applicationDay.isBefore(receiptDay);
		String message = beforeReceipt
			? "La fecha efectiva del costo adicional " + landedCostId
				+ " es anterior a la fecha contable de su recepción."
			: null;
		return new ResolvedDate(normalized, landedCostId, beforeReceipt, message, false, forced);
	}

	/**
	 * Truncation uses the JVM default time zone through toLocalDateTime; for example, 15:42
	 * becomes 00:00 on the same day.
	 */
	private static Timestamp midnight(Timestamp timestamp) {
		LocalDate day = timestamp.toLocalDateTime().toLocalDate();
		return Timestamp.valueOf(day.atStartOfDay());
	}

	private static boolean sameDay(Timestamp left, Timestamp right) {
		// Two nulls count as the same day, and exactly one null does not.
		if (left == null || right == null)
			return left == right;
		return left.toLocalDateTime().toLocalDate().equals(right.toLocalDateTime().toLocalDate());
	}
}
