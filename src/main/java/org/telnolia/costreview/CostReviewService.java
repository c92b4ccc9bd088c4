/*
 * Runs the company cost monitor's stages: month-by-month cost calculation, analysis of flagged
 * issues by the Pía assistant, and scheduled automatic corrections that a fresh Pía analysis then
 * re-checks. Most entry points first copy the caller's context and check permissions and
 * configuration. They then take a per-company PostgreSQL advisory lock on a borrowed coordination
 * connection, so only one run per company works at a time. Inside the lock, a run row opened with
 * a random run key is closed through finishOwned with a terminal state, per-phase timings and a
 * user-facing message. Issues are worked one at a time under short-lived claim tokens. A shared
 * check callback runs between units of work and inside the calculator, AI and correction code, so
 * cancellation, timeouts and identity or permission changes stop a run promptly.
 */
package org.telnolia.costreview;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.compiere.process.ExecutionResources;
import org.compiere.util.CLogger;
import org.compiere.util.Env;
import org.json.JSONObject;

/**
 * All members are static and the class cannot be instantiated; state lives in method locals, the
 * repository tables and the advisory lock held for the length of one run.
 */
public final class CostReviewService {
    /** Namespace estable para coordinar instancias con dos números de 32 bits. */
    private static final int LOCK_NAMESPACE = 209237;

    private CostReviewService() {}

    /** Ejecuta la etapa indicada con el modelo guardado en preferencias. */
    public static String execute(Properties ctx, String mode, boolean recalculateWindow, Consumer<String> log) {
        // Snapshot of the caller's context entries; the run, its identity checks and its
        // repository calls read only this copy.
        Properties captured = new Properties();
        captured.putAll(ctx);
        return executeCaptured(captured, mode, recalculateWindow, null, null, false, log);
    }

    /** Ejecuta la etapa indicada con otro modelo, sin modificar la configuración guardada. */
    public static String executeWithModel(Properties ctx, String mode, boolean recalculateWindow,
            String aiModel, Consumer<String> log) {
        Properties captured = new Properties();
        captured.putAll(ctx);
        return executeCaptured(captured, mode, recalculateWindow, aiModel, null, false, log);
    }

    /** Ejecuta la detección iniciada desde el workbench, aunque el monitor esté desactivado. */
    static String detectFromWorkbench(Properties ctx, boolean recalculateWindow, Consumer<String> log) {
        Properties captured = new Properties();
        captured.putAll(ctx);
        // Passing true for oneTimeDetection lets executeCaptured skip the disabled-monitor check;
        // mode D needs neither a model nor Pía access.
        return executeCaptured(captured, "D", recalculateWindow, null, null, true, log);
    }

    /** Analiza sólo los productos priorizados seleccionados. */
    public static String executeTopWithModel(Properties ctx, String aiModel,
            Set<Integer> selectedIssues, Consumer<String> log) {
        // Null or empty selections are rejected before any lock is taken or run row is created.
        if (selectedIssues == null || selectedIssues.isEmpty())
            throw new IllegalArgumentException("Seleccione al menos un producto prioritario.");
        // Up to 100 IDs are accepted; a selection of 101 fails here.
        if (selectedIssues.size() > 100)
            throw new IllegalArgumentException("El ranking permite como máximo 100 productos.");
        Properties captured = new Properties();
        captured.putAll(ctx);
        // Mode A only analyzes, so recalculation is forced off; Set.copyOf makes an unmodifiable
        // copy, so later edits to the caller's set do not reach the run, and a null element makes
        // it throw NullPointerException.
        return executeCaptured(captured, "A", false,
            aiModel, Set.copyOf(selectedIssues), false, log);
    }

