/*
 * Drives PLAction the way the host does: each request names its session through wosid and is
 * dispatched with performActionNamed on a new PLAction. The tests cover single uploads keyed by
 * uuid, queue uploads keyed by uid or by uuid and file name, the per-session preview,
 * all-or-nothing claiming of finished files, the refusals 400, 403, 409 and 500, and the static
 * registry of ChunkedData transfers that every action shares.
 */
package it.belmedor.plupload.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSData;

import er.extensions.appserver.ERXWOContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PLActionTest {
	private WOSession session;

	@BeforeEach
	void startApplication() {
		new WOApplication();
		session = new ERXWOContext(new WORequest("/", null)).session();
	}

	/** A request to /wa/PLAction/action of this test's session, routed as the host does. */
	private WOResponse send(String action, String query, String body) {
		// The session id goes first as wosid and the caller's query follows after an ampersand, so
		// a test can add any plupload parameter; the body becomes the chunk's bytes.
		WORequest request = new WORequest("/wa/PLAction/" + action + "?wosid=" + session.sessionID() + "&" + query,
				new NSData(body.getBytes(StandardCharsets.UTF_8)));
		return (WOResponse) new PLAction(request).performActionNamed(action);
	}

	/**
	 * Sends each string as one chunk, numbered 0 to n-1 with chunks=n, fails on any status but 200
	 * and returns the filepath of the last JSON answer; for "a","b" it sends chunk=0&chunks=2,
	 * then chunk=1&chunks=2.
	 */
	private String upload(String action, String query, String... chunks) {
		WOResponse response = null;
		for (int chunk = 0; chunk < chunks.length; chunk++) {
			response = send(action, query + "&chunk=" + chunk + "&chunks=" + chunks.length, chunks[chunk]);
			assertEquals(200, response.status(), response.contentString());
		}
		return new JSONObject(response.contentString()).getString("filepath");
	}

	private static String read(String path) throws IOException {
		return Files.readString(new File(path).toPath());
	}

	@Test
	void singleUploadJoinsChunksAndAnswersTheFile() throws IOException {
		// A chunk that is not the last is answered with the plain text ok; only the last one
		// answers JSON with filename and filepath.
		assertEquals("ok", send("upload", "uuid=u1&name=a.jpg&chunk=0&chunks=2", "ab").contentString());
		WOResponse last = send("upload", "uuid=u1&name=a.jpg&chunk=1&chunks=2", "cd");
		assertEquals("application/json", last.headerForKey("Content-Type"));
		JSONObject answer = new JSONObject(last.contentString());
		assertEquals("a.jpg", answer.getString("filename"));
		assertEquals("abcd", read(answer.getString("filepath")));
		// A finished transfer is expected to leave the registry.
		assertTrue(PLAction.getAllChunkedDataTransfers().isEmpty());
	}

	@Test
	void multipleUploadKeysByUidOrByQueueAndName() throws IOException {
		// Two queue files under one uuid are told apart by name, and a uid parameter keys a third
		// transfer of its own, so its one-chunk a.txt does not disturb the pending a.txt.
		assertEquals(200, send("multipleUpload", "uuid=q&name=a.txt&chunk=0&chunks=2", "a1").status());
		assertEquals(200, send("multipleUpload", "uuid=q&name=b.txt&chunk=0&chunks=2", "b1").status());
		assertEquals(200, send("multipleUpload", "uid=x&uuid=q&name=a.txt&chunk=0&chunks=1", "x").status());
		String b = new JSONObject(send("multipleUpload", "uuid=q&name=b.txt&chunk=1&chunks=2", "b2").contentString()).getString("filepath");
		String a = new JSONObject(send("multipleUpload", "uuid=q&name=a.txt&chunk=1&chunks=2", "a2").contentString()).getString("filepath");
		assertEquals("a1a2", read(a));
		assertEquals("b1b2", read(b));
		// A queue chunk with a uuid but no name has no key and is refused with 400.
		assertEquals(400, send("multipleUpload", "uuid=q&chunk=0&chunks=1", "").status());
	}

	@Test
	void previewStreamsOnlyTheSessionsOwnUploads() throws IOException {
		String path = upload("upload", "uuid=u1&name=a.png", "png");
		// file-ext chooses the content type regardless of case, so PNG gives image/png; without
		// file-ext the type is image/jpeg.
		WOResponse preview = send("preview", "file-path=" + path + "&file-ext=PNG", "");
		assertEquals(200, preview.status());
		assertEquals("image/png", preview.headerForKey("Content-Type"));
		assertEquals("nosniff", preview.headerForKey("X-Content-Type-Options"));
		assertEquals("private, no-store", preview.headerForKey("Cache-Control"));
		assertEquals("png", new String(preview.contentInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("image/gif", send("preview", "file-path=" + path + "&file-ext=gif", "").headerForKey("Content-Type"));
		assertEquals("image/jpeg", send("preview", "file-path=" + path, "").headerForKey("Content-Type"));

		// A file this session never uploaded gives 404, a request with no wosid gives 403, and a
		// fresh session cannot see the earlier session's upload either.
		assertEquals(404, send("preview", "file-path=" + File.createTempFile("other", ".tmp").getAbsolutePath(), "").status());
		WORequest otherSession = new WORequest("/wa/PLAction/preview?file-path=" + path, null);
		assertEquals(403, ((WOResponse) new PLAction(otherSession).performActionNamed("preview")).status());
		session = new ERXWOContext(new WORequest("/", null)).session();
		assertEquals(404, send("preview", "file-path=" + path, "").status());
	}

	@Test
	void claimHandsOverAllFilesOrNone() throws IOException {
		// Claims are checked as a whole: an unknown path, a repeated path, an empty list or a file
		// deleted from disk each throw IllegalArgumentException, even beside valid paths, and
		// files from both actions are claimable together.
		String a = upload("upload", "uuid=u1&name=a.jpg", "a");
		String b = upload("multipleUpload", "uuid=q&name=b.jpg", "b");
		assertThrows(IllegalArgumentException.class, () -> PLAction.claimCompletedUploads(session, List.of(a, "/tmp/unknown")));
		assertThrows(IllegalArgumentException.class, () -> PLAction.claimCompletedUploads(session, List.of(a, a)));
		assertThrows(IllegalArgumentException.class, () -> PLAction.claimCompletedUploads(session, List.of()));
		Files.delete(new File(b).toPath());
		assertThrows(IllegalArgumentException.class, () -> PLAction.claimCompletedUploads(session, List.of(a, b)));

		// A successful claim returns the files and withdraws them from the session, so preview
		// then answers 404 and a second claim throws.
		assertEquals(List.of(new File(a)), PLAction.claimCompletedUploads(session, List.of(a)));
		assertEquals(404, send("preview", "file-path=" + a, "").status());
		assertThrows(IllegalArgumentException.class, () -> PLAction.claimCompletedUploads(session, List.of(a)));
	}

	@Test
	void uploadRefusesWhatItCannotTake() throws IOException {
		WORequest noSession = new WORequest("/wa/PLAction/upload?uuid=u1&chunk=0&chunks=1", null);
		assertEquals(403, ((WOResponse) new PLAction(noSession).performActionNamed("upload")).status());
		// A client-supplied finalFilepath is refused with 400, as is a request lacking uuid.
		assertEquals(400, send("upload", "uuid=u1&finalFilepath=/etc/passwd", "").status());
		assertEquals(400, send("upload", "name=a.jpg", "").status());
		// A non-numeric chunk index and an index equal to the chunk count are both refused.
		for (String chunks : new String[] { "chunk=x&chunks=2", "chunk=2&chunks=2" }) {
			assertEquals(400, send("upload", "uuid=u1&" + chunks, "").status(), chunks);
		}
		// Starting at chunk 1 with no open transfer is a conflict and registers nothing.
		assertEquals(409, send("upload", "uuid=u1&chunk=1&chunks=2", "b").status());
		assertTrue(PLAction.getAllChunkedDataTransfers().isEmpty());

		// Once a three-chunk transfer is open, another chunk count, a repeated chunk or a skipped
		// chunk each answer 409 without spoiling it, so chunks 1 and 2 still complete it as abc.
		assertEquals(200, send("upload", "uuid=u1&chunk=0&chunks=3", "a").status());
		assertEquals(409, send("upload", "uuid=u1&chunk=1&chunks=2", "b").status());
		assertEquals(409, send("upload", "uuid=u1&chunk=0&chunks=3", "a").status());
		assertEquals(409, send("upload", "uuid=u1&chunk=2&chunks=3", "c").status());
		assertEquals(200, send("upload", "uuid=u1&chunk=1&chunks=3", "b").status());
		assertEquals("abc", read(new JSONObject(send("upload", "uuid=u1&chunk=2&chunks=3", "c").contentString()).getString("filepath")));
	}

	@Test
	void failedWriteAnswers500AndRemovesTheTempFile() {
		// A transfer registered ahead under the code sessionID:single:u1 is the one the uuid=u1
		// upload picks up, and its stream fails on every write.
		File file = new File(System.getProperty("java.io.tmpdir"), "failing-" + session.sessionID());
		ChunkedData transfer = new ChunkedData(session.sessionID() + ":single:u1", file, 2);
		transfer.setOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		});
		PLAction.addChunkedDataTransfer(transfer);
		// The failed write answers 500, leaves no file behind and drops the transfer from the
		// registry.
		assertEquals(500, send("upload", "uuid=u1&chunk=0&chunks=2", "a").status());
		assertFalse(file.exists());
		assertNull(PLAction.getChunkedDataTransferForCode(transfer.getCode()));
	}

	@Test
	void registryAddsFindsAndClosesTransfers() throws IOException {
		PLAction action = new PLAction(new WORequest("/", null));
		ChunkedData done = new ChunkedData("done", File.createTempFile("done", ".tmp"), 1);
		done.writeToOutputStream(new byte[] { 1 }, 0);
		ChunkedData partial = new ChunkedData("partial", File.createTempFile("partial", ".tmp"), 2);
		HashMap<String, ChunkedData> map = new HashMap<>();
		map.put("done", done);
		PLAction.setChunksMap(map);
		// Clearing the caller's map after setChunksMap leaves done registered, so the registry
		// does not keep that map.
		map.clear();
		PLAction.addChunkedDataTransfer(partial);
		assertSame(done, PLAction.getChunkedDataTransferForCode("done"));
		assertEquals(2, PLAction.getAllChunkedDataTransfers().count());

		// Closing a complete transfer unregisters it; closing it again, or closing one still
		// missing chunks, throws IllegalStateException, and the incomplete one is unregistered
		// anyway.
		action.closeChunkedDataTransferForCode("done");
		assertNull(PLAction.getChunkedDataTransferForCode("done"));
		assertThrows(IllegalStateException.class, () -> action.closeChunkedDataTransferForCode("done"));
		assertThrows(IllegalStateException.class, () -> action.closeChunkedDataTransferForCode("partial"));
		assertNull(PLAction.getChunkedDataTransferForCode("partial"));

		PLAction.addChunkedDataTransfer(partial);
		PLAction.addChunkedDataTransfer(new ChunkedData("other", File.createTempFile("other", ".tmp"), 1));
		// closeAllChunkedDataTransfers empties the registry and closes each transfer, so partial
		// refuses further writes.
		action.closeAllChunkedDataTransfers();
		assertTrue(PLAction.getAllChunkedDataTransfers().isEmpty());
		assertThrows(IllegalStateException.class, () -> partial.writeToOutputStream(new byte[0], 0));
	}
}
