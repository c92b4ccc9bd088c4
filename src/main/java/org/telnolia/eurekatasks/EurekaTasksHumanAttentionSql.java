/*
 * Builds SQL fragments, using LATERAL joins, that a caller splices into a ticket query to tell
 * whether a ticket was never opened by a user and whether a client message is still waiting for a
 * human reply. Every public method takes the alias of the outer ticket row, checks it with
 * identifier, and ties its subqueries to that alias's EKT_Ticket_ID. The pending checks share one
 * ordering: client rows and human response rows both expose activity, sourceorder and rowid, and
 * unansweredSql compares those triples. unansweredSql only works inside a query whose derived
 * table is named client_message.
 */
package org.telnolia.eurekatasks;

/**
 * SQL fragments that derive the human attention flags of a ticket through
 * lateral joins.
 */
final class EurekaTasksHumanAttentionSql {
	private EurekaTasksHumanAttentionSql() {
	}

	/**
	 * Yields two boolean columns, isunopened and awaitinghuman, under flagsAlias. The lateral
	 * SELECT has no FROM, so it always returns exactly one row, and LEFT JOIN ... ON TRUE keeps
	 * every ticket.
	 */
	static String flagsJoin(final String ticketAlias, final String flagsAlias) {
		final String ticket = identifier(ticketAlias);
		final String flags = identifier(flagsAlias);
		return " LEFT JOIN LATERAL (SELECT "
				+ unopenedSql(ticket) + " AS isunopened,"
				+ pendingClientMessageSql(ticket) + " AS awaitinghuman) "
				+ flags + " ON TRUE ";
	}

	/**
	 * True when there is no active USER_OPENED event created by a user with AD_Client_ID 0 and a
	 * positive id. Events created by any other user do not count as an opening.
	 */
	static String unopenedSql(final String ticketAlias) {
		final String ticket = identifier(ticketAlias);
		return "NOT EXISTS (SELECT 1 FROM adempiere.EKT_TicketEvent opened "
				+ "JOIN adempiere.AD_User opener ON opener.AD_User_ID=opened.CreatedBy "
				+ "AND opener.AD_Client_ID=0 AND opener.AD_User_ID>0 "
				+ "WHERE opened.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND opened.EventType='USER_OPENED' AND opened.IsActive='Y')";
	}

	/**
	 * True when at least one client message has no human response ordered after it. A reply to an
	 * older message does not clear a newer one.
	 */
	static String pendingClientMessageSql(final String ticketAlias) {
		final String ticket = identifier(ticketAlias);
		return "EXISTS (SELECT 1 FROM (" + clientActivitySql(ticket)
				+ ") client_message WHERE " + unansweredSql(ticket) + ")";
	}

	/**
	 * Picks the earliest unanswered client message as pendingat, breaking timestamp ties by
	 * sourceorder and then rowid so the pick is deterministic. With leftJoin false the lateral
	 * yields no row for a ticket with nothing pending, so that ticket drops out of the outer
	 * result; with true it stays with a null pendingat.
	 */
	static String oldestPendingClientJoin(final String ticketAlias,
			final String lateralAlias, final boolean leftJoin) {
		final String ticket = identifier(ticketAlias);
		final String lateral = identifier(lateralAlias);
		return (leftJoin ? "LEFT JOIN" : "JOIN") + " LATERAL (SELECT client_message.activity AS pendingat FROM ("
				+ clientActivitySql(ticket) + ") client_message WHERE " + unansweredSql(ticket)
				+ " ORDER BY client_message.activity,client_message.sourceorder,client_message.rowid LIMIT 1) "
				+ lateral + " ON TRUE ";
	}

	/**
	 * Unions active CLIENT-side chat messages (sourceorder 1) with active inbound mail
	 * (sourceorder 2). A mail uses its MessageDate and falls back to its creation time.
	 */
	private static String clientActivitySql(final String ticket) {
		return "SELECT cm.Created AS activity,1 AS sourceorder,"
				+ "cm.EKT_ChatMessage_ID AS rowid FROM adempiere.EKT_Conversation cc "
				+ "JOIN adempiere.EKT_ChatMessage cm ON cm.EKT_Conversation_ID=cc.EKT_Conversation_ID "
				+ "WHERE cc.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND cc.IsActive='Y' AND cm.IsActive='Y' AND cm.AuthorSide='CLIENT' "
				+ "UNION ALL "
				+ "SELECT COALESCE(cg.MessageDate,cg.Created),2,cg.EKT_GmailMessage_ID "
				+ "FROM adempiere.EKT_Conversation cgc "
				+ "JOIN adempiere.EKT_GmailMessage cg ON cg.EKT_Conversation_ID=cgc.EKT_Conversation_ID "
				+ "WHERE cgc.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND cgc.IsActive='Y' AND cg.IsActive='Y' AND cg.Direction='IN'";
	}

