/*
 * Base for the SBProcess_ProjetIssueTimeExpense process. It exposes the process's fixed id, value
 * and name through static getters. In prepare it copies the MovementDate and Description
 * parameters into fields, which subclasses read or replace through protected accessors.
 */
package org.jalsanor.process;

import java.sql.Timestamp;

import org.compiere.process.SvrProcess;

public abstract class SBProcess_ProjetIssueTimeExpenseAbstract extends SvrProcess {

	/** Process instance constants **/
	private final static String VALUE_FOR_PROCESS = "SBProcess_ProjetIssueTimeExpense",
			NAME_FOR_PROCESS = "SBProcess_ProjetIssueTimeExpense";
	private final static int ID_FOR_PROCESS = 1000026;


	/** Process parameters constants **/
	public final static String MOVEMENTDATE = "MovementDate", DESCRIPTION = "Description";


	/** Parameters values **/
	private Timestamp movementDate;
	private String description;


	/**
	 * The parameter fields are filled only here. Until prepare has been called, both getters
	 * return null, their field default.
	 */
	@Override
	protected void prepare() {
		movementDate = getParameterAsTimestamp(MOVEMENTDATE);
		description = getParameterAsString(DESCRIPTION);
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


	protected Timestamp getMovementDate() {
		return movementDate;
	}

	protected void setMovementDate(Timestamp movementDate) {
		this.movementDate = movementDate;
	}

	protected String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}
}
