/*
 * Runs one GDExpress sender process in this server, the way the batch senders start it for each
 * document: as its Java class through the host's ProcessUtil, with no caller transaction, so the
 * process commits or rolls back its own document as the ProcessInfo's managed-transaction flag
 * says. Returns false when the class could not be run or ended in error.
 */
package org.telnolia.process.gdexpress;

import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.process.ProcessInfo;

public final class GDExpressProcessRunner {

	private GDExpressProcessRunner() {
	}

	public static boolean start(Properties ctx, ProcessInfo pi) {
		return ProcessUtil.startJavaProcess(ctx, pi, null, pi.isManagedTransaction());
	}
}
