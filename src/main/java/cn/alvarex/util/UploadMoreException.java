/*
 * Checked exception that carries only a message string.
 */
package cn.alvarex.util;

/**
 * 上传个数异常
 */
public class UploadMoreException extends Exception {
    public UploadMoreException(String str) {
        super(str);
    }

}
