/*
 * Builds the client's master data a marketplace import needs and the hub rows a connector reads.
 * create inserts, in order, a sales document type, a tax category with one 19% tax, a product
 * category, a price list and its version, one priced product per SKU, a shipping product, a
 * customer with location and a sales user, all named from one prefix. settings turns the result
 * into the connection's profile JSON, and connection stores the credential and hub connection
 * rows. Each id comes from DB.getNextID for the client.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.util.DB;
import org.json.JSONObject;

import standin.Host;

/** Master data a marketplace import needs in client 11: sales document, CLP tax-included list, products, seller. */
final class HubSalesFixture {
	/**
	 * warehouse is fixed at 100; the other ids come from the rows create inserts.
	 */
	final int docType, priceList, warehouse = 100, salesRep, shippingProduct, partner;

	/**
	 * The arguments come in a different order from the field declaration, so callers must keep
	 * this order.
	 */
	private HubSalesFixture(int docType, int priceList, int salesRep, int shippingProduct, int partner) {
		this.partner = partner;
		this.docType = docType;
		this.priceList = priceList;
		this.salesRep = salesRep;
		this.shippingProduct = shippingProduct;
	}

	/**
	 * The default builds a tax-included price list.
	 */
	static HubSalesFixture create(String prefix, String... skus) {
		return create(prefix, true, skus);
	}

