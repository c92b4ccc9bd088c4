/*
 * Builds an A4 work-order PDF in memory from one order and returns its bytes. `create` first
 * gathers every value into a `Snapshot` inside `AssistantSecurity.readAuthorized`, with a row or
 * column check before each read. `render` then lays out the page from that snapshot alone, without
 * touching the database. Two layouts share the same helpers. A vehicle order gets a logo banner,
 * optional unpriced activities and a sketched inspection board. Any other order gets a company
 * header, priced activities with a labour total, and planned materials.
 */
package org.telnolia.workshop;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MClientInfo;
import org.compiere.model.MOrgInfo;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only utility; `create` is the only way in, and every other member is a private step of
 * snapshot-then-render.
 */
public final class WorkshopOrderPdf {

	/**
	 * Fixed palette shared by headers, table cells, stripes and borders, so every section draws
	 * from the same few colours.
	 */
	private static final BaseColor BLUE = new BaseColor(23, 79, 117);
	private static final BaseColor TEAL = new BaseColor(16, 143, 154);
	private static final BaseColor INK = new BaseColor(40, 65, 80);
	private static final BaseColor MUTED = new BaseColor(96, 116, 129);
	private static final BaseColor LINE = new BaseColor(220, 229, 235);
	private static final BaseColor PALE = new BaseColor(244, 248, 250);
	private static final BaseColor ACTIVITY_STRIPE = new BaseColor(219, 237, 245);

	/**
	 * Private so the class cannot be instantiated.
	 */
	private WorkshopOrderPdf() {
	}

	/**
	 * Mutable holder filled once by `snapshot` and then only read by `render`. Some fields are set
	 * on one branch only. The company, dates, organization address and organization contact are
	 * set only for non-vehicle orders. The VIN, year, colour, km and inspection JSON are set only
	 * for vehicle orders. `render` reads each group only on the matching `hasVehicle` branch.
	 */
	private static final class Snapshot {
		String organization;
		String company;
		String organizationAddress;
		String organizationContact;
		String documentNo;
		String date;
		String promised;
		String customer;
		String customerCode;
		String customerAddress;
		String customerContact;
		String subject;
		String vin;
		String year;
		String color;
		String km;
		String reason;
		/**
		 * Starts empty so the labour-total label drops its currency suffix when no permitted ISO
		 * code is found.
		 */
		String currency = "";
		boolean hasVehicle;
		boolean includeDetails;
		String inspectionJson;
		byte[] logo;
		byte[] secondLogo;
		/**
		 * Decimal places for prices and totals. It stays 2 unless a readable currency precision
		 * replaces it, clamped to 0–6.
		 */
		int precision = 2;
		/**
		 * Trimmed copies of the order rows. Vehicle rows carry a product name but no price, and
		 * commercial rows carry a price.
		 */
		final List<WorkshopService.Row> activities = new ArrayList<>();
		final List<WorkshopService.Row> materials = new ArrayList<>();
	}

	/**
	 * Short form that leaves vehicle activities out of the printout.
	 */
	public static byte[] create(final Properties ctx, final int orderId) {
		return create(ctx, orderId, false);
	}

	/**
	 * Rejects zero or negative IDs before any lookup.
	 */
	public static byte[] create(final Properties ctx, final int orderId, final boolean includeDetails) {
		if (orderId <= 0) {
			throw new IllegalArgumentException("Selecciona una orden de trabajo válida.");
		}
		// Every database and permission read runs inside the supplier. `render` afterwards works
		// only from the returned snapshot.
		final Snapshot data = AssistantSecurity.readAuthorized(ctx, () -> snapshot(ctx, orderId, includeDetails));
		return render(data);
	}

	private static byte[] render(final Snapshot data) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// 42 pt margins on three sides. The 48 pt bottom margin leaves room for the footer
			// text drawn at y = 25.
			final Document document = new Document(PageSize.A4, 42, 42, 42, 48);
			final PdfWriter writer = PdfWriter.getInstance(document, bytes);
			// Registered before `open()` so the first page also gets the footer.
			writer.setPageEvent(new Footer());
			document.addTitle("Orden de trabajo " + data.documentNo);
			document.addAuthor(data.organization);
			document.open();

			// Vehicle orders get the logo banner; all others get the company header, which needs
			// the organization fields filled only on that branch.
			if (data.hasVehicle) {
				vehicleHeader(document, data);
			}
			else {
				header(document, data);
			}
			// Blank paragraph whose leading gives an 8 pt gap under the header.
			document.add(space(8));

			final PdfPTable identity = table(new float[] { 1, 1 });
			final PdfPCell customer = box();
			customer.addElement(paragraph("CLIENTE", 9f, Font.BOLD, TEAL));
			customer.addElement(paragraph(data.customer, 12f, Font.BOLD, INK));
			customer.addElement(paragraph("RUT / código: " + display(data.customerCode), 9f, Font.NORMAL, MUTED));
			// The address and contact are never null, because their helpers return "" when nothing
			// is found or access is denied. Empty lines are simply skipped.
			if (!data.customerAddress.isEmpty()) {
				customer.addElement(paragraph(data.customerAddress, 9f, Font.NORMAL, INK));
			}
			if (!data.customerContact.isEmpty()) {
				customer.addElement(paragraph(data.customerContact, 9f, Font.NORMAL, MUTED));
			}
			identity.addCell(customer);

			final PdfPCell subject = box();
			// Non-vehicle orders take their subject text from the order's `VehicleSnapshot` column
			// rather than from a vehicle record.
			subject.addElement(paragraph(data.hasVehicle ? "VEHÍCULO" : "JOYA", 9f, Font.BOLD, TEAL));
			subject.addElement(paragraph(data.subject, 12f, Font.BOLD, INK));
			if (data.hasVehicle) {
				subject.addElement(paragraph("VIN / chasis: " + display(data.vin), 9f, Font.NORMAL, MUTED));
				subject.addElement(paragraph("Año: " + display(data.year) + "   Color: " + display(data.color), 9f, Font.NORMAL, INK));
				// `km` was already formatted with zero decimals in `snapshot`.
				subject.addElement(paragraph("Kilometraje: " + data.km, 9f, Font.NORMAL, INK));
			}
			identity.addCell(subject);
			document.add(identity);

			section(document, writer, "Motivo de ingreso");
			document.add(paragraph(display(data.reason), 10f, Font.NORMAL, INK));

