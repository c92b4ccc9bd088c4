/*
 * Reorders a tab's fields into cards: scope fields first, then automatic cards built from
 * ungrouped fields at the top of the tab, then fields kept as they were, then everything from the
 * first native group or included tab onward. plan walks the fields once, recording a group key per
 * field ID and filling one bucket per automatic key. It returns a Plan holding the new order, the
 * key map and the automatic keys, and Plan answers the label, compact flag and default width of
 * each group.
 */
package org.compiere.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plans automatic work cards for ungrouped fields while keeping explicitly grouped
 * fields in place.
 */
public final class WindowCardLayout
{
	/**
	 * Keys of the automatic cards. Plan.label maps them to display text and shows any other key,
	 * such as a native group name, as it is.
	 */
	public static final String DOCUMENT = "Document";
	public static final String GENERAL = "General";
	public static final String BUSINESS_PARTNER = "Business Partner";
	public static final String CONTACT = "Contact";
	public static final String DATES = "Dates";

	private WindowCardLayout()
	{
	}

	public static Plan plan(GridField[] fields, Set<Integer> explicitlyGroupedFields)
	{
		// The inputs are copied so that later changes by the caller leave the plan unchanged, and
		// null arrays and sets count as empty.
		GridField[] source = fields == null ? new GridField[0] : fields.clone();
		Set<Integer> explicit = explicitlyGroupedFields == null
			? Collections.<Integer>emptySet()
			: new LinkedHashSet<Integer>(explicitlyGroupedFields);
		Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
		Set<String> automaticGroups = new LinkedHashSet<String>();
		List<GridField> context = new ArrayList<GridField>();
		List<GridField> preserved = new ArrayList<GridField>();
		List<GridField> tableSections = new ArrayList<GridField>();
		Map<String, List<GridField>> ungroupedBuckets = new LinkedHashMap<String, List<GridField>>();

		// Automatic grouping only applies before the first native group or included tab.
		boolean ungroupedUpperSection = true;
		// Uses the same cutoff rule: true only when a displayed, unencrypted DocumentNo comes
		// before the first native group or included tab.
		boolean cutoffFromDocumentNo = hasVisibleDocumentNo(source);
		for (GridField field : source)
		{
			if (field == null)
				continue;
			int id = field.getAD_Field_ID();
			String column = field.getColumnName();
			if (isScopefield(column))
			{
				// Client and organization come first and belong to no card.
				groups.put(Integer.valueOf(id), "");
				context.add(field);
				continue;
			}
			String native_ = trim(field.getFieldGroup());
			boolean table = field.getIncluded_Tab_ID() > 0;
			// The flag never turns back on. After one native group or included tab, every later
			// field, grouped or not, goes to tableSections, and the explicit set is ignored.
			if (ungroupedUpperSection && (!native_.isEmpty() || table))
				ungroupedUpperSection = false;
			if (!ungroupedUpperSection)
			{
				if (!native_.isEmpty())
					groups.put(Integer.valueOf(id), native_);
				// Everything from the cutoff on keeps its original order at the end.
				tableSections.add(field);
				continue;
			}
			if (!native_.isEmpty() || explicit.contains(Integer.valueOf(id)))
			{
				// Natively or explicitly grouped fields follow the automatic cards.
				if (!native_.isEmpty())
					groups.put(Integer.valueOf(id), native_);
				preserved.add(field);
				continue;
			}
			// These fields get no entry in groups, so groupKey returns null for them.
			if (!field.isDisplayed() || field.isEncrypted())
			{
				// Hidden or encrypted fields are not assigned to a card.
				preserved.add(field);
				continue;
			}
			// Example with a visible DocumentNo before the cutoff: DocumentNo, C_BPartner_ID,
			// DateInvoiced and Description get Document, Business Partner, Dates and Document.
			String key = classify(column, cutoffFromDocumentNo);
			groups.put(Integer.valueOf(id), key);
			automaticGroups.add(key);
			List<GridField> bucket = ungroupedBuckets.get(key);
			if (bucket == null)
			{
				bucket = new ArrayList<GridField>();
				ungroupedBuckets.put(key, bucket);
			}
			bucket.add(field);
		}

		List<GridField> ordered = new ArrayList<GridField>(source.length);
		ordered.addAll(context);
		// Document, or else General, goes to the front, and addAll appends the other keys in
		// first-seen order, skipping the one already added. The example orders DocumentNo and
		// Description, then C_BPartner_ID, then DateInvoiced.
		boolean hasDocument = automaticGroups.contains(DOCUMENT);
		Set<String> orderedAutomatic = new LinkedHashSet<String>();
		if (hasDocument)
			orderedAutomatic.add(DOCUMENT);
		else if (automaticGroups.contains(GENERAL))
			orderedAutomatic.add(GENERAL);
		orderedAutomatic.addAll(automaticGroups);
		for (String group : orderedAutomatic)
			ordered.addAll(ungroupedBuckets.get(group));
		ordered.addAll(preserved);
		ordered.addAll(tableSections);
		return new Plan(ordered.toArray(new GridField[ordered.size()]), groups, automaticGroups);
	}

