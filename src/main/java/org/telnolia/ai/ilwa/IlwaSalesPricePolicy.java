/*
 * Checks an order line's price against the limit of its order's price list. The context overload
 * checks its arguments, the actor role, that the order belongs to the current client and the line
 * to the order, and read access to the price list. It then reads EnforcePriceLimit and passes it
 * with the line's PriceLimit to the value overload.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Enforces the price-limit policy of the order's price list for Ilwa sales lines. */
public final class IlwaSalesPricePolicy {
	private IlwaSalesPricePolicy() {}

	public static void requireAllowed(Properties ctx, MOrder order, MOrderLine line, BigDecimal actual,
			String trxName) {
		if (ctx == null || order == null || line == null || actual == null)
			throw new IllegalArgumentException("La política de precio requiere orden, línea y precio.");
		MRole role = IlwaCommercialApprovals.requireActor(ctx);
		if (role == null)
			throw new SecurityException("El rol Ilwa no está disponible.");
		if (order.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw new SecurityException("La orden no pertenece a la compañía activa.");
		if (line.getC_Order_ID() != order.get_ID() || line.getAD_Client_ID() != order.getAD_Client_ID())
			throw new SecurityException("La línea no pertenece a la nota de venta.");
		AssistantSecurity.requireTableRead(ctx, MPriceList.Table_ID);
		AssistantSecurity.requireFields(ctx, MPriceList.Table_ID, "M_PriceList_ID", "AD_Client_ID", "IsActive",
				"EnforcePriceLimit");
		AssistantSecurity.requireRecordRead(ctx, MPriceList.Table_ID, order.getM_PriceList_ID(), trxName);
		if (!role.isRecordAccess(MPriceList.Table_ID, order.getM_PriceList_ID(), true))
			throw new SecurityException("La lista de precios no está autorizada para el rol.");
		String enforceValue = DB.getSQLValueStringEx(trxName,
				"SELECT EnforcePriceLimit FROM adempiere.M_PriceList "
						+ "WHERE M_PriceList_ID=? AND AD_Client_ID=? AND IsActive='Y'",
				order.getM_PriceList_ID(), order.getAD_Client_ID());
		// Only Y or N is accepted. A missing row, from an inactive list or another client, gives a
		// null value and is refused.
		if (!"Y".equals(enforceValue) && !"N".equals(enforceValue))
			throw new SecurityException("La configuración de límite de la lista de precios no es válida.");
		requireAllowed(actual, line.getPriceLimit(), "Y".equals(enforceValue));
	}

	/**
	 * The limit counts only when enforced. A limit of zero means no limit, and a price equal to
	 * the limit passes: with limit 10, 10 passes and 9.99 fails.
	 */
	public static void requireAllowed(BigDecimal actual, BigDecimal limit, boolean enforce) {
		if (actual == null)
			throw new IllegalArgumentException("El precio solicitado es obligatorio.");
		if (!enforce)
			return;
		if (limit == null)
			throw new SecurityException("La lista no tiene límite de precio verificable.");
		if (limit.signum() == 0)
			return;
		if (actual.compareTo(limit) < 0)
			throw new AdempiereException("El precio " + actual + " está bajo el límite autorizado " + limit + ".");
	}
}
