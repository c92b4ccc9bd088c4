/*
 * Turns an imported vendor invoice into a purchase invoice with one new stocked product per
 * vehicle. Later, on document events, it builds or checks a matching purchase order and a receipt
 * with one unit per line. create wraps createInTransaction in its own transaction.
 * createInTransaction locks the import row, checks access and amounts, creates products and lines,
 * reconciles totals through validateTotals, stores a JSON snapshot in AJ_VehicleData and links the
 * import to the invoice. onInvoiceEvent reads that snapshot back to recognise the invoice,
 * resolves a Config, then calls purchaseOrder and, on repair, linkExistingReceiptOrder. Every
 * rejected check is thrown by require as an AdempiereUserError.
 */
package org.telnolia.purchase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

import org.telnolia.process.gdexpress.VendorInvoiceEligibility;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCharge;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocator;
import org.compiere.model.MMatchPO;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MPriceList;
import org.compiere.model.MPriceListVersion;
import org.compiere.model.MProduct;
import org.compiere.model.MProductCategory;
import org.compiere.model.MProductPrice;
import org.compiere.model.MRole;
import org.compiere.model.MTax;
import org.compiere.model.MWarehouse;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class only holds static methods, and the private constructor keeps it from being
 * instantiated.
 */
public final class RaptorVehicleInvoiceService {

	/**
	 * The only client id this code accepts; every query filters by it and every record it loads is
	 * compared against it.
	 */
	private static final int RAPTOR = 1000053;

	/**
	 * onInvoiceEvent treats BEFORE_COMPLETE, AFTER_COMPLETE and REPAIR_ORDER as completion paths
	 * and BEFORE_REVERSAL as a guard; REPAIR_ORDER is handed to purchaseOrder as BEFORE_COMPLETE
	 * so it may create a missing order.
	 */
	public enum InvoiceEvent { BEFORE_COMPLETE, AFTER_COMPLETE, BEFORE_REVERSAL, REPAIR_ORDER }

	private RaptorVehicleInvoiceService() {
	}

	/**
	 * True only for this client, with a non-blank description and an EK_SIICode of exactly "33" or
	 * "34"; both generation and every invoice event are gated on it, so imports failing it are
	 * never touched here.
	 */
	public static boolean applies(final X_AJC_VendorInvoiceImport source) {
		return source.getAD_Client_ID() == RAPTOR
				&& source.getDescription() != null && !source.getDescription().trim().isEmpty()
				&& ("33".equals(source.getEK_SIICode()) || "34".equals(source.getEK_SIICode()));
	}

	/** Creates the invoice in its own transaction and optionally completes it. */
	public static int create(final Properties ctx, final int importId, final List<ImportedVehicle> vehicles,
			final int chargeId, final boolean complete, final String description) throws AdempiereUserError {
		// Passing true creates a fresh named transaction, separate from any caller's. Each catch
		// rolls it back before rethrowing: user and runtime errors pass through unchanged, other
		// checked exceptions are wrapped, and finally always closes it.
		final Trx trx = Trx.get(Trx.createTrxName("RaptorVehicleInvoice"), true);
		// commit(true) can throw, and that failure falls into the generic catch and rolls back, so
		// the returned id is only reached after a successful commit.
		try { final int id = createInTransaction(ctx, importId, vehicles, chargeId, complete, description, trx.getTrxName());
			trx.commit(true);
			return id; }
		catch (final AdempiereUserError error) { trx.rollback(); throw error; }
		catch (final RuntimeException error) { trx.rollback(); throw error; }
		catch (final Exception error) { trx.rollback(); throw new org.adempiere.exceptions.AdempiereException("No se pudo generar la factura del vehículo.", error); }
		finally { trx.close(); }
	}

	public static int createInTransaction(final Properties ctx, final int importId,
			final List<ImportedVehicle> vehicles, final int chargeId, final boolean complete,
			final String description, final String tx) throws AdempiereUserError {
		// The row lock taken next only lasts inside a real transaction, so a null or blank name is
		// rejected before anything is read.
		require(tx != null && !tx.trim().isEmpty(), "Falta la transacción para generar los vehículos.");
		// FOR UPDATE NOWAIT makes a second concurrent generation on the same import fail at once
		// instead of queueing. A missing row, or one from another client, gives a value different
		// from importId and is rejected.
		final int locked = DB.getSQLValueEx(tx,
				"SELECT AJC_VendorInvoiceImport_ID FROM adempiere.AJC_VendorInvoiceImport "
						+ "WHERE AJC_VendorInvoiceImport_ID=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
				importId, Env.getAD_Client_ID(ctx));
		require(locked == importId, "No tiene acceso a la importación seleccionada.");
		final X_AJC_VendorInvoiceImport source = new X_AJC_VendorInvoiceImport(ctx, importId, tx);
		// Both the loaded record and the session client must be this client; then write access to
		// the import record and table-level access to invoice, line and product are checked before
		// any record is created.
		require(applies(source) && Env.getAD_Client_ID(ctx) == RAPTOR,
				"La generación de vehículos solo está habilitada para facturas de Northwind.");
		checkAccess(ctx, source.getAD_Org_ID(), X_AJC_VendorInvoiceImport.Table_ID, importId, false);
		VendorInvoiceEligibility.requireEligible(source);
		checkAccess(ctx, source.getAD_Org_ID(), MInvoice.Table_ID, 0, false);
		checkAccess(ctx, source.getAD_Org_ID(), MInvoiceLine.Table_ID, 0, false);
		checkAccess(ctx, source.getAD_Org_ID(), MProduct.Table_ID, 0, false);
		// The product description must be unlimited text.
		require(org.compiere.model.POInfo.getPOInfo(ctx, MProduct.Table_ID, tx).getFieldLength("Description") == 0,
				"Amplíe la Descripción del producto a texto multilínea sin límite y actualice el diccionario antes de generar vehículos.");
		// An invoice already generated from this import is reused instead of creating another one.
		final int previous = DB.getSQLValueEx(tx, "SELECT C_Invoice_ID FROM adempiere.C_Invoice "
				+ "WHERE AD_Client_ID=? AND AJC_VendorInvoiceImport_ID=? ORDER BY C_Invoice_ID DESC", RAPTOR, importId);
		// Reuse path: the earlier invoice must not be "VO" or "RE", and the snapshot's
		// generatedInvoiceId, the import's C_Invoice_ID, partner and org must all agree with it.
		// Only then is it relinked and its id returned; the vehicles and complete arguments are
		// ignored on this path.
		if (previous > 0) {
			final MInvoice existing = new MInvoice(ctx, previous, tx);
			checkAccess(ctx, existing.getAD_Org_ID(), MInvoice.Table_ID, previous, false);
			require(!"VO".equals(existing.getDocStatus()) && !"RE".equals(existing.getDocStatus()),
					"La factura generada fue anulada o revertida. Revise sus documentos vinculados antes de regenerar.");
			final String savedData = source.get_ValueAsString("AJ_VehicleData");
			require(savedData != null && !savedData.trim().isEmpty()
					&& new JSONObject(savedData).optInt("generatedInvoiceId", 0) == previous
					&& source.getC_Invoice_ID() == previous
					&& existing.getC_BPartner_ID() == source.getC_BPartner_ID()
					&& existing.getAD_Org_ID() == source.getAD_Org_ID(),
					"La factura vinculada no corresponde a la generación de vehículos de esta importación.");
			linkGeneratedInvoice(source, existing);
			return previous;
		}
		// Blocks a second invoice with the same org, partner, target document type and DocumentNo
		// as the import's folio, whether or not it came from this code.
		require(DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.C_Invoice WHERE AD_Client_ID=? "
				+ "AND AD_Org_ID=? AND C_BPartner_ID=? AND C_DocTypeTarget_ID=? AND DocumentNo=?",
				RAPTOR, source.getAD_Org_ID(), source.getC_BPartner_ID(), source.getC_DocType_ID(),
				source.getAJ_DocNo()) == 0,
				"Ya existe una factura de este proveedor con el mismo tipo y folio.");

