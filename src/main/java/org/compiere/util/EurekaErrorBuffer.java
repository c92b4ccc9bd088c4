/*
 * Keeps in-memory log buffers inside the shared `Env` context Properties: the last 100 records,
 * the last 20 SEVERE records, and for each SEVERE a block holding up to ten earlier non-severe
 * records followed by the error. Every key gets a suffix made from the numeric client,
 * organization, user and role ids, so sessions with different ids in one Properties object keep
 * separate lists. Each public method recomputes that suffix from the current context, so it only
 * sees the current scope's lists. Records are stored as sanitized copies.
 */
package org.compiere.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Variant of {@code CLogErrorBuffer} that keeps its logs, errors and error history in the
 * context, keyed by the numeric client, organization, user and role ids.
 */
public final class EurekaErrorBuffer extends CLogErrorBuffer
{
	/**
	 * The first constructed instance becomes the shared one; `get(true)` creates it only when none
	 * exists.
	 */
	private static EurekaErrorBuffer s_instance;

	/**
	 * Each key is used with a scope suffix such as ".c11.o0.u100.r102".
	 */
	private static final String HISTORY_KEY = "org.compiere.util.CLogErrorBuffer.history";
	private static final String ERRORS_KEY = "org.compiere.util.CLogErrorBuffer.errors";
	private static final String LOGS_KEY = "org.compiere.util.CLogErrorBuffer.logs";
	private static final int ERROR_SIZE = 20;
	private static final int LOG_SIZE = 100;

	public EurekaErrorBuffer()
	{
		synchronized (EurekaErrorBuffer.class) {
			if (s_instance == null)
				s_instance = this;
		}
	}

	public static synchronized EurekaErrorBuffer get(boolean create)
	{
		if (s_instance == null && create)
			s_instance = new EurekaErrorBuffer();
		return s_instance;
	}

	@Override
	protected void reportError(String message, Exception exception, int code)
	{
		// Skip only the duplicate-handler report raised when the handler is already installed.
		if (code == 0 && "Error Handler exists already".equals(message)
			&& exception instanceof IllegalStateException && "Existing Handler".equals(exception.getMessage()))
			return;
		super.reportError(message, exception, code);
	}

