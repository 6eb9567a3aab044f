/*
 * Accepts a directory entry when its name ends with the suffix, case-sensitively; the directory
 * argument is ignored.
 */
package ru.yandex;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilenameFilter implements FilenameFilter
{
	
	public final String suffix;

	public SuffixFilenameFilter(String suf)
	{
		suffix = suf;
	}

	@Override
	public boolean accept(File file, String name) 
	{
		return name.endsWith(suffix);
	}
}
