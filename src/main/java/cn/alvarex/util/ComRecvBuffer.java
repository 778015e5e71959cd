/*
 * Collects received bytes in a growable array and takes whole lines off the front. append grows
 * the store when needed. firstLineEnd finds the first CR or LF. popLineBytes and popLineString
 * copy the line out, then cutHead shifts the remaining bytes down.
 */
package cn.alvarex.util;

import java.io.UnsupportedEncodingException;

public class ComRecvBuffer
{
	private byte[] data = null;
	private int capacity = 0;
	private int count = 0;

	public ComRecvBuffer()
	{

	}

	/**
	 * Replaces the array without copying, so callers must copy the old contents themselves. The
	 * array has 10 spare bytes beyond capacity, which left() never offers.
	 */
	private boolean allocate(int nMaxSize)
	{
		if (nMaxSize < 1)
			return false;

		data = new byte[nMaxSize + 10];
		capacity = nMaxSize;
		return true;
	}

	public int length()
	{
		return count;
	}

	public int left()
	{
		return capacity - count;
	}

	/**
	 * Returns the internal array itself, and only the first length() bytes of it are valid.
	 */
	public byte[] buffer()
	{
		return data;
	}

	public void reset()
	{
		count = 0;
	}

	public boolean append(byte[] data, int nStartPos, int nLen)
	{
		if (data == null)
			return false;
		if (data.length < 1)
			return false;
		if (nStartPos < 0)
			return false;
		if (nLen < 1)
			return false;
		if (nStartPos + nLen > data.length)
			return false;

		// Growth example: a first append of 100 bytes gives capacity 5100. A later 6000-byte
		// append with count 100 finds left() of 5000 too small, so capacity becomes 5100+6000+5000
		// = 16100 and the 100 old bytes are copied over.
		if (this.data == null) // begin alloc
		{
			allocate(nLen + 5000);
			count = 0;
		} else {
			if (nLen > left()) // extend size
			{
				byte[] oldBuffer = this.data;
				allocate(capacity + nLen + 5000);
				if (count > 0)
					System.arraycopy(oldBuffer, 0, this.data, 0, count);
			}
		}

		System.arraycopy(data, nStartPos, this.data, count, nLen);
		count += nLen;
		return true;
	}

	public boolean append(byte[] data)
	{
		if (data == null)
			return false;
		if (data.length < 1)
			return false;

		if (this.data == null) // begin alloc
		{
			allocate(data.length + 5000);
			count = 0;
		} else {
			if (data.length > left()) // extend size
			{
				byte[] oldBuffer = this.data;
				allocate(capacity + data.length + 5000);
				if (count > 0)
					System.arraycopy(oldBuffer, 0, this.data, 0, count);
			}
		}
		System.arraycopy(data, 0, this.data, count, data.length);
		count += data.length;
		return true;
	}

	public void cutHead(int nCutLen)
	{
		if (nCutLen < 1 || nCutLen > count)
			return;

		if (nCutLen == count)
		{	count = 0;
			return;
		}

		System.arraycopy(data, nCutLen, data, 0, count - nCutLen);
		count -= nCutLen;
	}

	public byte[] closeBuffer()
	{
		return copyBuffer(0, count);
	}

	public byte[] copyBuffer(int nStart, int nLen)
	{
		if (nStart < 0)
			return null;
		if (nLen < 1)
			return new byte[0];
		if (nStart >= count)
			return null;
		if (nStart + nLen > count)
			return null;

		byte[] retBuffer = new byte[nLen];
		System.arraycopy(data, nStart, retBuffer, 0, nLen);
		return retBuffer;
	}

	public int firstLineEnd() 
	{
		int nPos = -1;
		for(int i=0; i < count; i++)
		{
			if(data[i] == '\r' || data[i] == '\n')
			{
				nPos = i;
				break;
			}
		}
		
		return nPos;
	}
	
	/**
	 * With bCutEnd the terminator is left out of the copy but is still removed from the buffer.
	 * For ab\r\n only the bytes through the \r are removed, which leaves \n at the head for the
	 * next call.
	 */
	public byte[] popLineBytes(boolean bCutEnd) 
	{
		int nPos = firstLineEnd();
		if(nPos < 0)
			return null;
		
		byte[] szBytes = copyBuffer(0, bCutEnd ? nPos : nPos + 1);
		
		cutHead(nPos + 1);
		return szBytes;
	}
	
	public String popLineString() 
	{
		byte[] szBytes = popLineBytes(true);
		if(szBytes == null)
			return null;
		
		// An empty line is skipped by reading the next one, such as the \n left behind after a CR
		// LF pair.
		if(szBytes.length == 0) // 空行
			return popLineString();
		
		String szRet = "";
		try
		{
			szRet = new String(szBytes, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			szRet = "";
		}
		
		return szRet;
	}
}
