/*
 * Builds and publishes a checked plan that sets Shopify stock for a connection's SKUs at one
 * mapped location. `prepare` resolves the allowed SKU scope and the target quantities, taken
 * either from Eureka's local stock or from a manual map. It then reads each SKU's current Shopify
 * quantity and stores it as the guard in a `Plan` bound to the user, role, org and authorization
 * stamp. `publish` consumes that plan exactly once under a run lease. For each row it rechecks the
 * session, the connection revision, the local stock and the remote quantity before sending an
 * idempotent set-quantities mutation. It confirms every write from the response, or by reading the
 * stock back.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Safe Shopify stock publisher. A preview captures the exact remote quantity;
 * publishing rereads Shopify and refuses to write from stale information.
 */
public final class HubShopifyStockPublish {
    /**
     * GraphQL mutation that sets one quantity name per item under an idempotency key; publish
     * reads `changes` and `userErrors` from the response it returns.
     */
    private static final String MUTATION = "mutation EurekaSetStock($input: InventorySetQuantitiesInput!, $idempotencyKey: String!) { "
            + "inventorySetQuantities(input: $input) @idempotent(key: $idempotencyKey) { "
            + "inventoryAdjustmentGroup { changes { name delta quantityAfterChange } } "
            + "userErrors { code field message } } }";

    private HubShopifyStockPublish() {}

    /** One checked item from the remote preview. */
    public static final class Row {
        /** Shopify seller SKU. */
        public final String sku;
        /** Verified remote stock used as the change guard. */
        public final int before;
        /** Quantity that would be published. */
        public final int after;
        /**
         * Shopify inventory item captured at preview; publish refuses to write if a fresh read
         * resolves the SKU to a different item.
         */
        private final String inventoryItemId;

        private Row(String sku, String inventoryItemId, int before, int after) {
            this.sku = sku;
            this.inventoryItemId = inventoryItemId;
            this.before = before;
            this.after = after;
        }
    }

    /** A user- and session-bound plan that can be published only once. */
    public static final class Plan {
        private final HubTypes.Connection connection;
        private final HubShopifyStock.Mapping pair;
        private final List<Row> rows;
        private final List<String> omitted;
        private final boolean manual;
        /**
         * `id` is random per plan and feeds both the idempotency key and the reference document
         * URI, so each plan's writes are keyed apart from other plans'.
         */
        private final String stamp, id = UUID.randomUUID().toString();
        /**
         * Session identity captured at creation; `check` rejects any caller whose user, role or
         * org differs.
         */
        private final int user, role, org;
        /**
         * Creation time used by `check` for the five-minute expiry of unused plans.
         */
        private final long created = System.currentTimeMillis();
        /**
         * Flipped once by publish; a plan that has started publishing stays consumed even if the
         * run fails.
         */
        private final AtomicBoolean used = new AtomicBoolean();

        /**
         * Copies both lists, so later changes to the caller's lists do not reach the plan, and
         * reads the session identity from `ctx` at construction.
         */
        private Plan(Properties ctx, HubTypes.Connection connection, HubShopifyStock.Mapping pair, List<Row> rows, List<String> omitted, boolean manual, String originalStamp) {
            this.connection = connection;
            this.pair = pair;
            this.rows = List.copyOf(rows);
            this.omitted = List.copyOf(omitted);
            this.manual = manual;
            this.stamp = originalStamp;
            this.user = Env.getAD_User_ID(ctx);
            this.role = Env.getAD_Role_ID(ctx);
            this.org = Env.getAD_Org_ID(ctx);
        }

        /** Checked publication rows. */
        public List<Row> rows(Properties ctx) {
            // Even reading the rows requires the same session, an unchanged connection revision,
            // the same authorization stamp, and an unexpired plan.
            check(ctx, this);
            return rows;
        }

        /** Rows omitted during an Eureka default preview. */
        public List<String> omitted(Properties ctx) {
            check(ctx, this);
            return omitted;
        }
    }

