/*
 * Before a document's workflow starts a Complete action, this code finds any earlier process-type
 * workflows for the same record that are still in state ON, OR or OS, and aborts them so the new
 * run can proceed. beforeStart locks the document row without waiting in the caller's transaction,
 * reloads it and checks it again, then counts the running workflows. When there are any, it runs
 * requireAccess and allowsComplete, and then abortPrevious in a separate transaction. That
 * transaction is committed on success and rolled back on failure. A lock conflict anywhere in the
 * cause chain is reported as "still running", and checked failures are wrapped.
 */
package org.compiere.wf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.DocAction;
import org.compiere.process.DocOptions;
import org.compiere.process.DocumentEngine;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

final class DocumentWorkflowRecovery
{
	private DocumentWorkflowRecovery()
	{
	}

	/**
	 * Returns without doing anything when the table is unknown, the record id is not positive, or
	 * the document is not a DocAction whose DocAction is Complete. It also returns when, after
	 * locking, no running workflow is found.
	 */
	static void beforeStart(Properties ctx, int workflowId, int tableId,
		ProcessInfo processInfo, Trx transaction)
	{
		MTable table = MTable.get(ctx, tableId);
		if (table == null || processInfo.getRecord_ID() <= 0)
			return;

		// The document is loaded in the caller's transaction, so the later row lock and reload
		// belong to that same transaction.
		PO document = table.getPO(processInfo.getRecord_ID(), transaction.getTrxName());
		if (!(document instanceof DocAction)
			|| !DocAction.ACTION_Complete.equals(((DocAction) document).getDocAction()))
			return;
		try
		{
			// The client is checked before locking, so a record of another client is never locked.
			if (document.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
				throw new AdempiereException("El documento no pertenece a la compañía de la sesión.");
			lockDocument(table, document, transaction.getTrxName());
			// Values read before the lock may be stale. Reloading under the lock and checking
			// DocAction again catches a change made by another session in between.
			if (!document.load(transaction.getTrxName()))
				throw new AdempiereException("No se encontró el documento que se iba a completar.");
			DocAction action = (DocAction) document;
			if (!DocAction.ACTION_Complete.equals(action.getDocAction()))
				throw new AdempiereException("El documento cambió. Revisa su estado antes de completar.");
			int workflows = DB.getSQLValueEx(transaction.getTrxName(),
				"SELECT COUNT(*) FROM adempiere.AD_WF_Process p "
				+ "JOIN adempiere.AD_Workflow w ON w.AD_Workflow_ID=p.AD_Workflow_ID "
				+ "WHERE p.AD_Client_ID=? AND p.AD_Table_ID=? AND p.Record_ID=? "
				+ "AND p.WFState IN ('ON','OR','OS') AND w.WorkflowType='P'",
				document.getAD_Client_ID(), tableId, document.get_ID());
			// With nothing to abort, the access and valid-action checks below are skipped.
			if (workflows == 0)
				return;
			requireAccess(ctx, workflowId, document, processInfo);
			if (!allowsComplete(document, action))
				throw new AdempiereException(
					"El documento cambió. Revisa su estado antes de completar.");
			// The abort runs in its own transaction, so it commits independently of the caller's
			// transaction, which keeps holding the document row lock.
			Trx previousTransaction = Trx.get(
				Trx.createTrxName("WFRecovery"), true);
			try
			{
				abortPrevious(ctx, tableId, document.get_ID(),
					previousTransaction);
				previousTransaction.commit(true);
			}
			catch (Exception abortFailure)
			{
				previousTransaction.rollback();
				// The original exception is rethrown unchanged so the outer handler can inspect
				// its cause chain.
				throw abortFailure;
			}
			finally
			{
				previousTransaction.close();
			}
		}
		catch (Exception failure)
		{
			// 55P03: PostgreSQL lock_not_available (NOWAIT lock held elsewhere)
			for (Throwable cause = failure; cause != null; cause = cause.getCause())
			{
				// The whole cause chain is walked because DB helpers may wrap the SQLException
				// that carries the state.
				if (cause instanceof SQLException
					&& "55P03".equals(((SQLException) cause).getSQLState()))
					throw new AdempiereException(
						"El documento o su flujo todavía se está ejecutando. "
						+ "Espera a que termine e intenta nuevamente.", failure);
			}
			// Runtime exceptions pass through as they are. Only checked ones, such as the
			// SQLException from abortPrevious, get the generic message.
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new AdempiereException(
				"No fue posible cerrar el flujo anterior del documento.", failure);
		}
	}

	/**
	 * Asks DocumentEngine for the actions valid for the current status, Processing, OrderType and
	 * IsSOTrx, and lets a DocOptions document adjust the list and its count. Returns true only if
	 * Complete appears among the first count entries. Array entries at index count and beyond are
	 * ignored.
	 */
	private static boolean allowsComplete(PO document, DocAction action)
	{
		String[] options = new String[40];
		String[] current = new String[] { action.getDocAction() };
		// Processing is passed as null when the table has no such column.
		Object processing = document.get_ColumnIndex("Processing") < 0
			? null
			: document.get_Value("Processing");
		int count = DocumentEngine.getValidActions(
			action.getDocStatus(), processing, property(document, "OrderType"),
			property(document, "IsSOTrx"), document.get_Table_ID(), current, options);
		if (document instanceof DocOptions)
			count = ((DocOptions) document).customizeValidActions(
				action.getDocStatus(), processing, property(document, "OrderType"),
				property(document, "IsSOTrx"), document.get_Table_ID(), current,
				options, count);
		for (int index = 0; index < count; index++)
			if (DocAction.ACTION_Complete.equals(options[index]))
				return true;
		return false;
	}

	/**
	 * Returns "" for a missing column or a null value, "Y" or "N" for a Boolean, and toString
	 * otherwise. For example, IsSOTrx true gives "Y".
	 */
	private static String property(PO document, String column)
	{
		Object value = document.get_ColumnIndex(column) < 0
			? null
			: document.get_Value(column);
		if (value instanceof Boolean)
			return Boolean.TRUE.equals(value) ? "Y" : "N";
		return value == null ? "" : value.toString();
	}

	static void requireAccess(Properties ctx, int workflowId, PO document,
		ProcessInfo processInfo)
	{
		int clientId = Env.getAD_Client_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		// The process must run as the same client and user as the session. All role checks then
		// share a single permission message.
		if (processInfo.getAD_Client_ID().intValue() != clientId
			|| processInfo.getAD_User_ID().intValue() != userId)
			throw new AdempiereException("La identidad del proceso no coincide con la sesión que completa el documento.");
		MRole role = MRole.get(ctx, roleId);
		if (document.getAD_Client_ID() != clientId
			|| role == null || !role.isActive()
			|| !role.isClientAccess(clientId, true)
			|| !role.isOrgAccess(document.getAD_Org_ID(), true)
			|| !role.isTableAccess(document.get_Table_ID(), false)
			|| !role.isRecordAccess(document.get_Table_ID(), document.get_ID(), false)
			|| DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? "
				+ "AND ur.IsActive='Y' AND u.IsActive='Y' AND r.IsActive='Y' "
				+ "AND r.AD_Client_ID IN (0,?)", userId, roleId, clientId) != 1
			|| processInfo.getAD_Process_ID() <= 0
			|| !Boolean.TRUE.equals(role.checkProcessAccess(
				processInfo.getAD_Process_ID()))
			|| DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Process "
				+ "WHERE AD_Process_ID=? AND AD_Workflow_ID=? AND IsActive='Y'",
				processInfo.getAD_Process_ID(), workflowId) != 1)
			throw new AdempiereException("No tienes permiso para completar este documento.");
		// Uses C_DocType_ID, falling back to C_DocTypeTarget_ID when that is absent or not
		// positive. For example, a draft with C_DocType_ID 0 and target 1000 is checked against
		// 1000. When neither is positive, no document action check is made.
		int documentTypeId = document.get_ColumnIndex("C_DocType_ID") < 0
			? 0 : document.get_ValueAsInt("C_DocType_ID");
		if (documentTypeId <= 0 && document.get_ColumnIndex("C_DocTypeTarget_ID") >= 0)
			documentTypeId = document.get_ValueAsInt("C_DocTypeTarget_ID");
		if (documentTypeId > 0)
		{
			String[] permittedAction = new String[] { DocAction.ACTION_Complete };
			// checkActionAccess filters the array in place. Exactly one entry must remain, and it
			// must still be Complete.
			if (role.checkActionAccess(clientId, documentTypeId, permittedAction, 1) != 1
				|| !DocAction.ACTION_Complete.equals(permittedAction[0]))
				throw new AdempiereException("Tu rol no permite completar este tipo de documento.");
		}
	}

	private static void lockDocument(MTable table, PO document,
		String transactionName)
	{
		String[] keys = table.getKeyColumns();
		String tableName = table.getTableName();
		// Names are concatenated into the SQL, so only a single key column and identifier-shaped
		// names are accepted.
		if (keys.length != 1 || !tableName.matches("[A-Za-z][A-Za-z0-9_]*")
			|| !keys[0].matches("[A-Za-z][A-Za-z0-9_]*"))
			throw new AdempiereException("El documento no tiene una clave válida para coordinar su ejecución.");
		// NOWAIT makes a row locked elsewhere fail at once with a lock error instead of blocking.
		// beforeStart turns that error into its "still running" message.
		int rows = DB.getSQLValueEx(transactionName,
			"SELECT 1 FROM adempiere." + tableName + " WHERE " + keys[0]
			+ "=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
			document.get_ID(), document.getAD_Client_ID());
		// Any result other than 1 means no row with this id exists under the document's client.
		if (rows != 1)
			throw new AdempiereException("No se encontró el documento autorizado.");
	}

	/**
	 * Row locks are taken in previousTransaction, so they last until the caller commits or rolls
	 * it back. The steps are: lock the running process rows, guard every process, lock every
	 * activity, then abort and verify each process. Any failure propagates so the caller rolls
	 * back everything.
	 */
	static void abortPrevious(Properties ctx, int tableId, int recordId,
		Trx previousTransaction) throws SQLException
	{
		String transactionName = previousTransaction.getTrxName();
		List<Integer> processIds = new ArrayList<Integer>();
		try (PreparedStatement processStatement = DB.prepareStatement(
			"SELECT p.AD_WF_Process_ID FROM adempiere.AD_WF_Process p "
			+ "JOIN adempiere.AD_Workflow w ON w.AD_Workflow_ID=p.AD_Workflow_ID "
			+ "WHERE p.AD_Client_ID=? AND p.AD_Table_ID=? AND p.Record_ID=? "
			+ "AND p.WFState IN ('ON','OR','OS') AND w.WorkflowType='P' "
			+ "ORDER BY p.AD_WF_Process_ID FOR UPDATE OF p NOWAIT",
			transactionName))
		{
			processStatement.setInt(1, Env.getAD_Client_ID(ctx));
			processStatement.setInt(2, tableId);
			processStatement.setInt(3, recordId);
			try (ResultSet rows = processStatement.executeQuery())
			{
				while (rows.next())
					processIds.add(rows.getInt(1));
			}
		}
		List<WorkflowActivityGuard> processGuards =
			new ArrayList<WorkflowActivityGuard>();
		try
		{
			// Guard all parent workflows before locking any child activity, in ascending id order.
			for (int processId : processIds)
				processGuards.add(new WorkflowActivityGuard(
					processId, previousTransaction));
			for (int processId : processIds)
			{
				try (PreparedStatement activityStatement = DB.prepareStatement(
					"SELECT AD_WF_Activity_ID FROM adempiere.AD_WF_Activity "
					+ "WHERE AD_WF_Process_ID=? ORDER BY AD_WF_Activity_ID "
					+ "FOR UPDATE NOWAIT", transactionName))
				{
					activityStatement.setInt(1, processId);
					try (ResultSet activities = activityStatement.executeQuery())
					{
						while (activities.next()) { /* The query itself locks the rows. */ }
					}
				}
			}
			for (int processId : processIds)
			{
				MWFProcess oldProcess = new MWFProcess(ctx, processId,
					transactionName);
				oldProcess.setTextMsg("Flujo anterior cerrado al solicitar Completar nuevamente.");
				// Both a true result and the resulting state are required before the process is
				// saved.
				if (!oldProcess.perform(previousTransaction, "Abort")
					|| !MWFProcess.WFSTATE_Aborted.equals(oldProcess.getWFState()))
					throw new AdempiereException(
						"No fue posible abortar el flujo anterior del documento.");
				oldProcess.saveEx();
				// The process and its activities are queried again in the same transaction to
				// confirm what was actually stored. The process must be CA and processed, and no
				// activity may be unprocessed or in a state other than CA, CC or CT.
				if (!oldProcess.isProcessed()
					|| DB.getSQLValueEx(transactionName,
						"SELECT COUNT(*) FROM adempiere.AD_WF_Process "
						+ "WHERE AD_WF_Process_ID=? AND WFState='CA' AND Processed='Y'",
						processId) != 1
					|| DB.getSQLValueEx(transactionName,
						"SELECT COUNT(*) FROM adempiere.AD_WF_Activity "
						+ "WHERE AD_WF_Process_ID=? "
						+ "AND (Processed<>'Y' OR WFState NOT IN ('CA','CC','CT'))",
						processId) != 0)
					throw new AdempiereException(
						"El cierre del flujo anterior quedó incompleto.");
			}
		}
		finally
		{
			// Guards are released in reverse order of acquisition. They were given
			// previousTransaction, so they do not own it, and its advisory locks end with its
			// commit or rollback.
			for (int index = processGuards.size() - 1; index >= 0; index--)
				processGuards.get(index).close();
		}
	}
}
