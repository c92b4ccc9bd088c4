package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.telnolia.model.ModelsFixture;

import standin.Host;

class CustomerCreditModelValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** The company's standard credit configuration, saved by its administrator with the values given. */
	private static int standard(Map<String, Object> values) {
		DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=102", null);
		Map<String, Object> row = new java.util.HashMap<>(values);
		row.put("Name", "Estandar " + System.nanoTime());
		row.put("IsStandard", true);
		return Host.save("AJ_CreditConfiguration", 0, row).get_ID();
	}

	/** No other test's customers take the default credit or the policy of a configuration left standard. */
	private static void retire(int configuration) {
		DB.executeUpdateEx("UPDATE AJ_CreditConfiguration SET IsActive='N' WHERE AJ_CreditConfiguration_ID=?",
				new Object[] { configuration }, null);
	}

	/**
	 * The standard configuration keeps its alert (A) order control and block (B) delivery control, a new sales
	 * group takes it, and a new customer gets its default credit.
	 */
	@Test
	void aStandardConfigurationKeepsItsControlsAndGivesNewCustomersItsDefaultCredit() {
		int configuration = standard(Map.of("AJ_CreditOrderControl", "A", "AJ_DefaultCreditLimit", new BigDecimal("500")));
		try {
			assertEquals("A B", DB.getSQLValueStringEx(null, "SELECT AJ_CreditOrderControl||' '||AJ_CreditDeliveryControl"
					+ " FROM AJ_CreditConfiguration WHERE AJ_CreditConfiguration_ID=?", configuration));
			int group = Host.save("C_BP_SalesGroup", 0, Map.of("Value", "G" + configuration, "Name", "Grupo",
					"AJ_CreditConfiguration_ID", configuration)).get_ID();
			assertTrue(group > 0);
			int customer = Host.save("C_BPartner", 0, Map.of("Value", "DC" + configuration, "Name", "Cliente", "IsCustomer", true)).get_ID();
			assertEquals(0, new BigDecimal("500").compareTo(DB.getSQLValueBD(null,
					"SELECT SO_CreditLimit FROM C_BPartner WHERE C_BPartner_ID=?", customer)));
		} finally {
			retire(configuration);
		}
	}

	/** A customer's credit request waits for approval under the standard configuration. */
	@Test
	void aCreditRequestOfACustomerWaitsForApproval() throws Exception {
		ModelsFixture.load();
		int configuration = standard(Map.of());
		Trx trx = Trx.get(Trx.createTrxName("CreditRequest"), true);
		try {
			int customer = Host.save("C_BPartner", 0, Map.of("Value", "RC" + configuration, "Name", "Cliente", "IsCustomer", true)).get_ID();
			CustomerCreditPendingService.request(Env.getCtx(), customer, new BigDecimal("1000"), "Ampliar", trx.getTrxName());
			trx.commit(true);
			assertEquals("P C 1000", DB.getSQLValueStringEx(null, "SELECT Status||' '||Kind||' '||Amount::int FROM AJ_CreditPending"
					+ " WHERE C_BPartner_ID=?", customer));
		} finally {
			trx.close();
			retire(configuration);
		}
	}

	/** A configuration whose approver role was cleared (its row left inactive) can be retired. */
	@Test
	void retiresAConfigurationWhoseApproverRolesWereCleared() {
		DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=102", null);
		int configuration = Host.save("AJ_CreditConfiguration", 0, Map.of("Name", "Temporal " + System.nanoTime())).get_ID();
		DB.executeUpdateEx("INSERT INTO AJ_CreditConfigurationRole (AJ_CreditConfigurationRole_ID,AD_Client_ID,IsActive,"
				+ "AJ_CreditConfiguration_ID,AD_Role_ID) VALUES (?,11,'N',?,?)", new Object[] {
						DB.getNextID(Host.AD_CLIENT_ID, "AJ_CreditConfigurationRole", null), configuration, Host.AD_ROLE_ID }, null);
		Host.save("AJ_CreditConfiguration", configuration, Map.of("IsActive", false));
		assertEquals("N", DB.getSQLValueStringEx(null, "SELECT IsActive FROM AJ_CreditConfiguration WHERE AJ_CreditConfiguration_ID=?",
				configuration));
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
