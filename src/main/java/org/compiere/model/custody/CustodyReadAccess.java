/*
 * Checks, before custody data is read, that the current role can read a table and each named
 * column, and that every named column is installed and active.
 */
package org.compiere.model.custody;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;

public final class CustodyReadAccess {
	private CustodyReadAccess() {}

	public static void requireColumns(Properties ctx, String tableName, String... columnNames) {
		MRole role = MRole.getDefault(ctx, false);
		int tableID = MTable.getTable_ID(tableName);
		// Throws for an unknown table, a context with no default role, or a role without read
		// access to the table.
		if (tableID <= 0 || role == null || !role.isTableAccess(tableID, true))
			throw new AdempiereException("Sin permiso para consultar esta información de custodia.");
		// Duplicate names collapse; each name must match ColumnName exactly to be removed.
		Set<String> pending = new HashSet<String>(Arrays.asList(columnNames));
		// Reads the column definitions outside any transaction, since a null transaction name is
		// passed.
		try (PreparedStatement ps = DB.prepareStatement(
			"SELECT ColumnName,AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			ps.setInt(1, tableID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (pending.contains(rs.getString(1))) {
						// The first requested column without read access stops the check at once.
						if (!role.isColumnAccess(tableID, rs.getInt(2), true))
							throw new AdempiereException(
								"El rol no tiene permiso para consultar todos los campos de esta operación.");
						pending.remove(rs.getString(1));
					}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los permisos de los campos.", ex);
		}
		// Names still pending are not active columns of the table, so the operation cannot run.
		if (!pending.isEmpty())
			throw new AdempiereException("Falta instalar un campo requerido para consultar custodia.");
	}
}
