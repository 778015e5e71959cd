/*
 * Shared constants: the spool-file mail-data marker, OS type codes, UTF-8 charset names and the
 * platform file separator; the non-final ones can be reassigned at runtime.
 */
package cn.alvarex.jdsmsserver;

/**
 * 系统常量定义
 */
public class SysConts
{

    /**
     * SPOOL文件中邮件内容的分隔部分.
     */
    public static String SPOOL_FILE_DATA_START = "<<MAIL-DATA>>";

    /**
     * 操作系统类型.
     */
    public final static int OS_WIN32 = 1;
    public final static int OS_LINUX = 2;

    /**
     * 当前字符集以及转换后的新字符集.
     */
    public static String New_InCharSet = "UTF-8";
    public static String New_FileCharSet = "UTF-8";

    public static final String FILE_SEPARATOR
            = System.getProperty("file.separator");

}
