/*
 * Receives chunked file uploads as direct actions and serves uploaded images back for preview.
 * Upload state lives in one static map from transfer code to ChunkedData, shared by all requests:
 * a chunk request looks up its transfer or creates one on a new temporary file, appends the bytes,
 * and on the last chunk closes the transfer, removes it from the map and answers with JSON holding
 * the file name and absolute path. previewAction streams back files from the temporary folder,
 * where these uploads are created.
 */
package it.belmedor.plupload.appserver;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;

import er.extensions.appserver.ERXDirectAction;
import er.extensions.appserver.ERXResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PLAction extends ERXDirectAction {

	/**
	 * Created lazily by chunksMap; closeAllChunkedDataTransfers sets it to null so the next access
	 * starts with an empty map.
	 */
	protected static Map < String, ChunkedData > _chunksMap;

	public static synchronized NSArray < ChunkedData > getAllChunkedDataTransfers() {
		return new NSArray < ChunkedData > (chunksMap().values());
	}

	public static synchronized Map < String, ChunkedData > chunksMap() {
		if (_chunksMap == null) {
			_chunksMap = new ConcurrentHashMap < String, ChunkedData > ();
		}
		return _chunksMap;
	}

	public static synchronized void setChunksMap(HashMap < String, ChunkedData > val) {
		_chunksMap = val;
	}

	/**
	 * The code is the uuid form value in uploadAction and the uid or derived key in
	 * multipleUploadAction.
	 */
	public static synchronized ChunkedData getChunkedDataTransferForCode(final String code) {
		if (null == chunksMap()) {
			return null;
		}
		return chunksMap().get(code);
	}

	public static synchronized void addChunkedDataTransfer(final ChunkedData value) {
		chunksMap().put(value.getCode(), value);
	}

	/**
	 * The transfer is closed before its entry is removed; an incomplete transfer is only logged,
	 * its file is kept and the entry is still removed. An unknown code raises Error, which the
	 * actions' catch clauses for Exception do not intercept.
	 */
	public void closeChunkedDataTransferForCode(String code) {
		ChunkedData cdf = getChunkedDataTransferForCode(code);

		if (null == cdf) {
			throw new Error("the chunked data transfer for the code '" + code + "' was not able to be found in order to close it.");
		}
		boolean result = cdf.close();
		if (!result) {
			LOG.error("File " + cdf.getFile().getName() + " with code " + cdf.getCode() + " incomplete transfer!");
		}
		chunksMap().remove(code);
	}

	/**
	 * this closes all chunked data transfers
	 *
	 */
	public void closeAllChunkedDataTransfers() {
		// Closes each transfer without checking completeness or deleting files, then drops the
		// whole map.
		if (null != chunksMap()) {
			Iterator < ChunkedData > dtI = chunksMap().values().iterator();
			while (dtI.hasNext()) {
				ChunkedData dt = dtI.next();
				dt.close();
			}
		}
		setChunksMap(null);
	}

	public PLAction(WORequest r) {
		super(r);
	}

	private static final Logger LOG = Logger.getLogger(PLAction.class);

	public WOActionResults previewAction() throws IOException {
		// file-path is meant to be a filepath returned by the upload actions; file-ext only picks
		// the content type, defaulting to image/jpeg.
		String filePath = request().stringFormValueForKey("file-path");
		String fileExt = request().stringFormValueForKey("file-ext");
		if (filePath == null) {
			return new ERXResponse("no file-path", 500);
		} else {
			// Both sides are canonicalized, so "..", symbolic links and relative forms are
			// resolved before comparing; with the temporary folder at /tmp, /tmp/chunked1.tmp
			// passes while /tmp/sub/x.png fails because its parent is /tmp/sub.
			File f = new File(filePath);
			// only files in the temporary folder, where the uploads are written, are served
			if (f.exists() && new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
				FileInputStream fis = new FileInputStream(f);
				ERXResponse resp = new ERXResponse();
				// Streams the file in 512-byte reads and uses its length as the content length.
				resp.setContentStream(fis, 512, f.length());
				String mime = "image/jpeg";
				if ("png".equalsIgnoreCase(fileExt)) mime = "image/png";
				if ("gif".equalsIgnoreCase(fileExt)) mime = "image/gif";
				// WebObjects setHeader takes the value first, then the header name.
				resp.setHeader(mime, "Content-Type");
				return resp;
			} else {
				return new ERXResponse("not found", 404);
			}
		}
	}

	public WOActionResults uploadAction() {
		// All chunks of one file must carry the same uuid to reach the same transfer.
		String uid = request().stringFormValueForKey("uuid");
		byte[] bytes = request().content().bytes();
		String name = (String) request().formValueForKey("name");
		String finalFilepath = (String) request().formValueForKey("finalFilepath");
		if (finalFilepath != null) {
			return new ERXResponse("client-selected destination is not allowed", 400);
		}
		if (uid == null) {
			return new ERXResponse("missing upload identifier", 400);
		}

		ChunkedData cdt = getChunkedDataTransferForCode(uid);

		// A missing or non-numeric chunk counts as 0 and a missing or non-numeric chunks as 1, so
		// a plain single-request upload is one complete chunk.
		Integer chunk = 0;
		try {
			chunk = Integer.parseInt((String) request().formValueForKey("chunk"));
		} catch (Exception e) {}

		Integer chunks = 1;
		try {
			chunks = Integer.parseInt((String) request().formValueForKey("chunks"));
		} catch (Exception e) {}
		if (chunk == null || chunks == null) {
			return new ERXResponse("ok");
		}

		// A chunk 0 arriving for a code that already has writes means the client started over; the
		// old stream is closed and its map entry is replaced by the put in addChunkedDataTransfer.
		if (null != cdt && chunk == 0 && cdt.writes > 0) { // a new upload releases the one left unfinished
			cdt.close();
			cdt = null;
		}
		if (null == cdt) {
			try {
				File dest;
				if (finalFilepath != null) {
					File f = new File(finalFilepath);
					boolean existParentFolder = f.getParentFile().exists();
					if (existParentFolder) {
						dest = f;
					} else {
						dest = File.createTempFile("chunked", ".tmp");
					}
				} else {
					// createTempFile places the file in java.io.tmpdir, the folder previewAction
					// serves from.
					dest = File.createTempFile("chunked", ".tmp");
				}
				cdt = new ChunkedData(uid, dest, chunks);
				addChunkedDataTransfer(cdt);
			} catch (Exception e) {
				e.printStackTrace();
				return new ERXResponse("errore creazione chunked data", 500);
			}
		}

		try {
			cdt.writeToOutputStream(bytes, chunk);
		} catch (Exception lee) {
			lee.printStackTrace();
			this.closeChunkedDataTransferForCode(uid);
			return new ERXResponse("unable to append to data transfer from direct action", 500);
		}

		// With chunks = 3 the transfer completes on chunk 2; cdt stays usable after removal from
		// the map, so its file path can still go into the reply.
		if (chunk + 1 == chunks) { // received the last chunk
			this.closeChunkedDataTransferForCode(uid);
			JSONObject o = new JSONObject();
			o.put("filename", name);
			o.put("filepath", cdt.getFile().getAbsolutePath());
			LOG.debug("upload done: " + o.toString());
			ERXResponse resp = new ERXResponse(o.toString());
			resp.setHeader("application/json", "content-type");
			return resp;
		} else {
			return new ERXResponse("ok");
		}
	}

	public WOActionResults multipleUploadAction() {
		try {
			byte[] bytes = request().content().bytes();
			String name = request().stringFormValueForKey("name");
			// A uid, when given, is used as the transfer code directly.
			String code = request().stringFormValueForKey("uid");
			String queue = request().stringFormValueForKey("uuid");
			if (code == null && queue != null && name != null) { // no uid: the queue's uuid and the file name
				// The length prefix keeps queue and name apart: queue "ab" with name "ca.jpg"
				// gives "2:abca.jpg", queue "abc" with name "a.jpg" gives "3:abca.jpg".
				code = queue.length() + ":" + queue + name;
			}
			if (code == null) {
				return new ERXResponse("missing upload identifier", 400);
			}
			ChunkedData cdt = getChunkedDataTransferForCode(code);

			String _chunk = request().stringFormValueForKey("chunk");
			String _chunks = request().stringFormValueForKey("chunks");
			// Unlike uploadAction, a non-numeric chunk or chunks throws here and reaches the outer
			// catch as a 500 "error" response.
			Integer chunk = _chunk != null ? Integer.parseInt(_chunk) : 0;
			Integer chunks = _chunks != null ? Integer.parseInt(_chunks) : 1;
			if (chunk == null || chunks == null) {
				return new ERXResponse("ok");
			}

			if (null != cdt && chunk == 0 && cdt.writes > 0) { // a new upload releases the one left unfinished
				cdt.close();
				cdt = null;
			}
			if (null == cdt) {
				try {
					File tmp = File.createTempFile("chunked", ".tmp");
					cdt = new ChunkedData(code, tmp, chunks);
					addChunkedDataTransfer(cdt);
				} catch (Exception e) {
					e.printStackTrace();
					return new ERXResponse("errore creazione chunked data", 500);
				}
			}

			try {
				cdt.writeToOutputStream(bytes, chunk);
			} catch (Exception lee) {
				lee.printStackTrace();
				this.closeChunkedDataTransferForCode(code);
				return new ERXResponse("unable to append to data transfer from direct action", 500);
			}

			if (chunk + 1 == chunks) { // received the last chunk
				this.closeChunkedDataTransferForCode(code);
				String done = new JSONObject().put("filename", name).put("filepath", cdt.getFile().getAbsolutePath()).toString();
				LOG.info("upload done: " + done);
				ERXResponse resp = new ERXResponse(done);
				resp.setHeader("application/json", "content-type");
				return resp;
			} else {
				return new ERXResponse("ok");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ERXResponse("error", 500);
		}
	}
}