	@Override
	public void publish(LogRecord record)
	{
		if (record == null || !isLoggable(record))
			return;
		// The loggability test uses the original record, while the buffers store the redacted copy
		// carrying context.
		record = EurekaAsyncLogHandler.sanitizedCopy(record);
		Properties context = Env.getCtx();
		String suffix = scope(context);
		LinkedList<LogRecord> logs = list(context, LOGS_KEY + suffix);
		LinkedList<LogRecord> errors = list(context, ERRORS_KEY + suffix);
		LinkedList<LogRecord[]> history = history(context, suffix);

		// Bounded to `LOG_SIZE`: when full, the oldest record is removed first.
		synchronized (logs) {
			if (logs.size() >= LOG_SIZE)
				logs.removeFirst();
			logs.add(record);
		}

		if (record.getLevel() != Level.SEVERE)
			return;
		record.getSourceClassName();

		// Collect up to ten preceding non-severe records as context for this error.
		ArrayList<LogRecord> preceding = new ArrayList<>();
		// Starts one before the record just added and stops at the previous SEVERE or after ten.
		// Example: logs [S, I1, I2, I3, new] gives select [I1, I2, I3, new].
		synchronized (logs) {
			for (int i = logs.size() - 2; i >= 0 && preceding.size() < 10; i--) {
				LogRecord before = logs.get(i);
				if (before.getLevel() == Level.SEVERE)
					break;
				preceding.add(before);
			}
		}
		LogRecord[] select = new LogRecord[preceding.size() + 1];
		for (int i = preceding.size() - 1, target = 0; i >= 0; i--, target++)
			select[target] = preceding.get(i);
		select[select.length - 1] = record;

		// History is trimmed together with errors so both stay the same length; the lock order is
		// errors then history, as in `resetBuffer`.
		synchronized (errors) {
			if (errors.size() >= ERROR_SIZE) {
				errors.removeFirst();
				synchronized (history) {
					if (!history.isEmpty())
						history.removeFirst();
				}
			}
			errors.add(record);
			synchronized (history) {
				history.add(select);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<LogRecord> list(Properties context, String key)
	{
		// Locking the Properties ensures concurrent callers share one list per key; a value under
		// the key that is not a LinkedList is replaced.
		synchronized (context) {
			Object value = context.get(key);
			if (value instanceof LinkedList)
				return (LinkedList<LogRecord>) value;
			LinkedList<LogRecord> created = new LinkedList<>();
			context.put(key, created);
			return created;
		}
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<LogRecord[]> history(Properties context, String suffix)
	{
		synchronized (context) {
			Object value = context.get(HISTORY_KEY + suffix);
			if (value instanceof LinkedList)
				return (LinkedList<LogRecord[]>) value;
			LinkedList<LogRecord[]> created = new LinkedList<>();
			context.put(HISTORY_KEY + suffix, created);
			return created;
		}
	}

	private static String scope(Properties context)
	{
		return ".c" + id(context, "#AD_Client_ID") + ".o" + id(context, "#AD_Org_ID")
			+ ".u" + id(context, "#AD_User_ID") + ".r" + id(context, "#AD_Role_ID");
	}

	/**
	 * A missing, empty or non-numeric id becomes 0, so a scope suffix always forms.
	 */
	private static int id(Properties context, String key)
	{
		try {
			String value = Env.getContext(context, key);
			return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	/**
	 * Returns a snapshot of the current client/organization/user/role scope.
	 *
	 * @param onlySevere return severe errors only when true, otherwise all buffered entries
	 * @return array with error entries
	 */
	public LogRecord[] getRecords(boolean onlySevere)
	{
		Properties context = Env.getCtx();
		String suffix = scope(context);
		LinkedList<LogRecord> list = list(context, (onlySevere ? ERRORS_KEY : LOGS_KEY) + suffix);
		synchronized (list) {
			// The copy is taken under the list lock, so the caller gets a stable array.
			return list.toArray(new LogRecord[list.size()]);
		}
	}

	/**
	 * Clears severe buffers and severe context history. General logs are retained when a caller
	 * only requests a severe-buffer reset.
	 *
	 * @param onlySevere true to clear severe logs only
	 */
	public void resetBuffer(boolean onlySevere)
	{
		Properties context = Env.getCtx();
		String suffix = scope(context);
		LinkedList<LogRecord> errors = list(context, ERRORS_KEY + suffix);
		LinkedList<LogRecord[]> history = history(context, suffix);
		synchronized (errors) {
			errors.clear();
			synchronized (history) {
				history.clear();
			}
		}
		if (!onlySevere) {
			LinkedList<LogRecord> logs = list(context, LOGS_KEY + suffix);
			synchronized (logs) {
				logs.clear();
			}
		}
	}

	/**
	 * Removes this scope's buffered logs, errors and severe context history from Properties.
	 */
	@Override
	public void close()
	{
		Properties context = Env.getCtx();
		String suffix = scope(context);
		// Later publishes in this scope start fresh lists.
		context.remove(LOGS_KEY + suffix);
		context.remove(ERRORS_KEY + suffix);
		context.remove(HISTORY_KEY + suffix);
	}

	/** Builds severe or detailed diagnostics plus current CLog sections. */
	public String getErrorInfo(Properties ignoredContext, boolean onlySevere)
	{
		// The context argument is ignored; both the scope and `CLogMgt` details come from
		// `Env.getCtx()`.
		Properties context = Env.getCtx();
		String suffix = scope(context);
		StringBuffer text = new StringBuffer();
		if (onlySevere) {
			LinkedList<LogRecord[]> history = history(context, suffix);
			synchronized (history) {
				for (LogRecord[] block : history) {
					text.append("-------------------------------\n");
					for (LogRecord entry : block)
						text.append(getFormatter().format(entry));
				}
			}
		} else {
			for (LogRecord entry : getRecords(false))
				text.append(getFormatter().format(entry));
		}
		text.append('\n');
		CLogMgt.getInfo(text);
		CLogMgt.getInfoDetail(text, context);
		return text.toString();
	}
}
