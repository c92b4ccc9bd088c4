/*
 * Tests the cost review monitor of client 11 against the database: a full run that finds and
 * analyses a negative closing stock, reading and saving preferences, marking a finding for human
 * review, the System analysis schedule, and a single reanalysis that releases its lock. The
 * one-time setup inserts a product whose cost detail two months back closes at -5 units. It also
 * enables the monitor with auto analysis on the first active model. The tests share that product
 * and the client's preference row, so the preferences test restores costPercent 15, the value the
 * defaults test expects.
 */
package org.telnolia.costreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MScheduler;
import org.compiere.server.Scheduler;
import org.compiere.util.DB;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

/** The cost review monitor of one company: months calculated, findings stored and analysed by the model. */
class CostReviewServiceTest {
	private static Properties ctx;
	/**
	 * The product with the negative closing stock. The human review test copies its category, and
	 * the reanalysis test uses it as its finding's product.
	 */
	private static int product;

	@BeforeAll
	static void host() {
		ctx = Host.start();
		// the company's primary accounting schema (average costing per client) with its cost type
		int schema = DB.getSQLValue(null, "SELECT C_AcctSchema1_ID FROM adempiere.AD_ClientInfo WHERE AD_Client_ID=11");
		// The cost type is read from the client's primary schema, so the cost detail below uses
		// the same schema and cost type.
		int type = DB.getSQLValue(null, "SELECT M_CostType_ID FROM adempiere.C_AcctSchema WHERE C_AcctSchema_ID=?", schema);
		// a product whose stock went negative two months ago: its cost detail closes at -5 units
		int category = DB.getNextID(11, "M_Product_Category", null);
		DB.executeUpdateEx("INSERT INTO adempiere.M_Product_Category (M_Product_Category_ID,AD_Client_ID,AD_Org_ID,Value,Name,"
				+ "PlannedMargin) VALUES (?,11,0,'MONITOR','Monitor',0)", new Object[] { category }, null);
		product = DB.getNextID(11, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO adempiere.M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,"
				+ "M_Product_Category_ID,ProductType,IsStocked) VALUES (?,11,0,'ACEITE-MON','Aceite 5W30',100,?,'I','Y')",
				new Object[] { product, category }, null);
		int element = DB.getSQLValue(null, "SELECT MIN(M_CostElement_ID) FROM adempiere.M_CostElement WHERE AD_Client_ID=11 "
				+ "AND CostElementType='M'");
		// Qty and CumulatedQty are both -5, and at a price of 100 the amounts are -5 × 100 = -500.
		// DateAcct is the 15th of the month two months before now.
		DB.executeUpdateEx("INSERT INTO adempiere.M_CostDetail (M_CostDetail_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,"
				+ "M_Product_ID,M_AttributeSetInstance_ID,M_CostType_ID,M_CostElement_ID,M_Warehouse_ID,DateAcct,SeqNo,Qty,"
				+ "CumulatedQty,Amt,CostAmt,CumulatedAmt,CurrentCostPrice,CurrentCostPriceLL,Processed,IsSOTrx) VALUES "
				+ "(?,11,11,?,?,0,?,?,100,?,10,-5,-5,-500,-500,-500,100,0,'Y','Y')",
				new Object[] { DB.getNextID(11, "M_CostDetail", null), schema, product, type, element,
						Timestamp.valueOf(LocalDate.now().withDayOfMonth(15).minusMonths(2).atStartOfDay()) }, null);
		// MIN over the active client 0 models picks the same model every time.
		int model = DB.getSQLValue(null, "SELECT MIN(AJ_PIA_Model_ID) FROM adempiere.AJ_PIA_Model WHERE AD_Client_ID=0 AND IsActive='Y'");
		// the company row as the assistant's tests create it, the monitor enabled on its default settings
		AssistantTestData.companyConfigured(11);
		// With IsCostReviewAutoAnalyze set to Y, the run is expected to pass its findings to this
		// model.
		DB.executeUpdateEx("UPDATE adempiere.AJ_ClientCustomization SET PIALevel='CHAT',IsCostReviewEnabled='Y',"
				+ "CostReviewModel_ID=?,IsCostReviewAutoAnalyze='Y' WHERE AD_Client_ID=11 AND AD_Org_ID=0", new Object[] { model }, null);
	}

