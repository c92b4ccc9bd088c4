/*
 * Validates, searches and resolves attribute values that point at rows of another table through a
 * configured table reference, and adds once-only rules for OWNER and AUTHOR identity attributes
 * that link business partners. Every path starts with target, which loads the reference from the
 * dictionary. It checks the identifiers, column types and role access, and rewrites the
 * reference's where clause into simple Table.Column='Y'/'N' filters. Search, resolve and lock
 * queries are then built from those checked names and wrapped with the role's access SQL. Write
 * paths and the package-level validators take row locks (FOR UPDATE, FOR SHARE, FOR KEY SHARE) in
 * the caller's transaction before they count or check anything, so the later save sees the state
 * that was checked. An identity value can be set only while the instance has no stored value and
 * no M_Transaction rows, and after that it cannot be changed or deleted.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.production.ProductionAccess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Controls access to the business records that an attribute may reference. */
public final class AttributeLookupService
{
	/** Identity role of the owner. */
	public static final String OWNER = "OWNER";
	/** Identity role of the author. */
	public static final String AUTHOR = "AUTHOR";

/**
 * Static utility class.
 */
private AttributeLookupService()
{
}

	/** A record available for selection. */
	public static final class Choice
	{
		/** Record identifier. */
		public final int id;
		/** Presentation text shown to the user. */
		public final String label;

	/**
	 * Creates a new instance.
	 * @param id the id
	 * @param label the label
	 */
		private Choice(int id, String label)
		{
			this.id = id;
			this.label = label;
		} //	Choice
	} //	Choice

	/** Reference validated before executing a search. */
	private static final class Target
	{
		/** Identifier of the table in the configured reference. */
		int tableId;
		/** Identifier of the key column. */
		int keyId;
		/** Identifier of the display column. */
		int displayId;
		/** Identifier of the user-interface window for the table. */
		int windowId;
		/** Name of the configured table. */
		String table;
		/** Name of the key column. */
		String key;
		/** Name of the displayed column. */
		String display;
		/** Validation condition belonging to the reference. */
		String where;
	} //	Target

