// Stand-in backend (tests only): a small multipart/form-data reader.
package kr.co.brabevex.chat.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {
	static void parse(byte[] body, String contentType, Call c) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!m.find())
			return;
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			part(Arrays.copyOfRange(body, start, next), c);
			pos = next;
		}
	}

	private static void part(byte[] p, Call c) {
		byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int h = indexOf(p, sep, 0);
		if (h < 0)
			return;
		String headers = new String(p, 0, h, StandardCharsets.UTF_8);
		int end = p.length;
		if (end >= 2 && p[end - 2] == '\r' && p[end - 1] == '\n')
			end -= 2;
		byte[] data = Arrays.copyOfRange(p, h + 4, end);
		Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
		if (!name.find())
			return;
		Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
		if (file.find()) {
			c.files.put(name.group(1), data);
			c.fileNames.put(name.group(1), file.group(1));
		} else {
			c.fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
