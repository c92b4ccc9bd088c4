package org.telnolia.collection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CollectionMailAutomationProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** The schedule's process reaches the collection pass, which runs only from the native scheduler. */
	@Test
	void manualRunOutsideTheSchedulerIsRefusedByThePass() {
		ProcessInfo pi = Host.runProcess(CollectionMailAutomationProcess.PROCESS_VALUE, 0, 0, Map.of());
		assertTrue(pi.isError());
		assertTrue(pi.getSummary().contains("scheduler"), pi.getSummary());
	}
}
