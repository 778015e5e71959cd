package cn.alvarex.util;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * 文件限定行读取对象。主要用于从HTTP请求中读取文件流时使用。
 */

class BoundedLineReader {
  ServletInputStream input;
  int contentLength;
  int bytesRead = 0;

  byte buffer[] = new byte[8192];

  /**
   * 构造函数
   * @param in InputStream
   * @param totalExpected 总共从此读取对象中可以读取的最大字节数
   */
  public BoundedLineReader(ServletInputStream in, int totalExpected) {
    input = in;
    contentLength = totalExpected;
  }

  /**
   * 读到“\r\n”结束符
   * 作用：读取内容（直到"\r\n"结束符）放入StringBuffer对象中，并转换成字符串
   * @return 读取的内容
   * @throws IOException
   */
  public String readLine() throws IOException {
    StringBuffer sbuf = new StringBuffer();
    int result;

    // A full 8192-byte chunk means the line may continue, so reading goes on until a shorter chunk
    // arrives.
    do {
      // readLine doesn't guaranteed to return something
      // so we keep trying until we hit the end
      result = this.read(buffer, 0, buffer.length);
      if (result != -1) {
    	  sbuf.append(new String(buffer, 0, result, SysConts.New_InCharSet));
      }
    } while (result == buffer.length); // equal means maybe there's more

    // Empty means the byte limit or the stream end was reached. Otherwise the last two characters
    // are cut off as CR LF.
    if (sbuf.length() == 0) {
      return null; // nothing read, must be at the end of stream
    }
    else {
      // Remove CR/LF from end of line.
      sbuf.setLength(sbuf.length() - 2);

      return sbuf.toString();

    }
  }

  /**
   * 限定读取内容

   *  本方法从保存的流中读取一行，最多len个字节，且不超过剩余可读的字节数。
   *  若已读满最大字节数，直接返回-1。
   *
   * @param b1 读取的内容放入此数组
   * @param off 偏移量
   * @param len 读取的字节数
   * @return 实际读取的字节数
   * @throws IOException
   */
  public int read(byte b1[], int off, int len) throws IOException {
    // Once contentLength bytes are consumed, the stream is no longer touched, so reading never
    // goes past the declared body length.
    if (bytesRead >= contentLength) {
      return -1;
    }

    if (len > (contentLength - bytesRead)) {
      len = contentLength - bytesRead;
    }

    int result = input.readLine(b1, off, len);
    // A -1 from the stream is not counted.
    if (result > 0) {
      bytesRead += result;
    }
    return result;
  }
}
