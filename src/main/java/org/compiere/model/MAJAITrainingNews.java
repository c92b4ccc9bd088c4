/*
 * Persists AI training news, rejects an end date before the launch date, and guards deletion.
 * Deletion runs in a fixed order. delete refuses a named transaction. beforeDelete checks client 0
 * and the role's rights and captures the attachment file paths. afterDelete removes the attachment
 * records in the same transaction. After a successful delete, the captured paths go to MAttachment
 * for file cleanup.
 */
package org.compiere.model;

import java.nio.file.Path;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.core.domains.models.I_AD_Attachment;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class MAJAITrainingNews extends PO
{
	private static final long serialVersionUID = 20261115L;

	public MAJAITrainingNews(Properties ctx, int AJ_AI_TrainingNews_ID, String trxName)
	{
		super (ctx, AJ_AI_TrainingNews_ID, trxName);
	}

	public MAJAITrainingNews (Properties ctx, ResultSet rs, String trxName)
	{
		super (ctx, rs, trxName);
	}

	/**
	 * Carries paths from beforeDelete to delete on one instance; transient, so it is never
	 * serialized.
	 */
	private transient Set<Path> pendingNewsPaths = new HashSet<>();

	@Override
	protected int get_AccessLevel()
	{
		// The access level is read from the table definition instead of being fixed in code.
		return Integer.parseInt(MTable.get(getCtx(), Table_Name).getAccessLevel());
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, MTable.getTable_ID(Table_Name), get_TrxName());
	}

	private static final String TABLE_NAME = "AJ_AI_TrainingNews";

	public static final String Table_Name = TABLE_NAME;

	@Override
	protected boolean beforeSave(boolean newRecord)
	{
		// Dates are compared as calendar days. An end on the launch day passes even at an earlier
		// time, and an end one day before is rejected.
		LocalDate launch = calendarDate(get_Value("LaunchDate"));
		LocalDate end = calendarDate(get_Value("EndDate"));
		if (launch != null && end != null && end.isBefore(launch))
		{
			log.saveError("Error", "Visible hasta debe ser igual o posterior a la fecha de lanzamiento.");
			return false;
		}
		return super.beforeSave(newRecord);
	}

	/** Normalizes date values to a LocalDate. */
	private static LocalDate calendarDate(Object value)
	{
		if (value instanceof Timestamp timestamp)
			return timestamp.toLocalDateTime().toLocalDate();
		if (value instanceof java.sql.Date date)
			return date.toLocalDate();
		// Any other type, including null, yields null and skips the range check.
		return value instanceof LocalDate date ? date : null;
	}

	@Override
	protected boolean beforeDelete()
	{
		// Both the session and the record must belong to client 0.
		if (Env.getAD_Client_ID(getCtx()) != 0 || getAD_Client_ID() != 0)
		{
			log.saveError("Error", "Solo se pueden borrar novedades del cliente System.");
			return false;
		}
		requireDeleteAccess(getCtx(), get_ID());
		int tableID = MTable.get(getCtx(), Table_Name).getAD_Table_ID();
		pendingNewsPaths = MAttachment.captureNewsPaths(getCtx(), tableID, get_ID(), get_TrxName());
		return super.beforeDelete();
	}

	public static void requireDeleteAccess(Properties ctx, int newsID)
	{
		// Throws early for a missing context, a non-zero client, no user or a non-positive record
		// id.
		if (ctx == null || Env.getAD_Client_ID(ctx) != 0 || Env.getAD_User_ID(ctx) <= 0 || newsID <= 0)
			throw new SecurityException("Solo desde la compañía System se pueden borrar novedades.");
		// Exactly one row is required: the session user holding the session role, with user, role
		// and assignment all active and on client 0. These lookups use a null transaction name.
		int assignedRoles = DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE u.AD_User_ID=? AND r.AD_Role_ID=? AND u.AD_Client_ID=0 "
				+ "AND r.AD_Client_ID=0 AND u.IsActive='Y' AND ur.IsActive='Y' "
				+ "AND r.IsActive='Y'",
				Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx));
		MTable table = MTable.get(ctx, Table_Name);
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), true);
		// The access check uses the lowest-id active window that has that exact name and an active
		// tab on this table.
		int windowID = DB.getSQLValueEx(null,
				"SELECT w.AD_Window_ID FROM adempiere.AD_Window w "
				+ "JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID "
				+ "WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y' "
				+ "AND w.Name='Novedades de Eureka' "
				+ "ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY",
				table.getAD_Table_ID());
		// Every condition must hold: the table is deletable, window access is explicitly true, and
		// table, access level and record access allow this row.
		if (assignedRoles != 1 || !table.isDeleteable() || role == null
				|| !Boolean.TRUE.equals(role.getWindowAccess(windowID))
				|| !role.isTableAccess(table.getAD_Table_ID(), false)
				|| !role.isTableAccessLevel(table.getAD_Table_ID(), false)
				|| !role.isRecordAccess(table.getAD_Table_ID(), newsID, false))
			throw new SecurityException("El rol activo no permite borrar esta novedad.");
	}

	@Override
	protected boolean afterDelete(boolean success)
	{
		if (!success)
			return false;
		int tableID = MTable.get(getCtx(), Table_Name).getAD_Table_ID();
		List<MAttachment> attachments = MTable.get(getCtx(), I_AD_Attachment.Table_ID)
				.createQuery(I_AD_Attachment.COLUMNNAME_AD_Table_ID + "=? AND "
						+ I_AD_Attachment.COLUMNNAME_Record_ID + "=?", get_TrxName())
				.setParameters(tableID, get_ID()).list();
		for (MAttachment attachment : attachments)
		{
			// A failed attachment delete makes the whole record delete fail.
			if (!attachment.delete(true))
				return false;
		}
		return super.afterDelete(true);
	}

	@Override
	public boolean delete(boolean force)
	{
		if (get_TrxName() != null)
		{
			log.saveError("Error", "Use el borrado editorial de novedades para una transacción externa.");
			return false;
		}
		boolean deleted = super.delete(force);
		// Files are cleaned only when the delete returned true and paths were captured. Clearing
		// the set keeps a repeated call from cleaning them again.
		if (deleted && !pendingNewsPaths.isEmpty())
		{
			int tableID = MTable.get(getCtx(), Table_Name).getAD_Table_ID();
			MAttachment.cleanupDeletedNewsFiles(getCtx(), tableID, pendingNewsPaths);
			pendingNewsPaths.clear();
		}
		return deleted;
	}
}