	public static boolean isScopefield(String columnName)
	{
		return "AD_Client_ID".equalsIgnoreCase(trim(columnName))
			|| "AD_Org_ID".equalsIgnoreCase(trim(columnName));
	}

	private static String classify(String columnName, boolean hasDocumentNo)
	{
		String c = trim(columnName);
		if ("DocumentNo".equalsIgnoreCase(c))
			return DOCUMENT;
		if ("C_BPartner_ID".equalsIgnoreCase(c)
			|| "Bill_BPartner_ID".equalsIgnoreCase(c)
			|| "C_BPartner_Location_ID".equalsIgnoreCase(c)
			|| "Bill_Location_ID".equalsIgnoreCase(c)
			|| "AD_User_ID".equalsIgnoreCase(c)
			|| "SalesRep_ID".equalsIgnoreCase(c))
			return BUSINESS_PARTNER;
		if ("Email".equalsIgnoreCase(c)
			|| "EMail".equalsIgnoreCase(c)
			|| "Phone".equalsIgnoreCase(c)
			|| "Phone2".equalsIgnoreCase(c)
			|| "Fax".equalsIgnoreCase(c)
			|| "URL".equalsIgnoreCase(c))
			return CONTACT;
		// The Date prefix and suffix tests are case-sensitive, unlike the names above:
		// DateInvoiced and DueDate match. POReference and C_Project_ID also join the Dates card.
		if ("POReference".equalsIgnoreCase(c)
			|| "C_Project_ID".equalsIgnoreCase(c)
			|| c.startsWith("Date") || c.endsWith("Date"))
			return DATES;
		// Unmatched columns join the document card when a visible DocumentNo was found, and
		// General otherwise.
		return hasDocumentNo ? DOCUMENT : GENERAL;
	}

	private static boolean hasVisibleDocumentNo(GridField[] fields)
	{
		// Scans only up to the cutoff: the first native group or included tab ends the search with
		// false.
		for (GridField field : fields)
		{
			if (field == null || isScopefield(field.getColumnName()))
				continue;
			if (!trim(field.getFieldGroup()).isEmpty() || field.getIncluded_Tab_ID() > 0)
				return false;
			if (field.isDisplayed() && !field.isEncrypted()
				&& "DocumentNo".equalsIgnoreCase(trim(field.getColumnName())))
				return true;
		}
		return false;
	}

	private static String trim(String value)
	{
		return value == null ? "" : value.trim();
	}

	public static final class Plan
	{
		private final GridField[] fields;
		private final Map<Integer, String> groups;
		private final Set<String> autoGroups;

		private Plan(GridField[] fields, Map<Integer, String> groups, Set<String> automaticValues)
		{
			this.fields = fields.clone();
			this.groups = Collections.unmodifiableMap(new LinkedHashMap<Integer, String>(groups));
			// Same front ordering as plan, so autoGroups lists Document, then General, then the
			// other keys in first-seen order.
			Set<String> ordered = new LinkedHashSet<String>();
			if (automaticValues.contains(DOCUMENT))
				ordered.add(DOCUMENT);
			if (automaticValues.contains(GENERAL))
				ordered.add(GENERAL);
			ordered.addAll(automaticValues);
			autoGroups = Collections.unmodifiableSet(ordered);
		}

		public GridField[] fields()
		{
			// Returns a new copy on each call, so callers cannot reorder the plan's array.
			return fields.clone();
		}

		public String groupKey(int fieldId)
		{
			// Null for hidden, encrypted and unassigned fields, and an empty string for client and
			// organization.
			return groups.get(Integer.valueOf(fieldId));
		}

		public String label(String groupKey)
		{
			if (DOCUMENT.equals(groupKey))
				return "Datos del documento";
			if (GENERAL.equals(groupKey))
				return "Datos generales";
			if (BUSINESS_PARTNER.equals(groupKey))
				return "Partes y direcciones";
			if (CONTACT.equals(groupKey))
				return "Contacto";
			if (DATES.equals(groupKey))
				return "Fechas y control";
			return groupKey == null ? "" : groupKey;
		}

		public boolean compactGroup(String groupKey)
		{
			// Compact only when at least two automatic cards exist. With {Document, Dates},
			// "Dates" is compact; with a single automatic card, or for a native group, nothing is.
			return autoGroups.size() >= 2 && autoGroups.contains(groupKey);
		}

		/**
		 * 1 for a compact automatic group, otherwise 0.
		 */
		public int widthDefault(String groupKey)
		{
			return compactGroup(groupKey) ? 1 : 0;
		}

		public List<String> autoGroups()
		{
			return Collections.unmodifiableList(new ArrayList<String>(autoGroups));
		}
	}
}
