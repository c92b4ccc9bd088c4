package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A company's report variant saved as a record follows the customization service's rules. */
class ReportSavePolicyTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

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
		assertTrue(ReportSavePolicy.validate(variant(" "), true).contains("nombre"));
		DB.executeUpdateEx("INSERT INTO AD_PrintFormatCustomization (AD_PrintFormatCustomization_ID,AD_Client_ID,AD_Org_ID,Name,"
				+ "AD_PrintFormat_ID) VALUES (?,11,0,?,100)", new Object[] { DB.getNextID(11, "AD_PrintFormatCustomization", null),
						name.toUpperCase() }, null);
		assertTrue(ReportSavePolicy.validate(variant(" " + name + " "), true).contains("Ya existe"));
	}
}
