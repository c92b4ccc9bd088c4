/*
 * Defines an attribute whose values are looked up in the charge table, then checks that deleting a
 * charge an attribute instance points to is refused, while deleting an unreferenced charge
 * succeeds. Rows are inserted with plain SQL outside any transaction. Deletion runs in a
 * transaction of its own.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class AttributeLookupValidatorTest {

	private static int attributeId;

	/** A table-lookup attribute whose values are charges. */
	@BeforeAll
	static void host() {
		Host.start();
		// Reference of validation type 'T', whose table entry keys and displays by the C_Charge_ID
		// column.
		int referenceId = DB.getNextID(0, "AD_Reference", null);
		DB.executeUpdateEx("INSERT INTO AD_Reference (AD_Reference_ID,AD_Client_ID,AD_Org_ID,Name,ValidationType,EntityType) "
				+ "VALUES (?,0,0,'Charges','T','U')", new Object[] { referenceId }, null);
		DB.executeUpdateEx("INSERT INTO AD_Ref_Table (AD_Reference_ID,AD_Client_ID,AD_Org_ID,AD_Table_ID,AD_Key,AD_Display,EntityType) "
				+ "SELECT ?,0,0,t.AD_Table_ID,k.AD_Column_ID,k.AD_Column_ID,'U' FROM AD_Table t JOIN AD_Column k "
				+ "ON k.AD_Table_ID=t.AD_Table_ID AND k.ColumnName='C_Charge_ID' WHERE t.TableName='C_Charge'",
				new Object[] { referenceId }, null);
		// Attribute of value type 'R' for client 11, tied to the reference through
		// AJ_LookupReference_ID.
		attributeId = DB.getNextID(Host.AD_CLIENT_ID, "M_Attribute", null);
		DB.executeUpdateEx("INSERT INTO M_Attribute (M_Attribute_ID,AD_Client_ID,AD_Org_ID,Name,AttributeValueType,IsInstanceAttribute,"
				+ "IsMandatory,AJ_LookupReference_ID) VALUES (?,11,0,'Service','R','Y','N',?)",
				new Object[] { attributeId, referenceId }, null);
	}

	private static int charge() {
		int id = DB.getNextID(Host.AD_CLIENT_ID, "C_Charge", null);
		DB.executeUpdateEx("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,ChargeAmt,IsSameTax,IsSameCurrency,IsTaxIncluded) "
				+ "VALUES (?,11,0,?,0,'N','N','N')", new Object[] { id, "Charge " + id }, null);
		return id;
	}

	private static boolean delete(int chargeId) {
		// Committed only when delete returns true, and closed in every case, including when delete
		// throws.
		Trx trx = Trx.get(Trx.createTrxName("Delete"), true);
		try {
			boolean deleted = new MCharge(Host.start(), chargeId, trx.getTrxName()).delete(true);
			if (deleted)
				trx.commit();
			return deleted;
		} finally {
			trx.close();
		}
	}

	@Test
	void refusesDeletingARowAnAttributeStillPointsTo() {
		int used = charge();
		// The same charge id fills both the set instance column and the referenced record column.
		DB.executeUpdateEx("INSERT INTO M_AttributeInstance (M_Attribute_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,"
				+ "AJ_ReferenceRecord_ID) VALUES (?,?,11,0,?)", new Object[] { attributeId, used, used }, null);

		// The refusal surfaces as an exception, not as false.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> delete(used));
		assertTrue(refused.getMessage().contains("atributo de producto"), refused.getMessage());
		// A fresh charge no instance points to deletes and commits.
		assertTrue(delete(charge()));
	}
}
