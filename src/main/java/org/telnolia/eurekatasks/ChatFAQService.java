/*
 * Finds chat FAQ answers for a conversation and lists FAQ entries for maintenance, reading rows of
 * the current client and of client 0. search turns free text into a PostgreSQL full-text query and
 * returns up to three ranked matches for the current role type. list needs the stricter
 * requireAccess, which adds form access and an active role assignment to the principal check that
 * both methods perform.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ChatFAQService {

	private static final String FORM_CLASS = "org.telnolia.apps.form.WChatFAQForm";
	/**
	 * Upper bound for search results, whatever limit callers pass.
	 */
	private static final int MAX_RESULTS = 3;
	/**
	 * Only runs of four or more letters or digits become search terms, so shorter words never
	 * reach the query.
	 */
	private static final Pattern SEARCH_WORD = Pattern.compile("[\\p{L}\\p{N}]{4,}");
	/**
	 * Matched exactly against lowercased words, so accented spellings of these words are not
	 * filtered.
	 */
	private static final Set<String> COMMON_WORDS = new LinkedHashSet<>(Arrays.asList(
			"para", "como", "cual", "cuando", "donde", "quiero", "necesito",
			"puedo", "tengo", "esta", "esto", "este", "sobre", "hacer",
			"desde", "entre", "porque", "tambien", "ahora", "favor",
			"gracias"));

	public static class FAQ {

		private final String question;
		private final String answer;
		private final String roleType;

		private FAQ(String question, String answer, String roleType) {
			this.question = question;
			this.answer = answer;
			this.roleType = roleType;
		}

		public String getQuestion() {
			return question;
		}

		public String getAnswer() {
			return answer;
		}

		public String getRoleType() {
			return roleType;
		}
	}

	/**
	 * system is true when the row belongs to client 0.
	 */
	public static final class Entry extends FAQ {

		private final long id;
		private final boolean system;

		private Entry(long id, String question, String answer, String roleType, boolean system) {
			super(question, answer, roleType);
			this.id = id;
			this.system = system;
		}

		public long getId() {
			return id;
		}

		public boolean isSystem() {
			return system;
		}
	}

	private ChatFAQService() {
	}

	/**
	 * limit is clamped to 1..3: 0 becomes 1, and 10 becomes 3. Empty text returns before any
	 * database call. Ties in rank put the client's own rows before client-0 rows, then order by
	 * id. A null role type matches only rows whose RoleType is null, since RoleType=NULL is never
	 * true in SQL.
	 */
	public static List<FAQ> search(Properties ctx, String conversationText, int limit) {
		requireChatAccess(ctx);
		String query = searchQuery(conversationText);
		if (query.isEmpty()) {
			return Collections.emptyList();
		}
		int max = Math.max(1, Math.min(MAX_RESULTS, limit));
		int client = Env.getAD_Client_ID(ctx);
		String roleType = roleType(ctx);
		String sql = "SELECT Question,Answer,RoleType,"
				+ "ts_rank(to_tsvector('simple',Question||' '||Answer),to_tsquery('simple',?)) AS Rank "
				+ "FROM adempiere.AJ_ChatFAQ WHERE AD_Client_ID IN (0,?) AND AD_Org_ID=0 "
				+ "AND IsActive='Y' AND (RoleType IS NULL OR RoleType=?) "
				+ "AND to_tsvector('simple',Question||' '||Answer) @@ to_tsquery('simple',?) "
				+ "ORDER BY Rank DESC,CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END,"
				+ "AJ_ChatFAQ_ID FETCH FIRST ? ROWS ONLY";
		List<FAQ> result = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setString(1, query);
			statement.setInt(2, client);
			statement.setString(3, roleType);
			statement.setString(4, query);
			statement.setInt(5, client);
			statement.setInt(6, max);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					result.add(new FAQ(rows.getString(1), rows.getString(2), rows.getString(3)));
				}
			}
		} catch (Exception failure) {
			// Any failure, not only SQL errors, is wrapped.
			throw new AdempiereException("No se pudieron buscar preguntas frecuentes.", failure);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Keeps up to six distinct non-common words in first-seen order. One word is returned as is.
	 * Several words become an OR of every pair, so a match needs at least two of them. For
	 * example, "factura cliente pendiente" becomes "(factura & cliente) | (factura & pendiente) |
	 * (cliente & pendiente)", and six words give 15 pairs. Terms hold only letters and digits, so
	 * they add no tsquery operators.
	 */
	private static String searchQuery(String source) {
		if (source == null) {
			return "";
		}
		Matcher words = SEARCH_WORD.matcher(source.toLowerCase(Locale.ROOT));
		Set<String> selected = new LinkedHashSet<>();
		while (words.find() && selected.size() < 6) {
			String word = words.group();
			if (!COMMON_WORDS.contains(word)) {
				selected.add(word);
			}
		}
		List<String> terms = new ArrayList<>(selected);
		if (terms.isEmpty()) {
			return "";
		}
		if (terms.size() == 1) {
			return terms.get(0);
		}
		StringBuilder query = new StringBuilder();
		for (int left = 0; left < terms.size(); left++) {
			for (int right = left + 1; right < terms.size(); right++) {
				if (query.length() > 0) {
					query.append(" | ");
				}
				query.append('(').append(terms.get(left)).append(" & ")
						.append(terms.get(right)).append(')');
			}
		}
		return query.toString();
	}

	/**
	 * limit is clamped to 1..200. The client's rows sort before client-0 rows, then by most recent
	 * update.
	 */
	public static List<Entry> list(Properties ctx, int limit) {
		requireAccess(ctx);
		int max = Math.max(1, Math.min(200, limit));
		List<Entry> result = new ArrayList<>();
		String sql = "SELECT AJ_ChatFAQ_ID,Question,Answer,RoleType,AD_Client_ID "
				+ "FROM adempiere.AJ_ChatFAQ WHERE AD_Client_ID IN (0,?) AND AD_Org_ID=0 "
				+ "AND IsActive='Y' ORDER BY AD_Client_ID DESC,Updated DESC,AJ_ChatFAQ_ID DESC "
				+ "FETCH FIRST ? ROWS ONLY";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx));
			statement.setInt(2, max);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					result.add(new Entry(rows.getLong(1), rows.getString(2), rows.getString(3),
							rows.getString(4), rows.getInt(5) == 0));
				}
			}
		} catch (Exception failure) {
			throw new AdempiereException("No se pudo cargar la lista de preguntas frecuentes.", failure);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Null when the role is inactive or belongs to another client.
	 */
	private static String roleType(Properties ctx) {
		return DB.getSQLValueStringEx(null,
				"SELECT Type FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'",
				Integer.valueOf(Env.getAD_Role_ID(ctx)), Integer.valueOf(Env.getAD_Client_ID(ctx)));
	}

	/**
	 * Denied when the form class is not registered as an active client-0 form, when the default
	 * role gives no access entry for it, or when the context user does not hold exactly one active
	 * assignment of the context role in this client.
	 */
	private static MRole requireAccess(Properties ctx) {
		EurekaTasksDtos.Principal principal = requireChatAccess(ctx);
		if (principal.clientId != Env.getAD_Client_ID(ctx)
				|| principal.orgId != Math.max(0, Env.getAD_Org_ID(ctx))) {
			throw denied();
		}
		int formId = DB.getSQLValueEx(null,
				"SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y' AND AD_Client_ID=0",
				FORM_CLASS);
		if (formId <= 0) {
			throw denied();
		}
		MRole role = MRole.getDefault();
		Boolean access = role == null ? null : role.getFormAccess(formId);
		if (access == null) {
			throw denied();
		}
		int assigned = DB.getSQLValueEx(null, "SELECT COUNT(*) "
				+ "FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r "
				+ "ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
				+ "AND r.AD_Client_ID=? AND r.IsActive='Y'", Integer.valueOf(Env.getAD_User_ID(ctx)),
				Integer.valueOf(Env.getAD_Role_ID(ctx)), Integer.valueOf(Env.getAD_Client_ID(ctx)));
		if (assigned != 1) {
			throw denied();
		}
		return role;
	}

	/**
	 * A negative org id in the context counts as 0 when compared with the principal's org.
	 */
	private static EurekaTasksDtos.Principal requireChatAccess(Properties ctx) {
		if (ctx == null || Env.getAD_Client_ID(ctx) <= 0) {
			throw denied();
		}
		EurekaTasksDtos.Principal principal = EurekaTasksSecurity.resolvePrincipal(ctx);
		if (principal == null || principal.clientId != Env.getAD_Client_ID(ctx)
				|| principal.orgId != Math.max(0, Env.getAD_Org_ID(ctx))) {
			throw denied();
		}
		return principal;
	}

	private static SecurityException denied() {
		return new SecurityException("No tienes acceso a Preguntas Chat (FAQ).");
	}
}
