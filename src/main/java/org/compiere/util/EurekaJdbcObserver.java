/*
 * Wraps JDBC connections and the statements they create in dynamic proxies, so that each execute
 * or getMoreResults call is timed without changing what it returns. Each such call is registered
 * in the global ACTIVE map through begin and unregistered in a finally block through Call.close. A
 * scan, registered once with ExecutionSupervisionHub as jdbc-observer, warns once about any call
 * still running past its threshold. The same scan samples JVM statistics and reports calls
 * rejected by the MAX_ACTIVE cap at most once a minute. If a call ends slow and the scan has not
 * reported it, finish warns instead. SQL appears only as a SHA-256 hex fingerprint. The SUPPRESSED
 * flag and the EurekaIssueHandler flag keep the observer's own logging and issue writes from being
 * observed or warned about again. shutdown is one-way: afterwards begin returns a no-op call.
 */
package org.compiere.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.compiere.process.ExecutionSupervisionHub;

/**
 * Supervisa el ciclo de vida de SQL sin alterar las APIs JDBC devueltas.
 *
 * <p>Cada llamada iniciada por una sentencia observada se cierra en un {@code finally}.
 * Un intervalo superior al umbral emite una única advertencia por llamada, con la
 * {@link #fingerprint} de su SQL, aunque el driver siga bloqueado.</p>
 */
public final class EurekaJdbcObserver
{
    /**
     * Counted through ACTIVE_COUNT. Calls beyond this still run but are not observed, and they are
     * tallied in OVERFLOW.
     */
    private static final int MAX_ACTIVE = 4096;

    /**
     * Per-connection threshold, overridable with eureka.logging.jdbc.slowMillis. The property is
     * clamped to 1 ms through 24 h and read once, when observe wraps a connection.
     */
    private static final long DEFAULT_SLOW_MILLIS = 5000L;

    private static final long OVERFLOW_WARNING_NANOS = TimeUnit.MINUTES.toNanos(1);

    private static final CLogger LOG = CLogger.getCLogger(EurekaJdbcObserver.class);

    /**
     * Keyed by a fresh id from IDS, so a finished entry can never be mistaken for a newer one.
     */
    private static final ConcurrentHashMap<Long, Running> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Changed only under REGISTRY_GUARD. It is incremented before the put and rolled back if the
     * pre-put hook throws, so it matches the map size whenever the guard is free.
     */
    private static final AtomicInteger ACTIVE_COUNT = new AtomicInteger();

    private static final AtomicLong IDS = new AtomicLong();

    /** Llamadas rechazadas por el límite global {@link #MAX_ACTIVE}. */
    private static final AtomicLong OVERFLOW = new AtomicLong();

    /** Rechazos acumulados pendientes de advertencia. */
    private static final AtomicLong PENDING_OVERFLOW = new AtomicLong();

    /** Instante de la última advertencia de desbordamiento; limita su frecuencia. */
    private static final AtomicLong LAST_OVERFLOW_WARNING = new AtomicLong();

    /** Instante del último muestreo de la JVM. */
    private static final AtomicLong LAST_JVM_SAMPLE = new AtomicLong(System.nanoTime());

    /**
     * Once true it is never reset. begin, scan, sampleJvm and safeWarning all check it first.
     */
    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean();

    /**
     * Guard contra reentrancia: mientras el hilo actual emite un log propio,
     * no se observan nuevas llamadas ni se emiten nuevas advertencias.
     */
    private static final ThreadLocal<Boolean> SUPPRESSED = new ThreadLocal<>();

    /**
     * Serializa el registro de llamadas con el cierre. Un {@link #begin} tardío
     * tras el cierre se rechaza antes de repoblar el mapa activo.
     */
    private static final Object REGISTRY_GUARD = new Object();

    /** Serializa el registro del monitor con su baja durante el cierre. */
    private static final Object MONITOR_GUARD = new Object();

