/*
 * Reports changes to documents, document lines and credit sources to CustomerCreditPendingService.
 * initialize registers for invoices, orders, shipments, their lines, partners, sales groups,
 * credit configurations, configuration roles, roles and user roles. modelChange filters by timing,
 * then dispatches to onDocumentChange, onDocumentDisplayChange, onLineChange or onSourceChange,
 * with relevantDocumentChange and relevantSourceChange deciding which column changes matter. It
 * never vetoes a save: every path returns null.
 */
package org.compiere.model;

import java.util.Arrays;

public final class CustomerCreditPendingValidator implements ModelValidator
{
	/**
	 * -1 when no client is given, and returned by getAD_Client_ID.
	 */
	private int adClientID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		adClientID = client == null ? -1 : client.getAD_Client_ID();
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addModelChange(org.compiere.model.MOrder.Table_Name, this);
		engine.addModelChange(MInOut.Table_Name, this);
		engine.addModelChange(MInvoiceLine.Table_Name, this);
		engine.addModelChange(MInOutLine.Table_Name, this);
		engine.addModelChange(MBPartner.Table_Name, this);
		engine.addModelChange("C_BP_SalesGroup", this);
		engine.addModelChange("AJ_CreditConfiguration", this);
		engine.addModelChange("AJ_CreditConfigurationRole", this);
		engine.addModelChange(MRole.Table_Name, this);
		engine.addModelChange(MUserRoles.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int timing)
	{
		if (po == null)
			return null;

		String table = po.get_TableName();
		boolean document = MInvoice.Table_Name.equals(table)
				|| org.compiere.model.MOrder.Table_Name.equals(table)
				|| MInOut.Table_Name.equals(table);
		// Documents are handled before deletion, other records after it
		boolean deleted = document ? (timing == TYPE_BEFORE_DELETE || timing == TYPE_BEFORE_DELETE_REPLICATION)
				: timing == TYPE_AFTER_DELETE;
		// Only after-new, after-change and the chosen delete timing go on.
		if (timing != TYPE_AFTER_NEW && timing != TYPE_AFTER_CHANGE && !deleted)
			return null;

		if (MInvoice.Table_Name.equals(table)
				|| org.compiere.model.MOrder.Table_Name.equals(table)
				|| MInOut.Table_Name.equals(table))
		{
			// A new document does not reach onDocumentChange; a change does only when
			// relevantDocumentChange finds a status, partner or client change.
			if (deleted || (timing != TYPE_AFTER_NEW && relevantDocumentChange(po, table)))
				CustomerCreditPendingService.onDocumentChange(po, deleted);
			// The && binds the table test to the payment term, so shipments react only to total,
			// number, currency and organization changes, and only while active and not in status
			// CO, CL, VO or RE.
			if (timing == TYPE_AFTER_CHANGE && po.isActive()
					&& !Arrays.asList("CO", "CL", "VO", "RE")
						.contains(po.get_ValueAsString("DocStatus"))
					&& (po.is_ValueChanged("GrandTotal")
						|| po.is_ValueChanged("DocumentNo")
						|| po.is_ValueChanged("C_Currency_ID")
						|| po.is_ValueChanged("AD_Org_ID")
						|| (MInvoice.Table_Name.equals(table)
							|| org.compiere.model.MOrder.Table_Name.equals(table))
							&& po.is_ValueChanged("C_PaymentTerm_ID")))
				CustomerCreditPendingService.onDocumentDisplayChange(po);
		}
		else if (MInvoiceLine.Table_Name.equals(table) || MInOutLine.Table_Name.equals(table))
		{
			// Every new or deleted line is reported, and a changed line only when it moves to
			// another header or order line; for shipment lines, also when its invoice line link
			// changes.
			if (deleted || timing == TYPE_AFTER_NEW
					|| po.is_ValueChanged("C_Invoice_ID")
					|| po.is_ValueChanged("M_InOut_ID")
					|| po.is_ValueChanged("C_OrderLine_ID")
					|| (MInOutLine.Table_Name.equals(table) && po.is_ValueChanged("C_InvoiceLine_ID")))
				CustomerCreditPendingService.onLineChange(po, deleted);
		}
		else if (deleted || relevantSourceChange(po, table))
		{
			CustomerCreditPendingService.onSourceChange(po);
			// When a source record changes client, the client it left is also notified through its
			// old ID.
			if (!deleted && po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID))
			{
				Object old = po.get_ValueOld(MClient.COLUMNNAME_AD_Client_ID);
				if (old instanceof Number)
					CustomerCreditPendingService.sourceSqlChangedForClient(
							((Number) old).intValue(), po.get_TrxName());
			}
		}
		return null;
	}

	/**
	 * Columns that change a document's credit effect; an edit of only the description, for
	 * example, returns false.
	 */
	private static boolean relevantDocumentChange(PO po, String table)
	{
		if (po.is_ValueChanged("DocStatus")
				|| po.is_ValueChanged("Processed")
				|| po.is_ValueChanged("IsActive")
				|| po.is_ValueChanged("C_BPartner_ID")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID))
			return true;
		if (org.compiere.model.MOrder.Table_Name.equals(table)
				&& po.is_ValueChanged("Bill_BPartner_ID"))
			return true;
		return MInOut.Table_Name.equals(table)
				&& (po.is_ValueChanged("C_Order_ID") || po.is_ValueChanged("C_Invoice_ID"));
	}

	/**
	 * Lists the relevant columns for each source table; any other registered table, such as a
	 * document line, returns false.
	 */
	private static boolean relevantSourceChange(PO po, String table)
	{
		if (MBPartner.Table_Name.equals(table))
		{
			return po.is_ValueChanged(MBPartner.COLUMNNAME_SO_CreditLimit)
				|| po.is_ValueChanged("AJ_CreditConfiguration_ID")
				|| po.is_ValueChanged("C_BP_SalesGroup_ID")
				|| po.is_ValueChanged("AJ_RequestCredit")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID)
				|| po.is_ValueChanged("IsActive");
		}
		if ("C_BP_SalesGroup".equals(table))
			return po.is_ValueChanged("AJ_CreditConfiguration_ID")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID)
				|| po.is_ValueChanged("IsActive");
		if ("AJ_CreditConfiguration".equals(table))
			return po.is_ValueChanged("IsActive")
				|| po.is_ValueChanged("IsStandard")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID)
				|| po.is_ValueChanged("AJ_CreditOrderControl")
				|| po.is_ValueChanged("AJ_CreditDeliveryControl")
				|| po.is_ValueChanged("AJ_CreditCashTerm")
				|| po.is_ValueChanged("AJ_CreditAutoBlock")
				|| po.is_ValueChanged("AJ_CreditOverdueDays")
				|| po.is_ValueChanged("AJ_CreditCheckRelease");
		if ("AJ_CreditConfigurationRole".equals(table))
			return po.is_ValueChanged("IsActive")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID)
				|| po.is_ValueChanged(MRole.COLUMNNAME_AD_Role_ID)
				|| po.is_ValueChanged("AJ_CreditConfiguration_ID");
		if (MRole.Table_Name.equals(table))
			return po.is_ValueChanged("IsActive")
				|| po.is_ValueChanged(MClient.COLUMNNAME_AD_Client_ID);
		if (MUserRoles.Table_Name.equals(table))
			return po.is_ValueChanged("IsActive")
				|| po.is_ValueChanged(MRole.COLUMNNAME_AD_Role_ID)
				|| po.is_ValueChanged(MUser.COLUMNNAME_AD_User_ID);
		return false;
	}

	@Override
	public String docValidate(PO po, int timing)
	{
		return null;
	}

	@Override
	public int getAD_Client_ID()
	{
		return adClientID;
	}

	@Override
	public String login(int orgId, int roleId, int userId)
	{
		return null;
	}
}