	/**
	 * A response counts as later when its (activity, sourceorder, rowid) triple is greater in
	 * lexicographic order. Example: a client chat message and a human mail both at 10:00 compare
	 * as sourceorder 1 against 2, so the mail answers the chat. A mail at 10:00 does not answer a
	 * chat stamped 10:01.
	 */
	private static String unansweredSql(final String ticket) {
		return "NOT EXISTS (SELECT 1 FROM (" + humanResponseSql(ticket)
				+ ") human_response WHERE human_response.activity>client_message.activity "
				+ "OR (human_response.activity=client_message.activity "
				+ "AND (human_response.sourceorder>client_message.sourceorder "
				+ "OR (human_response.sourceorder=client_message.sourceorder "
				+ "AND human_response.rowid>client_message.rowid))))";
	}

	/**
	 * Human responses come from three sources. The first is non-AI EUREKA-side chat messages
	 * written by client-0 users. The second is outbound mails not sent by an AUTO-delivered draft.
	 * The third is manually sent drafts last updated by a client-0 user, with a null DeliveryMode
	 * treated as DRAFT. A sent draft is skipped once its MessageID appears as a synced outbound
	 * mail, so one reply is not counted twice.
	 */
	private static String humanResponseSql(final String ticket) {
		return "SELECT hm.Created AS activity,1 AS sourceorder,"
				+ "hm.EKT_ChatMessage_ID AS rowid FROM adempiere.EKT_Conversation hc "
				+ "JOIN adempiere.EKT_ChatMessage hm ON hm.EKT_Conversation_ID=hc.EKT_Conversation_ID "
				+ "JOIN adempiere.AD_User hu ON hu.AD_User_ID=hm.Author_AD_User_ID "
				+ "AND hu.AD_Client_ID=0 AND hu.AD_User_ID>0 "
				+ "WHERE hc.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND hc.IsActive='Y' AND hm.IsActive='Y' AND hm.AuthorSide='EUREKA' "
				+ "AND COALESCE(hm.IsAI,'N')='N' "
				+ "UNION ALL "
				+ "SELECT COALESCE(hg.MessageDate,hg.Created),2,hg.EKT_GmailMessage_ID "
				+ "FROM adempiere.EKT_Conversation hgc "
				+ "JOIN adempiere.EKT_GmailMessage hg ON hg.EKT_Conversation_ID=hgc.EKT_Conversation_ID "
				+ "WHERE hgc.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND hgc.IsActive='Y' AND hg.IsActive='Y' AND hg.Direction='OUT' "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.EKT_TaskDraft auto_draft "
				+ "WHERE auto_draft.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND auto_draft.Status='SENT' AND auto_draft.DeliveryMode='AUTO' "
				+ "AND auto_draft.MessageID=hg.GmailMessageId) "
				+ "UNION ALL "
				+ "SELECT COALESCE(manual_draft.SentAt,manual_draft.Updated),3,manual_draft.EKT_TaskDraft_ID "
				+ "FROM adempiere.EKT_TaskDraft manual_draft "
				+ "JOIN adempiere.AD_User sender ON sender.AD_User_ID=manual_draft.UpdatedBy "
				+ "AND sender.AD_Client_ID=0 AND sender.AD_User_ID>0 "
				+ "WHERE manual_draft.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND manual_draft.Status='SENT' "
				+ "AND COALESCE(manual_draft.DeliveryMode,'DRAFT')<>'AUTO' "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.EKT_Conversation synced_conversation "
				+ "JOIN adempiere.EKT_GmailMessage synced_mail ON synced_mail.EKT_Conversation_ID=synced_conversation.EKT_Conversation_ID "
				+ "WHERE synced_conversation.EKT_Ticket_ID=" + ticket + ".EKT_Ticket_ID "
				+ "AND synced_conversation.IsActive='Y' AND synced_mail.IsActive='Y' "
				+ "AND synced_mail.Direction='OUT' "
				+ "AND synced_mail.GmailMessageId=manual_draft.MessageID)";
	}

	/**
	 * Aliases are concatenated into SQL text, so only plain identifiers pass. "t" is accepted,
	 * while null, "t.id" or "t; x" throw IllegalArgumentException.
	 */
	private static String identifier(final String value) {
		if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Alias SQL inválido");
		}
		return value;
	}
}