    /** Selects a configured Shopify stock connection from an authorized connection. */
    public static HubTypes.Connection execution(Properties ctx, int id) {
        // Runs inside an authorized read: the caller must be an administrator, and the connection
        // must be active, stock-enabled and in the caller's current org. Its profile and the
        // needed columns on the connection and audit tables are then validated.
        return AssistantSecurity.readAuthorized(ctx, () -> {
            HubPolicy.requireAdministrator(ctx);
            HubTypes.Connection row = new HubService().get(ctx, id, true);
            HubPolicy.record(ctx, row, true);
            if (!row.active || !HubShopifyStock.enabled(row) || row.orgId != Env.getAD_Org_ID(ctx)) {
                throw new IllegalArgumentException("Selecciona una conexión de stock activa de tu organización.");
            }
            HubShopifyStock.validateProfile(ctx, row);
            HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
            HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
            return row;
        });
    }

    /**
     * Returns the SKUs configured in the connection settings when there are any; otherwise it
     * collects every stocked local line with a non-blank SKU, in first-seen order without repeats.
     */
    static List<String> scope(Properties ctx, HubTypes.Connection row, HubShopifyStock.Mapping pair) {
        List<String> configured = HubShopifyStock.selectedSkus(HubShopifyStock.settings(row));
        if (!configured.isEmpty())
            return configured;
        return AssistantSecurity.readAuthorized(ctx, () -> {
            Set<String> result = new LinkedHashSet<>();
            // Pages by 50 up to offset 100000, which allows at most 2001 pages before the run is
            // rejected as too large.
            for (int offset = 0; offset <= 100000; offset += HubShopifyStock.PAGE_SIZE) {
                if (Thread.currentThread().isInterrupted())
                    throw new IllegalArgumentException("Consulta interrumpida.");
                List<HubShopifyStock.Line> page = HubShopifyStock.local(ctx, row, pair, "", offset, new LinkedHashMap<>(), false);
                // Only the first 50 lines of a page are used; a page longer than 50 is taken as
                // the sign that another page follows.
                for (int i = 0; i < Math.min(page.size(), HubShopifyStock.PAGE_SIZE); i++) {
                    HubShopifyStock.Line line = page.get(i);
                    if (line.stocked && line.sku != null && !line.sku.isBlank())
                        result.add(line.sku);
                }
                // A page of 50 or fewer ends the scan, so an exact multiple of 50 costs one extra,
                // empty page read.
                if (page.size() <= HubShopifyStock.PAGE_SIZE)
                    return new ArrayList<>(result);
            }
            throw new IllegalArgumentException("Demasiados productos para esta ejecución. Limita la selección de productos.");
        });
    }

    /**
     * Prepares rows using Eureka's calculado stock when {@code manual} is null, or
     * the explicit cantidad actual when a manual map is supplied.
     */
    public static Plan prepare(Properties ctx, int id, Map<String, Integer> manual) throws IOException {
        return prepare(ctx, id, manual, HubShopify::post);
    }

    /**
     * Overload that takes the transport as a parameter, so the HTTP post can be replaced;
     * warehouse 0 and revision -1 disable the warehouse choice and the revision check.
     */
    static Plan prepare(Properties ctx, int id, Map<String, Integer> manual, HubShopify.Transport transport) throws IOException {
        return prepareInternal(ctx, id, 0, -1, null, manual, transport);
    }

    /** Prepares only authorized selected SKUs. */
    public static Plan prepareSelected(Properties ctx, int id, Collection<String> selected, Map<String, Integer> manual)
            throws IOException {
        // The selection is copied, so later changes to the caller's collection do not affect the
        // preparation.
        return prepareInternal(ctx, id, 0, -1, new ArrayList<>(selected), manual, HubShopify::post);
    }

    /**
     * A non-negative `revision` must match the connection's current revision, or the preparation
     * is refused before any remote read.
     */
    public static Plan prepareForWarehouse(Properties ctx, int id, int warehouse, int revision, Collection<String> selected,
            Map<String, Integer> manual) throws IOException {
        return prepareInternal(ctx, id, warehouse, revision, selected == null ? null : new ArrayList<>(selected), manual, HubShopify::post);
    }

