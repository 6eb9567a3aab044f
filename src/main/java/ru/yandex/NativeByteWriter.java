/*
 * Appends floats, ints and length-prefixed UTF-8 strings to a direct buffer in native byte order.
 * The capacity doubles whenever a write would not fit. Growth replaces the buffer field, so a
 * reference taken earlier does not see later writes.
 */
package ru.yandex;

import java.io.UnsupportedEncodingException;

/**
 * Growable direct ByteBuffer in native byte order.
 */

public final class NativeByteWriter
{

	public NativeByteWriter()
	{
		buffer = java.nio.ByteBuffer.allocateDirect(1).order(java.nio.ByteOrder.nativeOrder());
	}

	public NativeByteWriter(java.nio.ByteBuffer buffer2)
	{
		if(!buffer2.isDirect())
		{
			throw new IllegalArgumentException("byteBuffer should be direct");
		} else
		{
			buffer = buffer2.order(java.nio.ByteOrder.nativeOrder());
			// Writing starts at index 0 whatever the passed buffer's position was. order() sets
			// the order on that same buffer object.
			buffer.rewind();
			return;
		}
	}

	private void ensureCapacity(int i)
	{
		int size = buffer.position() + i;
		int capacity = buffer.capacity();
		if(capacity < size)
		{
			// For example, with capacity 4 and position 3, writeInt needs 7 bytes, so the capacity
			// doubles to 8.
			do
				capacity <<= 1;
			while(capacity < size);
			int pos = buffer.position();
			java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(capacity).order(java.nio.ByteOrder.nativeOrder());
			// Rewind so the copy starts at index 0, then restore the position so writing resumes
			// where it stopped.
			buffer.rewind();
			byteBuffer.put(buffer);
			byteBuffer.position(pos);
			buffer = byteBuffer;
		}
	}

	public final void writeFloat(float x)
	{
		ensureCapacity(4);
		buffer.putFloat(x);
	}

	public final void writeInt(int i)
	{
		ensureCapacity(4);
		buffer.putInt(i);
	}

	public final void writeString(String s)
	{
		if(s == null)
		{
			writeInt(0);
		} else
		{
			byte bytes[];
			try
			{
				bytes = s.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				writeInt(0);
				return;
			}
			// Null or unencodable input writes only a zero length. Otherwise the prefix counts
			// UTF-8 bytes, not chars.
			writeInt(bytes.length);
			if(bytes.length > 0)
			{
				ensureCapacity(bytes.length);
				buffer.put(bytes, 0, bytes.length);
			}
		}
	}

	public java.nio.ByteBuffer buffer;
}
