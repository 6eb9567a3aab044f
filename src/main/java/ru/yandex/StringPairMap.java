/*
 * Stores string pairs in parallel arrays searched linearly. put always appends, so a repeated key
 * is stored again and get returns the first match.
 */
package ru.yandex;

public final class StringPairMap
{

	public StringPairMap()
	{
		keys = new String[20];
		values = new String[20];
		size = 0;
	}

	public String get(String key)
	{
		int i = size;
		String keyArray[] = keys;
		for(int j = 0; j < i; j++)
			if(!keyArray[j].equals(key))
				continue;
			else
				return values[j];

		return null;
	}

	public void clear()
	{
		size = 0;
	}

	public void put(String key, String value)
	{
		String keyArray[] = keys;
		int i = size;
		keyArray[i] = key;
		values[i] = value;
		i++;
		size = i;
		// Once the last slot is filled, both arrays double; for example, the 20th put grows them
		// to 40.
		if(i >= keyArray.length)
		{
			String grown[] = new String[i << 1];
			System.arraycopy(keyArray, 0, grown, 0, i);
			keys = grown;
			grown = new String[size << 1];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
	}

	public String keys[];
	public String values[];
	public int size;
}
