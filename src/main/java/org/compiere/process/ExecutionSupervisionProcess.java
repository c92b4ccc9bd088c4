/*
 * Scheduled process that hands its context to ExecutionSupervisionHub.pulse, which cleans up stale
 * work and then wakes every node's listener.
 */
package org.compiere.process;

/** El listener PostgreSQL recibe cada pulso de esta única Agenda en cada nodo. */
public final class ExecutionSupervisionProcess extends SvrProcess {

	@Override
	protected void prepare() {}

	@Override
	protected String doIt() {
		ExecutionSupervisionHub.pulse(getCtx());
		return "Pulso de supervisión enviado a los nodos propietarios.";
	}

}
