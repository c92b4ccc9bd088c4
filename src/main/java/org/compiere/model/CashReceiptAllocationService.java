/*
 * Creates and completes an allocation for whatever part of a cash line's amount and discount is
 * not yet covered by processed allocations. It first checks that the line belongs to the cash
 * journal. It then locks both the cash line and invoice rows `FOR UPDATE` in the journal's
 * transaction, so concurrent calls for the same line run one after another and each sees the
 * allocations the other committed. Calling it again once everything is allocated does nothing.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.DocAction;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

/** Keeps one persistent allocation for an invoice receipt created from a cash-book line. */
public final class CashReceiptAllocationService
{
	private CashReceiptAllocationService()
	{
	}

	public static void ensureAllocated(MCash cash, MCashLine line)
	{
		if (cash == null || line == null)
			throw new AdempiereException("Falta la caja o línea de caja.");
		// Lines whose cash type is not "I" are ignored without error.
		if (!"I".equals(line.getCashType()))
			return;
		if (line.getC_Cash_ID() != cash.getC_Cash_ID()
			|| line.getAD_Client_ID() != cash.getAD_Client_ID()
			|| line.getAD_Org_ID() != cash.getAD_Org_ID())
			throw new AdempiereException("La línea no pertenece a la caja.");
		MInvoice invoice = line.getInvoice();
		if (invoice == null || invoice.get_ID() <= 0)
			throw new AdempiereException("La línea no tiene factura.");
		BigDecimal allocated = Env.ZERO;
		BigDecimal allocatedDiscount = Env.ZERO;
		String trxName = cash.get_TrxName();
		SalesReservationService.requireTransaction(trxName);
		// The line must already be saved and bound to the same transaction name as the cash
		// journal, or the lock and the later inserts would run in different transactions.
		if (line.getC_CashLine_ID() <= 0 || !trxName.equals(line.get_TrxName()))
			throw new AdempiereException(
				"La asignación requiere una línea guardada en la misma transacción de caja.");
		// Any result other than the line's own ID, including no row, means the line is gone or was
		// moved to another journal or client.
		if (DB.getSQLValueEx(trxName, "SELECT C_CashLine_ID FROM adempiere.C_CashLine "
			+ "WHERE C_CashLine_ID=? AND C_Cash_ID=? AND AD_Client_ID=? FOR UPDATE",
			line.getC_CashLine_ID(), cash.getC_Cash_ID(), cash.getAD_Client_ID())
			!= line.getC_CashLine_ID())
			throw new AdempiereException("La línea de caja dejó de estar disponible.");
		if (DB.getSQLValueEx(trxName,
			"SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
			invoice.get_ID(), cash.getAD_Client_ID()) != invoice.get_ID())
			throw new AdempiereException("La factura de la línea no pertenece a la compañía de la caja.");
		// The invoice is reloaded after the lock so its status and open amount come from the
		// locked row.
		invoice = new MInvoice(cash.getCtx(), invoice.get_ID(), trxName);
		if (!MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus())
			&& !MInvoice.DOCSTATUS_Closed.equals(invoice.getDocStatus()))
			throw new AdempiereException("La factura de la línea no está completada.");
		// Only active, processed allocations for this line and invoice count, scoped to the cash
		// organization. The header created below is given that organization so a later call finds
		// it.
		String allocatedSql = "SELECT COALESCE(SUM(al.Amount),0),COALESCE(SUM(al.DiscountAmt),0) "
			+ "FROM C_AllocationLine al JOIN C_AllocationHdr ah "
			+ "ON ah.C_AllocationHdr_ID=al.C_AllocationHdr_ID "
			+ "WHERE al.C_CashLine_ID=? AND al.C_Invoice_ID=? AND al.AD_Client_ID=? "
			+ "AND ah.AD_Org_ID=? AND ah.AD_Client_ID=al.AD_Client_ID AND al.IsActive='Y' "
			+ "AND ah.IsActive='Y' AND ah.Processed='Y'";
		try (PreparedStatement ps = DB.prepareStatement(allocatedSql, trxName))
		{
			ps.setInt(1, line.getC_CashLine_ID());
			ps.setInt(2, line.getC_Invoice_ID());
			ps.setInt(3, cash.getAD_Client_ID());
			ps.setInt(4, cash.getAD_Org_ID());
			try (ResultSet rs = ps.executeQuery())
			{
				// An aggregate without `GROUP BY` always returns one row, and `COALESCE` turns an
				// empty sum into 0.
				if (rs.next())
				{
					allocated = rs.getBigDecimal(1);
					allocatedDiscount = rs.getBigDecimal(2);
				}
			}
		}
		catch (Exception e)
		{
			throw new AdempiereException("No fue posible revisar la asignación existente.", e);
		}
		// Example: an amount of 100 with 60 allocated leaves 40; a discount of 5 with 5 allocated
		// leaves 0.
		BigDecimal payment = line.getAmount().subtract(allocated);
		BigDecimal discount = line.getDiscountAmt().subtract(allocatedDiscount);
		if (payment.signum() == 0 && discount.signum() == 0)
			return;
		// For non-negative lines a negative remainder means over-allocation. Negative line amounts
		// skip this check.
		if (line.getAmount().signum() >= 0 && (payment.signum() < 0 || discount.signum() < 0))
			throw new AdempiereException("La asignación existente supera el importe de la línea de caja.");
		String desc = Msg.translate(cash.getCtx(), "C_Cash_ID") + ": " + cash.getName() + " - "
			+ Msg.translate(cash.getCtx(), "Line") + " " + line.getLine();
		MAllocationHdr hdr = new MAllocationHdr(cash.getCtx(), false, cash.getDateAcct(),
			line.getC_Currency_ID(), desc, trxName);
		hdr.setAD_Org_ID(cash.getAD_Org_ID());
		if (!hdr.save())
			throw new AdempiereException(CLogger.retrieveErrorString("Could not create Allocation Hdr"));
		// Example: an open amount of 150 minus a payment of 40 and a discount of 0 gives an
		// over/under of 110.
		BigDecimal overUnder = invoice.getOpenAmt().subtract(payment).subtract(discount);
		MAllocationLine alloc = new MAllocationLine(hdr, payment, discount, Env.ZERO, overUnder);
		alloc.setC_Invoice_ID(line.getC_Invoice_ID());
		alloc.setC_CashLine_ID(line.getC_CashLine_ID());
		if (!alloc.save())
			throw new AdempiereException(CLogger.retrieveErrorString("Could not create Allocation Line"));
		if (!hdr.processIt(DocAction.ACTION_Complete))
			throw new AdempiereException(CLogger.retrieveErrorString("Could not process Allocation"));
		// Saved again so the completed status set by `processIt` is persisted.
		if (!hdr.save())
			throw new AdempiereException(CLogger.retrieveErrorString("Could not save Allocation"));
	}

}
