/*
 * Sends one JSON-schema request to an Ollama chat model and returns the raw response, either for
 * data planning or, through router, for routing. Each request takes its time from IlwaTurnBudget,
 * splits it into connect and read limits, and arms a watchdog on a shared scheduler that cancels
 * the client when time runs out. A response that arrives too late is rejected as a timeout. The
 * model name is passed to modelUsed only after an accepted response.
 */
package org.telnolia.ai.ilwa;

import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.telnolia.ai.integration.ollama.OllamaChatService;
import org.compiere.util.CLogger;
import org.json.JSONObject;

/**
 * Runs one Ilwa interpretation request against a local model, bounded by the
 * turn's time budget.
 */
public final class IlwaModelPlanner implements IlwaSkillRuntime.Planner {

    /**
     * One daemon thread serves every watchdog in the process, so pending deadlines never keep the
     * JVM alive.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "IlwaInterpretationDeadline");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Private copy of the caller's context, so later changes to it do not affect requests.
     */
    private final Properties ctx = new Properties();
    private final String primary;
    private final Consumer<String> modelUsed;

    public IlwaModelPlanner(Properties ctx, String primary) {
        this(ctx, primary, () -> { }, value -> { });
    }

    public IlwaModelPlanner(Properties ctx, String primary, Runnable modelChanging) {
        this(ctx, primary, modelChanging, value -> { });
    }

    public IlwaModelPlanner(Properties ctx, String primary,
            Runnable modelChanging, Consumer<String> modelUsed) {
        this.ctx.putAll(ctx);
        // A null or blank primary falls back to the service's configured model, resolved once
        // here.
        this.primary = primary == null || primary.isBlank()
            ? new OllamaChatService(this.ctx, 3000, 27000).getConfiguredModel()
            : primary;
        // A null callback is replaced by a no-op so request can always call it.
        this.modelUsed = modelUsed == null ? value -> { } : modelUsed;
    }

    @Override
    public String plan(String system, JSONObject schema) throws Exception {
        // Data phase: not routed, with the 27000 ms base passed to the turn budget.
        return request(ctx, primary, system, schema, false, modelUsed);
    }

    @Override
    public String recover(String system, JSONObject schema, String invalidJson) {
        // No recovery request is made; the single planning request is final.
        return null;
    }

    /** Creates a planner that uses the routing request of the model service. */
    public static IlwaSkillRuntime.Planner router(Properties ctx, String primary) {
        return router(ctx, primary, () -> { }, value -> { });
    }

    public static IlwaSkillRuntime.Planner router(Properties ctx, String primary,
            Runnable modelChanging) {
        return router(ctx, primary, modelChanging, value -> { });
    }

    public static IlwaSkillRuntime.Planner router(Properties ctx, String primary,
            Runnable modelChanging, Consumer<String> modelUsed) {
        // The returned lambda captures this copy and the model chosen once here, so later changes
        // to ctx do not reach it.
        Properties scope = new Properties();
        scope.putAll(ctx);
        String selected = primary == null || primary.isBlank()
            ? new OllamaChatService(scope, 3000, 15000).getConfiguredModel()
            : primary;
        return (system, schema) -> request(scope, selected, system, schema, true,
            modelUsed == null ? value -> { } : modelUsed);
    }

    private static String request(Properties ctx, String model, String system,
            JSONObject schema, boolean route, Consumer<String> used) throws Exception {
        // The turn budget sets the time available, given a base of 15000 ms for routing or 27000
        // ms for data.
        int requestMs = IlwaTurnBudget.requestTimeout(route ? 15000 : 27000);
        // Example: with 27000 ms, connect is 3000 and read 24000; with 6000 ms, they are 2000 and
        // 4000; with 2 ms, both floor at 1.
        int connectMs = Math.max(1, Math.min(3000, requestMs / 3));
        OllamaChatService client = new OllamaChatService(ctx, connectMs,
            Math.max(1, requestMs - connectMs));
        AtomicBoolean exceeded = new AtomicBoolean();
        // If the request outlives requestMs, the watchdog marks it exceeded and cancels the client
        // to unblock the waiting call.
        ScheduledFuture<?> watchdog = DEADLINES.schedule(() -> {
            exceeded.set(true);
            client.cancel();
        }, requestMs, TimeUnit.MILLISECONDS);
        long started = System.nanoTime();
        boolean completed = false;
        try {
            String response = route
                ? client.askRoutingJson(system, model, schema)
                : client.askJson(system, model, schema);
            // Even a response the client delivered is rejected if the watchdog fired or the
            // wall-clock budget is used up.
            if (exceeded.get()
                    || (System.nanoTime() - started) / 1_000_000L >= requestMs) {
                throw new SocketTimeoutException("La interpretación alcanzó su límite de tiempo.");
            }
            // An interrupted caller gets CancellationException; isInterrupted leaves the interrupt
            // flag set for the caller.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            completed = true;
            used.accept(model);
            return response;
        } catch (Exception ex) {
            // Any failure after the watchdog fired, including the cancelled call itself, becomes a
            // timeout with the original as its cause; other exceptions pass through unchanged.
            if (exceeded.get()) {
                SocketTimeoutException timeout = new SocketTimeoutException(
                    "La interpretación alcanzó su límite de tiempo.");
                timeout.initCause(ex);
                throw timeout;
            }
            throw ex;
        } finally {
            // The watchdog is cancelled without interrupting, and the client is cancelled on every
            // path. The log line records turn, phase, model, elapsed ms and whether a response was
            // accepted.
            watchdog.cancel(false);
            client.cancel();
            CLogger.getCLogger(IlwaModelPlanner.class).info("Ilwa: turno="
                + IlwaTurnBudget.id() + "; fase=" + (route ? "ruta" : "datos")
                + "; modelo=" + model + "; ms="
                + (System.nanoTime() - started) / 1_000_000L
                + "; respuesta=" + completed);
        }
    }
}
