/*
 * Fills a Jasper report so that all its SQL datasets, subreports included, share one row counter
 * per fill. The fill uses a child context whose first SQL query-executer bundle returns a wrapping
 * factory. For the standard JDBC factory, that wrapper builds executors that cap statement max
 * rows and fetch size. Other SQL factories are wrapped so that their data sources are counted.
 * Detail datasets stop when the counter refuses more rows, and an over-limit fill gets a last page
 * holding the counter's notice.
 */
package org.compiere.jr.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuter;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactoryBundle;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.query.QueryExecuterFactoryBundle;
import net.sf.jasperreports.engine.query.QueryExecutionContext;

import org.compiere.print.ReportRowLimit;
import org.compiere.util.CLogger;

/**
 * Aplica un único presupuesto de filas a las consultas SQL de un fill Jasper.
 * Las fuentes declaran {@code eureka.report.rowBudget} como {@code detail}
 * (valor por omisión) o {@code auxiliary}; sólo las de detalle consumen el
 * presupuesto. Al agotarse se agrega una página final con el aviso.
 */
public final class JasperReportRowLimit
{
	private static final CLogger LOG = CLogger.getCLogger(JasperReportRowLimit.class);
	public static final String MAXIMUM_PARAMETER = "eureka.report.maximumRows";
	public static final String ROW_BUDGET_PROPERTY = "eureka.report.rowBudget";
	private static final String NOTICE_PROPERTY = "eureka.report.limited";

	private JasperReportRowLimit()
	{
	}

	public static JasperPrint fill(JasperReport report, Map<String, Object> parameters,
		Connection connection, int maximum) throws JRException
	{
		JasperReportsContext parent = DefaultJasperReportsContext.getInstance();
		SimpleJasperReportsContext context = new SimpleJasperReportsContext(parent);
		State state = new State(maximum);
		// This is looked up before the wrapping bundle is added, so it returns the factory already
		// configured.
		JRQueryExecuterFactory original = sqlFactory(context);
		if (original == null)
		{
			LOG.warning("No se encontró una fábrica SQL para aplicar el presupuesto Jasper: "
				+ report.getName());
			// Without an SQL factory there is nothing to wrap, so the report is filled with no row
			// limit.
			return JasperFillManager.fillReport(report, parameters, connection);
		}
		Factory limited = new Factory(state, original);
		List<QueryExecuterFactoryBundle> bundles = new ArrayList<>();
		// Putting this bundle ahead of the inherited ones makes lookups for sql, in any letter
		// case, find the limited factory first. The list set on the child context hides the
		// parent's list.
		bundles.add(new QueryExecuterFactoryBundle()
		{
			@Override
			public String[] getLanguages()
			{
				return new String[] { "sql" };
			}

			@Override
			public JRQueryExecuterFactory getQueryExecuterFactory(String language)
			{
				return "sql".equalsIgnoreCase(language) ? limited : null;
			}
		});
		bundles.addAll(context.getExtensions(QueryExecuterFactoryBundle.class));
		context.setExtensions(QueryExecuterFactoryBundle.class, bundles);
		JasperPrint print = JasperFillManager.getInstance(context).fill(report, parameters, connection);
		appendNotice(print, state.counter);
		return print;
	}

	private static JRQueryExecuterFactory sqlFactory(JasperReportsContext context) throws JRException
	{
		for (QueryExecuterFactoryBundle bundle : context.getExtensions(QueryExecuterFactoryBundle.class))
		{
			JRQueryExecuterFactory factory = bundle.getQueryExecuterFactory("sql");
			if (factory != null)
				return factory;
		}
		// If no current bundle supplies one, the older bundle type is checked next.
		for (JRQueryExecuterFactoryBundle bundle : context.getExtensions(JRQueryExecuterFactoryBundle.class))
		{
			JRQueryExecuterFactory factory = bundle.getQueryExecuterFactory("sql");
			if (factory != null)
				return factory;
		}
		return null;
	}

	private static final class State
	{
		/**
		 * Every read or update of this counter holds the State monitor, so all datasets of a fill
		 * see one consistent count.
		 */
		private final ReportRowLimit.Counter counter;

		private State(int maximum)
		{
			counter = new ReportRowLimit.Counter(maximum);
		}
	}

	private static final class Factory implements QueryExecuterFactory
	{
		private final State state;
		private final JRQueryExecuterFactory original;

