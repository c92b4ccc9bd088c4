/*
 * Owns a temporary directory and a swap-file virtualizer for one Jasper report. Users take leases,
 * and the files are released only once close has been requested and the last lease is closed. A
 * Cleaner runs the same release if the object becomes unreachable first. The cleanup state lives
 * in a separate static class so that the Cleaner does not keep this object reachable.
 */
package org.compiere.jr.report;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

import org.compiere.util.CLogger;

/**
 * Recursos temporales de virtualizacion Jasper de un reporte.
 *
 * <p>La vida de los recursos se administra con un contador de usos: se liberan
 * cuando se pidio el cierre y no quedan usos activos. El Cleaner actua como
 * respaldo si el objeto deja de ser alcanzable.</p>
 */
public final class JasperReportResources implements AutoCloseable
{
	/** Limite de paginas conservadas antes de usar el espacio temporal. */
	public static final int MAX_PAGES_IN_MEMORY = 100;

	private static final Cleaner CLEANER = Cleaner.create();
	private static final CLogger LOG = CLogger.getCLogger(JasperReportResources.class);

	private final Cleanup cleanup;
	private final Cleaner.Cleanable cleanable;
	/**
	 * Once set, this is never cleared: no new leases or virtualizer lookups are allowed after it.
	 */
	private boolean closeRequested;
	private int activeUses;

	/**
	 * Crea el directorio temporal y el swap. Si la inicializacion falla,
	 * libera lo creado antes de propagar el error.
	 */
	public JasperReportResources() throws IOException
	{
		Path directory = Files.createTempDirectory("eureka-jasper-");
		JRSwapFile swapFile = null;
		try
		{
			// Los archivos de intercambio se retiran en Cleanup, no al salir de la JVM.
			SimpleJasperReportsContext context = new SimpleJasperReportsContext();
			context.setProperty("net.sf.jasperreports.virtualizer.files.delete.on.exit", "false");
			// The swap file uses 4096-byte blocks and grows by 100 blocks at a time.
			swapFile = new JRSwapFile(context, directory.toString(), 4096, 100);
			// Passing true makes the virtualizer own the swap file, so its cleanup also releases
			// that file.
			cleanup = new Cleanup(directory, new JRSwapFileVirtualizer(MAX_PAGES_IN_MEMORY, swapFile, true));
			cleanable = CLEANER.register(this, cleanup);
		}
		catch (RuntimeException | Error cause)
		{
			// Only a swap file that was created is disposed. The directory is removed either way,
			// and each release failure is attached to the original error.
			if (swapFile != null)
			{
				try
				{
					swapFile.dispose();
				}
				catch (RuntimeException releaseFailure)
				{
					cause.addSuppressed(releaseFailure);
				}
			}
			try
			{
				Files.deleteIfExists(directory);
			}
			catch (IOException | SecurityException releaseFailure)
			{
				cause.addSuppressed(releaseFailure);
			}
			throw cause;
		}
	}

	/** Devuelve el virtualizador de swap del reporte. */
	public synchronized JRVirtualizer getVirtualizer()
	{
		if (closeRequested)
			throw new IllegalStateException("Los recursos del reporte ya están cerrados.");
		return cleanup.virtualizer;
	}

	/** Incrementa el contador de usos; falla si el cierre ya fue pedido. */
	public synchronized Lease acquire()
	{
		if (closeRequested)
			throw new IllegalStateException("Los recursos del reporte ya están cerrados.");
		activeUses++;
		return new Lease(this);
	}

	/** Pide cierre y lo libera si no hay consumidores activos. */
	@Override
	public synchronized void close()
	{
		closeRequested = true;
		// Cleaning is deferred while leases are open. For example, with two leases, close does
		// nothing and the second lease's close triggers the cleanup.
		if (activeUses == 0)
			cleanable.clean();
	}

	private synchronized void release()
	{
		activeUses--;
		if (closeRequested && activeUses == 0)
			cleanable.clean();
	}

	/**
	 * Concesion de uso; su cierre es idempotente y libera un unico uso.
	 */
	public static final class Lease implements AutoCloseable
	{
		/**
		 * Nulled on first close, so a second close does not decrement the use count again.
		 */
		private JasperReportResources owner;

		private Lease(JasperReportResources owner)
		{
			this.owner = owner;
		}

		/** Libera una sola vez el uso asociado. */
		@Override
		public synchronized void close()
		{
			if (owner != null)
			{
				JasperReportResources current = owner;
				owner = null;
				// The owner's lock is taken after this lease's lock, and never the other way
				// round.
				current.release();
			}
		}
	}

	/** Cierre idempotente del virtualizador y del directorio temporal. */
	private static final class Cleanup implements Runnable
	{
		private final Path directory;
		private final JRSwapFileVirtualizer virtualizer;
		private final AtomicBoolean done = new AtomicBoolean();

		private Cleanup(Path directory, JRSwapFileVirtualizer virtualizer)
		{
			this.directory = directory;
			this.virtualizer = virtualizer;
		}

		@Override
		public void run()
		{
			// Guards against running twice, whether the call comes from clean or from the Cleaner
			// thread.
			if (!done.compareAndSet(false, true))
				return;
			try
			{
				// Each step has its own try, so a failed virtualizer cleanup still lets the
				// directory be removed. Failures are logged instead of thrown because this may run
				// on the Cleaner thread.
				virtualizer.cleanup();
			}
			catch (RuntimeException cause)
			{
				LOG.log(Level.WARNING, "No fue posible cerrar la memoria virtual Jasper.", cause);
			}
			try
			{
				Files.deleteIfExists(directory);
			}
			catch (IOException | SecurityException cause)
			{
				LOG.log(Level.WARNING, "No fue posible retirar el directorio temporal Jasper.", cause);
			}
		}
	}
}
