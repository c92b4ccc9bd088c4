package org.telnolia.eurekatasks;
import java.util.List;
import java.util.Map;
import org.compiere.util.DB;

public final class EurekaTasksService {

	private static final class AttentionSql {
		final String sql;
		final List<Object> params;
		AttentionSql(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}
	}

	static final class AccessScope {
		final String sql;
		final Object[] params;
		AccessScope(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	// Joins the oldest client message that no later human (non-AI) Eureka message has answered yet.
	private static String oldestPendingClientJoin(String ticketAlias, String lateralAlias) {
		return "JOIN LATERAL (SELECT cm.Created AS pendingat FROM EKT_Conversation pc "
				+ "JOIN EKT_ChatMessage cm ON cm.EKT_Conversation_ID=pc.EKT_Conversation_ID "
				+ "WHERE pc.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND pc.IsActive='Y' "
				+ "AND cm.IsActive='Y' AND cm.AuthorSide='CLIENT' AND NOT EXISTS ("
				+ "SELECT 1 FROM EKT_Conversation phc "
				+ "JOIN EKT_ChatMessage hm ON hm.EKT_Conversation_ID=phc.EKT_Conversation_ID "
				+ "WHERE phc.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND phc.IsActive='Y' "
				+ "AND hm.IsActive='Y' AND hm.AuthorSide='EUREKA' "
				+ "AND COALESCE(hm.IsAI,'N')='N' AND (hm.Created>cm.Created "
				+ "OR (hm.Created=cm.Created AND hm.EKT_ChatMessage_ID>cm.EKT_ChatMessage_ID))) "
				+ "ORDER BY cm.Created,cm.EKT_ChatMessage_ID LIMIT 1) " + lateralAlias + " ON TRUE ";
	}

	public boolean isPendingChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT CASE WHEN t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND "
				+ pendingChatSql("t") + " THEN 1 ELSE 0 END FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
		// Returns 1 for a pending chat and 0 for an accessible ticket that is not a pending chat.
		// A negative value means the ticket does not exist, is inactive or falls outside the
		// principal's scope, and that case is reported as an access failure.
		int pending = DB.getSQLValueEx(null, sql, concat(new Object[] { ticketId }, scope.params));
		if (pending < 0)
			throw new SecurityException("No tiene acceso al ticket indicado");
		return pending == 1;
	}

	public List<Map<String, Object>> listChats(EurekaTasksDtos.Principal principal, String resolutionState) {
		requirePrincipal(principal);
		// A blank state defaults to OPEN. Other values are normalized before they are validated.
		String state = blank(resolutionState) ? "OPEN"
				: resolutionState.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"OPEN".equals(state) && !"CLOSED".equals(state)
				&& !"FINISHED".equals(state))
			throw new IllegalArgumentException("Estado de chat inválido");
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.ResolutionState AS state,t.RequesterUser_ID AS requesterUserId,"
				+ "COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,"
				+ "t.Source_AD_Client_ID AS sourceClientId,t.ContextTitle AS contextTitle,"
				+ "t.Created AS created,t.Updated AS updated,t.ClosedAt AS closedat,"
				+ "t.FinishedAt AS finishedat,"
				+ "(SELECT COUNT(*) FROM EKT_Conversation uc JOIN EKT_ChatMessage um ON um.EKT_Conversation_ID=uc.EKT_Conversation_ID "
				+ "LEFT JOIN EKT_ChatParticipant up ON up.EKT_Ticket_ID=t.EKT_Ticket_ID AND up.AD_User_ID=? "
				+ "WHERE uc.EKT_Ticket_ID=t.EKT_Ticket_ID AND um.Author_AD_User_ID<>? "
				+ "AND um.EKT_ChatMessage_ID>COALESCE(up.LastReadMessage_ID,0) AND um.IsActive='Y') AS unread,"
				+ "(SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' "
				+ "ORDER BY m.EKT_ChatMessage_ID DESC LIMIT 1) AS lastMessage "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' "
				+ "AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
		sql += "ORDER BY c.Name,COALESCE(u.Name,t.RequesterName),t.Updated DESC";
		return query(sql, concat(new Object[] { principal.adUserId, principal.adUserId, state }, scope.params));
	}

	public List<Map<String, Object>> listActiveRequests(EurekaTasksDtos.Principal principal) {
		return listRequests(principal, "OPEN");
	}

