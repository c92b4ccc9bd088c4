/*
 * Looks up and creates vehicle brand and model records in two catalog tables, passing every read
 * and write through organization and role checks. Searches and single-record lookups run inside
 * AssistantSecurity.readAuthorized. Each one confirms that the organization is the session's
 * operating one, then builds its SQL through authorizedSelectionSql, so client, organization,
 * active-flag and role-access filters are the same everywhere. Creation validates its input first.
 * Inside a WorkshopService transaction it then re-checks creation access, saves through the
 * generic model and reads the new row back with the same authorized query.
 */
package org.telnolia.workshop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Shared vehicle brand and model dictionaries used by the workshop intake.
 */
public enum WorkshopVehicleCatalog {

	/** Vehicle brands. */
	BRAND("AJ_Brand", "Marca", 60),
	/** Vehicle commercial models. */
	MODEL("AJ_Flavor", "Modelo", 40);

	/** Maximum rows loaded by one visible completion page. */
	public static final int PAGE_SIZE = 30;

	/**
	 * The limits are counted in Unicode code points by bounded, not in UTF-16 chars.
	 */
	private static final int NAME_LIMIT = 60;
	private static final int DESCRIPTION_LIMIT = 255;

	private final String table;
	private final String label;
	/**
	 * Differs per constant: BRAND accepts 60-character codes and MODEL accepts 40.
	 */
	private final int codeLimit;

	WorkshopVehicleCatalog(String table, String label, int codeLimit) {
		this.table = table;
		this.label = label;
		this.codeLimit = codeLimit;
	}

	/** @return A user-facing catalog label. */
	public String label() {
		return label;
	}

	/** @return The maximum catalog code length. */
	public int codeLimit() {
		return codeLimit;
	}

	/**
	 * An authorized autocomplete entry.
	 *
	 * @param id Record identifier.
	 * @param code Stable catalog code when present.
	 * @param name Human-readable name.
	 * @param description Description, possibly empty.
	 */
	public record Entry(int id, String code, String name, String description) {
		public Entry(int id, String code, String name) {
			this(id, code, name, "");
		}

		/** @return A compact, unambiguous label for form controls. */
		public String display() {
			// An empty name falls back to the code, which may itself be empty.
			if (name.isEmpty()) {
				return code;
			}
			// For example, name "Corolla" with code "COR" gives "Corolla · COR", while name "ABC"
			// with code "abc" gives just "ABC".
			return code.isEmpty() || name.equalsIgnoreCase(code) ? name : name + " · " + code;
		}
	}

	/**
	 * Searches the authorized, organization-visible catalog.
	 *
	 * @param ctx ADempiere context.
	 * @param organizationId Receiving organization.
	 * @param term User input; searched with a contains match.
	 * @param offset Page offset.
	 * @return Up to one row more than {@link #PAGE_SIZE} so that the caller can detect another page.
	 */
	public List<Entry> search(Properties ctx, int organizationId, String term, int offset) {
		return AssistantSecurity.readAuthorized(ctx, () -> searchAuthorized(ctx, organizationId, term, offset));
	}

