/*
 * Decides which print format a company uses for a table or report view, choosing among client-0
 * system templates, templates of the fallback client, protected company formats, Jasper formats
 * and per-company variants stored in the customization tables. The execution paths
 * (resolveForExecution, resolveChoice) and the selection list (listAvailable) both go through
 * findSystemTemplateId. That method may create a fallback copy or a client-0 template in separate
 * transactions, serialized by a PostgreSQL advisory lock per table and view. A variant becomes a
 * printable format by loading its template, overlaying the non-null item overrides and re-sorting
 * the items. The class keeps no state of its own; each created format is evicted from the
 * print-format cache after its transaction commits.
 */
package org.compiere.print;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.core.domains.models.X_AD_PrintFormatItem;
import org.compiere.model.MClient;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class PrintFormatResolver {

	public static final String CUSTOMIZATION_TABLE = "AD_PrintFormatCustomization";
	public static final String ITEM_CUSTOMIZATION_TABLE = "AD_PrintFormatItemCustomization";
	/**
	 * Client whose formats act as shared templates when no client-0 template exists for a table or
	 * view. isAllowedTemplateClient accepts it alongside client 0, and it is excluded when
	 * searching for company formats to copy.
	 */
	public static final int FALLBACK_TEMPLATE_CLIENT_ID = 1000062;

	/**
	 * Where a listed choice comes from; listAvailable orders choices by sourcePriority, which
	 * ranks PROTECTED_COMPANY first and JASPER last.
	 */
	public enum Source { SYSTEM, FALLBACK_TEMPLATE, PROTECTED_COMPANY, CUSTOMIZATION, JASPER }

	/**
	 * Immutable entry of the format selection list. customizationId is 0 for physical formats and
	 * holds the variant id for CUSTOMIZATION entries, which resolveChoice uses to choose between
	 * composing a variant and resolving a physical format.
	 */
	public static final class Choice implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Source source;
		private final int printFormatId;
		private final int customizationId;
		private final int tableId;
		private final int reportViewId;
		private final String name;

		Choice(Source source, int printFormatId, int customizationId, int tableId, int reportViewId, String name) {
			this.source = source;
			this.printFormatId = printFormatId;
			this.customizationId = customizationId;
			this.tableId = tableId;
			this.reportViewId = reportViewId;
			this.name = name;
		}

		public Source getSource() { return source; }
		public int getPrintFormatId() { return printFormatId; }
		public int getCustomizationId() { return customizationId; }
		public int getTableId() { return tableId; }
		public int getReportViewId() { return reportViewId; }
		public String getName() { return name; }
		public boolean isCustomization() { return source == Source.CUSTOMIZATION; }

		/**
		 * Yields the display name, which carries whatever "Sys - " or company prefix the creator
		 * of the choice added.
		 */
		@Override
		public String toString() { return name; }
	}

	/**
	 * Mutable copy of one customization-table row as read by loadVariant; templatePrintFormatId
	 * points to the client-0 or fallback template that the variant overlays. ekCopy starts true,
	 * matching the 'Y' that loadVariant substitutes when the column is NULL.
	 */
	public static final class Variant {
		public int id, clientId, templatePrintFormatId, tableId, reportViewId;
		public String name, description;
		public boolean active, defaultVariant, ekCopy = true;
	}

	/**
	 * One override row for a single template item, matched to it by templateItemId. Boxed fields
	 * stay null when the column is NULL, and apply leaves the template value untouched for every
	 * null field. columnId is only used to check that the override still belongs to the item's
	 * column.
	 */
	public static final class ItemCustomization {
		public int id, customizationId, templateItemId;
		public Integer columnId;
		public Boolean itemActive, printed, relativePosition, nextLine, nextPage;
		public Integer seqNo, xPosition, yPosition, xSpace, ySpace, maxWidth, maxHeight;
		public Boolean fixedWidth, heightOneLine;
		public String fieldAlignmentType, lineAlignmentType, formatPattern, printName, printNameSuffix, shapeType, barcodeType;
		public Integer printColorId, printFontId, belowColumn, lineWidth, arcDiameter, sortNo;
		public Boolean filledRectangle, orderBy, descending, groupBy, summarized, counted, minimum, maximum, averaged;
		public Integer headerBackgroundPrintColorId, rangeColor1Id, rangeColor2Id;
		public BigDecimal rangeMax1, rangeMin2, rangeMin1, rangeMax2;
	}

	/**
	 * Reports overrides that composeCustomization skips because their column does not match.
	 */
	private static final CLogger LOG = CLogger.getCLogger(PrintFormatResolver.class);

	/**
	 * Static-only helper; the private constructor prevents instances.
	 */
	private PrintFormatResolver() { }

	/**
	 * Returns the format to print for a request, or null when nothing usable exists. A given
	 * physical format is kept if it is Jasper, if it is active on client 0, or if it is an active
	 * own-company format without the IsEkCopy mark. An active fallback-client format is swapped
	 * for the client-0 template. Any other request (null, inactive, a marked copy, another
	 * client's format) falls through to the protected company format, then to the preferred active
	 * variant of the system template, then to that template itself.
	 */
	public static MPrintFormat resolveForExecution(Properties ctx, int tableId, int reportViewId,
			int clientId, MPrintFormat requested, String trxName) {
		// A composed variant is only revalidated: it survives while its variant row is still
		// active for this client, and no other format is searched if it is not.
		if (requested instanceof EffectiveMPrintFormat) {
			Variant variant = loadVariant(((EffectiveMPrintFormat) requested)
					.getAD_PrintFormatCustomization_ID(), clientId, trxName);
			return variant != null && variant.active ? requested : null;
		}
		// Jasper formats skip every client and active check and are returned as given.
		if (requested != null && requested.getJasperProcess_ID() > 0)
			return requested;
		// The requested format's own table and view replace the arguments for every later lookup.
		if (requested != null) {
			tableId = requested.getAD_Table_ID();
			reportViewId = requested.getAD_ReportView_ID();
			int formatClientId = requested.getAD_Client_ID();
			if (requested.isActive() && formatClientId == 0)
				return requested;
			if (requested.isActive() && formatClientId == clientId
					&& !isGeneratedCompanyCopy(requested, clientId))
				return requested;
			// An active fallback-client format is not printed itself. findSystemTemplateId finds
			// or promotes the client-0 copy, and a result of 0 yields null instead of the
			// fallback.
			if (requested.isActive() && formatClientId == FALLBACK_TEMPLATE_CLIENT_ID) {
				int promotedId = findSystemTemplateId(tableId, reportViewId, trxName);
				return promotedId <= 0 ? null : new MPrintFormat(ctx, promotedId, trxName);
			}
		}
		// Unmarked company formats of this client take precedence over variants and over the
		// system template.
		MPrintFormat protectedFormat = findProtectedCompanyFormat(ctx, tableId, reportViewId, clientId, trxName);
		if (protectedFormat != null)
			return protectedFormat;

		// May create or promote a template as a side effect; a result of 0 makes
		// findPreferredVariantForTemplate return null and the method return null.
		int systemId = findSystemTemplateId(tableId, reportViewId, trxName);
		Variant variant = findPreferredVariantForTemplate(systemId, clientId, trxName);
		if (variant != null) {
			// composeCustomization returns null if the variant became inactive after the lookup,
			// and the method then falls back to the system template.
			MPrintFormat customized = composeCustomization(ctx, variant.id, clientId, trxName);
			if (customized != null)
				return customized;
		}
		return systemId <= 0 ? null : new MPrintFormat(ctx, systemId, trxName);
	}

	/**
	 * Turns a list entry back into a printable format. Variants are composed directly by id.
	 * Physical entries are reloaded and passed through resolveForExecution, so a fallback choice
	 * still resolves to its client-0 template.
	 */
	public static MPrintFormat resolveChoice(Properties ctx, Choice choice, int clientId, String trxName) {
		if (choice == null)
			return null;
		if (choice.isCustomization())
			return composeCustomization(ctx, choice.getCustomizationId(), clientId, trxName);
		MPrintFormat requested = new MPrintFormat(ctx, choice.getPrintFormatId(), trxName);
		return resolveForExecution(ctx, choice.getTableId(), choice.getReportViewId(),
			clientId, requested, trxName);
	}

	/**
	 * Picks the variant a company prints with by default for one template: among its active
	 * variants, the IsDefault one first, then the most recently updated, then the lowest id.
	 * Returns null when the customization columns are absent, an id is not positive, or no variant
	 * exists.
	 */
	public static Variant findPreferredVariantForTemplate(int templatePrintFormatId,
			int clientId, String trxName) {
		if (!isCustomizationInstalled() || templatePrintFormatId <= 0 || clientId <= 0)
			return null;
		String sql = "SELECT AD_PrintFormatCustomization_ID FROM " + CUSTOMIZATION_TABLE
			+ " WHERE AD_Client_ID=? AND AD_PrintFormat_ID=? AND IsActive='Y'"
			+ " ORDER BY IsDefault DESC,Updated DESC,AD_PrintFormatCustomization_ID";
		int customizationId = DB.getSQLValue(trxName, sql, clientId, templatePrintFormatId);
		return customizationId > 0 ? loadVariant(customizationId, clientId, trxName) : null;
	}

	/**
	 * Finds the variant of the template whose name matches the visible name; otherwise the
	 * preferred variant of the template.
	 */
	public static Variant findVariantForEditing(int templatePrintFormatId,
			int clientId, String visibleName, String trxName) {
		// Blank names, missing customization columns or non-positive ids skip the name match and
		// go straight to the preferred variant.
		if (!isCustomizationInstalled() || templatePrintFormatId <= 0 || clientId <= 0
				|| visibleName == null || visibleName.trim().length() == 0)
			return findPreferredVariantForTemplate(templatePrintFormatId, clientId, trxName);

		// The name match ignores case and surrounding spaces and does not filter on IsActive, so
		// an inactive variant can be found for editing; among duplicates the lowest id wins.
		String sql = "SELECT AD_PrintFormatCustomization_ID FROM "
			+ CUSTOMIZATION_TABLE
			+ " WHERE AD_Client_ID=? AND AD_PrintFormat_ID=? AND UPPER(TRIM(Name))=UPPER(TRIM(?))"
			+ " ORDER BY AD_PrintFormatCustomization_ID";
		int customizationId = DB.getSQLValue(trxName, sql, clientId,
			templatePrintFormatId, visibleName);
		if (customizationId > 0)
			return loadVariant(customizationId, clientId, trxName);
		return findPreferredVariantForTemplate(templatePrintFormatId, clientId, trxName);
	}

	/**
	 * Composes a variant without requiring it to be active, so an inactive variant can still be
	 * opened; the execution paths use the active-only overload.
	 */
	public static MPrintFormat composeForEditing(Properties ctx, int customizationId,
			int clientId, String trxName) {
		return composeCustomization(ctx, customizationId, clientId, trxName, false);
	}

	/**
	 * Builds the selection list for a table. It collects readable active physical formats of
	 * client 0, of this client and, when no client-0 template exists, of the fallback client, then
	 * this client's active variants, and stable-sorts them by source. Calling it can create or
	 * promote a system template through findSystemTemplateId.
	 */
	public static List<Choice> listAvailable(Properties ctx, int tableId, int reportViewId,
			int clientId, String trxName) {
		List<Choice> choices = new ArrayList<Choice>();
		int systemTemplateId = findSystemTemplateId(tableId, reportViewId, trxName);
		// When a client-0 template exists, the fallback client parameter becomes 0, so fallback
		// rows drop out and only system templates are listed as shared ones. Example:
		// systemTemplateId 0 passes the fallback client id, and its native formats then appear as
		// FALLBACK_TEMPLATE.
		int fallbackClientId = systemTemplateId > 0 ? 0 : FALLBACK_TEMPLATE_CLIENT_ID;
		// Company rows marked IsEkCopy='Y' are excluded unless they are Jasper; system and
		// fallback rows pass whatever their marker says.
		String baseSql = "SELECT AD_PrintFormat_ID,Name,AD_Client_ID,COALESCE(AD_ReportView_ID,0),"
			+ "COALESCE(JasperProcess_ID,0),"
			+ "COALESCE(IsEkCopy,'N'),IsDefault,Updated FROM AD_PrintFormat "
			+ "WHERE AD_Table_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?,?) "
			+ "AND (COALESCE(JasperProcess_ID,0)>0 "
			+ "OR AD_Client_ID IN (0,?) "
			+ "OR COALESCE(IsEkCopy,'N')='N')";
		// Role access SQL is added before the ORDER BY. Because the later sort is stable, defaults
		// and recently updated rows still come first within each source.
		String sql = MRole.getDefault().addAccessSQL(baseSql, "AD_PrintFormat",
			false, false) + " ORDER BY IsDefault DESC,Updated DESC,Name,AD_PrintFormat_ID";
		try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
			pstmt.setInt(1, tableId);
			pstmt.setInt(2, clientId);
			pstmt.setInt(3, fallbackClientId);
			pstmt.setInt(4, FALLBACK_TEMPLATE_CLIENT_ID);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					int physicalClientId = rs.getInt(3);
					boolean jasper = rs.getInt(5) > 0;
					// The skip needs the fallback client to be in play and the company not to be
					// that client itself; with a client-0 template present fallbackClientId is 0
					// and nothing is skipped here.
					if (jasper && fallbackClientId != 0 && physicalClientId == fallbackClientId
							&& fallbackClientId != clientId)
						continue; // Jasper formats of the fallback client are not offered
					// Classification order: Jasper wins, then client 0, then the fallback client
					// (only when the company is not itself the fallback client). Everything else
					// is this company's format, including the fallback client's own rows when it
					// is the company.
					Source source = jasper ? Source.JASPER
						: physicalClientId == 0 ? Source.SYSTEM
						: physicalClientId == fallbackClientId && fallbackClientId != clientId
						? Source.FALLBACK_TEMPLATE : Source.PROTECTED_COMPANY;
					// Only system templates get the "Sys - " prefix; company and fallback formats
					// keep their raw name.
					String displayName = source == Source.SYSTEM
						? "Sys - " + rs.getString(2) : rs.getString(2);
					// Physical choices keep the requested table id but the row's own view id, and
					// a customizationId of 0.
					choices.add(new Choice(source, rs.getInt(1), 0, tableId, rs.getInt(4), displayName));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible listar los formatos de impresión", e);
		}

		if (isCustomizationInstalled()) {
			// A reportViewId of 0 accepts every variant of the table; otherwise only variants of
			// that view or with no view qualify.
			String variantSql = "SELECT AD_PrintFormatCustomization_ID,AD_PrintFormat_ID,"
				+ "COALESCE(AD_ReportView_ID,0),Name "
				+ "FROM " + CUSTOMIZATION_TABLE
				+ " WHERE AD_Client_ID=? AND AD_Table_ID=? AND IsActive='Y' AND "
				+ "(?=0 OR COALESCE(AD_ReportView_ID,0) IN (0,?)) "
				+ "ORDER BY IsDefault DESC,Updated DESC,AD_PrintFormatCustomization_ID";
			try (PreparedStatement pstmt = DB.prepareStatement(variantSql, trxName)) {
				pstmt.setInt(1, clientId);
				pstmt.setInt(2, tableId);
				pstmt.setInt(3, reportViewId);
				pstmt.setInt(4, reportViewId);
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next())
						choices.add(new Choice(Source.CUSTOMIZATION, rs.getInt(2),
							rs.getInt(1), tableId, rs.getInt(3),
							displayCompanyVariantName(ctx, rs.getString(4))));
				}
			} catch (SQLException e) {
				throw new IllegalStateException("No fue posible listar las variantes de impresión", e);
			}
		}
		// Stable order by source: company formats, variants, system templates, fallback, then Jasper.
		Collections.sort(choices, Comparator.comparingInt(choice -> sourcePriority(choice.getSource())));
		return choices;
	}

	/**
	 * Rank used by the sort; JASPER and any other source share the last rank, 4.
	 */
	private static int sourcePriority(Source source) {
		if (source == Source.PROTECTED_COMPANY) return 0;
		if (source == Source.CUSTOMIZATION) return 1;
		if (source == Source.SYSTEM) return 2;
		if (source == Source.FALLBACK_TEMPLATE) return 3;
		return 4;
	}

	/**
	 * Prefixes the variant name with up to the first three characters of the trimmed client name.
	 * Example: client "Alpha Ltd" and variant "Invoice" give "Alp - Invoice". A null or blank
	 * client name leaves the name unchanged.
	 */
	private static String displayCompanyVariantName(Properties ctx, String name) {
		String companyName = MClient.get(ctx).getName();
		String normalized = companyName == null ? "" : companyName.trim();
		String prefix = normalized.length() <= 3 ? normalized : normalized.substring(0, 3);
		return prefix.length() == 0 ? name : prefix + " - " + name;
	}

	/**
	 * Finds the list entry matching the format in use. Composed variants match on customization
	 * id; plain formats match on print format id, and only among non-variant entries. The first
	 * match in list order wins, and null is returned if there is none.
	 */
	public static Choice findCurrentChoice(List<Choice> choices, MPrintFormat format) {
		if (format == null || choices == null)
			return null;
		int customizationId = format instanceof EffectiveMPrintFormat
			? ((EffectiveMPrintFormat) format).getAD_PrintFormatCustomization_ID() : 0;
		for (Choice choice : choices) {
			if (customizationId > 0 && choice.getCustomizationId() == customizationId)
				return choice;
			if (customizationId == 0 && choice.getCustomizationId() == 0
					&& choice.getPrintFormatId() == format.getAD_PrintFormat_ID())
				return choice;
		}
		return null;
	}

	/**
	 * Builds a list entry for a saved native physical format without querying the database,
	 * classifying it only by its client. Unlike listAvailable, a format of the fallback client is
	 * always FALLBACK_TEMPLATE here, even when the caller is that client.
	 */
	public static Choice choiceForPhysical(MPrintFormat format) {
		if (format == null || format.get_ID() <= 0 || format.getJasperProcess_ID() > 0)
			throw new IllegalArgumentException("El formato físico nativo es obligatorio");
		Source source = format.getAD_Client_ID() == 0 ? Source.SYSTEM
			: format.getAD_Client_ID() == FALLBACK_TEMPLATE_CLIENT_ID
			? Source.FALLBACK_TEMPLATE : Source.PROTECTED_COMPANY;
		String displayName = source == Source.SYSTEM
			? "Sys - " + format.getName() : format.getName();
		return new Choice(source, format.getAD_PrintFormat_ID(), 0,
			format.getAD_Table_ID(), format.getAD_ReportView_ID(), displayName);
	}

	/**
	 * Reads one variant restricted to the given client, so another company's id yields null just
	 * like a missing row. Inactive variants are returned with active false, and callers decide
	 * whether to use them.
	 */
	public static Variant loadVariant(int customizationId, int clientId, String trxName) {
		if (!isCustomizationInstalled() || customizationId <= 0 || clientId <= 0)
			return null;
		String sql = "SELECT AD_PrintFormatCustomization_ID,AD_Client_ID,AD_PrintFormat_ID,"
			+ "AD_Table_ID,COALESCE(AD_ReportView_ID,0),Name,Description,IsActive,IsDefault,"
			+ "COALESCE(IsEkCopy,'Y') FROM " + CUSTOMIZATION_TABLE
			+ " WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
		try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
			pstmt.setInt(1, customizationId);
			pstmt.setInt(2, clientId);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (!rs.next())
					return null;
				Variant variant = new Variant();
				variant.id = rs.getInt(1);
				variant.clientId = rs.getInt(2);
				variant.templatePrintFormatId = rs.getInt(3);
				variant.tableId = rs.getInt(4);
				variant.reportViewId = rs.getInt(5);
				variant.name = rs.getString(6);
				variant.description = rs.getString(7);
				variant.active = "Y".equals(rs.getString(8));
				variant.defaultVariant = "Y".equals(rs.getString(9));
				// COALESCE in the query turns a NULL IsEkCopy into 'Y', so ekCopy is true when the
				// stored value is 'Y' or NULL and false otherwise.
				variant.ekCopy = "Y".equals(rs.getString(10));
				return variant;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible cargar la variante de impresión", e);
		}
	}

	/**
	 * Loads the active override rows of a variant for one client, ordered by template item id; an
	 * unknown variant gives an empty list. Unlike loadVariant it does not call
	 * isCustomizationInstalled, so a missing table surfaces as an IllegalStateException.
	 */
	public static List<ItemCustomization> loadItemCustomizations(int customizationId,
			int clientId, String trxName) {
		List<ItemCustomization> values = new ArrayList<ItemCustomization>();
		String sql = "SELECT AD_PFItemCustomization_ID,AD_PrintFormatCustomization_ID,"
			+ "AD_PrintFormatItem_ID,AD_Column_ID,ItemIsActive,IsPrinted,SeqNo,"
			+ "IsRelativePosition,IsNextLine,IsNextPage,XPosition,YPosition,XSpace,YSpace,"
			+ "MaxWidth,MaxHeight,IsFixedWidth,IsHeightOneLine,FieldAlignmentType,"
			+ "LineAlignmentType,AD_PrintColor_ID,AD_PrintFont_ID,FormatPattern,PrintName,"
			+ "PrintNameSuffix,BelowColumn,LineWidth,ArcDiameter,ShapeType,IsFilledRectangle,"
			+ "BarcodeType,IsOrderBy,SortNo,IsDesc,IsGroupBy,IsSummarized,IsCounted,IsMinCalc,"
			+ "IsMaxCalc,IsAveraged,AJ_HeaderBG_PrintColor_ID,AJ_RangeColor1_ID,"
			+ "AJ_RangeColor2_ID,AJ_RangeMax1,AJ_RangeMin2,AJ_RangeMin1,AJ_RangeMax2 "
			+ "FROM " + ITEM_CUSTOMIZATION_TABLE
			+ " WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=? AND IsActive='Y' "
			+ "ORDER BY AD_PrintFormatItem_ID";
		try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
			pstmt.setInt(1, customizationId);
			pstmt.setInt(2, clientId);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					ItemCustomization value = new ItemCustomization();
					value.id = rs.getInt(1);
					value.customizationId = rs.getInt(2);
					value.templateItemId = rs.getInt(3);
					// The nullable helpers keep SQL NULL as null, so apply can tell "not
					// overridden" from an explicit false or zero.
					value.columnId = nullableInt(rs, 4);
					value.itemActive = nullableBoolean(rs, 5);
					value.printed = nullableBoolean(rs, 6);
					value.seqNo = nullableInt(rs, 7);
					value.relativePosition = nullableBoolean(rs, 8);
					value.nextLine = nullableBoolean(rs, 9);
					value.nextPage = nullableBoolean(rs, 10);
					value.xPosition = nullableInt(rs, 11);
					value.yPosition = nullableInt(rs, 12);
					value.xSpace = nullableInt(rs, 13);
					value.ySpace = nullableInt(rs, 14);
					value.maxWidth = nullableInt(rs, 15);
					value.maxHeight = nullableInt(rs, 16);
					value.fixedWidth = nullableBoolean(rs, 17);
					value.heightOneLine = nullableBoolean(rs, 18);
					value.fieldAlignmentType = rs.getString(19);
					value.lineAlignmentType = rs.getString(20);
					value.printColorId = nullableInt(rs, 21);
					value.printFontId = nullableInt(rs, 22);
					value.formatPattern = rs.getString(23);
					value.printName = rs.getString(24);
					value.printNameSuffix = rs.getString(25);
					value.belowColumn = nullableInt(rs, 26);
					value.lineWidth = nullableInt(rs, 27);
					value.arcDiameter = nullableInt(rs, 28);
					value.shapeType = rs.getString(29);
					value.filledRectangle = nullableBoolean(rs, 30);
					value.barcodeType = rs.getString(31);
					value.orderBy = nullableBoolean(rs, 32);
					value.sortNo = nullableInt(rs, 33);
					value.descending = nullableBoolean(rs, 34);
					value.groupBy = nullableBoolean(rs, 35);
					value.summarized = nullableBoolean(rs, 36);
					value.counted = nullableBoolean(rs, 37);
					value.minimum = nullableBoolean(rs, 38);
					value.maximum = nullableBoolean(rs, 39);
					value.averaged = nullableBoolean(rs, 40);
					value.headerBackgroundPrintColorId = nullableInt(rs, 41);
					value.rangeColor1Id = nullableInt(rs, 42);
					value.rangeColor2Id = nullableInt(rs, 43);
					value.rangeMax1 = nullableDecimal(rs, 44);
					value.rangeMin2 = nullableDecimal(rs, 45);
					value.rangeMin1 = nullableDecimal(rs, 46);
					value.rangeMax2 = nullableDecimal(rs, 47);
					values.add(value);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible cargar los overrides del reporte", e);
		}
		return values;
	}

	/**
	 * Returns the client-0 template of the table/view. If none exists, the fallback template is
	 * found or created and promoted to client 0 under an advisory transaction lock, so all
	 * companies share a single template; company changes belong in variants.
	 */
	public static int findSystemTemplateId(int tableId, int reportViewId, String trxName) {
		// An existing client-0 template wins immediately; a reportViewId of 0 accepts any view of
		// the table.
		int id = findTemplateIdForClient(tableId, reportViewId, 0, trxName);
		if (id > 0)
			return id;

		int fallbackId = findTemplateIdForClient(tableId, reportViewId,
			FALLBACK_TEMPLATE_CLIENT_ID, trxName);
		if (fallbackId <= 0) {
			// Runs in its own locked transaction. It returns 0 both when no company format can be
			// copied and when a client-0 template appeared meanwhile; the next lookup catches the
			// second case.
			fallbackId = createFallbackFromLatestFormat(tableId, reportViewId);
			int promotedByAnotherRequest = findTemplateIdForClient(tableId, reportViewId, 0, trxName);
			if (promotedByAnotherRequest > 0)
				return promotedByAnotherRequest;
			// Only a session in System context builds a template from the dictionary; company
			// sessions with nothing to copy get 0.
			if (fallbackId <= 0 && Env.getAD_Client_ID(Env.getCtx()) == 0)
				return createSystemTemplateFromDictionary(tableId, reportViewId);
		}
		// An existing or freshly created fallback goes to promoteFallbackToSystem, whose result is
		// the client-0 id.
		return fallbackId <= 0 ? 0 : promoteFallbackToSystem(fallbackId, tableId, reportViewId);
	}

	/**
	 * Last-resort creation from the report view in the dictionary, used when neither a client-0
	 * template nor the fallback exists. It runs only in System context and in an isolated
	 * transaction. Concurrent calls serialize on the table/view lock and reuse an existing
	 * client-0 template.
	 */
	private static int createSystemTemplateFromDictionary(int tableId, int requestedReportViewId) {
		if (tableId <= 0 || Env.getAD_Client_ID(Env.getCtx()) != 0)
			return 0;
		// Committing or rolling back this transaction is what releases the advisory lock taken
		// next.
		String creationTrxName = Trx.createTrxName("PFSystemCreate");
		Trx creationTrx = Trx.get(creationTrxName, true);
		try {
			lockPromotion(creationTrxName, tableId, requestedReportViewId);
			// Checks again under the lock so a caller that waited reuses the row the first caller
			// committed.
			int existing = findTemplateIdForClient(tableId, requestedReportViewId, 0, creationTrxName);
			if (existing > 0) {
				creationTrx.commit(true);
				return existing;
			}
			// The requested view is used if it is active and belongs to the table; with 0, the
			// lowest active view id of the table is taken.
			int reportViewId = resolveActiveReportViewId(tableId, requestedReportViewId, creationTrxName);
			// With no active view or no active column there is nothing to build from, and 0 is
			// returned after a commit that releases the lock.
			if (reportViewId <= 0 || countActiveColumns(tableId, creationTrxName) <= 0) {
				creationTrx.commit(true);
				return 0;
			}
			// A copied context with client and org 0 makes the new format belong to System while
			// leaving the session context unchanged.
			Properties systemCtx = new Properties();
			systemCtx.putAll(Env.getCtx());
			Env.setContext(systemCtx, "#AD_Client_ID", 0);
			Env.setContext(systemCtx, "#AD_Org_ID", 0);
			MPrintFormat created = MPrintFormat.createFromReportView(systemCtx, reportViewId, creationTrxName);
			if (created == null || created.get_ID() <= 0)
				throw new IllegalStateException("No fue posible crear el formato System desde el diccionario");
			// loadReportViewName throws on a blank name, which rolls back the insert.
			created.setName(loadReportViewName(reportViewId, creationTrxName));
			created.setIsDefault(true);
			// IsEkCopy false marks the row as a template rather than a generated company copy.
			created.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
			created.saveEx();
			if (!creationTrx.commit(true))
				throw new IllegalStateException("No se confirmó la creación del formato System");
			// Clears the cache entry after the commit so later loads read the committed row.
			MPrintFormat.deleteFromCache(created.get_ID());
			return created.get_ID();
		} catch (Exception e) {
			creationTrx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
				: new IllegalStateException("No fue posible crear el formato System", e);
		} finally {
			creationTrx.close();
		}
	}

	/**
	 * Returns the requested view if it belongs to the table and is active; with 0, the lowest
	 * active view id of the table.
	 */
	private static int resolveActiveReportViewId(int tableId, int requestedReportViewId, String trxName) {
		String sql = "SELECT AD_ReportView_ID FROM AD_ReportView "
			+ "WHERE AD_Table_ID=? AND IsActive='Y' AND (?=0 OR AD_ReportView_ID=?) "
			+ "ORDER BY AD_ReportView_ID LIMIT 1";
		return DB.getSQLValue(trxName, sql, tableId, requestedReportViewId, requestedReportViewId);
	}

	/**
	 * Any active column is enough; the count only gates creation.
	 */
	private static int countActiveColumns(int tableId, String trxName) {
		return DB.getSQLValue(trxName,
			"SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", tableId);
	}

	/**
	 * Returns the trimmed view name for the template; a null or blank name throws instead of
	 * saving an unnamed format.
	 */
	private static String loadReportViewName(int reportViewId, String trxName) {
		String name = DB.getSQLValueStringEx(trxName,
			"SELECT Name FROM AD_ReportView WHERE AD_ReportView_ID=?", reportViewId);
		if (name == null || name.trim().length() == 0)
			throw new IllegalStateException("La vista de reporte no tiene nombre");
		return name.trim();
	}

	/**
	 * Creates the fallback once under the same lock used for promotion, copied from the most
	 * recently updated company format of the view, or else of the table.
	 */
	private static int createFallbackFromLatestFormat(int tableId, int reportViewId) {
		String seedTrxName = Trx.createTrxName("PFFallbackSeed");
		Trx seedTrx = Trx.get(seedTrxName, true);
		try {
			lockPromotion(seedTrxName, tableId, reportViewId);
			// Returning 0 when a client-0 template already exists lets findSystemTemplateId pick
			// up that template instead of a fallback.
			int existingSystem = findTemplateIdForClient(tableId, reportViewId, 0, seedTrxName);
			if (existingSystem > 0) {
				seedTrx.commit(true);
				return 0;
			}
			// Reuses a fallback that a concurrent caller created before this lock was granted.
			int existingFallback = findTemplateIdForClient(tableId, reportViewId,
				FALLBACK_TEMPLATE_CLIENT_ID, seedTrxName);
			if (existingFallback > 0) {
				seedTrx.commit(true);
				return existingFallback;
			}

			// With no reusable company format there is no seed, and 0 is returned so the caller
			// may try dictionary creation.
			int sourceId = findLatestReusableFormatId(tableId, reportViewId, seedTrxName);
			if (sourceId <= 0) {
				seedTrx.commit(true);
				return 0;
			}
			MPrintFormat source = new MPrintFormat(Env.getCtx(), sourceId, null);
			MPrintFormat fallback = MPrintFormat.copyToClient(Env.getCtx(), sourceId,
				FALLBACK_TEMPLATE_CLIENT_ID);
			// Name, description and IsDefault are copied from the source explicitly, and IsEkCopy
			// is cleared so the fallback counts as a template.
			fallback.setName(source.getName());
			fallback.setDescription(source.getDescription());
			fallback.setIsDefault(source.isDefault());
			fallback.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
			fallback.saveEx();
			if (!seedTrx.commit(true))
				throw new IllegalStateException("No se confirmó la creación del formato fallback");
			MPrintFormat.deleteFromCache(fallback.get_ID());
			return fallback.get_ID();
		} catch (Exception e) {
			seedTrx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
				: new IllegalStateException("No fue posible crear el formato fallback", e);
		} finally {
			seedTrx.close();
		}
	}

	/**
	 * Finds the most recently updated active native format of any company, excluding client 0 and
	 * the fallback client; ties on Updated go to the higher id. The view is tried first when one
	 * is given, then the whole table. If neither matches, the result is not above 0.
	 */
	private static int findLatestReusableFormatId(int tableId, int reportViewId,
			String trxName) {
		if (reportViewId > 0) {
			String viewSql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat "
				+ "WHERE AD_ReportView_ID=? AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 "
				+ "AND AD_Client_ID NOT IN (0,?) "
				+ "ORDER BY Updated DESC,AD_PrintFormat_ID DESC";
			int viewId = DB.getSQLValue(trxName, viewSql, reportViewId,
				FALLBACK_TEMPLATE_CLIENT_ID);
			if (viewId > 0)
				return viewId;
		}
		String sql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Table_ID=? "
			+ "AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 "
			+ "AND AD_Client_ID NOT IN (0,?) "
			+ "ORDER BY Updated DESC,AD_PrintFormat_ID DESC";
		return DB.getSQLValue(trxName, sql, tableId, FALLBACK_TEMPLATE_CLIENT_ID);
	}

	/**
	 * Copies a fallback template to client 0 under the table and view lock and returns the new id,
	 * or returns the id of a client-0 template found under the lock.
	 */
	private static int promoteFallbackToSystem(int fallbackId, int tableId, int reportViewId) {
		String promotionTrxName = Trx.createTrxName("PFSystemPromotion");
		Trx promotionTrx = Trx.get(promotionTrxName, true);
		try {
			lockPromotion(promotionTrxName, tableId, reportViewId);
			int existing = findTemplateIdForClient(tableId, reportViewId, 0, promotionTrxName);
			if (existing > 0) {
				promotionTrx.commit(true);
				return existing;
			}
			MPrintFormat fallback = new MPrintFormat(Env.getCtx(), fallbackId, null);
			// Re-reads the fallback, which must still be an active native row of the fallback
			// client; otherwise promotion throws instead of copying a changed row.
			if (fallback.get_ID() <= 0 || fallback.getAD_Client_ID() != FALLBACK_TEMPLATE_CLIENT_ID
					|| fallback.getJasperProcess_ID() > 0 || !fallback.isActive())
				throw new IllegalStateException("El formato fallback ya no es un template nativo activo");
			// Name, description and IsDefault are set again from the fallback, and IsEkCopy is
			// cleared on the System copy.
			MPrintFormat copied = MPrintFormat.copyToClient(Env.getCtx(), fallbackId, 0);
			copied.setName(fallback.getName());
			copied.setDescription(fallback.getDescription());
			copied.setIsDefault(fallback.isDefault());
			copied.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
			copied.saveEx();
			if (!promotionTrx.commit(true))
				throw new IllegalStateException("No se confirmó la promoción del template a System");
			MPrintFormat.deleteFromCache(copied.get_ID());
			return copied.get_ID();
		} catch (Exception e) {
			promotionTrx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
				: new IllegalStateException("No fue posible promover el template fallback a System", e);
		} finally {
			promotionTrx.close();
		}
	}

	/**
	 * Takes a transaction-scoped PostgreSQL advisory lock, held until the given transaction
	 * commits or rolls back. Seeding, promotion and dictionary creation all use the same key, so
	 * for one table and view they run one at a time.
	 */
	private static void lockPromotion(String trxName, int tableId, int reportViewId) {
		// tableId fills the high 32 bits and reportViewId the low 32. Example: table 5 with view 7
		// gives 5 * 2^32 + 7 = 21474836487, and with view 0 gives 21474836480.
		long key = (((long) tableId) << 32) ^ (reportViewId & 0xffffffffL);
		try (PreparedStatement pstmt = DB.prepareStatement(
				"SELECT pg_advisory_xact_lock(?)", trxName)) {
			pstmt.setLong(1, key);
			pstmt.executeQuery();
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible bloquear la promoción del template", e);
		}
	}

	/**
	 * Resolves a native active template of the table for the given client. If no row matches the
	 * view, any template of the same table is used, preferring the table-level generic row
	 * (AD_ReportView_ID NULL).
	 */
	private static int findTemplateIdForClient(int tableId, int reportViewId,
			int templateClientId, String trxName) {
		// A reportViewId of 0 disables the view filter; otherwise only rows of exactly that view
		// match. The default row comes first, then the lowest id.
		String sql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=? "
			+ "AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 AND AD_Table_ID=? "
			+ "AND (?=0 OR COALESCE(AD_ReportView_ID,0)=?) "
			+ "ORDER BY IsDefault DESC,AD_PrintFormat_ID";
		int id = DB.getSQLValue(trxName, sql, templateClientId, tableId,
			reportViewId, reportViewId);
		// Example: for view 7, a table with only a generic row and a view-9 row yields the generic
		// row.
		if (id <= 0 && reportViewId > 0) {
			String fallback = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=? "
				+ "AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 AND AD_Table_ID=? "
				+ "ORDER BY CASE WHEN COALESCE(AD_ReportView_ID,0)=0 THEN 0 ELSE 1 END,"
				+ "IsDefault DESC,AD_PrintFormat_ID";
			id = DB.getSQLValue(trxName, fallback, templateClientId, tableId);
		}
		return id;
	}

	/**
	 * True only when exactly four active columns are found: IsEkCopy on the customization table,
	 * and IsOrderBy, SortNo and IsAveraged on the item table. Every call queries the database
	 * outside any transaction.
	 */
	public static boolean isCustomizationInstalled() {
		String sql = "SELECT COUNT(*) FROM AD_Column c JOIN AD_Table t "
			+ "ON t.AD_Table_ID=c.AD_Table_ID WHERE t.IsActive='Y' AND c.IsActive='Y' AND "
			+ "((t.TableName=? AND c.ColumnName='IsEkCopy') OR "
			+ "(t.TableName=? AND c.ColumnName IN ('IsOrderBy','SortNo','IsAveraged')))";
		return DB.getSQLValue(null, sql, CUSTOMIZATION_TABLE, ITEM_CUSTOMIZATION_TABLE) == 4;
	}

	/**
	 * Execution overload: an inactive variant composes to null.
	 */
	private static MPrintFormat composeCustomization(Properties ctx, int customizationId,
			int clientId, String trxName) {
		return composeCustomization(ctx, customizationId, clientId, trxName, true);
	}

	/** Execution uses only active variants; editing composition may expose an inactive variant. */
	private static MPrintFormat composeCustomization(Properties ctx, int customizationId,
			int clientId, String trxName, boolean activeRequired) {
		// The client filter in loadVariant keeps a company from composing another company's
		// variant.
		Variant variant = loadVariant(customizationId, clientId, trxName);
		if (variant == null || (activeRequired && !variant.active))
			return null;
		// The template is loaded in the caller's transaction and must still qualify; a variant
		// pointing elsewhere throws rather than returning null.
		MPrintFormat template = new MPrintFormat(ctx, variant.templatePrintFormatId, trxName);
		// Only active native (non-Jasper) System or fallback templates may carry variants.
		if (template.get_ID() <= 0
				|| !isAllowedTemplateClient(template.getAD_Client_ID())
				|| template.getJasperProcess_ID() > 0 || !template.isActive())
			throw new IllegalStateException("La variante no referencia un template global nativo activo");

		// Builds the composed format from the template id and records the variant id, which
		// resolveForExecution and findCurrentChoice read back; its name and description come from
		// the variant.
		EffectiveMPrintFormat effective = new EffectiveMPrintFormat(ctx,
			variant.templatePrintFormatId, variant.id, trxName);
		effective.setName(variant.name);
		effective.setDescription(variant.description);
		// Keyed by template item id; if two override rows name the same item, the one read later
		// replaces the earlier one.
		Map<Integer, ItemCustomization> overrides = new HashMap<Integer, ItemCustomization>();
		for (ItemCustomization value : loadItemCustomizations(variant.id, clientId, trxName))
			overrides.put(value.templateItemId, value);

		List<MPrintFormatItem> items = new ArrayList<MPrintFormatItem>();
		for (MPrintFormatItem item : effective.getItems()) {
			ItemCustomization value = overrides.get(item.getAD_PrintFormatItem_ID());
			if (value != null) {
				// An override whose column differs from the item's column is logged and skipped,
				// and the unchanged template item is kept.
				if (value.columnId != null && value.columnId.intValue() != item.getAD_Column_ID()) {
					LOG.warning("Override ignorado por AD_Column_ID inconsistente: " + value.id);
					items.add(item);
					continue;
				}
				apply(item, value);
				// Overrides are applied first, then an explicit itemActive of false drops the
				// item; a null itemActive keeps it.
				if (Boolean.FALSE.equals(value.itemActive))
					continue;
			}
			items.add(item);
		}
		// Re-sorted because overrides can change SeqNo; equal SeqNo falls back to item id.
		// Example: (SeqNo 10, id 200) and (SeqNo 10, id 150) order as 150, then 200.
		items.sort(Comparator.comparingInt(X_AD_PrintFormatItem::getSeqNo)
			.thenComparingInt(X_AD_PrintFormatItem::getAD_PrintFormatItem_ID));
		effective.setEffectiveItems(items.toArray(new MPrintFormatItem[items.size()]));
		return effective;
	}

	/**
	 * Copies every non-null override field onto the in-memory item, so null fields keep the
	 * template's value. Fields without a generated setter are written through set_CustomColumn by
	 * column name.
	 */
	private static void apply(MPrintFormatItem item, ItemCustomization value) {
		if (value.printed != null) item.setIsPrinted(value.printed);
		if (value.seqNo != null) item.setSeqNo(value.seqNo);
		if (value.relativePosition != null) item.setIsRelativePosition(value.relativePosition);
		if (value.nextLine != null) item.setIsNextLine(value.nextLine);
		if (value.nextPage != null) item.setIsNextPage(value.nextPage);
		if (value.xPosition != null) item.setXPosition(value.xPosition);
		if (value.yPosition != null) item.setYPosition(value.yPosition);
		if (value.xSpace != null) item.setXSpace(value.xSpace);
		if (value.ySpace != null) item.setYSpace(value.ySpace);
		if (value.maxWidth != null) item.setMaxWidth(value.maxWidth);
		if (value.maxHeight != null) item.setMaxHeight(value.maxHeight);
		if (value.fixedWidth != null) item.setIsFixedWidth(value.fixedWidth);
		if (value.heightOneLine != null) item.setIsHeightOneLine(value.heightOneLine);
		if (value.fieldAlignmentType != null) item.setFieldAlignmentType(value.fieldAlignmentType);
		if (value.lineAlignmentType != null) item.setLineAlignmentType(value.lineAlignmentType);
		if (value.printColorId != null) item.setAD_PrintColor_ID(value.printColorId);
		if (value.printFontId != null) item.setAD_PrintFont_ID(value.printFontId);
		if (value.formatPattern != null) item.setFormatPattern(value.formatPattern);
		if (value.printName != null) item.setPrintName(value.printName);
		if (value.printNameSuffix != null) item.setPrintNameSuffix(value.printNameSuffix);
		if (value.belowColumn != null) item.setBelowColumn(value.belowColumn);
		if (value.lineWidth != null) item.setLineWidth(value.lineWidth);
		if (value.arcDiameter != null) item.setArcDiameter(value.arcDiameter);
		if (value.shapeType != null) item.setShapeType(value.shapeType);
		if (value.filledRectangle != null) item.setIsFilledRectangle(value.filledRectangle);
		if (value.barcodeType != null) item.setBarcodeType(value.barcodeType);
		if (value.orderBy != null) item.setIsOrderBy(value.orderBy);
		if (value.sortNo != null) item.setSortNo(value.sortNo);
		if (value.descending != null) item.setIsDesc(value.descending);
		if (value.groupBy != null) item.setIsGroupBy(value.groupBy);
		if (value.summarized != null) item.setIsSummarized(value.summarized);
		if (value.counted != null) item.setIsCounted(value.counted);
		if (value.minimum != null) item.setIsMinCalc(value.minimum);
		if (value.maximum != null) item.setIsMaxCalc(value.maximum);
		if (value.averaged != null) item.setIsAveraged(value.averaged);
		if (value.headerBackgroundPrintColorId != null)
			item.set_CustomColumn("AJ_HeaderBG_PrintColor_ID", value.headerBackgroundPrintColorId);
		if (value.rangeColor1Id != null)
			item.set_CustomColumn("AJ_RangeColor1_ID", value.rangeColor1Id);
		if (value.rangeColor2Id != null)
			item.set_CustomColumn("AJ_RangeColor2_ID", value.rangeColor2Id);
		if (value.rangeMax1 != null) item.set_CustomColumn("AJ_RangeMax1", value.rangeMax1);
		if (value.rangeMin2 != null) item.set_CustomColumn("AJ_RangeMin2", value.rangeMin2);
		if (value.rangeMin1 != null) item.set_CustomColumn("AJ_RangeMin1", value.rangeMin1);
		if (value.rangeMax2 != null) item.set_CustomColumn("AJ_RangeMax2", value.rangeMax2);
	}

	/**
	 * Finds this company's own active native format without the IsEkCopy mark, default first, then
	 * the lowest id. Client 0 and the fallback client skip the query and get null.
	 */
	private static MPrintFormat findProtectedCompanyFormat(Properties ctx, int tableId,
			int reportViewId, int clientId, String trxName) {
		if (clientId <= 0 || clientId == FALLBACK_TEMPLATE_CLIENT_ID)
			return null;
		String sql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=? "
			+ "AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 "
			+ "AND COALESCE(IsEkCopy,'N')='N' AND AD_Table_ID=? "
			+ "AND (?=0 OR COALESCE(AD_ReportView_ID,0)=?) "
			+ "ORDER BY IsDefault DESC,AD_PrintFormat_ID";
		int id = DB.getSQLValue(trxName, sql, clientId, tableId, reportViewId, reportViewId);
		return id <= 0 ? null : new MPrintFormat(ctx, id, trxName);
	}

	/**
	 * Both the client match and the marker must hold, so a format of another client never counts
	 * as this client's generated copy.
	 */
	private static boolean isGeneratedCompanyCopy(MPrintFormat format, int clientId) {
		// Only company formats explicitly marked with IsEkCopy count as generated copies;
		// company formats without the marker remain protected.
		return clientId > 0 && format.getAD_Client_ID() == clientId
			&& format.get_ValueAsBoolean("IsEkCopy");
	}

	/**
	 * Only client 0 and the fallback client may host the templates that variants point to.
	 */
	public static boolean isAllowedTemplateClient(int clientId) {
		return clientId == 0 || clientId == FALLBACK_TEMPLATE_CLIENT_ID;
	}

	/**
	 * Decides whether the physical row may be edited directly. It must be a saved native format of
	 * the caller's own client and not a composed variant. System may edit its own rows, a company
	 * may edit only unmarked rows, and the fallback client may not edit any.
	 */
	public static boolean canEditPhysicalFormat(MPrintFormat format, int clientId) {
		if (format == null || format instanceof EffectiveMPrintFormat || format.get_ID() <= 0
				|| format.getJasperProcess_ID() > 0 || format.getAD_Client_ID() != clientId)
			return false;
		return clientId == 0 || (clientId > 0 && clientId != FALLBACK_TEMPLATE_CLIENT_ID
			&& !format.get_ValueAsBoolean("IsEkCopy"));
	}

	/**
	 * getInt returns 0 for NULL, so wasNull tells a stored 0 apart from NULL.
	 */
	private static Integer nullableInt(ResultSet rs, int column) throws SQLException {
		int value = rs.getInt(column);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}

	private static BigDecimal nullableDecimal(ResultSet rs, int column) throws SQLException {
		BigDecimal value = rs.getBigDecimal(column);
		return rs.wasNull() ? null : value;
	}

	/**
	 * NULL stays null, 'Y' maps to true and any other value maps to false.
	 */
	private static Boolean nullableBoolean(ResultSet rs, int column) throws SQLException {
		String value = rs.getString(column);
		return value == null ? null : Boolean.valueOf("Y".equals(value));
	}
}
