/*
 * Caps how many rows a report reads and carries a truncation notice through to the printed or
 * exported output. A thread-local Budget, opened by begin or output, is shared by every Counter
 * created while it is current, so all detail reads draw on one row quota. mark records each read's
 * quota and row count per PrintData in weak maps and attaches the notice. NoticeScope instances
 * nest per thread and, on close, move the captured notice onto their root and up to the enclosing
 * scope; appendNotice finally renders the notice as an extra last page. Both kinds of scope must
 * be closed on the same thread, in reverse order of opening.
 */
package org.compiere.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.compiere.model.MTable;
import org.compiere.print.layout.LayoutEngine;
import org.compiere.print.layout.Page;
import org.compiere.print.layout.StringElement;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Limita el total de filas leídas por reporte y deja el aviso visible en la salida.
 */
public final class ReportRowLimit {

/**
 * Notice from a PrintData's own read, held in a weak map so the entry goes away with the data;
 * notice(PrintData) prefers it over CHILD_NOTICES.
 */
private static final Map<PrintData, String> NOTICES = Collections.synchronizedMap(new WeakHashMap<>());

/**
 * Notices inherited from detail reads or forms, written by BudgetScope, NoticeScope, mark and
 * inherit.
 */
private static final Map<PrintData, String> CHILD_NOTICES = Collections.synchronizedMap(new WeakHashMap<>());

private static final ThreadLocal<NoticeScope> CURRENT_SCOPE = new ThreadLocal<>();

private static final ThreadLocal<Budget> CURRENT_BUDGET = new ThreadLocal<>();

/**
 * Quota, client and detail row count recorded by mark, so that output can resume the same budget
 * when the data is printed later.
 */
private static final Map<PrintData, ReadBudget> READ_BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());

/**
 * Row quota shared by every counter of one report on this thread; rows only grows, and root is the
 * first non-null output given to a scope.
 */
private static final class Budget {
	final int maximum;
	final int clientId;
	long rows;
	boolean reached;
	PrintData root;

	Budget(int maximum, int clientId, long rows) {
		this.maximum = maximum;
		this.clientId = clientId;
		this.rows = rows;
	}
}

/**
 * Snapshot of a finished read; countedRows is 0 for form-header reads, so those rows never consume
 * the shared quota when the budget is resumed.
 */
private static final class ReadBudget {
	final int maximum;
	final int clientId;
	final long countedRows;
	ReadBudget(int maximum, int clientId, long countedRows) {
		this.maximum = maximum;
		this.clientId = clientId;
		this.countedRows = countedRows;
	}
}

/**
 * Inicia un presupuesto compartido por cada detalle del reporte.
 *
 * @param ctx contexto de lectura
 * @param trxName transacción de lectura
 * @return alcance del presupuesto
 */
public static BudgetScope begin(Properties ctx, String trxName) {
	// A nested begin reuses the outer budget so all details share one quota; a different client is
	// refused rather than mixing companies in one report.
	var current = CURRENT_BUDGET.get();
	var clientId = Env.getAD_Client_ID(ctx);
	if (current != null && current.clientId != clientId)
		throw new SecurityException("La compañía del detalle no coincide con el reporte.");
	// Only the outermost call resolves the limit from the database, and it starts counting at zero
	// rows.
	return new BudgetScope(current == null ? new Budget(resolve(ctx, trxName), clientId, 0) : current, null);
}

/**
 * Reanuda, si existe, el mismo presupuesto consumido al leer el detalle.
 *
 * @param root salida de un detalle o forma
 * @return alcance del presupuesto restaurado
 */
public static BudgetScope output(PrintData root) {
	var current = CURRENT_BUDGET.get();
	var read = READ_BUDGETS.get(root);
	// With no recorded read, the scope keeps whatever budget is current, possibly none, and only
	// ties root to it.
	if (read == null)
		return new BudgetScope(current, root);
	if (current != null && current.clientId != read.clientId)
		throw new SecurityException("La compañía del detalle no coincide con el reporte.");
	// Example: data read with maximum 1000 that counted 400 rows resumes with a Budget already at
	// 400, so only 600 more rows fit.
	return new BudgetScope(
			current == null ? new Budget(read.maximum, read.clientId, read.countedRows) : current,
			root);
}