    /**
     * Read without a lock as a fast path, then checked again under MONITOR_GUARD.
     */
    private static volatile boolean registered;

    /**
     * Runs inside REGISTRY_GUARD before the put; if it throws, the call is not registered and gets
     * NOOP.
     */
    private static volatile Runnable beforeRegistryPutHook;

    /**
     * Runs inside REGISTRY_GUARD after a removal; ACTIVE_COUNT is decremented even if it throws.
     */
    private static volatile Runnable afterRegistryRemoveHook;

    /** Pausa inyectable para un muestreo JVM, generalmente null. */
    private static volatile Runnable beforeJvmSampleHook;

    private EurekaJdbcObserver()
    {
    }

    /**
     * Deriva una huella estable sin exponer literales de SQL.
     *
     * @param sql sentencia SQL; null devuelve null
     */
    public static String fingerprint(String sql)
    {
        if (sql == null)
            return null;
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(sql.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase, so the result is always 64 lowercase hex
            // characters, which is exactly the form normalizedFingerprint accepts.
            return HexFormat.of().formatHex(digest);
        }
        catch (NoSuchAlgorithmException impossible)
        {
            // Every Java platform implementation must support SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Inicia la supervisión de una llamada activa. Nunca devuelve null.
     */
    public static Call begin(EurekaLogContext.Data context, int backendPid, String sqlFingerprint, long thresholdMillis)
    {
        // A check without the lock, to keep the common path cheap. It is repeated under the lock
        // because shutdown may run in between.
        if (SHUTDOWN.get() || isSuppressed())
            return Call.NOOP;

        Running running;
        synchronized (REGISTRY_GUARD)
        {
            if (SHUTDOWN.get())
                return Call.NOOP;

            // Example: with 4096 calls registered, the next one only increments OVERFLOW and gets
            // NOOP; its SQL still executes.
            if (ACTIVE_COUNT.get() >= MAX_ACTIVE)
            {
                OVERFLOW.incrementAndGet();
                running = null;
            }
            else
            {
                long id = IDS.incrementAndGet();
                // A fingerprint that is not 64 hex characters becomes null, and later warnings
                // show it as an empty sql= value.
                String safeFingerprint = normalizedFingerprint(sqlFingerprint);
                // A null context is replaced by the calling thread's current context.
                EurekaLogContext.Data baseContext = context == null
                    ? EurekaLogContext.capture().asData()
                    : context;
                EurekaLogContext.Data safeContext = baseContext.withBackend(
                    backendPid, safeFingerprint);
                running = new Running(id, safeContext, backendPid, safeFingerprint,
                    Math.max(1L, thresholdMillis));
                ACTIVE_COUNT.incrementAndGet();
                try
                {
                    runHook(beforeRegistryPutHook);
                    ACTIVE.put(id, running);
                }
                catch (RuntimeException hookFailure)
                {
                    ACTIVE_COUNT.decrementAndGet();
                    running = null;
                }
            }
        }
        // Called after the lock is released and even when the call was rejected, so the monitor is
        // present whenever any call is attempted.
        ensureMonitorSafely();
        return running == null ? Call.NOOP : new Call(running);
    }

    /**
     * Registra el monitor sin propagar sus fallos (por ejemplo
     * {@link NoClassDefFoundError} en {@code ExecutionSupervisionHub}) al llamador.
     */
    private static void ensureMonitorSafely()
    {
        try
        {
            ensureMonitor();
        }
        catch (RuntimeException | LinkageError ignored)
        {
            // Do not abort the caller's SQL due to a failure in the monitor
            // initialization; the absence of detection is preferable to a cascade.
        }
    }

    /**
     * Observa, sin modificar su comportamiento, la conexión que pueda provocar stalls.
     */
    public static Connection observe(Connection connection)
    {
        // A connection that is already wrapped is returned unchanged, so it is never wrapped
        // twice.
        if (connection == null || isObserved(connection, ConnectionHandler.class))
            return connection;
        ConnectionHandler handler = new ConnectionHandler(connection, backendPid(connection),
            longProperty("eureka.logging.jdbc.slowMillis", DEFAULT_SLOW_MILLIS, 1L, TimeUnit.HOURS.toMillis(24)));
        Connection proxy = (Connection) Proxy.newProxyInstance(
            EurekaJdbcObserver.class.getClassLoader(),
            new Class[]{Connection.class},
            handler);
        // The handler keeps its own proxy so that wrapped statements report the proxy, not the raw
        // connection, from getConnection.
        handler.proxy = proxy;
        return proxy;
    }

    /**
     * Rechaza nuevos {@link #begin}, da de baja el monitor y vacía el registro de
     * llamadas activas. Las llamadas vivas quedan marcadas como cerradas y no
     * emiten advertencias al terminar.
     */
    public static void shutdown()
    {
        // The compareAndSet lets only the first caller run the shutdown steps.
        if (!SHUTDOWN.compareAndSet(false, true))
            return;
        synchronized (MONITOR_GUARD)
        {
            if (registered)
                ExecutionSupervisionHub.unregister("jdbc-observer");
            registered = false;
        }
        synchronized (REGISTRY_GUARD)
        {
            // Marking live calls closed makes their later finish return at once. It neither
            // touches the count reset here nor emits a warning.
            for (Running running : ACTIVE.values())
                running.closed.set(true);
            ACTIVE.clear();
            ACTIVE_COUNT.set(0);
        }
        OVERFLOW.set(0L);
        PENDING_OVERFLOW.set(0L);
    }

    /** Cierre idempotente de la supervisión de una llamada JDBC. */
    public static final class Call implements AutoCloseable
    {
        /**
         * Shared instance returned for suppressed, rejected or post-shutdown calls; its close does
         * nothing.
         */
        private static final Call NOOP = new Call((Running) null);

        private final Running running;

        private Call(Running running)
        {
            this.running = running;
        }

        @Override
        public void close()
        {
            // finish is guarded by the closed flag, so closing the same call a second time does
            // nothing.
            if (running != null)
                running.finish();
        }
    }

    /** Idempotently registers the JDBC monitor only after checking for shutdown. */
    private static void ensureMonitor()
    {
        if (SHUTDOWN.get() || registered)
            return;
        synchronized (MONITOR_GUARD)
        {
            if (SHUTDOWN.get() || registered)
                return;
            // Registration happens under MONITOR_GUARD, so it cannot interleave with the
            // unregister in shutdown.
            ExecutionSupervisionHub.register("jdbc-observer", EurekaJdbcObserver::scanSafely);
            registered = true;
        }
    }

    /** The observability failure does not write a new log entry about itself. */
    private static void scanSafely()
    {
        try
        {
            scan();
        }
        catch (Throwable ignored)
        {
            // Do not recurse via log handlers nor interrupt the supervision scan.
        }
    }

    /** Detecta llamadas lentas aunque el driver siga bloqueado. */
    private static void scan()
    {
        if (SHUTDOWN.get())
            return;

        long now = System.nanoTime();
        sampleJvm(now);
        // Each running call decides for itself whether it is past its threshold. Its reported flag
        // keeps it to one warning.
        for (Running running : ACTIVE.values())
            running.reportIfSlow(now);

        // Rejections move from OVERFLOW into PENDING_OVERFLOW, so they keep adding up between
        // rate-limited warnings.
        long rejected = OVERFLOW.getAndSet(0L);
        if (rejected > 0L)
            PENDING_OVERFLOW.addAndGet(rejected);

        long pending = PENDING_OVERFLOW.get();
        long previous = LAST_OVERFLOW_WARNING.get();
        // The first warning fires at once, because previous is 0. Example: 10 rejections give
        // "omitió 10"; 5 more arriving 20 s later stay pending until a minute has passed since
        // that warning. The compareAndSet lets only one concurrent scan emit it.
        if (pending > 0L && (previous == 0L || now - previous >= OVERFLOW_WARNING_NANOS)
            && LAST_OVERFLOW_WARNING.compareAndSet(previous, now))
        {
            long total = PENDING_OVERFLOW.getAndSet(0L);
            safeWarning(EurekaLogContext.capture().asData(),
                "Observación JDBC omitió " + total + " llamadas por límite global");
        }
    }

    /**
     * Registra heap, hilos, GC y SQL observado activo con una cadencia fija.
     * No hace nada cuando INFO está desactivado.
     */
    private static void sampleJvm(long now)
    {
        if (SHUTDOWN.get() || Boolean.TRUE.equals(SUPPRESSED.get())
            || !LOG.isLoggable(Level.INFO))
            return;
        // The interval is read again on every scan: 60 s by default, clamped to 10 through 3600 s.
        long interval = TimeUnit.SECONDS.toNanos(longProperty(
            "eureka.logging.jvm.sampleSeconds", 60L, 10L, 3600L));
        long previous = LAST_JVM_SAMPLE.get();
        // LAST_JVM_SAMPLE starts at class load, so the first sample comes one interval later. The
        // compareAndSet lets only one thread take each slot.
        if (now - previous < interval
            || !LAST_JVM_SAMPLE.compareAndSet(previous, now))
            return;

        try
        {
            runHook(beforeJvmSampleHook);
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            int threads = ManagementFactory.getThreadMXBean().getThreadCount();
            long collections = 0L;
            long collectionMillis = 0L;
            boolean hasCount = false;
            boolean hasTime = false;
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
            {
                long count = collector.getCollectionCount();
                long millis = collector.getCollectionTime();
                // A collector reporting a negative count or time is left out. If none reports a
                // value, the total is logged as -1.
                if (count >= 0L)
                {
                    collections += count;
                    hasCount = true;
                }
                if (millis >= 0L)
                {
                    collectionMillis += millis;
                    hasTime = true;
                }
            }
            String message = "event=jvm_sample heapUsedBytes=" + heap.getUsed()
                + " heapMaxBytes=" + heap.getMax()
                + " liveThreads=" + threads
                + " gcCollectionsTotal=" + (hasCount ? collections : -1L)
                + " gcTimeMillisTotal=" + (hasTime ? collectionMillis : -1L)
                + " observedSqlActive=" + ACTIVE_COUNT.get();
            // Set only after the statistics are gathered, so any SQL or warning triggered by the
            // log handlers is neither observed nor logged again.
            SUPPRESSED.set(Boolean.TRUE);
            try (EurekaLogContext.Scope ignored = EurekaLogContext.bind(EurekaLogContext.builder()
                .origin(EurekaJdbcObserver.class.getName(), "jvm-sample")
                .build()))
            {
                LOG.info(message);
            }
        }
        catch (Throwable ignored)
        {
            // El muestreo de la JVM no debe afectar a la supervisión de SQL.
        }
        finally
        {
            SUPPRESSED.remove();
        }
    }

    static void sampleJvmForTests(long now)
    {
        sampleJvm(now);
    }

    static void beforeJvmSampleHookForTests(Runnable hook)
    {
        beforeJvmSampleHook = hook;
    }

    private static void safeWarning(EurekaLogContext.Data context, String message)
    {
        // Returns at once inside a suppressed section, so a warning can never nest inside another
        // warning.
        if (SHUTDOWN.get() || Boolean.TRUE.equals(SUPPRESSED.get()))
            return;
        try
        {
            // Both handlers and the monitor can fail; any of those failures
            // could recursively invoke this method again.
            SUPPRESSED.set(Boolean.TRUE);
            // The warning carries the observed call's captured context, not the scanning thread's
            // context.
            try (EurekaLogContext.Scope ignored = EurekaLogContext.bind(context))
            {
                LOG.warning(message);
            }
        }
        catch (Throwable ignored)
        {
            // Do not recurse via log handlers nor interrupt the supervision scan.
        }
        finally
        {
            SUPPRESSED.remove();
        }
    }

    /**
     * Indica si la llamada actual pertenece a un log propio o al camino de
     * salida hacia AD_Issue. Un {@link LinkageError} al consultarlo se trata
     * como no suprimido y no impide la ejecución SQL normal.
     */
    private static boolean isSuppressed()
    {
        if (Boolean.TRUE.equals(SUPPRESSED.get()))
            return true;
        try
        {
            // True while EurekaIssueHandler is writing an issue on this thread, so that write's
            // SQL is not observed.
            return EurekaIssueHandler.isPersistenceInProgress();
        }
        catch (RuntimeException | LinkageError ignored)
        {
            // A failure loading the AD_Issue handler must not block the original execution.
            return false;
        }
    }

    /** PID del backend PostgreSQL, o 0 cuando no puede obtenerse. */
    private static int backendPid(Connection connection)
    {
        try
        {
            // The PostgreSQL interface is looked up through the driver's class loader without
            // initializing it. Any other driver, or any failure, gives 0.
            ClassLoader loader = connection.getClass().getClassLoader();
            Class<?> pgConnection = Class.forName("org.postgresql.PGConnection", false, loader);
            if (!connection.isWrapperFor(pgConnection))
                return 0;
            Object unwrapped = connection.unwrap(pgConnection);
            Object pid = pgConnection.getMethod("getBackendPID").invoke(unwrapped);
            return pid instanceof Number number ? number.intValue() : 0;
        }
        catch (ReflectiveOperationException | SQLException | RuntimeException ignored)
        {
            // The detector must work even if the driver does not expose the PID.
            return 0;
        }
    }

    /**
     * Comprueba si el objeto ya es un proxy de este observador con el handler indicado.
     */
    private static boolean isObserved(Object candidate, Class<? extends InvocationHandler> type)
    {
        if (!Proxy.isProxyClass(candidate.getClass()))
            return false;
        try
        {
            // getInvocationHandler throws IllegalArgumentException for a non-proxy; that case is
            // answered false.
            return type.isInstance(Proxy.getInvocationHandler(candidate));
        }
        catch (IllegalArgumentException ignored)
        {
            return false;
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException failure)
        {
            // Rethrowing the cause lets callers of a proxy see the driver's own exception, such as
            // SQLException, not the reflection wrapper.
            throw failure.getCause();
        }
    }

    private static long longProperty(String name, long fallback, long minimum, long maximum)
    {
        try
        {
            // A missing property makes parseLong throw, so the fallback is used. Example: "0" with
            // minimum 1 gives 1, and "abc" gives the fallback.
            return Math.max(minimum, Math.min(maximum,
                Long.parseLong(System.getProperty(name))));
        }
        catch (RuntimeException invalid)
        {
            return fallback;
        }
    }

    private static final class Running
    {
        final long id;
        final EurekaLogContext.Data context;
        final int backendPid;
        final String sqlFingerprint;
        /**
         * Taken when begin builds the entry, so the elapsed time includes any wait for
         * REGISTRY_GUARD.
         */
        final long startedNanos = System.nanoTime();
        final long thresholdNanos;
        /**
         * Shared by scan and finish; whichever sets it first emits the only warning for this call.
         */
        final AtomicBoolean reported = new AtomicBoolean();
        final AtomicBoolean closed = new AtomicBoolean();

        Running(long id, EurekaLogContext.Data context, int backendPid,
            String sqlFingerprint, long thresholdMillis)
        {
            this.id = id;
            this.context = context;
            this.backendPid = backendPid;
            this.sqlFingerprint = sqlFingerprint;
            this.thresholdNanos = TimeUnit.MILLISECONDS.toNanos(thresholdMillis);
        }

        void finish()
        {
            if (!closed.compareAndSet(false, true))
                return;
            synchronized (REGISTRY_GUARD)
            {
                // Removes only this exact entry. After a shutdown clear nothing is removed and the
                // count is left as shutdown set it.
                if (ACTIVE.remove(id, this))
                {
                    try
                    {
                        runHook(afterRegistryRemoveHook);
                    }
                    finally
                    {
                        ACTIVE_COUNT.decrementAndGet();
                    }
                }
            }
            long elapsedNanos = System.nanoTime() - startedNanos;
            // A call the scan already reported stays silent here. Otherwise a slow completed call
            // is warned with enEjecucion=false.
            if (!SHUTDOWN.get() && elapsedNanos >= thresholdNanos
                && reported.compareAndSet(false, true))
            {
                safeWarning(context, "Consulta JDBC lenta: elapsedMs="
                    + TimeUnit.NANOSECONDS.toMillis(elapsedNanos)
                    + ", enEjecucion=false"
                    + ", pid=" + backendPid
                    + ", sql=" + value(sqlFingerprint));
            }
        }

        void reportIfSlow(long now)
        {
            if (SHUTDOWN.get() || closed.get() || now - startedNanos < thresholdNanos
                || !reported.compareAndSet(false, true))
                return;
            if (closed.get())
                return;
            long elapsed = TimeUnit.NANOSECONDS.toMillis(now - startedNanos);
            // enEjecucion=true marks a warning issued while the driver call had not yet returned.
            safeWarning(context, "Consulta JDBC lenta: elapsedMs=" + elapsed
                + ", enEjecucion=true"
                + ", pid=" + backendPid
                + ", sql=" + value(sqlFingerprint));
        }
    }

    private static final class ConnectionHandler implements InvocationHandler
    {
        final Connection delegate;

        final int backendPid;

        final long slowMillis;

        Connection proxy;

        ConnectionHandler(Connection delegate, int backendPid, long slowMillis)
        {
            this.delegate = delegate;
            this.backendPid = backendPid;
            this.slowMillis = slowMillis;
        }

        @Override
        public Object invoke(Object object, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            // Equality and hash are the proxy's own identity, never the delegate's.
            if ("equals".equals(name))
                return object == args[0];
            if ("hashCode".equals(name))
                return System.identityHashCode(object);
            // Asking for an interface the proxy itself implements returns the proxy. Other types
            // go to the driver, which is how backendPid can still reach the PostgreSQL connection.
            if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(object))
                return object;
            if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(object))
                return true;

            Object result = EurekaJdbcObserver.invoke(delegate, method, args);
            if (result instanceof Statement
                && ("createStatement".equals(name)
                || "prepareStatement".equals(name)
                || "prepareCall".equals(name)))
            {
                // Only a String first argument is fingerprinted, as with prepareStatement or
                // prepareCall. createStatement yields null, and the SQL is taken at execution
                // instead.
                String prepared = args != null && args.length > 0 && args[0] instanceof String text
                    ? fingerprint(text) : null;
                // Passing the proxy, not the delegate, keeps getConnection on the statement
                // pointing at the observed connection.
                return observeStatement((Statement) result, proxy, backendPid, slowMillis, prepared);
            }
            return result;
        }
    }

