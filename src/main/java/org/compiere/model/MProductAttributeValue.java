/*
 * Persists a fixed product attribute value, checks for concurrent edits, and hands validation and
 * the Updated stamp to ProductFixedAttributeService. beforeSave stores the current Updated value
 * in previousUpdated, and afterSave passes it on only when the save succeeded.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;

public class MProductAttributeValue extends PO
{
	private static final long serialVersionUID = 20261117L;
	public static final String Table_Name = "AJ_ProductAttributeValue";

	private Timestamp previousUpdated;

	public MProductAttributeValue(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MProductAttributeValue(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	@Override
	protected int get_AccessLevel()
	{
		return 3;
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, MTable.getTable_ID(Table_Name), get_TrxName());
	}

	@Override
	protected boolean beforeSave(boolean newRecord)
	{
		ProductFixedAttributeService.validateForPersistence(this, newRecord);
		// Rereads the stored row and rejects the save when the Updated value this instance loaded
		// is missing or differs, so an edit made in another session is not overwritten.
		var current = new MProductAttributeValue(getCtx(), get_ID(), get_TrxName());
		previousUpdated = current.getUpdated();
		var observed = get_ValueOld("Updated");
		if (!(observed instanceof Timestamp) || !observed.equals(previousUpdated))
			throw new AdempiereException("El atributo fijo cambió en otra sesión. Actualice antes de guardar.");
		return super.beforeSave(newRecord);
	}

	@Override
	protected boolean afterSave(boolean newRecord, boolean success)
	{
		if (success)
			ProductFixedAttributeService.stampUpdated(this, previousUpdated);
		return super.afterSave(newRecord, success);
	}

	@Override
	protected boolean beforeDelete()
	{
		ProductFixedAttributeService.validateDelete(this);
		return super.beforeDelete();
	}
}
