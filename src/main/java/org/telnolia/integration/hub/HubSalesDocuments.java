/*
 * Turns a Mercado Libre sale into a sales order, and can complete it. create reads the connection
 * profile, checks that the price list currency matches the sale and that a price list version is
 * valid on the sale date, and resolves the seller's partner and its two addresses before saving
 * the header. Each sale line is mapped to a product or to the configured shipping service, checked
 * or priced through price, and saved as an order line. The saved grand total must equal the sale
 * total at the currency's precision before and after complete; any mismatch throws, and all work
 * shares the caller's transaction name.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.json.JSONObject;

/** Creates and completes the hub's sales orders through the ERP object model. */
public final class HubSalesDocuments {
    private HubSalesDocuments() {}

    /** Completes through the ERP document lifecycle, failing with the process message otherwise. */
    public static void complete(MOrder order) {
        // The action is stored on the order before processIt runs, so the saved document matches
        // the action that was run.
        order.setDocAction(MOrder.DOCACTION_Complete);
        // Both the process result and the final status are checked, so a process that returns true
        // but leaves any status other than completed still fails.
        if (!order.processIt(MOrder.DOCACTION_Complete)
                || !MOrder.STATUS_Completed.equals(order.getDocStatus()))
            throw new AdempiereException("Falló completar: " + (order.getProcessMsg() == null ? "sin detalle" : order.getProcessMsg()));
        // Saving happens only after both checks pass, so a failed completion is never persisted
        // here.
        order.saveEx();
    }