	public List<Map<String, Object>> listRequests(EurekaTasksDtos.Principal principal, String resolutionState) {
		requirePrincipal(principal);
		String state = blank(resolutionState) ? "OPEN"
				: resolutionState.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"OPEN".equals(state) && !"CLOSED".equals(state)
				&& !"FINISHED".equals(state))
			throw new IllegalArgumentException("Estado de requerimiento inválido");
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,COALESCE(t.Area,'General') AS area,"
				+ "COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,"
				+ "t.Source_AD_Client_ID AS sourceClientId,t.ContextTitle AS contextTitle,"
				+ "t.ResolutionState AS state,t.Created AS created,t.Updated AS updated,"
				+ "t.ClosedAt AS closedat,t.FinishedAt AS finishedat,"
				+ "COALESCE((SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' "
				+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),"
				+ "(SELECT g.BodyText FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND g.IsActive='Y' "
				+ "ORDER BY COALESCE(g.MessageDate,g.Created) DESC,g.EKT_GmailMessage_ID DESC LIMIT 1),"
				+ "t.Description) AS lastMessage "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.TicketType='REQUEST' "
				+ "AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
		sql += "ORDER BY COALESCE(t.Area,'General'),t.Updated DESC";
		return query(sql, concat(new Object[] { state }, scope.params));
	}

	public EurekaTasksDtos.AttentionPage listAttention(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.AttentionFilter requested) {
		requirePrincipal(principal);
		EurekaTasksDtos.AttentionFilter filter = validateAttentionFilter(requested);
		AttentionSql base = attentionBase(principal, filter);
		List<Object> countParams = new java.util.ArrayList<Object>(base.params);
		// Each date condition appends its own parameters, in the order they appear in the query.
		String allDate = attentionDate(filter, countParams);
		// The four date calls must stay in the same order as the placeholders they fill in
		// countsSql: all, open, closed, finished. With a CUSTOM range each call appends up to two
		// values, so countParams ends up as the base params followed by up to eight date values.
		String openDate = attentionDate(filter, countParams);
		String closedDate = attentionDate(filter, countParams);
		String finishedDate = attentionDate(filter, countParams);
		String countsSql = "WITH attention AS (" + base.sql + ") SELECT "
				+ "COUNT(*) FILTER (WHERE pending OR (" + allDate + ")) AS all_count,"
				+ "COUNT(*) FILTER (WHERE pending) AS pending_count,"
				+ "COUNT(*) FILTER (WHERE state='OPEN' AND (pending OR (" + openDate + "))) AS open_count,"
				+ "COUNT(*) FILTER (WHERE state='CLOSED' AND (" + closedDate + ")) AS closed_count,"
				+ "COUNT(*) FILTER (WHERE state='FINISHED' AND (" + finishedDate + ")) AS finished_count "
				+ "FROM attention";
		Map<String, Object> countRow = query(countsSql, countParams.toArray()).get(0);
		List<Object> pageParams = new java.util.ArrayList<Object>(base.params);
		// The page query builds its state and date condition on a fresh copy of base.params, so it
		// does not pick up the date values already added for the counts query.
		String selected = attentionState(filter, pageParams);
		String order = "OLDEST".equals(filter.order) ? "updated ASC,id ASC" : "updated DESC,id DESC";
		String pageSql = "WITH attention AS (" + base.sql + ") "
				+ "SELECT * FROM attention WHERE " + selected + " ORDER BY " + order
				+ " " + org.compiere.db.DB_PostgreSQL.NATIVE_MARKER + "LIMIT ? OFFSET ?";
		pageParams.add(filter.pageSize);
		// The offset is computed as a long so that large page numbers do not overflow int.
		// Example: page 3 with pageSize 25 gives OFFSET 75.
		pageParams.add((long) filter.page * filter.pageSize);
		List<Map<String, Object>> rows = query(pageSql, pageParams.toArray());
		EurekaTasksDtos.AttentionPage page = new EurekaTasksDtos.AttentionPage();
		page.page = filter.page;
		page.pageSize = filter.pageSize;
		for (Map<String, Object> row : rows)
			page.items.add(attentionItem(row));
		page.counts.put("ALL", number(countRow.get("all_count")));
		page.counts.put("PENDING", number(countRow.get("pending_count")));
		page.counts.put("OPEN", number(countRow.get("open_count")));
		page.counts.put("CLOSED", number(countRow.get("closed_count")));
		page.counts.put("FINISHED", number(countRow.get("finished_count")));
		// total is the count for the selected state, not the number of rows on this page. The
		// value can be looked up directly because validateAttentionFilter limits state to the five
		// keys stored in counts.
		page.total = page.counts.get(filter.state).intValue();
		return page;
	}

	public List<EurekaTasksDtos.AttentionItem> listAttentionReview(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		EurekaTasksDtos.AttentionFilter filter = new EurekaTasksDtos.AttentionFilter();
		filter.dateRange = "ALL";
		// pageSize has no effect here because this query does not go through
		// validateAttentionFilter. The result is capped at 201 rows by the query itself.
		filter.pageSize = 200;
		AttentionSql base = attentionBase(principal, filter);
		// Shows non-finished tickets active in the last 48 hours. Chats come before requests, and
		// within each type closed tickets come before open ones.
		String sql = "WITH attention AS (" + base.sql + ") SELECT * FROM attention "
				+ "WHERE state<>'FINISHED' AND updated>=CURRENT_TIMESTAMP-INTERVAL '48 hours' "
				+ "ORDER BY CASE type WHEN 'CHAT' THEN 0 ELSE 1 END,"
				+ "CASE state WHEN 'CLOSED' THEN 0 ELSE 1 END,updated DESC,id DESC LIMIT 201";
		List<EurekaTasksDtos.AttentionItem> items = new java.util.ArrayList<EurekaTasksDtos.AttentionItem>();
		for (Map<String, Object> row : query(sql, base.params.toArray()))
			items.add(attentionItem(row));
		return items;
	}

	public List<Map<String, Object>> listAttentionRequesters(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		return query("SELECT DISTINCT t.RequesterUser_ID AS id,"
				+ "COALESCE(u.Name,t.RequesterName,'Sin solicitante') AS name "
				+ "FROM EKT_Ticket t LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
	}

	public List<Map<String, Object>> listAttentionRoles(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		return query("SELECT DISTINCT t.Origin_EKT_Role_ID AS id,"
				+ "CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' WHEN 'MANAGER' THEN 'Supervisor' "
				+ "WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' "
				+ "ELSE COALESCE(r.TaskRole,'Sin rol') END AS name "
				+ "FROM EKT_Ticket t LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
	}

	private AttentionSql attentionBase(EurekaTasksDtos.Principal principal, EurekaTasksDtos.AttentionFilter filter) {
		AccessScope scope = ticketScope(principal, "t");
		List<Object> params = new java.util.ArrayList<Object>();
		StringBuilder where = new StringBuilder("t.AD_Client_ID=0 AND t.IsActive='Y' AND ").append(scope.sql);
		for (Object value : scope.params)
			params.add(value);
		if (!"ALL".equals(filter.type)) {
			where.append(" AND t.TicketType=?");
			params.add(filter.type);
		}
		if (filter.sourceClientId != null && filter.sourceClientId.intValue() > 0) {
			where.append(" AND t.Source_AD_Client_ID=?");
			params.add(filter.sourceClientId);
		}
		if (filter.requesterUserId != null && filter.requesterUserId.intValue() > 0) {
			where.append(" AND t.RequesterUser_ID=?");
			params.add(filter.requesterUserId);
		}
		if (filter.originRoleId != null && filter.originRoleId.intValue() > 0) {
			where.append(" AND t.Origin_EKT_Role_ID=?");
			params.add(filter.originRoleId);
		}
		// Only open chats are tested for an unanswered client message. Requests and closed chats
		// always have pending=false.
		String pending = "(t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND " + pendingChatSql("t") + ")";
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketType AS type,t.ResolutionState AS state,"
				+ "t.TicketNo AS code,t.Title AS title,"
				+ "COALESCE(u.Name,t.RequesterName,'Sin solicitante') AS requester_name,"
				+ "CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' WHEN 'MANAGER' THEN 'Supervisor' "
				+ "WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' "
				+ "ELSE COALESCE(r.TaskRole,'Sin rol') END AS role_name,"
				+ "COALESCE(rt.name,'Sin tipo') AS role_type_name,c.Name AS client_name,"
				+ "t.ContextTitle AS context_title,"
				+ "COALESCE(lm.body,t.Description,'') AS last_message,"
				+ "GREATEST(t.Updated,lm.activity) AS updated,"
				+ pending + " AS pending,"
				+ "CASE WHEN t.IsRead='N' THEN 1 ELSE 0 END AS unread "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
				+ "LEFT JOIN LATERAL (SELECT COALESCE(NULLIF(tr.Name,''),l.Name,l.Value) AS name "
				+ "FROM AD_Ref_List l JOIN AD_Column ac ON ac.AD_Reference_Value_ID=l.AD_Reference_ID "
				+ "JOIN AD_Table at ON at.AD_Table_ID=ac.AD_Table_ID "
				+ "LEFT JOIN AD_Ref_List_Trl tr ON tr.AD_Ref_List_ID=l.AD_Ref_List_ID "
				+ "AND tr.AD_Language='es_CL' AND tr.IsActive='Y' "
				+ "WHERE at.TableName='AD_Role' AND at.IsActive='Y' AND ac.ColumnName='Type' "
				+ "AND ac.IsActive='Y' AND l.Value=t.RequesterRoleType "
				+ "ORDER BY CASE WHEN tr.AD_Language='es_CL' THEN 0 ELSE 1 END,"
				+ "l.AD_Ref_List_ID LIMIT 1) rt ON true "
				+ "LEFT JOIN LATERAL (SELECT x.body,x.activity FROM ("
				+ "SELECT m.BodyText AS body,m.Created AS activity,1 AS source_id,m.EKT_ChatMessage_ID AS row_id "
				+ "FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
				+ "UNION ALL SELECT g.BodyText,COALESCE(g.MessageDate,g.Created),2,g.EKT_GmailMessage_ID "
				+ "FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y') x "
				+ "ORDER BY x.activity DESC,x.source_id,x.row_id DESC LIMIT 1) lm ON true "
				+ "WHERE " + where;
		if (!blank(filter.search)) {
			sql += " AND concat_ws(' ',t.TicketNo,t.Title,t.ContextTitle,t.RequesterName,lm.body) "
					+ "ILIKE ? ESCAPE '\\'";
			// Escape LIKE wildcards so the search text matches literally.
			params.add("%" + filter.search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
					+ "%");
		}
		return new AttentionSql(sql, params);
	}

	private static String attentionState(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
		// PENDING ignores the date range and adds no parameters.
		if ("PENDING".equals(filter.state))
			return "pending";
		String date = attentionDate(filter, params);
		if ("OPEN".equals(filter.state))
			return "state='OPEN' AND (pending OR (" + date + "))";
		if ("CLOSED".equals(filter.state))
			return "state='CLOSED' AND (" + date + ")";
		if ("FINISHED".equals(filter.state))
			return "state='FINISHED' AND (" + date + ")";
		// ALL includes every pending chat regardless of the date range, plus all other rows that
		// fall inside the range.
		return "pending OR (" + date + ")";
	}

	private static String attentionDate(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
		if ("ALL".equals(filter.dateRange))
			return "1=1";
		if ("90".equals(filter.dateRange))
			return "updated>=CURRENT_TIMESTAMP-INTERVAL '90 days'";
		// With CUSTOM and neither bound set, the condition is 1=1 and matches every date.
		if ("CUSTOM".equals(filter.dateRange)) {
			StringBuilder sql = new StringBuilder("1=1");
			if (filter.dateFrom != null) {
				sql.append(" AND updated>=?");
				params.add(filter.dateFrom);
			}
			if (filter.dateTo != null) {
				// The end date is inclusive: compare against the start of the following day.
				java.util.Calendar next = java.util.Calendar.getInstance();
				next.setTimeInMillis(filter.dateTo.getTime());
				next.add(java.util.Calendar.DATE, 1);
				sql.append(" AND updated<?");
				params.add(new java.sql.Timestamp(next.getTimeInMillis()));
			}
			return sql.toString();
		}
		// Every other value falls through to the 60-day default. After validateAttentionFilter,
		// that can only be "60".
		return "updated>=CURRENT_TIMESTAMP-INTERVAL '60 days'";
	}

	private static EurekaTasksDtos.AttentionFilter validateAttentionFilter(EurekaTasksDtos.AttentionFilter value) {
		// A null filter is replaced with a fresh one, and a supplied filter is changed in place.
		// page is clamped to at least 0, and pageSize to the range 10 to 100, so for example 500
		// becomes 100.
		EurekaTasksDtos.AttentionFilter filter = value == null ? new EurekaTasksDtos.AttentionFilter() : value;
		filter.type = choice(filter.type, "ALL", new String[] { "ALL", "CHAT",
				"REQUEST" });
		filter.state = choice(filter.state, "ALL", new String[] { "ALL", "PENDING", "OPEN",
				"CLOSED", "FINISHED" });
		filter.dateRange = choice(filter.dateRange, "60", new String[] { "60", "90", "CUSTOM", "ALL" });
		filter.grouping = choice(filter.grouping, "REQUESTER", new String[] { "REQUESTER", "ROLE", "ROLE_TYPE",
				"STATE", "NONE" });
		filter.order = choice(filter.order, "NEWEST", new String[] { "NEWEST", "OLDEST" });
		filter.search = blank(filter.search) ? null : filter.search.trim();
		if (filter.search != null && filter.search.length() > 120)
			filter.search = filter.search.substring(0, 120);
		filter.page = Math.max(0, filter.page);
		filter.pageSize = Math.max(10, Math.min(100, filter.pageSize));
		return filter;
	}

	private static String choice(String value, String fallback, String[] allowed) {
		// Blank input falls back to the default. Other input is trimmed and upper-cased in the
		// ROOT locale, and anything not in the allowed list is rejected.
		String normalized = blank(value) ? fallback : value.trim().toUpperCase(java.util.Locale.ROOT);
		for (String item : allowed)
			if (item.equals(normalized))
				return normalized;
		throw new IllegalArgumentException("Filtro de atención inválido");
	}

}