    /**
     * Aplica las correcciones automáticas autorizadas y comprueba cada cambio con un nuevo
     * análisis de Pía.
     */
    public static String executeScheduledCorrections(Properties ctx, Consumer<String> log) {
        Properties captured = new Properties();
        captured.putAll(ctx);
        // A null log becomes a no-op consumer, so the summary output below needs no null check.
        Consumer<String> output = log == null ? message -> { } : log;
        CostReviewSecurity.requireProcess(captured);
        CostReviewConfig config = CostReviewConfig.load(captured);
        CostReviewSecurity.requireSharedStorageReady(captured);
        // All three flags must be on; otherwise the method returns a message without taking the
        // lock or creating a run row.
        if (!config.enabled || !config.autoCorrect || !config.autoMissingCost)
            return "Corrección automática desactivada o sin casos autorizados.";
        // Every applied correction is followed by a Pía reanalysis, so a saved model and Pía
        // access are preconditions here rather than options.
        if (config.model == null || config.model.isBlank() || !PIAClientAccess.isEnabled(captured))
            throw new IllegalStateException("Pía y un modelo deben estar habilitados para comprobar cada corrección automática.");
        // Captured once; check compares it with the identity recomputed from the context before
        // each step and throws SecurityException when they differ.
        String identity = CostReviewSecurity.executionIdentity(captured);
        String stamp = CostReviewSecurity.companyStamp(captured);
        // Random key that identifies this execution's run row both when it is started and when it
        // is finished.
        final String runKey = UUID.randomUUID().toString();
        final Runnable check = () -> CostReviewService.check(captured, identity);
        // First day of the current month in the America/Santiago zone; that month is still open,
        // so the window ends the day before it.
        LocalDate latestComplete = LocalDate.now(ZoneId.of("America/Santiago"))
            .withDayOfMonth(1);
        // With config.months = 3 the window covers the three complete months before
        // latestComplete.
        LocalDate start = latestComplete.minusMonths(config.months);
        int run = 0;
        int corrected = 0;
        int reviewed = 0;
        int pendingReview = 0;
        long started = System.nanoTime();
        long detectionMs = 0, analysisMs = 0, correctionMs = 0;
        String terminal = "FAILED";
        String message = "La corrección programada no terminó.";
        // The connection is held for the whole run because the advisory lock belongs to its
        // database session and must be released on that same connection.
        try (Connection coordination = ExecutionResources.borrowCoordinationConnection()) {
            // Non-blocking: a second run for the same company fails at once, and
            // isKnownFunctionalMessage lets that message through unchanged; no run row exists yet,
            // so finishOwned is skipped.
            if (!acquire(coordination, Env.getAD_Client_ID(captured)))
                throw new IllegalStateException(
                    "Ya hay un análisis de costos en ejecución para esta compañía.");
            // This inner try is entered only after the lock is held, so release never runs for a
            // lock this connection did not take.
            try {
                // Tagged B; the recorded period ends the day before latestComplete, and a positive
                // ID is what enables the final finishOwned call.
                run = CostReviewRepository.start(captured, start, latestComplete.minusDays(1),
                    "B", runKey);
                // Computed once so every month recalculated during this run is stored with the
                // same policy version.
                String policyVersion = config.policyVersion(captured);
                // The candidate list is capped at config.maxCases; each issue is re-read below
                // because its state may differ from when the list was built.
                for (Integer next : CostReviewRepository.correctionCandidates(captured, start,
                        latestComplete, config.maxCases)) {
                    int issueId = next;
                    // Stops the loop between issues on interruption, cancellation, timeout,
                    // identity change or lost permission.
                    check.run();
                    JSONObject issue = CostReviewRepository.issue(captured, issueId);
                    // Only analyzed, unresolved issues are corrected; anything else is skipped
                    // without being counted.
                    if (!"ANALYZED".equals(issue.optString("AnalysisStatus"))
                            || "Y".equals(issue.optString("IsResolved")))
                        continue;
                    JSONObject lastAnalysis = CostReviewRepository.lastAnalysis(captured, issueId);
                    JSONObject analysis = lastAnalysis.optJSONObject("Analysis");
                    // A correction is applied only when the latest analysis was made on the
                    // issue's current context (matching ContextHash), reported a finding and
                    // carries an Analysis object; an analysis of older data is skipped.
                    if (!issue.optString("ContextHash").equals(lastAnalysis.optString("ContextHash"))
                            || !lastAnalysis.optBoolean("Found") || analysis == null) continue;
                    long phase = System.nanoTime();
                    // Returns the first month affected by the applied correction, or null when
                    // nothing was applied; the check callback lets the correction stop midway.
                    LocalDate from = CostReviewCorrection.apply(captured, config, issueId, issue,
                        analysis, check);
                    correctionMs += ms(phase);
                    // A null result counts as pending review only when the re-read issue is
                    // BLOCKED; any other null result is a silent skip.
                    if (from == null) {
                        if ("BLOCKED".equals(CostReviewRepository
                                .issue(captured, issueId).optString("CorrectionStatus")))
                            pendingReview++;
                        continue;
                    }
                    corrected++;
                    phase = System.nanoTime();
                    // force is false but from is passed as invalidateFrom, so the corrected month
                    // and every later month in the window are recalculated while earlier cached
                    // months are reused; this time is added to detectionMs.
                    refresh(captured, config, run, start, latestComplete, false, from, stamp,
                        policyVersion, check, output);
                    detectionMs += ms(phase);
                    String token = UUID.randomUUID().toString();
                    // A fresh token claims the issue for reanalysis; null means it could not be
                    // claimed, and the applied correction is then counted as pending review.
                    JSONObject fresh = CostReviewRepository.claimReanalysis(captured, issueId,
                        token, stamp);
                    if (fresh == null) {
                        pendingReview++;
                        continue;
                    }
                    long aiStarted = System.nanoTime();
                    try {
                        // The freshly loaded issue may have no Evidence object, so one is created
                        // before the Recheck section is attached.
                        JSONObject evidence = fresh.optJSONObject("Evidence");
                        if (evidence == null) {
                            evidence = new JSONObject();
                            fresh.put("Evidence", evidence);
                        }
                        // Recheck adds the pre-correction analysis, the resolved flag and the last
                        // correction evidence to the recalculated data sent to Pía.
                        evidence.put("Recheck", new JSONObject()
                            .put("IsResolved", fresh.optString("IsResolved"))
                            .put("LastAnalysis", lastAnalysis)
                            .put("LastCorrection", CostReviewRepository
                                .lastCorrectionEvidence(captured, issueId)));
                        JSONObject result = CostReviewAI.analyze(captured, config, fresh, check);
                        // Checked again after the model call so no result is saved once the run
                        // was cancelled or the identity changed.
                        check.run();
                        // Saved under the claim token and the context hash of the data that was
                        // actually analyzed.
                        CostReviewRepository.analyzed(captured, issueId, token,
                            fresh.getString("ContextHash"), result, config.model, ms(aiStarted),
                            null);
                        reviewed++;
                    } catch (CancellationException cancelled) {
                        // Cancellation skips the failure bookkeeping and ends the whole run; the
                        // finally still releases the claim.
                        throw cancelled;
                    } catch (Exception reviewFailure) {
                        // Any other failure still stores a result-less analysis with a message, so
                        // the issue shows the missing review, and the loop continues with the next
                        // candidate.
                        pendingReview++;
                        CostReviewRepository.analyzed(captured, issueId, token,
                            fresh.getString("ContextHash"), null, config.model, ms(aiStarted),
                            "El costo fue reprocesado; falta completar la revisión de Pía.");
                        CLogger.getCLogger(CostReviewService.class).log(Level.WARNING,
                            "Falta el reanálisis posterior de una corrección programada.",
                            reviewFailure);
                        // A SecurityException is recorded first and then rethrown, so an identity
                        // or permission change stops the whole run instead of only this issue.
                        if (reviewFailure instanceof SecurityException)
                            throw (SecurityException) reviewFailure;
                    } finally {
                        analysisMs += ms(aiStarted);
                        // Releases the claim whether the reanalysis succeeded, failed or was
                        // cancelled.
                        CostReviewRepository.releaseClaim(captured, issueId, token);
                    }
                }
                // The run counts as completed only when every correction was reviewed; a single
                // pending review marks it FAILED even though the method returns normally.
                terminal = pendingReview == 0 ? "COMPLETED" : "FAILED";
                message = "Corrección programada: " + corrected + " corregidos, " + reviewed
                    + " revisados por Pía, " + pendingReview + " pendientes de revisión.";
                output.accept(message);
                return message;
            } finally {
                // Runs on every exit from the locked section, exceptions included, on the same
                // connection that took the lock.
                release(coordination, Env.getAD_Client_ID(captured));
            }
        } catch (CancellationException cancelled) {
            // CancellationException is caught before its superclass RuntimeException so it gets
            // its own terminal state and message.
            terminal = "CANCELLED";
            message = "Corrección programada cancelada; se conservan los resultados confirmados.";
            throw cancelled;
        } catch (SQLException failure) {
            // Coordination failures are wrapped in an unchecked AdempiereException; the stored run
            // message keeps only the summary.
            message = failureSummary("La corrección programada", failure);
            throw new AdempiereException("No fue posible coordinar la corrección programada.", failure);
        } catch (RuntimeException failure) {
            message = failureSummary("La corrección programada", failure);
            throw failure;
        } finally {
            // run stays 0 when the failure happened before start, so there is no run row to
            // finish.
            if (run > 0) {
                try {
                    // Closes the row matched by runKey with the terminal state, per-phase
                    // milliseconds, total elapsed time and the last message.
                    CostReviewRepository.finishOwned(captured, run, runKey, terminal, detectionMs,
                        analysisMs, correctionMs, ms(started), message);
                } catch (RuntimeException finalizationFailure) {
                    CLogger.getCLogger(CostReviewService.class).log(Level.WARNING,
                        "No se pudo guardar el estado final de la corrección programada.",
                        finalizationFailure);
                    // Throwing from finally would replace any exception already propagating, so a
                    // finalization failure is rethrown only for a completed run, where it would
                    // otherwise go unnoticed; in every other case it is just logged.
                    if ("COMPLETED".equals(terminal)) throw finalizationFailure;
                }
            }
        }
    }

