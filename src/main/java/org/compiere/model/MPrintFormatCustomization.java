/*
 * Model for AD_PrintFormatCustomization rows whose saves are gated by ReportSavePolicy.validate. A
 * non-null message from it is logged as the save error and stops the save; a null result lets the
 * inherited PO beforeSave run.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.print.ReportSavePolicy;

public class MPrintFormatCustomization extends PO
{
	private static final long serialVersionUID = 20261009L;

	public static final String Table_Name = "AD_PrintFormatCustomization";
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}

	public MPrintFormatCustomization(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MPrintFormatCustomization(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	@Override
	protected int get_AccessLevel()
	{
		return 6;
	}

	@Override
	protected boolean beforeSave(boolean newRecord)
	{
		String error = ReportSavePolicy.validate(this, newRecord);
		if (error != null)
		{
			log.saveError("Error", error);
			return false;
		}
		return super.beforeSave(newRecord);
	}
}