    /**
     * Builds a plan in several steps: validate the connection, resolve the scope, pick and
     * validate the SKUs, compute each target, read each remote guard. It re-verifies the
     * authorization stamp and the revision after every SKU and once more at the end.
     */
    private static Plan prepareInternal(Properties ctx, int id, int warehouse, int revision, Collection<String> selected,
            Map<String, Integer> manual, HubShopify.Transport transport) throws IOException {
        HubTypes.Connection row = execution(ctx, id);
        if (revision >= 0 && row.revision != revision)
            throw new IllegalArgumentException("La conexión cambió. Vuelve a abrir Stock.");
        HubShopifyStock.Mapping pair = HubShopifyStock.mapping(row, warehouse);
        JSONObject settings = HubShopifyStock.settings(row);
        // `all` is true when no SKUs are configured; only then are per-SKU exclusions recorded as
        // omitted instead of failing the whole preview.
        boolean all = HubShopifyStock.selectedSkus(settings).isEmpty();
        List<String> allowed = scope(ctx, row, pair);
        if (allowed.isEmpty())
            throw new IllegalArgumentException("No hay productos activos y almacenables para actualizar en esta bodega.");
        // Chosen SKUs come from the explicit selection, else from the manual keys, else from the
        // whole scope. For example, with scope [A, B, C], manual {A=5} and no selection, the
        // choice is [A].
        List<String> chosen = selected == null ? new ArrayList<>(manual == null ? allowed : manual.keySet()) : new ArrayList<>(selected);
        // Every chosen SKU must be in scope and appear once; the list [A, A] fails here even
        // though A is allowed.
        if (chosen.isEmpty() || !allowed.containsAll(chosen) || new HashSet<>(chosen).size() != chosen.size())
            throw new IllegalArgumentException("Selecciona únicamente SKU autorizados de esta conexión.");
        Map<String, Integer> targets = manual == null ? null : new LinkedHashMap<>(manual);
        // In manual mode the map's keys must equal the chosen set exactly, so a selection [A] with
        // manual {A=5, B=2} is rejected.
        if (targets != null && (targets.isEmpty() || !new HashSet<>(chosen).equals(targets.keySet())))
            throw new IllegalArgumentException("La selección contiene SKU no autorizados en esta conexión.");
        List<Row> rows = new ArrayList<>();
        List<String> omitted = new ArrayList<>();
        // Stamp taken before any read; a different stamp later means the permissions changed while
        // the preview was running.
        String stamp = AssistantSecurity.authorizationStamp(ctx);
        MAJAPIAuthentication credential = HubShopifyStock.credential(ctx, row, transport);
        for (String sku : chosen) {
            interrupted();
            try {
                // Manual targets go through `quantity`, which throws a plain
                // IllegalArgumentException for null or negative values, so they are never turned
                // into omissions.
                int target = targets == null ? local(ctx, row, pair, sku) : quantity(targets.get(sku));
                HubShopifyStock.Line remote = remote(row, pair, credential, sku, transport);
                // Checked after each remote call, because a remote call can take long enough for
                // the permissions to change.
                if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
                    throw new SecurityException("Los permisos cambiaron durante la consulta.");
                HubTypes.Connection current = execution(ctx, id);
                if (current.revision != row.revision)
                    throw new IllegalArgumentException("La conexión cambió; vuelve a consultar.");
                // `before` is the exact integer remote quantity; `remote` has already rejected
                // non-integer values, so this conversion cannot fail here.
                rows.add(new Row(sku, remote.inventoryItemId, remote.remote.intValueExact(), target));
            } catch (Excluded invalid) {
                // Only `Excluded` problems are caught; with configured SKUs any exclusion aborts
                // the preview, while in full-scope mode it is recorded as "sku: message".
                if (!all)
                    throw invalid;
                omitted.add(sku + ": " + invalid.getMessage());
            }
        }
        // Final recheck after the loop, so a revision or permission change during the last SKU
        // still invalidates the whole preview.
        HubTypes.Connection verified = execution(ctx, id);
        if (verified.revision != row.revision)
            throw new IllegalArgumentException("La conexión cambió; vuelve a consultar.");
        if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
            throw new SecurityException("Los permisos cambiaron durante la consulta.");
        // `manual` records whether the targets were explicit; publish uses it to decide whether
        // the local stock must still match.
        return new Plan(ctx, row, pair, rows, omitted, targets != null, stamp);
    }

