package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The company's mobile configuration and the users' tab customizations the mobile client reads. */
class MobileCustomizationTest {

	/**
	 * The System administrator enables the company's mobile configuration on ADempiere's Sales Order
	 * window; the company's session reads it enabled there.
	 */
	@Test
	void theSystemAdministratorEnablesTheCompanysMobileConfiguration() {
		Properties ctx = Host.start();
		// the company's own customization row, made here when it has none and then removed, so the
		// other tests keep inheriting System's defaults
		boolean made = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_ClientCustomization WHERE AD_Client_ID=11 AND AD_Org_ID=0") == 0;
		int row = made ? Host.save("AJ_ClientCustomization", 0, Map.of("AD_Org_ID", 0)).get_ID() : 0;
		try {
			enable(ctx);
			assertTrue(MobileConfiguration.read(ctx).isWindowEnabled(ctx, 143));
		} finally {
			DB.executeUpdateEx("DELETE FROM AJ_ClientCustomization WHERE AJ_ClientCustomization_ID=?", new Object[] { row }, null);
		}
	}

	private static void enable(Properties ctx) {
		Properties system = new Properties();
		system.putAll(ctx);
		Env.setContext(system, "#AD_Client_ID", 0);
		Env.setContext(system, "#AD_Org_ID", 0);
		Env.setContext(system, "#AD_Role_ID", 0);
		ClientCustomizationAdministrationService.Settings settings = ClientCustomizationAdministrationService.load(system, Host.AD_CLIENT_ID);

		// the form's fields as the administrator leaves them: unset assistant levels off, unset limits 0
		Map<String, String> levels = new HashMap<>();
		settings.levels.forEach((level, value) -> levels.put(level, value == null || value.isEmpty() ? "OFF" : value));
		Map<String, Integer> limits = new HashMap<>();
		settings.limits.forEach((limit, value) -> limits.put(limit, value == null ? 0 : value));

		ClientCustomizationAdministrationService.save(system, settings, levels, limits,
				"{\"version\":1,\"enabled\":true,\"homeByRoleType\":{},\"homeByRole\":{},\"windows\":[\""
						+ DB.getSQLValueStringEx(null, "SELECT UUID FROM AD_Window WHERE AD_Window_ID=143") + "\"]}");
	}

	/** A user's own customization of the payment tab (a field read by OCR) is saved and resolved for that user. */
	@Test
	void aUsersOwnTabCustomizationIsSavedAndResolved() throws Exception {
		Properties ctx = Host.start();
		int tab = DB.getSQLValueEx(null, "SELECT MIN(t.AD_Tab_ID) FROM AD_Tab t JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID"
				+ " WHERE tb.TableName='C_Payment'");
		int field = DB.getSQLValueEx(null, "SELECT f.AD_Field_ID FROM AD_Field f JOIN AD_Column c ON c.AD_Column_ID=f.AD_Column_ID"
				+ " WHERE f.AD_Tab_ID=? AND c.ColumnName='Description'", tab);
		TabCustomizationService.Scope mine = TabCustomizationService.Scope.personal(ctx);
		Trx trx = Trx.get(Trx.createTrxName("TabCustomization"), true);
		try {
			TabCustomizationService.save(ctx, tab, mine, TabCustomizationService.load(ctx, tab, mine).revision(),
					TabCustomizationConfig.parse("{\"version\":1,\"fields\":{\"" + field + "\":{\"mobile\":{\"cameraMode\":\"OCR\"}}},\"groups\":{}}"),
					trx.getTrxName());
			trx.commit(true);
		} finally {
			trx.close();
		}

		assertEquals(TabCustomizationConfig.CameraMode.OCR, TabCustomizationService.resolve(ctx, tab).fields().get(field).mobile().cameraMode());
	}
}
