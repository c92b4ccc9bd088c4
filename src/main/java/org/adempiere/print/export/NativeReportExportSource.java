/*
 * Chooses what to export: normally the root report, but for a one-row form with exactly one
 * printed included format, that child's data instead. resolve falls back to the root whenever a
 * condition fails: no child item, no child format, missing role rights on the child table, or no
 * loadable child data. The child data comes from a query that restricts the child table on the
 * included item's column, using the value that column has in the root's single row.
 */
package org.adempiere.print.export;

import java.util.Properties;

import org.compiere.model.MQuery;
import org.compiere.model.MRole;
import org.compiere.print.DataEngine;
import org.compiere.print.MPrintFormat;
import org.compiere.print.MPrintFormatItem;
import org.compiere.print.PrintData;
import org.compiere.print.PrintDataElement;
import org.compiere.print.ReportRowLimit;
import org.compiere.util.DisplayType;
import org.compiere.util.Language;

/**
 * Selects the PrintData and print format to export: the root report, or the
 * single printed included format of a one-row form when the role may use it.
 */
public final class NativeReportExportSource {

	private final PrintData printData;
	private final MPrintFormat printFormat;

	private NativeReportExportSource(PrintData printData,
			MPrintFormat printFormat) {
		this.printData = printData;
		this.printFormat = printFormat;
	}

	public static NativeReportExportSource resolve(Properties ctx,
			PrintData rootData, MPrintFormat rootFormat, Language language) {
		if (rootData == null || rootFormat == null || !rootFormat.isForm()
				|| rootData.getRowCount() != 1)
			return new NativeReportExportSource(rootData, rootFormat);

		MPrintFormatItem item = printedIncludedItem(rootFormat);
		if (item == null)
			return new NativeReportExportSource(rootData, rootFormat);

		MPrintFormat childFormat = MPrintFormat.get(ctx,
				item.getAD_PrintFormatChild_ID(), false);
		MRole role = MRole.getDefault(ctx, false);
		// The child is used only when the default role has table access, report and export rights
		// on the child table.
		if (childFormat == null || role == null
				|| !role.isTableAccess(childFormat.getAD_Table_ID(), true)
				|| !role.isCanReport(childFormat.getAD_Table_ID())
				|| !role.isCanExport(childFormat.getAD_Table_ID()))
			return new NativeReportExportSource(rootData, rootFormat);

		childFormat.setLanguage(language);
		if (rootFormat.isTranslationView())
			childFormat.setTranslationLanguage(language);
		// loadIncludedData reads the parent key from the current row, so the single row must be
		// selected first.
		rootData.setRowIndex(0);
		PrintData childData = loadIncludedData(ctx, rootData, childFormat,
				item, language);
		if (childData == null)
			return new NativeReportExportSource(rootData, rootFormat);
		// Lets the child data carry the root's row-limit state, which the exporter later reads
		// through ReportRowLimit.notice.
		ReportRowLimit.inherit(childData, rootData);
		return new NativeReportExportSource(childData, childFormat);
	}

	private static MPrintFormatItem printedIncludedItem(
			MPrintFormat rootFormat) {
		MPrintFormatItem included = null;
		for (int index = 0; index < rootFormat.getItemCount(); index++) {
			MPrintFormatItem item = rootFormat.getItem(index);
			if (!item.isPrinted()
					|| !MPrintFormatItem.PRINTFORMATTYPE_PrintFormat
							.equals(item.getPrintFormatType())
					|| item.getAD_PrintFormatChild_ID() <= 0)
				continue;
			// A second qualifying item makes the choice ambiguous, so null is returned, the same
			// as when there is none.
			if (included != null)
				return null;
			included = item;
		}
		return included;
	}

	public PrintData getPrintData() {
		return printData;
	}

	public MPrintFormat getPrintFormat() {
		return printFormat;
	}

	private static PrintData loadIncludedData(Properties ctx,
			PrintData rootData, MPrintFormat childFormat,
			MPrintFormatItem item, Language language) {
		Object node = rootData.getNode(Integer.valueOf(
				item.getAD_Column_ID()));
		if (!(node instanceof PrintDataElement))
			return null;
		PrintDataElement parentKey = (PrintDataElement) node;
		MQuery query = new MQuery(childFormat.getAD_Table_ID());
		// ID keys are parsed as Integer, and an empty key gives no child. Text keys use the key
		// for primary keys, otherwise the raw value. Other display types give no child, so the
		// root is exported.
		if (DisplayType.isID(parentKey.getDisplayType())) {
			String key = parentKey.getValueKey();
			if (key == null || key.length() == 0)
				return null;
			query.addRestriction(item.getColumnName(), "=",
					Integer.valueOf(key));
		} else if (DisplayType.isText(parentKey.getDisplayType())) {
			Object key = parentKey.isPKey() ? parentKey.getValueKey()
					: parentKey.getValue();
			query.addRestriction(item.getColumnName(), "=", key);
		} else {
			return null;
		}
		// The query is set on the format before loading, so the data engine reads the child rows
		// through it.
		childFormat.setTranslationViewQuery(query);
		DataEngine engine = new DataEngine(language, null);
		return engine.getPrintData(ctx, childFormat, query);
	}

}
