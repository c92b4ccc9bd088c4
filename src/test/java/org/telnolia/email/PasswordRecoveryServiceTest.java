/*
 * Checks password recovery by mail. A request for a login sends a message whose link carries a
 * 43-character token from the URL-safe base64 alphabet. Reset with that token fails once its
 * expiry has passed, succeeds after the expiry is moved forward, and fails when the same token is
 * used a second time.
 */
package org.telnolia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksTestData;

import standin.Host;
import standin.gmail.Google;

class PasswordRecoveryServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void theMailedLinkWorksOnlyBeforeItExpires() {
		EurekaTasksTestData.connectSupportMailbox();
		int userId = EurekaTasksTestData.asClientUser(p -> p.adUserId);
		PasswordRecoveryService.Result result = new PasswordRecoveryService(Env.getCtx(), "https://eureka.test/login")
				.request("cliente-ana");
		assertEquals(PasswordRecoveryService.Status.SENT, result.status());
		Matcher link = Pattern.compile("token=([A-Za-z0-9_-]{43})").matcher(Google.messages("ana@cliente.test", "INBOX").getLast().body);
		assertTrue(link.find());

		// Moves the expiry of the user's active tokens one minute into the past.
		DB.executeUpdateEx("UPDATE adempiere.AD_Token SET ExpireDate=now()-interval '1 minute' WHERE AD_User_ID=? AND IsActive='Y'",
				new Object[] { userId }, null);
		assertFalse(PasswordRecoveryService.reset(Env.getCtx(), userId, link.group(1), "nueva-clave-segura"));

		// 29 minutes ahead puts the token back inside its validity.
		DB.executeUpdateEx("UPDATE adempiere.AD_Token SET ExpireDate=now()+interval '29 minutes' WHERE AD_User_ID=? AND IsActive='Y'",
				new Object[] { userId }, null);
		assertTrue(PasswordRecoveryService.reset(Env.getCtx(), userId, link.group(1), "nueva-clave-segura"));
		// The same token is refused after a successful reset, so each link works only once.
		assertFalse(PasswordRecoveryService.reset(Env.getCtx(), userId, link.group(1), "otra-clave-segura"));
	}
}
