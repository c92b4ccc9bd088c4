/*
 * Adds one pay selection line for each selected cash journal to the pay selection the process runs
 * on. Each line pays the absolute statement difference to the business partner stored on the
 * journal's cash book. Line numbers continue in steps of 10 after the last existing line. A
 * journal that is already linked to a line throws an exception and stops the run.
 */
package org.telnolia.process.financial;

import java.util.concurrent.atomic.AtomicInteger;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MCash;
import org.compiere.model.MCashBook;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.process.SvrProcess;

public class EKProcessPSCreateFromCashJournal extends SvrProcess {
	private int p_C_PaySelection_ID;
	/**
	 * AtomicInteger lets the forEach lambda advance the line number, which it could not do with a
	 * local int.
	 */
	private AtomicInteger sequence = new AtomicInteger(10);

	@Override
	protected void prepare() {
		if (getRecord_ID() <= 0)
			throw new AdempiereException("@C_PaySelection_ID@ @NotFound@");

		p_C_PaySelection_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MPaySelection paySelection = new MPaySelection(getCtx(), p_C_PaySelection_ID, get_TrxName());
		sequence.set(paySelection.getLastLineNo() + 10);

		getSelectionKeys().forEach(key -> {
			// The lines are requeried for each key, so lines saved earlier in the same run are
			// checked as well.
			for (MPaySelectionLine pLine : paySelection.getLines(true)) {
				if (pLine.get_ValueAsInt("C_Cash_ID") == key)
					throw new AdempiereException("Rendición ID:" + key + " ya se encuentra en las lineas.");
			}
			MCash cash = new MCash(getCtx(), key, get_TrxName());
			// 3.9.4's setPaymentRule tests the line's own rule, still empty on a new line, so the rule is set as a value.
			MPaySelectionLine line = new MPaySelectionLine(paySelection, sequence.getAndAdd(10), null);
			line.set_ValueOfColumn("PaymentRule", "S");
			line.setAD_Org_ID(cash.getAD_Org_ID());
			MCashBook cashBook = MCashBook.get(getCtx(), cash.getC_CashBook_ID());
			int bp_id = cashBook.get_ValueAsInt("C_BPartner_ID");
			line.setC_BPartner_ID(bp_id);
			// The absolute value makes a negative difference, for example -500, into a payment of
			// 500.
			line.setPayAmt(cash.getStatementDifference().abs());
			line.set_CustomColumn("C_Cash_ID", cash.getC_Cash_ID());
			// The description reads cash book name, journal description (or empty), then ending
			// balance, separated by " || ".
			line.setDescription(cash.getC_CashBook().getName().concat(" || ").concat(cash.getDescription() == null ? "" : cash.getDescription()).concat(" || ")
					.concat(cash.getEndingBalance().toString()));
			line.saveEx();
		});
		return null;
	}

}
