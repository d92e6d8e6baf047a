/*
 * Receives chunked file uploads over direct actions, stores each in a temporary file, and serves
 * finished uploads back as image previews to the session that sent them. Active transfers live in
 * one process-wide map keyed by session ID, upload kind and client identifier. A transfer is added
 * on chunk zero and removed when it completes or fails. Each finished file is registered in a
 * per-session map of limited size, which previewAction reads and claimCompletedUploads drains when
 * the application takes the files. Chunk handling holds the session's lock, so one session's
 * chunks are written one at a time.
 */
package it.belmedor.plupload.appserver;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSArray;

import er.extensions.appserver.ERXDirectAction;
import er.extensions.appserver.ERXResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PLAction extends ERXDirectAction {
	/**
	 * Null until chunksMap first runs; setChunksMap always installs a fresh ConcurrentHashMap
	 * copy, so later changes to the passed map are not seen.
	 */
	protected static Map<String, ChunkedData> _chunksMap;

	/**
	 * 
	 * @return the complete NSArray of transfers
	 */
	public static synchronized NSArray<ChunkedData> getAllChunkedDataTransfers() {
		return new NSArray<ChunkedData>(chunksMap().values());
	}

	/**
	 * Lazy initialization of _chunksMap
	 * 
	 * @return the map containing the active transfers
	 */
	public static synchronized Map<String, ChunkedData> chunksMap() {
		if (_chunksMap == null)
			_chunksMap = new ConcurrentHashMap<>();
		return _chunksMap;
	}

	/**
	 * Replace the current transfers map
	 */
	public static synchronized void setChunksMap(HashMap<String, ChunkedData> val) {
		_chunksMap = (val == null ? new ConcurrentHashMap<String, ChunkedData>() : new ConcurrentHashMap<String, ChunkedData>(val));
	}

	/**
	 * Retrieves a file transfer by its unique code identifying a transfer
	 * 
	 * @param code
	 * @return the transfer with the given code or null if this not exists
	 */
	public static synchronized ChunkedData getChunkedDataTransferForCode(String code) {
		if (null == chunksMap()) {
			return null;
		}
		return chunksMap().get(code);
	}

	/**
	 * Adds an active transfer to the main active transfer map
	 * 
	 * @param value - the active transfer to add
	 */
	public static synchronized void addChunkedDataTransfer(ChunkedData value) {
		// A transfer with the same code replaces the earlier entry without closing it.
		chunksMap().put(value.getCode(), value);
	}

	public void closeChunkedDataTransferForCode(String code) {
		// Removes before closing, so the code is freed even when the exception below is thrown for
		// an unknown or incomplete transfer.
		ChunkedData transfer = chunksMap().remove(code);
		if (transfer == null || !transfer.close()) {
			throw new IllegalStateException("upload is incomplete or failed to close");
		}
	}

	public void closeAllChunkedDataTransfers() {
		NSArray<ChunkedData> transfers;
		// Snapshot and swap happen under the class lock used by the static accessors, so no
		// transfer can be added between them; the closing then happens outside the lock.
		synchronized (PLAction.class) {
			transfers = getAllChunkedDataTransfers();
			setChunksMap(null);
		}
		for (ChunkedData transfer : transfers) {
			transfer.close();
		}
	}

	private static final Logger LOG = Logger.getLogger(PLAction.class);

	public PLAction(WORequest r) {
		super(r);
	}

	private static final String PREVIEW_FILES_KEY = PLAction.class.getName() + ".previewFiles";
	private static final int MAX_PREVIEW_FILES = 128;

	@SuppressWarnings("unchecked")
	private static Map<String, File> previewFiles(WOSession owner) {
		Map<String, File> files = (Map<String, File>) owner.objectForKey(PREVIEW_FILES_KEY);
		if (files == null) {
			// Insertion order lets registerPreview drop the earliest-registered file first.
			files = new LinkedHashMap<>();
			owner.setObjectForKey(files, PREVIEW_FILES_KEY);
		}
		return files;
	}

	private void registerPreview(File file) {
		WOSession owner = existingSession();
		synchronized (owner) {
			Map<String, File> files = previewFiles(owner);
			files.put(file.getAbsolutePath(), file);
			// Re-putting an existing path keeps its original position, so files are evicted by
			// first registration; with 129 entries the first inserted one is removed.
			while (files.size() > MAX_PREVIEW_FILES) {
				files.remove(files.keySet().iterator().next());
			}
		}
	}

	/**
	 * Hands a session's finished uploads to the caller all at once. Every path must be registered,
	 * distinct and still a regular non-symlink file, or the call throws and nothing is removed.
	 * Only after all checks pass are the paths unregistered, so the same file cannot be claimed or
	 * previewed again.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> claimCompletedUploads(WOSession owner, List<String> paths) {
		if (owner == null || paths == null || paths.isEmpty()) {
			throw new IllegalArgumentException("missing upload session or files");
		}
		List<File> files;
		synchronized (owner) {
			Map<String, File> registered = (Map<String, File>) owner.objectForKey(PREVIEW_FILES_KEY);
			if (registered == null) {
				registered = new LinkedHashMap<>();
				owner.setObjectForKey(registered, PREVIEW_FILES_KEY);
			}
			files = new ArrayList<>();
			HashSet<String> seen = new HashSet<>();
			for (String path : paths) {
				File file = registered.get(path);
				if (file == null || !seen.add(path) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
					throw new IllegalArgumentException("file is not a completed upload of this session");
				}
				files.add(file);
			}
			for (String path : paths) {
				registered.remove(path);
			}
		}
		return files;
	}

	/**
	 * Prefixing the session ID keeps identical client identifiers from different sessions apart,
	 * e.g. session s1, kind single and client u1 give s1:single:u1.
	 */
	private String transferCode(String kind, String clientCode) {
		return existingSession().sessionID() + ":" + kind + ":" + clientCode;
	}

	/**
	 * Streams a registered upload back only to its own session; a path the session never
	 * registered, or one that is no longer a regular file, gets 404. The content type comes from
	 * the file-ext parameter (png or gif, otherwise image/jpeg), and nosniff plus no-store stop
	 * the browser from reinterpreting or caching it.
	 */
	@SuppressWarnings("unchecked")
	public WOActionResults previewAction() throws FileNotFoundException {
		WOSession owner = existingSession();
		if (owner == null) {
			return new ERXResponse("access denied", 403);
		}

		File file;
		final String filePath = request().stringFormValueForKey("file-path");
		synchronized (owner) {
			file = previewFiles(owner).get(filePath);
		}
		if (file != null && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			try {
				InputStream stream = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS);
				ERXResponse resp = new ERXResponse();
				resp.setContentStream(stream, 512, file.length());
				String fileExt = request().stringFormValueForKey("file-ext");
				String mime = "image/jpeg"; // default
				if ("png".equalsIgnoreCase(fileExt)) {
					mime = "image/png";
				}
				if ("gif".equalsIgnoreCase(fileExt)) {
					mime = "image/gif";
				}
				resp.setHeader(mime, "Content-Type");
				resp.setHeader("nosniff", "X-Content-Type-Options");
				resp.setHeader("private, no-store", "Cache-Control");
				return resp;
			} catch (IOException e) {
				return new ERXResponse("not found", 404);
			}
		}
		return new ERXResponse("not found", 404);
	}

	public WOActionResults uploadAction() {
		return receiveUpload(false);
	}

	public WOActionResults multipleUploadAction() {
		return receiveUpload(true);
	}

	private int integerParameter(String name, int defaultValue) {
		String value = request().stringFormValueForKey(name);
		// A non-numeric value throws NumberFormatException, an IllegalArgumentException, which
		// receiveUpload turns into a 400.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	private WOActionResults receiveUpload(boolean multiple) {
		// Destinations are never taken from the client; the temp file location is chosen here.
		if (request().formValueForKey("finalFilepath") != null) {
			return new ERXResponse("client-selected destination is not allowed", 400);
		}
		WOSession owner = existingSession();
		if (owner == null) {
			return new ERXResponse("access denied", 403);
		}
		String name = request().stringFormValueForKey("name");
		String clientCode = request().stringFormValueForKey(multiple ? "uid" : "uuid");
		if (multiple && (clientCode == null || clientCode.isBlank())) {
			String queue = request().stringFormValueForKey("uuid");
			if (queue != null && !queue.isBlank() && name != null && !name.isBlank()) {
				// The length prefix keeps the queue and name boundary distinct: queue ab with name
				// c.jpg gives 2:abc.jpg, while queue a with name bc.jpg gives 1:abc.jpg.
				clientCode = queue.length() + ":" + queue + name;
			}
		}
		if (clientCode == null || clientCode.isBlank()) {
			return new ERXResponse("missing upload identifier", 400);
		}
		final int chunk;
		final int chunks;
		try {
			chunk = integerParameter("chunk", 0);
			chunks = integerParameter("chunks", 1);
			if (chunks <= 0 || chunk < 0 || chunk >= chunks) {
				throw new IllegalArgumentException();
			}
		} catch (IllegalArgumentException exception) {
			return new ERXResponse("invalid chunk metadata", 400);
		}

		String code = transferCode(multiple ? "multiple" : "single", clientCode);
		synchronized (owner) {
			ChunkedData transfer = getChunkedDataTransferForCode(code);
			File created = null;
			try {
				if (transfer == null) {
					// Only chunk zero creates a transfer, so a late chunk for an unknown or
					// already finished code is refused instead of starting a partial file.
					if (chunk != 0) {
						return new ERXResponse("upload must start with chunk zero", 409);
					}
					created = File.createTempFile("chunked", ".tmp");
					transfer = new ChunkedData(code, created, chunks);
					addChunkedDataTransfer(transfer);
				} else if (transfer.getChunkCount() != chunks) {
					return new ERXResponse("chunk count changed during upload", 409);
				}
				// Out-of-order, repeated or after-close chunks raise IllegalStateException and map
				// to 409 while the transfer stays registered, so the client can resend the
				// expected chunk.
				transfer.writeToOutputStream(request().content().bytes(), chunk);
				if (!transfer.isComplete()) {
					return new ERXResponse("ok");
				}
				if (!transfer.close()) {
					throw new IOException("unable to finalize upload");
				}
				// The two-argument remove drops the entry only if it still maps to this transfer.
				chunksMap().remove(code, transfer);
				registerPreview(transfer.getFile());
				JSONObject result = new JSONObject();
				result.put("filename", name);
				result.put("filepath", transfer.getFile().getAbsolutePath());
				ERXResponse response = new ERXResponse(result.toString());
				response.setHeader("application/json", "content-type");
				return response;
			} catch (IllegalStateException exception) {
				return new ERXResponse("duplicate, out-of-order or closed upload", 409);
			} catch (IOException | IllegalArgumentException exception) {
				if (transfer != null) {
					chunksMap().remove(code, transfer);
					transfer.close();
					created = transfer.getFile();
				}
				if (created != null) {
					try {
						Files.deleteIfExists(created.toPath());
					} catch (IOException cleanup) {
						LOG.warn("unable to remove failed upload", cleanup);
					}
				}
				LOG.error("upload failed", exception);
				return new ERXResponse("upload failed", 500);
			}
		}
	}

}
