/*
 * Searches active users of one client and of System (client 0) that have a non-blank email, and
 * returns them as Contact values. The lowercased query is matched against the user name, the email
 * or the linked business-partner name. Exact email matches come first, then email prefix matches,
 * then the rest by name. findByEmail reuses search and picks the exact address from those ranked
 * rows.
 */
package org.telnolia.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.compiere.util.DB;

public final class EurekaMailContactService {

	public static final class Contact {
		public final int userId;
		public final String name;
		public final String email;
		public final String company;

		Contact(int userId, String name, String email, String company) {
			this.userId = userId;
			this.name = name;
			this.email = email;
			this.company = company;
		}
	}

	/**
	 * A null or blank query becomes "", and the ?='' test then matches every row. The limit is
	 * clamped to 1..20, so 0 gives 1 and 50 gives 20. The SQL fetches twice that many rows to
	 * leave room for the rows skipped below.
	 */
	public List<Contact> search(int clientId, String query, int limit) {
		String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		int max = Math.max(1, Math.min(limit, 20));
		String like = "%" + escapeLike(text) + "%";
		String prefix = escapeLike(text) + "%";
		String sql = "SELECT u.AD_User_ID,u.Name,u.EMail,bp.Name FROM AD_User u "
			+ "LEFT JOIN C_BPartner bp ON bp.C_BPartner_ID=u.C_BPartner_ID "
			+ "WHERE u.IsActive='Y' AND u.AD_Client_ID IN (0,?) AND u.EMail IS NOT NULL AND trim(u.EMail)<>'' "
			+ "AND (?='' OR lower(coalesce(u.Name,'')) LIKE ? ESCAPE '!' "
			+ "OR lower(u.EMail) LIKE ? ESCAPE '!' OR lower(coalesce(bp.Name,'')) LIKE ? ESCAPE '!') "
			+ "ORDER BY CASE WHEN lower(u.EMail)=? THEN 0 WHEN lower(u.EMail) LIKE ? ESCAPE '!' THEN 1 ELSE 2 END,"
			+ "lower(coalesce(u.Name,u.EMail)) LIMIT " + (max * 2);
		List<Contact> rows = new ArrayList<>();
		Set<String> unique = new LinkedHashSet<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, clientId);
			ps.setString(2, text);
			ps.setString(3, like);
			ps.setString(4, like);
			ps.setString(5, like);
			ps.setString(6, text);
			ps.setString(7, prefix);
			try (ResultSet rs = ps.executeQuery()) {
				// Rows with a null email, with no @, or with an address already kept in another
				// letter case are skipped. Reading stops once max contacts are kept.
				while (rs.next() && rows.size() < max) {
					String email = rs.getString(3);
					if (email == null) {
						continue;
					}
					email = email.trim();
					String key = email.toLowerCase(Locale.ROOT);
					if (key.contains("@") && unique.add(key)) {
						rows.add(new Contact(rs.getInt(1), value(rs.getString(2), email), email, rs.getString(4)));
					}
				}
			}
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible buscar los contactos del sistema", exception);
		}
		return rows;
	}

	/**
	 * Depends on the exact-email ranking in search to bring the match into the first ten rows; the
	 * comparison ignores case and surrounding spaces.
	 */
	public Contact findByEmail(int clientId, String email) {
		if (email == null || email.trim().isEmpty()) {
			return null;
		}
		List<Contact> found = search(clientId, email.trim(), 10);
		for (Contact contact : found) {
			if (contact.email.equalsIgnoreCase(email.trim())) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Doubles the ! escape character first, so the escapes added after it are not doubled again;
	 * 50%_a becomes 50!%!_a.
	 */
	private static String escapeLike(String value) {
		return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
	}

	private static String value(String value, String fallback) {
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}
}
