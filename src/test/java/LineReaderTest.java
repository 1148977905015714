/*
 * Reads the resource /keyed.txt through LineReader and decodes its lines with TextCodec, then
 * checks TextCodec's two decodings on their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LineReader's header, key and lines, and TextCodec's two decodings. */
public class LineReaderTest {
	@Test
	public void readsHeaderUndoesKeyAndSplitsLines() {
		if (NDGE.midlet == null) {
			new NDGE();
		}
		// The buffer is sized to the header before the reader is made, because LineReader fills
		// Ui.buffer with the file's header. The header's first byte is then passed as the encoding
		// for every line.
		Ui.buffer = new byte[9];
		LineReader reader = new LineReader("/keyed.txt", false);
		assertArrayEquals(new byte[]{2, 0x5A, 0x13, (byte) 0xC4, 0x00, 0x7F, (byte) 0x81, (byte) 0xEE, 0x26}, Ui.buffer);
		assertEquals("Первая строка", TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
		assertFalse(reader.isEof());
		assertEquals("вторая", TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
		// The last line has no line end and is still returned whole, after which isEof turns true.
		assertEquals("третья без конца", TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
		assertTrue(reader.isEof());
		// a file that isn't there reads as empty
		reader = new LineReader("/missing.txt", false);
		assertEquals("", reader.readLine());
		assertTrue(reader.isEof());
	}

	@Test
	public void decodesWindows1251AndUtf8() throws Exception {
		String cp1251 = "Ёлка №1 — ёж, Ъъ";
		// Each string holds one byte per char, because ISO-8859-1 maps bytes 0–255 straight to
		// chars; this is the form decodeText takes. With encoding 0 the result is empty.
		assertEquals(cp1251, TextCodec.decodeText(new String(cp1251.getBytes("windows-1251"), "ISO-8859-1"), 1));
		String utf8 = "Ёлка №1 — ёж, Ъъ";
		assertEquals(utf8, TextCodec.decodeText(new String(utf8.getBytes("UTF-8"), "ISO-8859-1"), 2));
		assertEquals("", TextCodec.decodeText("abc", 0));
		// a sequence cut off at the end is dropped
		assertEquals("ab", TextCodec.decodeText("ab\u00D0", 2));
		assertEquals("ab", TextCodec.decodeText("ab\u00E2\u0084", 2));
	}
}
