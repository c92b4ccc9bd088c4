package com.daltenex.ltxmllib12;

/**
 * The outcome of comparing two date/time or duration values. Values are shared
 * instances and are compared by identity.
 */
public final class CompareResult
{
	/**
	 * Both values denote the same point (or length) in time
	 */
	public static final CompareResult equal = new CompareResult("equal");

	/**
	 * The first value comes before the second
	 */
	public static final CompareResult lessThan = new CompareResult("lessThan");

	/**
	 * The first value comes after the second
	 */
	public static final CompareResult greaterThan = new CompareResult("greaterThan");

	/**
	 * The order cannot be told (e.g. one value has a time zone and the other has not)
	 */
	public static final CompareResult indeterminate = new CompareResult("indeterminate");

	private final String name;

	private CompareResult(String nameIn)
	{
		name = nameIn;
	}

	public final String toString()
	{
		return name;
	}
}
