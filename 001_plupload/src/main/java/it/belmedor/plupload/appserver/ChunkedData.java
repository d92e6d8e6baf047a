/*
 * Writes an upload that arrives as numbered chunks into one output stream, usually a file, and
 * records which chunk indexes have been written. Each writeToOutputStream call appends its bytes
 * in call order and sets that chunk's flag; the chunk index does not choose a position in the
 * file, so the file holds chunks in the order they were written. close flushes and closes the
 * stream and reports whether every flag was set, which PLAction uses to log incomplete transfers.
 * Writes and close are synchronized on the instance, so concurrent requests for one transfer run
 * one at a time.
 */
package it.belmedor.plupload.appserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedData {
	
    /**
     * Key under which PLAction registers the transfer; the file constructor falls back to the file
     * name when it is null.
     */
    protected String code = null;
    protected long length = -1;
    /**
     * Running byte total and count of successful writes; PLAction reads writes to tell whether a
     * transfer with this code has already started.
     */
    protected long written = 0;
    protected long writes = 0;

    protected OutputStream outputStream = null;
    /**
     * One flag per expected chunk; its length fixes the valid chunk indexes, 0 to chunkcount-1.
     */
    private boolean[] chunkDone = null;
    
    /**
     * The stream is opened before the code is checked, and any failure to open it is swallowed and
     * turned into the IllegalArgumentException below. Opening a FileOutputStream truncates an
     * existing file.
     */
    public ChunkedData (String code, final File file, final int chunkcount) {
    	this.chunkDone = new boolean[chunkcount];
		try {
			this.outputStream = new FileOutputStream(file);
			this.file = file;
		} catch (Exception e) {
		}
        if (null == this.outputStream) {
            throw new IllegalArgumentException("the output stream must be supplied for a data transfer");
        }
        this.code = code;
        if (this.code == null) {
            this.code = file.getName();
        }
        if (this.code == null && file == null) {
            throw new NullPointerException("the code is null");
        }
    }

    /**
     * A stream-only transfer expects a single chunk, so close reports success only after a write
     * with chunk 0.
     */
    public ChunkedData(String code, OutputStream outputStream) {
        this.outputStream = outputStream;
        if (null == this.outputStream) {
            throw new IllegalArgumentException("the output stream must be supplied for a data transfer");
        }
        this.code = code;
        if (this.code == null) {
            throw new NullPointerException("the code is null");
        }
        this.chunkDone = new boolean[1];
    }

    private File file;
    
    public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setLength(long value) {
        length = value;
    }

    public long getLength() {
        return length;
    }

    public String getCode() {
        return code;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream value) {
        outputStream = value;
    }

    /**
     * chunk must be a valid index into chunkDone. On an IOException the stream is closed and
     * dropped, so every later call fails with the "closed" exception instead of writing into a
     * broken stream.
     */
    public synchronized void writeToOutputStream(byte[] b, int chunk) throws Exception {
        OutputStream os = getOutputStream();

        if (null != os) {
            try {
                os.write(b);
                os.flush();
                this.chunkDone[chunk] = true;
            } catch (IOException ioe) {
                try {
                    os.close();
                } catch (IOException ioe2) {
                }
                outputStream = null;
                throw new Exception("an IO error has occured processing the clip data transfer '" + getCode() + "' on write #" + writes, ioe);
            }
        } else {
            throw new Exception("attempt to write to the clip data transfer '" + getCode() + "' after the clip data transfer was closed.");
        }
        // Counters move only after a successful write, so writes in the IO error message is the
        // number of earlier successful writes.
        written += b.length;
        writes += 1;
        boolean shouldLog = false;
        if (writes < 5) {
            // write 1,2,3,4
            shouldLog = true;
        } else if (writes < 100) {
            // write 25, 50, 75
            shouldLog = 0 == (writes % 25);
        } else if (writes < 1000) {
            // write 250, 500, 750
            shouldLog = 0 == (writes % 250);
        } else {
            // write 2500, 5000, 7500, ...
            shouldLog = 0 == (writes % 2500);
        }
        if (shouldLog) {
            StringBuffer sb = new StringBuffer();
            sb.append("write #");
            sb.append(Long.toString(writes));
            sb.append(" has written ");
            sb.append(Integer.toString(b.length));
            sb.append("bytes to the clip data transfer with code '");
            sb.append(getCode());
            sb.append("'");
            if (writes > 1) {
                sb.append(" totalling ");
                sb.append(Long.toString(written));
                sb.append("bytes this far.");
            }
        }
    }

    public synchronized boolean close() {
        OutputStream os = getOutputStream();

        if (null != os) {
            try {
                os.flush();
                os.close();
            } catch (IOException ioe) {
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("closing clip data transfer with code '");
        sb.append(getCode());
        sb.append("'");
        if (0 != writes) {
            sb.append(" have written ");
            sb.append(Long.toString(written));
            sb.append("bytes in ");
            sb.append(Long.toString(writes));
            sb.append(" writes.");
        }
        
        // true only if every chunk has been written
        boolean wellDone = false;
        // With zero chunks the loop never runs and the result stays false; with flags [true,
        // false, true] it stops at index 1 and returns false.
        for (boolean b : this.chunkDone) {
        	wellDone = b;
        	if (!wellDone) break;
        }
        return wellDone;
    }
}