/** Restaura automáticamente el límite anterior del hilo. */
public static final class BudgetScope implements AutoCloseable {
	/**
	 * Captured before the constructor replaces the thread's budget, so close can restore it.
	 */
	private final Budget previous = CURRENT_BUDGET.get();
	private final Budget budget;
	private final PrintData root;
	private boolean closed;

	private BudgetScope(Budget budget, PrintData root) {
		this.budget = budget;
		this.root = root;
		// Only the first scope that supplies a root claims the budget, so mark later flags that
		// outermost output.
		if (budget != null && budget.root == null)
			budget.root = root;
		// A null budget clears the thread value, so counters created inside this scope resolve
		// their own limit.
		if (budget == null)
			CURRENT_BUDGET.remove();
		else
			CURRENT_BUDGET.set(budget);
	}

	/** Publica el aviso cuando el presupuesto agotó el límite. */
	@Override
	public void close() {
		// A second close must not restore a stale previous budget over a newer one.
		if (closed)
			return;
		closed = true;
		// The notice goes to this scope's own root, even when budget.root is a different output.
		if (root != null && budget != null && budget.reached)
			CHILD_NOTICES.put(root, limitNotice(budget.maximum));
		if (previous == null)
			CURRENT_BUDGET.remove();
		else
			CURRENT_BUDGET.set(previous);
	}
}

/**
 * Crea el límite del lector y lo integra al presupuesto activo.
 *
 * @param ctx contexto de lectura
 * @param trxName transacción de lectura
 * @param formHeader verdadero si la lectura no se suma al presupuesto compartido
 * @return limitador de filas
 */
public static Counter counter(Properties ctx, String trxName, boolean formHeader) {
	var current = CURRENT_BUDGET.get();
	var clientId = Env.getAD_Client_ID(ctx);
	if (current != null && current.clientId != clientId)
		throw new SecurityException("La compañía del detalle no coincide con el reporte.");
	// Inside a budget the shared maximum applies; outside one, each counter resolves its own
	// limit.
	var maximum = current == null ? resolve(ctx, trxName) : current.maximum;
	// Form-header counters are detached from the shared budget and flagged as non-detail, so their
	// rows are neither added to nor checked against the shared total.
	return new Counter(maximum, formHeader ? null : current, clientId, !formHeader);
}

private ReportRowLimit() {
}

/**
 * Obtiene el límite de la compañía actual.
 *
 * @param ctx contexto de lectura
 * @param trxName transacción de lectura
 * @return límite positivo, o 0 si la tabla no define el límite
 * @throws IllegalArgumentException si falta la compañía o el límite es inválido
 */
public static int resolve(Properties ctx, String trxName) {
	// Returns 0, meaning no limit, when the table or its MaxReportRows column is not defined.
	var table = MTable.get(ctx, "AJ_ClientCustomization");
	if (table == null || table.getColumn("MaxReportRows") == null)
		return 0;
	var clientId = Env.getAD_Client_ID(ctx);
	if (clientId < 0 || ctx.getProperty("#AD_Client_ID") == null)
		throw new IllegalArgumentException("Falta la compañía para el límite del reporte.");
	// The client's active organization-0 row wins; otherwise the system client's row is used,
	// preferring the value in its JSON defaults; otherwise the limit is 200000.
	String sql = "SELECT COALESCE((SELECT MaxReportRows FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'),"
			+ "(SELECT COALESCE((ConfigurationDefaults::jsonb->>'MaxReportRows')::integer,MaxReportRows) FROM adempiere.AJ_ClientCustomization "
			+ "WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'),200000)";
	var limit = DB.getSQLValueEx(trxName, sql, clientId);
	// A configured zero or negative value is rejected instead of being read as unlimited.
	if (limit <= 0)
		throw new IllegalArgumentException("El máximo de filas por reporte debe ser positivo.");
	return limit;
}