    /** Calcula los meses y analiza los productos mejor priorizados con el modelo indicado. */
    public static String executeScheduledAnalysis(Properties ctx, String aiModel, int resultLimit,
            Consumer<String> log) {
        // Configuration is read only to compute the same window executeCaptured uses, so the
        // ranking below covers the months just calculated.
        CostReviewConfig config = CostReviewConfig.load(ctx);
        LocalDate latestComplete = LocalDate.now(ZoneId.of("America/Santiago"))
            .withDayOfMonth(1);
        LocalDate from = latestComplete.minusMonths(config.months);
        // Detection runs first as its own locked run, so the analysis stage finds a complete
        // cache; its summary message is discarded.
        executeCaptured(ctx, "D", false, null, null,
            false, log);
        // Re-read after detection, which can take long, so disabling automatic analysis meanwhile
        // skips the second stage.
        if (!CostReviewScheduling.isAutomaticAnalysisEnabled(ctx))
            return "El análisis automático fue desactivado mientras se calculaban los datos.";
        List<Integer> ranking = CostReviewRepository.rankedIssueIds(ctx, from, latestComplete,
            Math.min(10, resultLimit));
        if (ranking.isEmpty()) return "Análisis programado: no hay productos priorizados.";
        // LinkedHashSet keeps the ranking order; this stage takes and releases the company lock
        // separately from the detection stage above.
        return executeCaptured(ctx, "A", false, aiModel,
            new LinkedHashSet<>(ranking), false, log);
    }

