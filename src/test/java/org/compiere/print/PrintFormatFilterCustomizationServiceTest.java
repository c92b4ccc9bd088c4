package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTable;
import org.compiere.print.PrintFormatFilterCustomizationService.Filter;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A company's filters on its variant of a System report, as the report customization form keeps them. */
class PrintFormatFilterCustomizationServiceTest {

	/** The System report a user makes through the start: report view, process with two parameters, print format. */
	private static MPrintFormat report() {
		Properties ctx = Host.start();
		int table = MTable.getTable_ID("C_BPartner");
		String name = "Socios " + System.nanoTime();
		int view = Host.save("AD_ReportView", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "Name", name, "AD_Table_ID", table)).get_ID();
		int process = Host.save("AD_Process", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "Value", name, "Name", name,
				"IsReport", true, "AD_ReportView_ID", view, "AccessLevel", "3", "EntityType", "U")).get_ID();
		Host.save("AD_Process_Para", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Process_ID", process, "Name", "Grupo",
				"ColumnName", "C_BP_Group_ID", "AD_Reference_ID", 19, "SeqNo", 10, "FieldLength", 10, "EntityType", "U"));
		Host.save("AD_Process_Para", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Process_ID", process, "Name", "Cliente",
				"ColumnName", "IsCustomer", "AD_Reference_ID", 20, "SeqNo", 20, "FieldLength", 1, "EntityType", "U"));
		int format = Host.save("AD_PrintFormat", 0, Map.of("AD_Client_ID", 0, "AD_Org_ID", 0, "Name", name, "AD_Table_ID", table,
				"AD_ReportView_ID", view, "IsTableBased", true, "IsForm", false)).get_ID();
		return new MPrintFormat(ctx, format, null);
	}

	private static List<String> names(List<Filter> filters) {
		return filters.stream().map(filter -> filter.name).toList();
	}

	/** The variant's own filters: two saved from the report's parameters, listed, one removed. */
	@Test
	void aVariantKeepsTheFiltersSavedOnItAndDropsTheRemovedOne() {
		Properties ctx = Host.start();
		MPrintFormat format = report();
		assertEquals(List.of("Grupo", "Cliente"),
				PrintFormatFilterCustomizationService.processParameters(ctx, format).stream().map(p -> p.name).toList());
		List<Filter> suggested = PrintFormatFilterCustomizationService.suggestedProcessParameterFilters(ctx, format, null);
		// the first save makes the company's variant of the System report
		int variant = PrintFormatFilterCustomizationService.save(ctx, format, 0, suggested.get(0));
		try {
			assertEquals(variant, PrintFormatFilterCustomizationService.save(ctx, format, variant, suggested.get(1)));
			List<Filter> listed = PrintFormatFilterCustomizationService.list(ctx, format, variant);
			assertEquals(List.of("Grupo", "Cliente"), names(listed));
			PrintFormatFilterCustomizationService.remove(ctx, format, variant, listed.get(0));
			assertEquals(List.of("Cliente"), names(PrintFormatFilterCustomizationService.list(ctx, format, variant)));

			// a filter needs a parameter of the report's process; another variant's filter is not this one's
			Filter foreign = suggested.get(0);
			foreign.processParameterId = DB.getSQLValueEx(null, "SELECT MIN(AD_Process_Para_ID) FROM AD_Process_Para");
			assertThrows(AdempiereException.class, () -> PrintFormatFilterCustomizationService.save(ctx, format, variant, foreign));
			int other = PrintFormatCustomizationService.createVariant(ctx, format.get_ID(), "Otra " + System.nanoTime(), null);
			assertTrue(assertThrows(AdempiereException.class, () -> PrintFormatFilterCustomizationService.remove(ctx, format, other,
					PrintFormatFilterCustomizationService.list(ctx, format, variant).get(0))).getMessage().contains("no pertenece"));
		} finally {
			retire(format);
		}
	}

	/** A System filter of the report shows in every variant; removing it in one hides it there only. */
	@Test
	void removingATemplateFilterInAVariantHidesItThereOnly() {
		Properties ctx = Host.start();
		MPrintFormat format = report();
		Properties system = new Properties();
		system.putAll(ctx);
		Env.setContext(system, "#AD_Client_ID", 0);
		Env.setContext(system, "#AD_Org_ID", 0);
		Env.setContext(system, "#AD_Role_ID", 0);
		assertEquals(0, PrintFormatFilterCustomizationService.save(system, format, 0,
				PrintFormatFilterCustomizationService.suggestedProcessParameterFilters(system, format, null).get(0)));
		try {
			int variant = PrintFormatCustomizationService.createVariant(ctx, format.get_ID(), "Una " + System.nanoTime(), null);
			int other = PrintFormatCustomizationService.createVariant(ctx, format.get_ID(), "Otra " + System.nanoTime(), null);
			List<Filter> inherited = PrintFormatFilterCustomizationService.list(ctx, format, variant);
			assertEquals(List.of("Grupo"), names(inherited));
			assertTrue(inherited.get(0).inherited);
			PrintFormatFilterCustomizationService.remove(ctx, format, variant, inherited.get(0));
			assertEquals(List.of(), names(PrintFormatFilterCustomizationService.list(ctx, format, variant)));
			assertEquals(List.of("Grupo"), names(PrintFormatFilterCustomizationService.list(ctx, format, other)));
		} finally {
			retire(format);
		}
	}

	/** A filter saved from the company's own copy of the System report goes on the variant and is listed with it. */
	@Test
	void aFilterSavedFromTheCompanyCopyShowsInItsVariant() {
		Properties ctx = Host.start();
		MPrintFormat format = report();
		MPrintFormat copy = new MPrintFormat(ctx, Host.save("AD_PrintFormat", 0, Map.of("Name", format.getName(),
				"AD_Table_ID", format.getAD_Table_ID(), "AD_ReportView_ID", format.getAD_ReportView_ID(), "IsTableBased", true,
				"IsForm", false, "IsEkCopy", true)).get_ID(), null);
		try {
			int variant = PrintFormatFilterCustomizationService.save(ctx, copy, 0,
					PrintFormatFilterCustomizationService.suggestedProcessParameterFilters(ctx, copy, null).get(0));
			assertEquals(List.of("Grupo"), names(PrintFormatFilterCustomizationService.list(ctx, copy, variant)));
		} finally {
			retire(format);
			DB.executeUpdateEx("UPDATE AD_PrintFormat SET IsActive='N' WHERE AD_PrintFormat_ID=?", new Object[] { copy.get_ID() }, null);
		}
	}

	/** The company's room for active reports is shared with the other tests: the variants are retired. */
	private static void retire(MPrintFormat format) {
		DB.executeUpdateEx("UPDATE AD_PrintFormatCustomization SET IsActive='N' WHERE AD_PrintFormat_ID=?",
				new Object[] { format.get_ID() }, null);
	}
}
