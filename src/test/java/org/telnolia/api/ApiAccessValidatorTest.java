/*
 * Checks the rules kept when AJ_UserAPIAccess rows are saved. A grant takes its user's
 * organization and links to the STOCK_READ operation. It cannot later be moved to another user,
 * and it cannot be given to a user outside the company.
 */
package org.telnolia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ApiAccessValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void keepsAssignmentsWithTheirUserAndCompany() {
		int operation = DB.getSQLValueEx(null,
				"SELECT AJ_APIOperation_ID FROM AJ_APIOperation WHERE Value='STOCK_READ' AND AD_Client_ID=0");
		// Both users are saved in Host.AD_ORG_ID, and that is the organization the grant is
		// expected to copy.
		int first = Host.save("AD_User", 0, Map.of("Name", "API one", "AD_Org_ID", Host.AD_ORG_ID)).get_ID();
		int second = Host.save("AD_User", 0, Map.of("Name", "API two", "AD_Org_ID", Host.AD_ORG_ID)).get_ID();

		PO grant = Host.save("AJ_UserAPIAccess", 0, Map.of("AD_User_ID", first, "AJ_APIOperation_ID", operation));
		// The grant was saved without AD_Org_ID, yet it carries Host.AD_ORG_ID.
		assertEquals(Host.AD_ORG_ID, grant.getAD_Org_ID());
		assertEquals(ApiOperation.STOCK_READ.getCode(), DB.getSQLValueStringEx(null,
				"SELECT o.Value FROM AJ_UserAPIAccess a JOIN AJ_APIOperation o USING (AJ_APIOperation_ID) "
						+ "WHERE a.AJ_UserAPIAccess_ID=?", grant.get_ID()));

		// Changing AD_User_ID on an existing grant is refused with a message containing trasladar,
		// even though the target user is in the same organization.
		AdempiereException moved = assertThrows(AdempiereException.class,
				() -> Host.save("AJ_UserAPIAccess", grant.get_ID(), Map.of("AD_User_ID", second)));
		assertTrue(moved.getMessage().contains("trasladar"), moved.getMessage());

		// SuperUser (100) belongs to System, not to the company of the assignment.
		AdempiereException foreign = assertThrows(AdempiereException.class, () -> Host.save("AJ_UserAPIAccess", 0,
				Map.of("AD_User_ID", Host.AD_USER_ID, "AJ_APIOperation_ID", operation)));
		assertTrue(foreign.getMessage().contains("misma compañía"), foreign.getMessage());
	}
}
