package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CustomerCreditModelValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Approver roles of a credit configuration are kept by the role assignment, never saved as rows. */
	@Test
	void refusesAConfigurationRoleSavedAsARecord() {
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("AJ_CreditConfigurationRole", 0,
				Map.of("AJ_CreditConfiguration_ID", 1, "AD_Role_ID", Host.AD_ROLE_ID)));
		assertTrue(refused.getMessage().contains("Asignar roles"), refused.getMessage());
	}

	/** The credit policy of a sales group lives in its credit configuration, not in the group's old columns. */
	@Test
	void refusesEditingTheOldPolicyColumnsOfASalesGroup() {
		int group = DB.getNextID(Host.AD_CLIENT_ID, "C_BP_SalesGroup", null);
		DB.executeUpdateEx("INSERT INTO C_BP_SalesGroup (C_BP_SalesGroup_ID,AD_Client_ID,AD_Org_ID,Value,Name) VALUES (?,11,0,?,'Group')",
				new Object[] { group, "G" + group }, null);
		AdempiereException refused = assertThrows(AdempiereException.class,
				() -> Host.save("C_BP_SalesGroup", group, Map.of("AJ_CreditOrderControl", "N")));
		assertTrue(refused.getMessage().contains("Configuración de crédito"), refused.getMessage());
	}
}
