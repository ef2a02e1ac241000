/*
 * Holds one shared, mutable encoding name, which starts as UTF-8.
 */
package cn.com.selmenex.ajax;

/**
 * <p>描述：流程设计文件读写使用的字符编码</p>
 */
public class FileAction {
    public static String encoding = "UTF-8";
}
