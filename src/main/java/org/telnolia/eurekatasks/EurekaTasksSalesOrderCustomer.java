/*
 * Builds the sales-order customer choices for a source client and checks a requested choice
 * against them. choices validates the principal, its scope and the sales context, and confirms the
 * role can read the source organization data and the partner fields. It then groups source
 * organizations by normalized EK_Value and matches each group against the active partners read by
 * loadPartners. Authorization stamps of both contexts are taken before the reads and compared
 * after, so a permission change during the call makes it fail. resolve expects the list that
 * choices returned and accepts only an id from it.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Selects the NV sales order partner for a source organization. The
 * organization EK_Value carries the RUT, which must identify exactly one
 * active business partner inside AD_Client_ID=1000057.
 */
public final class EurekaTasksSalesOrderCustomer {
	/**
	 * Client id the sales context must carry; partners are read only from this client.
	 */
	private static final int SALES_CLIENT = 1_000_057;

	private EurekaTasksSalesOrderCustomer() {
	}

	/**
	 * Returns one map per RUT group, ordered by the lowest AD_Org_ID in the group, with keys id,
	 * name, rut and, for unusable rows, error. Error rows always have id 0. A valid row carries
	 * the partner id and the label "org names · RUT · partner name".
	 */
	public static List<Map<String, Object>> choices(
			final EurekaTasksDtos.Principal principal, final int sourceClientId,
			final Properties salesCtx, final String trxName) {
		if (principal == null || !principal.sessionBound
				|| !EurekaTasksSecurity.isValidPrincipal(principal)) {
			throw new SecurityException("La sesión de Tasks no está vinculada.");
		}
		if (sourceClientId <= 0) {
			throw new IllegalArgumentException(
					"La compañía origen no es válida.");
		}
		// Without canViewAllClients, the actor may only ask for its own source client.
		if (!principal.canViewAllClients
				&& sourceClientId != principal.sourceClientId) {
			throw new SecurityException(
					"La compañía origen no pertenece al alcance del actor.");
		}
		// The sales context must belong to SALES_CLIENT and to the same user as the principal, so
		// the partner read runs under that user's sales role.
		if (salesCtx == null || Env.getAD_Client_ID(salesCtx) != SALES_CLIENT
				|| Env.getAD_User_ID(salesCtx) != principal.adUserId) {
			throw new SecurityException(
					"El contexto comercial no corresponde a Nexora.");
		}
		// Stamps are captured before any query and compared again at the end.
		final String sourceStamp = AssistantSecurity
				.authorizationStamp(Env.getCtx());
		final String salesStamp = AssistantSecurity
				.authorizationStamp(salesCtx);
		final MRole role = AssistantSecurity.requireRole(salesCtx);
		final int orgTableId = MTable.get(salesCtx, "AD_Org").get_ID();
		final int bpTableId = MTable.get(salesCtx, "C_BPartner").get_ID();
		// Checks on the source side use the principal's role in the default context, not the sales
		// role.
		final MRole sourceRole = MRole.get(Env.getCtx(), principal.adRoleId,
				principal.adUserId, true);
		if (!sourceRole.isTableAccess(orgTableId, true)) {
			throw new SecurityException(
					"El rol de Tasks no permite consultar las organizaciones origen.");
		}
		// Each org column read below must exist as an active AD_Column and be readable by the
		// source role. A missing column gives an id of 0 or less and is treated as no access.
		for (String column : new String[] { "AD_Org_ID", "AD_Client_ID",
				"Name", "EK_Value", "IsActive" }) {
			final int columnId = DB.getSQLValueEx(trxName,
					"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
					orgTableId, column);
			if (columnId <= 0
					|| !sourceRole.isColumnAccess(orgTableId, columnId, true)) {
				throw new SecurityException(
						"El rol no permite consultar los datos legales de la organización origen.");
			}
		}
		AssistantSecurity.requireFields(salesCtx, bpTableId, "C_BPartner_ID",
				"AD_Client_ID", "Value", "Name", "IsActive", "IsCustomer");

		// The single-org restriction applies only to actors without canViewAllClients that carry a
		// positive sourceOrgId.
		final boolean restrictOrg =
				!principal.canViewAllClients && principal.sourceOrgId > 0;
		final String sourceSql =
				"SELECT o.AD_Org_ID,o.Name,o.EK_Value,o.IsActive "
						+ "FROM adempiere.AD_Org o "
						+ "WHERE o.AD_Client_ID=? AND o.AD_Org_ID>0 "
						+ "AND o.EK_Value IS NOT NULL AND BTRIM(o.EK_Value)<>''"
						+ (restrictOrg ? " AND o.AD_Org_ID=?" : "")
						+ " ORDER BY o.AD_Org_ID";
		final Map<String, List<String>> sourceOrgNames =
				new LinkedHashMap<String, List<String>>();
		final Map<String, String> rawRuts = new LinkedHashMap<String, String>();
		try (PreparedStatement statement =
				DB.prepareStatement(sourceSql, trxName)) {
			statement.setInt(1, sourceClientId);
			if (restrictOrg) {
				statement.setInt(2, principal.sourceOrgId);
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// After the SQL, each row is checked again for record access, and for org
					// access when the actor is restricted, so the SQL alone does not decide
					// visibility.
					if (!sourceRole.isRecordAccess(orgTableId,
							rs.getInt(1), true)) {
						continue;
					}
					if (!principal.canViewAllClients
							&& !sourceRole.isOrgAccess(rs.getInt(1), false)) {
						continue;
					}
					// Inactive orgs are still offered, with a marker in their label.
					final String name = rs.getString(2)
							+ ("Y".equals(rs.getString(4)) ? ""
									: " (inactiva)");
					final String rut = rs.getString(3);
					final String normalized = normalizeRut(rut);
					// An unparseable RUT gets its own key per org id. Invalid organizations are
					// therefore never merged, and each becomes its own error row showing the raw
					// EK_Value.
					if (normalized == null) {
						sourceOrgNames.computeIfAbsent(
								"#ERROR:" + rs.getInt(1),
								ignored -> new ArrayList<String>()).add(name);
						rawRuts.put("#ERROR:" + rs.getInt(1),
								rut == null ? "" : rut);
						continue;
					}
					// Several orgs with the same normalized RUT collapse into one choice whose
					// label lists all their names.
					sourceOrgNames.computeIfAbsent(normalized,
							ignored -> new ArrayList<String>()).add(name);
					rawRuts.putIfAbsent(normalized, rut);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(
					"No fue posible leer los RUT de las organizaciones origen.",
					e);
		}
		// Orgs filtered out by access count as absent here, so having no visible org with a valid
		// RUT fails the whole call.
		if (sourceOrgNames.isEmpty()) {
			throw new IllegalStateException(
					"La empresa origen no tiene una organización con EK_Value/RUT válido.");
		}

		final Map<String, List<Partner>> partnersByRut = loadPartners(role,
				salesCtx, bpTableId, trxName);
		final List<Map<String, Object>> choices =
				new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<String>> entry :
				sourceOrgNames.entrySet()) {
			final String key = entry.getKey();
			if (key.startsWith("#ERROR:")) {
				choices.add(row(0, join(entry.getValue()), rawRuts.get(key),
						"La organización no puede usarse para crear la nota de venta."));
				continue;
			}
			final String rut = key;
			// Exactly one active, accessible partner flagged as customer gives a selectable row.
			// No match, several matches, or a non-customer match each give an error row with id 0.
			final List<Partner> matches = partnersByRut.getOrDefault(rut,
					Collections.emptyList());
			final String label = join(entry.getValue());
			if (matches.isEmpty()) {
				choices.add(row(0, label, rut,
						"No existe un socio de negocio activo para este RUT en Nexora."));
			} else if (matches.size() > 1) {
				choices.add(row(0, label, rut,
						"El RUT tiene más de un socio de negocio activo en Nexora."));
			} else if (!matches.get(0).customer) {
				choices.add(row(0, label, rut,
						"Existe el socio de negocio, pero no está habilitado como cliente."));
			} else {
				final Partner partner = matches.get(0);
				choices.add(row(partner.id, label + " · " + rut + " · "
						+ partner.name, rut, null));
			}
		}
		// A change in either stamp between start and end throws SecurityException instead of
		// returning choices built under the earlier permissions.
		if (!sourceStamp.equals(AssistantSecurity.authorizationStamp(
				Env.getCtx()))
				|| !salesStamp.equals(AssistantSecurity
						.authorizationStamp(salesCtx))) {
			throw new SecurityException(
					"Los permisos de las empresas cambiaron durante la consulta del RUT.");
		}
		return choices;
	}

