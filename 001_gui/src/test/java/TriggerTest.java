/*
 * Runs the console program Trigger with five typed answer lines and checks the eleven numbers it
 * prints, in print order. System.in and System.out are swapped for the run and restored in a
 * finally block, so a failure inside Trigger.main does not leave later code reading the fake
 * input. The printed text is split into lines, and each line holding ": " contributes the number
 * after it; other lines, such as prompts, are skipped.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TriggerTest {

	/** Hands out one answer line per read, as a terminal does while the user types. */
	static InputStream typed(String... lines) {
		return new InputStream() {
			// line is the index of the answer being handed out, and pos is how many of its bytes
			// have been sent already.
			int line, pos;

			@Override
			public int read() {
				byte[] one = new byte[1];
				// Forwards to the block read so both paths share one position; returns -1 once
				// every line is used up.
				return read(one, 0, 1) < 0 ? -1 : one[0];
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// Past the last line the stream reports end of input.
				if (line >= lines.length) return -1;
				byte[] text = (lines[line] + "\n").getBytes(StandardCharsets.US_ASCII);
				// Copies at most the rest of the current line, never bytes of the next one: for
				// "2" the text is "2\n", so a read asking for 8192 bytes gets 2 and the following
				// read starts on "0.25".
				int n = Math.min(len, text.length - pos);
				System.arraycopy(text, pos, b, off, n);
				pos += n;
				// Moves to the next answer only when the whole line, newline included, has been
				// handed out.
				if (pos == text.length) { line++; pos = 0; }
				return n;
			}
		};
	}

	@Test
	public void answersTypedInputWithTheResultsInOrder() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(typed("10 3 4 1 0.5", "6 2 2 1", "2", "0.25", "5 0 0 4 0 0"));
			System.setOut(new PrintStream(printed, true));
			Trigger.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		List<Double> values = new ArrayList<>();
		// \R matches any line break, so the split works whatever separator println used.
		for (String l : printed.toString().split("\\R")) {
			int colon = l.indexOf(": ");
			if (colon >= 0) values.add(Double.parseDouble(l.substring(colon + 2)));
		}
		// wing: 30 - 0.5*6*2 = 24; 100/24; MAC at x = 25.5/12 = 2.125 is 3 - (4/6)*0.125
		assertEquals(24, values.get(0), 1e-9);
		assertEquals(100.0 / 24, values.get(1), 1e-9);
		assertEquals(3 - 0.125 * 4 / 6, values.get(2), 1e-9);
		// suggested horizontal area 0.5 * 24
		assertEquals(12, values.get(3), 1e-9);
		// stabiliser 6 by 2, root 2 tip 1: 12 - 0.5*4*1 = 10; 36/10; MAC at x = 6.67/5 = 4/3: 2 - (2/4)*(1/3)
		assertEquals(10, values.get(4), 1e-9);
		assertEquals(3.6, values.get(5), 1e-9);
		assertEquals(2 - 0.5 / 3, values.get(6), 1e-9);
		// tail arm 2 * MAC * 24 / 12
		double tailArm = 2 * (3 - 0.125 * 4 / 6) * 24 / 12;
		assertEquals(tailArm, values.get(7), 1e-9);
		// vertical area 0.25 * 10 * 24 / (2 * tail arm)
		assertEquals(0.25 * 10 * 24 / (2 * tailArm), values.get(8), 1e-9);
		// one panel over the whole half span at 4 degrees
		assertEquals(4, values.get(9), 1e-9);
		assertEquals(1.7 * tailArm * 4 / 10, values.get(10), 1e-9);
		// Exactly eleven values, so any extra printed result fails the test.
		assertEquals(11, values.size());
	}
}