		// Configuration is resolved before any record is written, so a missing or inaccessible
		// default fails without side effects.
		final Config config = config(ctx, source.getAD_Org_ID(), source.getC_BPartner_ID(), tx);
		// Every vehicle of the import must have been reviewed.
		require(vehicles != null && vehicles.size() == ImportedVehicle.read(source).size(),
				"Debe revisar todos los vehículos de la importación.");
		// affected sums taxable vehicle nets and exempt sums exempt ones. Both are later compared
		// with the import's TotalLines and ExemptAmt, so each vehicle is checked for name,
		// description and amount first.
		BigDecimal affected = Env.ZERO, exempt = Env.ZERO;
		// A length of zero or less is treated as unlimited, and the per-vehicle description check
		// is skipped.
		final int descriptionLength = org.compiere.model.POInfo.getPOInfo(ctx, MInvoiceLine.Table_ID, tx)
				.getFieldLength("Description");
		for (final ImportedVehicle vehicle : vehicles) {
			require(!vehicle.brand.isEmpty() && !vehicle.model.isEmpty(),
					"Complete marca y modelo para cada vehículo.");
			require(vehicle.productName().length() <= 255,
					"La marca y modelo superan el largo permitido para el nombre del producto.");
			require(descriptionLength <= 0 || vehicle.invoiceDescription().length() <= descriptionLength,
					"La descripción del vehículo supera el largo permitido en la línea de factura ("
							+ descriptionLength + " caracteres). Amplíe ese campo para conservar el texto completo.");
			require(vehicle.netAmount != null && vehicle.netAmount.signum() > 0,
					"Ingrese un importe neto positivo para cada vehículo.");
			// A scale of zero or less after stripping trailing zeros means a whole number:
			// 1500000.00 passes, while 1500000.50 has scale 1 and is rejected.
			require(vehicle.netAmount.stripTrailingZeros().scale() <= 0,
					"Los importes netos en CLP deben expresarse sin decimales.");
			if (vehicle.exempt) {
				exempt = exempt.add(vehicle.netAmount);
			} else {
				affected = affected.add(vehicle.netAmount);
			}
		}
		// Vehicle sums may fall short of the imported amounts but never exceed them, so both later
		// remainders are zero or positive.
		require(affected.compareTo(source.getTotalLines()) <= 0
				&& exempt.compareTo(source.getExemptAmt()) <= 0,
				"Los importes por vehículo superan el monto afecto o exento del documento importado.");
		// For example, TotalLines 10,000,000 with taxable vehicles 6,000,000 and 3,500,000, and
		// ExemptAmt 0, leaves a remainder of 500,000, which requires a charge for the balance
		// line.
		final BigDecimal remainder = source.getTotalLines().subtract(affected)
				.add(source.getExemptAmt().subtract(exempt));
		require(remainder.signum() == 0 || chargeId > 0,
				"La factura contiene importes adicionales a los vehículos. Seleccione un cargo para ese saldo.");

		final MDocType type = new MDocType(ctx, source.getC_DocType_ID(), tx);
		// The document type must be this client's, have DocBaseType "API" and not be a sales type.
		require(type.getAD_Client_ID() == RAPTOR && "API".equals(type.getDocBaseType()) && !type.isSOTrx(),
				"El tipo de documento debe corresponder a una factura de compra de Northwind.");
		// Takes the lowest-id active default purchase list with net prices; it must be in CLP,
		// matching the whole-number rule applied to vehicle amounts.
		final MPriceList priceList = new Query(ctx, "M_PriceList",
				"AD_Client_ID=? AND IsActive='Y' AND IsSOPriceList='N' AND IsDefault='Y' AND IsTaxIncluded='N'", tx)
				.setParameters(RAPTOR).setOrderBy("M_PriceList_ID").first();
		require(priceList != null, "Configure una lista de precios de compra predeterminada con importes netos.");
		require("CLP".equals(priceList.getC_Currency().getISO_Code()),
				"La importación de vehículos requiere una lista de compra en CLP.");
		final MBPartner partner = new MBPartner(ctx, source.getC_BPartner_ID(), tx);
		require(partner.getAD_Client_ID() == RAPTOR, "El proveedor no pertenece a Northwind.");
		// Sorting IsBillTo descending puts bill-to addresses before others, then the lowest id
		// wins.
		final MBPartnerLocation location = new Query(ctx, "C_BPartner_Location",
				"AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y'", tx)
				.setParameters(RAPTOR, partner.get_ID()).setOrderBy("IsBillTo DESC,C_BPartner_Location_ID").first();
		require(location != null, "El proveedor no tiene una dirección activa.");

		// The header copies org, dates and folio from the import. DateAcct falls back to
		// DateInvoiced and PaymentRule falls back to "P". It is saved first because each
		// MInvoiceLine is built from the saved invoice.
		final MInvoice invoice = new MInvoice(ctx, 0, tx);
		invoice.setAD_Org_ID(source.getAD_Org_ID());
		invoice.setIsSOTrx(false);
		invoice.setC_BPartner_ID(partner.get_ID());
		invoice.setC_BPartner_Location_ID(location.get_ID());
		invoice.setC_DocTypeTarget_ID(type.get_ID());
		invoice.setC_DocType_ID(type.get_ID());
		invoice.setM_PriceList_ID(priceList.get_ID());
		invoice.setC_Currency_ID(priceList.getC_Currency_ID());
		invoice.setIsTaxIncluded(false);
		invoice.setDateInvoiced(source.getDateInvoiced());
		invoice.setDateAcct(source.getDateAcct() == null ? source.getDateInvoiced() : source.getDateAcct());
		invoice.setDocumentNo(source.getAJ_DocNo());
		invoice.setPaymentRule(partner.getPaymentRulePO() == null ? "P" : partner.getPaymentRulePO());
		// Uses the partner's purchase payment term when set, otherwise the default term.
		final MPaymentTerm term = partner.getPO_PaymentTerm_ID() > 0
				? new MPaymentTerm(ctx, partner.getPO_PaymentTerm_ID(), tx)
				: MPaymentTerm.getPaymentTermByDefault(ctx, tx);
		require(term != null, "Configure una condición de pago de compras.");
		invoice.setC_PaymentTerm_ID(term.get_ID());
		invoice.setSalesRep_ID(partner.getSalesRep_ID());
		invoice.setDescription(description);
		// The import id on the invoice is what onInvoiceEvent reads to find the source again.
		invoice.set_ValueOfColumn("AJC_VendorInvoiceImport_ID", importId);
		invoice.saveEx();