	/** The client cannot introduce an id outside the server-owned choices. */
	public static int resolve(final List<Map<String, Object>> choices,
			final int requestedId) {
		if (choices == null || choices.isEmpty()) {
			throw new IllegalArgumentException(
					"No hay empresas con RUT para seleccionar.");
		}
		// A positive requestedId must equal the id of one choice; if that choice carries an error,
		// the error is thrown as the message.
		if (requestedId > 0) {
			for (Map<String, Object> choice : choices) {
				if (number(choice.get("id")) == requestedId) {
					if (choice.get("error") != null) {
						throw new IllegalArgumentException(
								String.valueOf(choice.get("error")));
					}
					return requestedId;
				}
			}
			throw new IllegalArgumentException(
					"El socio elegido no pertenece a las opciones autorizadas.");
		}
		// With no id requested, a choice is picked automatically only when the list has exactly
		// one choice and it is valid. Example: one valid row plus one error row gives valid=1 but
		// size 2, so the caller is asked to pick. Two error rows give valid=0 and the no-customer
		// error.
		int valid = 0;
		for (Map<String, Object> choice : choices) {
			if (number(choice.get("id")) > 0) {
				valid++;
			}
		}
		if (choices.size() == 1 && valid == 1) {
			return number(choices.get(0).get("id"));
		}
		if (valid > 0) {
			throw new IllegalArgumentException(
					"Selecciona la organización/RUT para crear la nota de venta.");
		}
		throw new IllegalArgumentException(
				"No hay un cliente NV válido para las organizaciones origen.");
	}

