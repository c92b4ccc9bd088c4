/*
 * Checks and changes the PriorityNo value of a production record. update first locks the row for
 * the context's client and the given organization inside the caller's transaction. It then calls
 * requireEditable to confirm the document state and the role's column access while that lock is
 * held. Only then does it compare the stored value with the one the user started from and save the
 * new value. Committing or rolling back is left to the caller.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MProduction;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Permiso y seguridad del campo PriorityNo de la producción.
 */
public final class ProductionPriorityService
{
	private ProductionPriorityService()
	{
	}

	/**
	 * La producción debe estar en borrador o en proceso y el rol debe tener
	 * escritura sobre el campo.
	 */
	public static MProduction requireEditable(
			Properties ctx, int productionId, int organizationId, String trxName)
	{
		// The production is loaded through ProductionAccess in the same transaction, so under
		// update it reflects the row locked there.
		MProduction production = ProductionAccess.requireProduction(ctx, productionId, true, trxName);
		MRole role = MRole.getDefault(ctx, false);
		// A column id of zero or less means the column was not found, and that case is rejected
		// like missing access.
		int fieldId = MColumn.getColumn_ID("M_Production", "PriorityNo");
		// Any single failing condition rejects the edit: another organization, a processed record,
		// a status other than DR or IP, or a role lacking write access to the column.
		if (production.getAD_Org_ID() != organizationId
				|| production.isProcessed()
				|| (!"DR".equals(production.getDocStatus())
					&& !"IP".equals(production.getDocStatus()))
				|| fieldId <= 0
				|| role == null
				|| !role.isColumnAccess(MProduction.Table_ID, fieldId, false))
			throw new AdempiereException("La producción ya no permite editar la prioridad o su rol no lo autoriza.");
		return production;
	}

	/**
	 * Actualiza dentro de la transacción indicada y verifica que el valor
	 * previo no cambió.
	 */
	public static void update(Properties ctx, int productionId, int organizationId,
			int expectedPriority, int newPriority, String trxName)
	{
		// The FOR UPDATE lock below only lasts while its transaction does, so a missing or blank
		// name is refused before anything is read.
		if (trxName == null || trxName.trim().isEmpty())
			throw new IllegalArgumentException("Se requiere una transacción para editar la prioridad.");
		if (newPriority < 0)
			throw new AdempiereException("La prioridad debe ser un número entero mayor o igual a cero.");
		// Locks the row only if it belongs to both the context's client and the given
		// organization, so any other result, such as no matching row, fails the next check.
		int id = DB.getSQLValueEx(trxName,
				"SELECT M_Production_ID FROM adempiere.M_Production "
						+ "WHERE M_Production_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",
				productionId, Env.getAD_Client_ID(ctx), organizationId);
		if (id != productionId)
			throw new AdempiereException("La producción ya no está disponible en la compañía y organización actuales.");
		// Checking state and access after the lock means no other transaction can change them
		// before the save.
		MProduction production = requireEditable(ctx, productionId, organizationId, trxName);
		// Expected-value check: if the user opened the edit at 3 but the stored value is now 5,
		// the update is rejected instead of silently overwriting.
		if (production.get_ValueAsInt("PriorityNo") != expectedPriority)
			throw new AdempiereException("La prioridad cambió mientras editaba. Cierre y vuelva a abrir la edición.");
		production.set_ValueOfColumn("PriorityNo", newPriority);
		production.saveEx();
	}
}