		// generated keeps product, line, net and tax ids per vehicle for later verification;
		// reviewed keeps the user-entered vehicle data.
		final JSONArray generated = new JSONArray();
		final JSONArray reviewed = new JSONArray();
		// Vehicle lines are numbered 10, 20, 30 and so on; balance lines follow after the last
		// vehicle.
		int lineNo = 10;
		for (int i = 0; i < vehicles.size(); i++) {
			final ImportedVehicle vehicle = vehicles.get(i);
			// The base code is the trimmed folio, plus "-n" when there are several vehicles. Folio
			// "4521" with 3 vehicles gives 4521-1, 4521-2 and 4521-3, and availableProductCode
			// moves past any code already taken.
			final String code = availableProductCode(ctx, code(source.getAJ_DocNo(), i, vehicles.size()), tx);
			// Exempt vehicles get the "EXT" tax and others the "IVA" tax. The product's tax
			// category is copied from that tax so the line's tax and the product agree.
			final MTax tax = tax(ctx, vehicle.exempt, tx);
			// A new stocked, purchased and sold product is created for each vehicle with no
			// attribute set, so each vehicle can later be received as a single unit.
			final MProduct product = new MProduct(ctx, 0, tx);
			product.setAD_Org_ID(source.getAD_Org_ID());
			product.setValue(code);
			product.setName(vehicle.productName());
			product.setDescription(vehicle.productDescription());
			product.setM_Product_Category_ID(config.category);
			product.setC_UOM_ID(config.uom);
			product.setC_TaxCategory_ID(tax.getC_TaxCategory_ID());
			product.setM_AttributeSet_ID(0);
			product.setIsStocked(true);
			product.setIsPurchased(true);
			product.setIsSold(true);
			product.saveEx();
			// Each vehicle becomes a one-unit line priced at its net amount.
			final MInvoiceLine line = line(invoice, lineNo, product.get_ID(), 0, vehicle.netAmount, tax.get_ID(),
					vehicle.invoiceDescription());
			generated.put(new JSONObject().put("productId", product.get_ID()).put("lineId", line.get_ID())
					.put("netAmount", vehicle.netAmount.toPlainString()).put("taxId", tax.get_ID()));
			// The vehicle data as reviewed by the user.
			reviewed.put(new JSONObject().put("brand", vehicle.brand).put("model", vehicle.model)
					.put("description", vehicle.description).put("netAmount", vehicle.netAmount.toPlainString())
					.put("quantity", "1").put("exempt", vehicle.exempt));
			lineNo += 10;
		}
		// Taxable shortfall becomes an IVA charge line at lineNo, and exempt shortfall an EXT
		// charge line at lineNo + 10, both on chargeId. With the 500,000 example above, only the
		// IVA line is created.
		if (source.getTotalLines().compareTo(affected) > 0) {
			line(invoice, lineNo, 0, chargeId, source.getTotalLines().subtract(affected),
					tax(ctx, false, tx).get_ID(), null);
		}
		if (source.getExemptAmt().compareTo(exempt) > 0) {
			line(invoice, lineNo + 10, 0, chargeId, source.getExemptAmt().subtract(exempt),
					tax(ctx, true, tx).get_ID(), null);
		}
		// Lines are reloaded so the tax total covers every saved line. The invoice is then saved
		// before validateTotals compares it with the import, which may shift one line's tax by a
		// single peso.
		invoice.getLines(true);
		require(invoice.calculateTaxTotal(), "No se pudieron calcular los impuestos de la factura de vehículos.");
		invoice.saveEx();
		validateTotals(invoice, source);

		// Existing AJ_VehicleData is extended in place, or a new object with version 1 is started.
		// onInvoiceEvent depends on the generatedInvoiceId, generatedVehicles and generatedConfig
		// keys written here.
		final String sourceJson = source.get_ValueAsString("AJ_VehicleData");
		final JSONObject snapshot = sourceJson == null || sourceJson.trim().isEmpty()
				? new JSONObject().put("version", 1) : new JSONObject(sourceJson);
		snapshot.put("generatedInvoiceId", invoice.get_ID()).put("generatedVehicles", generated)
				.put("reviewedVehicles", reviewed)
				.put("generatedConfig", new JSONObject().put("categoryId", config.category)
						.put("warehouseId", config.warehouse).put("locatorId", config.locator));
		// The snapshot and C_Invoice_ID are saved before processIt, so the import is already
		// linked when the invoice is completed.
		source.set_ValueOfColumn("AJ_VehicleData", snapshot.toString());
		source.setC_Invoice_ID(invoice.get_ID());
		source.saveEx();

