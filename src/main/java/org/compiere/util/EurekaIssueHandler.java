/*
 * Turns SEVERE log records into MIssue rows, while dropping repeats of the same record inside a
 * time window. publish filters the record, hashes its logger, source and message into a
 * fingerprint, and prunes the insertion-ordered recent map by age and by size. It then skips the
 * record if that fingerprint was stored within dedupMillis; otherwise it hands the record to the
 * sink. A thread-local flag is raised only for the length of the sink call.
 * isPersistenceInProgress exposes it, so EurekaJdbcObserver can leave the SQL of that write
 * unobserved.
 */
package org.compiere.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.compiere.model.MIssue;
import org.compiere.model.MSystem;

/**
 * Handler de salida degradada hacia {@code AD_Issue}.
 *
 * <p>La deduplicación es acotada en memoria. Esto evita bucles inmediatos, pero
 * no sustituye una deduplicación persistente entre reinicios del proceso.</p>
 */
public final class EurekaIssueHandler extends Handler
{
    /**
     * Destination for eligible records; it returns true only when a row was written. Only then is
     * the fingerprint remembered, so a declined record is tried again the next time it occurs.
     */
    interface IssueSink
    {
        boolean persist(LogRecord record);
    }

    /**
     * Set only around sink.persist in publish and removed in finally, so it is true only on the
     * thread that is writing an issue.
     */
    private static final ThreadLocal<Boolean> IN_ISSUE = new ThreadLocal<>();

    private final long dedupMillis;

    private final int maxFingerprints;

    /**
     * Maps a fingerprint to the millis of its last successful persist. A key is put only after it
     * has expired or been evicted, so insertion order is also time order and the first key is the
     * oldest.
     */
    private final LinkedHashMap<String, Long> recent = new LinkedHashMap<>();

    private final IssueSink sink;

    public EurekaIssueHandler(long dedupMillis, int maxFingerprints)
    {
        this(dedupMillis, maxFingerprints, EurekaIssueHandler::persistIssue);
    }

    EurekaIssueHandler(long dedupMillis, int maxFingerprints, IssueSink sink)
    {
        // dedupMillis 0 disables deduplication, because prune then drops every entry.
        // maxFingerprints 1 has the same effect, since prune empties the map before each lookup.
        if (dedupMillis < 0 || maxFingerprints < 1 || sink == null)
            throw new IllegalArgumentException("Configuración inválida de deduplicación");
        this.dedupMillis = dedupMillis;
        this.maxFingerprints = maxFingerprints;
        this.sink = sink;
        // Setting the level to SEVERE makes isLoggable in eligible reject lower levels as well.
        setLevel(Level.SEVERE);
    }

