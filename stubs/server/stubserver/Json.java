package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see StubServer): a minimal JSON reader and writer over Map, List,
 * String, Long, Double, Boolean and null.
 */
public final class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	public static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.readValue();
		json.skipSpace();
		if (json.pos != text.length())
			throw new IllegalArgumentException("Trailing characters at " + json.pos);
		return value;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseObject(String text) {
		Object value = parse(text);
		if (!(value instanceof Map))
			throw new IllegalArgumentException("Not a JSON object");
		return (Map<String, Object>) value;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private char next() {
		if (pos >= text.length())
			throw new IllegalArgumentException("Unexpected end of JSON");
		return text.charAt(pos++);
	}

	private void expect(String word) {
		if (!text.startsWith(word, pos))
			throw new IllegalArgumentException("Expected " + word + " at " + pos);
		pos += word.length();
	}

	private Object readValue() {
		skipSpace();
		char c = next();
		switch (c) {
			case '{': {
				Map<String, Object> map = new LinkedHashMap<>();
				skipSpace();
				if (text.charAt(pos) == '}') {
					pos++;
					return map;
				}
				while (true) {
					skipSpace();
					if (next() != '"')
						throw new IllegalArgumentException("Expected a key at " + pos);
					String key = readString();
					skipSpace();
					if (next() != ':')
						throw new IllegalArgumentException("Expected ':' at " + pos);
					map.put(key, readValue());
					skipSpace();
					char d = next();
					if (d == '}')
						return map;
					if (d != ',')
						throw new IllegalArgumentException("Expected ',' at " + pos);
				}
			}
			case '[': {
				List<Object> list = new ArrayList<>();
				skipSpace();
				if (text.charAt(pos) == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(readValue());
					skipSpace();
					char d = next();
					if (d == ']')
						return list;
					if (d != ',')
						throw new IllegalArgumentException("Expected ',' at " + pos);
				}
			}
			case '"':
				return readString();
			case 't':
				pos--;
				expect("true");
				return Boolean.TRUE;
			case 'f':
				pos--;
				expect("false");
				return Boolean.FALSE;
			case 'n':
				pos--;
				expect("null");
				return null;
			default: {
				int start = pos - 1;
				while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
					pos++;
				String number = text.substring(start, pos);
				if (number.isEmpty() || "+-0123456789".indexOf(number.charAt(0)) < 0)
					throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
				if (number.contains(".") || number.contains("e") || number.contains("E"))
					return Double.parseDouble(number);
				return Long.parseLong(number);
			}
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = next();
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e); break;
			}
		}
	}

	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
