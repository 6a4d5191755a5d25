/*
 * Parses JSON array text by index: each method takes the position where its token starts and
 * returns the position just after it. parseArray chains parseString and parseValue to build a list
 * of String, Boolean, null, Integer and Double elements. Whitespace between tokens is not skipped.
 */
package db;

import java.util.ArrayList;
import java.util.List;

public class JSON
{
	public static List<Object> parseArray(String s, int i)
	{
		List<Object> array = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		if (i < s.length()) {
			if (s.charAt(i) == '[') {
				i++;
			}
			while (s.charAt(i) != ']') {
				if (s.charAt(i) == '"') {
					sb.setLength(0);
					i = parseString(s, i, sb);
					array.add(sb.toString());
				}
				else {
					int begin = i;
					i = parseValue(s, i);
					// Bare tokens are typed by first letter f, t or n; anything else is a number,
					// an Integer unless it holds '.', 'e' or 'E', so [1,2.5,"a"] gives 1, 2.5 and
					// "a".
					if (s.charAt(begin) == 'f') {
						array.add(false);
					}
					else if (s.charAt(begin) == 't') {
						array.add(true);
					}
					else if (s.charAt(begin) == 'n') {
						array.add(null);
					}
					else {
						String value = s.substring(begin, i);
						if (value.indexOf('.') == -1 && value.indexOf('e') == -1 && value.indexOf('E') == -1) {
							array.add(Integer.valueOf(value));
						}
						else {
							array.add(Double.valueOf(value));
						}
					}
				}
				if (i == s.length()) {
					break;
				}
				if (s.charAt(i) == ',') {
					i++;
				}
			}
			if (i < s.length() && s.charAt(i) == ']') {
				i++;
			}
		}
		return array;
	}
	public static int parseString(String s, int i, StringBuilder sb)
	{
		char c;
		for (i++, c = s.charAt(i); c != '"'; i++, c = s.charAt(i)) {
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'f') {
					c = '\f';
				}
				else if (c == 'n') {
					c = '\n';
				}
				else if (c == 'r') {
					c = '\r';
				}
				else if (c == 't') {
					c = '\t';
				}
				else if (c == 'u') {
					c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			sb.append(c);
		}
		return i + 1;
	}
	public static int parseValue(String s, int i)
	{
		char c = s.charAt(i);
		while (c != ',' && c != '}' && c != ']') {
			if (++i == s.length()) {
				break;
			}
			c = s.charAt(i);
		}
		return i;
	}
}