    /** Analiza un hallazgo elegido y no admite correcciones de costos. */
    public static String executeSingleWithModel(Properties ctx, int issueId,
            String aiModel, Consumer<String> log) {
        Properties captured = new Properties();
        captured.putAll(ctx);
        CostReviewSecurity.requireProcess(captured);
        CostReviewConfig config = CostReviewConfig.load(captured);
        CostReviewSecurity.requireSharedStorageReady(captured);
        // Unlike executeCaptured, this path needs an explicitly supplied model and reports any
        // missing prerequisite with one generic message.
        if (!config.enabled || aiModel == null || aiModel.trim().isEmpty()
                || !PIAClientAccess.isEnabled(captured))
            throw new IllegalStateException("La revisión individual de Pía no está disponible.");
        LocalDate latestComplete = LocalDate.now(ZoneId.of("America/Santiago"))
            .withDayOfMonth(1);
        LocalDate from = latestComplete.minusMonths(config.months);
        String policyVersion = config.policyVersion(captured);
        String accessStamp = CostReviewSecurity.companyStamp(captured);
        String identity = CostReviewSecurity.executionIdentity(captured);
        String runKey = UUID.randomUUID().toString();
        long started = System.nanoTime();
        long detectionMs = 0, analysisMs = 0;
        int run = 0;
        String terminal = "FAILED";
        String message = "Reanálisis interrumpido.";
        String claim = null;
        final Runnable check = () -> CostReviewService.check(captured, identity);
        try (Connection coordination = ExecutionResources.borrowCoordinationConnection()) {
            if (!acquire(coordination, Env.getAD_Client_ID(captured)))
                throw new IllegalStateException("Ya hay un análisis de costos en ejecución para esta compañía.");
            try {
            // Tagged A because analysis is what was requested, even though detection may also run
            // below.
            run = CostReviewRepository.start(captured, from, latestComplete.minusDays(1),
                "A", runKey);
            check.run();
            long phase = System.nanoTime();
            CostReviewProgress.report(log, "DETECTION", 0, 0,
                "Calculando meses de costos.");
            // Detection runs only when the cached months are incomplete for the current stamp,
            // policy version and window; with no invalidation date, only missing months and the
            // two most recent ones are recalculated.
            if (!CostReviewRepository.completeCache(captured, from, latestComplete, accessStamp,
                    policyVersion, config.months))
                refresh(captured, config, run, from, latestComplete, false, null, accessStamp,
                    policyVersion, check, log == null ? line -> { } : log);
            detectionMs = ms(phase);
            check.run();
            // Fresh token for this reanalysis; the inner finally releases it once the analysis
            // ends.
            claim = UUID.randomUUID().toString();
            JSONObject issue = CostReviewRepository.claimReanalysis(captured, issueId, claim,
                accessStamp);
            // A null claim means the issue could not be claimed; the exception is thrown before
            // the inner try, and its text is not a known prefix, so the stored message becomes the
            // generic summary.
            if (issue == null) throw new IllegalStateException("El hallazgo ya está siendo analizado.");
            long aiStarted = System.nanoTime();
            CostReviewProgress.report(log, "SINGLE_WITH_MODEL", 0, 1,
                "Analizando producto seleccionado.");
            try {
                JSONObject evidence = issue.optJSONObject("Evidence");
                if (evidence == null) {
                    evidence = new JSONObject();
                    issue.put("Evidence", evidence);
                }
                // Unlike the scheduled correction path, Recheck here also carries the current
                // CorrectionStatus.
                evidence.put("Recheck", new JSONObject()
                    .put("IsResolved", issue.optString("IsResolved"))
                    .put("CorrectionStatus", issue.optString("CorrectionStatus"))
                    .put("LastAnalysis", CostReviewRepository.lastAnalysis(captured, issueId))
                    .put("LastCorrection", CostReviewRepository.lastCorrectionEvidence(captured,
                        issueId)));
                // One-off configuration with the requested model and both trailing flags passed as
                // false; the saved preferences are not modified.
                CostReviewConfig manualConfig = new CostReviewConfig(config.enabled, config.months,
                    config.costThreshold.movePointRight(2), config.marginThreshold.movePointRight(2),
                    config.minHistory, aiModel, config.maxCases, config.maxProducts,
                    config.requestTimeoutSeconds, false, false);
                CostReviewProgress.reportIssue(log, "ANALYSIS", 0, 1,
                    "Analizando producto seleccionado.", issueId,
                    "PROCESSING");
                JSONObject result = CostReviewAI.analyze(captured, manualConfig, issue, check);
                analysisMs = ms(aiStarted);
                // Stored with the model actually used, which may differ from the saved one.
                CostReviewRepository.analyzed(captured, issueId, claim,
                    issue.getString("ContextHash"), result, aiModel, analysisMs, null);
                CostReviewProgress.reportIssue(log, "ANALYSIS", 1, 1,
                    "Producto seleccionado analizado.", issueId,
                    "ANALYZED");
                CostReviewProgress.report(log, "SINGLE_WITH_MODEL", 1, 1,
                    "Producto seleccionado analizado.");
                terminal = "COMPLETED";
                message = "Reanálisis individual " + issueId + " guardado en " + analysisMs + " ms.";
                if (log != null) log.accept(message);
                return message;
            } catch (CancellationException cancelled) {
                // Elapsed analysis time is kept for the run row even when the run is cancelled.
                analysisMs = ms(aiStarted);
                terminal = "CANCELLED";
                message = "Reanálisis individual cancelado.";
                throw cancelled;
            } catch (Exception failure) {
                analysisMs = ms(aiStarted);
                message = failureSummary("Reanálisis individual " + issueId, failure);
                // The failure is stored on the issue with only the exception class name, which
                // keeps technical detail out of the stored message.
                CostReviewRepository.analyzed(captured, issueId, claim, issue.getString("ContextHash"),
                    null, aiModel, analysisMs, "No se pudo completar el reanálisis: "
                    + failure.getClass().getSimpleName() + ".");
                CostReviewProgress.reportIssue(log, "ANALYSIS", 0, 1,
                    "No se pudo analizar el producto seleccionado.", issueId,
                    "FAILED");
                // Checked exceptions are wrapped, so the method stays unchecked; the outer
                // RuntimeException handler then keeps the summary already set here.
                throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new AdempiereException("No fue posible reanalizar el hallazgo.", failure);
            } finally {
                // Runs after success, failure or cancellation, which frees the issue for later
                // runs.
                if (claim != null)
                    CostReviewRepository.releaseClaim(captured, issueId, claim);
            }
            } finally {
                release(coordination, Env.getAD_Client_ID(captured));
            }
        } catch (CancellationException cancelled) {
            terminal = "CANCELLED";
            throw cancelled;
        } catch (RuntimeException failure) {
            // Replaces only the default message, so a summary set by the inner handler survives;
            // earlier failures, such as a busy lock or a refused claim, are summarized here.
            if ("Reanálisis interrumpido.".equals(message))
                message = failureSummary("Reanálisis individual " + issueId, failure);
            throw failure;
        } catch (Exception failure) {
            // Checked failures, such as a SQLException from the coordination connection or the
            // lock queries, are summarized and wrapped.
            message = failureSummary("Reanálisis individual " + issueId, failure);
            throw new AdempiereException("No fue posible reanalizar el hallazgo.", failure);
        } finally {
            if (run > 0) {
                try {
                    CostReviewRepository.finishOwned(captured, run, runKey, terminal, detectionMs,
                        analysisMs, 0, ms(started), message);
                } catch (RuntimeException finalizationFailure) {
                    CLogger.getCLogger(CostReviewService.class).warning(
                        "No se pudo guardar el estado final del reanálisis " + run + ": "
                        + finalizationFailure.getMessage());
                    // Same finalization rule as the other entry points: only a completed run
                    // surfaces a failure to store its final state.
                    if ("COMPLETED".equals(terminal))
                        throw finalizationFailure;
                }
            }
        }
    }