    /**
     * Returns the local stock of exactly one matching line. It requires an exact SKU match that is
     * stocked and not marked duplicate, and a stock that is non-negative and integral; for
     * example, a stock of 4.5 fails the conversion and is excluded.
     */
    private static int local(Properties ctx, HubTypes.Connection connection, HubShopifyStock.Mapping pair, String sku) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            List<HubShopifyStock.Line> exact = new ArrayList<>();
            for (HubShopifyStock.Line line : HubShopifyStock.localExact(ctx, connection, pair, sku, new LinkedHashMap<>()))
                if (sku.equals(line.sku))
                    exact.add(line);
            // Lines from the exact lookup are filtered again by equal SKU; zero or several matches
            // both exclude the SKU.
            if (exact.size() != 1 || !exact.get(0).stocked || exact.get(0).duplicate)
                throw new Excluded("El SKU " + sku + " necesita un producto almacenable único y accesible en Eureka. Para probar sin producto local, usa cantidad manual.");
            if (exact.get(0).local.signum() < 0)
                throw new Excluded("El SKU " + sku + " tiene stock negativo en Eureka; revisa su existencia antes de publicar.");
            // `intValueExact` throws for fractions and for values beyond the int range, and both
            // are reported as exclusions.
            try {
                return quantity(exact.get(0).local.intValueExact());
            } catch (ArithmeticException invalid) {
                throw new Excluded("El SKU " + sku + " tiene stock fraccionario o fuera de rango.");
            }
        });
    }

    /**
     * Marks per-SKU problems that a full-scope preview may skip; other IllegalArgumentExceptions
     * always abort.
     */
    private static final class Excluded extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        private Excluded(String message) {
            super(message);
        }
    }

    /**
     * Reads the mapped location and up to ten variants matching the SKU query. `compare` then
     * fills a line with the matching inventory item and the configured quantity.
     */
    private static HubShopifyStock.Line remote(HubTypes.Connection row, HubShopifyStock.Mapping pair,
            MAJAPIAuthentication credential, String sku, HubShopify.Transport transport) throws IOException {
        JSONObject settings = HubShopifyStock.settings(row);
        JSONObject data = HubShopifyStock.read(row, credential,
                "query EurekaStock($sku: String!, $location: ID!) { location(id: $location) { id name isActive } productVariants(first: 10, query: $sku) { pageInfo { hasNextPage } "
                        + "nodes { sku inventoryItem { id tracked inventoryLevel(locationId: $location) { quantities(names: [\"available\", \"on_hand\"]) { name quantity } } } } } }",
                new JSONObject().put("sku", HubShopifyStock.skuQuery(sku)).put("location", pair.locationId()), transport);
        JSONObject location = data.optJSONObject("location");
        // The location must be returned with the same id and be active; otherwise the call fails
        // outright, not as an exclusion.
        if (location == null || !pair.locationId().equals(location.optString("id")) || !location.optBoolean("isActive"))
            throw new IllegalArgumentException("La sucursal Shopify no está disponible.");
        // Placeholder line whose inventory item, remote quantity and outcome are filled in by
        // `compare`.
        HubShopifyStock.Line line = new HubShopifyStock.Line(0, sku, "", true);
        HubShopifyStock.compare(line, data.getJSONObject("productVariants"), settings.getString("QuantityName"));
        // No resolved inventory item means the variant could not be used; the outcome text from
        // `compare` explains why, and the SKU is excluded.
        if (line.inventoryItemId == null)
            throw new Excluded("SKU " + sku + ": " + line.outcome + ". No se publicará stock.");
        // Remote quantities must be exact ints, because rows and guards store them as `int`.
        try {
            line.remote.intValueExact();
        } catch (ArithmeticException invalid) {
            throw new IllegalArgumentException("La cantidad Shopify no es válida.");
        }
        return line;
    }

    /**
     * Validates that the plan belongs to the current session and client, then re-runs `execution`,
     * which checks the authorization and org again. Returns the current connection.
     */
    private static HubTypes.Connection check(Properties ctx, Plan plan) {
        if (plan == null || plan.user != Env.getAD_User_ID(ctx) || plan.role != Env.getAD_Role_ID(ctx)
                || plan.org != Env.getAD_Org_ID(ctx) || plan.connection.clientId != Env.getAD_Client_ID(ctx))
            throw new SecurityException("La vista previa pertenece a otra sesión.");
        HubTypes.Connection current = execution(ctx, plan.connection.id);
        // By operator precedence, the five-minute expiry applies only while the plan is unused. A
        // publish run already in progress is stopped only by a revision change, not by the passing
        // of time.
        if (current.revision != plan.connection.revision || !plan.used.get()
                && System.currentTimeMillis() - plan.created > 5 * 60 * 1000L)
            throw new IllegalArgumentException("La vista previa venció o la conexión cambió. Vuelve a consultar.");
        // The plan's stamp must still equal the current authorization stamp, so any permission
        // change invalidates both the plan and a publish run in progress.
        if (!plan.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
            throw new SecurityException("Los permisos cambiaron; vuelve a consultar.");
        return current;
    }

    /** Revalidates all preview preconditions and publishes the confirmed rows. */
    public static String publish(Properties ctx, Plan plan) throws IOException {
        return publish(ctx, plan, HubShopify::post);
    }

    /**
     * Per row it re-validates the session and the local stock, checks the remote guard, writes,
     * then confirms. The first failure stops the batch and the message reports how many rows were
     * confirmed.
     */
    static String publish(Properties ctx, Plan plan, HubShopify.Transport transport) throws IOException {
        HubTypes.Connection row = check(ctx, plan);
        HubShopifyStock.Mapping pair = plan.pair;
        interrupted();
        // A Plan is single-use, even when publishing fails.
        if (!plan.used.compareAndSet(false, true))
            throw new IllegalArgumentException("Esta vista previa ya se utilizó. Consulta nuevamente antes de publicar.");
        // Random lease id, used to open and later close the connection's stock run state.
        String lease = UUID.randomUUID().toString();
        long start = System.currentTimeMillis();
        String outcome = "ERROR";
        int updated = 0;
        StringBuilder result = new StringBuilder();
        // The lease is opened before the try, so it is closed in `finally` only if opening it
        // succeeded.
        HubService.stockLease(ctx, row, lease, true, "STARTED", 0L);
        try {
            MAJAPIAuthentication credential = HubShopifyStock.credential(ctx, row, transport);
            for (Row item : plan.rows) {
                interrupted();
                // Rechecked for every row because publishing many rows can outlast permission or
                // revision changes.
                check(ctx, plan);
                // In automatic mode the local stock must still equal the previewed target; manual
                // plans skip this because their targets did not come from local stock.
                if (!plan.manual && local(ctx, row, pair, item.sku) != item.after)
                    throw new IllegalArgumentException("Cambió el stock de Eureka para " + item.sku + "; consulta nuevamente.");
                // Fresh remote read for the guard: the same inventory item and the same quantity
                // as in the preview, or the batch stops.
                HubShopifyStock.Line fresh = remote(row, pair, credential, item.sku, transport);
                if (!item.inventoryItemId.equals(fresh.inventoryItemId) || fresh.remote.intValueExact() != item.before)
                    throw new IllegalArgumentException("Cambió el stock o la variante Shopify para " + item.sku + "; consulta nuevamente.");
                check(ctx, plan);
                interrupted();
                // Local stock is compared again after the remote read, narrowing the window
                // between this check and the write.
                if (!plan.manual && local(ctx, row, pair, item.sku) != item.after)
                    throw new IllegalArgumentException("Cambió el stock de Eureka para " + item.sku + "; consulta nuevamente.");
                // Rows already at the target are reported but not written, and they do not count
                // as updated.
                if (item.before == item.after) {
                    result.append(item.sku).append(": sin cambios.\n");
                    continue;
                }
                // `changeFromQuantity` carries the previewed quantity, so Shopify itself can
                // refuse the write if the stock moved after the last read.
                JSONObject quantity = new JSONObject().put("inventoryItemId", item.inventoryItemId).put("locationId", pair.locationId())
                        .put("quantity", item.after).put("changeFromQuantity", item.before);
                JSONObject input = new JSONObject().put("name", HubShopifyStock.settings(row).getString("QuantityName"))
                        .put("reason", "correction").put("referenceDocumentUri", "eureka://stock/" + row.id + "/" + plan.id)
                        .put("quantities", new JSONArray().put(quantity));
                // Name-based UUID from the plan id, location and SKU: the same plan and SKU always
                // produce the same idempotency key.
                String key = UUID.nameUUIDFromBytes((plan.id + "/" + pair.locationId() + "/" + item.sku).getBytes(StandardCharsets.UTF_8)).toString();
                interrupted();
                JSONObject data;
                // Any failure of the call itself is reported as uncertain, because the write may
                // have been applied before the failure.
                try {
                    data = HubShopifyStock.read(row, credential, MUTATION,
                            new JSONObject().put("input", input).put("idempotencyKey", key), transport);
                } catch (IOException | RuntimeException uncertain) {
                    throw new IOException("No se confirmó el resultado para " + item.sku
                            + ". Puede haberse actualizado; consulta Shopify antes de reintentar. Confirmados antes de este intento: " + updated + ".");
                }
                // Parsing failures in this block become IOExceptions saying the outcome is
                // unknown; IOExceptions thrown by `requiresReadBack` pass through unchanged.
                try {
                    JSONObject payload = data.getJSONObject("inventorySetQuantities");
                    JSONArray errors = payload.getJSONArray("userErrors");
                    if (errors.length() > 0)
                        throw new IllegalArgumentException("Shopify no actualizó " + item.sku + ": "
                                + error(errors.getJSONObject(0).optString("code")));
                    // When the response lacks the final quantity, the stock is read back and must
                    // show the same item at the target quantity.
                    if (requiresReadBack(payload, HubShopifyStock.settings(row).getString("QuantityName"), item.before, item.after)) {
                        check(ctx, plan);
                        interrupted();
                        HubShopifyStock.Line observed;
                        // A SecurityException from the read-back is rethrown as is; any other
                        // failure means the write was accepted but could not be verified.
                        try {
                            observed = remote(row, pair, credential, item.sku, transport);
                        } catch (SecurityException denied) {
                            throw denied;
                        } catch (IOException | RuntimeException unavailable) {
                            throw new IOException("Shopify aceptó el ajuste de " + item.sku
                                    + ", pero no se pudo verificar su cantidad mediante lectura. Consulta el stock antes de reintentar.", unavailable);
                        }
                        check(ctx, plan);
                        interrupted();
                        if (!item.inventoryItemId.equals(observed.inventoryItemId)
                                || observed.remote.intValueExact() != item.after)
                            throw new IOException("Shopify aceptó el ajuste, pero la lectura posterior no confirma la cantidad esperada para "
                                    + item.sku + ". Consulta el stock antes de reintentar.");
                    }
                } catch (JSONException | NumberFormatException invalid) {
                    throw new IOException("La respuesta no permite confirmar el ajuste de " + item.sku
                            + ". Puede haberse actualizado; consulta antes de reintentar.");
                }
                // Counted only after the write has been confirmed, so the totals in error messages
                // include only verified writes.
                updated++;
                result.append(item.sku).append(": ").append(item.before).append(" → ").append(item.after).append(".\n");
            }
            // One last session check before the run is marked OK, so a permission change during
            // the final row still fails the run.
            check(ctx, plan);
            outcome = "OK";
            return pair.label() + "\nProductos actualizados: " + updated + ". Omitidos en la consulta: "
                    + plan.omitted.size() + ".\n" + result;
        } catch (SecurityException denied) {
            // Security failures pass through unchanged; other IOExceptions and
            // IllegalArgumentExceptions are rethrown with the confirmed count and the per-SKU
            // results appended.
            throw denied;
        } catch (IOException failure) {
            throw new IOException(failure.getMessage() + " Productos confirmados en esta ejecución: "
                    + updated + ". No repitas el lote sin consultar el stock.\nResultados confirmados:\n" + result, failure);
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException(failure.getMessage() + " Productos confirmados en esta ejecución: "
                    + updated + ". Consulta nuevamente antes de reintentar.\nResultados confirmados:\n" + result, failure);
        } finally {
            try {
                // Closes the lease with the recorded outcome and elapsed time. If closing throws,
                // the IllegalStateException replaces any exception the run was already
                // propagating.
                HubService.stockLease(ctx, row, lease, false, outcome, System.currentTimeMillis() - start);
            } catch (RuntimeException state) {
                throw new IllegalStateException("No se pudo cerrar el estado de publicación. Productos confirmados: "
                        + updated + ". Revisa el stock antes de reintentar.", state);
            }
        }
    }

    /**
     * Returns true when the result must be confirmed by a read-back, false when the response
     * already confirms it, and throws when it contradicts the plan. For example, before 3 and
     * after 7 need a delta of 4; a final quantity of 7 returns false, a null one returns true.
     */
    static boolean requiresReadBack(JSONObject payload, String quantity, int before, int after) throws IOException {
        JSONArray changes = payload.getJSONObject("inventoryAdjustmentGroup").getJSONArray("changes");
        JSONObject matched = null;
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            // Exactly one change may carry the configured quantity name; a second match makes the
            // response ambiguous.
            if (quantity.equals(change.getString("name"))) {
                if (matched != null)
                    throw new IOException("La respuesta de Shopify contiene cambios ambiguos. Consulta el stock antes de reintentar.");
                matched = change;
            }
        }
        // The delta is compared as a BigDecimal and computed in long arithmetic, so neither the
        // decimal form nor int overflow causes a false mismatch.
        if (matched == null || new BigDecimal(matched.get("delta").toString())
                .compareTo(BigDecimal.valueOf((long) after - before)) != 0)
            throw new IOException("Shopify no confirmó el cambio esperado. Puede haberse actualizado; consulta antes de reintentar.");
        Object finalQuantity = matched.get("quantityAfterChange");
        // Without a final quantity in the response, the caller verifies it by reading the stock back.
        if (JSONObject.NULL.equals(finalQuantity))
            return true;
        // A final quantity that is present but differs from the target, for example 6 instead of
        // 7, counts as unconfirmed.
        if (new BigDecimal(finalQuantity.toString()).compareTo(BigDecimal.valueOf(after)) != 0)
            throw new IOException("Shopify no confirmó la cantidad final esperada. Puede haberse actualizado; consulta antes de reintentar.");
        return false;
    }

    /**
     * Accepts zero and positive values; null or negative values are rejected with the same
     * message.
     */
    private static int quantity(Integer value) {
        if (value == null || value < 0)
            throw new IllegalArgumentException("Ingresa una cantidad entera mayor o igual a cero.");
        return value;
    }

    /**
     * Reads the interrupt flag without clearing it, so every later check in the same thread also
     * fails.
     */
    private static void interrupted() throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new IOException("Publicación interrumpida. Consulta las cantidades antes de reintentar.");
    }

    /**
     * Maps an error code to a message by substring. A missing code arrives as the empty string,
     * matches nothing, and gets the generic advice.
     */
    private static String error(String code) {
        if (code.contains("STALE"))
            return "el stock cambió desde la consulta. Vuelve a consultar.";
        if (code.contains("PERMISSION") || code.contains("ACCESS"))
            return "faltan permisos de inventario.";
        if (code.contains("NOT_FOUND") || code.contains("NOT_STOCKED"))
            return "el inventario no está disponible en la sucursal.";
        return "revisa la sucursal, el seguimiento y los permisos de inventario; consulta nuevamente.";
    }
}