	/**
	 * Bind indices follow the placeholder order in the SQL text: client and organization from
	 * authorizedSelectionSql come first, then the two search terms, then offset and row count.
	 */
	private List<Entry> searchAuthorized(Properties ctx, int organizationId, String term, int offset) {
		requireOrganization(ctx, organizationId);
		MRole role = readAccess(ctx);
		String keyColumn = table + "_ID";
		String sql = authorizedSelectionSql(role, "(" + table + ".Value ILIKE ? ESCAPE '!' OR " + table
				+ ".Name ILIKE ? ESCAPE '!')");
		// Sorting by name, then value, then key gives a total order, so OFFSET paging neither
		// repeats nor skips rows that share a name.
		sql = sql
				+ " ORDER BY " + table + ".Name," + table + ".Value," + table + "." + keyColumn
				+ " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
		// Escape LIKE wildcards with '!' so the term is matched literally
		String query = "%" + clean(term).replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
		List<Entry> results = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, organizationId);
			statement.setString(3, query);
			statement.setString(4, query);
			// Negative offsets are clamped to the first row.
			statement.setInt(5, Math.max(0, offset));
			// Fetching 31 rows lets the caller treat the 31st as proof that another page exists.
			statement.setInt(6, PAGE_SIZE + 1);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					results.add(entry(rs));
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No se pudo consultar el catálogo de vehículos.", failure);
		}
		return results;
	}

	/**
	 * @param ctx ADempiere context.
	 * @param organizationId Receiving organization.
	 * @param id Selected record.
	 * @return The selected record when query access still allows it.
	 */
	public Entry find(Properties ctx, int organizationId, int id) {
		// Non-positive ids return null before any security check or query runs.
		if (id <= 0) {
			return null;
		}
		return AssistantSecurity.readAuthorized(ctx, () -> {
			requireOrganization(ctx, organizationId);
			return findAuthorized(ctx, organizationId, id, readAccess(ctx), null);
		});
	}

	/**
	 * Ordinary lookups pass a null trxName; create passes its own transaction so that the
	 * uncommitted new row is visible.
	 */
	private Entry findAuthorized(Properties ctx, int organizationId, int id, MRole role, String trxName) {
		String sql = authorizedSelectionSql(role, table + "." + table + "_ID=?");
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, organizationId);
			statement.setInt(3, id);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? entry(rs) : null;
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No se pudo comprobar la selección del catálogo.", failure);
		}
	}

	private String authorizedSelectionSql(MRole role, String where) {
		String adempiereFrom = " FROM " + table + " ";
		// Description is selected only when the column exists and the role may read it; otherwise
		// an empty string literal is returned, so Entry.description is "".
		int descriptionColumnId = MColumn.getColumn_ID(table, "Description");
		String description = descriptionColumnId > 0
				&& role.isColumnAccess(MTable.getTable_ID(table), descriptionColumnId, true) ? table + ".Description"
						: "''";
		// Placeholders 1 and 2 are the client and the organization; organization 0 is included so
		// that shared records match too.
		String sql = "SELECT " + table + "." + table + "_ID," + table + ".Value," + table + ".Name,"
				+ description + " AS Description" + adempiereFrom
				+ "WHERE " + table + ".AD_Client_ID=? AND " + table + ".AD_Org_ID IN (0,?) AND "
				+ table + ".IsActive='Y' AND " + where;
		// Role access SQL is added against the plain table name first, and only afterwards is the
		// exact " FROM table " text rewritten to the schema-qualified table.
		return role.addAccessSQL(sql, table, true, false).replace(adempiereFrom, " FROM adempiere." + table + " ");
	}

	/** @return Whether the current session may enable the create command. */
	public boolean canCreate(Properties ctx, int organizationId) {
		// Only SecurityException maps to false; an AdempiereException from a failed permission
		// query still propagates.
		try {
			requireCreationAccess(ctx, organizationId);
			return true;
		} catch (SecurityException denied) {
			return false;
		}
	}

	/**
	 * Creates a catalog entry through the ordinary ADempiere model.
	 */
	public Entry create(Properties ctx, int organizationId, String value, String name, String description) {
		// Input is trimmed and length-checked before any transaction opens, so bad input fails
		// without touching the database.
		String cleanValue = bounded(value, codeLimit, "Código", true);
		String cleanName = bounded(name, NAME_LIMIT, "Nombre", true);
		String cleanDescription = bounded(description, DESCRIPTION_LIMIT, "Descripción", false);
		return new WorkshopService().transact(ctx, transaction -> {
			// Access is checked again inside the transaction because an earlier canCreate result
			// may be stale.
			MRole role = requireCreationAccess(ctx, organizationId);
			PO target = WorkshopService.po(ctx, table, 0, transaction);
			target.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
			target.setAD_Org_ID(organizationId);
			target.set_ValueOfColumn("Value", cleanValue);
			target.set_ValueOfColumn("Name", cleanName);
			// A blank description is left unset rather than stored as an empty string.
			if (!cleanDescription.isEmpty()) {
				target.set_ValueOfColumn("Description", cleanDescription);
			}
			target.setIsActive(true);
			WorkshopPolicy.record(ctx, target, true);
			// saveEx throws on failure instead of returning false.
			target.saveEx();
			// The new row is read back through the same role filters in the creating transaction,
			// so the result is null if those filters hide it.
			return findAuthorized(ctx, organizationId, target.get_ID(), role, transaction);
		});
	}

	/** Applies field and target-record policy for entry lookup and selection. */
	private MRole readAccess(Properties ctx) {
		// Read policy covers the columns every lookup selects; Description is optional and is
		// checked separately in authorizedSelectionSql.
		WorkshopPolicy.columns(ctx, table, false, table + "_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "Value",
				"Name");
		return WorkshopPolicy.require(ctx, false);
	}

	/**
	 * Creation requires update access to the table and an accessible, insertion-enabled,
	 * writable window whose header tab shows editable AD_Client_ID, AD_Org_ID, Value,
	 * Name, Description and IsActive fields.
	 *
	 * @return The validated operational role context.
	 */
	private MRole requireCreationAccess(Properties ctx, int organizationId) {
		requireOrganization(ctx, organizationId);
		// Creating also requires lookup access, since the created row is read back afterwards.
		readAccess(ctx);
		MRole role = WorkshopPolicy.require(ctx, true);
		MTable metadata = MTable.get(ctx, table);
		// Record id 0 asks for table-level update rights for a new record in the target
		// organization.
		if (!role.canUpdate(Env.getAD_Client_ID(ctx), organizationId, metadata.get_ID(), 0, false)) {
			throw noCreationAccess();
		}
		// Finds active header tabs on this table that allow inserts and have no read-only logic or
		// where clause. The count of 6 demands that all six named columns are displayed, editable
		// fields with no display or read-only logic.
		String sql = "SELECT DISTINCT w.AD_Window_ID FROM adempiere.AD_Window w"
				+ " JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID"
				+ " WHERE t.AD_Table_ID=? AND t.TabLevel=0"
				+ " AND w.IsActive='Y' AND t.IsActive='Y'"
				+ " AND t.IsReadOnly='N' AND t.IsInsertRecord='Y'"
				+ " AND NULLIF(btrim(t.ReadOnlyLogic),'') IS NULL"
				+ " AND NULLIF(btrim(t.WhereClause),'') IS NULL"
				+ " AND ("
				+ "SELECT COUNT(DISTINCT lower(c.ColumnName)) FROM adempiere.AD_Field f"
				+ " JOIN adempiere.AD_Column c"
				+ " ON c.AD_Column_ID=f.AD_Column_ID AND c.AD_Table_ID=t.AD_Table_ID"
				+ " WHERE f.AD_Tab_ID=t.AD_Tab_ID AND f.IsActive='Y' AND c.IsActive='Y'"
				+ " AND f.IsDisplayed='Y' AND f.IsReadOnly='N' AND c.IsUpdateable='Y'"
				+ " AND NULLIF(btrim(f.DisplayLogic),'') IS NULL"
				+ " AND NULLIF(btrim(c.ReadOnlyLogic),'') IS NULL"
				+ " AND lower(c.ColumnName) IN ('ad_client_id','ad_org_id','value','name','description','isactive')"
				+ ")=6";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, metadata.get_ID());
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// The first window the role may open is enough; a null access answer counts as
					// denied.
					if (Boolean.TRUE.equals(role.getWindowAccess(rs.getInt(1)))) {
						// Column write policy is enforced only after a qualifying window is found.
						WorkshopPolicy.columns(ctx, table, true, "AD_Client_ID", "AD_Org_ID", "Value", "Name",
								"Description", "IsActive");
						return role;
					}
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No se pudo comprobar el permiso de creación del catálogo.", failure);
		}
		// Reached when no qualifying window exists or the role can open none of them.
		throw noCreationAccess();
	}

	private static void requireOrganization(Properties ctx, int organizationId) {
		// The organization must be positive and must still equal the session's operating one; a
		// mismatch means the form was opened under another organization.
		if (organizationId <= 0 || WorkshopService.operatingOrganization(ctx) != organizationId) {
			throw new SecurityException(
					"Cambió la organización del taller. Vuelve a abrir la recepción.");
		}
	}

	private static SecurityException noCreationAccess() {
		return new SecurityException("Tu rol no permite crear registros en este catálogo.");
	}

	private static Entry entry(ResultSet rs) throws SQLException {
		return new Entry(rs.getInt(1), clean(rs.getString(2)), clean(rs.getString(3)), clean(rs.getString(4)));
	}

	private static String clean(String value) {
		return value == null ? "" : value.strip();
	}

	/**
	 * For example, "  Toyota  " becomes "Toyota", an optional null becomes "", and a 61-code-point
	 * Name is rejected.
	 */
	private static String bounded(String value, int limit, String label, boolean required) {
		String cleaned = clean(value);
		if (required && cleaned.isEmpty()) {
			throw new IllegalArgumentException("Completa el campo " + label + ".");
		}
		if (cleaned.codePointCount(0, cleaned.length()) > limit) {
			throw new IllegalArgumentException(label + " admite hasta " + limit + " caracteres.");
		}
		return cleaned;
	}
}
