/*
 * Base for the C_Recurring_All process, exposing its fixed id, search value and name through
 * static getters and reading no parameters.
 */
package org.jalsanor.process;

import org.compiere.process.SvrProcess;

public abstract class C_Recurring_AllAbstract extends SvrProcess {

	/** Process instance constants **/
	private final static String VALUE_FOR_PROCESS = "C_Recurring_All",
			NAME_FOR_PROCESS = "C_Recurring_All";
	
	private final static int ID_FOR_PROCESS = 1000083;


	/**
	 * The process takes no parameters, so nothing is read before it runs.
	 */
	@Override
	protected void prepare() {
	}
	
	
	public final static int getProcessId() {
		return ID_FOR_PROCESS;
	}

	public final static String getProcessValue() {
		return VALUE_FOR_PROCESS;
	}

	public final static String getProcessName() {
		return NAME_FOR_PROCESS;
	}

}