			// Non-vehicle orders always print priced details. Vehicle orders print activities only
			// when `includeDetails` is set, the same condition under which `snapshot` filled the
			// list.
			if (!data.hasVehicle) {
				commercialDetails(document, writer, data);
			}
			else if (data.includeDetails) {
				vehicleActivities(document, writer, data.activities);
			}

			section(document, writer, "Autorización y recepción");
			document.add(paragraph("Los trabajos adicionales requieren autorización del cliente. El presupuesto puede variar si se autorizan trabajos o materiales adicionales.", 9f, Font.NORMAL, MUTED));
			// Single-column signature line at 48% width, pushed to the right and kept on one page.
			final PdfPTable signatures = table(new float[] { 1 });
			signatures.setWidthPercentage(48);
			signatures.setHorizontalAlignment(Element.ALIGN_RIGHT);
			signatures.setSpacingBefore(18f);
			signatures.setKeepTogether(true);
			signatures.addCell(signature("Recepción del taller"));
			document.add(signatures);
			document.add(paragraph("Orden de trabajo. No reemplaza la documentación tributaria.", 8f, Font.NORMAL, MUTED));
			// The inspection board follows the disclaimer and appears only for vehicle orders.
			if (data.hasVehicle) {
				inspection(document, writer, data.inspectionJson);
			}
			// The customer acceptance block is always the last element.
			customerAcceptance(document);
			document.close();
			return bytes.toByteArray();
		}
		catch (final Exception failure) {
			throw new IllegalStateException("No se pudo generar la impresión de la orden de trabajo.", failure);
		}
	}

	/**
	 * Unpriced four-column activity table. The header row repeats after page breaks.
	 * `setSplitLate(false)` lets a tall row split on the current page instead of first being
	 * pushed whole to the next page.
	 */
	private static void vehicleActivities(final Document document, final PdfWriter writer,
			final List<WorkshopService.Row> rows) throws Exception {
		section(document, writer, "Actividades y mano de obra");
		final PdfPTable activities = table(new float[] { 1.2f, 2.8f, 2.6f, 0.8f });
		for (final String heading : new String[] { "Área", "Actividad", "Producto", "Horas" }) {
			activities.addCell(headerCell(heading));
		}
		activities.setHeaderRows(1);
		activities.setSplitLate(false);
		int index = 0;
		for (final WorkshopService.Row row : rows) {
			// Post-increment makes the first row white and then alternates: index 0 white, 1
			// striped, 2 white.
			final BaseColor background = index++ % 2 == 0 ? BaseColor.WHITE : ACTIVITY_STRIPE;
			activities.addCell(cell(row.text("Area"), Element.ALIGN_LEFT, background));
			activities.addCell(cell(activityDescription(row), Element.ALIGN_LEFT, background));
			activities.addCell(cell(row.text("ProductName"), Element.ALIGN_LEFT, background));
			// Hours always show three decimals, so 1.5 prints as "1,500".
			activities.addCell(cell(number(row.number("StandardHours"), 3), Element.ALIGN_RIGHT, background));
		}
		// A single placeholder cell spanning all four columns keeps the table from being printed
		// with only its header.
		if (rows.isEmpty()) {
			final PdfPCell empty = cell("Sin actividades registradas.", Element.ALIGN_LEFT, ACTIVITY_STRIPE);
			empty.setColspan(4);
			activities.addCell(empty);
		}
		document.add(activities);
	}

	/**
	 * Puts the subactivity on a second line inside the same cell, e.g. "A" and "B" give "A\nB".
	 * This works because `clean` keeps newlines.
	 */
	private static String activityDescription(final WorkshopService.Row row) {
		final String subactivity = row.text("SubActivity");
		return row.text("Name") + (subactivity.isEmpty() ? "" : "\n" + subactivity);
	}

	/**
	 * Priced activity table, then a labour-only total, then an unpriced materials list.
	 */
	private static void commercialDetails(final Document document, final PdfWriter writer, final Snapshot data)
			throws Exception {
		section(document, writer, "Actividades y mano de obra");
		final PdfPTable activities = table(new float[] { 1.15f, 3.10f, 0.65f, 1.10f, 1.15f });
		for (final String heading : new String[] { "Área", "Actividad", "Horas", "Precio", "Subtotal" }) {
			activities.addCell(headerCell(heading));
		}
		activities.setHeaderRows(1);
		activities.setSplitLate(false);
		BigDecimal total = BigDecimal.ZERO;
		int index = 0;
		for (final WorkshopService.Row row : data.activities) {
			final BigDecimal hours = row.number("StandardHours");
			final BigDecimal rate = row.number("PriceActual");
			// Each subtotal is rounded half-up to the currency precision before it is added. The
			// total therefore equals the sum of the printed subtotals. For example, 2.5 h at
			// 10.005 gives 25.0125, which prints as 25.01 at precision 2.
			final BigDecimal subtotal = hours.multiply(rate).setScale(data.precision, RoundingMode.HALF_UP);
			total = total.add(subtotal);
			final BaseColor background = index++ % 2 == 0 ? BaseColor.WHITE : PALE;
			activities.addCell(cell(row.text("Area"), Element.ALIGN_LEFT, background));
			activities.addCell(cell(activityDescription(row), Element.ALIGN_LEFT, background));
			activities.addCell(cell(number(hours, 3), Element.ALIGN_RIGHT, background));
			activities.addCell(cell(number(rate, data.precision), Element.ALIGN_RIGHT, background));
			activities.addCell(cell(number(subtotal, data.precision), Element.ALIGN_RIGHT, background));
		}
		if (data.activities.isEmpty()) {
			final PdfPCell empty = cell("Sin actividades registradas.", Element.ALIGN_LEFT, PALE);
			empty.setColspan(5);
			activities.addCell(empty);
		}
		document.add(activities);

		// Two-column table whose left cell holds the label and whose right cell holds the amount,
		// aligned under the subtotal column.
		final PdfPTable totals = table(new float[] { 4, 1.2f });
		totals.setSpacingBefore(9f);
		// The cell is created with the plain 9 pt style and its phrase is then swapped for a bold
		// blue one. The currency suffix is the ISO code in parentheses when one was readable.
		final PdfPCell label = cell("Subtotal mano de obra" + (data.currency.isEmpty() ? "" : " (" + data.currency + ")"),
				Element.ALIGN_RIGHT, PALE);
		label.setPhrase(new Phrase("Subtotal mano de obra" + (data.currency.isEmpty() ? "" : " (" + data.currency + ")"),
				font(10f, Font.BOLD, BLUE)));
		totals.addCell(label);
		final PdfPCell amount = cell(number(total, data.precision), Element.ALIGN_RIGHT, PALE);
		amount.setPhrase(new Phrase(number(total, data.precision), font(12f, Font.BOLD, BLUE)));
		totals.addCell(amount);
		document.add(totals);

		// The materials section is omitted entirely when no materials exist. It lists only planned
		// quantities, never prices.
		if (!data.materials.isEmpty()) {
			section(document, writer, "Materiales registrados");
			final PdfPTable materials = table(new float[] { 4, 1 });
			materials.addCell(headerCell("Material"));
			materials.addCell(headerCell("Cantidad prevista"));
			materials.setHeaderRows(1);
			materials.setSplitLate(false);
			for (final WorkshopService.Row row : data.materials) {
				materials.addCell(cell(display(row.text("Description")), Element.ALIGN_LEFT, BaseColor.WHITE));
				// Quantities use up to six decimals with no forced zeros, unlike the fixed-decimal
				// `number`.
				materials.addCell(cell(quantity(row.number("QtyPlanned")), Element.ALIGN_RIGHT, BaseColor.WHITE));
			}
			document.add(materials);
			document.add(paragraph("Valoración de materiales pendiente. El subtotal anterior incluye únicamente la mano de obra registrada.", 9f, Font.NORMAL, MUTED));
		}
	}

	/**
	 * Reads the order, then checks record access on its partner and organization and column access
	 * on the names before reading them. None of these checks is caught here, so a refusal aborts
	 * `create`. The rest of the data is read through tolerant helpers that yield "" or null on
	 * denial.
	 */
	private static Snapshot snapshot(final Properties ctx, final int orderId, final boolean includeDetails) {
		final WorkshopService service = new WorkshopService();
		final WorkshopService.Row order = service.order(ctx, orderId);
		final PO partner = WorkshopService.po(ctx, "C_BPartner", order.id("C_BPartner_ID"), null);
		WorkshopPolicy.record(ctx, partner, false);
		WorkshopPolicy.columns(ctx, "C_BPartner", false, "Name", "Value");
		final PO organization = WorkshopService.po(ctx, "AD_Org", order.id("AD_Org_ID"), null);
		WorkshopPolicy.record(ctx, organization, false);
		WorkshopPolicy.columns(ctx, "AD_Org", false, "Name");
		final Snapshot result = new Snapshot();
		result.organization = clean(organization.get_Value("Name"));
		result.customer = clean(partner.get_Value("Name"));
		result.customerCode = clean(partner.get_Value("Value"));
		result.documentNo = order.text("DocumentNo");
		result.reason = order.text("Description");
		// A positive vehicle ID selects the vehicle layout for everything that follows.
		final int vehicleId = order.id("AJ_WorkshopVehicle_ID");
		result.hasVehicle = vehicleId > 0;
		result.includeDetails = includeDetails;
		if (result.hasVehicle) {
			final WorkshopService.Row car = service.vehicle(ctx, vehicleId);
			// Composed as plate-or-code, a middle dot, then brand and model, e.g. "V · B M".
			result.subject = car.text("Value") + " · " + car.text("Brand") + " " + car.text("Model");
			result.vin = car.text("VIN");
			result.year = car.text("ModelYear");
			result.color = car.text("Color");
			// Zero decimals with half-up rounding and dot grouping, so 123456.7 becomes "123.457".
			result.km = number(order.number("KmReading"), 0);
			// Kept as raw JSON text and parsed only when the inspection board is drawn.
			result.inspectionJson = service.vehicleInspection(ctx, orderId);
		}
		else {
			result.subject = order.text("VehicleSnapshot");
		}
		// Tries the partner's own phone and e-mail first, and falls back to its first active
		// contact user with either value.
		result.customerAddress = partnerAddress(ctx, partner.get_ID());
		result.customerContact = join(value(ctx, partner, "Phone"), value(ctx, partner, "EMail"));
		if (result.customerContact.isEmpty()) {
			result.customerContact = partnerContact(ctx, partner.get_ID());
		}
		if (result.hasVehicle) {
			vehicleLogos(ctx, organization, result);
		}
		else {
			// The client name is shown only if its record and `Name` column are readable;
			// otherwise it is "", which the header then skips.
			result.company = value(ctx, optional(ctx, "AD_Client", Env.getAD_Client_ID(ctx)), "Name");
			// `date` yields "" for anything that is not a `Date`, so a missing promised date
			// simply drops the delivery line.
			result.date = date(order.get("datedoc"));
			result.promised = date(order.get("datepromised"));
			final PO info = optional(ctx, "AD_OrgInfo", organization.get_ID());
			result.organizationAddress = address(ctx, id(ctx, info, "C_Location_ID"));
			result.organizationContact = join(value(ctx, info, "Phone"), value(ctx, info, "EMail"));
			// Non-vehicle orders use only the organization-info and client-info logos, never the
			// brand lookup.
			result.logo = legacyLogo(ctx, info);
		}
		// Reads details under the same conditions `render` uses to print them.
		if (!result.hasVehicle) {
			readCommercialDetails(ctx, service, order, result);
		}
		else if (result.includeDetails) {
			readVehicleActivities(ctx, service, orderId, result.activities);
		}
		return result;
	}

	/**
	 * Collects the distinct product IDs in first-seen order, looks up their names in one batch,
	 * then builds rows holding only the fields the vehicle table prints. A task without a product,
	 * or whose name is not returned, gets an empty product name.
	 */
	private static void readVehicleActivities(final Properties ctx, final WorkshopService service, final int orderId,
			final List<WorkshopService.Row> activities) {
		final List<WorkshopService.Row> tasks = printableActivities(ctx, service, orderId);
		final Set<Integer> productIds = new LinkedHashSet<>();
		for (final WorkshopService.Row task : tasks) {
			final int productId = task.id("M_Product_ID");
			if (productId > 0) {
				productIds.add(productId);
			}
		}
		final Map<Integer, String> products = service.productNames(ctx, productIds);
		for (final WorkshopService.Row task : tasks) {
			final WorkshopService.Row activity = new WorkshopService.Row();
			activity.put("name", task.text("Name"));
			activity.put("subactivity", task.text("SubActivity"));
			activity.put("area", task.text("Area"));
			activity.put("standardhours", task.number("StandardHours"));
			activity.put("productname", products.getOrDefault(task.id("M_Product_ID"), ""));
			activities.add(activity);
		}
	}

	/**
	 * Caps the order at 500 activities. A larger order throws and stops the whole printout, rather
	 * than being truncated.
	 */
	private static List<WorkshopService.Row> printableActivities(final Properties ctx, final WorkshopService service,
			final int orderId) {
		final List<WorkshopService.Row> activities = service.activities(ctx, orderId);
		if (activities.size() > 500) {
			throw new IllegalArgumentException("La impresión admite hasta 500 actividades por orden.");
		}
		return activities;
	}

	/**
	 * Resolves the currency through the price list, then copies activities and materials into
	 * trimmed rows. A denied or missing price list or currency leaves the currency "" and the
	 * precision at its default of 2.
	 */
	private static void readCommercialDetails(final Properties ctx, final WorkshopService service,
			final WorkshopService.Row order, final Snapshot result) {
		final int orderId = order.id("AJ_WorkshopOrder_ID");
		final PO prices = optional(ctx, "M_PriceList", order.id("M_PriceList_ID"));
		final PO currency = reference(ctx, "C_Currency", id(ctx, prices, "C_Currency_ID"));
		result.currency = value(ctx, currency, "ISO_Code");
		if (currency != null && permitted(ctx, currency, "StdPrecision")) {
			// Clamped to 0–6, so a stored 8 prints six decimals and a negative value prints none.
			result.precision = Math.max(0, Math.min(6, currency.get_ValueAsInt("StdPrecision")));
		}
		final List<WorkshopService.Row> tasks = printableActivities(ctx, service, orderId);
		for (final WorkshopService.Row task : tasks) {
			final WorkshopService.Row safe = new WorkshopService.Row();
			// Copies only the five printed fields and drops everything else from the service row.
			for (final String field : new String[] { "Name", "SubActivity", "Area", "StandardHours", "PriceActual" }) {
				safe.put(field.toLowerCase(), task.get(field.toLowerCase()));
			}
			result.activities.add(safe);
		}
		final List<WorkshopService.Row> materials = service.orderMaterials(ctx, orderId);
		// Caps materials at 2,000 and throws beyond that, like the activity cap.
		if (materials.size() > 2000) {
			throw new IllegalArgumentException("La impresión admite hasta 2.000 materiales por orden.");
		}
		for (final WorkshopService.Row material : materials) {
			final WorkshopService.Row safe = new WorkshopService.Row();
			safe.put("description", material.text("Description"));
			safe.put("qtyplanned", material.number("QtyPlanned"));
			result.materials.add(safe);
		}
	}

	/**
	 * Finds the active organizations of the current client whose lowercased name matches one of
	 * two fixed names, in `AD_Org_ID` order. Organizations the role cannot reach, or whose record
	 * check throws `SecurityException`, are skipped. The first name fills `logo` and the second
	 * fills `secondLogo`. If neither is obtained, the order's own organization logo is used, then
	 * the legacy chain.
	 */
	private static void vehicleLogos(final Properties ctx, final PO organization, final Snapshot result) {
		final List<PO> brands = new Query(ctx, "AD_Org", "lower(Name) IN (?,?)", null)
				.setParameters(new Object[] { "raptor", "blindatek" }).setClient_ID().setOnlyActiveRecords(true)
				.setOrderBy("AD_Org_ID").list();
		final MRole role = WorkshopPolicy.require(ctx, false);
		for (final PO brand : brands) {
			if (!role.isOrgAccess(brand.get_ID(), false)) {
				continue;
			}
			try {
				WorkshopPolicy.record(ctx, brand, false);
			}
			catch (final SecurityException denied) {
				continue;
			}
			// The null checks mean the first matching organization wins when names repeat. The
			// `else` means one record never fills both slots. The case-insensitive compare matches
			// the query's `lower(Name)`.
			if (result.logo == null && "Raptor".equalsIgnoreCase(brand.get_ValueAsString("Name"))) {
				result.logo = imageBytes(ctx, id(ctx, brand, "Logo_ID"));
			}
			else if (result.secondLogo == null && "Blindatek".equalsIgnoreCase(brand.get_ValueAsString("Name"))) {
				result.secondLogo = imageBytes(ctx, id(ctx, brand, "Logo_ID"));
			}
		}
		// The fallback runs only when no brand logo was obtained; one brand logo alone is shown
		// without the organization logo.
		if (result.logo == null && result.secondLogo == null) {
			result.logo = imageBytes(ctx, id(ctx, organization, "Logo_ID"));
			if (result.logo == null) {
				result.logo = legacyLogo(ctx, optional(ctx, "AD_OrgInfo", organization.get_ID()));
			}
		}
	}

	/**
	 * Order of preference: the organization-info `Logo_ID`, then the client-info `LogoReport_ID`,
	 * then the client-info `Logo_ID`. A null `info` yields 0 through `id`, so the search moves
	 * straight on to the client.
	 */
	private static byte[] legacyLogo(final Properties ctx, final PO info) {
		int logo = id(ctx, info, "Logo_ID");
		if (logo <= 0) {
			final PO clientInfo = optional(ctx, "AD_ClientInfo", Env.getAD_Client_ID(ctx));
			logo = id(ctx, clientInfo, "LogoReport_ID");
			if (logo <= 0) {
				logo = id(ctx, clientInfo, "Logo_ID");
			}
		}
		return imageBytes(ctx, logo);
	}

	/**
	 * `reference` returns null for a non-positive ID or a denied row, and `permitted` rejects a
	 * null row, so both cases yield null. Only non-empty arrays up to 2,000,000 bytes are
	 * accepted, and they are cloned so the caller never holds the record's own array.
	 */
	private static byte[] imageBytes(final Properties ctx, final int id) {
		final PO image = reference(ctx, "AD_Image", id);
		if (!permitted(ctx, image, "BinaryData")) {
			return null;
		}
		final Object bytes = image.get_Value("BinaryData");
		return bytes instanceof byte[] data && data.length > 0 && data.length <= 2_000_000 ? data.clone() : null;
	}

	/**
	 * Loads a row by ID for optional data. Organization and client info go through their model
	 * getters and every other table goes through `WorkshopService.po`. A record-check
	 * `SecurityException` becomes null, so callers treat denial like absence. Other exceptions
	 * still propagate.
	 */
	private static PO optional(final Properties ctx, final String table, final int id) {
		if (id <= 0) {
			return null;
		}
		try {
			final Object o = "AD_OrgInfo".equals(table) ? (Object) MOrgInfo.get(ctx, id, null)
					: "AD_ClientInfo".equals(table) ? MClientInfo.get(ctx, id, null) : WorkshopService.po(ctx, table, id, null);
			if (o == null) {
				return null;
			}
			WorkshopPolicy.record(ctx, (PO) o, false);
			return (PO) o;
		}
		catch (final SecurityException denied) {
			return null;
		}
	}

	/**
	 * Stricter access test for shared reference tables. A row passes only if it belongs to the
	 * system client (0) or the login client. The role must also have read access to the table, the
	 * row's organization and the record itself. Any failed test returns null rather than throwing.
	 */
	private static PO reference(final Properties ctx, final String table, final int id) {
		if (id <= 0) {
			return null;
		}
		final PO row = WorkshopService.po(ctx, table, id, null);
		final MRole role = WorkshopPolicy.require(ctx, false);
		return row.getAD_Client_ID() != 0 && row.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				|| !role.isTableAccess(row.get_Table_ID(), true) || !role.isOrgAccess(row.getAD_Org_ID(), false)
				|| !role.isRecordAccess(row.get_Table_ID(), id, true) ? null : row;
	}

	/**
	 * False for a null row, or a column the table does not have, before the column policy is even
	 * asked. A policy refusal is also turned into false.
	 */
	private static boolean permitted(final Properties ctx, final PO row, final String column) {
		if (row == null || row.get_ColumnIndex(column) < 0) {
			return false;
		}
		try {
			WorkshopPolicy.columns(ctx, row.get_TableName(), false, column);
			return true;
		}
		catch (final SecurityException denied) {
			return false;
		}
	}

	/**
	 * Returns "" when the column is not readable, so denied values vanish from the printout
	 * instead of failing it.
	 */
	private static String value(final Properties ctx, final PO row, final String column) {
		return permitted(ctx, row, column) ? clean(row.get_Value(column)) : "";
	}

	/**
	 * Returns 0 when not readable. Callers treat any value of 0 or less as "no reference".
	 */
	private static int id(final Properties ctx, final PO row, final String column) {
		return permitted(ctx, row, column) ? row.get_ValueAsInt(column) : 0;
	}

	/**
	 * The city and postal code are joined first and then appended as the last segment. Empty parts
	 * disappear, so lines A1 and A4 with city C give "A1 · A4 · C".
	 */
	private static String address(final Properties ctx, final int id) {
		final PO row = optional(ctx, "C_Location", id);
		return join(value(ctx, row, "Address1"), value(ctx, row, "Address2"), value(ctx, row, "Address3"),
				value(ctx, row, "Address4"), join(value(ctx, row, "City"), value(ctx, row, "Postal")));
	}

	/**
	 * Returns "" without querying if the location columns are not readable. Candidates are the
	 * partner's active locations in the login client, bill-to first ('Y' sorts before 'N'
	 * descending) and then by ID, at most 21. Each candidate passes its own record check, and the
	 * first with a non-empty address wins.
	 */
	private static String partnerAddress(final Properties ctx, final int partner) {
		try {
			WorkshopPolicy.columns(ctx, "C_BPartner_Location", false, "C_BPartner_ID", "C_Location_ID", "IsActive", "IsBillTo");
		}
		catch (final SecurityException denied) {
			return "";
		}
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT C_BPartner_Location_ID FROM adempiere.C_BPartner_Location WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' ORDER BY IsBillTo DESC,C_BPartner_Location_ID FETCH FIRST 21 ROWS ONLY",
				null)) {
			statement.setInt(1, partner);
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					final PO row = optional(ctx, "C_BPartner_Location", rows.getInt(1));
					final String result = address(ctx, id(ctx, row, "C_Location_ID"));
					if (!result.isEmpty()) {
						return result;
					}
				}
			}
			return "";
		}
		catch (final SQLException failure) {
			throw new IllegalStateException("No se pudo consultar la dirección del cliente.", failure);
		}
	}

	/**
	 * Same pattern for contacts: active users of the partner in the login client, by ID, at most
	 * 21. The first that yields a phone or e-mail wins.
	 */
	private static String partnerContact(final Properties ctx, final int partner) {
		try {
			WorkshopPolicy.columns(ctx, "AD_User", false, "C_BPartner_ID", "Phone", "EMail", "IsActive");
		}
		catch (final SecurityException denied) {
			return "";
		}
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT AD_User_ID FROM adempiere.AD_User WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' ORDER BY AD_User_ID FETCH FIRST 21 ROWS ONLY",
				null)) {
			statement.setInt(1, partner);
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					final PO row = optional(ctx, "AD_User", rows.getInt(1));
					final String result = join(value(ctx, row, "Phone"), value(ctx, row, "EMail"));
					if (!result.isEmpty()) {
						return result;
					}
				}
			}
			return "";
		}
		catch (final SQLException failure) {
			throw new IllegalStateException("No se pudo consultar el contacto del cliente.", failure);
		}
	}

	/**
	 * Picks the column layout by which logos exist. With both, the widths are 23/41/36. With one,
	 * they are 64/36 and the logo is left-aligned. With none, only the folio fills the row. Each
	 * logo cell receives its own width in points. On A4 the content width is 595 − 84 = 511, so
	 * 23% is about 117.5 pt.
	 */
	private static void vehicleHeader(final Document document, final Snapshot data) throws Exception {
		final float width = document.right() - document.left();
		final byte[] firstLogo = data.logo != null ? data.logo : data.secondLogo;
		final PdfPTable banner;
		if (data.logo != null && data.secondLogo != null) {
			banner = table(new float[] { .23f, .41f, .36f });
			banner.addCell(vehicleLogo(data.logo, width * .23f));
			banner.addCell(vehicleLogo(data.secondLogo, width * .41f));
		}
		else if (firstLogo != null) {
			banner = table(new float[] { .64f, .36f });
			final PdfPCell logo = vehicleLogo(firstLogo, width * .64f);
			logo.setHorizontalAlignment(Element.ALIGN_LEFT);
			banner.addCell(logo);
		}
		else {
			banner = table(new float[] { 1 });
		}
		banner.setKeepTogether(true);
		final PdfPCell folio = vehicleBannerCell();
		folio.setPadding(14f);
		folio.setHorizontalAlignment(Element.ALIGN_RIGHT);
		folio.setPhrase(new Phrase(data.documentNo, font(16f, Font.BOLD, BaseColor.WHITE)));
		banner.addCell(folio);
		document.add(banner);
	}

	/**
	 * Downsamples to at most 720 px wide first. It then fits the image inside the cell width less
	 * the 7 pt padding on both sides, and at most 48 pt tall.
	 */
	private static PdfPCell vehicleLogo(final byte[] bytes, final float width) throws Exception {
		final Image image = logoImage(bytes, 720);
		image.scaleToFit(width - 14f, 48f);
		final PdfPCell cell = vehicleBannerCell();
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPadding(7f);
		cell.setPhrase(new Phrase(new Chunk(image, 0, 0, true)));
		return cell;
	}

	/**
	 * Shared style so the logo and folio cells have matching background, no border, vertical
	 * centring and a 76 pt minimum height.
	 */
	private static PdfPCell vehicleBannerCell() {
		final PdfPCell cell = new PdfPCell();
		cell.setBackgroundColor(BLUE);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setMinimumHeight(76f);
		return cell;
	}

	/**
	 * Uses three columns (1:3:2) with a logo and two (3:2) without. The organization fields read
	 * here are non-null, because `value`, `address` and `join` return "" when nothing is found.
	 * The client name line is skipped when it is empty or equal to the organization name.
	 */
	private static void header(final Document document, final Snapshot data) throws Exception {
		final PdfPTable header = table(data.logo == null ? new float[] { 3, 2 } : new float[] { 1, 3, 2 });
		header.setKeepTogether(true);
		if (data.logo != null) {
			final Image image = logoImage(data.logo, 180);
			image.scaleToFit(60f, 55f);
			final PdfPCell logo = new PdfPCell(image, false);
			logo.setPadding(8f);
			logo.setBorder(Rectangle.NO_BORDER);
			logo.setVerticalAlignment(Element.ALIGN_MIDDLE);
			header.addCell(logo);
		}
		final PdfPCell company = new PdfPCell();
		company.setPadding(10f);
		company.setBackgroundColor(BLUE);
		company.setBorder(Rectangle.NO_BORDER);
		company.addElement(paragraph(data.organization, 15f, Font.BOLD, BaseColor.WHITE));
		if (!data.company.isEmpty() && !data.company.equals(data.organization)) {
			company.addElement(paragraph(data.company, 9f, Font.NORMAL, BaseColor.WHITE));
		}
		if (!data.organizationAddress.isEmpty()) {
			company.addElement(paragraph(data.organizationAddress, 8f, Font.NORMAL, BaseColor.WHITE));
		}
		if (!data.organizationContact.isEmpty()) {
			company.addElement(paragraph(data.organizationContact, 8f, Font.NORMAL, BaseColor.WHITE));
		}
		header.addCell(company);
		final PdfPCell folio = new PdfPCell();
		folio.setPadding(10f);
		folio.setBorder(Rectangle.NO_BORDER);
		folio.setBackgroundColor(BLUE);
		folio.addElement(paragraph("ORDEN DE TRABAJO", 9f, Font.NORMAL, BaseColor.WHITE));
		folio.addElement(paragraph(data.documentNo, 20f, Font.BOLD, BaseColor.WHITE));
		folio.addElement(paragraph("Ingreso: " + data.date, 9f, Font.NORMAL, BaseColor.WHITE));
		if (!data.promised.isEmpty()) {
			folio.addElement(paragraph("Entrega: " + data.promised, 8f, Font.NORMAL, BaseColor.WHITE));
		}
		header.addCell(folio);
		document.add(header);
	}

	/**
	 * Decodes with ImageIO. If the format is unreadable, the raw bytes go straight to iText.
	 * Otherwise the scale is min(1, maxWidth/w, 165/h), so images are only ever shrunk. For
	 * example, 1440×330 at 720 gives min(1, 0.5, 0.5) = 0.5, which is 720×165. The result is
	 * re-encoded as PNG with alpha, so transparency survives.
	 */
	private static Image logoImage(final byte[] bytes, final int maxWidth) throws Exception {
		final BufferedImage original = ImageIO.read(new ByteArrayInputStream(bytes));
		if (original == null) {
			return Image.getInstance(bytes);
		}
		final double scale = Math.min(1.0, Math.min((double) maxWidth / original.getWidth(), 165.0 / original.getHeight()));
		final int width = Math.max(1, (int) Math.round(original.getWidth() * scale));
		final int height = Math.max(1, (int) Math.round(original.getHeight() * scale));
		final BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = preview.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.drawImage(original, 0, 0, width, height, null);
		}
		finally {
			graphics.dispose();
		}
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(preview, "png", output);
		return Image.getInstance(output.toByteArray());
	}

	/**
	 * A null JSON string becomes an empty object, so the board still prints with blank sketches,
	 * "-" for fuel and a note that no inspection was saved. A missing `views` object is treated
	 * the same way.
	 */
	private static void inspection(final Document document, final PdfWriter writer, final String json) throws Exception {
		final JSONObject data = json == null ? new JSONObject() : new JSONObject(json);
		JSONObject views = data.optJSONObject("views");
		if (views == null) {
			views = new JSONObject();
		}
		final PdfPTable board = table(new float[] { 1, 1, 1, 1 });
		// Kept whole and unsplit so the four sketches never break across pages.
		board.setKeepTogether(true);
		board.setSplitRows(false);
		board.setSpacingBefore(12f);
		board.setSpacingAfter(8f);
		final PdfPCell title = cell("Inspección visual del vehículo", Element.ALIGN_LEFT, PALE);
		title.setColspan(4);
		title.setPhrase(new Phrase("Inspección visual del vehículo", font(11f, Font.BOLD, BLUE)));
		board.addCell(title);
		final BigDecimal fuel = data.optBigDecimal("fuelPercent", null);
		final String fuelText = inspectionFuel(fuel);
		final PdfPCell reading = cell("Nivel de combustible: " + fuelText
				+ (json == null ? "   |   Sin inspección visual guardada." : ""), Element.ALIGN_LEFT, BaseColor.WHITE);
		reading.setColspan(4);
		board.addCell(reading);
		// Each sketch is sized from a quarter of the content width. Front and rear span one column
		// and the other views span two. The height keeps the 640:360 canvas ratio, so with a
		// 127.75 pt unit a two-column sketch is 243.5 × about 137 pt.
		final float unit = (document.right() - document.left()) / 4f;
		for (final VehicleInspectionView view : VehicleInspectionView.values()) {
			final int span = view == VehicleInspectionView.FRONT || view == VehicleInspectionView.REAR ? 1 : 2;
			final PdfPCell drawing = box();
			drawing.setPadding(5f);
			drawing.setColspan(span);
			drawing.addElement(paragraph(view.label(), 9f, Font.BOLD, MUTED));
			// Each view's strokes are read as text and parsed as a JSON array. A missing key
			// yields "[]", which draws only the outline.
			final Image image = inspectionImage(writer, view, new JSONArray(views.optString(view.key(), "[]")));
			final float width = unit * span - 12f;
			image.scaleAbsolute(width, width * 360f / 640f);
			drawing.addElement(image);
			board.addCell(drawing);
		}
		document.add(board);
		section(document, writer, "Observaciones de la inspección");
		// Observation and comment texts are cleaned of control characters and shown as "-" when
		// empty.
		document.add(paragraph(display(clean(data.optString("observations", ""))), 10f, Font.NORMAL, INK));
		section(document, writer, "Comentarios adicionales de la inspección");
		document.add(paragraph(display(clean(data.optString("additionalComments", ""))), 10f, Font.NORMAL, INK));
	}

	/**
	 * Rounds to 12 significant digits and strips zeros. It prints plainly while the scale is
	 * between −6 and 6, which keeps 100 (scale −2) as "100" instead of "1E+2". It prefixes
	 * "aprox." when the rounding changed the value, so 33.3333333333333 prints as "aprox.
	 * 33,3333333333 %".
	 */
	private static String inspectionFuel(final BigDecimal fuel) {
		if (fuel == null) {
			return "-";
		}
		final BigDecimal compact = fuel.round(new MathContext(12, RoundingMode.HALF_UP)).stripTrailingZeros();
		final String text = compact.scale() >= -6 && compact.scale() <= 6
				? compact.toPlainString() : compact.toString();
		return (compact.compareTo(fuel) == 0 ? "" : "aprox. ") + text.replace('.', ',') + " %";
	}

	/**
	 * Draws one view on a 640×360 template. The template first fills the background, then flips
	 * the Y axis so stroke points use a top-left origin. The outline is drawn in a nested state so
	 * that mirroring applies only to it, and the red marks stay in unmirrored coordinates. Each
	 * stroke is an array of [x, y] points. A single point makes a zero-length path, so a filled
	 * radius-3 dot is added to show it.
	 */
	private static Image inspectionImage(final PdfWriter writer, final VehicleInspectionView view, final JSONArray paths)
			throws Exception {
		final PdfTemplate canvas = writer.getDirectContent().createTemplate(640f, 360f);
		canvas.saveState();
		canvas.setColorFill(new BaseColor(247, 251, 253));
		canvas.rectangle(0, 0, 640f, 360f);
		canvas.fill();
		canvas.concatCTM(1, 0, 0, -1, 0, 360f);
		canvas.setLineCap(PdfContentByte.LINE_CAP_ROUND);
		canvas.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
		canvas.saveState();
		// Horizontal mirror: x becomes 640 − x.
		if (view.mirrored()) {
			canvas.concatCTM(-1, 0, 0, 1, 640f, 0);
		}
		canvas.setColorStroke(new BaseColor(38, 59, 73));
		canvas.setLineWidth(2.4f);
		vectorPath(canvas, view.outline());
		canvas.stroke();
		canvas.restoreState();
		canvas.setColorStroke(new BaseColor(183, 39, 54));
		canvas.setColorFill(new BaseColor(183, 39, 54));
		canvas.setLineWidth(5f);
		for (int index = 0; index < paths.length(); index++) {
			final JSONArray stroke = paths.getJSONArray(index);
			if (stroke.isEmpty()) {
				continue;
			}
			final JSONArray first = stroke.getJSONArray(0);
			canvas.moveTo((float) first.getDouble(0), (float) first.getDouble(1));
			for (int point = 1; point < stroke.length(); point++) {
				final JSONArray next = stroke.getJSONArray(point);
				canvas.lineTo((float) next.getDouble(0), (float) next.getDouble(1));
			}
			canvas.stroke();
			if (stroke.length() == 1) {
				canvas.circle((float) first.getDouble(0), (float) first.getDouble(1), 3f);
				canvas.fill();
			}
		}
		// Matches the first `saveState`, undoing the Y flip and colours before the template is
		// wrapped as an image.
		canvas.restoreState();
		return Image.getInstance(canvas);
	}

	/**
	 * Copies an AWT shape into PDF path operators while tracking the current point and subpath
	 * start. PDF has no quadratic curve, so each quadratic is raised to a cubic with controls P0 +
	 * 2/3(Q − P0) and P2 + 2/3(Q − P2). From (0,0) through Q (30,60) to (60,0), that gives (20,40)
	 * and (40,40). A close resets the current point to the subpath start.
	 */
	private static void vectorPath(final PdfContentByte canvas, final Shape shape) {
		final PathIterator iterator = shape.getPathIterator(null);
		float[] point = new float[6];
		float x = 0;
		float y = 0;
		float startX = 0;
		float startY = 0;
		while (!iterator.isDone()) {
			switch (iterator.currentSegment(point)) {
				case PathIterator.SEG_MOVETO:
					canvas.moveTo(point[0], point[1]);
					x = startX = point[0];
					y = startY = point[1];
					break;
				case PathIterator.SEG_LINETO:
					canvas.lineTo(point[0], point[1]);
					x = point[0];
					y = point[1];
					break;
				case PathIterator.SEG_QUADTO:
					canvas.curveTo(x + 2f * (point[0] - x) / 3f, y + 2f * (point[1] - y) / 3f,
							point[2] + 2f * (point[0] - point[2]) / 3f, point[3] + 2f * (point[1] - point[3]) / 3f,
							point[2], point[3]);
					x = point[2];
					y = point[3];
					break;
				case PathIterator.SEG_CUBICTO:
					canvas.curveTo(point[0], point[1], point[2], point[3], point[4], point[5]);
					x = point[4];
					y = point[5];
					break;
				case PathIterator.SEG_CLOSE:
					canvas.closePath();
					x = startX;
					y = startY;
					break;
				default:
					throw new IllegalArgumentException("Segmento de croquis no compatible.");
			}
			iterator.next();
		}
	}

	/**
	 * Label/blank row pairs under a title, kept on one page. The signature row is 48 pt tall and
	 * the ID and name rows are 28 pt.
	 */
	private static void customerAcceptance(final Document document) throws Exception {
		final PdfPTable acceptance = table(new float[] { 1, 4 });
		acceptance.setSpacingBefore(16f);
		acceptance.setKeepTogether(true);
		PdfPCell title = cell("Conformidad del cliente", Element.ALIGN_LEFT, PALE);
		title.setColspan(2);
		title.setPhrase(new Phrase("Conformidad del cliente", font(11f, Font.BOLD, BLUE)));
		acceptance.addCell(title);
		for (final String label : new String[] { "RUT", "Nombre", "Firma" }) {
			PdfPCell name = cell(label + ":", Element.ALIGN_LEFT, BaseColor.WHITE);
			name.setBorder(Rectangle.NO_BORDER);
			acceptance.addCell(name);
			PdfPCell blank = cell(" ", Element.ALIGN_LEFT, BaseColor.WHITE);
			blank.setMinimumHeight("Firma".equals(label) ? 48f : 28f);
			acceptance.addCell(blank);
		}
		document.add(acceptance);
	}

	/**
	 * If less than 85 pt remains above the bottom margin, a new page is started first, so a
	 * heading never sits alone at a page foot.
	 */
	private static void section(final Document document, final PdfWriter writer, final String title)
			throws Exception {
		if (writer.getVerticalPosition(true) - document.bottom() < 85f) {
			document.newPage();
		}
		final Paragraph heading = paragraph(title, 11f, Font.BOLD, BLUE);
		heading.setSpacingBefore(10f);
		heading.setSpacingAfter(5f);
		heading.setKeepTogether(true);
		document.add(heading);
	}

	/**
	 * Every table spans the full content width unless a caller narrows it afterwards.
	 */
	private static PdfPTable table(final float[] widths) throws Exception {
		final PdfPTable table = new PdfPTable(widths);
		table.setWidthPercentage(100);
		return table;
	}

	private static PdfPCell box() {
		final PdfPCell cell = new PdfPCell();
		cell.setPadding(10f);
		cell.setBorderColor(LINE);
		cell.setBorderWidth(.6f);
		return cell;
	}

	private static PdfPCell headerCell(final String text) {
		final PdfPCell cell = new PdfPCell(new Phrase(text, font(9f, Font.BOLD, BaseColor.WHITE)));
		cell.setBackgroundColor(TEAL);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(6f);
		return cell;
	}

	/**
	 * The text always passes through `clean`, so null becomes an empty cell and control characters
	 * cannot reach the PDF.
	 */
	private static PdfPCell cell(final String text, final int alignment, final BaseColor background) {
		final PdfPCell cell = new PdfPCell(new Phrase(clean(text), font(9f, Font.NORMAL, INK)));
		cell.setHorizontalAlignment(alignment);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setBackgroundColor(background);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderColor(LINE);
		cell.setBorderWidth(.5f);
		cell.setPadding(6f);
		return cell;
	}

	private static PdfPCell signature(final String label) {
		final PdfPCell cell = new PdfPCell(new Phrase(label, font(9f, Font.NORMAL, MUTED)));
		cell.setPaddingTop(9f);
		cell.setPaddingBottom(15f);
		cell.setBorder(Rectangle.TOP);
		cell.setBorderColor(LINE);
		return cell;
	}

	/**
	 * Leading is 1.25 × the font size, e.g. 11.25 pt for 9 pt text.
	 */
	private static Paragraph paragraph(final String text, final float size, final int style, final BaseColor color) {
		final Paragraph paragraph = new Paragraph(clean(text), font(size, style, color));
		paragraph.setLeading(size * 1.25f);
		paragraph.setSpacingAfter(3f);
		return paragraph;
	}

	private static Font font(final float size, final int style, final BaseColor color) {
		return new Font(Font.FontFamily.HELVETICA, size, style, color);
	}

	/**
	 * A blank paragraph whose leading alone sets the gap height.
	 */
	private static Paragraph space(final float height) {
		final Paragraph paragraph = new Paragraph(" ");
		paragraph.setLeading(height);
		return paragraph;
	}

	/**
	 * Replaces every control character except newline with a space, then trims. Tabs become spaces
	 * but line breaks survive for multi-line cells; null gives "".
	 */
	private static String clean(final Object value) {
		return value == null ? "" : value.toString().replaceAll("[\\p{Cc}&&[^\\n]]", " ").trim();
	}

	/**
	 * Shows "-" so empty values still read as deliberately blank.
	 */
	private static String display(final String value) {
		return value == null || value.isEmpty() ? "-" : value;
	}

	/**
	 * Skips null and empty parts, so no doubled or trailing separators appear; with no parts it
	 * returns "".
	 */
	private static String join(final String... values) {
		final List<String> result = new ArrayList<>();
		for (final String value : values) {
			if (value != null && !value.isEmpty()) {
				result.add(value);
			}
		}
		return String.join(" · ", result);
	}

	/**
	 * Dot grouping, comma decimal, up to six decimals with none forced, so 1234.5 gives "1.234,5".
	 * It keeps DecimalFormat's default half-even rounding.
	 */
	private static String quantity(final BigDecimal value) {
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		symbols.setDecimalSeparator(',');
		return new DecimalFormat("#,##0.######", symbols).format(value);
	}

	/**
	 * Fixed decimals with half-up rounding: 1234.5 gives "1.235" at precision 0 and "1.234,50" at
	 * precision 2.
	 */
	private static String number(final BigDecimal value, final int precision) {
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		symbols.setDecimalSeparator(',');
		final String pattern = "#,##0" + (precision > 0 ? "." + "0".repeat(precision) : "");
		final DecimalFormat format = new DecimalFormat(pattern, symbols);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}

	/**
	 * Day-first with a 24-hour time; anything that is not a `Date` gives "".
	 */
	private static String date(final Object date) {
		return date instanceof Date ? new SimpleDateFormat("dd-MM-yyyy HH:mm").format((Date) date) : "";
	}

	/**
	 * The print time is fixed once per document, so every page shows the same stamp. The stamp
	 * sits at the left margin and the page number at the right margin, both at y = 25 inside the
	 * 48 pt bottom margin.
	 */
	private static final class Footer extends PdfPageEventHelper {
		private final String printed = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());

		@Override
		public void onEndPage(final PdfWriter writer, final Document document) {
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
					new Phrase("Impreso: " + printed, font(8f, Font.NORMAL, MUTED)), 42f, 25f, 0);
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
					new Phrase("Página " + writer.getPageNumber(), font(8f, Font.NORMAL, MUTED)), document.right(),
					25f, 0);
		}
	}
}
