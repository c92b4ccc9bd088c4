/*
 * Repairs the chain of opening balances of the completed bank statements of one bank account,
 * starting at a chosen completed statement, and then sets the account's current balance. doIt
 * checks that the record is completed and calls the static correctBankStatement, which, when it
 * has no transaction, calls itself again inside a new one with lock and statement timeouts. Within
 * a transaction it locks the account row, reads every completed statement of the account in date
 * order, and hands the cursor to processBankStatements. That method saves the corrected opening
 * balances and finally calls updateBankAccountBalance.
 */
package org.telnolia.process.financial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankAccount;
import org.compiere.model.MBankStatement;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Msg;
import org.compiere.util.Trx;

public class EKProcessBankStatementCorrection extends SvrProcess {
	private int p_C_BankStatement_ID;
	private static final CLogger log = CLogger.getCLogger(EKProcessBankStatementCorrection.class);

	@Override
	protected void prepare() {
		p_C_BankStatement_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MBankStatement bs = new MBankStatement(getCtx(), p_C_BankStatement_ID, get_TrxName());
		// A statement that is not completed yields a message rather than an exception.
		if (!MBankStatement.DOCSTATUS_Completed.equals(bs.getDocStatus()))
			return Msg.translate(getCtx(), "RelatedDocumentnotcompleted");

		return correctBankStatement(getCtx(), bs);
	}

	public static String correctBankStatement(Properties ctx, MBankStatement bs) {
		if (bs == null || bs.getC_BankStatement_ID() <= 0)
			throw new AdempiereException("Seleccione una cartola guardada para corregir saldos");

		// without a transaction, rerun the correction inside a new one with lock and statement timeouts
		if (bs.get_TrxName() == null) {
			Trx.run(trxName -> {
				// SET LOCAL lasts only until the end of the new transaction, so the 5 s lock wait
				// and the 30 s statement limit do not leak to other work.
				DB.executeUpdateEx("SET LOCAL lock_timeout='5s'", trxName);
				DB.executeUpdateEx("SET LOCAL statement_timeout='30s'", trxName);
				correctBankStatement(ctx, new MBankStatement(ctx, bs.get_ID(), trxName));
			});
			// The caller's object is reloaded so that it shows the values saved by the inner
			// transaction.
			bs.load(null);
			return Msg.translate(ctx, "ProcessOK");
		}

		// FOR UPDATE NOWAIT makes a second correction on the same account fail at once instead of
		// waiting; when no row is found, the value is not positive and the check below rejects it.
		int accountId = DB.getSQLValueEx(bs.get_TrxName(), "SELECT C_BankAccount_ID FROM C_BankAccount WHERE C_BankAccount_ID=? FOR UPDATE NOWAIT",
				bs.getC_BankAccount_ID());
		if (accountId <= 0 || !MBankStatement.DOCSTATUS_Completed.equals(bs.getDocStatus()))
			throw new AdempiereException("La corrección requiere una cuenta válida y una cartola completada");

		// Ties on date are ordered by ID, so each run walks the statements in the same sequence.
		String sql = "SELECT bs.C_BankStatement_ID, bs.StatementDate, bs.BeginningBalance, bs.StatementDifference, bs.EndingBalance " +
				"FROM C_BankStatement bs WHERE bs.C_BankAccount_ID = ? AND bs.DocStatus = 'CO' ORDER BY bs.StatementDate, bs.C_BankStatement_ID";

		try (PreparedStatement ps = DB.prepareStatement(sql, bs.get_TrxName())) {
			ps.setInt(1, bs.getC_BankAccount_ID());
			try (ResultSet rs = ps.executeQuery()) {
				processBankStatements(ctx, bs, rs);
			}
		} catch (SQLException e) {
			log.severe("Error ejecutando consulta SQL: " + e.getMessage());
			throw new AdempiereException(Msg.translate(ctx, "DBExecuteError") + ":" + e);
		} catch (Exception e) {
			log.severe("Error inesperado: " + e.getMessage());
			throw new AdempiereException(Msg.translate(ctx, "ProcessFailed") + " : " + e);
		}

		return Msg.translate(ctx, "ProcessOK");
	}

	/**
	 * Each statement before the current one replaces firstBeginningBalance with its own ending
	 * balance, so on reaching the current statement the value holds the previous statement's
	 * ending balance, or the current statement's own opening balance when nothing precedes it. For
	 * example, with earlier endings 100 then 250 and a current opening balance of 240, the opening
	 * balance is set to 250. Every later statement then gets the preceding statement's ending
	 * balance as its opening balance.
	 */
	private static void processBankStatements(Properties ctx, MBankStatement currentBS, ResultSet rs) throws SQLException {
		BigDecimal firstBeginningBalance = currentBS.getBeginningBalance();
		BigDecimal previousEndingBalance = null;
		boolean processingCurrent = true;

		while (rs.next()) {
			int bankStatementId = rs.getInt("C_BankStatement_ID");
			MBankStatement bs = new MBankStatement(ctx, bankStatementId, currentBS.get_TrxName());

			if (bankStatementId == currentBS.getC_BankStatement_ID()) {
				processingCurrent = false;
				if (rs.getBigDecimal("BeginningBalance").compareTo(firstBeginningBalance) != 0) {
					currentBS.setBeginningBalance(firstBeginningBalance);
					currentBS.saveEx();
					log.info("Saldo inicial corregido para el estado de cuenta actual: " + currentBS.get_ID());
				}
				previousEndingBalance = currentBS.getEndingBalance();
				continue;
			}

			if (processingCurrent) {
				firstBeginningBalance = rs.getBigDecimal("EndingBalance");
				continue;
			}

			if (rs.getBigDecimal("BeginningBalance").compareTo(previousEndingBalance) != 0) {
				bs.setBeginningBalance(previousEndingBalance);
				bs.saveEx();
				log.info("Saldo inicial corregido para estado de cuenta posterior: " + bs.get_ID());
			}

			// The ending balance is read after any save, so a statement's corrected value carries
			// on to the next statement.
			previousEndingBalance = bs.getEndingBalance();
		}

		// If the current statement never appeared in the cursor, nothing was chained, so the run
		// fails instead of writing the account balance.
		if (processingCurrent || previousEndingBalance == null)
			throw new AdempiereException("La cartola completada no está visible en la transacción de corrección");
		updateBankAccountBalance(ctx, currentBS, previousEndingBalance);
	}

	/**
	 * The account's current balance becomes the ending balance of the last statement in the walk.
	 */
	private static void updateBankAccountBalance(Properties ctx, MBankStatement bs, BigDecimal newBalance) {
		MBankAccount bankAccount = new MBankAccount(ctx, bs.getC_BankAccount_ID(), bs.get_TrxName());
		bankAccount.setCurrentBalance(newBalance);
		bankAccount.saveEx();
		log.info("Saldo actual del banco actualizado: " + newBalance);
	}
}
