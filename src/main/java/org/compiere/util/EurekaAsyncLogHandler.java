/*
 * Makes a redacted, size-capped copy of each log record, tagged with the caller's current log
 * context, and hands it to a delegate handler on a single daemon writer thread. Caller threads
 * enqueue copies under a record-count and estimated-byte budget held in `monitor`. When the queue
 * is full, a record at WARNING or above evicts the oldest queued record below WARNING, or else the
 * oldest record of any level. A record below WARNING is dropped instead. Every loss is counted and
 * later reported to the delegate as one WARNING summary. Calling `close` stops intake, and the
 * writer then drains the queue, flushes the delegate and closes it.
 */
package org.compiere.util;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/**
 * Bounded non-blocking log queue feeding a delegate handler from a background thread. The queue
 * tracks an estimated byte budget, prunes records below WARNING first, and reports aggregate loss
 * to the delegate.
 */
public final class EurekaAsyncLogHandler extends Handler {
	/**
	 * Matches a key, case-insensitively, followed by `:` or `=` and a value that ends at
	 * whitespace, a comma or a semicolon; after authorization, a leading scheme word and the
	 * credential that follows it form the value. `safe` keeps the key and replaces the value, so
	 * "Token: abc;" becomes "Token=<redacted>;".
	 */
	private static final Pattern SECRET = Pattern.compile("(?i)(password|passwd|pwd|secret|token|authorization)\\s*[:=]\\s*((?:(?<=authorization\\s{0,8}[:=]\\s{0,8})[A-Za-z][\\w-]*\\s+(?=[^\\s,;]))?[^\\s,;]+)");
	private static final int MAX_MESSAGE_CHARS = 8_192;
	private static final int MAX_TRACE_CHARS = 16_384;

	private final Handler delegate;
	private final int maxRecords;
	private final int maxBytes;
	private final int batchSize;
	private final int minimumLevel;
	private final long idleMillis;
	private final Object monitor = new Object();
	private final ArrayDeque<Entry> queue = new ArrayDeque<>();
	private final Thread writer;
	/**
	 * Sum of `Entry.bytes` over the queued entries, guarded by `monitor`; `publish` keeps it at or
	 * below `maxBytes`.
	 */
	private int queuedBytes;
	private boolean accepting = true;
	/**
	 * True while the writer holds a taken batch, so an empty queue alone does not tell `flush`
	 * that output is finished.
	 */
	private boolean writing;
	/**
	 * Every lost record, whether evicted, rejected or left queued when the writer stops;
	 * `reportedDropped` is the part already summarised.
	 */
	private long dropped;
	private long reportedDropped;

	public EurekaAsyncLogHandler(String name, Handler delegate, int maxRecords, int maxBytes,
	                             int batchSize, long idleMillis, Level minimumLevel) {
		if (delegate == null || maxRecords < 1 || maxBytes < 256 || batchSize < 1 || idleMillis < 10)
			throw new IllegalArgumentException("Configuración inválida del handler asíncrono");
		this.delegate = delegate;
		this.maxRecords = maxRecords;
		this.maxBytes = maxBytes;
		this.batchSize = batchSize;
		this.idleMillis = idleMillis;
		// A null level lets every level through; the handler's own level stays ALL so that only
		// `minimumLevel` and the filter decide.
		this.minimumLevel = (minimumLevel == null ? Level.ALL : minimumLevel).intValue();
		super.setLevel(Level.ALL);
		// Wraps the delegate's existing formatter so copies are printed with their context; a
		// delegate without a formatter is left unwrapped.
		if (delegate.getFormatter() != null)
			delegate.setFormatter(new ContextFormatter(delegate.getFormatter()));
		// The name passes through redaction and is cut to 48 chars; the final `false` stops the
		// writer inheriting inheritable thread-locals.
		writer = new Thread(null, this::writeLoop, "EurekaLog-" + safe(name, 48), 0, false);
		writer.setDaemon(true);
		writer.start();
	}

