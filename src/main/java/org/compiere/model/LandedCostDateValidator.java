/*
 * Blocks landed cost records whose application date falls before the accounting date of the
 * receipt they refer to. There are two entry points. modelChange checks a single C_LandedCost row
 * while it is saved. docValidate checks every landed cost on an invoice just before the invoice
 * completes, and uses the invoice's DateAcct when no forced date is set. Both send the ids, the
 * client and the date to validateRule, which returns the first error message or null to allow.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_Invoice;
import org.adempiere.core.domains.models.I_C_LandedCost;
import org.adempiere.engine.LandedCostDatePolicy;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/**
 * Validates forced landed cost dates during save and invoice completion.
 */
public final class LandedCostDateValidator implements ModelValidator
{
	private int m_AD_Client_ID;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		// A null client registers the validator under client 0.
		m_AD_Client_ID = client == null ? 0 : client.getAD_Client_ID();
		engine.addModelChange(I_C_LandedCost.Table_Name, this);
		engine.addDocValidate(I_C_Invoice.Table_Name, this);
	}

	@Override
	public int getAD_Client_ID()
	{
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
	{
		return null;
	}

	@Override
	public String modelChange(PO po, int type)
	{
		// Only inserts and updates of landed cost rows are checked; every other event passes.
		if (!I_C_LandedCost.Table_Name.equals(po.get_TableName())
				|| type != TYPE_BEFORE_NEW && type != TYPE_BEFORE_CHANGE)
			return null;

		Object forcedDate = po.get_Value("AJ_ForcedCostDate");
		if (!(forcedDate instanceof Timestamp))
			return null;
		// An update is checked again only when the forced date or one of the receipt, line or
		// product references changed, so saving unrelated columns never fails on an old date.
		if (type == TYPE_BEFORE_CHANGE
				&& !po.is_ValueChanged("AJ_ForcedCostDate")
				&& !po.is_ValueChanged(I_C_LandedCost.COLUMNNAME_M_InOut_ID)
				&& !po.is_ValueChanged(I_C_LandedCost.COLUMNNAME_M_InOutLine_ID)
				&& !po.is_ValueChanged(I_C_LandedCost.COLUMNNAME_M_Product_ID))
			return null;

		return validateRule(po.get_ID(),
				po.get_ValueAsInt(I_C_LandedCost.COLUMNNAME_M_InOut_ID),
				po.get_ValueAsInt(I_C_LandedCost.COLUMNNAME_M_InOutLine_ID),
				po.get_ValueAsInt(I_C_LandedCost.COLUMNNAME_M_Product_ID),
				po.getAD_Client_ID(), (Timestamp) forcedDate, po.get_TrxName());
	}

	@Override
	public String docValidate(PO po, int timing)
	{
		if (!I_C_Invoice.Table_Name.equals(po.get_TableName())
				|| timing != TIMING_BEFORE_COMPLETE)
			return null;

		// COALESCE makes the invoice's accounting date the effective date for rows without a
		// forced date. Ordering by landed cost id reports the same failing row on each attempt.
		String sql = "SELECT lc.C_LandedCost_ID,lc.M_InOut_ID,lc.M_InOutLine_ID,"
				+ "lc.M_Product_ID,lc.AD_Client_ID,COALESCE(lc.AJ_ForcedCostDate,i.DateAcct) "
				+ "FROM C_LandedCost lc JOIN C_InvoiceLine il ON "
				+ "il.C_InvoiceLine_ID=lc.C_InvoiceLine_ID AND il.AD_Client_ID=lc.AD_Client_ID "
				+ "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=il.AD_Client_ID "
				+ "WHERE il.C_Invoice_ID=? AND il.AD_Client_ID=? ORDER BY lc.C_LandedCost_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, po.get_TrxName()))
		{
			ps.setInt(1, po.get_ID());
			ps.setInt(2, po.getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String error = validateRule(rs.getInt(1), rs.getInt(2),
							rs.getInt(3), rs.getInt(4), rs.getInt(5),
							rs.getTimestamp(6), po.get_TrxName());
					// Stops at the first failing landed cost, so one completion attempt reports
					// only one message.
					if (error != null)
						return error;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			throw new AdempiereException(
					"No se pudieron validar las fechas forzadas de los costos adicionales.", e);
		}
	}

	private static String validateRule(int landedCostId, int inOutId,
			int inOutLineId, int productId, int clientId,
			Timestamp applicationDate, String trxName)
	{
		// There is nothing to compare without a date or without any receipt reference; a line id
		// alone is enough.
		if (applicationDate == null || inOutId <= 0 && inOutLineId <= 0)
			return null;
		String sql = "SELECT io.DateAcct FROM M_InOut io "
				+ "LEFT JOIN M_InOutLine iol ON iol.M_InOut_ID=io.M_InOut_ID "
				+ "AND iol.AD_Client_ID=io.AD_Client_ID WHERE io.AD_Client_ID=? "
				+ "AND ((? > 0 AND io.M_InOut_ID=?) OR (? > 0 AND iol.M_InOutLine_ID=?)) "
				+ "AND io.IsActive='Y' AND io.DocStatus NOT IN ('VO','RE') "
				+ "AND (? <= 0 OR iol.M_Product_ID=?) "
				+ "ORDER BY io.M_InOut_ID,iol.M_InOutLine_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, clientId);
			ps.setInt(2, inOutId);
			ps.setInt(3, inOutId);
			ps.setInt(4, inOutLineId);
			ps.setInt(5, inOutLineId);
			ps.setInt(6, productId);
			ps.setInt(7, productId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					var resolved = LandedCostDatePolicy.resolve(applicationDate,
							rs.getTimestamp(1), landedCostId);
					if (resolved.beforeReceipt)
						return resolved.message;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			throw new AdempiereException(
					"No se pudo validar la fecha forzada del costo adicional "
							+ landedCostId + '.', e);
		}
	}
}
