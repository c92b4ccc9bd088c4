package org.compiere.impexp;

import java.util.List;

import org.adempiere.core.domains.models.X_I_BankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.X_AJ_BankTransaction;

/**
 * Matches imported bank statement lines with payments
 *
 */
public interface BankStatementMatcherInterface {

	/**
	 * Find a match for this bank statement line
	 * @param statementLine
	 * @param matchPaymentIds list of potential payment IDs to match with
	 * @return best match
	 */
	BankStatementMatchInfo findMatch(MBankStatementLine statementLine, List<Integer> matchPaymentIds, List<Integer> matchBankTransactionIds);

	/**
	 * Find the best match for this bank statement line
	 * @param statementLine
	 * @param matchPaymentIds list of potential Payment IDs to match with
	 * @return best match
	 */
	BankStatementMatchInfo findMatch(X_I_BankStatement statementLine, List<Integer> matchPaymentIds, List<Integer> matchBankTransactionIds);

	/**
	 * Find the best match for this bank transaction
	 * @param bankTransaction
	 * @param matchPaymentIds list of potential Payment IDs to match with
	 * @return best match
	 */
	default BankStatementMatchInfo findMatch(X_AJ_BankTransaction bankTransaction, List<Integer> matchPaymentIds, List<Integer> matchBankTransactionIds) {
		// Matchers written before bank transactions existed find no match for them.
		return new BankStatementMatchInfo();
	}

}
