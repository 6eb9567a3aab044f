/*
 * Supplies a fixed locale tag that never varies between calls.
 */
package ru.yandex;

public class LocaleInfo
{

	public static String getLocaleTag()
	{
		return "ru-RU";
	}

}
