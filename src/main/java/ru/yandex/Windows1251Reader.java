/*
 * Reads bytes from the wrapped stream into a reusable buffer and widens each byte to one char
 * through a fixed Windows-1251 mapping.
 */
package ru.yandex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Reader that decodes Windows-1251 encoded bytes into characters.
 */
public final class Windows1251Reader extends Reader
{

	public Windows1251Reader(InputStream inputstream)
	{
		inputStream = inputstream;
		buffer = new byte[8192];
	}

	@Override
	public void close() throws IOException
	{
		inputStream.close();
	}

	@Override
	public int read(char chars[], int i, int j) throws IOException
	{
		// The buffer grows to fit the request, so one call can fill up to j chars. A non-positive
		// k is returned with nothing written.
		if(j > buffer.length)
			buffer = new byte[j + 1];
		int k = Utils.b(inputStream, buffer, 0, Math.min(j, buffer.length));
		if(k > 0)
		{
			byte bytes[] = buffer;
			for(int l = 0; l < k; l++)
			{
				int code = bytes[l] & 0xff;
				if(code > 128)
				{
					// Bytes above 191 shift by 848, so 192 becomes 1040. A few bytes in 129..191
					// are remapped by these three steps, and each remapped result lands above 191,
					// so the later steps skip it. All other bytes, including everything up to 128,
					// pass through unchanged.
					code = code <= 191 ? code == 168 ? 1025 : ((code) == (170) ? 1028 : (code) == (175) ? 1031 : (code) == (178) ? 1030 : code) : code + 848;
					code = (code) == (179) ? 1110 : code != 180 ? ((code) == (184) ? 1105 : code) : 1169;
					code = code != 185 ? ((code) == (186) ? 1108 : (code) == (191) ? 1111 : code) : 8470;
				}
				chars[i++] = (char)code;
			}

		}
		return k;
	}

	public final InputStream inputStream;
	public byte buffer[];
}
