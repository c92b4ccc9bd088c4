/*
 * Turns the rows of a PrintData into an XLS workbook, one column per printed format item. export
 * walks the rows in order, setting the PrintData row index before reading each row's elements, and
 * writes typed cell values with cached styles. Each sheet starts with a frozen header row and page
 * setup taken from the print paper. A new sheet begins when the row cap is reached or a row
 * carries a page-break element, and the finished sheet is then named after that element's text.
 * Each sheet's ColumnWidths gathers widths and must be applied before the sheet is replaced. A
 * row-limit notice, if any, ends the last sheet.
 */
package org.adempiere.print.export;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.print.attribute.standard.MediaSizeName;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.compiere.print.MPrintFormat;
import org.compiere.print.MPrintFormatItem;
import org.compiere.print.MPrintPaper;
import org.compiere.print.PrintData;
import org.compiere.print.PrintDataElement;
import org.compiere.print.ReportRowLimit;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Language;
import org.compiere.util.Msg;

/**
 * Exports a PrintData tree to an XLS workbook.
 */
public final class NativePrintDataXlsExporter {

	/**
	 * Row 0 holds the header, so 65535 data rows plus the header fill the 65536 rows an XLS sheet
	 * can hold.
	 */
	private static final int MAX_DATA_ROWS_PER_SHEET = 65535;
	private final PrintData printData;
	private final MPrintFormat printFormat;

	public NativePrintDataXlsExporter(PrintData printData,
			MPrintFormat printFormat) {
		this.printData = printData;
		this.printFormat = printFormat;
	}

	public void export(File file, Language language) throws Exception {
		List<MPrintFormatItem> columns = printedColumns();
		// The XLS format holds at most 256 columns per sheet, so wider formats are rejected before
		// any file is opened.
		if (columns.size() > 256)
			throw new IllegalArgumentException(
					"XLS admite como máximo 256 columnas");
		// Both resources close on exit, but the output file is created or truncated here even if
		// writing fails later.
		try (HSSFWorkbook workbook = new HSSFWorkbook();
				FileOutputStream output = new FileOutputStream(file)) {
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			CellStyle headerStyle = borderedStyle(workbook, headerFont);
			// Reuses one style per display type, pattern and function-row combination instead of
			// creating a new style for every cell.
			Map<String, CellStyle> styles = new HashMap<>();
			Sheet sheet = createSheet(workbook, columns, headerStyle, language);
			ColumnWidths widths = new ColumnWidths(workbook, columns.size());
			// Measuring the header row first keeps every column at least as wide as its title.
			widths.include(sheet.getRow(0));
			int sheetRow = 0;
			for (int rowIndex = 0; rowIndex < printData
					.getRowCount(); rowIndex++) {
				// This is checked before each row is written, so a sheet holds exactly rows 1 to
				// 65535. The old sheet gets its widths before being replaced, because ColumnWidths
				// tracks a single sheet.
				if (sheetRow >= MAX_DATA_ROWS_PER_SHEET) {
					widths.apply(sheet);
					sheet = createSheet(workbook, columns, headerStyle,
							language);
					widths = new ColumnWidths(workbook, columns.size());
					widths.include(sheet.getRow(0));
					sheetRow = 0;
				}
				// Must precede isFunctionRow and element(), which both read the current row.
				printData.setRowIndex(rowIndex);
				// Incremented before createRow, so the first data row lands on row 1 below the
				// header.
				sheetRow++;
				Row row = sheet.createRow(sheetRow);
				boolean functionRow = printData.isFunctionRow();
				boolean pageBreak = false;
				String sheetName = null;
				for (int columnIndex = 0; columnIndex < columns
						.size(); columnIndex++) {
					MPrintFormatItem item = columns.get(columnIndex);
					PrintDataElement element = element(item);
					Cell cell = row.createCell(columnIndex);
					Object writtenValue = writeValue(cell, element, language);
					cell.setCellStyle(style(workbook, styles, item, element,
							language, functionRow));
					widths.include(cell, writtenValue);
					if (element != null && element.isPageBreak()) {
						pageBreak = true;
						// When several elements in one row are page breaks, the last one's text
						// names the sheet.
						sheetName = element.getValueDisplay(language);
					}
				}
				// The page-break row itself stays on the finished sheet. Only the following rows
				// go to the new one.
				if (pageBreak) {
					widths.apply(sheet);
					renameSheet(workbook, sheet, sheetName);
					sheet = createSheet(workbook, columns, headerStyle,
							language);
					widths = new ColumnWidths(workbook, columns.size());
					widths.include(sheet.getRow(0));
					sheetRow = 0;
				}
			}
			String notice = ReportRowLimit.notice(printData);
			// When the last sheet is already full, the notice gets a fresh sheet holding only the
			// header and the notice.
			if (notice != null && sheetRow >= MAX_DATA_ROWS_PER_SHEET) {
				widths.apply(sheet);
				sheet = createSheet(workbook, columns, headerStyle, language);
				widths = new ColumnWidths(workbook, columns.size());
				widths.include(sheet.getRow(0));
				sheetRow = 0;
			}
			// Widths are applied before the notice row is added, so a long notice never widens a
			// column, and the height calculation below reads the final widths.
			widths.apply(sheet);
			if (notice != null) {
				sheetRow++;
				int rowIndex = sheetRow;
				Row warning = sheet.createRow(rowIndex);
				Cell cell = warning.createCell(0);
				cell.setCellValue(notice);
				CellStyle noticeStyle = workbook.createCellStyle();
				noticeStyle.setWrapText(true);
				cell.setCellStyle(noticeStyle);
				// With no columns the notice still takes one cell. A region is merged only when it
				// spans at least two cells.
				int count = Math.max(1, columns.size());
				if (count > 1)
					sheet.addMergedRegion(
							new CellRangeAddress(rowIndex, rowIndex, 0, count - 1));
				// Column widths are in 1/256 of a character, so this sums the merged width in
				// characters. Height is 16 points per wrapped line plus 8, capped at 409. For
				// example, a 150-character notice over 52 characters gives ceil(150/50) = 3 lines,
				// which is 56 points.
				int chars = 0;
				for (int column = 0; column < count; column++)
					chars += sheet.getColumnWidth(column) / 256;
				warning.setHeightInPoints(Math.min(409f,
						(float) (Math.ceil(notice.length()
								/ (double) Math.max(1, chars - 2))
								* 16d + 8d)));
			}
			workbook.write(output);
		}
	}

