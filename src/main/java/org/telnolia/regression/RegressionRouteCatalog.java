/*
 * The Java test walks ("recorridos") that the regression runner implements, per company. A
 * catalogue version may only be accepted once its route id is registered here. This copy of the
 * code carries no runner, so no route is registered and every route id answers false.
 */
package org.telnolia.regression;

import java.util.Map;
import java.util.Set;

public final class RegressionRouteCatalog {
    /** Route ids per client; client 0 holds the routes every company may use. */
    private static final Map<Integer, Set<String>> ROUTES = Map.of();

    private RegressionRouteCatalog() {
    }

    public static boolean isRegistered(int companyId, String routeId) {
        if (routeId == null || routeId.isEmpty()) {
            return false;
        }
        return ROUTES.getOrDefault(companyId, Set.of()).contains(routeId)
                || ROUTES.getOrDefault(0, Set.of()).contains(routeId);
    }
}
