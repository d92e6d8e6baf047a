/*
 * Exercises ChunkedData directly: a file-backed transfer takes chunks only in index order and
 * reports on close whether all of them arrived, while a stream-backed one is built without a chunk
 * count.
 */
package it.belmedor.plupload.appserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ChunkedDataTest {
	@Test
	void writesChunksInStrictOrderToTheFile() throws IOException {
		File file = File.createTempFile("chunked", ".tmp");
		// A null code makes the temp file's name the code, and three chunks are expected, indices
		// 0 to 2.
		ChunkedData data = new ChunkedData(null, file, 3);
		assertEquals(file.getName(), data.getCode());
		data.writeToOutputStream(new byte[] { 1 }, 0);
		// Repeating index 0 or skipping ahead to 2 is a state error; index 3 lies outside the
		// count, so it is an argument error instead.
		assertThrows(IllegalStateException.class, () -> data.writeToOutputStream(new byte[] { 1 }, 0));
		assertThrows(IllegalStateException.class, () -> data.writeToOutputStream(new byte[] { 3 }, 2));
		assertThrows(IllegalArgumentException.class, () -> data.writeToOutputStream(new byte[] { 4 }, 3));
		data.writeToOutputStream(new byte[] { 2 }, 1);
		assertFalse(data.isComplete());
		data.writeToOutputStream(new byte[] { 3 }, 2);
		assertTrue(data.close());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
	}

	@Test
	void closeSaysWhetherEveryChunkArrived() throws IOException {
		ChunkedData early = new ChunkedData("early", File.createTempFile("chunked", ".tmp"), 2);
		early.writeToOutputStream(new byte[] { 1 }, 0);
		// Closing after one of two chunks returns false, and the closed transfer refuses any later
		// chunk.
		assertFalse(early.close());
		assertThrows(IllegalStateException.class, () -> early.writeToOutputStream(new byte[] { 2 }, 1));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ChunkedData toStream = new ChunkedData("stream", stream);
		toStream.writeToOutputStream(new byte[] { 7, 8 }, 0);
		assertTrue(toStream.close());
		assertArrayEquals(new byte[] { 7, 8 }, stream.toByteArray());
	}
}
