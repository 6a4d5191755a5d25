/*
 * Accumulates a path in a StringBuilder and puts File.separatorChar between segments.
 */
package web;

import java.io.File;

/**
 * Builds a file path from segments.
 */
public class FilePathStringBuilder
{
	private StringBuilder m_path = new StringBuilder();

	public FilePathStringBuilder(String path)
	{
		if (path != null) {
			m_path.append(path);
		}
	}

	public FilePathStringBuilder append(String segment)
	{
		if (m_path.length() > 0 && m_path.charAt(m_path.length() - 1) != File.separatorChar) {
			m_path.append(File.separatorChar);
		}
		// A leading separator is dropped only when the path is non-empty. Where the separator is
		// '/', "a" then "/b" gives "a/b", while an empty builder keeps "/b" as given.
		m_path.append(segment.startsWith(File.separator) && m_path.length() > 0 ? segment.substring(1) : segment);
		return this;
	}

	@Override
	public String toString()
	{
		return m_path.toString();
	}
}
