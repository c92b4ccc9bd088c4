/*
 * Process with no parameters that runs a new EurekaTasksRecurrenceService's scheduled execution
 * for the current context and returns its message.
 */
package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksRecurrenceService;
import org.compiere.process.SvrProcess;

public final class EurekaTasksRecurrenceProcess extends SvrProcess {

    @Override
    protected void prepare() {
    }

    @Override
    protected String doIt() {
        return new EurekaTasksRecurrenceService().executeScheduled(getCtx());
    }
}