    /**
     * Shared engine for the mode-driven entry points: D only calculates months, A only analyzes,
     * and B does both in one locked run. selectedIssues switches analysis from the pending queue
     * to an explicit list. aiModel overrides the saved model in a copied configuration, and
     * oneTimeDetection bypasses the disabled-monitor check.
     */
    private static String executeCaptured(Properties ctx, String mode, boolean recalculateWindow,
            String aiModel, Set<Integer> selectedIssues, boolean oneTimeDetection,
            Consumer<String> log) {
        // The mode is validated before any permission or configuration lookup.
        if (!"D".equals(mode)
                && !"A".equals(mode)
                && !"B".equals(mode))
            throw new IllegalArgumentException("Seleccione una etapa válida del monitor.");
        CostReviewSecurity.requireProcess(ctx);
        CostReviewConfig config = CostReviewConfig.load(ctx);
        CostReviewSecurity.requireSharedStorageReady(ctx);
        if (!config.enabled && !oneTimeDetection)
            throw new IllegalStateException("El monitor está desactivado para esta compañía. "
                + "Actívelo en sus preferencias antes de ejecutarlo.");
        // Mode A never recalculates, so a request for full-window recalculation is rejected before
        // any work.
        if ("A".equals(mode) && recalculateWindow)
            throw new IllegalArgumentException(
                "Recalcular toda la ventana requiere la etapa de cálculo.");
        // For A and B a model is required: with no override the saved model must be non-empty, and
        // an override must contain non-whitespace text.
        if (!"D".equals(mode) && (aiModel == null
                ? config.model == null || config.model.isEmpty()
                : aiModel.trim().isEmpty())) {
            throw new IllegalStateException("Seleccione un modelo de análisis en las preferencias "
                + "del monitor antes de ejecutar Pía.");
        }
        // Only mode D may run without Pía access.
        if (!"D".equals(mode) && !PIAClientAccess.isEnabled(ctx)) {
            throw new IllegalStateException(
                "Pía no está habilitada para esta compañía; puede ejecutar sólo el cálculo.");
        }
        // aiConfig is used only for analysis; the window, cache check and detection still use the
        // saved configuration.
        CostReviewConfig aiConfig = config;
        if (aiModel != null) {
            // Copia de la configuración con el modelo elegido; la configuración guardada no cambia.
            aiConfig = new CostReviewConfig(config.enabled, config.months,
                config.costThreshold.movePointRight(2), config.marginThreshold.movePointRight(2),
                config.minHistory, aiModel, config.maxCases, config.requestTimeoutSeconds,
                false, false);
        }
        LocalDate latestComplete = LocalDate.now(ZoneId.of("America/Santiago"))
            .withDayOfMonth(1);
        LocalDate calculationFrom = latestComplete.minusMonths(config.months);
        long started = System.nanoTime();
        long detectionMs = 0, aiMs = 0, correctionMs = 0;
        int run = 0;
        int analyzed = 0;
        int failed = 0;
        String terminal = "FAILED";
        String message = "Ejecución interrumpida.";
        String companyStamp = CostReviewSecurity.companyStamp(ctx);
        String executionIdentity = CostReviewSecurity.executionIdentity(ctx);
        final String runKey = UUID.randomUUID().toString();
        // Passed into refresh and the AI call and run before each issue and before each save.
        final Runnable check = () -> CostReviewService.check(ctx, executionIdentity);
        String policyVersion = config.policyVersion(ctx);

        try (Connection coordination = ExecutionResources.borrowCoordinationConnection()) {
            if (!acquire(coordination, Env.getAD_Client_ID(ctx)))
                throw new IllegalStateException(
                    "Ya hay un análisis de costos en ejecución para esta compañía.");
            try {
                // Mode A depends on months calculated earlier; the cache check comes before start,
                // so a refused analysis leaves no run row.
                if ("A".equals(mode)
                        && !CostReviewRepository.completeCache(ctx, calculationFrom, latestComplete,
                            companyStamp, policyVersion, config.months)) {
                    throw new IllegalStateException("Complete primero el cálculo de todos los meses "
                        + "con las preferencias y directrices actuales antes de analizar con Pía.");
                }
                run = CostReviewRepository.start(ctx, calculationFrom,
                    latestComplete.minusDays(1), mode, runKey);
                log.accept("Ejecución " + run + ": " + calculationFrom + " a "
                    + latestComplete.minusDays(1)
                    + ". Cálculo y análisis sin correcciones de costos.");
                // Claims left by interrupted runs are recovered before new work; this happens
                // while the company lock is held, so no other run of this company started through
                // this class is active.
                CostReviewRepository.recoverClaims(ctx);

                if (!"A".equals(mode)) {
                    long phase = System.nanoTime();
                    try {
                        CostReviewProgress.report(log, "DETECTION", 0, 0,
                            "Calculando meses de costos.");
                        // recalculateWindow is passed as force, and no invalidation date is given.
                        refresh(ctx, config, run, calculationFrom, latestComplete,
                            recalculateWindow, null, companyStamp, policyVersion, check, log);
                    } finally {
                        detectionMs = ms(phase);
                    }
                }
                if (!"D".equals(mode)) {
                    long phase = System.nanoTime();
                    // Without a selection the pending queue is capped at config.maxCases; with
                    // one, only selected IDs that are still pending are returned.
                    List<Integer> pending = selectedIssues == null
                        ? CostReviewRepository.pending(ctx, calculationFrom, latestComplete,
                            config.maxCases, companyStamp)
                        : CostReviewRepository.pendingSelected(ctx, calculationFrom,
                            latestComplete, selectedIssues, companyStamp);
                    CostReviewProgress.report(log, "ANALYSIS", 0, pending.size(),
                        "Preparando análisis de productos.");
                    int analysisItem = 0;
                    for (Integer next : pending) {
                        int issueId = next;
                        analysisItem++;
                        // Progress reports the items finished so far, so the first item shows 0 of
                        // N until it is done.
                        CostReviewProgress.report(log, "ANALYSIS", analysisItem - 1,
                            pending.size(), "Analizando producto " + analysisItem + " de "
                            + pending.size());
                        check.run();
                        String token = UUID.randomUUID().toString();
                        // Claims the issue with a fresh token; null means it could not be claimed,
                        // and it is skipped while progress still advances.
                        JSONObject issue = CostReviewRepository.claim(ctx, issueId, token,
                            companyStamp);
                        if (issue == null) {
                            CostReviewProgress.report(log, "ANALYSIS", analysisItem,
                                pending.size(), "Analizando producto " + analysisItem + " de "
                                + pending.size());
                            continue;
                        }
                        CostReviewProgress.reportIssue(log, "ANALYSIS", analysisItem - 1,
                            pending.size(), "Analizando producto " + analysisItem + " de "
                            + pending.size(), issueId, "PROCESSING");
                        long aiStarted = System.nanoTime();
                        try {
                            JSONObject result = CostReviewAI.analyze(ctx, aiConfig, issue, check);
                            // Checked again after the model call so no result is saved once the
                            // run was cancelled or the identity changed.
                            check.run();
                            CostReviewRepository.analyzed(ctx, issueId, token,
                                issue.getString("ContextHash"), result, aiConfig.model,
                                ms(aiStarted), null);
                            analyzed++;
                            CostReviewProgress.reportIssue(log, "ANALYSIS", analysisItem,
                                pending.size(), "Producto " + analysisItem + " analizado.",
                                issueId, "ANALYZED");
                            log.accept("Hallazgo " + issueId + ": análisis guardado en "
                                + ms(aiStarted) + " ms.");
                        } catch (CancellationException cancelled) {
                            // Cancellation and identity or permission changes abort the whole run;
                            // other failures affect only this issue.
                            throw cancelled;
                        } catch (SecurityException securityFailure) {
                            throw securityFailure;
                        } catch (Exception analysisFailure) {
                            // Counted as failed and stored with the exception class name; the loop
                            // moves on to the next issue.
                            failed++;
                            CostReviewRepository.analyzed(ctx, issueId, token,
                                issue.getString("ContextHash"), null, aiConfig.model,
                                ms(aiStarted), "No se pudo completar el análisis: "
                                + analysisFailure.getClass().getSimpleName()
                                + ". Revise el registro técnico.");
                            CostReviewProgress.reportIssue(log, "ANALYSIS", analysisItem,
                                pending.size(),
                                "No se pudo analizar el producto " + analysisItem + ".",
                                issueId, "FAILED");
                            CLogger.getCLogger(CostReviewService.class).log(Level.WARNING,
                                "Falló el análisis del hallazgo " + issueId, analysisFailure);
                        } finally {
                            // A release failure is logged and swallowed, so it neither hides the
                            // analysis outcome nor stops the remaining issues.
                            try {
                                CostReviewRepository.releaseClaim(ctx, issueId, token);
                            } catch (RuntimeException releaseFailure) {
                                CLogger.getCLogger(CostReviewService.class).log(Level.WARNING,
                                    "No se pudo liberar la reserva del hallazgo "
                                    + issueId, releaseFailure);
                            }
                        }
                    }
                    aiMs = ms(phase) - correctionMs;
                }
                // Counted after the loop, so the message reports what is still left to analyze or
                // retry; with a selection, the size of the pendingSelected list is used.
                int pending = selectedIssues == null
                    ? CostReviewRepository.pendingCount(ctx, calculationFrom, latestComplete,
                        companyStamp)
                    : CostReviewRepository.pendingSelected(ctx, calculationFrom, latestComplete,
                        selectedIssues, companyStamp).size();
                // One failed issue is enough to mark the run FAILED, even though the method
                // returns normally.
                terminal = failed == 0 ? "COMPLETED" : "FAILED";
                // Queue runs get the full per-phase breakdown; selected runs get a shorter text
                // with the duration in whole seconds, so 12,345 ms shows as 12 s.
                message = selectedIssues == null
                    ? "Ejecución " + run + ": cálculo=" + detectionMs + " ms; Pía=" + aiMs
                    + " ms; correcciones=" + correctionMs + " ms; analizados=" + analyzed
                    + "; fallidos=" + failed + "; por analizar o reintentar=" + pending
                    + "; total=" + ms(started) + " ms."
                    : "Pía: " + selectedIssues.size() + " productos priorizados; " + analyzed
                    + " analizados en esta ejecución; fallidos=" + failed + "; " + pending
                    + " pendientes o para reintentar en la lista. Duración: " + (ms(started) / 1000)
                    + " s. Correcciones desactivadas.";
                log.accept(message);
                return message;
            } finally {
                release(coordination, Env.getAD_Client_ID(ctx));
            }
        } catch (CancellationException cancelled) {
            // Already stored month blocks and analyses stay, so a later run resumes from them.
            terminal = "CANCELLED";
            message = "Ejecución cancelada; los bloques ya confirmados se conservan y el trabajo "
                + "pendiente puede retomarse.";
            throw cancelled;
        } catch (SQLException coordinationFailure) {
            terminal = "FAILED";
            message = failureSummary("Ejecución " + run, coordinationFailure);
            throw new AdempiereException(
                "No fue posible coordinar la ejecución del monitor.", coordinationFailure);
        } catch (RuntimeException failure) {
            terminal = "FAILED";
            message = failureSummary("Ejecución " + run, failure);
            throw failure;
        } finally {
            if (run > 0) {
                try {
                    CostReviewRepository.finishOwned(ctx, run, runKey, terminal,
                        detectionMs, aiMs, correctionMs, ms(started), message);
                } catch (RuntimeException finalizationFailure) {
                    CLogger.getCLogger(CostReviewService.class).log(Level.WARNING,
                        "No se pudo guardar el estado final de la ejecución " + run,
                        finalizationFailure);
                    if ("COMPLETED".equals(terminal)) throw finalizationFailure;
                }
            }
        }
    }

