/*
 * Gives a Jasper fill a JDBC connection that is read-only and runs inside one transaction, which
 * is always rolled back before the connection is closed. Once close has run, later calls do
 * nothing.
 */
package org.compiere.jr.report;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Envuelve la conexion de un reporte Jasper en modo solo lectura y sin
 * autocommit; al cerrar deshace la transaccion y cierra la conexion.
 */
final class JasperReportConnection implements AutoCloseable
{
	private final Connection connection;
	private boolean closed;

	/**
	 * Entrega el recurso al caller sólo después de fijar sus invariantes.
	 */
	static JasperReportConnection open(Connection connection) throws SQLException
	{
		// The wrapper is built before the settings are applied so that a failure can still release
		// the connection through close.
		JasperReportConnection opened = new JasperReportConnection(connection);
		try
		{
			connection.setReadOnly(true);
			connection.setAutoCommit(false);
			return opened;
		}
		catch (SQLException | RuntimeException cause)
		{
			try
			{
				opened.close();
			}
			catch (SQLException release)
			{
				// A failure during cleanup is attached to the setup error, so the caller sees the
				// first cause.
				cause.addSuppressed(release);
			}
			throw cause;
		}
	}

	private JasperReportConnection(Connection connection)
	{
		this.connection = connection;
	}

	Connection getConnection()
	{
		return connection;
	}

	/**
	 * Cierra una única vez; el rollback precede al cierre y se conserva
	 * también un posible fallo del close.
	 */
	@Override
	public void close() throws SQLException
	{
		if (closed)
			return;
		closed = true;

		SQLException pending = null;
		try
		{
			// Rollback is skipped when autocommit is still on, which happens if
			// setAutoCommit(false) failed in open.
			if (!connection.getAutoCommit())
				connection.rollback();
		}
		catch (SQLException failure)
		{
			pending = failure;
		}
		finally
		{
			try
			{
				// The connection is closed even when rollback fails. A rollback error stays the
				// main exception, and a close error is added as suppressed.
				connection.close();
			}
			catch (SQLException failure)
			{
				if (pending == null)
					pending = failure;
				else
					pending.addSuppressed(failure);
			}
		}
		if (pending != null)
			throw pending;
	}
}
