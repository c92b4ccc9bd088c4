/*
 * Tests that IlwaSpeechService.synthesize turns a sentence into audio bytes in a RIFF container.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaSpeechServiceTest {

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void speechComesFromTheVoiceTheHostStarted() throws Exception {
		byte[] audio = IlwaSpeechService.synthesize(Env.getCtx(), "Tu nota de venta quedó completada.");
		// The first four bytes must read RIFF, and the length must exceed 22050 bytes, so a bare
		// header or a very short output fails.
		assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
		assertTrue(audio.length > 22050, "bytes " + audio.length);
	}
}
