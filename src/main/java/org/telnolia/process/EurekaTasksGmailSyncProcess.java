/*
 * Scheduled process with no parameters that runs a new EurekaTasksGmailSyncService's scheduled
 * synchronization in the process context and returns the result's string form.
 */
package org.telnolia.process;

import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.process.SvrProcess;

public final class EurekaTasksGmailSyncProcess extends SvrProcess
{
	@Override
	protected void prepare()
	{
	}

	@Override
	protected String doIt() throws Exception
	{
		EurekaTasksGmailSyncService.SyncResult result = new EurekaTasksGmailSyncService().synchronizeScheduled(getCtx());
		return result.toString();
	}
}
