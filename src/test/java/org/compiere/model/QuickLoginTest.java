/*
 * Walks a quick-login grant through its life. Verifying the password yields a proof, and the proof
 * issues a credential bound to an address. That credential is then found, updated and revoked. A
 * lookup from another address returns null, and after revocation the credential finds nothing.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A quick-login grant of SuperUser, as the login form issues, finds, changes and revokes it. */
class QuickLoginTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aGrantIsIssuedFoundUpdatedAndRevokedFromItsAddressOnly() {
		// Every later step depends on this proof, so a failed password check stops the test here.
		QuickLogin.Proof proof = QuickLogin.verifyPassword(100, "System", "127.0.0.1");
		assertNotNull(proof);
		QuickLogin.Issued issued = QuickLogin.issue(new QuickLogin.Selection(100, 11, 102, 11, 100, "en_US", "/menu", "desktop"),
				proof, null, "127.0.0.1");
		assertNotNull(issued);
		assertEquals("en_US 100", language(QuickLogin.find(issued.credential(), "127.0.0.1")));
		// The same credential presented from a different address must not be found.
		assertNull(QuickLogin.find(issued.credential(), "127.0.0.2"));

		// The update changes the warehouse to 0 along with the language, and the helper reads both
		// back.
		assertTrue(QuickLogin.update(new QuickLogin.Selection(100, 11, 102, 11, 0, "es_CL", "/tasks", "mobile"),
				issued.credential(), "127.0.0.1"));
		assertEquals("es_CL 0", language(QuickLogin.find(issued.credential(), "127.0.0.1")));

		QuickLogin.revoke(issued.credential());
		assertNull(QuickLogin.find(issued.credential(), "127.0.0.1"));
	}

	/**
	 * Joins language and warehouse so one assertion checks both parts of the grant's selection.
	 */
	private static String language(QuickLogin.Grant grant) {
		return grant.selection().language() + " " + grant.selection().warehouseId();
	}
}
