package org.telnolia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ApiAuditRetentionTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Of two logged API calls, the one past its retention is purged and the other kept. */
	@Test
	void purgeRemovesOnlyExpiredLogs() {
		long day = 24 * 60 * 60 * 1000L;
		int expired = log(-day), kept = log(day);

		ApiAuditRetention.purgeExpired();
		assertEquals(0, DB.getSQLValueEx(null, "SELECT count(*) FROM AJ_APIAccessLog WHERE AJ_APIAccessLog_ID=?", expired));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT count(*) FROM AJ_APIAccessLog WHERE AJ_APIAccessLog_ID=?", kept));
	}

	/** A call of the published data API as its server logs it. */
	private static int log(long expiresIn) {
		int id = DB.getNextID(Host.AD_CLIENT_ID, "AJ_APIAccessLog", null);
		DB.executeUpdateEx("INSERT INTO AJ_APIAccessLog (AJ_APIAccessLog_ID,AD_Client_ID,AD_Org_ID,AD_User_ID,AJ_APIOperation_ID,"
				+ "HTTPStatus,DurationMs,AuditExpiresAt) SELECT ?,?,0,?,AJ_APIOperation_ID,200,12,? FROM AJ_APIOperation "
				+ "WHERE Value='CONFIGURED_DATA_READ'", new Object[] { id, Host.AD_CLIENT_ID, Host.AD_USER_ID,
						new Timestamp(System.currentTimeMillis() + expiresIn) }, null);
		return id;
	}
}