	@Override
	public void publish(LogRecord record) {
		if (delegate instanceof EurekaIssueHandler && EurekaIssueHandler.isPersistenceInProgress())
			return; // avoid reentrant logging while the issue handler persists
		if (record == null || record.getLevel().intValue() < minimumLevel || !isLoggable(record))
			return;
		// Captured on the caller thread and outside the lock, so the context and thread name
		// belong to the caller and redaction cost never blocks other publishers.
		Snapshot snapshot = Snapshot.capture(record);
		Entry incoming = new Entry(snapshot.record, snapshot.bytes);
		synchronized (monitor) {
			// A record larger than the whole budget could never fit.
			if (!accepting || incoming.bytes > maxBytes) {
				dropped++;
				return;
			}
			// Evicts until both limits hold, counting each eviction. Example: maxBytes 1000, 900
			// bytes queued, incoming 200 bytes, so entries are evicted until queuedBytes is at
			// most 800. A null from `removeFor` leaves the queue as it was and drops the incoming
			// record.
			while (queue.size() >= maxRecords || queuedBytes + incoming.bytes > maxBytes) {
				Entry removed = removeFor(incoming.record.getLevel());
				if (removed == null) {
					dropped++;
					return;
				}
				queuedBytes -= removed.bytes;
				dropped++;
			}
			queue.addLast(incoming);
			queuedBytes += incoming.bytes;
			// Wakes the writer in `takeBatch` as well as any `flush` waiters.
			monitor.notifyAll();
		}
	}