	static HubSalesFixture create(String prefix, boolean taxIncluded, String... skus) {
		int client = Host.AD_CLIENT_ID, org = Host.AD_ORG_ID;
		// A sales order document type, base type SOO and subtype SO, without document-number
		// control.
		int docType = next("C_DocType");
		sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,DocSubTypeSO,IsSOTrx,"
				+ "IsDocNoControlled,DocumentCopies,HasCharges,HasProforma,IsDefault,IsCreateCounter,IsDefaultCounterDoc,"
				+ "IsIndexed,IsInTransit,IsPickQAConfirm,IsShipConfirm,IsSplitWhenDifference,IsOverwriteDateOnComplete,"
				+ "IsOverwriteSeqOnComplete,IsPrepareSplitDocument,IsAllocateImmediate) "
				+ "VALUES (?,?,0,?,?,'SOO','SO','Y','N',1,'N','N','N','N','N','N','N','N','N','N','N','N','N','N')",
				docType, client, prefix + " nota de venta", prefix + " nota de venta");
		int category = next("C_TaxCategory");
		sql("INSERT INTO C_TaxCategory (C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES (?,?,0,?,'N')",
				category, client, prefix + " IVA");
		// The tax is the category's default, 19%, valid from 2000.
		sql("INSERT INTO C_Tax (C_Tax_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,Rate,ValidFrom,IsDefault,IsSummary,"
				+ "SOPOType,IsTaxExempt,IsSalesTax,IsDocumentLevel,RequiresTaxCertificate) "
				+ "VALUES (?,?,0,?,?,19,'2000-01-01','Y','N','B','N','N','N','N')", next("C_Tax"), client, prefix + " IVA 19", category);
		int productCategory = next("M_Product_Category");
		sql("INSERT INTO M_Product_Category (M_Product_Category_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsDefault,PlannedMargin,"
				+ "MMPolicy,IsSelfService) VALUES (?,?,0,?,?,'N',0,'F','N')", productCategory, client, prefix, prefix);
		int priceList = next("M_PriceList");
		// Price precision 0 suits whole-number peso amounts; IsTaxIncluded follows the flag.
		sql("INSERT INTO M_PriceList (M_PriceList_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,IsDefault,IsSOPriceList,"
				+ "IsTaxIncluded,EnforcePriceLimit,PricePrecision,IsMandatory) VALUES (?,?,0,?,228,'N','Y',?,'N',0,'N')",
				priceList, client, prefix + " CLP", taxIncluded ? "Y" : "N");
		int version = next("M_PriceList_Version");
		// The version runs from 2020, before every order date these tests use.
		sql("INSERT INTO M_PriceList_Version (M_PriceList_Version_ID,AD_Client_ID,AD_Org_ID,M_PriceList_ID,Name,ValidFrom) "
				+ "VALUES (?,?,0,?,?,'2020-01-01')", version, client, priceList, prefix);
		// Each SKU becomes an item product priced on this version.
		for (String sku : skus)
			product(prefix, sku, "I", category, productCategory, version);
		// The shipping product is a service named prefix plus "-FLETE".
		int shipping = product(prefix, prefix + "-FLETE", "S", category, productCategory, version);
		int partner = next("C_BPartner");
		// The partner is a customer, employee and sales rep with the new price list.
		sql("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_BP_Group_ID,IsCustomer,IsVendor,"
				+ "IsEmployee,IsSalesRep,IsSummary,IsOneTime,IsProspect,IsTaxExempt,SendEMail,IsDiscountPrinted,"
				+ "SO_CreditLimit,SO_CreditUsed,SOCreditStatus,M_PriceList_ID) "
				+ "VALUES (?,?,0,?,?,100,'Y','N','Y','Y','N','N','N','N','N','N',0,0,'X',?)",
				partner, client, prefix + "-CLIENTE", prefix + " clientes", priceList);
		sql("INSERT INTO C_BPartner_Location (C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,C_Location_ID,Name,"
				+ "IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) VALUES (?,?,0,?,100,'Casa matriz','Y','Y','Y','Y')",
				next("C_BPartner_Location"), client, partner);
		int user = next("AD_User");
		// The user belongs to the partner and is returned as the sales representative.
		sql("INSERT INTO AD_User (AD_User_ID,AD_Client_ID,AD_Org_ID,Name,Value,C_BPartner_ID,IsLoginUser,NotificationType) "
				+ "VALUES (?,?,?,?,?,?,'N','X')", user, client, org, prefix + " vendedor", prefix + "-vendedor", partner);
		return new HubSalesFixture(docType, priceList, user, shipping, partner);
	}

	/** Profile settings of the connection (SettingsJSON). */
	JSONObject settings() {
		// The partner is left out; a connector that needs it, like the Lokal test's, adds it
		// itself.
		return new JSONObject().put("C_DocTypeTarget_ID", docType).put("M_PriceList_ID", priceList)
				.put("M_Warehouse_ID", warehouse).put("SalesRep_ID", salesRep).put("ShippingProduct_ID", shippingProduct);
	}

	/** A hub credential and connection row for the provider, as the hub administration stores them. */
	static int connection(String provider, String category, String baseUrl, String authType, String settings,
			String accessToken, String apiKey, String userName) {
		// The provider id is found as "HUB_" plus the code, so a code without such a row fails the
		// lookup.
		int client = Host.AD_CLIENT_ID;
		int providerId = DB.getSQLValueEx(null, "SELECT AJ_APIProvider_ID FROM AJ_APIProvider WHERE Value=?", "HUB_" + provider);
		int auth = next("AJ_APIAuthentication");
		// Both rows are stored as PROD, and the API key fills both the APIKey and Password
		// columns.
		sql("INSERT INTO AJ_APIAuthentication (AJ_APIAuthentication_ID,AD_Client_ID,AD_Org_ID,AJ_APIProvider_ID,Environment,"
				+ "ConnectionType,AuthType,BaseURL,APIKeyName,APIKeyLocation,ContentType,Timeout,UserName,AccessToken,APIKey,"
				+ "Password,IsHubCredential) VALUES (?,?,0,?,'PROD','REST',?,?,'X-Api-Key','H','application/json',10000,?,?,?,?,'Y')",
				auth, client, providerId, authType, baseUrl, userName, accessToken, apiKey, apiKey);
		int id = next("AJ_HubConnection");
		// The name joins the provider and the new id, and CallbackURL is the empty string.
		sql("INSERT INTO AJ_HubConnection (AJ_HubConnection_ID,AD_Client_ID,AD_Org_ID,Name,ProviderCode,Category,Environment,"
				+ "BaseURL,AJ_APIAuthentication_ID,CountryCode,CallbackURL,SettingsJSON) VALUES (?,?,?,?,?,?,'PROD',?,?,'CL','',?)",
				id, client, Host.AD_ORG_ID, provider + " " + id, provider, category, baseUrl, auth, settings);
		return id;
	}

	/**
	 * Counts client orders whose description matches the LIKE pattern, so "%" in the argument
	 * widens it.
	 */
	static int orders(String descriptionLike) {
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Order WHERE AD_Client_ID=? AND Description LIKE ?",
				Host.AD_CLIENT_ID, descriptionLike);
	}

	/**
	 * Only item products ("I") are stocked; every product gets a zero price on the given version.
	 */
	private static int product(String prefix, String sku, String type, int taxCategory, int category, int version) {
		int product = next("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_Category_ID,C_TaxCategory_ID,"
				+ "C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased,IsSummary,IsBOM,IsVerified,IsInvoicePrintDetails,"
				+ "IsPickListPrintDetails,Discontinued,IsExcludeAutoDelivery,IsDropShip,IsSelfService,IsWebStoreFeatured,"
				+ "IsKanban,IsManufactured,IsPhantom) VALUES (?,?,0,?,?,?,?,100,?,?,'Y','Y','N','N','N','N','N','N','N',"
				+ "'N','N','N','N','N','N')", product, Host.AD_CLIENT_ID, sku, prefix + " " + sku, category, taxCategory,
				type, "I".equals(type) ? "Y" : "N");
		sql("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
				+ "PriceList,PriceStd,PriceLimit) VALUES (?,?,0,?,?,0,0,0)", next("M_ProductPrice"), Host.AD_CLIENT_ID,
				version, product);
		return product;
	}

	/**
	 * Ids are drawn for the test client.
	 */
	static int next(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/**
	 * Statements run without a transaction name.
	 */
	static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	/**
	 * Parses the JDBC text form, e.g. "2026-03-01 00:00:00".
	 */
	static Timestamp at(String value) {
		return Timestamp.valueOf(value);
	}

	/**
	 * Amounts have scale 0, e.g. clp(14990) is 14990.
	 */
	static BigDecimal clp(long value) {
		return BigDecimal.valueOf(value);
	}
}