	/** Validates a search definition before it is saved. */
	static void validateDefinition(MAttribute attribute, boolean newRecord)
	{
		// A null or empty role means no identity. Any other text must be OWNER or AUTHOR, which is
		// checked below.
		int reference = attribute.get_ValueAsInt("AJ_LookupReference_ID");
		String role = attribute.get_ValueAsString("AJ_IdentityRole");
		boolean hasRole = role != null && !role.isEmpty();
		boolean lookup = "R".equals(attribute.getAttributeValueType());
		// Deactivating an attribute that has a role is treated as a structural change, so it goes
		// through the same lock and stored-values checks as a change of type, reference or role.
		boolean identityDisabled = hasRole && attribute.is_ValueChanged("IsActive") && !attribute.isActive();
		// For an existing record with a structural change, the attribute row is locked FOR UPDATE
		// first. Without a transaction no lock can be held, so the save is refused.
		// validateInstance locks the same row, so an instance save and a definition change wait
		// for each other.
		if (!newRecord
			&& (attribute.is_ValueChanged("AttributeValueType")
				|| attribute.is_ValueChanged("AJ_LookupReference_ID")
				|| attribute.is_ValueChanged("AJ_IdentityRole")
				|| identityDisabled)
			&& (attribute.get_TrxName() == null
				|| DB.getSQLValueEx(attribute.get_TrxName(),
					"SELECT M_Attribute_ID FROM adempiere.M_Attribute WHERE M_Attribute_ID=? FOR UPDATE",
					attribute.get_ID()) != attribute.get_ID()))
			throw new AdempiereException("No fue posible bloquear la definición del atributo.");
		// With the lock held, any stored M_AttributeInstance row blocks the change. For example,
		// switching the type away from 'R' while one instance exists throws.
		if (!newRecord
			&& (attribute.is_ValueChanged("AttributeValueType")
				|| attribute.is_ValueChanged("AJ_LookupReference_ID")
				|| attribute.is_ValueChanged("AJ_IdentityRole")
				|| identityDisabled)
			&& DB.getSQLValueEx(attribute.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.M_AttributeInstance WHERE M_Attribute_ID=?", attribute.get_ID()) > 0)
			throw new AdempiereException("No puede cambiar el tipo, referencia o rol de un atributo que ya tiene valores.");
		// A positive reference id or a non-empty role is allowed only on type 'R', so both stay
		// empty on every other type.
		if (!lookup && (reference > 0 || hasRole))
			throw new AdempiereException("La referencia y el rol de identidad solo corresponden a atributos de búsqueda.");
		if (hasRole && !OWNER.equals(role) && !AUTHOR.equals(role))
			throw new AdempiereException("El rol de identidad no es válido.");
		if (lookup)
		{
			// target is called only for its checks: it throws when the reference is unusable or
			// the current role cannot read it, so only such a role can save a lookup attribute.
			Target t = target(attribute.getCtx(), attribute, attribute.get_TrxName());
			// An identity role also needs an instance attribute whose reference table is
			// C_BPartner, compared without regard to case.
			if (hasRole && (!attribute.isInstanceAttribute() || !"C_BPartner".equalsIgnoreCase(t.table)))
				throw new AdempiereException("El propietario y el autor requieren un atributo de instancia con referencia a socios.");
		}
	} //	validateDefinition

	/** Resolves the table referenced by an attribute. */
	private static Target target(Properties ctx, MAttribute attribute, String trx)
	{
		// Refuses any attribute whose value type is not 'R'.
		if (!"R".equals(attribute.getAttributeValueType()))
			throw new AdempiereException("El atributo no es de tipo búsqueda.");
		int ref = attribute.get_ValueAsInt("AJ_LookupReference_ID");
		// Joins the reference, its ref-table row, the table and the key and display columns, all
		// active and owned by client 0 or the current client, with a key column flagged IsKey. The
		// ninth column, ColumnSQL, is read only to reject computed display columns.
		String sql = "SELECT t.AD_Table_ID,k.AD_Column_ID,d.AD_Column_ID,t.AD_Window_ID,t.TableName,k.ColumnName,d.ColumnName,rt.WhereClause,d.ColumnSQL "
			+ "FROM adempiere.AD_Reference r JOIN adempiere.AD_Ref_Table rt ON rt.AD_Reference_ID=r.AD_Reference_ID "
			+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=rt.AD_Table_ID "
			+ "JOIN adempiere.AD_Column k ON k.AD_Column_ID=rt.AD_Key AND k.AD_Table_ID=t.AD_Table_ID "
			+ "JOIN adempiere.AD_Column d ON d.AD_Column_ID=rt.AD_Display AND d.AD_Table_ID=t.AD_Table_ID "
			+ "WHERE r.AD_Reference_ID=? AND r.IsActive='Y' AND r.AD_Client_ID IN (0,?) AND t.IsActive='Y' "
			+ "AND k.IsActive='Y' AND d.IsActive='Y' AND k.IsKey='Y'";
		Target target = new Target();
		try (PreparedStatement ps = DB.prepareStatement(sql, trx))
		{
			ps.setInt(1, ref);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery())
			{
				// No row means the reference is missing or inactive. A second row, checked below,
				// makes it ambiguous.
				if (!rs.next())
					throw new AdempiereException("Configure una referencia de tabla válida para el atributo.");
				target.tableId = rs.getInt(1);
				target.keyId = rs.getInt(2);
				target.displayId = rs.getInt(3);
				target.windowId = rs.getInt(4);
				target.table = rs.getString(5);
				target.key = rs.getString(6);
				target.display = rs.getString(7);
				target.where = rs.getString(8);
				// A non-blank ColumnSQL marks a computed display column, which has no physical
				// column to place in the SELECT statements built later.
				String displaySql = rs.getString(9);
				if (displaySql != null && !displaySql.trim().isEmpty())
					throw new AdempiereException("La referencia usa un identificador calculado que no es compatible con esta búsqueda.");
				if (rs.next())
					throw new AdempiereException("La referencia de búsqueda es ambigua.");
			}
		}
		catch (SQLException ex)
		{
			// Any SQL error is wrapped, keeping the cause.
			throw new AdempiereException("No se pudo validar la referencia del atributo.", ex);
		}
		//	The names originate from the dictionary. They are nevertheless revalidated before
		//	being used as SQL identifiers.
		for (String identifier : new String[] {target.table, target.key, target.display})
		{
			// These names are later concatenated into SQL text, so each must be a letter followed
			// by letters, digits or underscores. For example, C_BPartner passes, while a name
			// containing a space, dot or quote throws.
			if (identifier == null || !identifier.matches("[A-Za-z][A-Za-z0-9_]*"))
				throw new AdempiereException("La referencia contiene un identificador no válido.");
		}
		// Counts the key column with a numeric type and the display column with a text type,
		// matching on lowercased names. The result must be exactly 2, so a missing column, a wrong
		// type, or a key and display that are the same column (which can match only one branch)
		// all fail.
		int columns = DB.getSQLValueEx(trx,
			"SELECT COUNT(*) FROM information_schema.columns WHERE table_schema='adempiere' "
			+ "AND table_name=lower(?) AND ((column_name=lower(?) AND data_type IN ('integer','bigint','numeric')) "
			+ "OR (column_name=lower(?) AND data_type IN ('character varying','character','text')))"
			, target.table, target.key, target.display);
		// The later queries filter on AD_Client_ID, so the table must also define AD_Client_ID and
		// AD_Org_ID in the dictionary.
		if (columns != 2 || MColumn.getColumn_ID(target.table, "AD_Client_ID") <= 0
			|| MColumn.getColumn_ID(target.table, "AD_Org_ID") <= 0)
			throw new AdempiereException("La referencia requiere clave numérica, identificador de texto y compañía y organización.");
		// The true arguments ask only for read access. The table must also have a window, and the
		// role must have access to it; a window id of 0 or less fails.
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(target.tableId, true)
			|| !role.isColumnAccess(target.tableId, target.keyId, true)
			|| !role.isColumnAccess(target.tableId, target.displayId, true)
			|| target.windowId <= 0 || role.getWindowAccess(target.windowId) == null)
			throw new AdempiereException("El rol no tiene acceso a la búsqueda configurada.");
		// Splits the clause on AND, ignoring case and whitespace, and accepts each part only as
		// Table.Column='Y' or 'N' on the target table. For example, "c_bpartner.IsVendor='y' and
		// C_BPartner.IsActive='Y'" becomes "C_BPartner.IsVendor='Y' AND C_BPartner.IsActive='Y'".
		// An OR, a function or another table's column throws.
		if (target.where != null && !target.where.trim().isEmpty())
		{
			StringBuilder validated = new StringBuilder();
			for (String part : target.where.trim().split("(?i)\\s+AND\\s+"))
			{
				Matcher matcher = Pattern.compile(
					"(?i)^([A-Za-z][A-Za-z0-9_]*)\\.([A-Za-z][A-Za-z0-9_]*)\\s*=\\s*'([YN])'$").matcher(part.trim());
				if (!matcher.matches() || !target.table.equalsIgnoreCase(matcher.group(1)))
					throw new AdempiereException("La referencia contiene filtros que esta búsqueda no admite.");
				// The filter column must exist in the dictionary and be readable by the role.
				int filterColumn = MColumn.getColumn_ID(target.table, matcher.group(2));
				if (filterColumn <= 0 || !role.isColumnAccess(target.tableId, filterColumn, true))
					throw new AdempiereException("El rol no tiene acceso a los filtros de la referencia.");
				// Parts are rejoined with exactly " AND ", and resolve depends on that when it
				// splits the clause again.
				if (validated.length() > 0)
					validated.append(" AND ");
				validated.append(target.table).append('.').append(matcher.group(2)).append("='")
					.append(matcher.group(3).toUpperCase(Locale.ROOT)).append("'");
			}
			// From here on, callers see only the normalized filters, never the raw dictionary
			// text.
			target.where = validated.toString();
		}
		return target;
	} //	target

