/*
 * Reads role-filtered pick lists of units, product categories, tax categories, countries, regions,
 * sales price lists, their versions and points of sale, and creates customer addresses and
 * products or creates or updates product prices in two steps. Each approve method validates a
 * request and registers an approval under a UUID key with the request's canonical string. The
 * matching create or save method validates again and opens its own transaction. It then asks
 * IlwaCommercialApprovals.requireExecution to match that string, and either replays the stored
 * result or runs access and business checks, saves, calls finish and commits. Any failure rolls
 * the transaction back and is rethrown.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MLocation;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Access-checked catalog reads and approved creation of supporting commercial masters. */
public final class IlwaCommercialMasters {
	/** Immutable customer-address request. */
	public static final class AddressRequest {
		/**
		 * A regionId of zero or less means no region: validate does not require one, and
		 * createAddress skips the region checks in that case.
		 */
		public final int partnerId, orgId, countryId, regionId, revision;
		public final String name, address1, city, postal;
		/**
		 * validate rejects a request where both flags are false, so an address is always for
		 * shipping, billing or both.
		 */
		public final boolean shipTo, billTo;
		public AddressRequest(int partnerId, int orgId, int countryId, int regionId, String name,
				String address1, String city, String postal, boolean shipTo, boolean billTo, int revision) {
			this.partnerId = partnerId; this.orgId = orgId; this.countryId = countryId; this.regionId = regionId;
			this.name = name; this.address1 = address1; this.city = city; this.postal = postal;
			this.shipTo = shipTo; this.billTo = billTo; this.revision = revision;
		}
	}

	/** Immutable product request. */
	public static final class ProductRequest {
		/**
		 * value is the product code, at most 40 characters, and createProduct rejects it when it
		 * matches an existing code of the client, ignoring case.
		 */
		public final int orgId, uomId, productCategoryId, taxCategoryId, revision;
		public final String value, name, description;
		public final boolean stocked;
		/**
		 * When true, createProduct saves product type "S" and not stocked. validate also requires
		 * "descuento" in the code, name or description.
		 */
		public final boolean discountProduct;
		/**
		 * Shorter form that passes false for discountProduct.
		 */
		public ProductRequest(int orgId, String value, String name, String description, int uomId,
				int productCategoryId, int taxCategoryId, boolean stocked, int revision) {
			this(orgId, value, name, description, uomId, productCategoryId, taxCategoryId, stocked, false, revision);
		}
		public ProductRequest(int orgId, String value, String name, String description, int uomId,
				int productCategoryId, int taxCategoryId, boolean stocked, boolean discountProduct, int revision) {
			this.orgId = orgId; this.value = value; this.name = name; this.description = description;
			this.uomId = uomId; this.productCategoryId = productCategoryId; this.taxCategoryId = taxCategoryId;
			this.stocked = stocked; this.revision = revision; this.discountProduct = discountProduct;
		}
	}

	/** Immutable price request. */
	public static final class PriceRequest {
		/**
		 * All three prices are required and must be non-negative. No order among list, standard
		 * and limit price is checked here.
		 */
		public final int productId, priceListId, priceListVersionId, revision;
		public final BigDecimal listPrice, standardPrice, limitPrice;
		public PriceRequest(int productId, int priceListId, int priceListVersionId,
				BigDecimal listPrice, BigDecimal standardPrice, BigDecimal limitPrice, int revision) {
			this.productId = productId; this.priceListId = priceListId;
			this.priceListVersionId = priceListVersionId; this.listPrice = listPrice;
			this.standardPrice = standardPrice; this.limitPrice = limitPrice; this.revision = revision;
		}
	}

	/** Created or replayed master identity. */
	public static final class Result {
		/**
		 * replayed is true when the approval had already been executed, and recordId then comes
		 * from the stored execution, not from a new save.
		 */
		public final String tableName; public final int recordId; public final boolean replayed;
		private Result(String tableName, int recordId, boolean replayed) {
			this.tableName = tableName; this.recordId = recordId; this.replayed = replayed;
		}
	}