    /** Creates a sales order from a Mercado Libre sale, validating access to each referenced record, and optionally completes it. */
    static MOrder create(Properties ctx, HubTypes.Connection connection, MercadoLibreSale sale,
            String description, String transaction) {
        // The org.json getInt calls throw if a key is missing or not numeric, while the optInt and
        // optBoolean calls below fall back to 0 and false.
        JSONObject profile = HubMercadoLibre.profile(connection.settings);
        int priceListId = profile.getInt("M_PriceList_ID");
        MPriceList priceList = new MPriceList(ctx, priceListId, transaction);
        // Read access to the currency is checked before the currency is loaded.
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Currency"), priceList.getC_Currency_ID(), transaction);
        MCurrency currency = new MCurrency(ctx, priceList.getC_Currency_ID(), transaction);
        // Exact, case-sensitive comparison of the sale's code against the price list currency's
        // ISO code.
        if (!sale.currency.equals(currency.getISO_Code()))
            throw new ShopifyImportErrors.Functional("La moneda del pedido (" + sale.currency
                    + ") no coincide con la lista de precios seleccionada. Configura una lista en esa moneda.");
        // Takes the active version whose ValidFrom is latest while not after the sale date, with
        // the higher id winning a tie; when no row matches, the result is not positive and the
        // next check rejects it.
        int priceVersionId = DB.getSQLValueEx(transaction,
                "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? "
                        + "AND AD_Client_ID=? AND IsActive='Y' AND ValidFrom<=? ORDER BY ValidFrom DESC,"
                        + "M_PriceList_Version_ID DESC LIMIT 1", priceListId, connection.clientId, sale.date);
        if (priceVersionId <= 0)
            throw new ShopifyImportErrors.Functional("La lista seleccionada no tiene una versión activa para la fecha de la venta. Crea o corrige su vigencia.");
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_PriceList_Version"), priceVersionId, transaction);
        // The order's business partner is the seller user's own partner, taken from the profile's
        // SalesRep_ID.
        MUser seller = new MUser(ctx, profile.getInt("SalesRep_ID"), transaction);
        int sellerPartnerId = seller.getC_BPartner_ID();
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), sellerPartnerId, transaction);
        MBPartner sellerPartner = new MBPartner(ctx, sellerPartnerId, transaction);
        if (!sellerPartner.isActive())
            throw new ShopifyImportErrors.Functional("El socio asociado al vendedor está inactivo.");
        // Both addresses are resolved before the header is built, so a missing address fails
        // before anything is saved.
        int shipLocation = location(ctx, sellerPartnerId, false, transaction);
        int billLocation = location(ctx, sellerPartnerId, true, transaction);
        MOrder order = new MOrder(ctx, 0, transaction);
        order.setAD_Org_ID(connection.orgId);
        order.setIsSOTrx(true);
        order.setBPartner(sellerPartner);
        order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
        order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
        order.setM_PriceList_ID(priceListId);
        order.setC_Currency_ID(priceList.getC_Currency_ID());
        // Prices are entered tax-included, so lines can take the sale's unit prices as they are
        // and the computed total can still match the sale total.
        order.setIsTaxIncluded(true);
        order.setSalesRep_ID(seller.get_ID());
        order.setC_BPartner_Location_ID(shipLocation);
        order.setBill_Location_ID(billLocation);
        order.setDateOrdered(sale.date);
        order.setDatePromised(sale.date);
        order.setDateAcct(sale.date);
        // The PO reference is the key after its first colon: "abc:123" gives "123"; with no colon
        // indexOf is -1, so the whole key is used.
        String orderId = sale.key.substring(sale.key.indexOf(':') + 1);
        order.setPOReference(orderId);
        order.setDescription(description);
        // The header is saved first because each MOrderLine is built from the saved order.
        order.saveEx();
        // Line numbers go 10, 20, 30 in sale order.
        int line = 10;
        for (MercadoLibreSale.Line item : sale.lines) {
            MProduct product;
            if (item.shipping) {
                // optInt yields 0 when the setting is absent, which the next check rejects.
                int shippingProductId = profile.optInt("ShippingProduct_ID");
                if (shippingProductId <= 0)
                    throw new ShopifyImportErrors.Functional("El pedido incluye flete y falta configurar su producto de tipo Servicio en la conexión.");
                AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), shippingProductId, transaction);
                product = new MProduct(ctx, shippingProductId, transaction);
            } else {
                product = product(ctx, item.sku, transaction);
                // If no active product matches, an inactive one with that SKU is accepted; such a
                // product skips the price check below and can keep the order from being completed.
                if (product == null) product = product(ctx, item.sku, transaction, false);
            }
            if (product == null)
                throw new ShopifyImportErrors.Functional("No se encontró un producto accesible para el SKU "
                        + ShopifyImportErrors.reference(item.sku) + ". Revisa su código/SKU y sus permisos.");
            // The shipping product must have product type "S" and must not be stocked.
            if (item.shipping && (!"S".equals(product.getProductType()) || product.isStocked()))
                throw new ShopifyImportErrors.Functional("El producto de flete debe ser un servicio activo, no almacenable.");
            // price fails only when the version has no price for the product and auto-add is off.
            if (product.isActive() && !price(ctx, priceVersionId, product, item.price,
                    profile.optBoolean("AutoAddToPriceList"), transaction))
                throw new ShopifyImportErrors.Functional((item.shipping ? "El servicio de flete"
                        : "El SKU " + ShopifyImportErrors.reference(item.sku)) + " no tiene precio en la versión vigente de la lista seleccionada. Agrega su precio o activa añadir precios faltantes.");
            MOrderLine orderLine = new MOrderLine(order);
            // The second argument also sets the line's unit of measure from the product.
            orderLine.setM_Product_ID(product.get_ID(), true);
            orderLine.setLine(line);
            line += 10;
            orderLine.setQty(item.quantity);
            // Every price field and the discount are set to the sale's unit price and zero, so the
            // line carries the marketplace price unchanged.
            orderLine.setPrice(item.price);
            orderLine.setPriceEntered(item.price);
            orderLine.setPriceList(item.price);
            orderLine.setPriceLimit(item.price);
            orderLine.setDiscount(BigDecimal.ZERO);
            orderLine.setDescription(item.shipping ? "Flete Mercado Libre"
                    : "Mercado Libre · orden " + item.reference.substring(0, item.reference.indexOf(':')));
            orderLine.saveEx();
        }
        // The order is reloaded so its grand total includes the totals recalculated as lines were
        // saved.
        order.load(transaction);
        int precision = currency.getStdPrecision();
        // Both sides are rounded half-up to the currency precision: with precision 2, a computed
        // 100.005 becomes 100.01 and matches a sale total of 100.01.
        if (order.getGrandTotal().setScale(precision, RoundingMode.HALF_UP)
                .compareTo(sale.total.setScale(precision, RoundingMode.HALF_UP)) != 0)
            throw new ShopifyImportErrors.Functional("El total calculado en Eureka no coincide con Mercado Libre. Revisa IVA incluido, impuestos, unidades y redondeo de la lista seleccionada; no se guardó la nota de venta.");
        // Completion runs only when the profile asks for it and getInactiveProductMessage returns
        // null; otherwise the saved order is returned without completing it.
        if (profile.optBoolean("IsComplete") && inactiveProductMessage(order) == null) {
            complete(order);
            order.load(transaction);
            // The total is checked again because completion can change it; the exception leaves
            // rolling back the whole order to the caller's transaction.
            if (order.getGrandTotal().setScale(precision, RoundingMode.HALF_UP)
                    .compareTo(sale.total.setScale(precision, RoundingMode.HALF_UP)) != 0)
                throw new ShopifyImportErrors.Functional("Al completar, Eureka cambió el total de la venta. Revisa la composición y precios de los packs, impuestos y redondeo; se revirtió toda la nota de venta.");
        }
        return order;
    }

    /** Resolves the partner's active, accessible bill-to or ship-to location. Role access filtering is deliberate. */
    static int location(Properties ctx, int partnerId, boolean billTo, String transaction) {
        // Among the partner's active, role-accessible addresses with the flag set, the lowest id
        // wins: with ship-to addresses 7 and 9, 7 is used.
        MBPartnerLocation location = new Query(ctx, "C_BPartner_Location",
                "C_BPartner_ID=? AND " + (billTo ? "IsBillTo" : "IsShipTo") + "='Y'", transaction)
                .setClient_ID().setOnlyActiveRecords(true).setApplyAccessFilter(true)
                .setParameters(partnerId).setOrderBy("C_BPartner_Location_ID").first();
        if (location == null)
            throw new ShopifyImportErrors.Functional("El cliente de la nota no tiene una dirección activa y accesible de "
                    + (billTo ? "facturación" : "despacho") + ". Completa esa dirección antes de importar.");
        // Beyond the query's access filter, the chosen address must also pass the record-level
        // read check.
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"), location.get_ID(), transaction);
        return location.get_ID();
    }

    /** Finds an active, accessible product by SKU. */
    static MProduct product(Properties ctx, String sku, String transaction) {
        return product(ctx, sku, transaction, true);
    }

    /**
     * A null or blank SKU returns null without querying; the active flag selects IsActive Y or N.
     */
    private static MProduct product(Properties ctx, String sku, String transaction, boolean active) {
        if (sku == null || sku.isBlank()) return null;
        // Match on Value first, then on SKU.
        for (String column : new String[] {"Value", "SKU"}) {
            // Matching ignores case and surrounding spaces: " ab-1 " is searched as "AB-1".
            List<MProduct> matches = new Query(ctx, "M_Product", "UPPER(" + column + ")=? AND IsActive=?",
                    transaction).setClient_ID().setApplyAccessFilter(true).setParameters(
                            sku.trim().toUpperCase(Locale.ROOT), active ? "Y" : "N").list();
            // Two matches in one column stop the import even if the other column would match one
            // product.
            if (matches.size() > 1)
                throw new ShopifyImportErrors.Functional("El SKU " + ShopifyImportErrors.reference(sku)
                        + " identifica más de un producto accesible. Corrige el catálogo antes de importar.");
            // Value is tried before SKU, so a unique Value match wins without checking SKU.
            if (matches.size() == 1) {
                AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), matches.get(0).get_ID(), transaction);
                return matches.get(0);
            }
        }
        return null;
    }

    /**
     * Returns true when the version already has any active, accessible price row for the product,
     * whatever its amount; otherwise, with auto-add on, it saves a new row with list, standard and
     * limit prices all set to the sale's unit price.
     */
    static boolean price(Properties ctx, int priceVersionId, MProduct product, BigDecimal unitPrice,
            boolean autoAdd, String transaction) {
        java.util.List<MProductPrice> prices = new Query(ctx, "M_ProductPrice",
                "M_PriceList_Version_ID=? AND M_Product_ID=?", transaction).setClient_ID()
                .setOnlyActiveRecords(true).setApplyAccessFilter(true)
                .setParameters(priceVersionId, product.get_ID()).list();
        if (!prices.isEmpty()) return true;
        if (!autoAdd) return false;
        MProductPrice price = new MProductPrice(ctx, 0, transaction);
        price.setM_PriceList_Version_ID(priceVersionId);
        price.setM_Product_ID(product.get_ID());
        price.setPriceList(unitPrice);
        price.setPriceStd(unitPrice);
        price.setPriceLimit(unitPrice);
        price.saveEx();
        return true;
    }

    /**
     * Names the first line whose product is inactive, which keeps the order from being completed;
     * null when every product of the order is active.
     */
    static String inactiveProductMessage(final MOrder order) {
        final String product = DB.getSQLValueStringEx(order.get_TrxName(),
                "SELECT p.Value||' - '||p.Name FROM adempiere.C_OrderLine l JOIN adempiere.M_Product p ON p.M_Product_ID=l.M_Product_ID "
                        + "WHERE l.C_Order_ID=? AND p.IsActive='N' ORDER BY l.Line LIMIT 1", order.getC_Order_ID());
        return product == null ? null : "El producto " + product + " está inactivo; la nota de venta no se completó.";
    }
}