		private Factory(State state, JRQueryExecuterFactory original)
		{
			this.state = state;
			this.original = original;
		}

		@Override
		public Object[] getBuiltinParameters()
		{
			return original.getBuiltinParameters();
		}

		@Override
		public boolean supportsQueryParameterType(String className)
		{
			return original.supportsQueryParameterType(className);
		}

		@Override
		public JRQueryExecuter createQueryExecuter(JRDataset dataset,
			Map<String, ? extends JRValueParameter> parameters) throws JRException
		{
			return createQueryExecuter(DefaultJasperReportsContext.getInstance(),
				dataset, parameters);
		}

		@Override
		public JRQueryExecuter createQueryExecuter(JasperReportsContext context, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parameters) throws JRException
		{
			return create(context, null, dataset, parameters);
		}

		@Override
		public JRQueryExecuter createQueryExecuter(QueryExecutionContext executionContext, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parameters) throws JRException
		{
			return create(executionContext.getJasperReportsContext(), executionContext, dataset, parameters);
		}

		private JRQueryExecuter create(JasperReportsContext context, QueryExecutionContext executionContext,
			JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) throws JRException
		{
			// A missing property means detail. Any value other than detail or auxiliary fails the
			// fill, so a misspelled role is never silently ignored.
			String role = dataset.getPropertiesMap() == null ? null
				: dataset.getPropertiesMap().getProperty(ROW_BUDGET_PROPERTY);
			if (role != null && !"detail".equals(role) && !"auxiliary".equals(role))
			{
				throw new JRException("El origen Jasper debe declarar rowBudget como detail o auxiliary.");
			}
			// Sin propiedad, la fuente se trata como detalle.
			boolean detail = !"auxiliary".equals(role);

			// The exact class is checked, so subclasses of the JDBC factory go through
			// BudgetExecutor rather than LimitedExecutor.
			if (original.getClass() == JRJdbcQueryExecuterFactory.class)
				return new LimitedExecutor(context, dataset, parameters, state, detail);
			JRQueryExecuter delegate;
			// A factory with only the older interface gets the two-argument call. Otherwise the
			// execution context is used when present, or else the plain context.
			if (!(original instanceof QueryExecuterFactory))
			{
				delegate = original.createQueryExecuter(dataset, parameters);
			}
			else if (executionContext != null)
			{
				delegate = ((QueryExecuterFactory) original)
					.createQueryExecuter(executionContext, dataset, parameters);
			}
			else
			{
				delegate = ((QueryExecuterFactory) original)
					.createQueryExecuter(context, dataset, parameters);
			}
			return new BudgetExecutor(delegate, state, detail);
		}
	}

	/** Aplica el presupuesto a ejecutores de fábricas SQL distintas de la JDBC estándar. */
	private static final class BudgetExecutor implements JRQueryExecuter
	{
		private final JRQueryExecuter delegate;
		private final State state;
		private final boolean detail;

		private BudgetExecutor(JRQueryExecuter delegate, State state, boolean detail)
		{
			this.delegate = delegate;
			this.state = state;
			this.detail = detail;
		}

		@Override
		public JRDataSource createDatasource() throws JRException
		{
			// When the budget is already spent, the delegate's query is never run for a detail
			// dataset.
			if (detail && exhausted(state))
				return EMPTY_SOURCE;
			JRDataSource source = delegate.createDatasource();
			return detail ? limitedSource(source, state) : source;
		}

		@Override
		public void close()
		{
			delegate.close();
		}

		@Override
		public boolean cancelQuery() throws JRException
		{
			return delegate.cancelQuery();
		}
	}

	/**
	 * Stateless, so one instance is shared by every exhausted dataset.
	 */
	private static final JRDataSource EMPTY_SOURCE = new JRDataSource()
	{
		@Override
		public boolean next()
		{
			return false;
		}

		@Override
		public Object getFieldValue(JRField field)
		{
			return null;
		}
	};

	private static boolean exhausted(State state)
	{
		synchronized (state)
		{
			return !state.counter.allowNext();
		}
	}

