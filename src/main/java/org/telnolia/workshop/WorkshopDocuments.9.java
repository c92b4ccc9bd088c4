/*
 * Resolves and checks the master data that workshop documents rely on: purchase and sales price
 * lists, the customer's billing location, the sales invoice document type, generic document types,
 * and the role's right to run a document action. Each resolver first asks WorkshopPolicy to check
 * column access for the tables it reads. It then queries inside the caller's transaction and hands
 * the record it finds to WorkshopPolicy before returning its ID. Failures surface as
 * AdempiereException with Spanish user messages. Small helpers map parent tables to line tables,
 * merge scope strings and normalise read values.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MDocType;
import org.compiere.model.MPriceList;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopDocuments {

	/**
	 * Tries the vendor's own purchase list first, but only when the partner is an active vendor
	 * and the list belongs to the order's client and is an active purchase list. A partnerId of
	 * zero or less goes straight to the client default.
	 */
	private static int purchasePriceList(Properties ctx, PO order, int partnerId, String trx) {
		WorkshopPolicy.columns(ctx, "M_PriceList", false, "IsSOPriceList", "IsDefault", "IsActive");
		int id = 0;
		if (partnerId > 0) id = DB.getSQLValueEx(trx,
				"SELECT pl.M_PriceList_ID FROM adempiere.C_BPartner bp "
						+ "JOIN adempiere.M_PriceList pl "
						+ "ON pl.M_PriceList_ID=bp.PO_PriceList_ID WHERE bp.C_BPartner_ID=? "
						+ "AND bp.AD_Client_ID=? AND bp.IsVendor='Y' AND bp.IsActive='Y' "
						+ "AND pl.AD_Client_ID=? AND pl.IsSOPriceList='N' AND pl.IsActive='Y'",
				partnerId, order.getAD_Client_ID(), order.getAD_Client_ID());
		if (id <= 0) {
			// Fall back to the single default purchase price list of the client
			String sql = "SELECT M_PriceList_ID FROM adempiere"
					+ ".M_PriceList WHERE AD_Client_ID=? AND IsSOPriceList='N' "
					+ "AND IsDefault='Y' AND IsActive='Y'";
			try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
				ps.setInt(1, order.getAD_Client_ID());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						id = rs.getInt(1);
						// A second matching row means the default is ambiguous, so it refuses
						// rather than pick one.
						if (rs.next()) throw new AdempiereException("Existe más de una lista de compra predeterminada.");
					}
				}
			} catch (Exception e) {
				// Runtime exceptions, including the ambiguity error above, pass through unchanged;
				// only checked JDBC errors are wrapped.
				throw (e instanceof RuntimeException) ? (RuntimeException) e
						: new AdempiereException("No fue posible resolver la lista de precios de compra.", e);
			}
		}
		if (id <= 0) throw new AdempiereException("Configure una lista de compra en el proveedor o una lista de compra predeterminada.");
		// The policy check runs on the chosen list whichever route found it.
		WorkshopPolicy.nativeDocument(ctx, "M_PriceList", id, false, null, trx);
		return id;
	}

	private static int salesPriceList(Properties ctx, PO order, MBPartner partner, int configured, String trx) {
		WorkshopPolicy.columns(ctx, "M_PriceList", false, "IsSOPriceList", "IsActive");
		// The ternary only calls partner.getM_PriceList_ID() when configured is zero or less. With
		// configured 0 and a partner list of 0, the sales default from MPriceList.getDefault is
		// used.
		int id = configured > 0 ? configured : partner.getM_PriceList_ID();
		MPriceList list = id > 0 ? new MPriceList(ctx, id, trx) : MPriceList.getDefault(ctx, true, trx);
		if (list == null || list.getM_PriceList_ID() <= 0) {
			throw new AdempiereException("No existe una lista de precios de venta para facturar.");
		}
		WorkshopPolicy.nativeDocument(ctx, "M_PriceList", list.getM_PriceList_ID(), false, null, trx);
		// A list with organisation 0 is shared by all organisations; any other organisation must
		// equal the order's.
		if (!list.isActive() || !list.isSOPriceList()
				|| list.getAD_Client_ID() != order.getAD_Client_ID()
				|| (list.getAD_Org_ID() != 0 && list.getAD_Org_ID() != order.getAD_Org_ID())) {
			throw new AdempiereException("La lista de precios de venta no está disponible para esta orden.");
		}
		return list.getM_PriceList_ID();
	}

	private static int customerLocation(Properties ctx, PO order, int businessPartnerId, String trx) {
		WorkshopPolicy.nativeDocument(ctx, "C_BPartner", businessPartnerId, false, null, trx);
		WorkshopPolicy.columns(ctx, "C_BPartner_Location", false, "C_BPartner_ID", "IsBillTo", "IsShipTo");
		// Only the first row is used, so the ORDER BY decides: bill-to first, then ship-to, then
		// the lowest ID. With locations 10 (ship-to only) and 12 (bill-to), 12 is returned.
		int id = DB.getSQLValueEx(trx, "SELECT l.C_BPartner_Location_ID FROM "
				+ "adempiere.C_BPartner bp JOIN adempiere"
				+ ".C_BPartner_Location l ON l.C_BPartner_ID=bp.C_BPartner_ID "
				+ "WHERE bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y' "
				+ "AND bp.IsCustomer='Y' AND l.IsActive='Y' "
				+ "ORDER BY l.IsBillTo DESC,l.IsShipTo DESC,l.C_BPartner_Location_ID",
				businessPartnerId, order.getAD_Client_ID());
		if (id <= 0) {
			throw new AdempiereException("El cliente no tiene una dirección de facturación activa.");
		}
		// The chosen location is reloaded and passed through the policy as well.
		authorizedChild(ctx, "C_BPartner_Location", id, trx);
		return id;
	}

	private static int salesInvoiceDocumentType(Properties ctx, PO order, String trx) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopConfig", false, "AD_Client_ID", "AD_Org_ID",
				"IsActive", "WorkshopOrg_ID", "SalesInvoiceDocType_ID");
		// An organisation-specific row beats an organisation 0 row. An organisation 0 row only
		// applies when its WorkshopOrg_ID is empty or equals the order's organisation. Rows
		// without a document type are ignored, and the highest ID breaks ties.
		int configId = DB.getSQLValueEx(trx, "SELECT AJ_WorkshopConfig_ID FROM "
				+ "adempiere.AJ_WorkshopConfig WHERE AD_Client_ID=? AND IsActive='Y' "
				+ "AND AD_Org_ID IN(0,?) AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?) "
				+ "AND COALESCE(SalesInvoiceDocType_ID,0)>0 ORDER BY AD_Org_ID DESC,AJ_WorkshopConfig_ID DESC LIMIT 1",
				order.getAD_Client_ID(), order.getAD_Org_ID(), order.getAD_Org_ID());
		if (configId <= 0) {
			throw new AdempiereException("Configura el tipo de factura de venta afecta del taller para la organización de la OT. No se ha creado ninguna factura.");
		}
		PO config = MTable.get(ctx, "AJ_WorkshopConfig").getPO(configId, trx);
		WorkshopPolicy.record(ctx, config, false);
		int documentTypeId = config.get_ValueAsInt("SalesInvoiceDocType_ID");
		// The configured type is validated even though the query already required it to be set,
		// because the query does not check what kind of document it is.
		validateSalesInvoiceDocumentType(ctx, order, documentTypeId, trx);
		return documentTypeId;
	}

	private static void validateSalesInvoiceDocumentType(Properties ctx, PO order, int documentTypeId, String trx) {
		WorkshopPolicy.columns(ctx, "C_DocType", false, "AD_Client_ID", "AD_Org_ID", "IsActive",
				"DocBaseType", "IsSOTrx", "IsTaxExempt", "EK_SiiCode");
		if (documentTypeId <= 0) {
			throw new AdempiereException("Configura un tipo de factura de venta afecta antes de generar la factura del taller.");
		}
		MDocType documentType = new MDocType(ctx, documentTypeId, trx);
		WorkshopPolicy.record(ctx, documentType, false);
		// The type must match the order's client, have organisation 0 or the order's organisation,
		// be active, be an AR invoice for sales, not be tax exempt, and have a trimmed EK_SiiCode
		// of "33".
		if (documentType.getAD_Client_ID() != order.getAD_Client_ID()
				|| (documentType.getAD_Org_ID() != 0 && documentType.getAD_Org_ID() != order.getAD_Org_ID())
				|| !documentType.isActive()
				|| !MDocType.DOCBASETYPE_ARInvoice.equals(documentType.getDocBaseType())
				|| !documentType.isSOTrx()
				|| documentType.get_ValueAsBoolean("IsTaxExempt")
				|| !"33".equals(documentType.get_ValueAsString("EK_SiiCode").trim())) {
			throw new AdempiereException("El tipo configurado debe ser una factura de venta afecta SII33 de la compañía y organización de la OT. No se aceptan tipos de exportación ni exentos.");
		}
	}

	private static int documentType(Properties ctx, int organizationId, String base, boolean sales, String trx) {
		WorkshopPolicy.columns(ctx, "C_DocType", false, "AD_Org_ID", "DocBaseType", "IsSOTrx", "IsActive", "IsDefault");
		// Uses the context client rather than an order's client. It prefers the organisation's own
		// type over organisation 0, then the default, then the lowest ID.
		int id = DB.getSQLValueEx(trx, "SELECT C_DocType_ID FROM adempiere"
				+ ".C_DocType WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) "
				+ "AND IsActive='Y' AND DocBaseType=? AND IsSOTrx=? "
				+ "ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID LIMIT 1",
				Env.getAD_Client_ID(ctx), organizationId, base, sales ? "Y" : "N");
		if (id <= 0) throw new AdempiereException("No existe un tipo de documento activo para " + base + " en la organización de la OT.");
		authorizedChild(ctx, "C_DocType", id, trx);
		return id;
	}

	private static void requireAction(Properties ctx, int documentTypeClientId,
			int docTypeId, String action) {
		MRole role = WorkshopPolicy.require(ctx, true);
		// Loaded with no transaction name, so it reads outside the caller's transaction.
		MDocType docType = new MDocType(ctx, docTypeId, null);
		if (documentTypeClientId != Env.getAD_Client_ID(ctx)
				|| docType.getAD_Client_ID() != documentTypeClientId || !docType.isActive()
				|| !role.isOrgAccess(docType.getAD_Org_ID(), false)) {
			throw new AdempiereException("El tipo de documento no está activo o no pertenece a la compañía y organización autorizadas.");
		}
		// The role must keep the requested action unless the workshop policy owns it
		String[] actions = {action};
		// Actions that WorkshopPolicy owns skip the role check entirely.
		if (!WorkshopPolicy.ownsDocumentAction(ctx, docType.getDocBaseType(), action)
				&& (role.checkActionAccess(documentTypeClientId, docTypeId, actions,
						actions.length) != 1 || !action.equals(actions[0]))) {
			throw new AdempiereException("Tu rol no permite esta acción sobre el documento del taller.");
		}
	}

	/**
	 * Loads any record by table and ID and rejects a missing one or an ID of zero or less before
	 * the policy check.
	 */
	private static PO authorizedChild(Properties ctx, String table, int id, String trx) {
		PO po = MTable.get(ctx, table).getPO(id, trx);
		if (po == null || po.get_ID() <= 0) {
			throw new AdempiereException("El registro relacionado ya no existe.");
		}
		WorkshopPolicy.record(ctx, po, false);
		return po;
	}

	private static String childTable(String parentTable) {
		// Only these three parent tables have a line table; any other name throws.
		if ("M_Inventory".equals(parentTable)) return "M_InventoryLine";
		if ("M_Requisition".equals(parentTable)) return "M_RequisitionLine";
		if ("C_Order".equals(parentTable)) return "C_OrderLine";
		throw new AdempiereException("Tipo de documento relacionado no permitido.");
	}

	// The less advanced scope wins: pending, then approved, then complete
	private static String mergeScope(String left, String right) {
		// Any value other than pending or approved, including null, counts as complete:
		// ("approved", "pending") gives pending, and ("complete", null) gives complete.
		if ("pending".equals(left) || "pending".equals(right)) return "pending";
		if ("approved".equals(left) || "approved".equals(right)) return "approved";
		return "complete";
	}

	private static BigDecimal decimal(PO po, String column) {
		Object value = po.get_Value(column);
		// Null or any non-BigDecimal value, such as an Integer, reads as zero.
		return value instanceof BigDecimal ? (BigDecimal) value : Env.ZERO;
	}

	private static String optional(String prefix, String value) {
		// Blank values give an empty string; otherwise the trimmed value is prefixed, so (" - ", "
		// A1 ") gives " - A1".
		return value == null || value.trim().isEmpty() ? "" : prefix + value.trim();
	}

	private static String text(Object value, String fallback) {
		// Null, or text that is blank after trimming, yields the fallback.
		String result = value == null ? "" : String.valueOf(value).trim();
		return result.isEmpty() ? fallback : result;
	}

	private static void requireTransaction(String trx) {
		// A null or whitespace-only transaction name is rejected, so the work cannot run outside
		// the caller's transaction.
		if (trx == null || trx.trim().isEmpty()) {
			throw new IllegalArgumentException("WorkshopDocuments requiere la transacción del llamador.");
		}
	}
}
