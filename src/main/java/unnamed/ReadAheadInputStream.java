package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
* Implement read-ahead buffer for given input stream.
* Always attempts to read up to buffer size even if less requested
*/

public final class ReadAheadInputStream extends InputStream {

	public InputStream source;
	public byte[] buffer;
	public int count;
	public int pos;

	// buffering constructor
	public ReadAheadInputStream(InputStream source, int bufSize) {
		this.source = source;
		buffer = new byte[bufSize]; 
	}

// try to fill buffer
  private void fill() throws IOException {
  				pos = 0;
  				// At end of stream count becomes -1, which is why callers test count <= 0 rather
  				// than == 0.
  				count = source.read(buffer);
  }

	public int read() throws IOException {
  	// fill if needed
	  if (pos >= count) {
	  	fill();
	    if (count <= 0) {
	    	return -1;
	    }
	  }
	  
	  return buffer[pos++] & 0xFF;
	}


// try to read from buffer
	private int readBuffered(byte[] b, int off, int len) throws IOException {

		// fill if needed
	  int rem;
		if ((rem = count - pos) <= 0) {
		  // special case - if len exceeds buffer, don't buffer, to avoid
		  // copying twice to get direct from source
		  if (len >= buffer.length) {
		  	// A large read bypasses the buffer only when the buffer is empty. Buffered bytes are
		  	// always handed out first, so order is kept.
		  	return source.read(b, off, len);
		  }
		  fill();
	    if (count <= 0) {
	    	return -1;
	    }
		  
		  rem = count - pos;
		}

		// ok, fill succeeded. read of all that is remaining up to max of len
		len = rem < len ? rem : len;
  	System.arraycopy(buffer, pos, b, off, len);
  	pos += len;
  	return len;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		
		int total = readBuffered(b, off, len);
	  if (total <= 0)
	  	return total;
	  
	  // The loop stops as soon as the source has nothing available, so a read blocks at most once,
	  // for its first chunk.
	  while (total < len) {
	    // keep reading only while the source has data available
	    if (source.available() <= 0)
	 				break;
	    int n = readBuffered(b, off + total, len - total);
	    if (n <= 0)
	    	break;
		  total += n;
	  }
	  return total;
	}

	public int available() throws IOException {
	  // This includes bytes already buffered, which the source itself no longer reports.
	  return (count - pos) + source.available();
	}

	// close read-ahead, buffer, and underlying stream
	public void close() throws IOException {
		// A second close does nothing.
		if (source == null) return;
	  source.close();
	  source = null;
	  buffer = null;
	}	

}
