/*
 * Checks that a logged call of the published data API shows up in HubPublishedApiService's log
 * list for its operation.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubPublishedApiServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A call of the published data API as its server logs it, read back in the hub's API log. */
	@Test
	void logsShowTheCallsOfAnOperation() {
		// The operation row is found by its value.
		int operation = DB.getSQLValueEx(null, "SELECT AJ_APIOperation_ID FROM AJ_APIOperation WHERE Value='CONFIGURED_DATA_READ'");
		// Status 207 and 12 ms make the inserted row recognisable when read back.
		DB.executeUpdateEx("INSERT INTO AJ_APIAccessLog (AJ_APIAccessLog_ID,AD_Client_ID,AD_Org_ID,AD_User_ID,AJ_APIOperation_ID,"
				+ "HTTPStatus,DurationMs) VALUES (?,?,0,?,?,207,12)", new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "AJ_APIAccessLog", null),
						Host.AD_CLIENT_ID, Host.AD_USER_ID, operation }, null);

		// The first entry of page 0 is taken as the newest, and so as the row just inserted.
		HubPublishedApiService.LogEntry newest = new HubPublishedApiService().logs(Env.getCtx(), operation, 0).get(0);
		assertEquals(207, newest.status);
		assertEquals(Host.AD_USER_ID, newest.userId);
	}
}
