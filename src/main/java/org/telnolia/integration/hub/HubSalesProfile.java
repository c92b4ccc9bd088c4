/*
 * Maps a fixed set of sales-profile setting keys to a label, a table and a key column, then uses
 * that map both to list searchable, access-filtered record choices and to validate a saved JSON
 * settings profile. The public choice methods run choicesAuthorized inside
 * AssistantSecurity.readAuthorized. choicesAuthorized checks administrator, table or window, and
 * column read rights, builds SQL only from the fixed map, and drops rows the role cannot access.
 * validateProfile re-checks every saved nonzero id for access, activity and type, and adds
 * stricter rules when the profile is about to run. readAll and writeAll check column-level read or
 * write rights on every active dictionary column of a table.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/** Sales profile field mapping and validated choice lookup for an integration store. */
public final class HubSalesProfile
{
	private static final String SERVICE_PRODUCT_FILTER = "ProductType='S' AND IsStocked='N'";
	/**
	 * Each value holds the label, the table name and the key column, in that order. Table and
	 * column names are concatenated into SQL, so only these fixed entries ever reach the queries.
	 * Insertion order is kept, so fields() and the key loops follow this order.
	 */
	private static final java.util.Map<String, String[]> FIELDS = new java.util.LinkedHashMap<>();
	static
	{
		FIELDS.put("C_DocTypeTarget_ID", new String[] { "Documento de venta", "C_DocType", "C_DocType_ID" });
		FIELDS.put("M_PriceList_ID", new String[] { "Lista de precios de venta", "M_PriceList", "M_PriceList_ID" });
		FIELDS.put("M_Warehouse_ID", new String[] { "Bodega de la tienda", "M_Warehouse", "M_Warehouse_ID" });
		FIELDS.put("SalesRep_ID", new String[] { "Vendedor con socio asociado", "AD_User", "AD_User_ID" });
		FIELDS.put("C_Country_ID", new String[] { "País predeterminado", "C_Country", "C_Country_ID" });
		FIELDS.put("C_Region_ID", new String[] { "Región predeterminada", "C_Region", "C_Region_ID" });
		FIELDS.put("C_City_ID", new String[] { "Ciudad predeterminada", "C_City", "C_City_ID" });
		FIELDS.put("C_BP_Segment_ID", new String[] { "Segmento de clientes", "C_BP_Segment", "C_BP_Segment_ID" });
		FIELDS.put("C_BP_SalesGroup_ID", new String[] { "Grupo de ventas", "C_BP_SalesGroup", "C_BP_SalesGroup_ID" });
		FIELDS.put("BP_SalesRep_ID", new String[] { "Vendedor de clientes", "AD_User", "AD_User_ID" });
		FIELDS.put("ShippingProduct_ID", new String[] { "Producto de flete (servicio)", "M_Product", "M_Product_ID" });
		FIELDS.put("DiscountProduct_ID", new String[] { "Producto de descuento (servicio)", "M_Product", "M_Product_ID" });
	}

	private HubSalesProfile()
	{
	}

	/**
	 * Returns a new map of key to label on each call, so callers cannot change FIELDS through it.
	 */
	public static java.util.Map<String, String> fields()
	{
		java.util.Map<String, String> result = new java.util.LinkedHashMap<>();
		FIELDS.forEach((k, v) -> result.put(k, v[0]));
		return result;
	}

	/** Searches one authorized choice under Role, tenant and AI field limits. */
	public static java.util.Map<Integer, String> choices(Properties ctx, String key, String search, int selected)
	{
		return AssistantSecurity.readAuthorized(ctx, () -> choicesAuthorized(ctx, key, search, selected, false));
	}

	/** Loads the labels of every saved assignment; tables come only from the fixed field list. */
	public static java.util.Map<String, java.util.Map<Integer, String>> profileChoices(Properties ctx, String settings)
	{
		return profileChoices(ctx, settings, FIELDS.keySet());
	}