    /**
     * Recalculates the window's monthly summaries and reuses cached months where allowed. force
     * recalculates everything, and invalidateFrom marks that month and all later ones as stale.
     * Both loops run from 'from' while before 'to', so the month starting at 'to' is never
     * included.
     */
    private static void refresh(Properties ctx, CostReviewConfig config, int run,
            LocalDate from, LocalDate to, boolean force, LocalDate invalidateFrom,
            String companyStamp, String policyVersion, Runnable runtimeCheck,
            Consumer<String> log) {
        // Cached months for this stamp and policy version; the list is updated in place as months
        // are recalculated, so later months see the fresh results of earlier ones.
        List<JSONObject> cached = CostReviewRepository.months(ctx, from, to, companyStamp, policyVersion);
        int requested = 0;
        // This first pass only counts the months to recalculate, using the same rule as the second
        // loop, so progress can show a total before work starts.
        for (LocalDate month = from; month.isBefore(to); month = month.plusMonths(1)) {
            final LocalDate currentMonth = month;
            boolean exists = cached.stream().anyMatch(
                row -> currentMonth.toString().equals(row.optString("DateAcct")));
            boolean stale = invalidateFrom != null && !currentMonth.isBefore(invalidateFrom);
            // With a six-month window and nothing forced or stale, the four oldest cached months
            // are reused and the last two are always recalculated, so requested is 2; each missing
            // cached month adds one.
            if (force || stale || !exists || !month.isBefore(to.minusMonths(2))) requested++;
        }
        int completed = 0;
        int reused = 0;
        CostReviewProgress.report(log, "DETECTION", 0, requested,
            "Actualizando 0 de " + requested + " meses.");
        for (LocalDate month = from; month.isBefore(to); month = month.plusMonths(1)) {
            runtimeCheck.run();
            final LocalDate currentMonth = month;
            boolean exists = cached.stream().anyMatch(
                row -> currentMonth.toString().equals(row.optString("DateAcct")));
            boolean stale = invalidateFrom != null && !month.isBefore(invalidateFrom);
            // Los meses anteriores a los dos últimos se reutilizan si ya están calculados.
            if (!force && !stale && exists && month.isBefore(to.minusMonths(2))) {
                reused++;
                log.accept(month + ": resumen reutilizado.");
                continue;
            }
            long monthStarted = System.nanoTime();
            final LocalDate startingAt = month;
            // Only cached rows dated before the month being calculated are passed as history, so a
            // month never sees its own or later summaries.
            List<JSONObject> previous = new ArrayList<>();
            for (JSONObject row : cached)
                if (LocalDate.parse(row.getString("DateAcct")).isBefore(startingAt))
                    previous.add(row);
            // Calculation runs through AssistantSecurity.readAuthorized, and the check callback
            // lets it stop inside a long month.
            final CostReviewCalculator.Batch batch = AssistantSecurity.readAuthorized(ctx,
                () -> CostReviewCalculator.calculate(ctx, currentMonth, config,
                    previous, runtimeCheck));
            // Checked before writing, so a cancelled run does not replace a month's stored
            // results.
            runtimeCheck.run();
            CostReviewRepository.replaceMonth(ctx, run, month, batch, ms(monthStarted), companyStamp,
                policyVersion);
            // The month's old cached rows are swapped for the new batch so following months build
            // on the recalculated values.
            cached.removeIf(row -> currentMonth.toString()
                .equals(row.optString("DateAcct")));
            cached.addAll(batch.months);
            log.accept(month + ": " + batch.months.size() + " resúmenes, " + batch.issues.size()
                + " hallazgos; " + ms(monthStarted) + " ms.");
            completed++;
            CostReviewProgress.report(log, "DETECTION", completed, requested,
                "Actualizando " + completed + " de " + requested + " meses · "
                + reused + " meses reutilizados.");
        }
    }

