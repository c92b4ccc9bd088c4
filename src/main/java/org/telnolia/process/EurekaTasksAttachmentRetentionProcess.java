/*
 * Runs the Eureka Tasks attachment retention service in the process context and returns its
 * summary; the process takes no parameters.
 */
package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksAttachmentRetentionService;
import org.compiere.process.SvrProcess;

/** Scheduled process that runs the Eureka Tasks attachment retention. */
public final class EurekaTasksAttachmentRetentionProcess extends SvrProcess {
  @Override
  protected void prepare() {}

  @Override
  protected String doIt() {
    return new EurekaTasksAttachmentRetentionService().executeScheduled(getCtx()).summary();
  }
}
