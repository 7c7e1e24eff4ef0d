package tenx.common.utils;

/**
 * Small checks shared by the library. The throwing ones throw IllegalArgumentException with the
 * message given.
 */
public final class Snippets
{
	private Snippets()
	{
	}
	
	public static boolean IsNull(Object o)
	{
		return o == null;
	}
	
	public static boolean IsStringNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}
	
	public static void ThrowIfNull(Object o, String message)
	{
		if (o == null)
			throw new IllegalArgumentException(message);
	}
	
	public static void ThrowIfNullOrEmptyString(String s, String message)
	{
		if (IsStringNullOrEmpty(s))
			throw new IllegalArgumentException(message);
	}
	
	/**
	 * Throws when value is below limit.
	 */
	public static void ThrowIfLessThan(int limit, int value)
	{
		if (value < limit)
			throw new IllegalArgumentException("Value " + value + " cannot be less than " + limit + " !");
	}
}
