/*
 * Builds the SQL test for whether a chat ticket's closure came from a client-0 user. It is offered
 * both as a fragment for other queries and as a one-ticket check.
 */
package org.telnolia.eurekatasks;

import org.compiere.util.DB;

/** Recognises chat closures made by a System user. */
final class EurekaTasksChatClosurePolicy {
	private EurekaTasksChatClosurePolicy() {
	}

	/**
	 * alias is pasted into the SQL text, so anything other than a letter followed by letters,
	 * digits or underscores is rejected.
	 */
	static String systemClosureSql(String alias) {
		if (alias == null || !alias.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Alias de chat inválido");
		}
		// ClosedBy must be a System (client 0) user with a matching active CLOSED audit event
		// recorded at or after the closure time.
		return alias + ".ClosedAt IS NOT NULL AND " + alias
				+ ".ClosedBy>=0 AND EXISTS ("
				+ "SELECT 1 FROM AD_User closer "
				+ "JOIN EKT_TicketEvent closure ON closure.CreatedBy=closer.AD_User_ID "
				+ "WHERE closer.AD_User_ID=" + alias
				+ ".ClosedBy AND closer.AD_Client_ID=0 "
				+ "AND closure.EKT_Ticket_ID=" + alias + ".EKT_Ticket_ID "
				+ "AND closure.IsActive='Y' AND closure.EventType='CLOSED' "
				+ "AND closure.NewValue='CLOSED' AND closure.Created>=" + alias
				+ ".ClosedAt)";
	}

	/**
	 * True only when the ticket is an active client-0 CHAT ticket satisfying the fragment; a
	 * missing ticket counts 0.
	 */
	static boolean hasSystemClosure(int ticketId, String trxName) {
		return DB.getSQLValue(trxName, "SELECT COUNT(*) FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' "
				+ "AND t.TicketType='CHAT' AND " + systemClosureSql("t"), ticketId) == 1;
	}
}
