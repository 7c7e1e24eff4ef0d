/*
 * Formats a Joda DateTime with one pattern and parses a string by trying several patterns in turn;
 * both reject null or empty input with IllegalArgumentException before any formatting is tried.
 */
package tenx.common.utils.datetime;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import tenx.common.utils.Snippets;

public final class DateTimeUtilities
{
	private DateTimeUtilities()
	{
	}
	
	public static String GetStringFromDate(DateTime date, String pattern)
	{
		Snippets.ThrowIfNull(date, "date cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(pattern, "pattern cannot be null or empty !");
		
		return DateTimeFormat.forPattern(pattern).print(date);
	}
	
	/**
	 * Returns the parse of the first pattern that fits, and throws IllegalArgumentException when
	 * none does.
	 */
	public static DateTime GetDateFromString(String date, String[] patterns)
	{
		Snippets.ThrowIfNullOrEmptyString(date, "date cannot be null or empty !");
		Snippets.ThrowIfNull(patterns, "patterns cannot be null !");
		
		for (String pattern : patterns)
		{
			try
			{
				// withOffsetParsed keeps the string's own offset rather than the default zone; a
				// pattern that fails to compile or to match throws IllegalArgumentException, and
				// the loop moves on to the next.
				return DateTimeFormat.forPattern(pattern).withOffsetParsed().parseDateTime(date);
			}
			catch (IllegalArgumentException e)
			{
				// Try the next pattern.
			}
		}
		
		throw new IllegalArgumentException("Date : " + date + " fits none of the patterns !");
	}
}
