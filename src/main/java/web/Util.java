/*
 * Static helpers used across the web code for text, arrays, dates and files; none of them keeps
 * any state.
 */
package web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Util
{
	public static boolean areEqual(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * @return the age in years of someone born on birthday
	 */
	public static String calcAge(Calendar birthday)
	{
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		// The age drops by one until the birthday has come this year: born 10 May 1990 and today 9
		// May 2024 gives 34, then 33.
		if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) || today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return Integer.toString(age);
	}

	public static String deleteAll(String s, char c)
	{
		return s.replace(String.valueOf(c), "");
	}

	/**
	 * Escapes s for a double quoted JavaScript or JSON string.
	 */
	public static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only these six characters are escaped; other control characters pass through
			// unchanged.
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeDoubleQuotes(String s)
	{
		return s.replace("\"", "\\\"");
	}

	/**
	 * @return true when a browser shows the file as text or HTML
	 */
	public static boolean fileIsViewable(String filename)
	{
		String f = filename.toLowerCase();
		return f.endsWith(".htm") || f.endsWith(".html") || f.endsWith(".txt");
	}

	public static String getMonthNameShort(int month)
	{
		// month is zero-based as in Calendar, so 0 gives "Jan"; getShortMonths has 13 entries, the
		// last of them empty.
		return new DateFormatSymbols(Locale.US).getShortMonths()[month];
	}

	public static RuntimeException getRuntimeException(Exception e)
	{
		return new RuntimeException(e);
	}

	public static int indexOf(int[] a, int i)
	{
		for (int j = 0; j < a.length; j++) {
			if (a[j] == i) {
				return j;
			}
		}
		return -1;
	}

	public static int indexOf(String[] a, String s)
	{
		for (int i = 0; i < a.length; i++) {
			// Every element must be non-null, since equals is called on it.
			if (a[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	public static String[] insert(String[] a, String s, int index)
	{
		String[] b = new String[a.length + 1];
		// index may be 0 through a.length: [x,y] with z at 1 gives [x,z,y].
		System.arraycopy(a, 0, b, 0, index);
		b[index] = s;
		System.arraycopy(a, index, b, index + 1, a.length - index);
		return b;
	}

	public static String join(String separator, List<?> list)
	{
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : list) {
			if (!first) {
				sb.append(separator);
			}
			first = false;
			// Elements are appended through String.valueOf, so a null element shows as "null".
			sb.append(o);
		}
		return sb.toString();
	}

	public static String join(String separator, String[] a)
	{
		return a == null ? null : String.join(separator, a);
	}

	public static String newlines2BRs(String s)
	{
		// "\r\n" is replaced first so that one pair gives one break; a lone "\r" stays.
		return s.replace("\r\n", "<br />").replace("\n", "<br />");
	}

	public static String pluralize(String s)
	{
		// "box" gives "boxes"; "city" gives "cities", but "day" gives "days" because a vowel
		// precedes the y.
		if (s.endsWith("s") || s.endsWith("x") || s.endsWith("ch") || s.endsWith("sh")) {
			return s + "es";
		}
		if (s.endsWith("y") && s.length() > 1 && "aeiou".indexOf(s.charAt(s.length() - 2)) == -1) {
			return s.substring(0, s.length() - 1) + "ies";
		}
		return s + "s";
	}

	public static List<String> readFile(String path)
	{
		try {
			return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String remove(String s, String substring)
	{
		return s.replace(substring, "");
	}

	public static String[] remove(String[] a, int index)
	{
		String[] b = new String[a.length - 1];
		System.arraycopy(a, 0, b, 0, index);
		// Removing index 1 of [x,z,y] copies [x] and then [y], giving [x,y].
		System.arraycopy(a, index + 1, b, index, a.length - index - 1);
		return b;
	}

	/**
	 * Scrambles the printable characters of s with key; scrambling the result with the same key
	 * gives s back.
	 */
	public static String scramble(String s, int key)
	{
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 32 && c < 127) {
				// Only characters 32 through 126 change, each mapped to 32 + floorMod(key + 7i -
				// (c - 32), 95). Applying the map again returns the input: with key 0 and i 0, 'A'
				// (33) becomes 32 + 62 = '^', and '^' (62) becomes 32 + 33 = 'A'.
				c = (char)(32 + Math.floorMod(key + i * 7 - (c - 32), 95));
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String singularize(String s)
	{
		if (s.endsWith("ies")) {
			// "cities" gives "city".
			return s.substring(0, s.length() - 3) + "y";
		}
		if (s.endsWith("ses") || s.endsWith("xes") || s.endsWith("ches") || s.endsWith("shes")) {
			// The "es" is dropped: "boxes" gives "box".
			return s.substring(0, s.length() - 2);
		}
		// A word ending in "ss" such as "glass" is returned unchanged.
		if (s.endsWith("s") && !s.endsWith("ss")) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Reverses escape.
	 */
	public static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash before any other character, such as \" or \\, yields that character; a
			// trailing lone backslash stays.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'f': c = '\f'; break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
