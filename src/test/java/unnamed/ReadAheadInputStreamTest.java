package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ReadAheadInputStreamTest {

	static final byte[] DATA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	@Test
	public void readsInOrderAcrossRefillsAndCountsBufferedBytes() throws IOException {
		ReadAheadInputStream in = new ReadAheadInputStream(new ByteArrayInputStream(DATA), 4);
		assertEquals(0, in.read());
		assertEquals(9, in.available()); // 3 buffered, 6 in the source
		byte[] b = new byte[8];
		// 3 from the buffer, then 5 straight from the source, since that is more than the buffer holds
		assertEquals(8, in.read(b, 0, 8));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, b);
		assertEquals(9, in.read());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(b, 0, 8));
	}

	@Test
	public void readStopsWhenTheSourceHasNothingAvailable() throws IOException {
		ReadAheadInputStream in = new ReadAheadInputStream(new ByteArrayInputStream(DATA) {
			public int available() {
				return 0;
			}
		}, 4);
		assertEquals(0, in.read());
		byte[] b = new byte[8];
		assertEquals(3, in.read(b, 0, 8)); // only what was buffered
		assertArrayEquals(new byte[] { 1, 2, 3, 0, 0, 0, 0, 0 }, b);
	}
}
