/*
 * Suggests business partners, products or price lists for the current user, ranked by how often
 * and how recently that user's own accessible orders used each one, then re-ranked with IlwaMemory
 * scores. list builds one SQL statement whose filters depend on the kind and on the sales or
 * purchase side. It fetches eight times as many candidates as it will show and returns at most
 * seven. contains checks a selection against both the list shown earlier and a freshly computed
 * one. allowed validates the price list and warehouse that product suggestions depend on.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class IlwaSuggestions {

    /**
     * Kinds accepted by list; VENDOR is handled as CUSTOMER on the purchase side.
     */
    public static final String CUSTOMER = "CUSTOMER", VENDOR = "VENDOR",
            PRODUCT = "PRODUCT", PRICE_LIST = "PRICE_LIST";

    public static final class Choice {
        public final int id;
        public final String label;
        public final String reason;

        public Choice(int id, String label, String reason) {
            this.id = id;
            this.label = label;
            this.reason = reason;
        }
    }

    private IlwaSuggestions() {}

    public static List<Choice> list(Properties ctx, String kind,
            int priceListId, int warehouseId, boolean pos, int limit) {
        return list(ctx, kind, priceListId, warehouseId, pos, limit, false);
    }

    public static List<Choice> list(Properties ctx, String kind, int priceListId,
            int warehouseId, boolean pos, int limit, boolean purchase) {
        // A vendor request becomes a purchase-side business partner query whatever purchase
        // argument was passed.
        if (VENDOR.equals(kind)) {
            kind = CUSTOMER;
            purchase = true;
        }
        // Unknown kinds, a null context or a non-positive limit give an empty list rather than an
        // error.
        if (ctx == null || limit <= 0
                || !CUSTOMER.equals(kind) && !PRODUCT.equals(kind)
                && !PRICE_LIST.equals(kind)) {
            return Collections.emptyList();
        }
        int client = Env.getAD_Client_ID(ctx);
        int user = Env.getAD_User_ID(ctx);
        if (client <= 0 || user <= 0) return Collections.emptyList();
        MRole role = MRole.getDefault(ctx, false);
        // At most seven choices are shown, but eight times as many candidates are fetched so
        // memory ranking can lift items from below the history top; limit 5 shows 5 and fetches
        // 40.
        int shown = Math.min(limit, 7);
        int fetch = shown * 8;
        List<Object> parameters = new ArrayList<>();
        String table = CUSTOMER.equals(kind) ? "C_BPartner"
                : PRODUCT.equals(kind) ? "M_Product" : "M_PriceList";
        String key = table + "_ID";
        // The user's own orders in this client on the chosen side, filtered by the role's access
        // rules; history embeds it twice.
        String scopedOrders = role.addAccessSQL(
                "SELECT C_Order.C_Order_ID FROM C_Order WHERE C_Order.AD_Client_ID=? AND "
                + "C_Order.CreatedBy=? AND C_Order.IsSOTrx='" + (purchase ? "N" : "Y") + "'", "C_Order", true, false);
        // Products are matched through order lines; partners and price lists through the order's
        // own column of the same name.
        String join = PRODUCT.equals(kind)
                ? "EXISTS (SELECT 1 FROM C_OrderLine h WHERE h.C_Order_ID=o.C_Order_ID "
                        + "AND h.M_Product_ID=" + table + ".M_Product_ID)"
                : "o." + key + "=" + table + "." + key;
        String history = " FROM C_Order o WHERE o.C_Order_ID IN (" + scopedOrders + ") AND " + join;
        String sql = "SELECT " + table + "." + key + "," + table + ".Name FROM "
                + table + " WHERE " + table + ".AD_Client_ID=? AND "
                + table + ".IsActive='Y'";
        if (CUSTOMER.equals(kind)) sql += " AND C_BPartner.Is"
                + (purchase ? "Vendor" : "Customer") + "='Y'";
        else if (PRODUCT.equals(kind)) sql += " AND M_Product.Is"
                + (purchase ? "Purchased" : "Sold") + "='Y'";
        else sql += " AND M_PriceList.IsSOPriceList='" + (purchase ? "N" : "Y") + "'";
        sql = role.addAccessSQL(sql, table, true, false);
        // The history columns are spliced in after addAccessSQL has processed the plain select,
        // which depends on the text ending in "Name FROM" still being present; the final ORDER BY
        // refers to their Uses and LastUsed aliases.
        sql = sql.replace(table + ".Name FROM", table + ".Name,(SELECT COUNT(*)"
                + history + ") AS Uses,(SELECT MAX(o.Created)" + history + ") AS LastUsed FROM");
        // Placeholder order follows the SQL text: client and user for the COUNT subquery, again
        // for the MAX subquery, then the client filter of the main WHERE; product filters append
        // theirs afterwards.
        Collections.addAll(parameters, client, user, client, user, client);
        if (CUSTOMER.equals(kind)) {
            // A sales customer needs an active bill-to location; a vendor needs any active
            // location.
            sql += " AND EXISTS (SELECT 1 FROM C_BPartner_Location l WHERE "
                    + "l.C_BPartner_ID=C_BPartner.C_BPartner_ID AND l.IsActive='Y'"
                    + (purchase ? "" : " AND l.IsBillTo='Y'") + ")";
        }
        if (PRODUCT.equals(kind)) {
            // Products need a valid price list on the matching side, and at a point of sale also
            // an accessible warehouse; failing either gives an empty list.
            if (!allowed(ctx, "M_PriceList", priceListId, purchase)) return Collections.emptyList();
            if (pos && !allowed(ctx, "M_Warehouse", warehouseId, false)) return Collections.emptyList();
            // The product must have a positive standard price in the newest version of that price
            // list already valid today, ties broken by the higher version id.
            sql += " AND EXISTS (SELECT 1 FROM M_ProductPrice pp WHERE "
                    + "pp.M_Product_ID=M_Product.M_Product_ID AND pp.IsActive='Y' AND "
                    + "pp.PriceStd>0 AND pp.M_PriceList_Version_ID=(SELECT v.M_PriceList_Version_ID FROM "
                    + "M_PriceList_Version v WHERE v.M_PriceList_ID=? AND v.IsActive='Y' AND "
                    + "v.ValidFrom<=CURRENT_DATE ORDER BY v.ValidFrom DESC,"
                    + "v.M_PriceList_Version_ID DESC FETCH FIRST 1 ROW ONLY))";
            parameters.add(priceListId);
            if (pos) {
                // At a point of sale, stocked products need on-hand minus reserved quantity above
                // zero in that warehouse; non-stocked products always pass.
                sql += " AND (M_Product.IsStocked='N' OR COALESCE((SELECT SUM(st.QtyOnHand-"
                        + "st.QtyReserved) FROM M_Storage st JOIN M_Locator loc ON "
                        + "loc.M_Locator_ID=st.M_Locator_ID WHERE st.AD_Client_ID=? AND "
                        + "st.M_Product_ID=M_Product.M_Product_ID AND loc.M_Warehouse_ID=?),0)>0)";
                Collections.addAll(parameters, client, warehouseId);
            }
        }
        // Most used first, then most recent, with name and id as tiebreakers so the candidate
        // order is deterministic.
        sql += " ORDER BY Uses DESC,LastUsed DESC NULLS LAST," + table + ".Name,"
                + table + "." + key + " FETCH FIRST " + fetch + " ROWS ONLY";
        List<Choice> candidates = new ArrayList<>();
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setQueryTimeout(3);
            p.setMaxRows(fetch);
            for (int i = 0; i < parameters.size(); i++) p.setObject(i + 1, parameters.get(i));
            try (ResultSet r = p.executeQuery()) {
                // The third column is the use count; any personal history changes the reason text.
                while (r.next())
                    candidates.add(new Choice(r.getInt(1), r.getString(2),
                            r.getLong(3) > 0 ? (purchase ? "Basado en tu historial de compras accesible"
                            : "Basado en tu historial de ventas accesible") : (purchase
                            ? "Disponible para este contexto; sin historial personal de compras"
                            : "Disponible para este contexto; sin historial personal")));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudieron consultar las opciones de Ilwa", ex);
        }
        // Purchase-side partners are ranked under VENDOR, so their memory stays separate from
        // customer choices.
        String memoryKind = purchase && CUSTOMER.equals(kind) ? VENDOR : kind;
        Map<Integer, Double> memory = IlwaMemory.rank(ctx, memoryKind, candidates.stream().map(c -> c.id).collect(Collectors.toList()));
        // Highest memory score first, with unscored ids counted as 0; Collections.sort is stable,
        // so equal scores keep the SQL order.
        Collections.sort(candidates, new Comparator<Choice>() {
            @Override public int compare(Choice a, Choice b) {
                return Double.compare(memory.containsKey(b.id) ? memory.get(b.id) : 0d, memory.containsKey(a.id) ? memory.get(a.id) : 0d);
            }
        });
        List<Choice> result = new ArrayList<>();
        for (Choice c : candidates) {
            if (result.size() >= shown) break;
            // Any candidate present in the memory map, whatever its score, is labeled as a
            // previously accepted choice.
            Double utility = memory.get(c.id);
            result.add(utility == null ? c : new Choice(c.id, c.label, "Elección aceptada anteriormente; sigue siendo válida para este contexto"));
        }
        return result;
    }

    public static boolean contains(Properties ctx, String kind, int priceListId,
            int warehouseId, boolean pos, List<Choice> callShown, int selected) {
        return contains(ctx, kind, priceListId, warehouseId, pos, callShown, selected, false);
    }

    public static boolean contains(Properties ctx, String kind, int priceListId,
            int warehouseId, boolean pos, List<Choice> callShown, int selected, boolean purchase) {
        // The selection must have been among the choices shown and must still appear in a fresh
        // list of up to seven built with the same context.
        if (callShown == null || selected <= 0
                || callShown.stream().noneMatch(c -> c.id == selected)) return false;
        return list(ctx, kind, priceListId, warehouseId, pos, 7, purchase).stream()
                .anyMatch(c -> c.id == selected);
    }

    private static boolean allowed(Properties ctx, String table, int id, boolean purchase) {
        // Non-positive ids fail without a query.
        if (id <= 0) return false;
        String key = table + "_ID";
        // Price lists must also be on the requested sales or purchase side; warehouses only need
        // to be active, in the client and accessible to the role.
        String extra = "M_PriceList".equals(table)
                ? " AND " + table + ".IsSOPriceList='" + (purchase ? "N" : "Y") + "'" : "";
        String sql = MRole.getDefault(ctx, false).addAccessSQL(
                "SELECT " + table + "." + key + " FROM " + table + " WHERE "
                + table + "." + key + "=? AND " + table + ".AD_Client_ID=? AND "
                + table + ".IsActive='Y'" + extra, table, true, false);
        try (PreparedStatement p = DB.prepareStatement(sql, null)) {
            p.setQueryTimeout(3);
            p.setInt(1, id);
            p.setInt(2, Env.getAD_Client_ID(ctx));
            try (ResultSet r = p.executeQuery()) {
                return r.next();
            }
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo validar el contexto de Ilwa", ex);
        }
    }
}
