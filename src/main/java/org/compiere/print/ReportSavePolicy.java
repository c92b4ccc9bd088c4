/*
 * Save rules for a company's report variant (AD_PrintFormatCustomization) saved as a record: the
 * same rules the customization service applies when it writes the variant itself.
 */
package org.compiere.print;

import org.compiere.model.PO;

public final class ReportSavePolicy {

	private ReportSavePolicy() {
	}

	/**
	 * @return the message that refuses the save, or null when the variant may be saved
	 */
	public static String validate(PO variant, boolean newRecord) {
		if (variant.getAD_Client_ID() <= 0)
			return "System no crea variantes de compañía";
		String name = variant.get_ValueAsString("Name");
		if (name == null || name.trim().isEmpty())
			return "Ingrese un nombre para el reporte";
		if (variant.get_ValueAsInt("AD_PrintFormat_ID") <= 0)
			return "Indique el formato de impresión de origen";
		if ((newRecord || variant.is_ValueChanged("Name"))
				&& PrintFormatCustomizationService.variantNameExists(variant.getAD_Client_ID(), name,
						newRecord ? 0 : variant.get_ID(), variant.get_TrxName()))
			return "Ya existe un reporte llamado '" + name.trim() + "' en esta compañía. Ingrese otro nombre.";
		return null;
	}
}