	@Override
	public void flush() {
		// Waits at most three seconds, then returns quietly even if records remain queued.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
		synchronized (monitor) {
			while ((!queue.isEmpty() || writing) && System.nanoTime() < deadline) {
				long left = deadline - System.nanoTime();
				if (left <= 0) return;
				try {
					TimeUnit.NANOSECONDS.timedWait(monitor, left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void close() throws SecurityException {
		synchronized (monitor) {
			if (!accepting) return;
			accepting = false;
			// Wakes the writer so that it drains what is left and exits.
			monitor.notifyAll();
		}
		try {
			// After five seconds the writer is interrupted and given one more second; its
			// `finally` block flushes and closes the delegate.
			writer.join(TimeUnit.SECONDS.toMillis(5));
			if (writer.isAlive()) {
				writer.interrupt();
				writer.join(TimeUnit.SECONDS.toMillis(1));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public synchronized void setFormatter(Formatter formatter) throws SecurityException {
		super.setFormatter(formatter);
		// `ContextFormatter` unwraps an existing wrapper, so repeated calls never nest wrappers.
		delegate.setFormatter(new ContextFormatter(formatter));
	}

	@Override
	public synchronized void setFilter(Filter filter) throws SecurityException {
		super.setFilter(filter);
		// The filter is checked on the caller thread by `isLoggable` and again by the delegate on
		// the writer thread.
		delegate.setFilter(filter);
	}

	public long getDroppedCount() {
		synchronized (monitor) { return dropped; }
	}

	public int getQueuedBytes() {
		synchronized (monitor) { return queuedBytes; }
	}

	/**
	 * Only incoming records at WARNING or above may evict anything. The first queued record below
	 * WARNING is the oldest such record. Failing that, the oldest record goes, even if it is
	 * SEVERE.
	 */
	private Entry removeFor(Level incoming) {
		if (incoming.intValue() < Level.WARNING.intValue())
			return null;
		for (Iterator<Entry> iterator = queue.iterator(); iterator.hasNext();) {
			Entry candidate = iterator.next();
			if (candidate.record.getLevel().intValue() < Level.WARNING.intValue()) {
				iterator.remove();
				return candidate;
			}
		}
		return queue.pollFirst();
	}

	/**
	 * Exits only when an empty batch arrives after intake has stopped and the queue is empty. A
	 * failing delegate record is reported by exception class only, and the rest of the batch still
	 * goes out.
	 */
	private void writeLoop() {
		try {
			for (;;) {
				List<Entry> batch = takeBatch();
				if (batch.isEmpty()) {
					synchronized (monitor) {
						if (!accepting && queue.isEmpty())
							break;
					}
					continue;
				}
				// The loss summary precedes the batch, so gaps are announced before the surviving
				// records.
				reportDrops();
				for (Entry entry : batch) {
					try {
						delegate.publish(entry.record);
					} catch (RuntimeException failure) {
						System.err.println("Eureka log delegate failed: " + failure.getClass().getName());
					}
				}
				try {
					delegate.flush();
				} catch (RuntimeException failure) {
					System.err.println("Eureka log flush failed: " + failure.getClass().getName());
				}
				// Clearing `writing` after the delegate flush is what lets `flush()` callers
				// return.
				synchronized (monitor) {
					writing = false;
					monitor.notifyAll();
				}
			}
			reportDrops();
		} finally {
			// Runs on a normal exit or when an Error escapes. Records still queued are counted as
			// dropped and discarded.
			synchronized (monitor) {
				writing = false;
				if (!queue.isEmpty()) {
					dropped += queue.size();
					queue.clear();
					queuedBytes = 0;
				}
				monitor.notifyAll();
			}
			try { delegate.flush(); } catch (RuntimeException ignored) {}
			try { delegate.close(); } catch (RuntimeException ignored) {}
		}
	}

	/**
	 * Sleeps in `idleMillis` slices while the queue is empty and intake is open. An interrupt ends
	 * the wait only after `close`. It takes up to `batchSize` oldest entries and sets `writing`
	 * under the same lock, so `flush` never sees an empty queue with `writing` false while a batch
	 * is unpublished.
	 */
	private List<Entry> takeBatch() {
		ArrayList<Entry> batch = new ArrayList<>(batchSize);
		synchronized (monitor) {
			while (queue.isEmpty() && accepting) {
				try {
					monitor.wait(idleMillis);
				} catch (InterruptedException interrupted) {
					if (!accepting) return batch;
				}
			}
			while (!queue.isEmpty() && batch.size() < batchSize) {
				Entry entry = queue.removeFirst();
				queuedBytes -= entry.bytes;
				batch.add(entry);
			}
			writing = !batch.isEmpty();
			return batch;
		}
	}

	/**
	 * Takes the delta under the lock and publishes outside it, so publishers never wait on the
	 * delegate. Example: dropped 12 and reported 5 gives a summary of 7.
	 */
	private void reportDrops() {
		long pending;
		synchronized (monitor) {
			pending = dropped - reportedDropped;
			reportedDropped = dropped;
		}
		if (pending <= 0)
			return;
		LogRecord summary = new LogRecord(Level.WARNING,
			"Eureka logging descartó " + pending + " registros por límites de cola");
		summary.setLoggerName(EurekaAsyncLogHandler.class.getName());
		try {
			delegate.publish(summary);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Redacts first and truncates afterwards, so the limit applies to the redacted text.
	 */
	private static String safe(String value, int max) {
		if (value == null)
			return null;
		String redacted = SECRET.matcher(value).replaceAll("$1=<redacted>");
		return redacted.length() <= max ? redacted : redacted.substring(0, max);
	}

	/**
	 * Returns a redacted, truncated copy of the record carrying the current log context.
	 */
	static LogRecord sanitizedCopy(LogRecord record) {
		return Snapshot.capture(record).record;
	}

	private static String safeTrace(Throwable thrown) {
		if (thrown == null)
			return null;
		StringBuilder trace = new StringBuilder();
		// Identity-based, so a cyclic cause chain ends and distinct but equal throwables each
		// print.
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		appendTrace(trace, thrown, "", visited);
		return safe(trace.toString(), MAX_TRACE_CHARS);
	}

	private static void appendTrace(StringBuilder trace, Throwable throwable, String prefix, Set<Throwable> visited) {
		// Stops at null, at the length cap, after eight throwables, or at one already printed.
		if (throwable == null || trace.length() >= MAX_TRACE_CHARS || visited.size() >= 8 || !visited.add(throwable))
			return;
		trace.append(prefix).append(throwable.getClass().getName());
		// SQL exceptions show only SQLState and vendor code; other messages are redacted and
		// capped at 1,024 chars.
		String message = throwable instanceof SQLException
			? "SQLState=" + ((SQLException) throwable).getSQLState() + " code=" + ((SQLException) throwable).getErrorCode()
			: safe(throwable.getMessage(), 1_024);
		if (message != null && !message.isEmpty())
			trace.append(": ").append(message);
		for (StackTraceElement element : throwable.getStackTrace()) {
			if (trace.length() >= MAX_TRACE_CHARS)
				break;
			trace.append("\n\tat ").append(element);
		}
		// Follows the cause chain, then SQL next-exceptions, then suppressed ones, all sharing the
		// eight-throwable budget.
		appendTrace(trace, throwable.getCause(), "\nCaused by: ", visited);
		if (throwable instanceof SQLException)
			appendTrace(trace, ((SQLException) throwable).getNextException(), "\nNext SQL exception: ", visited);
		for (Throwable suppressed : throwable.getSuppressed()) {
			if (visited.size() >= 8 || trace.length() >= MAX_TRACE_CHARS)
				break;
			appendTrace(trace, suppressed, "\nSuppressed: ", visited);
		}
	}

	/**
	 * 96 bytes of fixed overhead plus the UTF-8 length of each non-null string; a 6-byte message
	 * and a 3-byte logger name estimate to 105.
	 */
	private static int bytes(String... values) {
		int total = 96;
		for (String value : values)
			if (value != null)
				total += value.getBytes(StandardCharsets.UTF_8).length;
		return total;
	}

	private static final class Entry {
		final LogRecord record;
		final int bytes;
		Entry(LogRecord record, int bytes) { this.record = record; this.bytes = bytes; }
	}

	/**
	 * Prints context copies as UTC instant with millisecond digits, level, source class (or logger
	 * name), `.method`, context suffix and message; other records go to the wrapped formatter.
	 */
	private static final class ContextFormatter extends Formatter {
		private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder()
			.appendInstant(3)
			.toFormatter();
		private final Formatter legacy;

		ContextFormatter(Formatter legacy) {
			this.legacy = legacy instanceof ContextFormatter ? ((ContextFormatter) legacy).legacy : legacy;
		}

		@Override
		public String format(LogRecord record) {
			if (!(record instanceof ContextRecord))
				return legacy.format(record);
			ContextRecord value = (ContextRecord) record;
			String source = record.getSourceClassName();
			if (source == null)
				source = record.getLoggerName();
			String method = record.getSourceMethodName();
			return TIME.format(record.getInstant()) + " " + record.getLevel().getName()
				+ " " + (source == null ? "" : source) + (method == null ? "" : "." + method)
				+ value.contextSuffix() + " " + (record.getMessage() == null ? "" : record.getMessage())
				+ System.lineSeparator();
		}

		@Override
		public String getHead(Handler handler) {
			return legacy.getHead(handler);
		}

		@Override
		public String getTail(Handler handler) {
			return legacy.getTail(handler);
		}
	}

	private static final class Snapshot {
		final ContextRecord record;
		final int bytes;
		Snapshot(ContextRecord record, int bytes) { this.record = record; this.bytes = bytes; }
		/**
		 * The message is capped at 8,192 chars before the trace is appended, so the final text can
		 * be longer. Parameters and the Throwable are not copied, so the trace survives only as
		 * message text.
		 */
		static Snapshot capture(LogRecord original) {
			String message = safe(original.getMessage(), MAX_MESSAGE_CHARS);
			String trace = safeTrace(original.getThrown());
			if (trace != null)
				message = (message == null ? "" : message) + "\n" + trace;
			String logger = safe(original.getLoggerName(), 256);
			String sourceClass = safe(original.getSourceClassName(), 256);
			String sourceMethod = safe(original.getSourceMethodName(), 128);
			String thread = safe(Thread.currentThread().getName(), 128);
			EurekaLogContext.Snapshot context = EurekaLogContext.capture();
			ContextRecord copy = new ContextRecord(original.getLevel(), message, context, thread);
			copy.setLoggerName(logger);
			copy.setSourceClassName(sourceClass);
			copy.setSourceMethodName(sourceMethod);
			copy.setSequenceNumber(original.getSequenceNumber());
			copy.setMillis(original.getMillis());
			copy.setThreadID(original.getThreadID());
			return new Snapshot(copy, bytes(message, logger, sourceClass, sourceMethod, thread, context.format()));
		}
	}

	static final class ContextRecord extends LogRecord {
		private static final long serialVersionUID = 1L;
		final EurekaLogContext.Snapshot context;
		final String threadName;
		ContextRecord(Level level, String message, EurekaLogContext.Snapshot context, String threadName) {
			super(level, message);
			this.context = context;
			this.threadName = threadName;
		}
		/**
		 * With context text "a=1" and thread "main" this gives " [a=1,thread=main]"; if both are
		 * empty it gives "".
		 */
		String contextSuffix() {
			String formatted = context.format();
			String thread = threadName == null ? "" : "thread=" + threadName;
			String both = formatted.isEmpty() ? thread : thread.isEmpty() ? formatted : formatted + "," + thread;
			return both.isEmpty() ? "" : " [" + both + "]";
		}
	}
}
