/*
 * Builds, without saving, one proposed quantity and price change for each matching line of a sales
 * order, each wrapped in a revision request. proposeLines checks the arguments and read access,
 * then selects lines by line number, by a normalized product search term, or by both. For each
 * selected line it checks the product and UOM, derives the discount from the list price and runs
 * the sales price policy. Every request carries the same snapshot of the order's update timestamp
 * and document hash, so a later apply can tell whether the order changed after the proposal.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.util.Env;

public final class IlwaOrderEdits {
    /**
     * Orders with more lines than this are refused before any line is matched, which bounds the
     * per-line record and product lookups.
     */
    private static final int MAX_LINES = 200;

    private IlwaOrderEdits() {}

    public static List<LineEdit> proposeLines(
            Properties ctx,
            int orderId,
            int lineNumber,
            String product,
            BigDecimal quantity,
            BigDecimal price) {
        return proposeLines(ctx, orderId, lineNumber, product, quantity, price, null);
    }

    static List<LineEdit> proposeLines(
            Properties ctx,
            int orderId,
            int lineNumber,
            String product,
            BigDecimal quantity,
            BigDecimal price,
            String trxName) {
        // At least one of quantity or price is required; a null one keeps the line's current value
        // in the proposal.
        if (quantity == null && price == null)
            throw new IllegalArgumentException("Indica cantidad, precio o ambos para proponer el cambio.");
        var term = IlwaConversationIntent.normalize(product);
        // The line-number and term filters combine with AND; a non-positive number or a blank term
        // turns that filter off, but they can't both be off.
        if (lineNumber <= 0 && term.isEmpty())
            throw new IllegalArgumentException("Indica la línea nativa o el producto de la nota de venta.");
        if (quantity != null && quantity.signum() <= 0)
            throw new IllegalArgumentException("La cantidad debe ser positiva.");
        if (price != null && price.signum() <= 0)
            throw new IllegalArgumentException("El precio debe ser positivo.");
        // The view is loaded only outside a transaction; inside one, the line count and snapshot
        // come from the order read under trxName.
        var view = trxName == null ? IlwaCommercialDocuments.viewOrder(ctx, orderId) : null;
        AssistantSecurity.requireFields(ctx, MOrderLine.Table_ID, "C_OrderLine_ID", "C_Order_ID", "AD_Client_ID",
                "AD_Org_ID", "Line", "M_Product_ID", "C_UOM_ID", "QtyEntered", "PriceEntered", "PriceList",
                "PriceLimit", "Discount", "Description");
        AssistantSecurity.requireFields(ctx, MProduct.Table_ID, "M_Product_ID", "AD_Client_ID", "Name", "Value",
                "C_UOM_ID", "IsActive", "IsSold");
        var order = new MOrder(ctx, orderId, trxName);
        IlwaCommercialDocuments.requireRead(ctx, order);
        if (view != null && view.lines.size() > MAX_LINES)
            throw new IllegalArgumentException("La nota supera el límite de líneas revisable por Ilwa.");
        if (view == null && order.getLines(true, "Line,C_OrderLine_ID").length > MAX_LINES)
            throw new IllegalArgumentException("La nota supera el límite de líneas revisable por Ilwa.");
        var lines = new ArrayList<MOrderLine>();
        // Lines come in Line then C_OrderLine_ID order, so the edits follow document order; every
        // line is read-checked and ownership-checked, even lines the filters then drop.
        for (var line : order.getLines(true, "Line,C_OrderLine_ID")) {
            AssistantSecurity.requireRecordRead(ctx, MOrderLine.Table_ID, line.get_ID(), trxName);
            if (line.getAD_Client_ID() != order.getAD_Client_ID() || line.getC_Order_ID() != order.get_ID())
                throw new SecurityException("La línea no pertenece a la nota autorizada.");
            if ((lineNumber <= 0 || line.getLine() == lineNumber)
                    && (term.isEmpty() || matchesProduct(ctx, line, term, trxName)))
                lines.add(line);
        }
        if (lines.isEmpty())
            throw new IllegalArgumentException("No encontré una línea autorizada con esa referencia.");
        var changes = new ArrayList<LineEdit>(lines.size());
        // Taken once before the loop, so each request carries the same timestamp and hash,
        // whichever line it edits.
        var snapshot = new TimestampSnapshot(view == null ? order.getUpdated() : view.updated,
                view == null ? IlwaCommercialDocuments.documentHash(IlwaCommercialDocuments.Kind.ORDER, order)
                        : view.documentHash);
        for (var line : lines) {
            // A line without a product, or with a product that doesn't load, stops the whole
            // proposal rather than being skipped.
            var orderProduct = line.getM_Product_ID() > 0 ? new MProduct(ctx, line.getM_Product_ID(), trxName) : null;
            if (orderProduct == null || orderProduct.get_ID() <= 0)
                throw new IllegalArgumentException("La línea no tiene un producto seleccionable.");
            AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID, orderProduct.get_ID(), trxName);
            if (!orderProduct.isActive() || !orderProduct.isSold())
                throw new IllegalArgumentException("El producto de la línea no está disponible para venta.");
            // The line must still be in the product's base UOM, so the entered quantity and price
            // need no unit conversion.
            if (orderProduct.getC_UOM_ID() != line.getC_UOM_ID())
                throw new IllegalArgumentException("La UOM actual no coincide con la UOM base del producto.");
            var previousQuantity = line.getQtyEntered();
            var previousPrice = line.getPriceEntered();
            if (previousQuantity == null || previousPrice == null)
                throw new IllegalArgumentException("La línea no tiene cantidad o precio ingresado verificable.");
            var proposedQuantity = quantity == null ? previousQuantity : quantity;
            var proposedPrice = price == null ? previousPrice : price;
            var currentList = line.getPriceList();
            // A positive list price is required only when a new price is proposed, because the
            // discount is derived from it; otherwise the stored discount is kept, or zero when it
            // is null.
            if (price != null && (currentList == null || currentList.signum() <= 0))
                throw new IllegalArgumentException("La lista de precios no tiene precio base verificable.");
            var proposedDiscount = price == null
                    ? value(line.getDiscount())
                    : discount(currentList, price, order.getPrecision());
            // Recomputes pricing on the in-memory line from the order's price list before the
            // policy check; nothing in this method saves the line.
            line.setPrice(order.getM_PriceList_ID());
            IlwaSalesPricePolicy.requireAllowed(ctx, order, line, proposedPrice, trxName);
            var change = new IlwaCommercialOrderRevision.LineChange(
                    line.get_ID(), line.getM_Product_ID(), line.getC_UOM_ID(),
                    proposedQuantity, proposedPrice, proposedDiscount, false, line.getDescription());
            var request = new IlwaCommercialOrderRevision.Request(order.get_ID(), 1, 0,
                    snapshot.updated, snapshot.hash, Collections.singletonList(change));
            var productLabel = orderProduct.getName() == null ? orderProduct.getValue() : orderProduct.getName();
            // Example: quantity 5 to 8 with price left at 2.50 shows "cantidad 5 → 8 · precio 2.5
            // → 2.5", because plain strips trailing zeros.
            var summary = "Línea " + line.getLine() + " · " + value(productLabel)
                    + " · cantidad " + plain(previousQuantity) + " → " + plain(proposedQuantity)
                    + " · precio " + plain(previousPrice) + " → " + plain(proposedPrice)
                    + " · descuento " + plain(proposedDiscount) + "%";
            changes.add(new LineEdit(summary, request, line.getLine()));
        }
        return Collections.unmodifiableList(changes);
    }

    private static final class TimestampSnapshot {
        final Timestamp updated;
        final String hash;

        TimestampSnapshot(Timestamp updated, String hash) {
            this.updated = updated;
            this.hash = hash;
        }
    }

    /**
     * Matches on a substring of the normalized product value or name; a line without a product
     * never matches, and read access is checked for each product tested.
     */
    private static boolean matchesProduct(Properties ctx, MOrderLine line, String term, String trxName) {
        if (line.getM_Product_ID() <= 0)
            return false;
        var product = new MProduct(ctx, line.getM_Product_ID(), trxName);
        if (product == null || product.get_ID() <= 0)
            return false;
        AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID, product.get_ID(), trxName);
        return IlwaConversationIntent.normalize(product.getValue()).contains(term)
                || IlwaConversationIntent.normalize(product.getName()).contains(term);
    }

    /**
     * Percentage off the list price, with at least two decimals (more when the order precision is
     * higher), rounded half up. Example: list 100 and price 80 give 20.00, returned as 20; price
     * 120 gives -20, which is clamped to 0.
     */
    private static BigDecimal discount(BigDecimal listPrice, BigDecimal price, int precision) {
        var result = listPrice.subtract(price).multiply(Env.ONEHUNDRED)
                .divide(listPrice, Math.max(2, precision), RoundingMode.HALF_UP);
        if (result.signum() < 0)
            result = Env.ZERO;
        if (result.compareTo(Env.ONEHUNDRED) > 0)
            throw new IllegalArgumentException("El descuento derivado está fuera de rango.");
        return result.stripTrailingZeros();
    }

    private static BigDecimal value(BigDecimal value) {
        return value == null ? Env.ZERO : value;
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    /**
     * Prints without an exponent or trailing zeros, so 5.000 becomes 5 and 1E+2 becomes 100; a
     * null argument throws.
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Holds the user-facing summary, the revision request to submit and the native line number it
     * edits.
     */
    public static final class LineEdit {
        public final String summary;
        public final IlwaCommercialOrderRevision.Request request;
        public final int number;

        public LineEdit(String summary, IlwaCommercialOrderRevision.Request request, int number) {
            this.summary = summary;
            this.request = request;
            this.number = number;
        }
    }
}
