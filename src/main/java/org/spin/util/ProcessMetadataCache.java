/*
 * Caches process definitions by string key so that concurrent callers for one key share a single
 * load. The first caller runs the supplier outside the lock, and the others wait on its future. A
 * generation counter, bumped by clear, stops a load that began before a clear from storing its
 * result. When a loader returns null, getOrLoad resets every cache at most once per recovery epoch
 * and retries. Each Dependency forwards a reset of its table to this cache and to related native
 * caches.
 */
package org.spin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.compiere.util.CCache;
import org.compiere.util.CLogger;
import org.compiere.util.CacheMgt;

/** Caché de definiciones de procesos que carga cada clave una sola vez. */
final class ProcessMetadataCache<T> extends CCache<String, T> {
    private static final long serialVersionUID = 1L;
    private static final Object RECOVERY_LOCK = new Object();
    /**
     * Incremented under RECOVERY_LOCK after each global reset. Callers compare it with the value
     * they read before loading, so that simultaneous failures cause only one reset.
     */
    private static volatile long recoveryEpoch;
    /**
     * Per-thread set of native table names that Dependency.reset is resetting at the moment, used
     * to skip reentry.
     */
    private static final ThreadLocal<Set<String>> INVALIDATING = ThreadLocal.withInitial(HashSet::new);

