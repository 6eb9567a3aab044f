/*
 * Hands out increasing ints, starting at 0, under the class lock.
 */
package ru.yandex;

/**
 * Thread-safe incrementing counter.
 */
public class SequenceCounter
{

	public SequenceCounter()
	{
	}

	public static int counter;

	public synchronized static int next()
	{
		return counter++;
	}
}