	/**
	 * Keeps the largest measured width per column for one sheet, in characters, where -1 means
	 * nothing measured. Identical values in the same style are measured only once.
	 */
	private static final class ColumnWidths {
		private final double[] maximum;
		private final int defaultCharWidth;
		private final DataFormatter formatter = new DataFormatter();
		/**
		 * The access-ordered map with removeEldestEntry acts as a least-recently-used cache,
		 * dropping the entry used longest ago once it holds more than 512.
		 */
		private final Map<WidthKey, Double> cache = new LinkedHashMap<>(256, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<WidthKey, Double> entry) {
				return size() > 512;
			}
		};

		ColumnWidths(HSSFWorkbook workbook, int columns) {
			this.maximum = new double[columns];
			Arrays.fill(maximum, -1d);
			this.defaultCharWidth = SheetUtil.getDefaultCharWidth(workbook);
		}

		/**
		 * Reads cells as strings, so it suits the header row, whose cells are all text.
		 */
		void include(Row row) {
			for (int column = 0; column < maximum.length; column++) {
				Cell cell = row.getCell(column);
				if (cell != null)
					include(cell, cell.getStringCellValue());
			}
		}

		void include(Cell cell, Object value) {
			int column = cell.getColumnIndex();
			// The key pairs the style index with the value returned by writeValue, since both
			// decide the measured width. A repeated key skips the font-based measurement in
			// SheetUtil.
			WidthKey key = new WidthKey(cell.getCellStyle().getIndex(), value);
			Double width = cache.get(key);
			if (width == null) {
				width = SheetUtil.getCellWidth(
						cell, defaultCharWidth, formatter, false);
				cache.put(key, width);
			}
			maximum[column] = Math.max(maximum[column], width);
		}