/** Contador de una lectura. No debe compartirse entre reportes. */
public static final class Counter {
	private final int maximum;
	private long rows;
	private boolean reached;
	private final Budget shared;
	private final int clientId;
	private final boolean detail;

	/** @param maximum máximo de filas; 0 sin límite */
	public Counter(int maximum) {
		// A standalone counter has no shared budget and client -1; mark replaces that client with
		// the data's own.
		this(maximum, null, -1, true);
	}

	private Counter(int maximum, Budget shared, int clientId, boolean detail) {
		if (maximum < 0)
			throw new IllegalArgumentException("Límite de filas inválido.");
		this.maximum = maximum;
		this.shared = shared;
		this.clientId = clientId;
		this.detail = detail;
	}

	/**
	 * Indica si puede leerse una fila adicional.
	 *
	 * @return verdadero si puede leerse
	 */
	public boolean allowNext() {
		// Called before each read. With maximum 3, three rowRead calls bring rows to 3, and the
		// fourth allowNext returns false and flags both this counter and the shared budget. Either
		// the local total or the shared total can stop the read.
		if (maximum > 0 && (rows >= maximum || shared != null && shared.rows >= maximum)) {
			reached = true;
			if (shared != null)
				shared.reached = true;
			return false;
		}
		return true;
	}

	/** Confirma una fila leída. */
	public void rowRead() {
		// allowNext only checks the totals; callers must call this after each accepted row, or the
		// limit is never reached.
		rows++;
		if (shared != null)
			shared.rows++;
	}

	/**
	 * Devuelve las filas restantes.
	 *
	 * @return cuota pendiente; 0 si no es acotada
	 */
	public int remaining() {
		if (maximum == 0)
			return 0;
		// With a shared budget the remaining quota is the global one: maximum 1000 with 750 shared
		// rows leaves 250, even if this counter read none. The value never exceeds maximum, so it
		// fits in an int.
		return (int) Math.max(0, maximum - (shared == null ? rows : shared.rows));
	}

	/**
	 * Indica si se alcanzó el tope.
	 *
	 * @return verdadero si se truncó la lectura
	 */
	public boolean isReached() {
		return reached;
	}

	/** @return fila máxima autorizada */
	public int getMaximum() {
		return maximum;
	}

	/** @return filas contadas por esta lectura */
	public long getRowCount() {
		return rows;
	}

	/** @return aviso o null si la lectura se completó */
	public String notice() {
		return reached ? limitNotice(maximum) : null;
	}
}

private static String limitNotice(int maximum) {
	// Uses Chilean Spanish digit grouping, so 200000 prints as 200.000.
	var formatted = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-CL")).format(maximum);
	return "Información limitada: se alcanzó el máximo de " + formatted
			+ " registros. El reporte puede estar incompleto; los totales no representan necesariamente todo el período.";
}

/**
 * Asocia el aviso al documento que finalmente se imprime o exporta.
 *
 * @param data salida del reporte
 * @param counter contador de la lectura
 */
public static void mark(PrintData data, Counter counter) {
	// Client -1 from the public constructor falls back to the client in the data's context;
	// form-header reads record 0 counted rows.
	READ_BUDGETS.put(data, new ReadBudget(counter.maximum, counter.clientId < 0 ? Env.getAD_Client_ID(data.getCtx()) : counter.clientId, counter.detail ? counter.rows : 0));
	var notice = counter.notice();
	// A truncated detail read also flags the root output of its budget.
	if (notice != null && counter.shared != null && counter.shared.root != null)
		CHILD_NOTICES.put(counter.shared.root, notice);
	// A complete read clears any notice left on this data by an earlier read.
	if (notice == null)
		NOTICES.remove(data);
	else
		NOTICES.put(data, notice);
	var scope = CURRENT_SCOPE.get();
	// A read of some other output inside a scope hands its notice to that scope, which moves it
	// onto the scope's root on close.
	if (scope != null && scope.root != data && notice != null)
		scope.childNotice = notice;
}