		if (complete) {
			// After completion, exactly one receipt with status "CO" or "CL" must be tied to the
			// invoice; this method never creates a receipt itself, so it must come from processing
			// the invoice.
			require(invoice.processIt("CO"), "No se pudo completar la factura: " + invoice.getProcessMsg());
			invoice.saveEx();
			require(DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.M_InOut "
					+ "WHERE AD_Client_ID=? AND C_Invoice_ID=? AND DocStatus IN ('CO','CL')", RAPTOR,
					invoice.get_ID()) == 1,
					"La recepción no fue completada. Revise el procesamiento de la factura de vehículos.");
		}
		linkGeneratedInvoice(source, invoice);
		return invoice.get_ID();
	}

	/**
	 * The invoice is flagged AJ_IsMatched and given the import id and saved first; the import then
	 * gets the invoice, match flag, match type "EM" and reconciled flag. This runs on both the new
	 * and the reuse path.
	 */
	private static void linkGeneratedInvoice(final X_AJC_VendorInvoiceImport source, final MInvoice invoice) {
		invoice.set_ValueOfColumn("AJ_IsMatched", true);
		invoice.set_ValueOfColumn("AJC_VendorInvoiceImport_ID", source.get_ID());
		invoice.saveEx();
		source.setC_Invoice_ID(invoice.get_ID());
		source.setAJ_IsMatched(true);
		source.setAJ_MatchType("EM");
		source.setIsReconciled(true);
		source.saveEx();
	}

	/**
	 * Verifies the generated vehicle invoice and prepares, links or completes its purchase order
	 * and one-vehicle-per-line receipt. Before a reversal it requires the receipt to be reversed first.
	 */
	public static void onInvoiceEvent(final MInvoice invoice, final InvoiceEvent event) throws AdempiereUserError {
		// Sales invoices, other clients, reversal documents and invoices without the import column
		// return silently, so ordinary invoices pass through unaffected.
		if (invoice.isSOTrx() || invoice.getAD_Client_ID() != RAPTOR || invoice.isReversal()
				|| invoice.get_ColumnIndex("AJC_VendorInvoiceImport_ID") < 0) {
			return;
		}
		final int sourceId = invoice.get_ValueAsInt("AJC_VendorInvoiceImport_ID");
		if (sourceId <= 0) {
			return;
		}
		final X_AJC_VendorInvoiceImport source = new X_AJC_VendorInvoiceImport(invoice.getCtx(), sourceId,
				invoice.get_TrxName());
		// An import that no longer passes applies, or has no snapshot column or an empty snapshot,
		// is left alone.
		if (!applies(source) || source.get_ColumnIndex("AJ_VehicleData") < 0) {
			return;
		}
		final String raw = source.get_ValueAsString("AJ_VehicleData");
		if (raw == null || raw.trim().isEmpty()) { return; }
		final JSONObject data = new JSONObject(raw);
		// Only the invoice recorded as generatedInvoiceId is handled; any other invoice pointing
		// at the same import is ignored.
		if (data.optInt("generatedInvoiceId", 0) != invoice.get_ID()) {
			return;
		}
		final boolean repair = event == InvoiceEvent.REPAIR_ORDER;
		final boolean completion = event == InvoiceEvent.BEFORE_COMPLETE
				|| event == InvoiceEvent.AFTER_COMPLETE || repair;
		final boolean reversal = event == InvoiceEvent.BEFORE_REVERSAL;
		if (!completion && !reversal) {
			return;
		}
		// The row lock below needs the document's transaction.
		require(invoice.get_TrxName() != null,
				"Procese la factura de vehículos dentro de una transacción documental.");
		// The invoice header must still carry the import's org, partner, document type and folio;
		// an edited header stops every later step.
		require(source.getC_Invoice_ID() == invoice.get_ID()
				&& source.getAD_Org_ID() == invoice.getAD_Org_ID()
				&& source.getC_BPartner_ID() == invoice.getC_BPartner_ID()
				&& source.getC_DocType_ID() == invoice.getC_DocTypeTarget_ID()
				&& source.getAJ_DocNo().equals(invoice.getDocumentNo()),
				"La factura ya no corresponde al proveedor, folio u organización de la importación del vehículo.");
		final String tx = invoice.get_TrxName();
		// Locks the invoice row (waiting, not NOWAIT) so concurrent events on the same invoice run
		// one after another.
		DB.getSQLValueEx(tx, "SELECT C_Invoice_ID FROM adempiere.C_Invoice "
				+ "WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE", invoice.get_ID(), RAPTOR);
		// A reversal is only allowed once no "CO" or "CL" receipt remains for the invoice; nothing
		// else is done on this path.
		if (reversal) {
			require(DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.M_InOut "
					+ "WHERE AD_Client_ID=? AND C_Invoice_ID=? AND DocStatus IN ('CO','CL')",
					RAPTOR, invoice.get_ID()) == 0,
					"Primero revierta la recepción de los vehículos para compensar su stock antes de anular, "
							+ "revertir o reactivar la factura.");
			return;
		}

		// Prefers the category, warehouse and locator saved at generation, revalidated against
		// current records, so later edits to defaults do not move an already generated invoice;
		// config is only queried for snapshots lacking them.
		Config config;
		if (data.has("generatedConfig")) {
			final JSONObject saved = data.getJSONObject("generatedConfig");
			config = new Config();
			config.category = saved.getInt("categoryId");
			config.warehouse = saved.getInt("warehouseId");
			config.locator = saved.getInt("locatorId");
			config = validateConfig(invoice.getCtx(), invoice.getAD_Org_ID(), config, tx);
		} else {
			config = config(invoice.getCtx(), invoice.getAD_Org_ID(), invoice.getC_BPartner_ID(), tx);
		}
		checkAccess(invoice.getCtx(), invoice.getAD_Org_ID(), MInOut.Table_ID, 0, false);
		checkAccess(invoice.getCtx(), invoice.getAD_Org_ID(), MInOutLine.Table_ID, 0, false);
		// Only product lines are counted, so charge balance lines do not disturb the comparison
		// with the recorded vehicles.
		final org.json.JSONArray generated = data.getJSONArray("generatedVehicles");
		final MInvoiceLine[] lines = invoice.getLines(true);
		int productCount = 0;
		for (final MInvoiceLine line : lines) {
			if (line.getM_Product_ID() > 0) { productCount++; }
		}
		require(generated.length() > 0 && productCount == generated.length(),
				"La factura ya no contiene los mismos vehículos que la importación.");
		validateTotals(invoice, source);
		final java.util.List<MInvoiceLine> vehicleLines = new java.util.ArrayList<>();
		// Each recorded vehicle is found by lineId. Product, tax when recorded, quantity 1, no
		// charge, no attribute instance and net amount must be unchanged. For example, "4500000"
		// compares equal to 4500000.00, since compareTo ignores scale.
		for (int i = 0; i < generated.length(); i++) {
			final JSONObject expected = generated.getJSONObject(i);
			MInvoiceLine found = null;
			for (final MInvoiceLine line : lines) {
				if (line.get_ID() == expected.getInt("lineId")) { found = line; }
			}
			require(found != null
					&& found.getM_Product_ID() == expected.getInt("productId")
					&& found.getC_Charge_ID() == 0
					&& (!expected.has("taxId") || found.getC_Tax_ID() == expected.getInt("taxId"))
					&& found.getQtyInvoiced().compareTo(Env.ONE) == 0
					&& found.getQtyEntered().compareTo(Env.ONE) == 0
					&& found.getM_AttributeSetInstance_ID() == 0
					&& found.getLineNetAmt().compareTo(new BigDecimal(expected.getString("netAmount"))) == 0,
					"Se modificó el producto, cantidad o importe de un vehículo. Revise la factura antes de completar.");
			// The product must still be this client's, in org 0 or the invoice's org, active,
			// stocked, of type "I", in the configured category, with the line's UOM and no
			// attribute set.
			final MProduct product = new MProduct(invoice.getCtx(), found.getM_Product_ID(), tx);
			require(product.getAD_Client_ID() == RAPTOR
					&& (product.getAD_Org_ID() == 0 || product.getAD_Org_ID() == invoice.getAD_Org_ID())
					&& product.isActive() && product.isStocked() && "I".equals(product.getProductType())
					&& product.getM_Product_Category_ID() == config.category
					&& product.getC_UOM_ID() == found.getC_UOM_ID()
					&& product.getM_AttributeSet_ID() == 0,
					"La configuración del producto del vehículo cambió antes de recibirlo.");
			vehicleLines.add(found);
		}
		// Receipts with status "VO" or "RE" are ignored; more than one remaining receipt stops
		// processing.
		final java.util.List<MInOut> existing = new Query(invoice.getCtx(), MInOut.Table_Name,
				"AD_Client_ID=? AND C_Invoice_ID=? AND DocStatus NOT IN ('VO','RE')", tx)
				.setParameters(RAPTOR, invoice.get_ID()).setOrderBy("M_InOut_ID").list();
		require(existing.size() <= 1,
				"Hay más de una recepción activa vinculada a la factura. Revise los documentos.");
		// Repair needs a completed invoice and exactly one receipt. The receipt is locked NOWAIT
		// and reloaded, and the list entry is replaced, so every later check reads its current
		// state.
		if (repair) {
			require(existing.size() == 1 && invoice.isProcessed()
					&& ("CO".equals(invoice.getDocStatus()) || "CL".equals(invoice.getDocStatus())),
					"La regularización requiere una factura completada con una recepción existente.");
			MInOut target = existing.get(0);
			checkAccess(invoice.getCtx(), invoice.getAD_Org_ID(), MInOut.Table_ID, target.get_ID(), false);
			DB.getSQLValueEx(tx, "SELECT M_InOut_ID FROM adempiere.M_InOut "
					+ "WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
					target.get_ID(), RAPTOR);
			target = new MInOut(invoice.getCtx(), target.get_ID(), tx);
			existing.set(0, target);
			require(target.isProcessed() && !target.isProcessing()
					&& ("CO".equals(target.getDocStatus()) || "CL".equals(target.getDocStatus())),
					"La recepción debe estar completada y sin otro proceso en curso.");
			// When repair must create the order, the receipt may have no order, must not be
			// posted, must have no Fact_Acct rows, and its accounting date must be in an open
			// "MMR" period.
			if (invoice.getC_Order_ID() == 0) {
				require(target.getC_Order_ID() == 0 && !target.isPosted()
						&& DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.Fact_Acct "
						+ "WHERE AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=?",
						RAPTOR, MInOut.Table_ID, target.get_ID()) == 0,
						"La recepción ya tiene una orden o contabilidad; no corresponde crear otra orden.");
				require(org.compiere.model.MPeriod.isOpen(invoice.getCtx(), target.getDateAcct(),
						"MMR", target.getAD_Org_ID(), tx),
						"El período de la recepción está cerrado.");
			}
		}
		// Outside repair, a receipt that already exists is only accepted when the invoice already
		// has its order.
		require(existing.isEmpty() || invoice.getC_Order_ID() > 0 || repair,
				"La recepción existente no tiene orden de compra. Revise su regularización antes de procesar la factura.");
		// Repair is passed in as BEFORE_COMPLETE so purchaseOrder is allowed to create the order.
		final MOrder order = purchaseOrder(invoice, vehicleLines, config, data,
				repair ? InvoiceEvent.BEFORE_COMPLETE : event);
		// purchaseOrder may add generatedOrderId to data; comparing with the raw text writes the
		// import only when that changed.
		if (!raw.equals(data.toString())) {
			source.set_ValueOfColumn("AJ_VehicleData", data.toString());
			source.saveEx();
		}
		final MInOut receipt;
		// A receipt is only created before completion. It is built from the order with the
		// configured receipt type and invoice dates, then gets one-unit lines at the configured
		// locator, and each invoice line stores its receipt line id.
		if (existing.isEmpty()) {
			require(event == InvoiceEvent.BEFORE_COMPLETE,
					"No se preparó la recepción de los vehículos.");
			receipt = new MInOut(order, config.receiptType, invoice.getDateInvoiced());
			receipt.setDateAcct(invoice.getDateAcct());
			receipt.setC_Invoice_ID(invoice.get_ID());
			receipt.saveEx();
			for (final MInvoiceLine line : vehicleLines) {
				final MInOutLine received = new MInOutLine(receipt);
				received.setC_OrderLine_ID(line.getC_OrderLine_ID());
				received.setLine(line.getLine());
				received.setM_Product_ID(line.getM_Product_ID());
				received.setC_UOM_ID(line.getC_UOM_ID());
				received.setM_AttributeSetInstance_ID(0);
				received.setM_Locator_ID(config.locator);
				received.setQty(Env.ONE);
				received.saveEx();
				line.setM_InOutLine_ID(received.get_ID());
				line.saveEx();
			}
		} else {
			receipt = existing.get(0);
		}
		// Repair attaches the receipt and its lines to the order before the shared checks below,
		// which require receipt.getC_Order_ID() to equal the order.
		if (repair) {
			linkExistingReceiptOrder(invoice, receipt, order, vehicleLines);
		}
		checkAccess(invoice.getCtx(), invoice.getAD_Org_ID(), MInOut.Table_ID, receipt.get_ID(), false);
		// Warehouse, org, order, partner and purchase direction must match, and the receipt must
		// have exactly one line per vehicle line.
		require(receipt.getM_Warehouse_ID() == config.warehouse
				&& receipt.getAD_Org_ID() == invoice.getAD_Org_ID()
				&& receipt.getC_Order_ID() == order.get_ID() && receipt.getC_BPartner_ID() == invoice.getC_BPartner_ID()
				&& !receipt.isSOTrx() && receipt.getLines().length == vehicleLines.size(),
				"La recepción vinculada no corresponde a los vehículos de esta factura.");
		// Each receipt line is reloaded through the invoice line's link and must hold one unit of
		// the same product, order line and locator.
		for (final MInvoiceLine line : vehicleLines) {
			final MInOutLine received = new MInOutLine(invoice.getCtx(), line.getM_InOutLine_ID(), tx);
			require(received.getM_InOut_ID() == receipt.get_ID()
					&& received.getM_Product_ID() == line.getM_Product_ID()
					&& received.getC_OrderLine_ID() == line.getC_OrderLine_ID()
					&& received.getMovementQty().compareTo(Env.ONE) == 0
					&& received.getM_Locator_ID() == config.locator,
					"La línea de recepción no coincide con el vehículo facturado.");
		}
		// Before completion the receipt stays unprocessed; only AFTER_COMPLETE completes it, and
		// an already processed receipt is left as it is.
		if (event == InvoiceEvent.AFTER_COMPLETE && !receipt.isProcessed()) {
			require(receipt.processIt("CO"), "No se pudo completar la recepción de vehículos: "
					+ receipt.getProcessMsg());
			receipt.saveEx();
		}
		if (event == InvoiceEvent.AFTER_COMPLETE) {
			require("CO".equals(receipt.getDocStatus()) || "CL".equals(receipt.getDocStatus()),
					"La recepción de vehículos no quedó completada.");
		}
	}

	private static void linkExistingReceiptOrder(final MInvoice invoice, final MInOut receipt,
			final MOrder order, final java.util.List<MInvoiceLine> lines) throws AdempiereUserError {
		// Links an existing receipt and its lines to the purchase order of the invoice's vehicle lines.
		final String tx = invoice.get_TrxName();
		// The receipt must belong to this invoice, partner and org, with either no order or this
		// order; a missing order is then filled in.
		require(receipt.getAD_Client_ID() == RAPTOR
				&& receipt.getAD_Org_ID() == invoice.getAD_Org_ID()
				&& receipt.getC_BPartner_ID() == invoice.getC_BPartner_ID()
				&& receipt.getC_Invoice_ID() == invoice.get_ID()
				&& (receipt.getC_Order_ID() == 0 || receipt.getC_Order_ID() == order.get_ID()),
				"La recepción no corresponde a la factura y orden que se regularizan.");
		if (receipt.getC_Order_ID() == 0) {
			receipt.setC_Order_ID(order.get_ID());
			receipt.saveEx();
		}
		// Each receipt line must quantity-match its invoice line, with no attribute instance, and
		// either no order line or the same one; an empty order line is filled in.
		for (final MInvoiceLine line : lines) {
			final MInOutLine received = new MInOutLine(invoice.getCtx(), line.getM_InOutLine_ID(), tx);
			checkAccess(invoice.getCtx(), invoice.getAD_Org_ID(), MInOutLine.Table_ID, received.get_ID(), false);
			require(received.get_ID() > 0 && received.getM_InOut_ID() == receipt.get_ID()
					&& received.getM_Product_ID() == line.getM_Product_ID()
					&& received.getC_UOM_ID() == line.getC_UOM_ID()
					&& received.getM_AttributeSetInstance_ID() == 0
					&& received.getMovementQty().compareTo(line.getQtyInvoiced()) == 0
					&& (received.getC_OrderLine_ID() == 0 || received.getC_OrderLine_ID() == line.getC_OrderLine_ID()),
					"La línea recibida no coincide con el vehículo facturado.");
			if (received.getC_OrderLine_ID() == 0) {
				received.setC_OrderLine_ID(line.getC_OrderLine_ID());
				received.saveEx();
			}
			// Purchase matches are found by receipt line or invoice line. With none, one is
			// created from the invoice line for QtyInvoiced, dated with the receipt's DateAcct.
			// One existing match must agree exactly, and more than one is rejected.
			final java.util.List<MMatchPO> matches = new Query(invoice.getCtx(), MMatchPO.Table_Name,
					"AD_Client_ID=? AND (M_InOutLine_ID=? OR C_InvoiceLine_ID=?)", tx)
					.setParameters(RAPTOR, received.get_ID(), line.get_ID()).list();
			if (matches.isEmpty()) {
				final org.compiere.model.MMatchPO match = new org.compiere.model.MMatchPO(line,
						invoice.getDateInvoiced(), line.getQtyInvoiced());
				match.setM_InOutLine_ID(received.get_ID());
				match.setDateAcct(receipt.getDateAcct());
				match.saveEx();
			} else {
				require(matches.size() == 1 && matches.get(0).getC_OrderLine_ID() == line.getC_OrderLine_ID()
						&& matches.get(0).getM_InOutLine_ID() == received.get_ID()
						&& matches.get(0).getC_InvoiceLine_ID() == line.get_ID()
						&& matches.get(0).getQty().compareTo(line.getQtyInvoiced()) == 0,
						"Existen coincidencias de compra diferentes; revise la regularización.");
			}
			// The order line must show delivered and invoiced quantities equal to the invoiced
			// quantity before reserveStock is called and it is saved.
			final MOrderLine ordered = new MOrderLine(invoice.getCtx(), line.getC_OrderLine_ID(), tx);
			require(ordered.getQtyDelivered().compareTo(line.getQtyInvoiced()) == 0
					&& ordered.getQtyInvoiced().compareTo(line.getQtyInvoiced()) == 0,
					"La orden no refleja exactamente el vehículo recibido y facturado.");
			ordered.reserveStock();
			ordered.saveEx();
		}
		// updateIsDelivered declares SQLException, which is wrapped so callers only see unchecked
		// errors.
		try { order.updateIsDelivered(); order.saveEx();
		} catch (final java.sql.SQLException failure) {
			throw new org.adempiere.exceptions.AdempiereException(
					"No se pudo actualizar la recepción de la orden de compra.", failure); }
	}

	/**
	 * Creates and completes a purchase order only when the invoice has none, the event is
	 * BEFORE_COMPLETE and the snapshot has no generatedOrderId. Otherwise it loads the invoice's
	 * order; either way the same checks follow.
	 */
	private static MOrder purchaseOrder(final MInvoice invoice, final java.util.List<MInvoiceLine> lines,
			final Config config, final JSONObject data, final InvoiceEvent event) throws AdempiereUserError {
		final Properties ctx = invoice.getCtx();
		final String tx = invoice.get_TrxName();
		// With no order yet, getC_Order_ID() is zero and only table-level access is checked.
		checkAccess(ctx, invoice.getAD_Org_ID(), MOrder.Table_ID, invoice.getC_Order_ID(), false);
		checkAccess(ctx, invoice.getAD_Org_ID(), MOrderLine.Table_ID, 0, false);
		final MOrder order;
		if (invoice.getC_Order_ID() == 0) {
			require(event == InvoiceEvent.BEFORE_COMPLETE && data.optInt("generatedOrderId", 0) == 0,
					"Falta la orden de compra generada para esta factura de vehículos.");
			for (final MInvoiceLine line : lines) {
				// No vehicle line may already point to an order line, so a new order cannot take
				// over lines of another one.
				require(line.getC_OrderLine_ID() == 0,
						"Un vehículo ya está vinculado a otra orden de compra.");
			}
			// Picks a "POO" purchase type with automatic numbering, preferring the invoice org
			// over org 0, then the default, then the lowest id; COALESCE lets a null subtype count
			// as "SO".
			final int typeId = DB.getSQLValueEx(tx, "SELECT C_DocType_ID FROM adempiere.C_DocType "
					+ "WHERE AD_Client_ID=? AND AD_Org_ID IN (0,?) AND DocBaseType='POO' AND IsSOTrx='N' "
					+ "AND COALESCE(DocSubTypeSO,'SO')='SO' AND IsActive='Y' AND COALESCE(IsDocNoControlled,'N')='Y' "
					+ "AND DocNoSequence_ID IS NOT NULL ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID",
					RAPTOR, invoice.getAD_Org_ID());
			require(typeId > 0,
					"Configure un tipo de orden de compra estándar con secuencia automática para la organización.");
			// The header copies partner, location, prices, currency, dates, payment and dimensions
			// from the invoice, uses the configured warehouse, and carries the folio as
			// POReference.
			order = new MOrder(ctx, 0, tx);
			order.setAD_Org_ID(invoice.getAD_Org_ID());
			order.setIsSOTrx(false);
			order.setC_DocTypeTarget_ID(typeId);
			order.setC_BPartner_ID(invoice.getC_BPartner_ID());
			order.setC_BPartner_Location_ID(invoice.getC_BPartner_Location_ID());
			order.setBill_BPartner_ID(invoice.getC_BPartner_ID());
			order.setBill_Location_ID(invoice.getC_BPartner_Location_ID());
			order.setM_Warehouse_ID(config.warehouse);
			order.setM_PriceList_ID(invoice.getM_PriceList_ID());
			order.setC_Currency_ID(invoice.getC_Currency_ID());
			order.setC_ConversionType_ID(invoice.getC_ConversionType_ID());
			order.setIsTaxIncluded(invoice.isTaxIncluded());
			order.setDateOrdered(invoice.getDateInvoiced());
			order.setDatePromised(invoice.getDateInvoiced());
			order.setDateAcct(invoice.getDateAcct());
			order.setPaymentRule(invoice.getPaymentRule());
			order.setC_PaymentTerm_ID(invoice.getC_PaymentTerm_ID());
			if (invoice.getSalesRep_ID() > 0) { order.setSalesRep_ID(invoice.getSalesRep_ID()); }
			order.setC_Project_ID(invoice.getC_Project_ID());
			order.setC_Activity_ID(invoice.getC_Activity_ID());
			order.setC_Campaign_ID(invoice.getC_Campaign_ID());
			order.setAD_OrgTrx_ID(invoice.getAD_OrgTrx_ID());
			order.setUser1_ID(invoice.getUser1_ID()); order.setUser2_ID(invoice.getUser2_ID());
			order.setPOReference(invoice.getDocumentNo()); order.setDescription("Generada desde factura de vehículos "
					+ invoice.getDocumentNo());
			order.saveEx();
			// The price list version valid at the invoice date must exist. Products without a
			// price in it get one, with list and standard price equal to the line's PriceActual,
			// limit 0, in the version's org.
			final MPriceListVersion version = new MPriceList(ctx, invoice.getM_PriceList_ID(), tx)
					.getPriceListVersion(invoice.getDateInvoiced());
			require(version != null && version.getAD_Client_ID() == RAPTOR,
					"Configure una versión de la lista de compra vigente a la fecha de la factura.");
			for (final MInvoiceLine line : lines) {
				MProductPrice price = new Query(ctx, "M_ProductPrice",
						"M_PriceList_Version_ID=? AND M_Product_ID=?", tx)
						.setParameters(version.get_ID(), line.getM_Product_ID()).first();
				if (price == null) {
					checkAccess(ctx, version.getAD_Org_ID(), MProductPrice.Table_ID, 0, false);
					price = new MProductPrice(ctx, version.get_ID(), line.getM_Product_ID(), tx);
					price.setAD_Org_ID(version.getAD_Org_ID()); price.setPriceList(line.getPriceActual());
					price.setPriceStd(line.getPriceActual()); price.setPriceLimit(Env.ZERO); price.saveEx();
				}
				// Each order line mirrors its invoice line at quantity 1, and the invoice line
				// keeps the new C_OrderLine_ID.
				final MOrderLine ordered = new MOrderLine(order);
				ordered.setLine(line.getLine()); ordered.setM_Product_ID(line.getM_Product_ID());
				ordered.setC_UOM_ID(line.getC_UOM_ID()); ordered.setM_AttributeSetInstance_ID(0);
				ordered.setQty(Env.ONE); ordered.setPriceEntered(line.getPriceEntered());
				ordered.setPriceActual(line.getPriceActual()); ordered.setPriceList(line.getPriceList());
				ordered.setC_Tax_ID(line.getC_Tax_ID()); ordered.setDescription(line.getDescription());
				ordered.saveEx(); line.setC_OrderLine_ID(ordered.get_ID()); line.saveEx();
			}
			// The order is completed at once and set on the invoice. generatedOrderId is only put
			// into data here; the caller saves it to the import.
			order.setDocAction("CO");
			require(order.processIt("CO"), "No se pudo completar la orden de compra de vehículos: "
					+ order.getProcessMsg());
			order.saveEx();
			invoice.setC_Order_ID(order.get_ID()); invoice.saveEx();
			data.put("generatedOrderId", order.get_ID());
		} else {
			order = new MOrder(ctx, invoice.getC_Order_ID(), tx);
		}
		// Requiring generatedOrderId to equal the order rejects an order set on the invoice by any
		// other means; the order must also be completed and match partner, warehouse, currency,
		// tax mode and line count.
		require(data.optInt("generatedOrderId", 0) == order.get_ID()
				&& order.getAD_Client_ID() == RAPTOR && order.getAD_Org_ID() == invoice.getAD_Org_ID()
				&& !order.isSOTrx() && order.isProcessed() && !order.isReturnOrder()
				&& "POO".equals(order.getC_DocType().getDocBaseType())
				&& order.getC_BPartner_ID() == invoice.getC_BPartner_ID()
				&& order.getM_Warehouse_ID() == config.warehouse
				&& order.getC_Currency_ID() == invoice.getC_Currency_ID()
				&& order.isTaxIncluded() == invoice.isTaxIncluded()
				&& ("CO".equals(order.getDocStatus()) || "CL".equals(order.getDocStatus()))
				&& order.getLines(true, null).length == lines.size(),
				"La orden de compra vinculada no corresponde a la factura de vehículos o no está completada.");
		// Every order line must carry the invoice line's product, UOM, tax, price and net amount
		// at quantity 1 in the configured warehouse.
		for (final MInvoiceLine line : lines) {
			checkAccess(ctx, invoice.getAD_Org_ID(), MOrderLine.Table_ID, line.getC_OrderLine_ID(), false);
			final MOrderLine ordered = new MOrderLine(ctx, line.getC_OrderLine_ID(), tx);
			require(ordered.getC_Order_ID() == order.get_ID()
					&& ordered.getM_Product_ID() == line.getM_Product_ID()
					&& ordered.getC_UOM_ID() == line.getC_UOM_ID() && ordered.getM_AttributeSetInstance_ID() == 0
					&& ordered.getM_Warehouse_ID() == config.warehouse
					&& ordered.getQtyOrdered().compareTo(Env.ONE) == 0
					&& ordered.getQtyEntered().compareTo(Env.ONE) == 0
					&& ordered.getC_Tax_ID() == line.getC_Tax_ID()
					&& ordered.getPriceActual().compareTo(line.getPriceActual()) == 0
					&& ordered.getLineNetAmt().compareTo(line.getLineNetAmt()) == 0,
					"La línea de orden de compra no coincide con el vehículo facturado.");
		}
		return order;
	}

	/**
	 * Product lines take their setup from the product. Otherwise the charge must be active and in
	 * the invoice's client. Quantity is 1 and all prices and the net equal amount, so 500,000
	 * gives a net of 500,000 before tax.
	 */
	private static MInvoiceLine line(final MInvoice invoice, final int number, final int productId,
			final int chargeId, final BigDecimal amount, final int taxId, final String description)
			throws AdempiereUserError {
		final MInvoiceLine line = new MInvoiceLine(invoice);
		line.setLine(number);
		if (productId > 0) {
			line.setProduct(new MProduct(invoice.getCtx(), productId, invoice.get_TrxName()));
		} else {
			final MCharge charge = new MCharge(invoice.getCtx(), chargeId, invoice.get_TrxName());
			require(charge.getAD_Client_ID() == invoice.getAD_Client_ID() && charge.isActive(),
					"El cargo para el saldo no pertenece a la compañía o está inactivo.");
			line.setC_Charge_ID(chargeId);
		}
		line.setQty(Env.ONE);
		line.setPriceEntered(amount);
		line.setPriceActual(amount);
		line.setPriceList(amount);
		line.setC_Tax_ID(taxId);
		line.setLineNetAmt(amount);
		line.setDescription(description);
		line.saveEx();
		return line;
	}

	/**
	 * Takes the newest active tax (highest id) with indicator "EXT" or "IVA"; "EXT" must have a
	 * zero rate and "IVA" a positive one.
	 */
	private static MTax tax(final Properties ctx, final boolean exempt, final String tx)
			throws AdempiereUserError {
		final MTax tax = new Query(ctx, MTax.Table_Name,
				"AD_Client_ID=? AND TaxIndicator=? AND IsActive='Y'", tx)
				.setParameters(RAPTOR, exempt ? "EXT" : "IVA").setOrderBy("C_Tax_ID DESC").first();
		require(tax != null && (exempt ? tax.getRate().signum() == 0 : tax.getRate().signum() > 0),
				"No está configurado el impuesto " + (exempt ? "EXT" : "IVA") + ".");
		return tax;
	}

	/**
	 * A blank folio is rejected; with one vehicle the code is just the trimmed folio, with no
	 * suffix.
	 */
	private static String code(final String folio, final int index, final int count) throws AdempiereUserError {
		require(folio != null && !folio.trim().isEmpty(),
				"Falta el número de factura para codificar el producto.");
		return folio.trim() + (count > 1 ? "-" + (index + 1) : "");
	}

	private static String availableProductCode(final Properties ctx, final String base, final String tx)
			throws AdempiereUserError {
		// Serializes code selection within the transaction, then takes the base code
		// or the first free numeric suffix.
		DB.getSQLValueEx(tx, "SELECT 1 FROM pg_advisory_xact_lock(?,?)",
				RAPTOR, "RaptorVehicleProductCodes".hashCode());
		// "!" is the LIKE escape character, so "!", "%" and "_" in the folio match literally; base
		// "A_1" becomes pattern "A!_1-%".
		final String pattern = base.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "-%";
		// occupied holds the base and every base-suffix code. Candidates run from n = 0 (the bare
		// base) to n = count, which is one more than the number occupied, so a free code always
		// exists. With 4521 and 4521-1 taken, it returns 4521-2.
		final String selected = DB.getSQLValueStringEx(tx, "WITH occupied AS ("
				+ "SELECT Value FROM adempiere.M_Product WHERE AD_Client_ID=? "
				+ "AND (Value=? OR Value LIKE ? ESCAPE '!')), candidates AS ("
				+ "SELECT n,CASE WHEN n=0 THEN ? ELSE ? || '-' || n::text END AS code "
				+ "FROM generate_series(0,(SELECT COUNT(*)::integer FROM occupied)) s(n)) "
				+ "SELECT c.code FROM candidates c WHERE NOT EXISTS "
				+ "(SELECT 1 FROM occupied p WHERE p.Value=c.code) ORDER BY c.n LIMIT 1",
				RAPTOR, base, pattern, base, base);
		// A field length of zero or less counts as unlimited; otherwise the suffixed code must
		// still fit.
		final int length = org.compiere.model.POInfo.getPOInfo(ctx, MProduct.Table_ID, tx)
				.getFieldLength("Value");
		require(selected != null && (length <= 0 || selected.length() <= length),
				"El código del vehículo con su sufijo supera el largo permitido del producto.");
		return selected;
	}

	private static void validateTotals(final MInvoice invoice, final X_AJC_VendorInvoiceImport source)
			throws AdempiereUserError {
		final String mismatch = "Los importes e impuestos calculados no coinciden con el documento importado. "
				+ "Solo se admite una diferencia de redondeo de hasta $1 en el IVA, conservando el neto y total importados.";
		// The import must add up on its own (TotalLines + ExemptAmt + TaxAmt = GrandTotal), the
		// invoice's net total must equal taxable plus exempt, and prices must exclude tax.
		require(source.getTotalLines().add(source.getExemptAmt()).add(source.getTaxAmt())
				.compareTo(source.getGrandTotal()) == 0
				&& invoice.getTotalLines().compareTo(source.getTotalLines().add(source.getExemptAmt())) == 0
				&& !invoice.isTaxIncluded(), mismatch);
		BigDecimal nativeTax = Env.ZERO;
		BigDecimal affected = Env.ZERO;
		BigDecimal exempt = Env.ZERO;
		final java.util.Map<Integer, BigDecimal> documentBases = new java.util.HashMap<>();
		MInvoiceLine roundingLine = null;
		boolean lineLevel = true;
		// Zero-rate lines add to exempt. Other lines must be IVA at 19 and add to affected.
		// Line-level taxes are computed per line, while document-level ones are summed per tax and
		// computed once after the loop.
		for (final MInvoiceLine line : invoice.getLines(true)) {
			final MTax tax = new MTax(invoice.getCtx(), line.getC_Tax_ID(), invoice.get_TrxName());
			require(!tax.isSummary(), mismatch);
			if (tax.getRate().signum() == 0) {
				exempt = exempt.add(line.getLineNetAmt());
			} else {
				require("IVA".equals(tax.getTaxIndicator()) && tax.getRate().compareTo(new BigDecimal("19")) == 0,
						mismatch);
				affected = affected.add(line.getLineNetAmt());
				if (tax.isDocumentLevel()) {
					documentBases.merge(tax.get_ID(), line.getLineNetAmt(), BigDecimal::add);
				} else {
					nativeTax = nativeTax.add(tax.calculateTax(line.getLineNetAmt(), false,
							invoice.getPrecision()));
				}
				// lineLevel turns false if any taxable line uses a document-level tax.
				// roundingLine ends on the taxable line with the largest tax amount, and only that
				// line can take the peso adjustment.
				lineLevel &= !tax.isDocumentLevel();
				if (roundingLine == null || line.getTaxAmt().compareTo(roundingLine.getTaxAmt()) > 0) {
					roundingLine = line;
				}
			}
		}
		for (final java.util.Map.Entry<Integer, BigDecimal> entry : documentBases.entrySet()) {
			final MTax tax = new MTax(invoice.getCtx(), entry.getKey(), invoice.get_TrxName());
			nativeTax = nativeTax.add(tax.calculateTax(entry.getValue(), false, invoice.getPrecision()));
		}
		// Line amounts must match exactly: tax is the only allowed rounding residual.
		require(affected.compareTo(source.getTotalLines()) == 0
				&& exempt.compareTo(source.getExemptAmt()) == 0, mismatch);
		// The recomputed tax may differ from the imported TaxAmt by at most 1.
		require(source.getTaxAmt().subtract(nativeTax).abs().compareTo(Env.ONE) <= 0, mismatch);
		// A zero difference returns without touching the invoice; otherwise the adjustment is only
		// allowed for an unprocessed, unposted CLP invoice with precision 0, line-level taxes and
		// whole-peso tax.
		final BigDecimal difference = source.getGrandTotal().subtract(invoice.getGrandTotal());
		if (difference.signum() == 0) {
			return;
		}
		// Add the at-most one peso difference to the line with the largest tax,
		// then recalculate the invoice tax totals.
		require("CLP".equals(invoice.getC_Currency().getISO_Code()) && invoice.getPrecision() == 0
				&& lineLevel && roundingLine != null && !invoice.isProcessed() && !invoice.isPosted()
				&& source.getTaxAmt().stripTrailingZeros().scale() <= 0
				&& difference.abs().compareTo(Env.ONE) <= 0
				&& source.getTaxAmt().subtract(nativeTax).abs().compareTo(Env.ONE) <= 0, mismatch);
		// For example, if the imported grand total is one more than the invoice's, difference is
		// 1, and a largest line tax of 855,000 becomes 855,001. The line total is rebuilt, and the
		// invoice must then equal the import exactly.
		final BigDecimal adjusted = roundingLine.getTaxAmt().add(difference);
		require(adjusted.signum() > 0, mismatch);
		roundingLine.setTaxAmt(adjusted);
		roundingLine.setLineTotalAmt(roundingLine.getLineNetAmt().add(adjusted));
		roundingLine.saveEx();
		require(invoice.calculateTaxTotal(), "No se pudieron recalcular los impuestos de la factura de vehículos.");
		invoice.saveEx();
		require(invoice.getGrandTotal().compareTo(source.getGrandTotal()) == 0, mismatch);
	}

	private static void checkAccess(final Properties ctx, final int orgId, final int tableId,
			final int recordId, final boolean readOnly) throws AdempiereUserError {
		// The session and the default role must both be this client's. Org access is required with
		// write unless readOnly, plus table access, and record access only when recordId is
		// non-zero.
		final MRole role = MRole.getDefault(ctx, false);
		require(role != null && Env.getAD_Client_ID(ctx) == RAPTOR && role.getAD_Client_ID() == RAPTOR
				&& role.isOrgAccess(orgId, !readOnly)
				&& role.isTableAccess(tableId, readOnly)
				&& (recordId == 0 || role.isRecordAccess(tableId, recordId, readOnly)),
				"El rol actual no permite esta operación en la compañía, organización o documento seleccionado.");
	}

	/**
	 * category, warehouse and locator come from the defaults row or the snapshot; uom and
	 * receiptType are always looked up again by validateConfig.
	 */
	private static final class Config {
		int category;
		int warehouse;
		int locator;
		int uom;
		int receiptType;
	}

	private static Config config(final Properties ctx, final int orgId, final int partnerId, final String tx)
			throws AdempiereUserError {
		// The defaults table must be installed, and the role needs read access to it and to each
		// column the query uses before it runs.
		final String tableName = "AJ_VehConsumptionDefault";
		final int tableId = org.compiere.model.MTable.getTable_ID(tableName);
		require(tableId > 0, "Instale los predeterminados de compras de vehículos antes de generar la factura.");
		// Check read access to the table and each used column before querying it.
		final MRole configRole = MRole.getDefault(ctx, false);
		require(configRole != null && configRole.isTableAccess(tableId, true),
				"El rol no permite consultar los predeterminados de vehículos.");
		for (final String column : new String[] { "ViewKey", "C_BPartner_ID", "Category_ID",
				"M_Warehouse_ID", "AD_Org_ID" }) {
			final int columnId = org.compiere.model.MColumn.getColumn_ID(tableName, column);
			require(columnId > 0 && configRole.isColumnAccess(tableId, columnId, true),
					"Falta acceso o instalación de la configuración de compras de vehículos: " + column + ".");
		}
		// A partner-specific row beats a general one (partner 0), then an org-specific row beats
		// org 0, then the lowest id; the role's access filter is applied to the query.
		final PO row = new Query(ctx, tableName, "AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' "
				+ "AND ViewKey='purchase' AND COALESCE(C_BPartner_ID,0) IN (0,?)", tx)
				.setParameters(RAPTOR, orgId, partnerId).setApplyAccessFilter(true)
				.setOrderBy("COALESCE(C_BPartner_ID,0) DESC,AD_Org_ID DESC,AJ_VehConsumptionDefault_ID").first();
		require(row != null, "Configure el proveedor o el predeterminado general de Compra de vehículos "
				+ "en AJ_VehConsumptionDefault.");
		// Read access to the selected record itself.
		require(configRole.isRecordAccess(tableId, row.get_ID(), true),
				"El rol no permite leer la configuración de vehículos seleccionada.");
		final Config c = new Config();
		c.category = row.get_ValueAsInt("Category_ID");
		c.warehouse = row.get_ValueAsInt("M_Warehouse_ID");
		// The warehouse's default locator first, otherwise the newest active one.
		c.locator = DB.getSQLValueEx(tx, "SELECT M_Locator_ID FROM adempiere.M_Locator "
				+ "WHERE AD_Client_ID=? AND M_Warehouse_ID=? AND IsActive='Y' "
				+ "ORDER BY CASE WHEN IsDefault='Y' THEN 0 ELSE 1 END,M_Locator_ID DESC",
				RAPTOR, c.warehouse);
		return validateConfig(ctx, orgId, c, tx);
	}

	/**
	 * The ids must be positive. The category must be active in this client and org 0 or orgId, the
	 * warehouse must be in exactly orgId, and the locator must be active in that warehouse. The
	 * role needs read access to all three records.
	 */
	private static Config validateConfig(final Properties ctx, final int orgId, final Config c,
			final String tx) throws AdempiereUserError {
		require(c.category > 0 && c.warehouse > 0 && c.locator > 0,
				"La configuración seleccionada debe indicar categoría, bodega y al menos una ubicación activa en esa bodega.");
		final MProductCategory category = new MProductCategory(ctx, c.category, tx);
		final MWarehouse warehouse = new MWarehouse(ctx, c.warehouse, tx);
		final MLocator locator = new MLocator(ctx, c.locator, tx);
		require(c.category > 0 && category.getAD_Client_ID() == RAPTOR && category.isActive()
				&& (category.getAD_Org_ID() == 0 || category.getAD_Org_ID() == orgId),
				"La categoría configurada no corresponde a la compañía u organización.");
		require(c.warehouse > 0 && warehouse.getAD_Client_ID() == RAPTOR
				&& warehouse.getAD_Org_ID() == orgId && warehouse.isActive(),
				"La bodega de vehículos no corresponde a la organización de la factura.");
		require(c.locator > 0 && locator.getAD_Client_ID() == RAPTOR
				&& locator.getM_Warehouse_ID() == c.warehouse && locator.isActive(),
				"La ubicación de vehículos no pertenece a la bodega configurada.");
		final MRole role = MRole.getDefault(ctx, false);
		require(role.isRecordAccess(org.compiere.model.MProductCategory.Table_ID, c.category, true)
				&& role.isRecordAccess(org.compiere.model.MWarehouse.Table_ID, c.warehouse, true)
				&& role.isRecordAccess(org.compiere.model.MLocator.Table_ID, c.locator, true),
				"El rol no permite usar las referencias configuradas para el vehículo.");
		// Unit of measure looked up by its X12 code.
		c.uom = DB.getSQLValueEx(tx, "SELECT C_UOM_ID FROM adempiere.C_UOM "
				+ "WHERE AD_Client_ID IN (0,?) AND X12DE355='EA' AND IsActive='Y' ORDER BY AD_Client_ID DESC,C_UOM_ID", RAPTOR);
		// The ordering prefers the client's own "EA" unit over a system one.
		require(c.uom > 0, "No se encuentra la unidad de medida Unidad (EA).");
		// Receipt type "MMR" for purchases, preferring the org's own type, then the default, then
		// the lowest id.
		c.receiptType = DB.getSQLValueEx(tx, "SELECT C_DocType_ID FROM adempiere.C_DocType WHERE AD_Client_ID=? "
				+ "AND AD_Org_ID IN (0,?) AND DocBaseType='MMR' AND IsSOTrx='N' AND IsActive='Y' "
				+ "ORDER BY AD_Org_ID DESC,IsDefault DESC,C_DocType_ID", RAPTOR, orgId);
		require(c.receiptType > 0, "No hay un tipo de recepción de compras para la organización.");
		return c;
	}

	/**
	 * The single failure path of the class: each failed condition becomes an AdempiereUserError
	 * carrying the given message.
	 */
	private static void require(final boolean valid, final String message) throws AdempiereUserError {
		if (!valid) {
			throw new AdempiereUserError(message);
		}
	}
}
