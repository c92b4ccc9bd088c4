/*
 * Makes sure every active non-summary account of the process client has a valid combination under
 * the client's active accounting schema, creating or updating one per account. doIt first walks
 * the accounts and calls CreateCombination for each, which bumps the shared counters. It then
 * rewrites the org, active flag, description and combination text of all of the client's
 * combinations from their accounts. Last, it deactivates duplicate combinations per account, and
 * the counters become the HTML result message.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.compiere.model.MAccount;
import org.compiere.model.MClient;
import org.compiere.model.MElementValue;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessCreateCombinations extends SvrProcess {

	/**
	 * Shared counters, incremented only in CreateCombination and read once by doIt for the result
	 * message.
	 */
	private int createdCount = 0;
	private int updatedCount = 0;
	private int errorCount = 0;

	@Override
	protected void prepare() {
	} // prepare

	/**
	 * Create or update the valid combinations of the client's accounts
	 * 
	 * @return Info
	 * @throws Exception nothing
	 */
	@Override
	protected String doIt() throws Exception {

		// Summary accounts are excluded, so they never get a combination from this loop.
		String sql = "SELECT C_ElementValue_ID FROM C_ElementValue " +
				"WHERE IsActive='Y' AND ISSUMMARY='N' AND AD_Client_ID=" + getAD_Client_ID();

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// create or update the combination of the account

				MElementValue account = new MElementValue(getCtx(), rs.getInt(1), get_TrxName());
				CreateCombination(account);
				account.save();

			} // for all accounts

			rs.close();
			pstmt.close();
			pstmt = null;
		} catch (Exception e) {
			log.log(Level.SEVERE, sql, e);
			throw e;
		} finally {
			DB.close(rs, pstmt);
		}

		// Runs after the loop, so its values win over those set per account. For example,
		// combination is cut to 59 characters, org becomes 0, and IsActive is copied from the
		// account, even for combinations the loop reactivated.
		DB.executeUpdate(
				"UPDATE C_ValidCombination  set ad_org_id=0,  " +
						"isactive=(select b.isactive from C_ELEMENTVALUE b where b.C_ELEMENTVALUE_ID = ACCOUNT_ID), " +
						"description=(select b.name from C_ELEMENTVALUE b where b.C_ELEMENTVALUE_ID = ACCOUNT_ID), " +
						"combination=substr(" +
						"(select b.value from C_ELEMENTVALUE b where b.C_ELEMENTVALUE_ID = ACCOUNT_ID) ||' - '||" +
						"(select b.name from C_ELEMENTVALUE b where b.C_ELEMENTVALUE_ID = ACCOUNT_ID),1,59) " +
						"where ad_client_id=" + this.getAD_Client_ID(), get_TrxName());

		// Desactivar combinaciones duplicadas
		fixDuplicatedCombinations();

		StringBuilder resultMsg = new StringBuilder();
		resultMsg.append("Cuentas creadas: " + createdCount).append("<br>");
		resultMsg.append("Cuentas actualizadas: " + updatedCount).append("<br>");
		resultMsg.append("<FONT COLOR=\"red\">")
				.append("Cuentas con error: " + errorCount)
				.append("</FONT>");
		return resultMsg.toString();
	} // doIt

	public void CreateCombination(MElementValue account) {
		// Takes the first active accounting schema the query returns for the client, and reads it
		// outside the process transaction.
		int schemeID = DB.getSQLValue(null,
				"SELECT C_AcctSchema_ID FROM C_AcctSchema WHERE IsActive='Y' AND AD_Client_ID=" + getAD_Client_ID());
		// Buscar si ya existe la combinación
		String sql = "SELECT MIN(C_ValidCombination_ID) FROM C_ValidCombination WHERE AD_Client_ID = ? AND C_AcctSchema_ID = ? AND Account_ID = ?";
		// MIN picks the lowest-ID combination when several exist. With none, no positive ID comes
		// back and the creation branch runs.
		int existingID = DB.getSQLValue(get_TrxName(), sql, getAD_Client_ID(), schemeID, account.getC_ElementValue_ID());
		MClient mClient = MClient.get(getCtx());

		if (existingID > 0) {
			// Actualizar
			MAccount acct = new MAccount(getCtx(), existingID, get_TrxName());
			acct.setIsActive(true);
			// Alias is client value, dash, account value; client "X" and account "1105" give
			// "X-1105".
			acct.setAlias(mClient.getValue() + "-" + account.getValue());
			acct.setCombination(account.getValue() + " - " + account.getName());
			acct.setDescription(account.getName());

			if (acct.save()) {
				updatedCount++;
			} else {
				log.warning("No se pudo actualizar combinación existente: " + acct.getCombination());
				errorCount++;
			}
		} else {
			// Crear nueva
			MAccount acct = MAccount.get(getCtx(), getAD_Client_ID(), 0, schemeID, account.getC_ElementValue_ID(), 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, get_TrxName());
			acct.setAlias(mClient.getValue() + "-" + account.getValue());

			if (acct.save()) {
				createdCount++;
			} else {
				log.warning("No se pudo crear nueva combinación para cuenta: " + account.getValue());
				errorCount++;
			}
		}
	} // CreateCombination

	/**
	 * Among active combinations of one account with IDs 10, 15 and 22, ID 10 is kept and 15 and 22
	 * are set inactive. Accounts with a single active combination are left alone.
	 */
	private int fixDuplicatedCombinations() {
		final String sql = "UPDATE C_ValidCombination cvc " +
				"SET IsActive = 'N' " +
				"WHERE IsActive = 'Y' " +
				"  AND cvc.AD_Client_ID = ? " +
				"  AND EXISTS ( " +
				"    SELECT 1 " +
				"    FROM ( " +
				"      SELECT ad_client_id, account_id, MIN(C_ValidCombination_ID) AS keep_id " +
				"      FROM C_ValidCombination " +
				"      WHERE IsActive = 'Y' " +
				"        AND ad_client_id = ? " +
				"      GROUP BY ad_client_id, account_id " +
				"      HAVING COUNT(*) > 1 " +
				"    ) dup " +
				"    WHERE cvc.ad_client_id = dup.ad_client_id " +
				"      AND cvc.account_id = dup.account_id " +
				"      AND cvc.C_ValidCombination_ID <> dup.keep_id " +
				"  )";

		int c = DB.executeUpdateEx(sql, new Object[] { getAD_Client_ID(), getAD_Client_ID() }, get_TrxName());
		log.config("Se desactivan " + c + " combinaciones duplicadas.");
		return c;
	}

}
