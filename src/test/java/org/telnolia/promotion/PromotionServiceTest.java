/*
 * Saves a fixed-total combo promotion through the promotion service, reads it back, and evaluates
 * a two-line sale against it at a point of sale created for the run. Products, categories, the
 * point of sale and the promotion code all carry a per-run key, so repeated runs don't clash on
 * their values and names.
 */
package org.telnolia.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A promotion saved, read and applied to a sale through the service, as the POS form calls it after login. */
class PromotionServiceTest {

	@Test
	void promotionWithTwoRequirementsIsSavedReadAndAppliedToASale() {
		Host.start();
		PromotionService service = new PromotionService(Env.getCtx());
		assertTrue(service.access().canEdit);
		// The key is nanoTime modulo 1,000,000, so it has at most six digits; for example,
		// 987654321 gives 654321.
		String key = String.valueOf(System.nanoTime() % 1000000);
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "PROMO" + key, "Name", "Promo " + key)).get_ID();
		int taxCategory = Host.save("C_TaxCategory", 0, Map.of("Name", "IVA " + key)).get_ID();
		int coffee = product("CAFE" + key, category, taxCategory);
		int bread = product("PAN" + key, category, taxCategory);
		int pos = Host.save("C_POS", 0, Map.of("Name", "Caja " + key, "M_PriceList_ID", 100, "M_Warehouse_ID", 100,
				"SalesRep_ID", Host.AD_USER_ID, "PINEntryTimeout", 30)).get_ID();
		// One rule whose benefit sets the total to 2500 when the sale holds one unit of each of
		// the two products.
		PromotionDtos.RuleDraft rule = new PromotionDtos.RuleDraft(0, 10, true,
				new PromotionDtos.Benefit(PromotionDtos.BenefitType.FIXED_TOTAL, new BigDecimal("2500")), null,
				List.of(new PromotionDtos.RequirementDraft(0, 10, PromotionDtos.MatchKind.PRODUCT, coffee, BigDecimal.ONE),
						new PromotionDtos.RequirementDraft(0, 20, PromotionDtos.MatchKind.PRODUCT, bread, BigDecimal.ONE)));
		int id = service.save(new PromotionDtos.PromotionDraft(0, "combo" + key, "Cafe con pan", null, true, true, true,
				Timestamp.valueOf("2026-01-01 00:00:00"), null, 1, 0, 0, List.of(rule)), null).id;

		PromotionDtos.PromotionDefinition read = service.get(id, null);
		// The code was saved in lower case and reads back in upper case.
		assertEquals("COMBO" + key, read.code);
		assertEquals(2, read.rules.get(0).requirements.size());
		// The sale's gross is 1000 + 2000 = 3000, and the rule brings the final total down to
		// 2500. The totals are compared with compareTo, so the scale of the result doesn't matter.
		PromotionDtos.Evaluation sale = service.evaluate(new PromotionDtos.EvaluationContext(Host.AD_CLIENT_ID, Host.AD_ORG_ID, 0, pos, null, 0),
				List.of(new PromotionDtos.SaleLine("1", coffee, 0, BigDecimal.ONE, new BigDecimal("1000")),
						new PromotionDtos.SaleLine("2", bread, 0, BigDecimal.ONE, new BigDecimal("2000"))), id, null);
		assertEquals(0, new BigDecimal("2500").compareTo(sale.totalFinal));
		assertEquals(id, sale.applications.get(0).promotionId);
	}

	/**
	 * Creates an item product in the given category and tax category, using its value as its name
	 * too.
	 */
	private static int product(String value, int category, int taxCategory) {
		return Host.save("M_Product", 0, Map.of("Value", value, "Name", value, "M_Product_Category_ID", category,
				"C_TaxCategory_ID", taxCategory, "C_UOM_ID", 100, "ProductType", "I")).get_ID();
	}
}