    private static final class StatementHandler implements InvocationHandler
    {
        final Statement delegate;

        final Connection connection;

        final int backendPid;

        final long slowMillis;

        final String preparedFingerprint;

        /**
         * Remembers the SQL fingerprint of the last execution that passed a string. Later execute
         * calls without SQL, and getMoreResults, reuse it when no prepared fingerprint exists.
         */
        volatile String lastFingerprint;

        StatementHandler(Statement delegate, Connection connection,
            int backendPid, long slowMillis, String preparedFingerprint)
        {
            this.delegate = delegate;
            this.connection = connection;
            this.backendPid = backendPid;
            this.slowMillis = slowMillis;
            this.preparedFingerprint = preparedFingerprint;
            this.lastFingerprint = preparedFingerprint;
        }

        @Override
        public Object invoke(Object object, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if ("equals".equals(name))
                return object == args[0];
            if ("hashCode".equals(name))
                return System.identityHashCode(object);
            if ("getConnection".equals(name))
                return connection;
            if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(object))
                return object;
            if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(object))
                return true;

            // Every method whose name starts with execute, plus getMoreResults, is timed; all
            // other methods pass straight through.
            boolean execution = name.startsWith("execute") || "getMoreResults".equals(name);
            if (!execution)
                return EurekaJdbcObserver.invoke(delegate, method, args);