    /** Verifica interrupción, cancelación o tiempo máximo, identidad y permisos de la ejecución. */
    static void check(Properties ctx, String executionIdentity) {
        // isInterrupted only reads the interrupt flag and does not clear it.
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Ejecución interrumpida.");
        // When ExecutionResources.current() is null, only the thread, identity and permission
        // checks apply; a SQLException from the resource check is reported as a cancellation with
        // the original as its cause.
        try {
            ExecutionResources resources = ExecutionResources.current();
            if (resources != null) resources.check();
        } catch (SQLException resourceFailure) {
            CancellationException cancelled = new CancellationException(
                "Se canceló la ejecución o se alcanzó su tiempo máximo.");
            cancelled.initCause(resourceFailure);
            throw cancelled;
        }
        // Compares the identity recomputed from ctx with the one captured at the start of the run.
        if (!CostReviewSecurity.executionIdentity(ctx).equals(executionIdentity))
            throw new SecurityException("Cambió la identidad durante el análisis; vuelva a "
                + "ejecutarlo con el contexto actual.");
        // Permissions are re-verified on every call, so a revoked process permission stops the run
        // at the next check.
        CostReviewSecurity.requireProcess(ctx);
    }

    /**
     * Non-blocking PostgreSQL advisory lock keyed by the namespace and the client ID; it returns
     * false at once when another session holds it. The lock is session-level, so it stays held
     * across the run's transactions until release runs on the same connection.
     */
    private static boolean acquire(Connection connection, int client) throws SQLException {
        try (PreparedStatement statement =
                connection.prepareStatement("SELECT pg_try_advisory_lock(?,?)")) {
            statement.setInt(1, LOCK_NAMESPACE);
            statement.setInt(2, client);
            try (ResultSet result = statement.executeQuery()) {
                // An empty result or a false value both count as not acquired.
                return result.next() && result.getBoolean(1);
            }
        }
    }

