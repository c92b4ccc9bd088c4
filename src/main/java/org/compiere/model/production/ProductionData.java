/*
 * Reads and writes production tables by name through the application dictionary, without generated
 * model classes. get loads a record or, with id 0, a new one. create fills client, organization
 * and active flag on a new record. list adds a client filter to any where clause. lock takes a
 * PostgreSQL advisory lock for the transaction. number, id and text read columns with neutral
 * defaults.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Generic access helpers for production tables resolved through the dictionary. */
public final class ProductionData
{
	private ProductionData() {}

	/**
	 * True only when the dictionary gives the requirement table an ID above 0.
	 */
	public static boolean installed() { return MTable.getTable_ID("AJ_ProductionRequirement") > 0; }

	public static void requireTransaction(String trx)
	{
		if (trx == null || trx.isBlank()) throw new AdempiereException("La operación requiere una transacción de producción.");
	}

	public static PO get(Properties ctx, String table, int id, String trx)
	{
		MTable t = MTable.get(ctx, table);
		if (t == null || t.get_ID() <= 0) throw new AdempiereException("Falta instalar " + table + ".");
		PO po = t.getPO(id, trx);
		// Id 0 asks for a new record, so only positive IDs are compared with the loaded ID.
		if (po == null || (id > 0 && po.get_ID() != id)) throw new AdempiereException("No se encontró el registro de " + table + ".");
		return po;
	}

	public static PO create(Properties ctx, String table, int orgId, String trx)
	{
		// Getting id 0 returns an unsaved record; nothing is saved here.
		requireTransaction(trx); PO po = get(ctx, table, 0, trx); po.setAD_Org_ID(orgId);
		po.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx)); po.set_ValueOfColumn("IsActive", true); return po;
	}

	public static List<PO> list(Properties ctx, String table, String where, String order, String trx, Object... params)
	{
		// The caller's clause is wrapped in parentheses so an OR inside it cannot escape the
		// client filter. The params bind to its placeholders in order.
		return new Query(ctx, table, "AD_Client_ID=" + Env.getAD_Client_ID(ctx) + " AND (" + where + ")", trx)
			.setParameters(params).setOrderBy(order).list();
	}

	public static void lock(String key, String trx)
	{
		requireTransaction(trx);
		// The call blocks until no other transaction holds the same key and releases at commit or
		// rollback. The string key is hashed to a 64-bit number with seed 0. The result is cast to
		// text so the string helper can read the void return.
		DB.getSQLValueStringEx(trx, "SELECT pg_advisory_xact_lock(hashtextextended(?,0))::text", key);
	}

	public static BigDecimal number(PO po, String column)
	{
		Object value = po.get_Value(column);
		// Null yields zero. Other types go through toString, so Integer 12 becomes 12, and a
		// non-numeric string throws NumberFormatException.
		return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	/**
	 * A missing column yields 0 here and an empty string in text, instead of failing.
	 */
	public static int id(PO po, String column) { return po.get_ColumnIndex(column) < 0 ? 0 : po.get_ValueAsInt(column); }
	public static String text(PO po, String column) { Object value = po.get_ColumnIndex(column) < 0 ? null : po.get_Value(column); return value == null ? "" : value.toString(); }
	public static Timestamp now() { return new Timestamp(System.currentTimeMillis()); }
}
