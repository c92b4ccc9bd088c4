/*
 * Reads and writes workshop records (vehicles, jewelry items, work orders and their contacts) for
 * the login client, checking the role's table, column, organization and record access at each
 * step. Read paths build SQL against the adempiere schema limited to the client, then drop rows
 * the MRole cannot see and return Row maps keyed by lowercase column names. Write paths run inside
 * transact under a shared workflow lock: they resolve the operating organization, validate
 * references, save the vehicle if there is one and create the order through createReception. That
 * method also logs an event and can add a first activity. WorkshopPolicy.columns is called before
 * each group of column reads.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopService {

	/**
	 * Maps a table name to the comma-separated columns that list selects after the id, client and
	 * org columns; list rejects a table with no entry.
	 */
	private static final Map<String, String> FIELDS = new LinkedHashMap<>();
	/**
	 * A result row keyed by lowercase column label; the accessors lowercase the key, so
	 * text("AD_User_ID") reads "ad_user_id".
	 */
	public static final class Row extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		public String text(String key) {
			Object v = get(key.toLowerCase());
			return v == null ? "" : v.toString();
		}
		/**
		 * Null or non-numeric values give 0, which callers treat as no reference; userNames, for
		 * example, skips ids of 0 or less.
		 */
		public int id(String key) {
			Object v = get(key.toLowerCase());
			return v instanceof Number ? ((Number) v).intValue() : 0;
		}
		/**
		 * Parses the string form of the value; a null value gives zero.
		 */
		public BigDecimal number(String key) {
			Object v = get(key.toLowerCase());
			return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
		}
		/**
		 * Accepts both the "Y" of character flag columns and "true", the string form of a Boolean
		 * value.
		 */
		public boolean yes(String key) {
			return "Y".equals(text(key)) || "true".equals(text(key));
		}
	}
	/**
	 * Selector search over a fixed set of tables, which also limits the table name that is
	 * concatenated into the SQL. The query caps results at 51. Rows that then fail the org or
	 * record access check are not replaced, so fewer may be returned.
	 */
	private List<Row> choices(Properties ctx, String table, String search, Boolean service) {
		if (!Arrays.asList("C_BPartner", "M_Product", "M_Warehouse", "M_PriceList",
				"C_Charge", "AD_User", "M_Locator", "M_AttributeSetInstance").contains(table))
			throw new IllegalArgumentException("Selector no disponible.");
		boolean locator = "M_Locator".equals(table), asi = "M_AttributeSetInstance".equals(table);
		// Locators are labelled by Value, attribute set instances by Description and all others by
		// Name; choiceName applies the same rule.
		String label = locator ? "Value" : asi ? "Description" : "Name";
		WorkshopPolicy.columns(ctx, table, false, table + "_ID", "AD_Client_ID", "AD_Org_ID", label);
		boolean code = "M_Product".equals(table) || "C_BPartner".equals(table);
		if (code) WorkshopPolicy.columns(ctx, table, false, "Value");
		// For products and partners the code is joined to the label, so value "P01" and name
		// "Ring" show as "P01 · Ring". The search matches this combined text, so typing a code
		// also finds the row. Price lists are limited to sales lists.
		String display = code ? "COALESCE(Value,'')||' · '||" + label : label,
				filter = "M_PriceList".equals(table) ? " AND IsSOPriceList='Y'" : "";
		// A null service adds no type filter; true keeps non-stocked services and false keeps
		// stocked items. The added clause names product columns.
		if (service != null) {
			WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
			filter += service
					? " AND ProductType='S' AND IsStocked='N'"
					: " AND ProductType='I' AND IsStocked='Y'";
		}
		List<Row> found = new ArrayList<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		int tid = MTable.get(ctx, table).get_ID();
		// Ordering by label, then id, keeps the order stable among equal labels; ILIKE makes the
		// match case-insensitive.
		try (PreparedStatement p = DB.prepareStatement("SELECT " + table + "_ID,AD_Org_ID," + display
				+ " FROM adempiere." + table + " WHERE AD_Client_ID=? AND IsActive='Y' AND COALESCE(" + display
				+ ",'') ILIKE ?" + filter + " ORDER BY " + label + "," + table + "_ID LIMIT 51", null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			p.setString(2, "%" + clean(search) + "%");
			try (ResultSet r = p.executeQuery()) {
				// Access is checked per row in Java, after the query has run.
				while (r.next())
					if (role.isOrgAccess(r.getInt(2), false)
							&& role.isRecordAccess(tid, r.getInt(1), true)) {
						Row row = new Row();
						row.put("id", r.getInt(1));
						row.put("name", r.getString(3));
						found.add(row);
					}
			}
			return found;
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo consultar el selector.", ex);
		}
	}
	/**
	 * Ids of 0 or less return "" without a query; otherwise requireChoice checks access before the
	 * record is loaded.
	 */
	public String choiceName(Properties ctx, String table, int id) {
		if (id <= 0)
			return "";
		requireChoice(ctx, table, id, false);
		String label = "M_Locator".equals(table) ? "Value"
				: "M_AttributeSetInstance".equals(table) ? "Description" : "Name";
		WorkshopPolicy.columns(ctx, table, false, label);
		return po(ctx, table, id, null).get_ValueAsString(label);
	}
	/**
	 * Collects the distinct positive AD_User_ID values of the activities and reads them in one
	 * query. The ids {5,9} give "?,?", bound at positions 2 and 3 after the client at position 1.
	 * Users failing the access checks are left out, so the map may lack some ids.
	 */
	public Map<Integer, String> userNames(Properties ctx, List<Row> activities) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Row a : activities)
			if (a.id("AD_User_ID") > 0)
				ids.add(a.id("AD_User_ID"));
		Map<Integer, String> names = new LinkedHashMap<>();
		if (ids.isEmpty())
			return names;
		WorkshopPolicy.columns(ctx, "AD_User", false, "AD_User_ID", "Name", "AD_Client_ID", "AD_Org_ID");
		MRole role = WorkshopPolicy.require(ctx, false);
		int table = MTable.get(ctx, "AD_User").get_ID();
		String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT AD_User_ID,Name,AD_Org_ID FROM adempiere.AD_User WHERE AD_Client_ID=? AND AD_User_ID IN ("
						+ marks + ")", null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			int n = 2;
			for (int id : ids)
				p.setInt(n++, id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					if (role.isOrgAccess(r.getInt(3), false)
							&& role.isRecordAccess(table, r.getInt(1), true))
						names.put(r.getInt(1), r.getString(2));
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron consultar los responsables.", ex);
		}
		return names;
	}
	/**
	 * True only when the dictionary has both the brand and the flavor column on the vehicle table.
	 */
	public static boolean hasVehicleCatalogs() {
		return MColumn.getColumn_ID("AJ_WorkshopVehicle", "AJ_Brand_ID") > 0
				&& MColumn.getColumn_ID("AJ_WorkshopVehicle", "AJ_Flavor_ID") > 0;
	}
	/**
	 * Requires table read access plus column access to the id, Name, Value and IsActive of both
	 * catalogs. An unknown table or column, which has an id of 0 or less, gives false.
	 */
	public static boolean canReadVehicleCatalogs(Properties ctx) {
		MRole role = WorkshopPolicy.require(ctx, false);
		for (String table : new String[] { "AJ_Brand", "AJ_Flavor" }) {
			int tableId = MTable.getTable_ID(table);
			if (tableId <= 0 || !role.isTableAccess(tableId, true))
				return false;
			for (String column : new String[] { table + "_ID", "Name", "Value", "IsActive" }) {
				int columnId = MColumn.getColumn_ID(table, column);
				if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true))
					return false;
			}
		}
		return true;
	}
	/**
	 * Same as the transactional overload, with no transaction name.
	 */
	private List<Row> list(Properties ctx, String table, String where, Object[] args, String order, int offset, int limit, boolean shared) {
		return list(ctx, table, where, args, order, offset, limit, shared, null);
	}
	/**
	 * Generic paged read. where and order are inserted as SQL text, and args bind from position 2,
	 * after the client id.
	 */
	private List<Row> list(Properties ctx, String table, String where, Object[] args, String order, int offset, int limit, boolean shared, String tx) {
		WorkshopPolicy.require(ctx, false);
		String fields = FIELDS.get(table);
		if (fields == null)
			throw new IllegalArgumentException("Catálogo no disponible.");
		// Without readable catalogs the brand and flavor ids are dropped from the select; this
		// relies on the entry containing the exact text ",AJ_Brand_ID,AJ_Flavor_ID".
		if ("AJ_WorkshopVehicle".equals(table) && (!hasVehicleCatalogs() || !canReadVehicleCatalogs(ctx)))
			fields = fields.replace(",AJ_Brand_ID,AJ_Flavor_ID", "");
		String cols = table + "_ID,AD_Client_ID,AD_Org_ID," + fields;
		WorkshopPolicy.columns(ctx, table, false, cols.split(","));
		MRole role = WorkshopPolicy.require(ctx, false);
		String allowedOrgs = role.getOrgWhere(false);
		// Keeps rows of org 0 or of an org owned by the same client. The role's org clause is
		// qualified with the table name so it does not bind to the subquery alias owner.
		String sql = "SELECT " + cols + " FROM adempiere." + table
				+ " WHERE AD_Client_ID=? AND (AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org owner "
				+ "WHERE owner.AD_Org_ID=" + table + ".AD_Org_ID AND owner.AD_Client_ID=" + table
				+ ".AD_Client_ID))"
				+ (allowedOrgs == null ? ""
						: " AND (" + allowedOrgs.replace("AD_Org_ID", table + ".AD_Org_ID") + ")")
				+ " AND (" + where + ") ORDER BY " + order;
		// Paging takes 1-based first and last row numbers: offset 20 with limit 10 gives rows 21
		// to 30, and a negative offset counts as 0.
		sql = DB.getDatabase().addPagingSQL(sql, Math.max(0, offset) + 1, Math.max(0, offset) + limit);
		List<Row> result = new ArrayList<>();
		try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			int n = 2;
			for (Object arg : args)
				p.setObject(n++, arg);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					// Skipped rows are not replaced, so a page can come back short.
					if (!role.isOrgAccess(r.getInt("AD_Org_ID"), false))
						continue;
					Row row = new Row();
					for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
						row.put(r.getMetaData().getColumnLabel(i).toLowerCase(), r.getObject(i));
					result.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron cargar los datos del taller.", ex);
		}
		WorkshopPolicy.require(ctx, false);
		return result;
	}
	/**
	 * Receives with no standard job; a jobId of 0 means none.
	 */
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle, Map<String, Object> order) {
		return receive(ctx, vehicleId, vehicle, order, 0);
	}
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle, Map<String, Object> order, int jobId) {
		return receive(ctx, vehicleId, vehicle, order, jobId, null);
	}
	/**
	 * A null inspection saves no inspection data.
	 */
	public int receive(Properties ctx, int vehicleId, Map<String, Object> vehicle,
			Map<String, Object> order, int jobId, String inspection) {
		if (jobId < 0)
			throw new IllegalArgumentException("Trabajo estándar no válido.");
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			int orgId = operatingOrganization(ctx, tx);
			Map<String, Object> v = new LinkedHashMap<>(vehicle);
			// VIN and Value go through clean and are uppercased with the root locale, so the
			// result does not depend on the default locale.
			for (String key : new String[] { "VIN", "Value" })
				v.put(key, clean(v.get(key)).toUpperCase(Locale.ROOT));
			int partner = integer(order.get("C_BPartner_ID"));
			requirePartner(ctx, partner, false);
			// A positive vehicleId must match a row of the client. FOR UPDATE locks that row until
			// the transaction ends, so concurrent receptions of the same vehicle wait.
			if (vehicleId > 0 && DB.getSQLValueEx(tx, "SELECT AJ_WorkshopVehicle_ID FROM adempiere.AJ_WorkshopVehicle "
					+ "WHERE AJ_WorkshopVehicle_ID=? AND AD_Client_ID=? FOR UPDATE",
					vehicleId, Env.getAD_Client_ID(ctx)) != vehicleId)
				throw new IllegalArgumentException("Vehículo no disponible.");
			PO car = po(ctx, "AJ_WorkshopVehicle", vehicleId, tx);
			// For an existing vehicle, write access is checked and, when catalogs exist but no
			// catalog id was sent, the stored Brand and Model text is kept.
			if (vehicleId > 0) {
				WorkshopPolicy.record(ctx, car, true);
				if (hasVehicleCatalogs()) {
					if (!v.containsKey("AJ_Brand_ID"))
						v.put("Brand", car.get_ValueAsString("Brand"));
					if (!v.containsKey("AJ_Flavor_ID"))
						v.put("Model", car.get_ValueAsString("Model"));
				}
			} else {
				// A new vehicle takes the login client and the operating organization.
				car.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
				car.setAD_Org_ID(orgId);
			}
			// Catalog ids replace the Brand and Model text with the catalog name, capped at 60 and
			// 80 code points.
			int brandId = integer(v.get("AJ_Brand_ID")), flavorId = integer(v.get("AJ_Flavor_ID"));
			if (brandId > 0)
				v.put("Brand", vehicleCatalogName(ctx, "AJ_Brand", brandId, orgId, tx, 60));
			if (flavorId > 0)
				v.put("Model", vehicleCatalogName(ctx, "AJ_Flavor", flavorId, orgId, tx, 80));
			validateReception(v, order);
			v.put("C_BPartner_ID", partner);
			put(ctx, car, v);
			car.saveEx();
			// Any active, undelivered order on the vehicle blocks the reception; the check runs
			// after the vehicle is saved.
			if (DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopOrder WHERE "
					+ "AJ_WorkshopVehicle_ID=? AND AD_Client_ID=? "
					+ "AND IsDelivered='N' AND IsActive='Y'",
					car.get_ID(), Env.getAD_Client_ID(ctx)) > 0)
				throw new IllegalArgumentException("Este vehículo ya tiene una orden abierta.");
			// The order map is copied because createReception writes into the map it receives.
			int orderId = createReception(ctx, orgId, partner, car.get_ID(), 0,
					snapshot(v), new LinkedHashMap<>(order), jobId, tx);
			// The inspection is saved against the order as fetched again through requireOrder.
			if (inspection != null)
				VehicleInspection.save(WorkshopPolicy.requireOrder(ctx, orderId, tx, true, true), inspection);
			return orderId;
		});
	}

	/**
	 * Resolves the name (or, failing that, the value) of a vehicle catalog entry,
	 * truncated to at most maxLength code points.
	 */
	private static String vehicleCatalogName(Properties ctx, String table, int id, int orgId,
			String tx, int maxLength) {
		WorkshopPolicy.columns(ctx, table, false, "Name", "Value", "IsActive");
		PO entry = receptionReference(ctx, table, id, orgId, tx);
		String name = clean(entry.get_Value("Name"));
		if (name.isEmpty())
			name = clean(entry.get_Value("Value"));
		// Counting code points keeps surrogate pairs whole: a 62-code-point name with limit 60
		// keeps its first 60.
		int points = name.codePointCount(0, name.length());
		return points <= maxLength ? name : name.substring(0, name.offsetByCodePoints(0, maxLength));
	}

	/**
	 * Fields are validated before the transaction opens; a missing product is recorded as "joya"
	 * alongside whatever validateReceptionFields adds.
	 */
	public int receiveJewelry(Properties ctx, int productId, int partnerId, String reason, String comments, int jobId) {
		List<String> missing = new ArrayList<>();
		if (productId <= 0)
			missing.add("joya");
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("C_BPartner_ID", partnerId);
		data.put("Description", reason);
		data.put("InternalComments", comments);
		validateReceptionFields(data, missing);
		if (jobId < 0)
			throw new IllegalArgumentException("Trabajo estándar no válido.");
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			int orgId = operatingOrganization(ctx, tx);
			WorkshopPolicy.columns(ctx, "C_BPartner", false, "IsCustomer", "IsActive");
			PO partner = receptionReference(ctx, "C_BPartner", partnerId, orgId, tx);
			// The partner must be flagged as a customer, and the product must be of type I.
			if (!partner.get_ValueAsBoolean("IsCustomer"))
				throw new IllegalArgumentException("Selecciona un socio habilitado como cliente.");
			WorkshopPolicy.columns(ctx, "M_Product", false, "Name", "Value", "ProductType", "IsActive");
			PO product = receptionReference(ctx, "M_Product", productId, orgId, tx);
			if (!"I".equals(product.get_ValueAsString("ProductType")))
				throw new IllegalArgumentException("Selecciona un producto de tipo Artículo para la joya.");
			String code = clean(product.get_Value("Value")), name = clean(product.get_Value("Name"));
			// Code "J12" and name "Ring" give "J12 · Ring"; an empty code gives the name alone.
			String identity = code.isEmpty() ? name : code + " · " + name;
			return createReception(ctx, orgId, partnerId, 0, productId, identity, data, jobId, tx);
		});
	}

	/**
	 * Loads the record and checks read access. It then requires the record to be active and to
	 * belong to org 0 or to the workshop's org.
	 */
	private static PO receptionReference(Properties ctx, String table, int id, int orgId, String tx) {
		PO row = po(ctx, table, id, tx);
		WorkshopPolicy.record(ctx, row, false);
		if (!row.isActive() || row.getAD_Org_ID() != 0 && row.getAD_Org_ID() != orgId)
			throw new IllegalArgumentException(
					"Selecciona un registro activo y disponible para la organización del taller.");
		return row;
	}

	/**
	 * Fills data, so the caller's map is changed. The order is saved once to get its id, with a
	 * random "N-" number as placeholder. It is saved again with DocumentNo "OT-" followed by that
	 * id.
	 */
	private int createReception(Properties ctx, int orgId, int partner, int vehicleId,
			int jewelryId, String identity, Map<String, Object> data, int jobId, String tx) {
		PO visit = po(ctx, "AJ_WorkshopOrder", 0, tx);
		visit.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
		visit.setAD_Org_ID(orgId);
		data.put("C_BPartner_ID", partner);
		validateOrderSettings(ctx, visit, data);
		// Jewelry orders store the product, have no vehicle and clear KmReading.
		data.put("AJ_WorkshopVehicle_ID", vehicleId > 0 ? vehicleId : null);
		if (jewelryId > 0) {
			data.put("M_Product_ID", jewelryId);
			data.put("KmReading", null);
		}
		data.put("DateDoc", new Timestamp(System.currentTimeMillis()));
		// New orders start in status R, unapproved and undelivered; a stageResponsible result of 0
		// or less leaves them unassigned.
		data.put("WorkshopStatus", "R");
		data.put("IsApproved", false);
		data.put("IsDelivered", false);
		int owner = stageResponsible(ctx, "R");
		data.put("AD_User_ID", owner > 0 ? owner : null);
		data.put("VehicleSnapshot", identity);
		data.put("ClientSnapshot", customerSnapshot(ctx, partner, tx));
		data.put("DocumentNo", "N-" + UUID.randomUUID().toString().substring(0, 20));
		put(ctx, visit, data);
		applyDefaults(ctx, visit, tx);
		// The context warehouse is used only when the defaults set none. It must also pass
		// requireChoice and belong to the same org, and it is validated as an order setting first.
		int warehouseId = Env.getContextAsInt(ctx, "#M_Warehouse_ID");
		if (value(visit, "M_Warehouse_ID") == 0 && warehouseId > 0) {
			requireChoice(ctx, "M_Warehouse", warehouseId, false);
			if (po(ctx, "M_Warehouse", warehouseId, tx).getAD_Org_ID() == orgId) {
				Map<String, Object> warehouse = Map.of("M_Warehouse_ID", warehouseId);
				validateOrderSettings(ctx, visit, warehouse);
				put(ctx, visit, warehouse);
			}
		}
		visit.saveEx();
		visit.set_ValueOfColumn("DocumentNo", "OT-" + visit.get_ID());
		visit.saveEx();
		WorkshopPolicy.event(ctx, visit.get_ID(), vehicleId > 0 ? "Vehículo recepcionado" : "Joya recepcionada",
				tx);
		// The standard job's activity is added in the same transaction.
		if (jobId > 0)
			addActivityInTx(ctx, visit, jobId, 0, tx);
		return visit.get_ID();
	}

	/**
	 * Checks access to the partner, then reads without a transaction.
	 */
	public Row customerInfo(Properties ctx, int id) {
		requirePartner(ctx, id, false);
		return customerInfo(ctx, id, null);
	}
	/**
	 * Returns the partner's name and taxid plus the name and phone of its first accessible active
	 * contact, in AD_User_ID order. With no such contact those keys are absent, and text reads
	 * them as "".
	 */
	private static Row customerInfo(Properties ctx, int id, String tx) {
		PO partner = po(ctx, "C_BPartner", id, tx);
		WorkshopPolicy.record(ctx, partner, false);
		WorkshopPolicy.columns(ctx, "C_BPartner", false, "Name", "TaxID");
		Row row = new Row();
		row.put("name", partner.get_Value("Name"));
		row.put("taxid", partner.get_Value("TaxID"));
		WorkshopPolicy.columns(ctx, "AD_User", false, "Name", "Phone", "C_BPartner_ID");
		MRole role = WorkshopPolicy.require(ctx, false);
		int tid = MTable.get(ctx, "AD_User").get_ID();
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_User_ID,AD_Org_ID,Name,Phone FROM adempiere.AD_User "
				+ "WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' ORDER BY AD_User_ID", tx)) {
			p.setInt(1, id);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet r = p.executeQuery()) {
				// The first accessible contact supplies the name and phone.
				while (r.next())
					if (role.isOrgAccess(r.getInt(2), false)
							&& role.isRecordAccess(tid, r.getInt(1), true)) {
						row.put("contact", r.getString(3));
						row.put("phone", r.getString(4));
						break;
					}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo cargar el contacto del cliente.", ex);
		}
		return row;
	}
	/**
	 * Appends non-empty parts in the order taxid, phone, contact: name "Client A", taxid "1-9" and
	 * phone "555" give "Client A · RUT 1-9 · Tel. 555".
	 */
	private static String customerSnapshot(Properties ctx, int id, String tx) {
		Row row = customerInfo(ctx, id, tx);
		String name = row.text("name");
		for (String key : new String[] { "taxid", "phone", "contact" })
			if (!row.text(key).isEmpty())
				name += " · " + ("taxid".equals(key) ? "RUT " : "phone".equals(key) ? "Tel. " : "Contacto ")
						+ row.text(key);
		return name;
	}
	/**
	 * Runs in its own transaction under the shared lock and fetches the order through requireOrder
	 * before adding the activity.
	 */
	public void addActivity(Properties ctx, int orderId, int jobId, int jobLineId) {
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			addActivityInTx(ctx, order, jobId, jobLineId, tx);
			return null;
		});
	}

}
