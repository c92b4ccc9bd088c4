/*
 * Tests ReportSavePolicy.validate on unsaved company report variants. The method returns null when
 * a variant is accepted, and a Spanish message when its name is blank or already used. Other tests
 * check that PrintFormatResolver runs a company's reports with its variant of a System format,
 * applying the item renames, and that a client with no configuration of its own reads System's
 * defaults from MClientCustomization.
 */
package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.compiere.model.MClientCustomization;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A company's report variant saved as a record follows the customization service's rules. */
class ReportSavePolicyTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/**
	 * getPO with id 0 builds a new, unsaved record, so validate judges it without anything being
	 * written.
	 */
	private static PO variant(String name) {
		PO variant = MTable.get(Host.start(), "AD_PrintFormatCustomization").getPO(0, null);
		variant.set_ValueOfColumn("Name", name);
		variant.set_ValueOfColumn("AD_PrintFormat_ID", 100);
		return variant;
	}

	@Test
	void aVariantNeedsANameOfItsOwnInTheCompany() {
		String name = "Ventas " + System.nanoTime();
		assertNull(ReportSavePolicy.validate(variant(name), true));
		// A name of only a space is refused with a message mentioning "nombre".
		assertTrue(ReportSavePolicy.validate(variant(" "), true).contains("nombre"));
		// The stored variant has the upper-cased name. The padded original must still clash, so
		// the check ignores case and surrounding spaces.
		DB.executeUpdateEx("INSERT INTO AD_PrintFormatCustomization (AD_PrintFormatCustomization_ID,AD_Client_ID,AD_Org_ID,Name,"
				+ "AD_PrintFormat_ID) VALUES (?,11,0,?,100)", new Object[] { DB.getSQLValueEx(null, "SELECT nextval('ad_printformatcustomization_seq')"),
						name.toUpperCase() }, null);
		assertTrue(ReportSavePolicy.validate(variant(" " + name + " "), true).contains("Ya existe"));
	}

	/** A company's variant of a System print format is the one the company's reports of that table run with. */
	@Test
	void aCompanysVariantOfASystemFormatIsTheOneItsReportsUse() {
		Properties ctx = Host.start();
		Properties system = new Properties();
		system.putAll(ctx);
		Env.setContext(system, "#AD_Client_ID", 0);
		Env.setContext(system, "#AD_Org_ID", 0);
		Env.setContext(system, "#AD_Role_ID", 0);
		// A copy of the context with client, org and role 0 creates the template as a System
		// format of C_BP_Group.
		MPrintFormat template = MPrintFormat.createFromTable(system, MTable.getTable_ID("C_BP_Group"));
		// the company's room for active reports is its configuration's, else System's defaults; the variant is
		// retired afterwards, so the other tests keep the quota
		try {
			assertVariantApplies(ctx, template);
		} finally {
			DB.executeUpdateEx("UPDATE AD_PrintFormatCustomization SET IsActive='N' WHERE AD_PrintFormat_ID=?",
					new Object[] { template.get_ID() }, null);
		}
	}

	/** A company without a configuration of its own (Norvale) has System's defaults. */
	@Test
	void aCompanyWithoutItsOwnConfigurationHasSystemsDefaults() {
		Properties norvale = new Properties();
		norvale.putAll(Host.start());
		Env.setContext(norvale, "#AD_Client_ID", 1000057);
		// Client 1000057 must read PIALevel "OFF" and a limit of 10 active reports.
		assertEquals("OFF", MClientCustomization.read(norvale).level("PIALevel"));
		assertEquals(10, MClientCustomization.requireLimit(null, 1000057, MClientCustomization.Limit.MAX_ACTIVE_REPORTS));
	}

	private static void assertVariantApplies(Properties ctx, MPrintFormat template) {
		PrintFormatResolver.ItemCustomization renamed = new PrintFormatResolver.ItemCustomization();
		// The variant renames the template's first item, and the resolved format must carry that
		// name.
		renamed.templateItemId = template.getItem(0).get_ID();
		renamed.printName = "Grupo del cliente";

		int variant = PrintFormatCustomizationService.createVariant(ctx, template.get_ID(), "Grupos " + System.nanoTime(), null,
				true, false, List.of(renamed));

		// Resolution is by table and client alone, and the result must be the variant's
		// EffectiveMPrintFormat.
		MPrintFormat resolved = PrintFormatResolver.resolveForExecution(ctx, template.getAD_Table_ID(), 0, Host.AD_CLIENT_ID, null, null);
		assertEquals(variant, ((EffectiveMPrintFormat) resolved).getAD_PrintFormatCustomization_ID());
		boolean applied = false;
		// The loop ORs over every item, so the rename counts wherever the resolved format places
		// it.
		for (int i = 0; i < resolved.getItemCount(); i++)
			applied |= "Grupo del cliente".equals(resolved.getItem(i).getPrintName());
		assertTrue(applied);
	}
}
