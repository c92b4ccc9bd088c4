package org.telnolia.process;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.model.MScheduler;
import org.compiere.process.SvrProcess;
import org.compiere.server.Scheduler;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Ejecuta un Programador de Procesos inmediatamente desde su ventana manual. */
public class EKProcessRunSchedulerNow extends SvrProcess {
	private static final String SCHEDULER_TABLE = "AD_Scheduler";

	@Override
	protected void prepare() {
		/** El programador se toma del registro seleccionado en la ventana. */
	}

	@Override
	protected String doIt() throws Exception {
		int schedulerId = getRecord_ID();
		if (schedulerId <= 0) {
			throw new AdempiereException("Debe seleccionar un Programador de Procesos.");
		}
		// Loaded without a transaction so it reflects committed data when the scheduler runs.
		MScheduler scheduler = new MScheduler(getCtx(), schedulerId, null);
		/** Se valida antes de ejecutar y de nuevo, con el registro recargado, durante la ejecución. */
		validateScheduler(scheduler);
		// The callback reloads the scheduler and repeats all checks when the run actually starts,
		// catching changes made after the first check.
		return new Scheduler(scheduler).runNowWithResult(
				() -> validateScheduler(new MScheduler(getCtx(), schedulerId, null)));
	}

	private void validateScheduler(MScheduler scheduler) {
		if (scheduler.get_ID() != getRecord_ID()) {
			throw new AdempiereException("No existe el Programador de Procesos seleccionado.");
		}
		if (!scheduler.isActive()) {
			throw new AdempiereException("El Programador de Procesos está inactivo.");
		}
		MRole role = MRole.getDefault(getCtx(), false);
		/** El registro debe pertenecer al cliente del contexto y a una organización autorizada del rol. */
		if (scheduler.getAD_Client_ID() != getAD_Client_ID()
				|| scheduler.getAD_Client_ID() != Env.getAD_Client_ID(getCtx())
				|| !role.isOrgAccess(scheduler.getAD_Org_ID(), true)) {
			throw new AdempiereException("El Programador de Procesos no pertenece al contexto autorizado.");
		}
		int schedulerTableId = DB.getSQLValueEx(get_TrxName(),
				"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", SCHEDULER_TABLE);
		int schedulerWindowId = DB.getSQLValueEx(get_TrxName(),
				"SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?", schedulerTableId);
		/** El rol debe tener acceso explícito a la tabla, ventana y registro seleccionado. */
		if (getTable_ID() != schedulerTableId) {
			throw new AdempiereException("El proceso solo acepta registros de AD_Scheduler.");
		}
		if (schedulerTableId <= 0 || schedulerWindowId <= 0
				|| !role.isTableAccess(schedulerTableId, false)
				|| !role.isRecordAccess(schedulerTableId, scheduler.getAD_Scheduler_ID(), false)
				|| !Boolean.TRUE.equals(role.getWindowAccess(schedulerWindowId))) {
			throw new AdempiereException("El rol no tiene acceso al Programador de Procesos.");
		}
		MProcess process = scheduler.getProcess();
		if (process == null || process.get_ID() <= 0 || !process.isActive()) {
			throw new AdempiereException("El proceso configurado no existe o está inactivo.");
		}
		if (!Boolean.TRUE.equals(role.checkProcessAccess(process.getAD_Process_ID()))) {
			throw new AdempiereException("El rol no tiene permiso para ejecutar el proceso configurado.");
		}
		// ABI queue schedulers may be run manually only by the System client and System role.
		if ("ABI".equalsIgnoreCase(scheduler.getABIQueueType())
				&& (getAD_Client_ID() != 0 || Env.getAD_Client_ID(getCtx()) != 0
						|| Env.getAD_Role_ID(getCtx()) != 0)) {
			throw new AdempiereException("La ejecución manual ABI requiere cliente y rol System.");
		}
	}
}
