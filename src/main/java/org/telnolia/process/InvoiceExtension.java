/*
 * Server process that extends the due date of a completed or closed sales invoice, taking either a
 * number of extra days or a final due date. prepare reads the parameters, doIt reads the current
 * schedule and passes it to the extension service, and isPreconditionApplicable limits the process
 * to eligible invoice rows.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.ad.process.ISvrProcessPrecondition;
import org.telnolia.invoice.InvoiceExtensionService;
import org.compiere.model.GridTab;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

public class InvoiceExtension extends SvrProcess implements ISvrProcessPrecondition
{
	private Integer days;
	private Timestamp dueDate;

	@Override
	protected void prepare()
	{
		for (ProcessInfoParameter p : getParameter())
		{
			// Parameters left empty are skipped, so days or dueDate stays null.
			if (p.getParameter() == null)
				continue;
			// intValueExact throws when the value has a fraction or does not fit an int; any other
			// parameter name is rejected.
			if ("AdditionalDays".equals(p.getParameterName()))
				days = ((BigDecimal) p.getParameter()).intValueExact();
			else if ("FinalDueDate".equals(p.getParameterName()))
				dueDate = (Timestamp) p.getParameter();
			else
				throw new IllegalArgumentException("Parámetro de prórroga desconocido: " + p.getParameterName());
		}
	}

	@Override
	protected String doIt() throws Exception
	{
		if (getTable_ID() != MInvoice.Table_ID)
			throw new SecurityException("El proceso debe iniciarse desde una factura de venta.");
		// The previewed current due date and schedule id are passed along with the parameters to
		// extend.
		var original = InvoiceExtensionService.preview(getCtx(), getRecord_ID(), get_TrxName());
		InvoiceExtensionService.Result result = InvoiceExtensionService.extend(getCtx(), getRecord_ID(), days,
				dueDate, original.currentDue, original.scheduleId, get_TrxName());
		return "Factura " + result.documentNo + ": vencimiento prorrogado al "
				+ result.newDue.toLocalDateTime().toLocalDate();
	}

	@Override
	public boolean isPreconditionApplicable(GridTab gridTab)
	{
		if (gridTab == null || gridTab.getAD_Table_ID() != MInvoice.Table_ID)
			return false;
		Object active = gridTab.getValue("IsActive");
		Object paid = gridTab.getValue("IsPaid");
		// Each flag is checked both as a Boolean and as a "Y"/"N" string, since the tab value may
		// come in either form.
		if (Boolean.FALSE.equals(active) || "N".equals(active)
				|| Boolean.TRUE.equals(paid) || "Y".equals(paid))
			return false;
		Object sales = gridTab.getValue("IsSOTrx");
		Object status = gridTab.getValue("DocStatus");
		Object docType = gridTab.getValue("C_DocType_ID");
		if ((!Boolean.TRUE.equals(sales) && !"Y".equals(sales)) || (!"CO".equals(status) && !"CL".equals(status))
				|| !(docType instanceof Number))
			return false;
		// Only document types whose base type is AR invoice qualify, so credit notes and other
		// sales types are excluded.
		MDocType type = MDocType.get(Env.getCtx(), ((Number) docType).intValue());
		return type != null && MDocType.DOCBASETYPE_ARInvoice.equals(type.getDocBaseType());
	}

}