/**
 * Recupera el aviso de una salida.
 *
 * @param data salida
 * @return mensaje o null
 */
public static String notice(PrintData data) {
	var own = NOTICES.get(data);
	// The data's own notice takes precedence over an inherited one.
	return own != null ? own : CHILD_NOTICES.get(data);
}

/**
 * Transfiere el aviso de una forma a su salida definitiva.
 *
 * @param parent salida definitiva
 * @param child forma origen
 */
public static void inherit(PrintData parent, PrintData child) {
	var value = notice(child);
	// Copying a notice onto its own data is skipped.
	if (value != null && parent != child)
		CHILD_NOTICES.put(parent, value);
}

/**
 * Captura los avisos publicados durante una lectura o exportación.
 *
 * @param root salida del documento
 * @return alcance a cerrar con try-with-resources
 */
public static NoticeScope scope(PrintData root) {
	// Close it with try-with-resources on the same thread, after any scopes nested inside it.
	return new NoticeScope(root);
}

/** Restaura la captura anterior de forma automática. */
public static final class NoticeScope implements AutoCloseable {
	private final PrintData root;
	private final NoticeScope previous;
	private String childNotice;
	private boolean discard;
	private boolean closed;

	private NoticeScope(PrintData root) {
		this.root = root;
		this.previous = CURRENT_SCOPE.get();
		CURRENT_SCOPE.set(this);
	}

	/** Evita que el aviso capturado se transfiera al cerrar. */
	public void discard() {
		this.discard = true;
	}

	/** Consolida el aviso final en la salida y lo difunde a la captura anterior. */
	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		// A discarded scope leaves its root's child notice untouched. Otherwise, a scope that
		// captured nothing removes the child notice an earlier run left on root.
		if (discard)
			;
		else if (childNotice == null)
			CHILD_NOTICES.remove(root);
		else
			CHILD_NOTICES.put(root, childNotice);
		// The outer scope receives root's full notice, own or inherited; when both scopes share
		// the same root, it receives only the notice this scope captured.
		if (!discard && previous != null) {
			var value = previous.root != root ? notice(root) : childNotice;
			if (value != null)
				previous.childNotice = value;
		}
		if (previous == null)
			CURRENT_SCOPE.remove();
		else
			CURRENT_SCOPE.set(previous);
	}
}

/**
 * Agrega el aviso en una página final del documento.
 *
 * @param layout documento paginado
 * @param data salida que contiene el mensaje
 */
public static void appendNotice(LayoutEngine layout, PrintData data) {
	var notice = notice(data);
	if (notice == null)
		return;
	var pages = layout.getPages();
	// A trailing NoticePage means the notice was already appended, so repeated calls add no second
	// page.
	if (!pages.isEmpty() && pages.get(pages.size() - 1) instanceof NoticePage)
		return;
	// NativeReportLayout supplies its own content area; other layouts use the engine's area
	// bounds.
	var content = layout instanceof NativeReportLayout native_report
			? native_report.contentBounds()
			: layout.getAreaBounds();
	var page = new NoticePage(layout.getCtx(), pages.size() + 1);
	var element = new StringElement(notice, new Font("SansSerif", Font.BOLD, 11),
			Color.BLACK, null, null, null);
	// The text is wrapped left-aligned within the content bounds and placed at their top-left
	// corner.
	element.layout(content.width, content.height, false, "L");
	element.setLocation(new Point2D.Double(content.x, content.y));
	page.addElement(element);
	pages.add(page);
	// Every page's total and the context's *PageCount are updated so that page counts include the
	// notice page.
	for (var existing : pages)
		existing.setPageCount(pages.size());
	Env.setContext(layout.getCtx(), "*PageCount", pages.size());
}

/**
 * Marker type that lets appendNotice recognize a page it has already added.
 */
private static final class NoticePage extends Page {
	private NoticePage(Properties ctx, int number) {
		super(ctx, number);
	}
}

}