	/** Selectable catalog entry with its parent identifier. */
	public static final class Choice {
		/**
		 * Filled from the four query columns in order: id, parent, value, name. The parent holds
		 * the organization for categories, tax categories and points of sale, the country for
		 * regions, the currency for price lists, the price list for versions, and 0 for units and
		 * countries.
		 */
		public final int id, parentId; public final String value, name;
		private Choice(int id, int parentId, String value, String name) {
			this.id = id; this.parentId = parentId; this.value = value; this.name = name;
		}
	}

	/** Catalog of selectable masters for one organization. */
	public static final class Catalog {
		/**
		 * Each list is a copied unmodifiable list, and it is empty when the role lacks read access
		 * to its table or its shown fields.
		 */
		public final List<Choice> uoms, productCategories, taxCategories, countries, regions,
				priceLists, priceListVersions, pointsOfSale;
		private Catalog(List<Choice> uoms, List<Choice> productCategories, List<Choice> taxCategories,
				List<Choice> countries, List<Choice> regions, List<Choice> priceLists,
				List<Choice> priceListVersions, List<Choice> pointsOfSale) {
			this.uoms = immutable(uoms); this.productCategories = immutable(productCategories);
			this.taxCategories = immutable(taxCategories); this.countries = immutable(countries);
			this.regions = immutable(regions); this.priceLists = immutable(priceLists);
			this.priceListVersions = immutable(priceListVersions); this.pointsOfSale = immutable(pointsOfSale);
		}
	}

	private IlwaCommercialMasters() {}

	/** Reads only catalogs allowed by table, field, organization, and row access. */
	public static Catalog catalog(Properties ctx, int orgId) {
		// The organization must be positive and open to the role before any catalog is read. The
		// role from requireActor then filters every query.
		MRole role = IlwaCommercialApprovals.requireActor(ctx);
		if (orgId <= 0 || !role.isOrgAccess(orgId, false))
			throw new SecurityException("La organización del catálogo no es accesible.");
		// Units and categories use the client for scoping. Countries and regions have no client
		// filter in their SQL and rely only on the predicates query adds.
		int client = Env.getAD_Client_ID(ctx);
		// Every SQL here must return id, parent, value and name in that order and must name its
		// table, because query infers the table from the text. The version query uses alias v,
		// which query expects. Points of sale are limited to the exact organization and to a
		// positive PINEntryTimeout.
		return new Catalog(
				query(role, "SELECT C_UOM_ID,0,UOMSymbol,Name FROM C_UOM WHERE AD_Client_ID IN (0,?) AND IsActive='Y' ORDER BY Name", client),
				query(role, "SELECT M_Product_Category_ID,AD_Org_ID,Value,Name FROM M_Product_Category WHERE AD_Client_ID=? AND IsActive='Y' AND AD_Org_ID IN (0,?) ORDER BY Name", client, orgId),
				query(role, "SELECT C_TaxCategory_ID,AD_Org_ID,Name,Name FROM C_TaxCategory WHERE AD_Client_ID=? AND IsActive='Y' AND AD_Org_ID IN (0,?) ORDER BY Name", client, orgId),
				query(role, "SELECT C_Country_ID,0,CountryCode,Name FROM C_Country WHERE IsActive='Y' ORDER BY Name"),
				query(role, "SELECT C_Region_ID,C_Country_ID,Name,Name FROM C_Region WHERE IsActive='Y' ORDER BY C_Country_ID,Name"),
				query(role, "SELECT M_PriceList_ID,C_Currency_ID,Name,Name FROM M_PriceList WHERE AD_Client_ID=? AND IsActive='Y' AND IsSOPriceList='Y' ORDER BY Name", client),
				query(role, "SELECT v.M_PriceList_Version_ID,v.M_PriceList_ID,to_char(v.ValidFrom,'YYYY-MM-DD'),"
						+ "COALESCE(v.Description,to_char(v.ValidFrom,'YYYY-MM-DD')) FROM M_PriceList_Version v "
						+ "JOIN M_PriceList pl ON pl.M_PriceList_ID=v.M_PriceList_ID WHERE pl.AD_Client_ID=? "
						+ "AND v.IsActive='Y' ORDER BY v.M_PriceList_ID,v.ValidFrom DESC",client),
				query(role, "SELECT C_POS_ID,AD_Org_ID,Name,Name FROM C_POS WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' AND COALESCE(PINEntryTimeout,0)>0 ORDER BY Name", client, orgId));
	}