		/**
		 * Converts characters to 1/256 units and caps at 65280 (255 characters). Columns never
		 * measured keep the sheet default.
		 */
		void apply(Sheet sheet) {
			for (int column = 0; column < maximum.length; column++)
				if (maximum[column] >= 0)
					sheet.setColumnWidth(column,
							(int) Math.min(65280d, maximum[column] * 256d));
		}

		private record WidthKey(short style, Object value) {
		}
	}

	/**
	 * Keeps format item order, so a column's index in this list is also its cell index.
	 */
	private List<MPrintFormatItem> printedColumns() {
		List<MPrintFormatItem> columns = new ArrayList<>();
		for (int index = 0; index < printFormat.getItemCount(); index++) {
			MPrintFormatItem item = printFormat.getItem(index);
			if (item.isPrinted())
				columns.add(item);
		}
		return columns;
	}

	private Sheet createSheet(HSSFWorkbook workbook,
			List<MPrintFormatItem> columns, CellStyle headerStyle,
			Language language) {
		// Names follow the current sheet count, e.g. "Reporte 3" for the third sheet.
		Sheet sheet = workbook.createSheet("Reporte " + (workbook.getNumberOfSheets() + 1));
		formatPage(sheet);
		// Freezing below row 0 keeps the header visible while scrolling.
		sheet.createFreezePane(0, 1);
		Row header = sheet.createRow(0);
		for (int index = 0; index < columns.size(); index++) {
			Cell cell = header.createCell(index);
			cell.setCellValue(columns.get(index).getPrintName(language));
			cell.setCellStyle(headerStyle);
		}
		return sheet;
	}

	private void formatPage(Sheet sheet) {
		MPrintPaper paper = MPrintPaper.get(printFormat.getAD_PrintPaper_ID());
		PrintSetup setup = sheet.getPrintSetup();
		// Together with setFitToPage, scales printing to one page wide.
		setup.setFitWidth((short) 1);
		setup.setNoColor(true);
		// Papers not matched below print as A4.
		short paperSize = PrintSetup.A4_PAPERSIZE;
		MediaSizeName media = paper.getMediaSize().getMediaSizeName();
		if (MediaSizeName.NA_LETTER.equals(media))
			paperSize = PrintSetup.LETTER_PAPERSIZE;
		else if (MediaSizeName.NA_LEGAL.equals(media))
			paperSize = PrintSetup.LEGAL_PAPERSIZE;
		else if (MediaSizeName.EXECUTIVE.equals(media))
			paperSize = PrintSetup.EXECUTIVE_PAPERSIZE;
		else if (MediaSizeName.ISO_A5.equals(media))
			paperSize = PrintSetup.A5_PAPERSIZE;
		else if (MediaSizeName.NA_NUMBER_10_ENVELOPE.equals(media))
			paperSize = PrintSetup.ENVELOPE_10_PAPERSIZE;
		else if (MediaSizeName.MONARCH_ENVELOPE.equals(media))
			paperSize = PrintSetup.ENVELOPE_MONARCH_PAPERSIZE;
		setup.setPaperSize(paperSize);
		setup.setLandscape(paper.isLandscape());
		sheet.setFitToPage(true);
		// Paper margins are divided by 72 to give inches, so a margin of 36 becomes 0.5.
		sheet.setMargin(Sheet.TopMargin, paper.getMarginTop() / 72d);
		sheet.setMargin(Sheet.RightMargin, paper.getMarginRight() / 72d);
		sheet.setMargin(Sheet.LeftMargin, paper.getMarginLeft() / 72d);
		sheet.setMargin(Sheet.BottomMargin, paper.getMarginBottom() / 72d);
		Header header = sheet.getHeader();
		// &P and &N are the page number and page count fields.
		header.setRight("Página &P de &N");
		Footer footer = sheet.getFooter();
		footer.setLeft("Powered by ADempiere ERP®");
		footer.setCenter(Env.getHeader(printData.getCtx(), 0));
	}

	/**
	 * A blank name leaves the default name. The name is made sheet-safe, and on a clash with
	 * another sheet " 2", " 3" and so on are appended, trimming the base so the total stays within
	 * 31 characters.
	 */
	private void renameSheet(HSSFWorkbook workbook, Sheet sheet, String requestedName) {
		if (requestedName == null || requestedName.trim().length() == 0) {
			return;
		}
		String base = WorkbookUtil.createSafeSheetName(requestedName.trim());
		String candidate = base;
		int suffix = 2;
		while (workbook.getSheet(candidate) != null && workbook.getSheet(candidate) != sheet) {
			String ending = " " + suffix;
			candidate = base.substring(0, Math.min(base.length(), 31 - ending.length())) + ending;
			suffix++;
		}
		workbook.setSheetName(workbook.getSheetIndex(sheet), candidate);
	}

	/**
	 * Returns null when the item is hidden for the current row, has no column, or its node is not
	 * a single element. Such cells are left empty.
	 */
	private PrintDataElement element(MPrintFormatItem item) {
		if (!item.isDisplayed(printData) || item.getAD_Column_ID() <= 0)
			return null;
		Object value = printData.getNode(Integer.valueOf(item.getAD_Column_ID()));
		return value instanceof PrintDataElement ? (PrintDataElement) value : null;
	}

	/**
	 * Returns what was written, or null for a blank cell; ColumnWidths uses this as part of its
	 * cache key. Dates become Timestamps and numbers become doubles, so the cell style's data
	 * format decides how they display.
	 */
	private Object writeValue(Cell cell, PrintDataElement element,
			Language language) {
		if (element == null || element.getValue() == null)
			return null;
		Object value = element.getValue();
		if (element.isDate() && value instanceof Date) {
			Timestamp date = new Timestamp(((Date) value).getTime());
			cell.setCellValue(date);
			return date;
		} else if (element.isNumeric() && value instanceof Number) {
			Double number = ((Number) value).doubleValue();
			cell.setCellValue(number);
			return number;
		} else if (element.isYesNo()) {
			// Yes/no values may be a Boolean or the string "Y". Anything else counts as no and is
			// shown as the translated "N" message.
			boolean yes = value instanceof Boolean ? ((Boolean) value).booleanValue()
					: "Y".equals(value);
			String text = Msg.getMsg(language, yes ? "Y" : "N");
			cell.setCellValue(text);
			return text;
		} else if (element.isPKey()) {
			String text = element.getValueAsString();
			cell.setCellValue(text);
			return text;
		} else {
			String text = element.getValueDisplay(language);
			cell.setCellValue(text);
			return text;
		}
	}

	private CellStyle style(HSSFWorkbook workbook,
			Map<String, CellStyle> styles, MPrintFormatItem item,
			PrintDataElement element, Language language, boolean functionRow) {
		// A missing element uses -1, which matches neither the date nor the numeric branch, so its
		// style has only borders and the function-row font.
		int displayType = element == null ? -1 : element.getDisplayType();
		String pattern = item.getFormatPattern();
		String key = displayType + ":" + pattern + ":" + functionRow;
		CellStyle style = styles.get(key);
		if (style != null)
			return style;
		Font font = workbook.createFont();
		// Function rows are set bold and italic, so they stand apart from detail rows.
		font.setBold(functionRow);
		font.setItalic(functionRow);
		style = borderedStyle(workbook, font);
		if (DisplayType.isDate(displayType)) {
			String datePattern = pattern;
			// Without an item pattern, dates use the language's date-only pattern.
			if (datePattern == null || datePattern.length() == 0)
				datePattern = DisplayType
						.getDateFormat(DisplayType.Date, language).toPattern();
			style.setDataFormat(
					workbook.createDataFormat().getFormat(datePattern));
		} else if (DisplayType.isNumeric(displayType)) {
			String numericPattern = pattern;
			if (numericPattern == null || numericPattern.length() == 0)
				numericPattern = DisplayType.getNumberFormat(
						displayType, language).toPattern();
			style.setDataFormat(
					workbook.createDataFormat().getFormat(numericPattern));
		}
		styles.put(key, style);
		return style;
	}

	/**
	 * Gives a style with a thin border on all four sides and the given font, used for both header
	 * and data cells.
	 */
	private CellStyle borderedStyle(HSSFWorkbook workbook, Font font) {
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		return style;
	}

}
