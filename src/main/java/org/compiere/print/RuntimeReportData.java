package org.compiere.print;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MQuery;
import org.compiere.model.PrintInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * In-memory rows printed by the host's own print engine: a print format whose items are the
 * given columns and print data holding the rows, with no table or stored print format behind
 * them. Columns are keyed by their position (1..n) in place of an AD_Column_ID.
 */
public final class RuntimeReportData {

	/** One printed column: data key, header label and ADempiere display type. */
	public static final class Column {
		private final String key;
		private final String label;
		private final int displayType;

		public Column(final String key, final String label, final int displayType) {
			this.key = key;
			this.label = label;
			this.displayType = displayType;
		}
	}

	private final String title;
	private final List<Column> columns;
	private final List<List<? extends Serializable>> rows;

	private RuntimeReportData(final String title, final List<Column> columns,
			final List<List<? extends Serializable>> rows) {
		this.title = title;
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Snapshot of the rows; every row must have one cell per column. canExport is the viewer's
	 * export switch, which belongs to the web client that shows the preview.
	 */
	public static RuntimeReportData of(final Properties ctx, final String title, final List<Column> columns,
			final List<? extends List<? extends Serializable>> rows, final boolean canExport) {
		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException("El reporte no tiene columnas.");
		}
		final List<List<? extends Serializable>> copy = new ArrayList<List<? extends Serializable>>();
		for (final List<? extends Serializable> row : rows) {
			if (row.size() != columns.size()) {
				throw new IllegalArgumentException("Fila de reporte con columnas distintas al encabezado.");
			}
			copy.add(Collections.unmodifiableList(new ArrayList<Serializable>(row)));
		}
		return new RuntimeReportData(title, Collections.unmodifiableList(new ArrayList<Column>(columns)),
				Collections.unmodifiableList(copy));
	}

	/** A table-based print format, not saved, with one printed field item a column. */
	public MPrintFormat createFormat(final Properties ctx) {
		final MPrintFormatItem[] items = new MPrintFormatItem[columns.size()];
		for (int i = 0; i < items.length; i++) {
			final Column column = columns.get(i);
			final MPrintFormatItem item = new MPrintFormatItem(ctx, 0, null) {
				private static final long serialVersionUID = 1L;

				@Override
				public String getColumnName() {
					return column.key;
				}
			};
			item.setAD_Column_ID(i + 1);
			item.setName(column.label);
			item.setPrintName(column.label);
			item.setSeqNo((i + 1) * 10);
			item.setPrintFormatType(MPrintFormatItem.PRINTFORMATTYPE_Field);
			item.setIsPrinted(true);
			item.setFieldAlignmentType(MPrintFormatItem.FIELDALIGNMENTTYPE_Default);
			items[i] = item;
		}
		final MPrintFormat format = new MPrintFormat(ctx, 0, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public MPrintFormatItem[] getItems() {
				// The base constructor asks for the items before this class holds them.
				return items == null ? new MPrintFormatItem[0] : items;
			}

			@Override
			public int getItemCount() {
				return items.length;
			}

			@Override
			public MPrintFormatItem getItem(final int index) {
				return items[index];
			}
		};
		format.setName(title);
		format.setIsForm(false);
		format.setIsTableBased(true);
		format.setStandardHeaderFooter(true);
		// The client's default paper, font and colour, else the System ones, as for a format
		// created from a table.
		format.setAD_PrintPaper_ID(defaultId(ctx, "AD_PrintPaper"));
		format.setAD_PrintFont_ID(defaultId(ctx, "AD_PrintFont"));
		format.setAD_PrintColor_ID(defaultId(ctx, "AD_PrintColor"));
		return format;
	}

	/**
	 * The host's report engine over these rows: the 3.9.4 engine given the in-memory print data in
	 * place of the data it would read through the query.
	 */
	public static ReportEngine createEngine(final Properties ctx, final MPrintFormat format, final MQuery query,
			final PrintInfo info, final String trxName, final RuntimeReportData data) {
		final ReportEngine engine = new ReportEngine(ctx, format, null, info, trxName);
		engine.setPrintData(data.printData(ctx));
		if (query != null) {
			engine.setQuery(query);
		}
		return engine;
	}

	private PrintData printData(final Properties ctx) {
		final PrintData data = new PrintData(ctx, title);
		final PrintDataColumn[] info = new PrintDataColumn[columns.size()];
		for (int i = 0; i < info.length; i++) {
			final Column column = columns.get(i);
			info[i] = new PrintDataColumn(i + 1, column.key, column.displayType, 0, null, false, 0, false);
		}
		data.setColumnInfo(info);
		for (final List<? extends Serializable> row : rows) {
			data.addRow(false, 0);
			for (int i = 0; i < info.length; i++) {
				final Column column = columns.get(i);
				data.addNode(new PrintDataElement(column.key, row.get(i), column.displayType, null));
			}
		}
		return data;
	}

	private static int defaultId(final Properties ctx, final String table) {
		return Math.max(0, DB.getSQLValue(null, "SELECT " + table + "_ID FROM " + table
				+ " WHERE AD_Client_ID IN (0,?) AND IsDefault='Y' AND IsActive='Y' ORDER BY AD_Client_ID DESC",
				Env.getAD_Client_ID(ctx)));
	}
}