    final static class IncompleteDefinitionException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        IncompleteDefinitionException(String message) {
            super(message);
        }
    }

    /**
     * Loads in progress, keyed by cache key. This map, generation and activeLoads are guarded by
     * this cache's monitor.
     */
    private final Map<String, Pending<T>> pending = new HashMap<>();
    private long generation;
    private int activeLoads;

    ProcessMetadataCache(String... dependencies) {
        this("Client_Customization_AD_Process", List.of(dependencies));
    }

    ProcessMetadataCache(String name, List<String> dependencies) {
        this(name, dependencies, List.of());
    }

    ProcessMetadataCache(String name, List<String> dependencies, List<String> nativeTables) {
        super(name, 20);
        // Creates one Dependency per table name, each holding this cache and the native table
        // list.
        for (String table : dependencies)
            new Dependency(table, this, nativeTables);
    }

    T getOrLoad(String key, Supplier<T> loader) {
        // Example: this thread reads epoch 5, another thread fails and raises it to 6, then this
        // thread fails too. Since 5 differs from 6, recover skips a second reset and only the
        // retry happens.
        long startedRecovery = recoveryEpoch;
        try {
            return loadComplete(key, loader);
        } catch (IncompleteDefinitionException e) {
            recover(startedRecovery, e);
            try {
                return loadComplete(key, loader);
            } catch (RuntimeException second) {
                // Waiting threads can rethrow the same exception instance from the shared future,
                // so the suppressed list is edited under its lock. The first failure is not
                // attached to itself and is not attached twice.
                synchronized (second) {
                    if (second != e && Arrays.stream(second.getSuppressed()).noneMatch(value -> value == e))
                        second.addSuppressed(e);
                }
                throw second;
            }
        }
    }

    private static void recover(long startedRecovery, RuntimeException error) {
        synchronized (RECOVERY_LOCK) {
            if (startedRecovery != recoveryEpoch)
                return;
            CacheMgt.get().reset();
            recoveryEpoch++;
        }
        CLogger.getCLogger(ProcessMetadataCache.class).log(Level.WARNING,
            "Definición de diccionario incompleta. Se restableció la caché de la instancia y se recargará una vez.", error);
    }

    private T loadComplete(String key, Supplier<T> loader) {
        Pending<T> load;
        final boolean owner;
        synchronized (this) {
            var cached = super.get(key);
            if (cached != null)
                return cached;
            load = pending.get(key);
            // The first caller for a key becomes the owner, and later callers wait for its result.
            owner = load == null;
            if (owner) {
                // Captura el ciclo en el estado visible por quien empezó la carga.
                load = new Pending<>(generation);
                pending.put(key, load);
                activeLoads++;
            }
        }
        if (!owner)
            return load.await();
        try {
            // Runs without the lock, so clear can run meanwhile.
            var loaded = loader.get();
            if (loaded == null)
                // Reporta el fallo una sola vez y libera a quienes esperaban.
                throw new IncompleteDefinitionException("No se pudo cargar la definición del proceso.");
            synchronized (this) {
                var cached = super.get(key);
                if (cached != null)
                    loaded = cached;
                else if (load.generation == generation) {
                    super.put(key, loaded);
                    // The monitor is reentrant, so a clear reached from super.put on this thread
                    // would change generation; the entry is then dropped.
                    if (load.generation != generation)
                        super.remove(key);
                }
            }
            // Waiters get the value even when it was not cached.
            load.result.complete(loaded);
            return loaded;
        } catch (RuntimeException | Error e) {
            // Waiters receive the same exception instance, including the null-result case.
            load.result.completeExceptionally(e);
            throw e;
        } finally {
            synchronized (this) {
                activeLoads--;
                // The two-argument remove drops only this load's entry, because a clear followed
                // by a newer load may have stored another.
                pending.remove(key, load);
            }
        }
    }

    @Override
    public synchronized void clear() {
        // In-flight owners keep their activeLoads count until their finally block. Clearing
        // pending makes new callers start fresh loads instead of joining stale ones.
        generation++;
        // A field initializer has not run yet while the superclass constructor executes, so
        // pending can be null only then.
        if (pending != null)
            pending.clear();
        super.clear();
    }

    @Override
    public synchronized int reset() {
        return super.reset();
    }

    @Override
    public synchronized int size() {
        // Counts loads in progress, so the reported size is nonzero while an owner is loading,
        // even when nothing is stored yet.
        return super.size() + activeLoads;
    }

    private static final class Pending<T> {
        /**
         * Lets await detect a same-thread recursive load of one key, which would otherwise wait
         * forever on its own future.
         */
        private final Thread owner = Thread.currentThread();
        private final long generation;
        private final CompletableFuture<T> result = new CompletableFuture<>();

        private Pending(long generation) {
            this.generation = generation;
        }

        private T await() {
            if (owner == Thread.currentThread())
                throw new IllegalStateException("Carga recursiva de la definición del mismo proceso.");
            try {
                return result.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Se interrumpió la preparación del proceso.", e);
            } catch (ExecutionException e) {
                // Unwraps the owner's failure and rethrows unchecked causes as they are. Any other
                // cause is wrapped.
                var cause = e.getCause();
                if (cause instanceof RuntimeException runtime)
                    throw runtime;
                if (cause instanceof Error error)
                    throw error;
                throw new IllegalStateException("No se pudo preparar el proceso.", cause);
            }
        }
    }

    /** Propaga el reset de una tabla dependiente a la caché de definiciones. */
    private static final class Dependency extends CCache<Object, Object> {
        private static final long serialVersionUID = 1L;

        private volatile ProcessMetadataCache<?> definitions;
        private final List<String> nativeTables;

        private Dependency(String table, ProcessMetadataCache<?> definitions) {
            this(table, definitions, List.of());
        }

        private Dependency(String table, ProcessMetadataCache<?> definitions, List<String> nativeTables) {
            super(table, 0, 0);
            this.nativeTables = List.copyOf(nativeTables);
            this.definitions = definitions;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public int reset() {
            var target = definitions;
            if (target == null)
                return 0;
            // Definitions are cleared first, and that count is what this method returns.
            var cleared = target.reset();

            String table = getName();
            String nativeTable = null;
            // Example: AD_User_Roles maps to AD_Role, and AD_Process_Para maps to AD_Process.
            if (table.equals("AD_Role") || table.equals("AD_Role_Included")
                    || table.equals("AD_User_Roles") || table.equals("AD_User_Substitute"))
                nativeTable = "AD_Role";
            else if (table.startsWith("AD_Process") || table.startsWith("ASP_")
                    || table.equals("AD_Client"))
                nativeTable = "AD_Process";

            // Keeps the constructor's order and drops the mapped table if it is already listed.
            var targets = new LinkedHashSet<String>(nativeTables);
            if (nativeTable != null)
                targets.add(nativeTable);
            for (String nativeTarget : targets) {
                // Evita reentrar en el reset de la misma tabla desde este hilo.
                var invalidating = INVALIDATING.get();
                // Skips a table this thread is already resetting, which happens when the native
                // reset leads back into this method.
                if (!invalidating.add(nativeTarget))
                    continue;
                try {
                    CacheMgt.get().reset(nativeTarget);
                } finally {
                    // Resets definitions again after the native reset, even if that reset threw.
                    // The thread-local is removed once empty so that no per-thread state remains.
                    target.reset();
                    invalidating.remove(nativeTarget);
                    if (invalidating.isEmpty())
                        INVALIDATING.remove();
                }
            }
            return cleared;
        }
    }
}