	/**
	 * Reads active partners of SALES_CLIENT, adds the role's access SQL, checks each record, and
	 * groups the rows by normalized Value. Partners whose Value is not a valid RUT are ignored.
	 * Partners with IsCustomer 'N' are kept so choices can report them.
	 */
	private static Map<String, List<Partner>> loadPartners(final MRole role,
			final Properties ctx, final int bpTableId, final String trxName) {
		String sql =
				"SELECT bp.C_BPartner_ID,bp.Value,bp.Name,bp.IsCustomer "
						+ "FROM adempiere.C_BPartner bp "
						+ "WHERE bp.AD_Client_ID=? AND bp.IsActive='Y'";
		sql = role.addAccessSQL(sql, "bp", true, false);
		final Map<String, List<Partner>> byRut =
				new LinkedHashMap<String, List<Partner>>();
		try (PreparedStatement statement =
				DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, SALES_CLIENT);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					if (!role.isRecordAccess(bpTableId, rs.getInt(1), true)) {
						continue;
					}
					final String rut = normalizeRut(rs.getString(2));
					if (rut == null) {
						continue;
					}
					byRut.computeIfAbsent(rut,
							ignored -> new ArrayList<Partner>()).add(
									new Partner(rs.getInt(1),
											rs.getString(3),
											"Y".equals(rs.getString(4))));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(
					"No fue posible leer los socios de negocio de Nexora.", e);
		}
		return byRut;
	}

	/**
	 * Removes dots, whitespace and hyphens and upper-cases the rest, then requires at least one
	 * digit followed by a final digit or K. Example: "12.345.678-k" becomes "12345678K", while
	 * "K", "" and "12A" give null.
	 */
	static String normalizeRut(final String value) {
		if (value == null) {
			return null;
		}
		final String normalized = value.replace(".", "")
				.replaceAll("\\s", "")
				.replace("-", "").toUpperCase(Locale.ROOT);
		return normalized.isEmpty()
				|| !normalized.matches("[0-9]+[0-9K]") ? null : normalized;
	}

	/**
	 * Error rows append the RUT to the name, since valid labels already contain it.
	 */
	private static Map<String, Object> row(final int id, final String name,
			final String rut, final String error) {
		final Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("name", error == null ? name
				: name + " · " + rut);
		row.put("rut", rut);
		if (error != null) {
			row.put("error", error);
		}
		return row;
	}

	/**
	 * Values are trimmed and joined with " / ", and a blank or null name shows a placeholder.
	 */
	private static String join(List<String> values) {
		final StringBuilder result = new StringBuilder();
		for (String value : values) {
			if (result.length() > 0) {
				result.append(" / ");
			}
			result.append(value == null || value.trim().isEmpty()
					? "Organización sin nombre" : value.trim());
		}
		return result.toString();
	}

	/**
	 * Accepts a Number or its string form. Any other value, including null, fails with
	 * NumberFormatException from parseInt.
	 */
	private static int number(Object value) {
		return value instanceof Number
				? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	/**
	 * Holds one partner row: its id, its name, and whether IsCustomer is 'Y'.
	 */
	private static final class Partner {
		final int id;
		final String name;
		final boolean customer;

		Partner(final int id, final String name, final boolean customer) {
			this.id = id;
			this.name = name;
			this.customer = customer;
		}
	}
}