	/**
	 * Validating before approving means a malformed request never gets an approval to execute.
	 */
	public static IlwaCommercialApprovals.Approval approveAddress(Properties ctx, UUID key, AddressRequest request) {
		validate(request);
		return IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.ADDRESS_CREATE,
				request.revision, null, null, canonical(request));
	}

	public static Result createAddress(Properties ctx, IlwaCommercialApprovals.Approval approval, AddressRequest request) {
		// Trx.get with true creates the transaction. Every read and write below uses trxName, so
		// the execution claim, the saved records and finish commit or roll back together.
		validate(request); String trxName = Trx.createTrxName("IlwaAddress"); Trx trx = Trx.get(trxName, true);
		try {
			IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
					IlwaCommercialApprovals.Action.ADDRESS_CREATE, canonical(request), trxName);
			// Replay path: commits and returns the stored id without repeating access checks or
			// saves.
			if (execution.isDone()) { Result replay = new Result("C_BPartner_Location", execution.resultId, true); trx.commit(true); return replay; }
			MBPartner partner = new MBPartner(ctx, request.partnerId, trxName);
			// The partner must exist in the caller's client and pass table, organization and
			// record write checks before any address is created.
			requireMasterWrite(ctx, partner); MRole role = IlwaCommercialApprovals.requireActor(ctx);
			requireCreate(role, MLocation.Table_ID, request.orgId); requireCreate(role, MBPartnerLocation.Table_ID, request.orgId);
			// Field-level write checks cover exactly the columns set on the location and partner
			// location below.
			AssistantSecurity.requireFieldsWrite(ctx, MLocation.Table_ID, "AD_Org_ID", "C_Country_ID", "C_Region_ID", "Address1", "City", "Postal");
			AssistantSecurity.requireFieldsWrite(ctx, MBPartnerLocation.Table_ID, "AD_Org_ID", "Name", "C_BPartner_ID", "C_Location_ID", "IsShipTo", "IsBillTo");
			requireReference(role, "C_Country", request.countryId); if (request.regionId > 0) requireReference(role, "C_Region", request.regionId);
			if (!partner.isCustomer()) throw new IllegalArgumentException("El socio no está habilitado como cliente.");
			// The country must exist and be active. The region must also belong to that country:
			// region 10 under country 100, requested with country 200, counts 0 and is rejected.
			if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.C_Country WHERE C_Country_ID=? AND IsActive='Y'", request.countryId)!=1)
				throw new IllegalArgumentException("El país no existe o está inactivo.");
			if (request.regionId>0 && DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.C_Region WHERE C_Region_ID=? AND C_Country_ID=? AND IsActive='Y'", request.regionId, request.countryId)!=1)
				throw new IllegalArgumentException("La región no corresponde al país.");
			// The location is saved first because the partner location needs its generated ID.
			MLocation location = new MLocation(ctx, request.countryId, request.regionId, request.city, trxName);
			location.setAD_Org_ID(request.orgId); location.setAddress1(request.address1); location.setPostal(request.postal); location.saveEx();
			// Built from the partner, so the new row is tied to that business partner.
			MBPartnerLocation partnerLocation = new MBPartnerLocation(partner); partnerLocation.setAD_Org_ID(request.orgId); partnerLocation.setName(request.name);
			partnerLocation.setC_Location_ID(location.get_ID()); partnerLocation.setIsShipTo(request.shipTo); partnerLocation.setIsBillTo(request.billTo); partnerLocation.saveEx();
			// The result is recorded inside the same transaction, so a failed commit leaves no
			// finished approval without its record.
			IlwaCommercialApprovals.finish(ctx, approval, "C_BPartner_Location", partnerLocation.get_ID(), trxName);
			Result result = new Result("C_BPartner_Location", partnerLocation.get_ID(), false); trx.commit(true); return result;
		} catch (Exception failure) { trx.rollback(); throw runtime("No fue posible crear la dirección.", failure); }
		finally { trx.close(); }
	}

	public static IlwaCommercialApprovals.Approval approveProduct(Properties ctx, UUID key, ProductRequest request) {
		validate(request); return IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.PRODUCT_CREATE,
				request.revision, null, null, canonical(request));
	}

	public static Result createProduct(Properties ctx, IlwaCommercialApprovals.Approval approval, ProductRequest request) {
		// Same transaction pattern as createAddress: claim the execution, replay if already done,
		// otherwise check, save, finish and commit.
		validate(request); String trxName = Trx.createTrxName("IlwaProduct"); Trx trx = Trx.get(trxName, true);
		try {
			IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
					IlwaCommercialApprovals.Action.PRODUCT_CREATE, canonical(request), trxName);
			if (execution.isDone()) { Result replay = new Result("M_Product", execution.resultId, true); trx.commit(true); return replay; }
			// The client is used for the code uniqueness check and for requireActive on each
			// referenced master.
			MRole role = IlwaCommercialApprovals.requireActor(ctx); int client = Env.getAD_Client_ID(ctx);
			requireCreate(role, MProduct.Table_ID, request.orgId);
			AssistantSecurity.requireFieldsWrite(ctx, MProduct.Table_ID, "AD_Org_ID", "Value", "Name", "Description", "C_UOM_ID", "M_Product_Category_ID", "C_TaxCategory_ID", "ProductType", "IsStocked");
			// Codes are compared in upper case across all organizations of the client, with no
			// active filter. "abc-1" collides with an inactive "ABC-1".
			if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.M_Product WHERE AD_Client_ID=? AND upper(Value)=upper(?)", client, request.value)>0)
				throw new IllegalArgumentException("Ya existe un producto con ese código.");
			// Each reference first needs role read access, then requireActive confirms it is
			// active and belongs to system client 0 or the caller's client.
			requireReference(role, "C_UOM", request.uomId); requireReference(role, "M_Product_Category", request.productCategoryId); requireReference(role, "C_TaxCategory", request.taxCategoryId);
			requireActive(trxName, "C_UOM", "C_UOM_ID", request.uomId, client); requireActive(trxName, "M_Product_Category", "M_Product_Category_ID", request.productCategoryId, client); requireActive(trxName, "C_TaxCategory", "C_TaxCategory_ID", request.taxCategoryId, client);
			// The category must have at least one accounting row before a product can use it.
			if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.M_Product_Category_Acct WHERE M_Product_Category_ID=?", request.productCategoryId)<=0)
				throw new IllegalArgumentException("La categoría de producto no tiene cuentas configuradas.");
			MProduct product = new MProduct(ctx, 0, trxName); product.setAD_Org_ID(request.orgId); product.setValue(request.value);
			product.setName(request.name); product.setDescription(request.description); product.setC_UOM_ID(request.uomId);
			product.setM_Product_Category_ID(request.productCategoryId); product.setC_TaxCategory_ID(request.taxCategoryId);
			// With discountProduct true, the type is "S" and IsStocked is false whatever stocked
			// says. With false, the type is "I" and IsStocked follows the request.
			product.setProductType(request.discountProduct ? "S" : "I");
			product.setIsStocked(request.discountProduct ? false : request.stocked); product.saveEx();
			IlwaCommercialApprovals.finish(ctx, approval, "M_Product", product.get_ID(), trxName);
			Result result = new Result("M_Product", product.get_ID(), false); trx.commit(true); return result;
		} catch (Exception failure) { trx.rollback(); throw runtime("No fue posible crear el producto.", failure); }
		finally { trx.close(); }
	}

	public static IlwaCommercialApprovals.Approval approvePrice(Properties ctx, UUID key, PriceRequest request) {
		validate(request); return IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.PRICE_CREATE,
				request.revision, null, null, canonical(request));
	}

	/**
	 * Updates the price row for the version and product when one exists, otherwise creates it.
	 */
	public static Result savePrice(Properties ctx, IlwaCommercialApprovals.Approval approval, PriceRequest request) {
		validate(request); String trxName = Trx.createTrxName("IlwaProductPrice"); Trx trx = Trx.get(trxName, true);
		try {
			IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
					IlwaCommercialApprovals.Action.PRICE_CREATE, canonical(request), trxName);
			if (execution.isDone()) { Result replay = new Result("M_ProductPrice", execution.resultId, true); trx.commit(true); return replay; }
			// Product and price list must both exist in the caller's client and be readable by the
			// role.
			MProduct product = new MProduct(ctx, request.productId, trxName); requireMasterRead(ctx, product);
			MPriceList list = new MPriceList(ctx, request.priceListId, trxName); requireMasterRead(ctx, list);
			requireReference(IlwaCommercialApprovals.requireActor(ctx), "M_PriceList_Version", request.priceListVersionId);
			// Only sales price lists are accepted, matching the catalog's IsSOPriceList filter.
			if (!list.isSOPriceList()) throw new IllegalArgumentException("La lista elegida no es de ventas.");
			// The version must be active and belong to the chosen list. A version of another list
			// counts 0 and is rejected.
			if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.M_PriceList_Version WHERE M_PriceList_Version_ID=? AND M_PriceList_ID=? AND IsActive='Y'", request.priceListVersionId, request.priceListId)!=1)
				throw new IllegalArgumentException("La versión no pertenece a la lista o está inactiva.");
			// An existing row needs write access to itself. A new row needs create access in the
			// product's organization, since the request carries no organization.
			MProductPrice price = MProductPrice.get(ctx, request.priceListVersionId, request.productId, trxName);
			if (price != null && price.get_ID()>0) requireMasterWrite(ctx, price);
			else { requireCreate(IlwaCommercialApprovals.requireActor(ctx), MProductPrice.Table_ID, product.getAD_Org_ID()); price = new MProductPrice(ctx, request.priceListVersionId, request.productId, trxName); }
			AssistantSecurity.requireFieldsWrite(ctx, MProductPrice.Table_ID, "PriceList", "PriceStd", "PriceLimit");
			// Arguments go in list, standard, limit order, matching the request fields.
			price.setPrices(request.listPrice, request.standardPrice, request.limitPrice); price.saveEx();
			IlwaCommercialApprovals.finish(ctx, approval, "M_ProductPrice", price.get_ID(), trxName);
			Result result = new Result("M_ProductPrice", price.get_ID(), false); trx.commit(true); return result;
		} catch (Exception failure) { trx.rollback(); throw runtime("No fue posible guardar el precio.", failure); }
		finally { trx.close(); }
	}

	private static void validate(AddressRequest r) {
		// Strings are length-checked untrimmed: name, address and city up to 60, and the optional
		// postal code up to 20.
		if (r==null||r.partnerId<=0||r.orgId<=0||r.countryId<=0||blank(r.name)||blank(r.address1)||blank(r.city)||!(r.shipTo||r.billTo)||r.revision<=0) throw new IllegalArgumentException("Cliente, dirección, uso y revisión son obligatorios.");
		if(r.name.length()>60||r.address1.length()>60||r.city.length()>60||r.postal!=null&&r.postal.length()>20) throw new IllegalArgumentException("Nombre, dirección, ciudad o código postal supera el largo permitido.");
	}
	private static void validate(ProductRequest r) {
		// Description is optional, and when present it is limited to 255 characters like the name.
		if (r==null||r.orgId<=0||blank(r.value)||blank(r.name)||r.uomId<=0||r.productCategoryId<=0||r.taxCategoryId<=0||r.revision<=0) throw new IllegalArgumentException("Código, nombre, UOM, categorías y revisión son obligatorios.");
		if(r.value.length()>40||r.name.length()>255||r.description!=null&&r.description.length()>255) throw new IllegalArgumentException("Código, nombre o descripción del producto supera el largo permitido.");
		// Example: code "DESC-01" with name "Descuento cliente" lowercases to text containing
		// "descuento" and passes. A discount product named only "Rebaja" is rejected.
		if(r.discountProduct&&!(text(r.value)+" "+text(r.name)+" "+text(r.description)).toLowerCase(java.util.Locale.ROOT).contains("descuento")) throw new IllegalArgumentException("El producto descuento debe identificarse como descuento en código, nombre o descripción.");
	}
	private static void validate(PriceRequest r) {
		// Zero prices are allowed. Only null or negative values fail.
		if (r==null||r.productId<=0||r.priceListId<=0||r.priceListVersionId<=0||r.listPrice==null||r.standardPrice==null||r.limitPrice==null||r.listPrice.signum()<0||r.standardPrice.signum()<0||r.limitPrice.signum()<0||r.revision<=0) throw new IllegalArgumentException("Producto, versión y precios no negativos son obligatorios.");
	}
	/**
	 * Joins the fields with pipes after trimming, with null written as "". A null postal and a
	 * blank one therefore give the same key, and " Casa " matches "Casa".
	 */
	private static String canonical(AddressRequest r){ return r.partnerId+"|"+r.orgId+"|"+r.countryId+"|"+r.regionId+"|"+text(r.name)+"|"+text(r.address1)+"|"+text(r.city)+"|"+text(r.postal)+"|"+r.shipTo+"|"+r.billTo+"|"+r.revision;}
	private static String canonical(ProductRequest r){ return r.orgId+"|"+text(r.value)+"|"+text(r.name)+"|"+text(r.description)+"|"+r.uomId+"|"+r.productCategoryId+"|"+r.taxCategoryId+"|"+r.stocked+"|"+r.discountProduct+"|"+r.revision;}
	/**
	 * Prices go through decimal, so 10.50 and 10.5 produce the same key and approve and execute
	 * match on value, not scale.
	 */
	private static String canonical(PriceRequest r){ return r.productId+"|"+r.priceListId+"|"+r.priceListVersionId+"|"+decimal(r.listPrice)+"|"+decimal(r.standardPrice)+"|"+decimal(r.limitPrice)+"|"+r.revision;}
	/**
	 * Passes only for a saved record of the caller's client whose table, organization and row the
	 * role may write.
	 */
	private static void requireMasterWrite(Properties ctx, PO record){ AssistantSecurity.requireTableWrite(ctx, record.get_Table_ID()); MRole role=IlwaCommercialApprovals.requireActor(ctx); if(!(record.get_ID()>0&&record.getAD_Client_ID()==Env.getAD_Client_ID(ctx)&&role.isTableAccess(record.get_Table_ID(),false)&&role.isOrgAccess(record.getAD_Org_ID(),true)&&role.isRecordAccess(record.get_Table_ID(),record.get_ID(),false))) throw new SecurityException("El rol no puede modificar el maestro comercial."); }
	/**
	 * Read counterpart of requireMasterWrite, using read-only access flags.
	 */
	private static void requireMasterRead(Properties ctx, PO record){ AssistantSecurity.requireRecordRead(ctx, record.get_Table_ID(), record.get_ID()); MRole role=IlwaCommercialApprovals.requireActor(ctx); if(!(record.get_ID()>0&&record.getAD_Client_ID()==Env.getAD_Client_ID(ctx)&&role.isTableAccess(record.get_Table_ID(),true)&&role.isOrgAccess(record.getAD_Org_ID(),false)&&role.isRecordAccess(record.get_Table_ID(),record.get_ID(),true))) throw new SecurityException("El rol no puede consultar el maestro comercial."); }
	/**
	 * No row exists yet, so only table write and organization write access are checked.
	 */
	private static void requireCreate(MRole role,int tableId,int orgId){ AssistantSecurity.requireTableWrite(role.getCtx(),tableId);if(!(role.isTableAccess(tableId,false)&&role.isOrgAccess(orgId,true))) throw new SecurityException("El rol no puede crear este maestro comercial."); }
	/**
	 * The table is resolved by name. An unknown table yields a non-positive id and fails, as does
	 * a non-positive record id.
	 */
	private static void requireReference(MRole role,String tableName,int recordId){int tableId=MTable.getTable_ID(tableName);AssistantSecurity.requireRecordRead(role.getCtx(),tableId,recordId);if(!(tableId>0&&recordId>0&&role.isTableAccess(tableId,true)&&role.isRecordAccess(tableId,recordId,true)))throw new SecurityException("El rol no puede consultar un maestro de configuración seleccionado.");}
	/** Infers the table from the SQL text, then adds scope and role access predicates before the ORDER BY. */
	private static List<Choice> query(MRole role,String sql,Object...params){String upper=sql.toUpperCase(java.util.Locale.ROOT);String table=upper.contains("M_PRICELIST_VERSION")?"M_PriceList_Version":upper.contains("M_PRICELIST")?"M_PriceList":upper.contains("M_PRODUCT_CATEGORY")?"M_Product_Category":upper.contains("C_TAXCATEGORY")?"C_TaxCategory":upper.contains("C_REGION")?"C_Region":upper.contains("C_COUNTRY")?"C_Country":upper.contains("C_POS")?"C_POS":"C_UOM";int tableId=DB.getSQLValueEx(null,"SELECT AD_Table_ID FROM AD_Table WHERE TableName=?",table);if(tableId<=0|| !role.isTableAccess(tableId,true))return Collections.emptyList();try{AssistantSecurity.requireTableRead(role.getCtx(),tableId);String[]visible="C_UOM".equals(table)?new String[]{"UOMSymbol","Name"}:"C_Country".equals(table)?new String[]{"CountryCode","Name"}:"M_PriceList_Version".equals(table)?new String[]{"ValidFrom","Description"}:"M_Product_Category".equals(table)?new String[]{"Value","Name"}:new String[]{"Name"};AssistantSecurity.requireFields(role.getCtx(),tableId,visible);}catch(SecurityException denied){return Collections.emptyList();}String alias="M_PriceList_Version".equals(table)?"v":table;int order=sql.toUpperCase(java.util.Locale.ROOT).lastIndexOf(" ORDER BY ");String predicate=" AND "+AssistantSecurity.scopePredicate(role.getCtx(),tableId,alias);sql=order<0?sql+predicate:sql.substring(0,order)+predicate+sql.substring(order);sql=role.addAccessSQL(sql,alias,true,false);List<Choice>result=new ArrayList<>();try(PreparedStatement statement=DB.prepareStatement(sql,null)){for(int i=0;i<params.length;i++)statement.setObject(i+1,params[i]);try(ResultSet rows=statement.executeQuery()){while(rows.next())if(role.isRecordAccess(tableId,rows.getInt(1),true))result.add(new Choice(rows.getInt(1),rows.getInt(2),rows.getString(3),rows.getString(4)));}}catch(SQLException failure){throw new AdempiereException("No fue posible cargar el catálogo de maestros.",failure);}return result;}
	/**
	 * Copies the list, so later changes to the source list do not reach the catalog.
	 */
	private static List<Choice> immutable(List<Choice>values){return Collections.unmodifiableList(new ArrayList<>(values));}
	/**
	 * Accepts rows of the system client 0 or of the given client.
	 */
	private static void requireActive(String trx,String table,String key,int id,int client){if(DB.getSQLValueEx(trx,"SELECT COUNT(*) FROM adempiere."+table+" WHERE "+key+"=? AND IsActive='Y' AND AD_Client_ID IN (0,?)",id,client)!=1)throw new IllegalArgumentException("Un maestro de configuración no existe o no pertenece a la compañía.");}
	/**
	 * A string of only spaces counts as blank.
	 */
	private static boolean blank(String value){return value==null||value.trim().isEmpty();}
	/**
	 * Gives canonical keys a stable form: trimmed, and never null.
	 */
	private static String text(String value){return value==null?"":value.trim();}
	/**
	 * Expects a non-null value, which validate ensures. 100 gives "100" rather than "1E+2" because
	 * toPlainString avoids exponent notation.
	 */
	private static String decimal(BigDecimal value){return value.stripTrailingZeros().toPlainString();}
	/**
	 * Runtime exceptions, such as the security and argument errors above, pass through with their
	 * own message. Only checked exceptions get the fallback message.
	 */
	private static RuntimeException runtime(String fallback,Exception failure){return failure instanceof RuntimeException?(RuntimeException)failure:new AdempiereException(fallback,failure);}
}