    /**
     * Unlocks the key pair taken by acquire; the boolean result of pg_advisory_unlock is not read.
     */
    private static void release(Connection connection, int client) throws SQLException {
        try (PreparedStatement statement =
                connection.prepareStatement("SELECT pg_advisory_unlock(?,?)")) {
            statement.setInt(1, LOCK_NAMESPACE);
            statement.setInt(2, client);
            statement.execute();
        }
    }

    private static long ms(long started) {
        // Whole milliseconds since a System.nanoTime reading, truncated: 2,999,999 ns gives 2 ms.
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /** Resume una falla para quien actúa sin exponer mensajes técnicos del proveedor o la base. */
    private static String failureSummary(String execution, Exception failure) {
        // Order matters: security changes, unverifiable Pía citations and known prerequisite
        // messages are tested on the top-level message before the cause chain is walked.
        if (failure instanceof SecurityException)
            return execution + " falló: la ejecución se detuvo por un cambio de permisos o identidad.";
        String monitorMessage = failure.getMessage();
        // Any message with this prefix is replaced by a request to analyze the product again.
        if (monitorMessage != null && monitorMessage.startsWith("Pía citó"))
            return execution + " falló: la respuesta de Pía no se pudo verificar. Vuelve a analizar el producto.";
        // Only messages whose prefix matches a known prerequisite are shown verbatim; any other
        // text may carry provider or database detail.
        if (monitorMessage != null && isKnownFunctionalMessage(monitorMessage))
            return execution + " falló: " + monitorMessage;
        Throwable current = failure;
        // Walks at most eight levels of causes, which also ends a cause chain that loops back on
        // itself; an AdempiereException wrapping a SocketTimeoutException matches at depth 1 and
        // yields the timeout message.
        for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
            if (current instanceof SocketTimeoutException || current instanceof TimeoutException)
                return execution + " falló: Pía no respondió dentro del tiempo permitido.";
            if (current instanceof ConnectException)
                return execution + " falló: no fue posible conectar con Pía.";
            if (current instanceof SQLException) {
                String sqlState = ((SQLException) current).getSQLState();
                // SQL states 55P03 and 57014 map to the busy and timeout-or-cancel messages; any
                // other SQL error falls through to the next cause.
                if ("55P03".equals(sqlState))
                    return execution + " falló: otro proceso ocupa los datos; vuelva a intentar.";
                if ("57014".equals(sqlState))
                    return execution + " falló: se alcanzó el tiempo máximo o se canceló la operación.";
            }
        }
        // Fallback when nothing in the chain is recognized; the detail is left to the technical
        // log.
        return execution + " falló: no se pudo completar la revisión. "
            + "El detalle quedó en el registro de soporte.";
    }

    /** Identifica mensajes propios de prerrequisitos que se pueden mostrar tal cual. */
    private static boolean isKnownFunctionalMessage(String message) {
        // The prefixes match prerequisite messages thrown in this class, such as the lock-busy and
        // missing-cache texts; "Seleccione" covers both the invalid-mode and missing-model errors.
        return message.startsWith("Ya hay un análisis")
            || message.startsWith("Complete primero")
            || message.startsWith("Pía no está habilitada")
            || message.startsWith("Seleccione")
            || message.startsWith("El monitor está desactivado")
            || message.startsWith("Recalcular toda");
    }
}
