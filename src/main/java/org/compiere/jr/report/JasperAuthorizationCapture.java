/*
 * Keeps a per-thread nesting depth of server-side Jasper generations. Each call to
 * serverGeneration pushes one level and returns a scope that pops it, so scopes must close on the
 * same thread in reverse order of opening.
 */
package org.compiere.jr.report;

import java.util.Properties;

import org.compiere.process.ProcessInfo;

/**
 * Abre ambitos de autorizacion para la generacion Jasper y lleva, por hilo,
 * la profundidad de las generaciones hechas en el servidor.
 */
public interface JasperAuthorizationCapture
{
	/** Ambito de generacion que se cierra sin lanzar excepciones comprobadas. */
	interface Scope extends AutoCloseable
	{
		/** Ambito que no hace nada al cerrarse. */
		Scope NONE = new Scope()
		{
			// Declaring close without throws lets try-with-resources use a Scope without catching
			// Exception.
			@Override
			public void close()
			{
			}
		};

		@Override
		void close();
	}

	/** Marca el hilo actual como generacion en servidor; el ambito devuelto restaura la profundidad anterior. */
	static Scope serverGeneration()
	{
		int previousDepth = ServerState.DEPTH.get();
		ServerState.DEPTH.set(previousDepth + 1);
		// For nested scopes, depth goes 0→1→2, and closing restores 1 and then clears the value.
		// Removing the value at zero leaves nothing behind on a reused thread.
		return () ->
		{
			if (previousDepth == 0)
				ServerState.DEPTH.remove();
			else
				ServerState.DEPTH.set(previousDepth);
		};
	}

	/** Indica si el hilo actual esta dentro de una generacion en servidor. */
	static boolean isServerGeneration()
	{
		return ServerState.DEPTH.get() > 0;
	}

	Scope beginJasperGeneration(Properties context, ProcessInfo processInfo);

	/** Profundidad de generacion en servidor por hilo. */
	final class ServerState
	{
		/**
		 * The initial value is zero, so a thread outside any scope reports no server generation.
		 */
		private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

		private ServerState()
		{
		}
	}
}
