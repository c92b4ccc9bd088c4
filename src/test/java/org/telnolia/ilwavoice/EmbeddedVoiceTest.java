/*
 * Runs EmbeddedVoice.main with a path in a temporary directory and checks that the written file is
 * a RIFF/WAVE file at 22050 samples per second holding more than a second of audible sound.
 */
package org.telnolia.ilwavoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedVoiceTest {

	@Test
	void mainWritesASpanishWaveFile(@TempDir Path dir) throws Exception {
		Path wav = dir.resolve("prueba-ilwa.wav");
		EmbeddedVoice.main(new String[] {wav.toString()});
		byte[] audio = Files.readAllBytes(wav);
		ByteBuffer header = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVE", new String(audio, 8, 4, StandardCharsets.US_ASCII));
		// In the canonical 44-byte WAV header the sample rate is the little-endian int at offset
		// 24.
		assertEquals(22050, header.getInt(24));
		// about a second of speech at least, with sound in it
		int samples = header.getInt(40) / 2;
		// Offset 40 holds the data size in bytes; halving it counts 16-bit mono samples, so more
		// than 22050 means more than one second at this rate.
		assertTrue(samples > 22050, "samples " + samples);
		int loud = 0;
		// Samples start at byte 44; only those with magnitude over 1000 count, so a silent file
		// fails.
		for (int i = 0; i < samples; i++) if (Math.abs(header.getShort(44 + 2 * i)) > 1000) loud++;
		assertTrue(loud > 1000, "loud samples " + loud);
	}
}