	/**
	 * settings must parse as a JSON object, and it is parsed before any authorization check. A key
	 * with no numeric value gives optInt 0, and with initial set that key maps to an empty map. A
	 * key outside FIELDS throws IllegalArgumentException.
	 */
	public static java.util.Map<String, java.util.Map<Integer, String>> profileChoices(Properties ctx, String settings,
			java.util.Set<String> keys)
	{
		JSONObject p = new JSONObject(settings);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			java.util.Map<String, java.util.Map<Integer, String>> result = new java.util.LinkedHashMap<>();
			for (String key : keys)
			{
				result.put(key, choicesAuthorized(ctx, key, "", p.optInt(key), true));
			}
			return result;
		});
	}

	private static java.util.Map<Integer, String> choicesAuthorized(Properties ctx, String key, String search,
			int selected, boolean initial)
	{
		// All rights checks run before the early return below, so even an empty initial lookup
		// needs administrator, table and column rights.
		HubPolicy.requireAdministrator(ctx);
		String[] f = FIELDS.get(key);
		if (f == null)
		{
			throw new IllegalArgumentException("Campo no disponible.");
		}
		MRole role = HubPolicy.require(ctx, false);
		int table = HubPolicy.table(f[1]);
		// City read rights come from the City window rather than the table; every other key needs
		// table read.
		if ("C_City_ID".equals(key))
		{
			AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_City"));
		}
		else
		{
			AssistantSecurity.requireTableRead(ctx, table);
		}
		HubPolicy.columns(ctx, f[1], false, f[2], "Name", "AD_Client_ID", "AD_Org_ID", "IsActive");
		if (serviceProductField(key))
		{
			HubPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
		}
		// Country, region and city rows may belong to tenant 0 as well as the login tenant; all
		// other tables must match the login tenant exactly.
		boolean publicGeo = key.startsWith("C_Country") || key.startsWith("C_Region") || key.startsWith("C_City");
		if (initial && selected <= 0)
		{
			return new java.util.LinkedHashMap<>();
		}
		// Placeholders are 1 tenant, 2 name pattern and 3 id. Because of the OR, the selected id
		// is returned even when its name does not match the search.
		String sql = "SELECT " + f[2] + ",Name FROM adempiere." + f[1] + " WHERE AD_Client_ID"
				+ (publicGeo ? " IN (0,?)" : "=?") + " AND IsActive='Y' AND (Name ILIKE ? OR " + f[2] + "=?)";
		if ("C_DocTypeTarget_ID".equals(key))
		{
			sql += " AND IsSOTrx='Y' AND DocBaseType='SOO'";
		}
		if ("M_PriceList_ID".equals(key))
		{
			sql += " AND IsSOPriceList='Y'";
		}
		if ("SalesRep_ID".equals(key))
		{
			sql += " AND C_BPartner_ID>0";
		}
		if (serviceProductField(key))
		{
			sql += " AND ProductType='S' AND IsStocked='N'";
		}
		// Keeps rows in organization 0 or in an organization of the same tenant as the row.
		sql += " AND (AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org choice_org WHERE choice_org.AD_Org_ID="
				+ f[1] + ".AD_Org_ID AND choice_org.AD_Client_ID=" + f[1] + ".AD_Client_ID))";
		// An initial lookup adds a fourth placeholder, so only the saved id can come back.
		if (initial)
		{
			sql += " AND " + f[2] + "=?";
		}
		// The role access rule is applied before ORDER BY and LIMIT are appended, so at most 101
		// rows come back, sorted by name and then id.
		sql = HubPolicy.access(role, sql, f[1]) + " ORDER BY Name," + f[2] + " LIMIT 101";
		java.util.Map<Integer, String> result = new java.util.LinkedHashMap<>();
		try (PreparedStatement s = DB.prepareStatement(sql, null))
		{
			s.setInt(1, Env.getAD_Client_ID(ctx));
			// A null or blank search gives "%%", which matches every non-null name. For example, "
			// ven " becomes "%ven%", matched without regard to case by ILIKE.
			s.setString(2, "%" + (search == null ? "" : search.trim()) + "%");
			s.setInt(3, selected);
			if (initial)
			{
				s.setInt(4, selected);
			}
			try (ResultSet r = s.executeQuery())
			{
				while (r.next())
				{
					int id = r.getInt(1);
					// Rows the role has no record access to are left out of the choices.
					if (role.isRecordAccess(table, id, true))
					{
						result.put(id, r.getString(2));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("No se pudieron cargar los parámetros de la integración.", e);
		}
		// When the selected id was cut by the limit, the search or the filters, it is checked for
		// record read on its own. It is then loaded by id, so the current value still shows. That
		// name lookup checks only that the row is active and, for products, that it is a service.
		if (selected > 0 && !result.containsKey(selected))
		{
			if ("C_City_ID".equals(key))
			{
				requireCity(ctx, selected);
			}
			else
			{
				AssistantSecurity.requireRecordRead(ctx, table, selected);
			}
			String value = DB.getSQLValueStringEx(null,
					"SELECT Name FROM adempiere." + f[1] + " WHERE " + f[2] + "=? AND IsActive='Y'"
							+ (serviceProductField(key) ? " AND ProductType='S' AND IsStocked='N'" : ""),
					selected);
			// A null name means the record is inactive or unknown, and it is left out.
			if (value != null)
			{
				result.put(selected, value);
			}
		}
		return result;
	}

	private static boolean serviceProductField(String key)
	{
		return "ShippingProduct_ID".equals(key) || "DiscountProduct_ID".equals(key);
	}

	/** Validates the saved profile for persistence and, optionally, for execution. */
	public static void validateProfile(Properties ctx, HubTypes.Connection row, boolean execute, boolean currentSales)
	{
		// Checks run in this order for each saved key: record or city read, active row, type rule,
		// role record access. The first failure throws.
		JSONObject p = new JSONObject(row.settings);
		MRole role = HubPolicy.require(ctx, false);
		for (java.util.Map.Entry<String, String[]> f : FIELDS.entrySet())
		{
			// Missing, zero or non-numeric values count as unset and are skipped. Negative ids are
			// still checked.
			int id = p.optInt(f.getKey(), 0);
			if (id == 0)
			{
				continue;
			}
			String tn = f.getValue()[1];
			int tid = HubPolicy.table(tn);
			if ("C_City_ID".equals(f.getKey()))
			{
				requireCity(ctx, id);
			}
			else
			{
				AssistantSecurity.requireRecordRead(ctx, tid, id);
			}
			// The count must be exactly 1, so an inactive or missing record fails with the field
			// label.
			if (DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere." + tn + " WHERE " + f.getValue()[2] + "=? AND IsActive='Y'",
					id) != 1)
			{
				throw new IllegalArgumentException(
						"Un parámetro de la integración está inactivo. Revisa " + f.getValue()[0] + ".");
			}
			if ("C_DocTypeTarget_ID".equals(f.getKey()) && DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=? AND IsSOTrx='Y' AND DocBaseType='SOO' AND IsActive='Y'",
					id) != 1)
			{
				throw new IllegalArgumentException("Selecciona un documento de orden de venta.");
			}
			if ("M_PriceList_ID".equals(f.getKey()) && DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.M_PriceList WHERE M_PriceList_ID=? AND IsSOPriceList='Y' AND IsActive='Y'",
					id) != 1)
			{
				throw new IllegalArgumentException("Selecciona una lista de venta activa.");
			}
			if (serviceProductField(f.getKey()))
			{
				HubPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
				if (DB.getSQLValueEx(null,
						"SELECT count(*) FROM adempiere.M_Product WHERE M_Product_ID=? AND AD_Client_ID=? AND IsActive='Y' AND ProductType='S' AND IsStocked='N'",
						id, Env.getAD_Client_ID(ctx)) != 1)
				{
					throw new IllegalArgumentException("Selecciona un producto de tipo Servicio, no almacenable, para "
							+ f.getValue()[0] + ".");
				}
			}
			if (!role.isRecordAccess(tid, id, true))
			{
				throw new SecurityException("No tienes acceso a un parámetro de la tienda.");
			}
		}
		// Running needs these five keys. Region, city, segment, sales group, customer sales rep
		// and discount product may stay unset.
		if (execute)
		{
			for (String k : new String[] { "C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID", "SalesRep_ID",
					"ShippingProduct_ID" })
			{
				if (p.optInt(k, 0) <= 0)
				{
					throw new IllegalArgumentException("Completa los parámetros fijos: " + FIELDS.get(k)[0] + ".");
				}
			}
			// The sales rep's partner is read through the user in the connection row's tenant.
			// Read access to that partner record is then required.
			int partner = DB.getSQLValueEx(null,
					"SELECT C_BPartner_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					p.getInt("SalesRep_ID"), row.clientId);
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner);
			if (row.orgId <= 0)
			{
				throw new IllegalArgumentException("La ejecución requiere una tienda guardada en una organización específica.");
			}
			// Current sales also need the chosen price list to include tax and to be in currency
			// CLP.
			if (currentSales)
			{
				HubPolicy.columns(ctx, "M_PriceList", false, "IsTaxIncluded", "C_Currency_ID");
				if (DB.getSQLValueEx(null,
						"SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c ON c.C_Currency_ID=p.C_Currency_ID "
								+ "WHERE p.M_PriceList_ID=? AND p.AD_Client_ID=? AND p.IsTaxIncluded='Y' AND c.ISO_Code='CLP'",
						p.getInt("M_PriceList_ID"), row.clientId) != 1)
				{
					throw new IllegalArgumentException("Ventas vigentes requiere una lista de venta CLP con IVA incluido.");
				}
			}
		}
		// Stores the settings again as p reserializes them. No value is changed here.
		row.settings = p.toString();
	}

	// City access is checked through the City window, then against the role's record and SQL access.
	private static void requireCity(Properties ctx, int id)
	{
		// The id is checked against window rights, column rights and record access, and then
		// against a count query wrapped by the role's SQL access. That count must be exactly 1.
		MRole role = HubPolicy.require(ctx, false);
		int table = HubPolicy.table("C_City");
		AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_City"));
		HubPolicy.columns(ctx, "C_City", false, "C_City_ID", "Name", "AD_Client_ID", "AD_Org_ID", "IsActive");
		if (id <= 0 || !role.isRecordAccess(table, id, true))
		{
			throw new SecurityException("No tienes acceso a la ciudad predeterminada.");
		}
		String sql = HubPolicy.access(role,
				"SELECT count(*) FROM adempiere.C_City C_City WHERE C_City.C_City_ID=? AND C_City.AD_Client_ID IN (0,?) "
						+ "AND C_City.IsActive='Y' AND (C_City.AD_Org_ID=0 OR EXISTS (SELECT 1 FROM adempiere.AD_Org city_org "
						+ "WHERE city_org.AD_Org_ID=C_City.AD_Org_ID AND city_org.AD_Client_ID=C_City.AD_Client_ID))",
				"C_City");
		if (DB.getSQLValueEx(null, sql, id, Env.getAD_Client_ID(ctx)) != 1)
		{
			throw new SecurityException("No tienes acceso a la ciudad predeterminada.");
		}
	}

	/**
	 * Reads every active dictionary column of the table and requires read rights on all of them.
	 */
	static void readAll(Properties ctx, String table)
	{
		int tid = HubPolicy.table(table);
		AssistantSecurity.requireTableRead(ctx, tid);
		List<String> columns = new ArrayList<>();
		try (PreparedStatement s = DB.prepareStatement(
				"SELECT ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null))
		{
			s.setInt(1, tid);
			try (ResultSet r = s.executeQuery())
			{
				while (r.next())
				{
					columns.add(r.getString(1));
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("No se pudieron validar los campos de lectura del importador.", e);
		}
		// An empty column list is refused rather than treated as nothing to check.
		if (columns.isEmpty())
		{
			throw new SecurityException("El diccionario del importador está incompleto.");
		}
		HubPolicy.columns(ctx, table, false, columns.toArray(new String[0]));
	}

	/** Requires table write access and write access to every active updateable column. */
	static void writeAll(Properties ctx, String table)
	{
		int tid = HubPolicy.table(table);
		AssistantSecurity.requireTableWrite(ctx, tid);
		// Only updateable active columns are collected, and HubPolicy.columns is then called with
		// the write flag set.
		List<String> names = new ArrayList<>();
		try (PreparedStatement s = DB.prepareStatement(
				"SELECT ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND IsUpdateable='Y'", null))
		{
			s.setInt(1, tid);
			try (ResultSet r = s.executeQuery())
			{
				while (r.next())
				{
					names.add(r.getString(1));
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("No se pudieron validar los permisos del importador.", e);
		}
		if (names.isEmpty())
		{
			throw new SecurityException("El diccionario del importador está incompleto.");
		}
		HubPolicy.columns(ctx, table, true, names.toArray(new String[0]));
	}
}
