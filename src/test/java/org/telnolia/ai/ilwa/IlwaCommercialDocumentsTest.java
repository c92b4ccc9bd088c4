package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import org.compiere.model.MOrder;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class IlwaCommercialDocumentsTest {

	private static final Timestamp SINCE = Timestamp.valueOf("2020-01-01 00:00:00");

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "PIALevel,IlwaLevel,FawziLevel,MaxActiveReports,MaxReportDrafts,MaxActiveDashboards,MaxDashboardDrafts,"
				+ "MaxChartsPerDashboard,MaxDashboardQueries) SELECT 1000011,11,0,'CHAT','EXECUTE','FULL',10,10,10,10,10,10 WHERE NOT EXISTS "
				+ "(SELECT 1 FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0)", null);
	}

	@Test
	void salesOrderIsViewedPreviewedPreparedAndCompletedFromChat() {
		int taxCategory = Host.save("C_TaxCategory", 0, Map.of("Name", "IVA Documentos", "IsDefault", false)).get_ID();
		Host.save("C_Tax", 0, Map.of("Name", "IVA 19 Documentos", "C_TaxCategory_ID", taxCategory, "Rate", new BigDecimal("19"),
				"ValidFrom", SINCE, "SOPOType", "B", "IsDefault", true));
		CacheMgt.get().reset();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "ILWA-DOC", "Name", "Documentos Ilwa")).get_ID();
		int product = Host.save("M_Product", 0, Map.of("Value", "TUERCA-ILWA", "Name", "Tuerca Ilwa",
				"M_Product_Category_ID", category, "C_TaxCategory_ID", taxCategory, "C_UOM_ID", 100, "ProductType", "I",
				"IsSold", true, "IsStocked", false)).get_ID();
		int version = Host.save("M_PriceList_Version", 0, Map.of("M_PriceList_ID", 100, "Name", "Documentos 2020",
				"ValidFrom", SINCE)).get_ID();
		Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", version, "M_Product_ID", product,
				"PriceList", new BigDecimal("800"), "PriceStd", new BigDecimal("800"), "PriceLimit", new BigDecimal("500")));
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "ILWA-D1", "Name", "Cliente Documentos", "IsCustomer", true)).get_ID();
		int location = DB.getNextID(Host.AD_CLIENT_ID, "C_Location", null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_Location (C_Location_ID,AD_Client_ID,AD_Org_ID,C_Country_ID,City,Address1) "
				+ "VALUES (?,?,0,152,'Santiago','Alameda 200')", new Object[] {location, Host.AD_CLIENT_ID}, null);
		int partnerLocation = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", partner, "C_Location_ID", location,
				"Name", "Casa matriz", "IsShipTo", true, "IsBillTo", true)).get_ID();
		int orderId = Host.save("C_Order", 0, Map.of("C_DocTypeTarget_ID", 100, "C_DocType_ID", 100, "IsSOTrx", true,
				"C_BPartner_ID", partner, "C_BPartner_Location_ID", partnerLocation, "M_Warehouse_ID", 100,
				"M_PriceList_ID", 100, "DateOrdered", new Timestamp(System.currentTimeMillis()), "IsReadyforApproval", true)).get_ID();
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", orderId, "M_Product_ID", product, "C_UOM_ID", 100,
				"QtyEntered", new BigDecimal("3"), "QtyOrdered", new BigDecimal("3"), "PriceEntered", new BigDecimal("800"),
				"PriceActual", new BigDecimal("800"), "PriceList", new BigDecimal("800")));

		IlwaCommercialDocuments.DocumentView view = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		assertEquals(1, view.lines.size());
		IlwaCommercialDocuments.Result prepared = transition(view, IlwaCommercialDocuments.Transition.PREPARE, null);
		assertEquals("IP", prepared.status);

		view = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		IlwaCommercialDocuments.Preview preview = IlwaCommercialDocuments.preview(Env.getCtx(), IlwaCommercialDocuments.Kind.ORDER, orderId);
		assertTrue(preview.file.length() > 0);
		IlwaCommercialDocuments.Result completed = transition(view, IlwaCommercialDocuments.Transition.COMPLETE, preview);
		assertEquals("CO", completed.status);
		assertEquals("CO", new MOrder(Env.getCtx(), orderId, null).getDocStatus());
	}

	private static IlwaCommercialDocuments.Result transition(IlwaCommercialDocuments.DocumentView view,
			IlwaCommercialDocuments.Transition transition, IlwaCommercialDocuments.Preview preview) {
		IlwaCommercialDocuments.TransitionRequest request = new IlwaCommercialDocuments.TransitionRequest(view.kind, transition,
				view.id, 1, view.updated, view.documentHash, preview == null ? null : preview.previewKey,
				preview == null ? null : preview.sha256);
		IlwaCommercialApprovals.Approval approval = IlwaCommercialDocuments.approveTransition(Env.getCtx(), UUID.randomUUID(), request);
		return IlwaCommercialDocuments.executeTransition(Env.getCtx(), approval, request);
	}
}
