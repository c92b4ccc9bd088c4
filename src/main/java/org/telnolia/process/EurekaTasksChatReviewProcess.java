/*
 * Scheduled process with no parameter setup that returns the summary
 * EurekaTasksChatAutomationService.executeScheduled produces for the current context.
 */
package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksChatAutomationService;
import org.compiere.process.SvrProcess;

public final class EurekaTasksChatReviewProcess extends SvrProcess {
    @Override
    protected void prepare() {
    }

    @Override
    protected String doIt() throws Exception {
        return EurekaTasksChatAutomationService.executeScheduled(getCtx());
    }
}
