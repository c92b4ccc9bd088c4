/*
 * Represents a print format that keeps the template's settings but serves its item list from a
 * customization. The constructor starts from the template's items. setEffectiveItems replaces them
 * with a list sorted by sequence and then item ID. The item accessors all read that one array.
 */
package org.compiere.print;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.adempiere.core.domains.models.X_AD_PrintFormatItem;

/**
 * Formato resultante de la imagen base de un formato fuente más una personalización.
 */
public final class EffectiveMPrintFormat extends MPrintFormat
{
	private static final long serialVersionUID = 1L;

	private MPrintFormatItem[] effectiveItems;

	private final int customizationId;

	EffectiveMPrintFormat(final Properties ctx, final int templatePrintFormatId, final int customizationId,
			final String transactionName)
	{
		super(ctx, templatePrintFormatId, transactionName);
		this.customizationId = customizationId;
		// Until setEffectiveItems runs, the template's own items are served.
		effectiveItems = super.getItems();
	}

	void setEffectiveItems(final MPrintFormatItem[] items)
	{
		// Null becomes an empty list. The passed array is sorted in place and kept. For example,
		// SeqNo 20 and 10 come out 10 first, and equal sequences put the lower item ID first.
		effectiveItems = items == null ? new MPrintFormatItem[0] : items;
		Arrays.sort(effectiveItems, Comparator.comparingInt(X_AD_PrintFormatItem::getSeqNo)
				.thenComparingInt(X_AD_PrintFormatItem::getAD_PrintFormatItem_ID));
	}

	public int getAD_PrintFormatCustomization_ID()
	{
		return customizationId;
	}

	@Override
	public MPrintFormatItem[] getItems()
	{
		// Returns a copy so callers cannot reorder the held array, though the item objects are
		// shared.
		return effectiveItems == null ? new MPrintFormatItem[0] : effectiveItems.clone();
	}

	@Override
	public int getItemCount()
	{
		return effectiveItems == null ? 0 : effectiveItems.length;
	}

	@Override
	public MPrintFormatItem getItem(final int index)
	{
		// An out-of-range index throws instead of returning null.
		if (effectiveItems == null || index < 0 || index >= effectiveItems.length)
			throw new ArrayIndexOutOfBoundsException(index);
		return effectiveItems[index];
	}
}