    @Override
    public void publish(LogRecord record)
    {
        if (isPersistenceInProgress() || !eligible(record))
            return;
        long now = System.currentTimeMillis();
        String fingerprint = fingerprint(record);
        // Pruning before the lookup means an expired entry can never suppress a record. It also
        // leaves room for the put below.
        prune(now);
        Long previous = recent.get(fingerprint);
        // Example with dedupMillis 60000: a fingerprint stored at t=1000 suppresses a record at
        // t=30000, since 29000 < 60000. At t=61000 prune has already removed it, so the record is
        // persisted.
        if (previous != null && now - previous < dedupMillis)
            return;

        try
        {
            IN_ISSUE.set(Boolean.TRUE);
            // The fingerprint comes from the original record, so the context suffix added by
            // withContext never changes deduplication.
            if (sink.persist(withContext(record)))
                recent.put(fingerprint, now);
        }
        catch (Throwable failure)
        {
            // The failure goes to stderr with only the fingerprint and exception class, not
            // through logging, so it cannot re-enter this handler. Nothing is stored, so the next
            // occurrence retries.
            System.err.println("Eureka AD_Issue writer failed [" + fingerprint + "]: "
                + failure.getClass().getName());
        }
        finally
        {
            IN_ISSUE.remove();
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close() throws SecurityException
    {
        // Later publish calls start again with an empty deduplication window.
        recent.clear();
    }

    /**
     * Indica si el hilo actual está dentro de la persistencia de un
     * {@link MIssue} disparada por este handler.
     */
    static boolean isPersistenceInProgress()
    {
        return Boolean.TRUE.equals(IN_ISSUE.get());
    }

    private boolean eligible(LogRecord record)
    {
        // A null name counts as empty. Method names are matched exactly and logger names by
        // substring, so any logger whose name contains Issue or CConnection is never persisted.
        if (record == null || record.getLevel().intValue() < Level.SEVERE.intValue() || !isLoggable(record))
            return false;
        String logger = value(record.getLoggerName());
        String method = value(record.getSourceMethodName());
        return !"saveError".equals(method)
            && !"get_Value".equals(method)
            && !"dataSave".equals(method)
            && !logger.contains("Issue")
            && !logger.contains("CConnection");
    }

    private static LogRecord withContext(LogRecord record)
    {
        // Only a ContextRecord is copied. The copy keeps level, logger, source, sequence and
        // millis, and gets the context suffix appended to its message. The thrown exception and
        // the parameters are not carried over.
        if (!(record instanceof EurekaAsyncLogHandler.ContextRecord source))
            return record;
        LogRecord enriched = new LogRecord(record.getLevel(), value(record.getMessage()) + source.contextSuffix());
        enriched.setLoggerName(record.getLoggerName());
        enriched.setSourceClassName(record.getSourceClassName());
        enriched.setSourceMethodName(record.getSourceMethodName());
        enriched.setSequenceNumber(record.getSequenceNumber());
        enriched.setMillis(record.getMillis());
        return enriched;
    }

    private void prune(long now)
    {
        // First pass: drop entries at least dedupMillis old.
        Iterator<Map.Entry<String, Long>> entries = recent.entrySet().iterator();
        while (entries.hasNext())
            if (now - entries.next().getValue() >= dedupMillis)
                entries.remove();

        // Second pass: evict the oldest keys until at least one slot is free. Example: with
        // maxFingerprints 3 and three live entries, one is dropped, leaving two before the put.
        while (recent.size() >= maxFingerprints)
        {
            Iterator<String> oldest = recent.keySet().iterator();
            if (!oldest.hasNext())
                return;
            oldest.next();
            oldest.remove();
        }
    }

    private static String fingerprint(LogRecord record)
    {
        // Newlines separate the four fields, so moving text from one field into the next yields a
        // different input.
        String input = value(record.getLoggerName()) + "\n" + value(record.getSourceClassName()) + "\n"
            + value(record.getSourceMethodName()) + "\n" + value(record.getMessage());
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are used, giving 16 hex characters. If SHA-256 is
            // unavailable, the hex of the input's hashCode is used instead.
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++)
                hex.append(String.format("%02x", digest[i]));
            return hex.toString();
        }
        catch (Exception e)
        {
            return Integer.toHexString(input.hashCode());
        }
    }

    private static String value(String text)
    {
        return text == null ? "" : text;
    }

    private static boolean persistIssue(LogRecord record)
    {
        // Client, org, user and role are all set to 0 in a fresh context used only for this write.
        Properties system = new Properties();
        system.setProperty("#AD_Client_ID", "0");
        system.setProperty("#AD_Org_ID", "0");
        system.setProperty("#AD_User_ID", "0");
        system.setProperty("#AD_Role_ID", "0");
        MSystem sys = MSystem.get(system);
        // Returning false leaves nothing in recent, so the record is tried again once a connection
        // exists or auto-reporting is enabled.
        if (!DB.isConnected() || sys == null || !sys.isAutoErrorReport())
            return false;

        MIssue issue = new MIssue(system, 0, null);
        issue.setSourceClassName(record.getSourceClassName());
        issue.setSourceMethodName(record.getSourceMethodName());
        issue.setLoggerName(record.getLoggerName());
        String summary = value(record.getMessage());
        // An empty or null message gets a fixed non-empty placeholder summary.
        issue.setIssueSummary(summary.isEmpty() ? "??" : summary);
        issue.setRecord_ID(1);
        issue.report();
        // saveEx throws on failure; publish catches it and does not remember the fingerprint.
        issue.saveEx();
        return true;
    }
}
