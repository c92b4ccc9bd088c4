/*
 * Tests drive ProductionPickingService.create, which turns a pick request for a planned
 * production's component into a movement document. MovementValidationService then validates and
 * completes that movement. plannedProduction inserts every row by SQL: a new production locator,
 * component and output products, 5 units of component stock in the lowest-id locator of warehouse
 * 100, a BOM, a draft production and one component line taking 2 units from that locator. With a
 * responsible user, the movement waits in progress until that user validates every line and
 * completes it. Completion moves the production line to the production locator. Login switches are
 * undone in finally blocks.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MMovement;
import org.compiere.model.inventory.MovementValidationService;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ProductionPickingServiceTest {

	/**
	 * The host is started once before every test, so the SQL helpers have a database.
	 */
	@BeforeAll
	static void host() {
		Host.start();
	}

	/**
	 * Ids come from the client-scoped sequence, so rows inserted by hand do not collide with saved
	 * ones.
	 */
	private static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/**
	 * The statement runs with no transaction, so each insert is visible at once to the services'
	 * own transactions.
	 */
	private static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	/** A production planned to consume 2 units of a component kept in the main locator: {production, line, source, its locator}. */
	private static int[] plannedProduction() {
		// Each call creates a new locator and uses its id in the Value. This locator is the
		// destination the picking must reach.
		int productionLocator = id("M_Locator");
		sql("INSERT INTO M_Locator (M_Locator_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,Value,X,Y,Z,PriorityNo,IsDefault) "
				+ "VALUES (?,11,11,100,?,'P','0','0',50,'N')", productionLocator, "PROD" + productionLocator);
		int component = id("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Flour',100,'I','Y')", component, "FL" + component);
		int output = id("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Bread',100,'I','Y')", output, "BR" + output);
		// The source is the lowest-id locator of warehouse 100. The 5 units stored there exceed
		// the 2 the line needs.
		int source = DB.getSQLValueEx(null, "SELECT MIN(M_Locator_ID) FROM M_Locator WHERE M_Warehouse_ID=100");
		sql("INSERT INTO M_Storage (M_Storage_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,QtyOnHand,"
				+ "QtyReserved,QtyOrdered) VALUES (?,?,?,0,11,11,5,0,0)", id("M_Storage"), component, source);
		int bomId = id("PP_Product_BOM");
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_ID,BOMType,BOMUse,ValidFrom) "
				+ "VALUES (?,11,0,?,'Bread recipe',?,'A','M','2020-01-01')", bomId, "BOM" + bomId, output);
		int productionId = id("M_Production");
		Timestamp date = Timestamp.valueOf("2025-03-10 00:00:00");
		// The production is inserted as a draft with IsCreated 'Y', so its line already exists,
		// and it is placed in the new production locator.
		sql("INSERT INTO M_Production (M_Production_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,DocStatus,DocAction,Processed,"
				+ "M_Product_ID,ProductionQty,M_Locator_ID,MovementDate,DatePromised,IsCreated,PP_Product_BOM_ID) "
				+ "VALUES (?,11,11,?,110,'DR','CO','N',?,1,?,?,?,'Y',?)", productionId, "PR-" + productionId, output, productionLocator,
				date, date, bomId);
		int lineId = id("M_ProductionLine");
		// The component line holds -2 as MovementQty (a consumption) with 2 planned and used. It
		// sits in the source locator, and the picking must move it.
		sql("INSERT INTO M_ProductionLine (M_ProductionLine_ID,AD_Client_ID,AD_Org_ID,M_Production_ID,Line,M_Product_ID,"
				+ "M_Locator_ID,MovementQty,PlannedQty,QtyUsed,IsEndProduct,M_AttributeSetInstance_ID) VALUES (?,11,11,?,10,?,?,-2,2,2,'N',0)",
				lineId, productionId, component, source);
		// The array is read by index: 0 production, 1 line, 2 source locator, 3 production
		// locator.
		return new int[] { productionId, lineId, source, productionLocator };
	}

	/** The picking of a planned production, by the responsible user given (0: completed at once). */
	private static List<ProductionPickingService.Document> pick(int[] production, int responsible) {
		Trx trx = Trx.get(Trx.createTrxName("Picking"), true);
		List<ProductionPickingService.Document> documents;
		try {
			// One request asks for the 2 planned units of the single line from the source locator.
			// The remaining arguments are passed as they stand.
			documents = ProductionPickingService.create(Env.getCtx(), List.of(production[0]),
					List.of(new ProductionPickingService.Request(production[0], production[1], production[2], new BigDecimal("2"), 0, 0)),
					108, false, responsible, trx.getTrxName());
			trx.commit(true);
		} catch (Exception e) {
			trx.rollback();
			throw new RuntimeException(e);
		} finally {
			trx.close();
		}
		return documents;
	}

	/**
	 * A production planned to consume 2 units of a component kept in the main locator: picking
	 * them moves the 2 units to the production's locator.
	 */
	@Test
	void picksTheComponentsOfAPlannedProductionIntoItsLocator() {
		int[] production = plannedProduction();
		List<ProductionPickingService.Document> documents = pick(production, 0);

		assertEquals(1, documents.size());
		// compareTo is used instead of equals because BigDecimal equals also compares scale: 2 and
		// 2.00 would differ.
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBDEx(null, "SELECT SUM(MovementQty) FROM M_MovementLine "
				+ "WHERE M_Movement_ID=? AND M_LocatorTo_ID=?", documents.get(0).id(), production[3])));
	}

	/** Picked for a responsible user (a warehouse keeper of the company), the movement waits in progress for that user's validation. */
	@Test
	void aPickingWithAResponsibleWaitsForItsValidation() {
		// The keeper gets the host's role, so the keeper can be a responsible user.
		int keeper = Host.save("AD_User", 0, Map.of("Name", "Bodeguero")).get_ID();
		Host.save("AD_User_Roles", 0, Map.of("AD_User_ID", keeper, "AD_Role_ID", Host.AD_ROLE_ID));
		List<ProductionPickingService.Document> documents = pick(plannedProduction(), keeper);

		// Status and validation user are read as one string. For keeper id 1000123 the expected
		// value is "IP 1000123".
		assertEquals("IP " + keeper, DB.getSQLValueStringEx(null, "SELECT DocStatus||' '||AJ_ValidationUser_ID FROM M_Movement"
				+ " WHERE M_Movement_ID=?", documents.get(0).id()));
	}

	/**
	 * The responsible completes the picking once every line is validated, and the production line
	 * moves to the destination; another user, or unvalidated lines, are refused.
	 */
	@Test
	void aPickingValidatedByItsResponsibleCompletesAndAppliesItsDestination() throws Exception {
		int keeper = Host.save("AD_User", 0, Map.of("Name", "Bodeguero")).get_ID();
		Host.save("AD_User_Roles", 0, Map.of("AD_User_ID", keeper, "AD_Role_ID", Host.AD_ROLE_ID));
		int[] production = plannedProduction();
		int movement = pick(production, keeper).get(0).id();
		// The test is still logged in as the host user, not the responsible user, so completion is
		// refused with this message.
		assertEquals("Solo el responsable asignado puede completar este movimiento.",
				assertThrows(AdempiereException.class, () -> Host.docAction("M_Movement", movement, "CO")).getMessage());

		Host.loginAs(keeper); // the responsible logged in
		try {
			// Even the responsible user cannot complete the movement while its lines are
			// unvalidated.
			assertEquals("Todas las líneas deben estar validadas antes de completar.",
					assertThrows(AdempiereException.class, () -> Host.docAction("M_Movement", movement, "CO")).getMessage());
			Trx trx = Trx.get(Trx.createTrxName("Validate"), true);
			try {
				// Validation and completion share one transaction, so completion sees the
				// validated lines.
				MovementValidationService.validateAll(Env.getCtx(), movement, trx.getTrxName());
				MovementValidationService.completeMovement(Env.getCtx(), movement, trx.getTrxName());
				trx.commit(true);
			} finally {
				trx.close();
			}
		} finally {
			// The host user is restored in finally, so the later tests never run as the keeper.
			Host.loginAs(Host.AD_USER_ID);
		}
		// Status and the production line's locator are read together. Completion must leave "CO"
		// followed by the production locator's id.
		assertEquals("CO " + production[3], DB.getSQLValueStringEx(null, "SELECT m.DocStatus||' '||l.M_Locator_ID FROM M_Movement m,"
				+ " M_ProductionLine l WHERE m.M_Movement_ID=? AND l.M_ProductionLine_ID=?", movement, production[1]));
	}

	/** The responsible preparing a picking again after validating every line keeps the validations and completes it. */
	@Test
	void preparingAValidatedPickingAgainKeepsItsValidations() throws Exception {
		int keeper = Host.save("AD_User", 0, Map.of("Name", "Bodeguero")).get_ID();
		Host.save("AD_User_Roles", 0, Map.of("AD_User_ID", keeper, "AD_Role_ID", Host.AD_ROLE_ID));
		int movement = pick(plannedProduction(), keeper).get(0).id();
		Host.loginAs(keeper);
		try {
			Trx trx = Trx.get(Trx.createTrxName("Validate"), true);
			try {
				MovementValidationService.validateAll(Env.getCtx(), movement, trx.getTrxName());
				// prepareForValidation runs between validateAll and completeMovement. Completion
				// succeeding afterwards shows the validations survived it.
				MovementValidationService.prepareForValidation(Env.getCtx(), new MMovement(Env.getCtx(), movement, trx.getTrxName()),
						keeper, trx.getTrxName());
				MovementValidationService.completeMovement(Env.getCtx(), movement, trx.getTrxName());
				trx.commit(true);
			} finally {
				trx.close();
			}
		} finally {
			Host.loginAs(Host.AD_USER_ID);
		}
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM M_Movement WHERE M_Movement_ID=?", movement));
	}
}
