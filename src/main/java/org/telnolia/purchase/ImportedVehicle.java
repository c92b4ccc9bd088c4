/*
 * One vehicle of an imported vendor invoice, as reviewed before RaptorVehicleInvoiceService
 * creates its product and invoice line: brand and model name the product, the description keeps
 * the vehicle detail (chassis, motor, colour...) and the net amount goes to the line, exempt or
 * taxable. read lists the vehicles the import carries: one per non-blank line of its Description.
 */
package org.telnolia.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.X_AJC_VendorInvoiceImport;

public final class ImportedVehicle {

	public final String brand;
	public final String model;
	public final String description;
	public final BigDecimal netAmount;
	public final boolean exempt;

	public ImportedVehicle(final String brand, final String model, final String description,
			final BigDecimal netAmount, final boolean exempt) {
		this.brand = brand == null ? "" : brand.trim();
		this.model = model == null ? "" : model.trim();
		this.description = description == null ? "" : description.trim();
		this.netAmount = netAmount;
		this.exempt = exempt;
	}

	/** Nombre del producto: marca y modelo. */
	public String productName() {
		return (brand + " " + model).trim();
	}

	/** Descripción del producto: el detalle del vehículo, o marca y modelo si no lo hay. */
	public String productDescription() {
		return description.isEmpty() ? productName() : description;
	}

	/** Descripción de la línea de factura: marca, modelo y detalle. */
	public String invoiceDescription() {
		return description.isEmpty() ? productName() : productName() + " " + description;
	}

	/** Vehículos de la importación, uno por línea no vacía de su descripción, aún sin revisar. */
	public static List<ImportedVehicle> read(final X_AJC_VendorInvoiceImport source) {
		final List<ImportedVehicle> vehicles = new ArrayList<>();
		final String text = source.getDescription();
		if (text == null) {
			return vehicles;
		}
		for (final String line : text.split("\\r?\\n")) {
			if (!line.trim().isEmpty()) {
				vehicles.add(new ImportedVehicle(null, null, line, null, false));
			}
		}
		return vehicles;
	}
}
