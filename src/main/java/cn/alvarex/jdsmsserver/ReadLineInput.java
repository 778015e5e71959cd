/*
 * Reads one line per call from a RandomAccessFile through a caller-supplied chunk array and
 * growable buffer, leaving the pointer just past the bytes returned. Both buffers go to this
 * package's pools, whose returnObject keeps nothing. That is why Resource.load can pass the same
 * bb and temp_bs on every call.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.util.ByteBuffer;
import java.io.RandomAccessFile;

/**
 * readline for long
 */
public class ReadLineInput {
	/**
	 * @param bAddRN 最后的 \r \n 是否加入到返回字符串中
	 * @param lObj 返回字节数
	 */
	public static byte[] ReadLine(RandomAccessFile ins, boolean bAddRN,LongObj lObj,ByteBuffer bb,byte[] temp_bs) {
		if(bb != null) {
			bb.clear();
		}
		int i = 0;
		byte[] bs_ret = null;
		boolean isReturn = false;
		lObj.l = 0L;
		int iNPos = 0;
		try {
			long curPos=ins.getFilePointer();
			// Reads at most temp_bs.length bytes, so a line longer than the array arrives in
			// pieces. End of file returns null.
			i = ins.read(temp_bs);
			if (i == -1) {

				if (bb.size() > 0) {
					lObj.l += bb.size();
					bs_ret = bb.getBuffer();
					ByteBufferPoolManager.SINGLETON.returnObject(bb);
					ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
					return bs_ret;
				} else {
					ByteBufferPoolManager.SINGLETON.returnObject(bb);
					ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
					return null;
				}

			}
			for (iNPos = 0; iNPos < i; iNPos++) {
				if (temp_bs[iNPos] == 10)
					break;
			}
			// Newline found: seek back to the byte after it. Example: chunk "k=v\r\nx" at position
			// 0 has its newline at index 4, so the seek goes to 5 and lObj becomes 5 before
			// stripping.
			if (iNPos < i) {
				curPos += iNPos + 1;
				ins.seek(curPos);
				//传入是否返回结果集中是否包含换行等信息
				
				bb.add(temp_bs, 0, iNPos + 1);
				
				lObj.l += bb.size();
				int iSize = 0;
				if(!bAddRN) {
					// Strips trailing LF and CR, leaving "k=v" in the example above.
					while((iSize = bb.size())>0) {
						byte tempByte = bb.get(iSize-1);
						if(tempByte==10||tempByte==13) {
							bb.remove(iSize-1,1);
						}else {
							break;
						}
					}	
				}
				
				bs_ret = bb.getBuffer();
				ByteBufferPoolManager.SINGLETON.returnObject(bb);
				ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
				return bs_ret;
			} else {
				// No newline: the pointer already sits after the chunk, which is returned as a
				// partial line.
				curPos += i;
				bb.add(temp_bs, 0, i);
				if (bb.size() > 0) {
					lObj.l += bb.size();
					bs_ret = bb.getBuffer();
					ByteBufferPoolManager.SINGLETON.returnObject(bb);
					ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
					return bs_ret;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ByteBufferPoolManager.SINGLETON.returnObject(bb);
			ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
		}
		return null;
	}
}
