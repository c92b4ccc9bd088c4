/*
 * Round-trips the theme and the login selection kept for the session's user: each is written
 * through one call and read back through another, using the context that Host.start returns.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The preferences the login and the personal menu keep in AD_Preference for the session's user. */
class LoginPreferencesTest {

	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
	}

	@Test
	void theSavedThemeIsTheUsersTheme() {
		// Saving twice shows that the later theme replaces the earlier one.
		PersonalUIPreferences.saveTheme(ctx, "dark");
		assertEquals("dark", PersonalUIPreferences.theme(ctx));
		PersonalUIPreferences.saveTheme(ctx, "system");
		assertEquals("system", PersonalUIPreferences.theme(ctx));
	}

	@Test
	void theSavedLoginSelectionIsReadBack() {
		// Reading with the same three leading values that were saved must return organization 11
		// and warehouse 100.
		ClientLoginPreferences.save(ctx, 100, 102, 11, 11, 100);
		ClientLoginPreferences.Selection selection = ClientLoginPreferences.read(ctx, 100, 102, 11);
		assertEquals("11:100", selection.organizationId + ":" + selection.warehouseId);
	}
}
