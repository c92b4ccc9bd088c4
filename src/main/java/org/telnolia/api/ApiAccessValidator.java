/*
 * Vets every insert, update and delete of an API access assignment row and returns an error
 * message to veto the change or null to let it through. modelChange first refuses moving a row to
 * another user, client or organization, then finds the assigned user's organization inside the
 * row's client. It then asks ApiAccessPolicy.canManage whether the session may administer that
 * organization, pins new rows to the user's organization, and, except on delete, requires an
 * active global catalog operation and a valid retention value.
 */
package org.telnolia.api;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/**
 * Bloquea asignaciones incorrectas de acceso API al crearlas, modificarlas o
 * eliminarlas.
 */
public final class ApiAccessValidator implements ModelValidator {

	@Override
	public void initialize(final ModelValidationEngine engine, final MClient client) {
		engine.addModelChange(ApiAccessPolicy.ASSIGNMENT_TABLE, this);
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(final int AD_Org_ID, final int AD_Role_ID, final int AD_User_ID) {
		return null;
	}

	@Override
	public String docValidate(final PO po, final int timing) {
		return null;
	}

	@Override
	public String modelChange(final PO po, final int type) {
		if (type != TYPE_NEW && type != TYPE_CHANGE && type != TYPE_DELETE) {
			return null;
		}
		if (type == TYPE_CHANGE && (po.is_ValueChanged("AD_User_ID")
				|| po.is_ValueChanged("AD_Client_ID") || po.is_ValueChanged("AD_Org_ID"))) {
			return "No se puede trasladar una asignación API a otro usuario o compañía";
		}
		final int userId = po.get_ValueAsInt("AD_User_ID");
		final int userOrgId = DB.getSQLValueEx(po.get_TrxName(),
				"SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=?",
				userId, po.getAD_Client_ID());
		// DB.getSQLValueEx gives -1 when no row matches, so a negative value means the user is not
		// in the row's client.
		if (userOrgId < 0) {
			return "El usuario de la API debe pertenecer a la misma compañía";
		}
		// A new row's organization is not settled yet, so it is checked against the user's
		// organization; existing rows use their stored one.
		final int targetOrgId = type == TYPE_NEW ? userOrgId : po.getAD_Org_ID();
		if (!ApiAccessPolicy.canManage(po.getCtx(), po.getAD_Client_ID(), targetOrgId)) {
			return "No tiene permiso para administrar el acceso a APIs de este usuario";
		}
		if (type == TYPE_NEW) {
			// Organization 0 is accepted and overwritten: with user organization 11, a row at 0
			// becomes 11, while a row at 12 is rejected.
			if (po.getAD_Org_ID() != 0 && po.getAD_Org_ID() != userOrgId) {
				return "La asignación API debe pertenecer a la organización del usuario";
			}
			po.set_ValueOfColumn("AD_Org_ID", Integer.valueOf(userOrgId));
		}
		// Deletes skip this check, so a row pointing at an inactive operation can still be
		// removed.
		if (type != TYPE_DELETE && DB.getSQLValueEx(po.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.AJ_APIOperation "
						+ "WHERE AJ_APIOperation_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
				Integer.valueOf(po.get_ValueAsInt("AJ_APIOperation_ID"))) != 1) {
			return "Seleccione una operación API activa del catálogo";
		}
		if (type != TYPE_DELETE) {
			final Object retention = po.get_Value("AuditRetentionDays");
			if (retention != null) {
				try {
					// Parsing toString() into BigDecimal accepts Integer or decimal column values;
					// intValueExact throws ArithmeticException for 30.5.
					final BigDecimal value = new BigDecimal(retention.toString());
					ApiAuditRetention.validateDays(Integer.valueOf(value.intValueExact()));
				} catch (final IllegalArgumentException | ArithmeticException invalid) {
					return "La conservación debe ser un número entero de 1 a 36.500 días, o quedar vacía.";
				}
			}
		}
		return null;
	}
}