	/** Searches records accessible through the reference of the attribute. */
	public static List<Choice> search(Properties ctx, MAttribute attribute, String filter, String trx)
	{
		// The reference is checked even when the filter is empty, so a misconfigured attribute
		// throws rather than returning nothing.
		Target t = target(ctx, attribute, trx);
		String text = filter == null ? "" : filter.trim();
		// A null or blank filter returns a new empty list without querying.
		if (text.isEmpty())
			return new ArrayList<>();
		// The table is aliased to its own name so that the Table.Column filters and the access SQL
		// resolve. Rows are limited to the current client, a case-insensitive match on the display
		// text, active rows when the table has IsActive, and the reference filters.
		String sql = "SELECT " + t.table + "." + t.key + "," + t.table + "." + t.display + " FROM adempiere." + t.table
			+ " " + t.table + " WHERE " + t.table + ".AD_Client_ID=? AND UPPER(" + t.table + "." + t.display + ") LIKE UPPER(?)"
			+ (MColumn.getColumn_ID(t.table, "IsActive") > 0 ? " AND " + t.table + ".IsActive='Y'" : "")
			+ (t.where == null || t.where.trim().isEmpty() ? "" : " AND " + t.where);
		// addAccessSQL adds the role's restrictions in fully qualified, read-only form. ORDER BY
		// and LIMIT are appended afterwards so they stay last: results are sorted by label, then
		// id, with at most 50 rows.
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, t.table, true, false)
			+ " ORDER BY " + t.table + "." + t.display + "," + t.table + "." + t.key + " LIMIT 50";
		List<Choice> choices = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trx))
		{
			ps.setInt(1, Env.getAD_Client_ID(ctx));
			// The text is wrapped in % on both sides, so "abc" matches "XABCY" in any case.
			ps.setString(2, "%" + text + "%");
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					choices.add(new Choice(rs.getInt(1), rs.getString(2)));
			}
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No fue posible buscar el valor del atributo.", ex);
		}
		return choices;
	} //	search

	/** Resolves the display label of a stored record. */
	public static Choice resolve(Properties ctx, MAttribute attribute, int recordId, String trx)
	{
		// A stored value also resolves when its record has since been inactivated.
		return resolve(ctx, attribute, recordId, trx, false);
	} //	resolve

	/** Validates a new selection, which must be an active record. */
	public static Choice validateSelection(Properties ctx, MAttribute attribute, int recordId, String trx)
	{
		// A new selection must also be active when the table has an IsActive column.
		return resolve(ctx, attribute, recordId, trx, true);
	} //	validateSelection

	/** Returns the SQL filter for business partner selection. */
	public static String businessPartnerSelectionFilter(Properties ctx, MAttribute attribute)
	{
		// Runs with no transaction, so the reference is read outside any caller's transaction.
		Target target = target(ctx, attribute, null);
		requireBusinessPartnerName(ctx, target);
		// Inlines the client id. With client 11 and the filter "C_BPartner.IsVendor='Y'", it
		// returns "C_BPartner.AD_Client_ID=11 AND C_BPartner.IsVendor='Y'". The C_BPartner prefix
		// holds because requireBusinessPartnerName has just checked the table.
		return "C_BPartner.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
			+ (target.where == null || target.where.isEmpty() ? "" : " AND " + target.where);
	} //	businessPartnerSelectionFilter

	/** Returns the visible partner name when the user has access to the partner. */
	public static Choice businessPartnerName(Properties ctx, MAttribute attribute, int recordId, boolean selection)
	{
		// Resolves with the partner's Name column as the label. The selection flag decides whether
		// the partner must be active.
		return resolve(ctx, attribute, recordId, null, selection, true);
	} //	businessPartnerName

	/** Ensures the generic reference exposes the fixed business partner name. */
	private static void requireBusinessPartnerName(Properties ctx, Target target)
	{
		// Table and key must be C_BPartner and C_BPartner_ID. The Name column must then exist and
		// be readable by the role, otherwise this throws.
		if (!"C_BPartner".equalsIgnoreCase(target.table) || !"C_BPartner_ID".equalsIgnoreCase(target.key))
			throw new AdempiereException("El atributo debe tener una referencia a socios de negocio.");
		int nameColumnId = MColumn.getColumn_ID("C_BPartner", "Name");
		if (nameColumnId > 0 && MRole.getDefault(ctx, false).isColumnAccess(MBPartner.Table_ID, nameColumnId, true))
			return;
		throw new AdempiereException("El rol no permite consultar el nombre del socio.");
	} //	requireBusinessPartnerName

	/** Locks the selected record in the current transaction. */
	public static void lockSelection(Properties ctx, MAttribute attribute, int recordId, String trx)
	{
		// The FOR KEY SHARE lock lasts only until the transaction ends, so a transaction is
		// required. A record id of 0 or less is rejected.
		if (trx == null || trx.isBlank() || recordId <= 0)
			throw new AdempiereException("La selección de búsqueda requiere una transacción.");
		Target target = target(ctx, attribute, trx);
		// FOR KEY SHARE stops other transactions from deleting the row or changing its key until
		// this one ends, but still lets them update other columns. The returned key must equal
		// recordId, so a missing row or a row of another client throws.
		if (DB.getSQLValueEx(trx, "SELECT " + target.key + " FROM adempiere." + target.table
			+ " WHERE " + target.key + "=? AND AD_Client_ID=? FOR KEY SHARE", recordId,
			Env.getAD_Client_ID(ctx)) != recordId)
			throw new AdempiereException("El registro seleccionado no está disponible.");
	} //	lockSelection

	/** Resolves a new selection or a previously stored one. */
	private static Choice resolve(Properties ctx, MAttribute attribute, int recordId, String trx, boolean selection)
	{
		// Uses the display column of the reference rather than the partner name.
		return resolve(ctx, attribute, recordId, trx, selection, false);
	} //	resolve

	/**
	 * Shared resolver. A record id of 0 or less returns null without any check.
	 */
	private static Choice resolve(Properties ctx, MAttribute attribute, int recordId, String trx, boolean selection,
		boolean usePartnerName)
	{
		if (recordId <= 0)
			return null;
		Target t = target(ctx, attribute, trx);
		// target builds a new Target on every call, so swapping the display column to Name affects
		// only this lookup.
		if (usePartnerName)
		{
			requireBusinessPartnerName(ctx, t);
			t.display = "Name";
		}
		String predicate = t.where;
		// For a stored value, the exact Table.IsActive='Y' part is removed. For example,
		// "C_BPartner.IsVendor='Y' AND C_BPartner.IsActive='Y'" leaves "C_BPartner.IsVendor='Y'".
		// The split works because target rejoined the parts with exactly " AND ".
		if (!selection && predicate != null && !predicate.isEmpty())
		{
			//	A stored value keeps resolving after its record was inactivated;
			//	only new selections require an active record.
			StringBuilder historical = new StringBuilder();
			for (String part : predicate.split(" AND "))
			{
				if (!part.equalsIgnoreCase(t.table + ".IsActive='Y'"))
				{
					if (historical.length() > 0)
						historical.append(" AND ");
					historical.append(part);
				}
			}
			predicate = historical.toString();
		}
		// For a selection, the active condition is added whenever the table has IsActive, even if
		// the reference filters did not include it.
		String sql = "SELECT " + t.table + "." + t.display + " FROM adempiere." + t.table + " " + t.table
			+ " WHERE " + t.table + "." + t.key + "=? AND " + t.table + ".AD_Client_ID=?"
			+ (predicate == null || predicate.trim().isEmpty() ? "" : " AND " + predicate)
			+ (selection && MColumn.getColumn_ID(t.table, "IsActive") > 0 ? " AND " + t.table + ".IsActive='Y'" : "");
		// The role's access rules are added, so a record the role cannot see is not found.
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, t.table, true, false);
		try (PreparedStatement ps = DB.prepareStatement(sql, trx))
		{
			ps.setInt(1, recordId);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery())
			{
				// The id, client, filters or access rules can each exclude the row, and all four
				// cases give the same message.
				if (!rs.next())
					throw new AdempiereException("El registro seleccionado no está disponible.");
				String label = rs.getString(1);
				// The label is read first. The full record is then loaded and passed to
				// ProductionAccess.requireRecord with false, as on the other read paths; the write
				// paths pass true.
				ProductionAccess.requireRecord(ctx, MTable.get(ctx, t.tableId).getPO(recordId, trx), false);
				return new Choice(recordId, label);
			}
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No fue posible validar el registro seleccionado.", ex);
		}
	} //	resolve

	/** Validates and assigns a selection in the active attribute-instance transaction. */
	public static void assign(Properties ctx, MAttribute attribute, int asiId, int recordId, String trx)
	{
		// A record id of 0 clears the value, and a negative id is rejected.
		if (trx == null || trx.trim().isEmpty() || recordId < 0)
			throw new AdempiereException("Guardar el valor requiere una transacción y una selección válida.");
		String identityRole = attribute.get_ValueAsString("AJ_IdentityRole");
		// Identity attributes always go through assignIdentityPartner and its once-only rules,
		// never through the generic write below.
		if (OWNER.equals(identityRole) || AUTHOR.equals(identityRole))
		{
			assignIdentityPartner(ctx, asiId, identityRole, recordId, trx);
			return;
		}
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiId, trx);
		ProductionAccess.requireRecord(ctx, asi, true);
		// The attribute must be an active member of the instance's attribute set. FOR SHARE makes
		// requireUnusedIdentityMembership, which locks the same row FOR UPDATE, wait until this
		// transaction ends.
		if (DB.getSQLValueEx(trx, "SELECT M_Attribute_ID FROM adempiere.M_AttributeUse "
			+ "WHERE M_AttributeSet_ID=? AND M_Attribute_ID=? AND IsActive='Y' FOR SHARE",
			asi.getM_AttributeSet_ID(), attribute.get_ID()) != attribute.get_ID())
			throw new AdempiereException("El atributo no pertenece al conjunto de esta instancia.");
		// Called only so that an unusable reference throws before anything is written.
		target(ctx, attribute, trx);
		MAttributeInstance instance = attribute.getMAttributeInstance(asiId);
		// An unchanged value is revalidated with resolve and may be inactive, while a new value
		// must pass validateSelection. For example, if the previous value is 100, saving 100 works
		// after record 100 was inactivated, but saving an inactive 101 throws.
		int previous = instance == null ? 0 : instance.get_ValueAsInt("AJ_ReferenceRecord_ID");
		if (recordId > 0)
		{
			if (recordId == previous)
				resolve(ctx, attribute, recordId, trx);
			else
				validateSelection(ctx, attribute, recordId, trx);
		}
		// The false arguments require write access to M_AttributeInstance and to the value column.
		MRole role = MRole.getDefault(ctx, false);
		int table = MTable.getTable_ID("M_AttributeInstance");
		int column = MColumn.getColumn_ID("M_AttributeInstance", "AJ_ReferenceRecord_ID");
		if (table <= 0 || column <= 0 || !role.isTableAccess(table, false)
			|| !role.isColumnAccess(table, column, false))
			throw new AdempiereException("El rol no tiene permiso para guardar el valor del atributo.");
		if (instance == null)
			instance = new MAttributeInstance(ctx, attribute.get_ID(), asiId, 0, null, trx);
		// 0 is stored as null. Value is cleared so that the record id is the only stored value.
		instance.set_ValueOfColumn("AJ_ReferenceRecord_ID", recordId > 0 ? recordId : null);
		instance.setValue(null);
		instance.saveEx();
	} //	assign

	/** Validates a lookup attribute instance before it is saved. */
	static void validateInstance(MAttributeInstance instance, MAttribute attribute, boolean newRecord)
	{
		Properties ctx = instance.getCtx();
		String trx = instance.get_TrxName();
		int id = instance.get_ValueAsInt("AJ_ReferenceRecord_ID");
		// A negative id is rejected, and 0 means no value.
		if (trx == null || trx.trim().isEmpty() || id < 0)
			throw new AdempiereException("Guardar un atributo de búsqueda requiere una transacción válida.");
		int asiId = instance.getM_AttributeSetInstance_ID();
		// Locks the instance row for the current client, then the attribute row.
		// validateDefinition locks that attribute row too, so a definition change and an instance
		// save run one after the other.
		if (DB.getSQLValueEx(trx, "SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
			+ "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? FOR UPDATE", asiId,
			Env.getAD_Client_ID(ctx)) != asiId)
			throw new AdempiereException("La instancia de atributos no está disponible.");
		if (DB.getSQLValueEx(trx, "SELECT M_Attribute_ID FROM adempiere.M_Attribute "
			+ "WHERE M_Attribute_ID=? FOR UPDATE", attribute.get_ID()) != attribute.get_ID())
			throw new AdempiereException("La definición del atributo no está disponible.");
		// The attribute is reloaded after the lock, so the checks use the definition as it stands
		// in this transaction rather than the caller's copy.
		attribute = new MAttribute(ctx, attribute.get_ID(), trx);
		if (!"R".equals(attribute.getAttributeValueType()))
			throw new AdempiereException("La definición del atributo cambió. Actualice la ventana e intente nuevamente.");
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiId, trx);
		ProductionAccess.requireRecord(ctx, asi, true);
		// The active membership row is share-locked, as in assign.
		if (DB.getSQLValueEx(trx, "SELECT M_Attribute_ID FROM adempiere.M_AttributeUse "
			+ "WHERE M_AttributeSet_ID=? AND M_Attribute_ID=? AND IsActive='Y' FOR SHARE",
			asi.getM_AttributeSet_ID(), attribute.get_ID()) != attribute.get_ID())
			throw new AdempiereException("El atributo no pertenece al conjunto de esta instancia.");
		MRole role = MRole.getDefault(ctx, false);
		int table = MTable.getTable_ID("M_AttributeInstance");
		int col = MColumn.getColumn_ID("M_AttributeInstance", "AJ_ReferenceRecord_ID");
		if (table <= 0 || col <= 0 || !role.isTableAccess(table, false)
			|| !role.isColumnAccess(table, col, false))
			throw new AdempiereException("El rol no tiene permiso para guardar el valor del atributo.");
		// The checked key and table names are used in the lock query below.
		Target checkedTarget = target(ctx, attribute, trx);
		// On a new record, the old value counts as 0.
		int old = newRecord ? 0 : instance.get_ValueOldAsInt("AJ_ReferenceRecord_ID");
		if (id > 0)
		{
			// The referenced row is key-share locked before it is resolved, as in lockSelection.
			// Then, as in assign, an unchanged id may be inactive and a new id must be active.
			if (DB.getSQLValueEx(trx, "SELECT " + checkedTarget.key + " FROM adempiere."
				+ checkedTarget.table + " WHERE " + checkedTarget.key + "=? AND AD_Client_ID=? FOR KEY SHARE",
				id, Env.getAD_Client_ID(ctx)) != id)
				throw new AdempiereException("El registro seleccionado no está disponible.");
			if (old == id)
				resolve(ctx, attribute, id, trx);
			else
				validateSelection(ctx, attribute, id, trx);
		}
		String identity = attribute.get_ValueAsString("AJ_IdentityRole");
		if (OWNER.equals(identity) || AUTHOR.equals(identity))
		{
			//	The owner and author have their own lock and history rules. A generic
			//	attribute change must not bypass them by writing the column directly.
			MAttribute configured = identityAttribute(ctx, asiId, identity, true, trx);
			// identityAttribute throws unless exactly one attribute holds the role in this set,
			// and that attribute must be the one being saved.
			if (configured.get_ID() != attribute.get_ID())
				throw new AdempiereException("La identidad configurada no coincide con el atributo.");
			if (DB.getSQLValueEx(trx,
				"SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
					+ "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? FOR UPDATE",
				asiId, Env.getAD_Client_ID(ctx)) != asiId)
				throw new AdempiereException("La instancia no está disponible.");
			// Any change away from a set value throws, and a change from empty is allowed only
			// while the instance has no M_Transaction rows. For example, with old 0 and id 55 and
			// no transactions the save passes, while old 55 with id 60 or id 0 throws.
			if (old != id && (old > 0 || DB.getSQLValueEx(trx,
				"SELECT COUNT(*) FROM adempiere.M_Transaction WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=?",
				asiId, Env.getAD_Client_ID(ctx)) > 0))
				throw new AdempiereException("No se puede cambiar la identidad histórica de esta pieza.");
			// The partner must be active only when the value changes.
			if (id > 0)
				requirePartner(ctx, id, old != id, trx);
		}
	} //	validateInstance

	/** Rejects deletion of an identity value that is set or has transactions. */
	static void validateInstanceDelete(MAttributeInstance instance)
	{
		// A non-lookup attribute, or one without an identity role, returns without any check.
		MAttribute attribute = new MAttribute(instance.getCtx(), instance.getM_Attribute_ID(), instance.get_TrxName());
		if (!"R".equals(attribute.getAttributeValueType()))
			return;
		String role = attribute.get_ValueAsString("AJ_IdentityRole");
		if (!OWNER.equals(role) && !AUTHOR.equals(role))
			return;
		String trx = instance.get_TrxName();
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException("Eliminar una identidad requiere una transacción.");
		int asi = instance.getM_AttributeSetInstance_ID();
		// Locks the instance row using the instance's own client rather than the context client.
		if (DB.getSQLValueEx(trx, "SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
			+ "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? FOR UPDATE", asi,
			instance.getAD_Client_ID()) != asi)
			throw new AdempiereException("La instancia de identidad no está disponible.");
		// A set value or any transaction blocks deletion, so only an empty identity on an instance
		// without transactions can be removed.
		if (instance.get_ValueAsInt("AJ_ReferenceRecord_ID") > 0
			|| DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.M_Transaction WHERE "
			+ "M_AttributeSetInstance_ID=? AND AD_Client_ID=?", asi, instance.getAD_Client_ID()) > 0)
			throw new AdempiereException("No se puede eliminar una identidad histórica de la pieza.");
	} //	validateInstanceDelete

	/** Ensures an identity attribute with stored values stays in its attribute set. */
	static void requireUnusedIdentityMembership(int attributeId, int setId, String trx)
	{
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException("Cambiar un atributo del conjunto requiere una transacción.");
		// FOR UPDATE on the membership row conflicts with the FOR SHARE taken in assign and
		// validateInstance, so a removal and those writes wait for each other.
		if (DB.getSQLValueEx(trx,
			"SELECT M_Attribute_ID FROM adempiere.M_AttributeUse "
			+ "WHERE M_Attribute_ID=? AND M_AttributeSet_ID=? FOR UPDATE",
			attributeId, setId) != attributeId)
			throw new AdempiereException("El atributo del conjunto ya no está disponible.");
		// Counts stored values of this attribute in this set, and only while the attribute is
		// still type 'R' with an OWNER or AUTHOR role. Any non-null value blocks the removal or
		// deactivation.
		if (DB.getSQLValueEx(trx,
			"SELECT COUNT(*) FROM adempiere.M_AttributeInstance i "
			+ "JOIN adempiere.M_AttributeSetInstance s ON s.M_AttributeSetInstance_ID=i.M_AttributeSetInstance_ID "
			+ "JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=i.M_Attribute_ID "
			+ "WHERE s.M_AttributeSet_ID=? AND i.M_Attribute_ID=? AND a.AttributeValueType='R' "
			+ "AND a.AJ_IdentityRole IN ('OWNER','AUTHOR') AND i.AJ_ReferenceRecord_ID IS NOT NULL",
			setId, attributeId) > 0)
			throw new AdempiereException("No se puede retirar o desactivar un atributo de identidad con valores históricos en este conjunto.");
	} //	requireUnusedIdentityMembership

	/** Returns the linked owner or author, or zero when no value was configured. */
	public static int getIdentityPartner(Properties ctx, int asiId, String identityRole, String trx)
	{
		// An instance id of 0 returns 0 without any check.
		if (asiId == 0)
			return 0;
		// Reading passes false, so a set with no identity attribute gives null here and the method
		// returns 0.
		MAttribute attribute = identityAttribute(ctx, asiId, identityRole, false, trx);
		if (attribute == null)
			return 0;
		MAttributeInstance instance = attribute.getMAttributeInstance(asiId);
		int id = instance == null ? 0 : instance.get_ValueAsInt("AJ_ReferenceRecord_ID");
		// A stored partner is rechecked without requiring it to be active. An inaccessible partner
		// throws rather than returning its id.
		if (id > 0)
			requirePartner(ctx, id, false, trx);
		return id;
	} //	getIdentityPartner

	/** Links the owner or author while the instance has no value and no transactions. */
	public static void assignIdentityPartner(Properties ctx, int asiId, String identityRole, int partnerId, String trx)
	{
		if (trx == null || trx.trim().isEmpty() || partnerId < 0)
			throw new AdempiereException("La asignación de identidad requiere una transacción y un socio válido.");
		// Locks the instance row for the current client, so concurrent assignments to the same
		// instance run one after the other.
		if (DB.getSQLValueEx(trx, "SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
			+ "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? FOR UPDATE",
			asiId, Env.getAD_Client_ID(ctx)) != asiId)
			throw new AdempiereException("La instancia de atributos no pertenece a la compañía actual.");
		// Writing passes true, so a set with no identity attribute throws.
		MAttribute attribute = identityAttribute(ctx, asiId, identityRole, true, trx);
		MAttributeInstance instance = attribute.getMAttributeInstance(asiId);
		int previous = instance == null ? 0 : instance.get_ValueAsInt("AJ_ReferenceRecord_ID");
		// Saving the same value is a no-op, for example 0 to 0 or 55 to 55.
		if (previous == partnerId)
			return;
		// A value that is already set never changes, and an empty one can be filled only before
		// the instance has transactions.
		if (previous > 0 || DB.getSQLValueEx(trx,
			"SELECT COUNT(*) FROM adempiere.M_Transaction WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=?",
			asiId, Env.getAD_Client_ID(ctx)) > 0)
			throw new AdempiereException("No se puede cambiar la identidad histórica de esta pieza.");
		if (partnerId > 0)
			requirePartner(ctx, partnerId, true, trx);
		if (instance == null)
			instance = new MAttributeInstance(ctx, attribute.getM_Attribute_ID(), asiId, 0, null, trx);
		// 0 is stored as null.
		instance.set_ValueOfColumn("AJ_ReferenceRecord_ID", partnerId > 0 ? partnerId : null);
		instance.saveEx();
	} //	assignIdentityPartner

	/** Returns the single attribute that holds an identity role in the set of the instance. */
	private static MAttribute identityAttribute(Properties ctx, int asiId, String identityRole, boolean write,
		String trx)
	{
		if (!OWNER.equals(identityRole) && !AUTHOR.equals(identityRole))
			throw new AdempiereException("El rol de identidad de atributo no es válido.");
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiId, trx);
		// The write flag is passed through, so reads and writes are checked on the instance with
		// matching intent.
		ProductionAccess.requireRecord(ctx, asi, write);
		MRole role = MRole.getDefault(ctx, false);
		int instanceTable = MTable.getTable_ID("M_AttributeInstance");
		int valueColumn = MColumn.getColumn_ID("M_AttributeInstance", "AJ_ReferenceRecord_ID");
		// The negated flag asks for read-only access when reading and write access when writing.
		if (instanceTable <= 0 || valueColumn <= 0 || role == null
			|| !role.isTableAccess(instanceTable, !write)
			|| !role.isColumnAccess(instanceTable, valueColumn, !write))
			throw new AdempiereException("El rol no tiene permiso para consultar o modificar esta identidad.");
		//	Only active attributes of this set may define the identity.
		List<MAttribute> attributes = new Query(ctx, "M_Attribute",
			"IsActive='Y' AND IsInstanceAttribute='Y' AND AttributeValueType='R' "
			+ "AND AJ_IdentityRole=? AND AD_Client_ID IN (0,?) AND EXISTS "
			+ "(SELECT 1 FROM M_AttributeUse u WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID "
			+ "AND u.M_AttributeSet_ID=? AND u.IsActive='Y')", trx)
			.setParameters(identityRole, Env.getAD_Client_ID(ctx), asi.getM_AttributeSet_ID())
			.list();
		// Only a read with no matching attribute returns null. A write with none, or any call with
		// more than one, throws.
		if (attributes.isEmpty() && !write)
			return null;
		if (attributes.size() != 1)
			throw new AdempiereException("Configure un único atributo de búsqueda para la identidad "
				+ identityRole + " en este conjunto.");
		MAttribute attribute = attributes.get(0);
		int ref = attribute.get_ValueAsInt("AJ_LookupReference_ID");
		// The attribute's reference must have exactly one ref-table row pointing to C_BPartner
		// with key C_BPartner_ID.
		if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Ref_Table r "
			+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=r.AD_Table_ID "
			+ "JOIN adempiere.AD_Column k ON k.AD_Column_ID=r.AD_Key AND k.AD_Table_ID=t.AD_Table_ID "
			+ "WHERE r.AD_Reference_ID=? AND t.TableName='C_BPartner' AND k.ColumnName='C_BPartner_ID'",
			ref) != 1)
			throw new AdempiereException("La identidad debe usar una referencia de socio de negocio válida.");
		return attribute;
	} //	identityAttribute

	/** Checks the actual identifier, company, role and active row state. */
	private static void requirePartner(Properties ctx, int id, boolean requireActive, String trx)
	{
		// The partner must exist in the current client, and must also be active when requireActive
		// is true. The count must be exactly 1.
		int client = Env.getAD_Client_ID(ctx);
		if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.C_BPartner WHERE "
			+ "C_BPartner_ID=? AND AD_Client_ID=?" + (requireActive ? " AND IsActive='Y'" : ""),
			id, client) != 1)
			throw new AdempiereException("El socio seleccionado no está disponible en la compañía actual.");
		MBPartner partner = new MBPartner(ctx, id, trx);
		// The partner record also goes through ProductionAccess.requireRecord with false.
		ProductionAccess.requireRecord(ctx, partner, false);
		MRole role = MRole.getDefault(ctx, false);
		int key = MColumn.getColumn_ID("C_BPartner", "C_BPartner_ID");
		// COALESCE turns a missing window into 0, which fails the check below.
		int window = DB.getSQLValueEx(trx, "SELECT COALESCE(AD_Window_ID,0) FROM adempiere.AD_Table "
			+ "WHERE AD_Table_ID=?", partner.get_Table_ID());
		// The role must be able to read the key column and have access to the partner table's
		// window.
		if (key <= 0 || !role.isColumnAccess(partner.get_Table_ID(), key, true)
			|| window <= 0 || role.getWindowAccess(window) == null)
			throw new AdempiereException("El rol no tiene acceso al socio seleccionado.");
	} //	requirePartner
} //	AttributeLookupService
