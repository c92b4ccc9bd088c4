package org.spin.tools.process;

import org.compiere.process.SvrProcess;

/** Process for (ECA25_CopySODefinitions)
 */
public abstract class CopySODefinitionsAbstract extends SvrProcess {
	/**	Value name */
	private static final String VALUE_FOR_PROCESS = "ECA25_CopySODefinitions";
	/**	Name */
	private static final String NAME_FOR_PROCESS = "Copy SO Definitions";
	/**	Process Id	*/
	private static final int ID_FOR_PROCESS = 54630;
	/**	Parameter Name for ECA25_TemplateClient_ID */
	public static final String ECA25_TEMPLATECLIENT_ID = "ECA25_TemplateClient_ID";
	/**	Parameter Name for ECA25_TargetClient_ID */
	public static final String ECA25_TARGETCLIENT_ID = "ECA25_TargetClient_ID";
	//Client
	private int templateClientId;
	/**
	 * Both ids stay 0 until prepare() runs, so subclasses should read them only from doIt() or
	 * later.
	 */
	private int targetClientId;
		
	@Override
	protected void prepare() {
		// The parameter names must match the names registered for this process, or the lookup
		// finds nothing and the id is left unset.
		templateClientId = getParameterAsInt(ECA25_TEMPLATECLIENT_ID);
		targetClientId = getParameterAsInt(ECA25_TARGETCLIENT_ID);
	}
	/**
	 * Get Template Client ID
	 * @return
	 */
	protected int getTemplateClientId() {
		return templateClientId;
	}
	/**
	 * Set Template Client ID
	 * @param templateClientId
	 */
	protected void setTemplateClientId(int templateClientId) {
		// Lets a subclass or caller override the parameter value after prepare(), since prepare()
		// only reads it once.
		this.templateClientId = templateClientId;
	}
	/**
	 * Get Target Client ID
	 * @return
	 */
	protected int getTargetClientId() {
		return targetClientId;
	}
	/**
	 * Set Target Client ID
	 * @param targetClientId
	 */
	protected void setTargetClientId(int targetClientId) {
		this.targetClientId = targetClientId;
	}
	/**
	 * Get Process Id
	 * @return
	 */
	public static final int getProcessId() {
		// Returns a constant, so it can be used to find this process without creating an instance.
		return ID_FOR_PROCESS;
	}
	/**
	 * Get Process Value
	 * @return
	 */
	public static final String getProcessValue() {
		return VALUE_FOR_PROCESS;
	}
	/**
	 * Get Process Name
	 * @return
	 */
	public static final String getProcessName() {
		return NAME_FOR_PROCESS;
	}
}