	@Test
	void runStoresFindingsAndTheirAnalysis() {
		List<String> log = new ArrayList<>();
		// The run is called with B and true, and log::add collects every line it reports. The
		// summary must include analizados=.
		String summary = CostReviewService.execute(ctx, "B", true, log::add);
		assertTrue(summary.contains("analizados="), summary);
		assertTrue(DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewRun WHERE AD_Client_ID=11") > 0);
		// the negative closing stock was found and analysed by the model (the Ollama stand-in)
		assertEquals("ANALYZED", DB.getSQLValueString(null, "SELECT MIN(AnalysisStatus) FROM adempiere.AJ_CostReviewIssue "
				+ "WHERE M_Product_ID=? AND IssueType='NEGATIVE_CLOSING_STOCK' AND Diagnosis<>''", product));
	}

	@Test
	void preferencesReadOnTheDefaultSettings() {
		JSONObject preferences = CostReviewScheduling.readPreferences(ctx);
		assertEquals(6, preferences.getInt("months"));
		// compareTo ignores scale, so 15 and 15.0 both pass.
		assertEquals(0, new BigDecimal("15").compareTo(preferences.getBigDecimal("costPercent")));
		assertEquals(60, preferences.getInt("timeoutSeconds"));
		assertTrue(preferences.getBoolean("includePending"));
	}

	@Test
	void preferencesSavedByTheCompanysRole() {
		// Saving JSON with only maxCases must still read back 25.
		CostReviewScheduling.savePreferences(ctx, new JSONObject().put("maxCases", 25));
		assertEquals(25, CostReviewScheduling.readPreferences(ctx).getInt("maxCases"));
		// percentages as a form's JSON sends them: a whole number is stored as a decimal one is
		CostReviewScheduling.savePreferences(ctx, new JSONObject("{\"costPercent\": 12, \"productionPercent\": 12.5}"));
		JSONObject saved = CostReviewScheduling.readPreferences(ctx);
		assertEquals(0, new BigDecimal("12").compareTo(saved.getBigDecimal("costPercent")));
		assertEquals(0, new BigDecimal("12.5").compareTo(saved.getBigDecimal("productionPercent")));
		// back to the default the other tests read
		CostReviewScheduling.savePreferences(ctx, new JSONObject("{\"costPercent\": 15, \"productionPercent\": 20}"));
	}

	@Test
	void findingMarkedForHumanReview() {
		// a finding of a product of its own, as the run stores it
		int own = DB.getNextID(11, "M_Product", null);
		// This finding gets a product of its own, copying the shared product's category, so it
		// does not share a product with the run test.
		DB.executeUpdateEx("INSERT INTO adempiere.M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,"
				+ "M_Product_Category_ID,ProductType,IsStocked) SELECT ?,11,0,'FILTRO-REV','Filtro revisado',100,"
				+ "M_Product_Category_ID,'I','Y' FROM adempiere.M_Product WHERE M_Product_ID=?", new Object[] { own, product }, null);
		int issue = DB.getNextID(11, "AJ_CostReviewIssue", null);
		// The first day of last month serves as both DateAcct and DateFrom.
		Timestamp date = Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay());
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_CostReviewIssue (AJ_CostReviewIssue_ID,AD_Client_ID,AD_Org_ID,Value,"
				+ "IssueType,M_Product_ID,M_Warehouse_ID,DateAcct,DateFrom,Evidence,AccessStamp) VALUES "
				+ "(?,11,11,'REV','NEGATIVE_CLOSING_STOCK',?,100,?,?,'{}','COMPANY:11')", new Object[] { issue, own, date, date }, null);

		// False and null are the last two arguments. The returned JSON reports the new case as
		// PENDING.
		JSONObject review = CostReviewHumanReview.mark(ctx, issue, "Revisar la recepción del mes", false, null);
		assertEquals("PENDING", review.getString("status"));
		// The case row stored for the issue is expected to carry role 102.
		assertEquals(102, DB.getSQLValue(null, "SELECT AD_Role_ID FROM adempiere.AJ_CostReviewCase WHERE AJ_CostReviewIssue_ID=?", issue));
	}

	@Test
	void scheduledAnalysisRunsForTheEnabledCompanies() {
		// Runs are counted first, so the last check only needs the schedule to add at least one
		// run.
		int runs = DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewRun WHERE AD_Client_ID=11");
		// the System schedule "Monitor costos - análisis", run now as the server's scheduler runs it
		int schedule = DB.getSQLValue(null, "SELECT AD_Scheduler_ID FROM adempiere.AD_Scheduler WHERE Name=?",
				CostReviewScheduling.ANALYSIS_NAME);
		// The schedule is loaded by the name held in ANALYSIS_NAME and run now. Its summary must
		// report one company and zero with errors.
		String summary = new Scheduler(new MScheduler(ctx, schedule, null)).runNowWithResult(null);
		assertTrue(summary.contains("Análisis programado: 1 compañías, 0 con error."), summary);
		assertTrue(DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AJ_CostReviewRun WHERE AD_Client_ID=11") > runs);
	}

	/** A finding reanalysed on its own, without a progress log, leaves the company free for the next run. */
	@Test
	void singleReanalysisReleasesTheCompany() {
		int issue = DB.getNextID(11, "AJ_CostReviewIssue", null);
		Timestamp date = Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay());
		// Unlike the human review finding, this one has ContextHash h and AnalysisStatus PENDING
		// set.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_CostReviewIssue (AJ_CostReviewIssue_ID,AD_Client_ID,AD_Org_ID,Value,"
				+ "IssueType,M_Product_ID,M_Warehouse_ID,DateAcct,DateFrom,Evidence,AccessStamp,ContextHash,AnalysisStatus) VALUES "
				+ "(?,11,11,'REANALYSIS','NEGATIVE_CLOSING_STOCK',?,100,?,?,'{}','COMPANY:11','h','PENDING')",
				new Object[] { issue, product, date, date }, null);
		int model = DB.getSQLValue(null, "SELECT MIN(AJ_PIA_Model_ID) FROM adempiere.AJ_PIA_Model WHERE AD_Client_ID=0 AND IsActive='Y'");

		// The reanalysis uses the first active model, and its summary must start with Reanálisis
		// individual followed by the issue ID.
		String summary = CostReviewWorkbench.reanalyze(ctx, issue, model, null);
		assertTrue(summary.startsWith("Reanálisis individual " + issue), summary);
		// No advisory lock with classid 209237 and objid 11, the client's ID, may remain in the
		// current database after the call.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM pg_locks WHERE locktype='advisory' AND classid=209237 AND objid=11"
				+ " AND database=(SELECT oid FROM pg_database WHERE datname=current_database())"));
	}
}
