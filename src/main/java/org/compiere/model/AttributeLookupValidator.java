/*
 * Blocks deletion of rows that table-lookup attributes still point to. initialize reads the
 * dictionary and the PostgreSQL catalog for tables with a numeric key, then subscribes this
 * validator to model changes on each of them. registerAttribute adds tables later, but only
 * through the instance that was initialized without a client. On a before-delete event,
 * modelChange locks the row in its transaction and looks for attribute instances, and product
 * attribute values when that service is installed, that reference it. The registered set is shared
 * by these paths and guarded by synchronization.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/**
 * Protects rows of tables referenced by table-lookup attributes: a referenced
 * row cannot be deleted while an attribute instance or product attribute value
 * still points to it.
 */
public final class AttributeLookupValidator implements ModelValidator
{
	/** Instance registered without a client, used for registrations from attributes. */
	private static AttributeLookupValidator global;
	/**
	 * Lower-cased names of tables already subscribed, so a table registered again, in any letter
	 * case, is added to the engine only once.
	 */
	private final Set<String> registered = new HashSet<>();
	private ModelValidationEngine engine;
	/**
	 * Stays -1 for the instance initialized without a client, and getAD_Client_ID reports that
	 * value.
	 */
	private int clientId = -1;

	@Override
	public synchronized void initialize(ModelValidationEngine engine, MClient client)
	{
		this.engine = engine;
		this.clientId = client == null ? -1 : client.getAD_Client_ID();
		// Only the client-less instance is kept for registerAttribute; a later client-less
		// initialize replaces it.
		if (client == null)
			global = this;
		// Selects active tables whose active key column is stored as int4, int8 or numeric, either
		// directly or through a domain over those types, so that the key can be compared with the
		// integer record ID in modelChange.
		String sql = "SELECT DISTINCT t.TableName "
			+ "FROM adempiere.AD_Table t "
			+ "JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' "
			+ "JOIN pg_catalog.pg_namespace n ON n.nspname='adempiere' "
			+ "JOIN pg_catalog.pg_class p ON p.relnamespace=n.oid AND p.relname=lower(t.TableName) AND p.relkind IN ('r','p') "
			+ "JOIN pg_catalog.pg_attribute a ON a.attrelid=p.oid AND a.attname=lower(c.ColumnName) AND a.attnum>0 AND NOT a.attisdropped "
			+ "JOIN pg_catalog.pg_type y ON y.oid=a.atttypid "
			+ "LEFT JOIN pg_catalog.pg_type b ON b.oid=y.typbasetype AND y.typtype='d' "
			+ "WHERE t.IsActive='Y' AND c.IsActive='Y' "
			+ "AND COALESCE(b.typname,y.typname) IN ('int4','int8','numeric')";
		try (PreparedStatement ps = DB.prepareStatement(sql, null);
			ResultSet rs = ps.executeQuery())
		{
			while (rs.next()) register(rs.getString(1));
		}
		catch (SQLException ex)
		{
			throw new AdempiereException(
				"No fue posible activar la protección de atributos de búsqueda.", ex);
		}
	}

	/** Registers the table referenced by a table-lookup attribute. */
	static synchronized void registerAttribute(org.compiere.model.MAttribute attribute)
	{
		// Nothing happens until a client-less instance exists, or when the attribute's value type
		// is not R; the engine registration always goes through that global instance.
		if (global != null && "R".equals(attribute.getAttributeValueType()))
		{
			int ref = attribute.get_ValueAsInt("AJ_LookupReference_ID");
			String table = DB.getSQLValueStringEx(attribute.get_TrxName(),
				"SELECT t.TableName FROM adempiere.AD_Ref_Table r "
					+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=r.AD_Table_ID "
					+ "WHERE r.AD_Reference_ID=?", ref);
			global.register(table);
		}
	}

	/** Registers this validator for model changes on the given table, once per table. */
	private synchronized void register(String table)
	{
		// Skips null names, names that do not start with a letter followed by letters, digits or
		// underscores, and names already in the set.
		if (table == null || !table.matches("[A-Za-z][A-Za-z0-9_]*") || !registered.add(table.toLowerCase(Locale.ROOT))) return;
		engine.addModelChange(table, this);
	}

	@Override
	public String modelChange(PO row, int timing)
	{
		// before delete (3) and before delete replication (9)
		if (timing != 3
			&& timing != 9) return null;
		String table = row.get_TableName();
		// Rows without a positive ID, or whose table name fails the identifier pattern, are
		// allowed through without a check.
		if (row.get_ID() <= 0 || table == null || !table.matches("[A-Za-z][A-Za-z0-9_]*")) return null;
		String trx = row.get_TrxName();
		// A missing transaction vetoes the delete, because the row lock taken below only holds
		// until that transaction ends.
		if (trx == null || trx.trim().isEmpty())
			return "Eliminar un registro referenciado requiere una transacción.";
		String key = DB.getSQLValueStringEx(trx,
			"SELECT c.ColumnName FROM adempiere.AD_Column c "
				+ "WHERE c.AD_Table_ID=? AND c.IsKey='Y' AND c.IsActive='Y'",
			row.get_Table_ID());
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*"))
			return "No fue posible validar la clave del registro.";
		// Locks the row until the transaction ends and vetoes when the lookup does not return the
		// row's own ID, for example when the row is already gone.
		if (DB.getSQLValueEx(trx, "SELECT " + key + " FROM adempiere." + table
			+ " WHERE " + key + "=? FOR UPDATE", row.get_ID()) != row.get_ID())
			return "El registro ya no está disponible.";
		// Counts attribute instances whose type-R attribute has a lookup reference targeting this
		// table and whose stored record ID equals this row's ID.
		int references = DB.getSQLValueEx(trx,
			"SELECT COUNT(*) FROM adempiere.M_AttributeInstance i "
				+ "JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=i.M_Attribute_ID "
				+ "JOIN adempiere.AD_Ref_Table r ON r.AD_Reference_ID=a.AJ_LookupReference_ID "
				+ "WHERE a.AttributeValueType='R' AND r.AD_Table_ID=? AND i.AJ_ReferenceRecord_ID=?",
			row.get_Table_ID(), row.get_ID());
		// Runs only when no instance references the row; this query yields 1 on the first match,
		// so a positive result from either query vetoes the delete.
		if (references == 0 && ProductFixedAttributeService.isInstalled(trx))
			references = DB.getSQLValueEx(trx,
				"SELECT 1 FROM adempiere.AJ_ProductAttributeValue v "
					+ "JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=v.M_Attribute_ID "
					+ "JOIN adempiere.AD_Ref_Table r ON r.AD_Reference_ID=a.AJ_LookupReference_ID "
					+ "WHERE a.AttributeValueType='R' AND r.AD_Table_ID=? "
					+ "AND v.AJ_ReferenceRecord_ID=? LIMIT 1",
				row.get_Table_ID(), row.get_ID());
		return references > 0
			? "El registro está utilizado por un atributo de producto y no se puede eliminar."
			: null;
	}

	@Override
	public String docValidate(PO row, int timing) { return null; }

	@Override
	public int getAD_Client_ID() { return clientId; }

	@Override
	public String login(int org, int role, int user) { return null; }
}
