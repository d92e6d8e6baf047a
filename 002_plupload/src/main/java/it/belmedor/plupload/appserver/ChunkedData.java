/*
 * Writes an upload's chunks, in strict index order, to one output stream, and tracks whether every
 * expected chunk arrived before the stream was closed. Callers feed chunks through
 * writeToOutputStream and then call close, whose result says whether the transfer finished without
 * error. A write or close failure marks the transfer failed for good.
 */
package it.belmedor.plupload.appserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class ChunkedData {
	private File file;

	private final int chunkCount;

	/**
	 * Index of the only chunk accepted next; it equals chunkCount once all chunks are written,
	 * e.g. 3 after chunks 0, 1 and 2 of a three-chunk upload.
	 */
	private int nextChunk;

	private boolean closed;

	private boolean failed;

	protected String code;

	/**
	 * Stays -1 until setLength is called; nothing here derives it from the bytes written.
	 */
	protected long length = -1;

	protected long written;

	protected long writes;

	protected OutputStream outputStream;

	/**
	 * A null code falls back to the file name. The file is opened and truncated at once, and an
	 * open failure surfaces as IllegalArgumentException.
	 */
	public ChunkedData(String code, File file, int chunkcount) {
		if (chunkcount <= 0) {
			throw new IllegalArgumentException("chunk count must be positive");
		}
		this.file = Objects.requireNonNull(file, "file");
		this.code = code == null ? file.getName() : code;
		this.chunkCount = chunkcount;
		try {
			this.outputStream = new FileOutputStream(file);
		} catch (IOException exception) {
			throw new IllegalArgumentException("unable to open upload file", exception);
		}
	}

	/**
	 * Wraps a caller's stream as a one-chunk transfer with no file, so only chunk 0 is accepted.
	 */
	public ChunkedData(String code, OutputStream outputStream) {
		this.code = Objects.requireNonNull(code, "code");
		this.outputStream = Objects.requireNonNull(outputStream, "outputStream");
		this.chunkCount = 1;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setLength(long value) {
		this.length = value;
	}

	public long getLength() {
		return this.length;
	}

	public String getCode() {
		return code;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public synchronized void setOutputStream(OutputStream value) {
		if (closed || writes != 0) {
			throw new IllegalStateException("transfer already started or closed");
		}
		this.outputStream = Objects.requireNonNull(value, "outputStream");
	}

	public int getChunkCount() {
		return chunkCount;
	}

	public synchronized boolean isComplete() {
		return !failed && nextChunk == chunkCount;
	}

	public synchronized void writeToOutputStream(byte[] bytes, int chunk) throws IOException {
		Objects.requireNonNull(bytes, "bytes");
		if (chunk < 0 || chunk >= chunkCount) {
			throw new IllegalArgumentException("chunk index out of range");
		}
		if (closed || failed || outputStream == null) {
			throw new IllegalStateException("transfer is closed");
		}
		if (chunk != nextChunk) {
			throw new IllegalStateException("duplicate or out-of-order chunk; expected " + nextChunk);
		}
		try {
			this.outputStream.write(bytes);
			this.outputStream.flush();
			nextChunk++;
			writes++;
			written += bytes.length;
		} catch (IOException exception) {
			failed = true;
			close();
			throw exception;
		}
	}

	public synchronized boolean close() {
		if (!closed) {
			closed = true;
			if (outputStream == null) {
				failed = true;
			} else {
				try {
					outputStream.flush();
				} catch (IOException exception) {
					failed = true;
				}
				try {
					outputStream.close();
				} catch (IOException exception) {
					failed = true;
				}
				outputStream = null;
			}
		}
		// Closing early yields false because nextChunk is still below chunkCount; repeated calls
		// just report the same state.
		return isComplete();
	}

}