            // Example: a prepared statement with fingerprint P running executeQuery() uses P. A
            // plain statement running execute("SELECT 1") hashes that string and stores it, and a
            // following getMoreResults() reuses it.
            String fingerprint = preparedFingerprint;
            if (args != null && args.length > 0 && args[0] instanceof String sql)
            {
                fingerprint = fingerprint(sql);
                lastFingerprint = fingerprint;
            }
            else if (fingerprint == null)
            {
                fingerprint = lastFingerprint;
            }

            Call call = begin(EurekaLogContext.capture().asData(), backendPid,
                fingerprint, slowMillis);
            try
            {
                return EurekaJdbcObserver.invoke(delegate, method, args);
            }
            finally
            {
                // The call is closed whether the driver returns or throws, so its entry never
                // stays in ACTIVE.
                call.close();
            }
        }
    }

    private static Statement observeStatement(Statement statement, Connection connection,
        int backendPid, long slowMillis, String preparedFingerprint)
    {
        if (isObserved(statement, StatementHandler.class))
            return statement;
        // The proxy exposes the most specific of the three standard interfaces, so casts to
        // PreparedStatement or CallableStatement still work. Driver-specific interfaces stay
        // reachable only through unwrap.
        Class<?> type = statement instanceof CallableStatement
            ? CallableStatement.class
            : statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return (Statement) Proxy.newProxyInstance(
            EurekaJdbcObserver.class.getClassLoader(),
            new Class[]{type},
            new StatementHandler(statement, connection, backendPid, slowMillis, preparedFingerprint));
    }

    private static String value(String text)
    {
        return text == null ? "" : text;
    }

    private static String normalizedFingerprint(String fingerprint)
    {
        // Anything other than exactly 64 hex characters becomes null; mixed-case input is
        // lowercased.
        if (fingerprint == null || fingerprint.length() != 64)
            return null;
        for (int index = 0; index < fingerprint.length(); index++)
        {
            char value = fingerprint.charAt(index);
            if (!(value >= '0' && value <= '9')
                && !(value >= 'a' && value <= 'f')
                && !(value >= 'A' && value <= 'F'))
                return null;
        }
        return fingerprint.toLowerCase(Locale.ROOT);
    }

    private static void runHook(Runnable hook)
    {
        if (hook != null)
            hook.run();
    }

    static int activeCountForTests()
    {
        // Read under the guard so the value never falls between an increment and the matching put
        // or rollback.
        synchronized (REGISTRY_GUARD)
        {
            return ACTIVE_COUNT.get();
        }
    }

    static long overflowCountForTests()
    {
        // Sums both the counter not yet moved by scan and the amount still pending a warning.
        return OVERFLOW.get() + PENDING_OVERFLOW.get();
    }

    static void scanForTests()
    {
        scanSafely();
    }

    static void beforeRegistryPutHookForTests(Runnable hook)
    {
        beforeRegistryPutHook = hook;
    }

    static void afterRegistryRemoveHookForTests(Runnable hook)
    {
        afterRegistryRemoveHook = hook;
    }
}
