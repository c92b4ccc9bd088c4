/*
 * Checks contact lookup by partial name and by address, with the address matched regardless of
 * case. Also checks that temporary attachment files are created in a folder of their own that is
 * removed together with the file.
 */
package org.telnolia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class EurekaMailContactServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void contactsAreFoundByNameOrAddress() {
		Host.save("AD_User", 100, Map.of("EMail", "superuser@eureka.test"));
		EurekaMailContactService contacts = new EurekaMailContactService();
		assertEquals("superuser@eureka.test", contacts.search(11, "superu", 5).getFirst().email);
		// The upper-case address still finds SuperUser, so lookup by e-mail ignores case.
		assertEquals("SuperUser", contacts.findByEmail(11, "SUPERUSER@eureka.test").name);
	}

	@Test
	void temporaryAttachmentFilesLiveInTheirOwnJobFolder() throws Exception {
		File file = EurekaMailTemporaryFiles.create("estado", ".pdf");
		Files.writeString(file.toPath(), "pdf");
		// Each file gets a parent folder named "job-…".
		assertTrue(file.getParentFile().getName().startsWith("job-"));

		EurekaMailTemporaryFiles.delete(file);

		// Both the file and its folder must be gone after delete.
		assertFalse(file.exists() || file.getParentFile().exists());
	}
}