	private static JRDataSource limitedSource(JRDataSource source, State state)
	{
		// A null source is passed through unchanged, since there are no rows to count.
		if (source == null)
			return null;
		if (source instanceof JRRewindableDataSource)
		{
			return new JRRewindableDataSource()
			{
				private long position;
				private long accepted;

				@Override
				public boolean next() throws JRException
				{
					synchronized (state)
					{
						// After moveFirst, rows up to the number already accepted are replayed
						// without charging the counter. For example, with 3 rows accepted, the
						// first 3 calls after a rewind are free and the 4th asks the counter.
						if (position < accepted)
						{
							if (source.next())
							{
								position++;
								return true;
							}
							return false;
						}
						// The counter is asked before the source, so a source is never advanced
						// past a row it will not hand out.
						if (!state.counter.allowNext() || !source.next())
							return false;
						state.counter.rowRead();
						position++;
						accepted++;
						return true;
					}
				}

				@Override
				public Object getFieldValue(JRField field) throws JRException
				{
					return source.getFieldValue(field);
				}

				@Override
				public void moveFirst() throws JRException
				{
					synchronized (state)
					{
						((JRRewindableDataSource) source).moveFirst();
						// Only the position is reset. The accepted count is kept, so a rewind
						// never charges the same rows twice.
						position = 0;
					}
				}
			};
		}
		return new JRDataSource()
		{
			@Override
			public boolean next() throws JRException
			{
				synchronized (state)
				{
					if (!state.counter.allowNext() || !source.next())
						return false;
					state.counter.rowRead();
					return true;
				}
			}

			@Override
			public Object getFieldValue(JRField field) throws JRException
			{
				return source.getFieldValue(field);
			}
		};
	}

	private static final class LimitedExecutor extends JRJdbcQueryExecuter
	{
		private final State state;
		private final boolean detail;

		private LimitedExecutor(JasperReportsContext context, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parameters, State state, boolean detail)
		{
			super(context, dataset, parameters);
			this.state = state;
			this.detail = detail;
		}

		@Override
		protected void createStatement() throws JRException
		{
			// The statement can be null, for example when the dataset has no query, and then
			// nothing is set.
			super.createStatement();
			if (statement == null)
				return;
			try
			{
				int existing = statement.getMaxRows();
				int maximum = state.counter.getMaximum();
				if (detail && maximum > 0)
				{
					int remaining;
					synchronized (state)
					{
						// The remaining budget is floored at 1 because JDBC reads max rows 0 as no
						// limit. With a maximum of 500 and 480 read this gives 20, and with 500
						// read it gives 1, which the data source wrapper then refuses.
						remaining = (int) Math.max(1L, maximum - state.counter.getRowCount());
					}
					// A smaller limit already on the statement is kept.
					if (existing <= 0 || existing > remaining)
						statement.setMaxRows(remaining);
				}
				// A fetch size is set only inside a transaction, on a forward-only result set, and
				// when no size was chosen. It is the maximum, up to 1000, so a maximum of 200
				// gives 200; with no positive maximum it is 1000.
				if (!connection.getAutoCommit()
					&& statement.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY
					&& statement.getFetchSize() == 0)
				{
					statement.setFetchSize(maximum > 0 ? Math.min(1_000, maximum) : 1_000);
				}
			}
			catch (SQLException cause)
			{
				throw new JRException("No fue posible aplicar el límite JDBC del reporte.", cause);
			}
		}

		@Override
		public JRDataSource createDatasource() throws JRException
		{
			if (detail && exhausted(state))
				return EMPTY_SOURCE;
			JRDataSource source = super.createDatasource();
			return detail ? limitedSource(source, state) : source;
		}
	}

	private static void appendNotice(JasperPrint print, ReportRowLimit.Counter counter)
	{
		String notice = counter.notice();
		// The property marks a print that already has the notice, so a second call does not add
		// another page.
		if (notice == null || print.getProperty(NOTICE_PROPERTY) != null)
			return;
		JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
		text.setX(20);
		text.setY(20);
		// The text sits 20 points in from every page edge. On a 595×842 page its box is 555×802,
		// floored at 1 for very small pages.
		text.setWidth(Math.max(1, print.getPageWidth() - 40));
		text.setHeight(Math.max(1, print.getPageHeight() - 40));
		text.setFontName("SansSerif");
		text.setFontSize(11f);
		text.setText(notice);
		text.setTextHeight(60F);
		JRBasePrintPage page = new JRBasePrintPage();
		page.addElement(text);
		print.addPage(page);
		print.setProperty(NOTICE_PROPERTY, notice);
	}
}
