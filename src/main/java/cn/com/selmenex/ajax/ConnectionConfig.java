/*
 * Loads one properties file, named by the system property workflow.config, the first time the
 * class is used and then serves its entries by key. wfDesignFilePath is copied out at load time,
 * and other classes read data source settings and engine class names through getProperty.
 */
package cn.com.selmenex.ajax;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>描述：系统连接配置</p>
 * <p>启动时读一次由系统属性 workflow.config 指定的属性文件：流程设计文件目录 wfDesignFilePath，
 * 各数据源的 dsn.名称.url / dsn.名称.user / dsn.名称.password，
 * 以及流程引擎使用的存储类 workflow.store 和加载类 workflow.factory。</p>
 */
public class ConnectionConfig {
    /** 流程设计文件(workflows.xml)所在目录，以路径分隔符结尾 */
    public static String wfDesignFilePath;

    /**
     * Stays empty when workflow.config is unset or empty, so every lookup then returns null
     * instead of failing.
     */
    private static Properties props = new Properties();

    static {
        String file = System.getProperty("workflow.config");
        if (file != null && !file.equals("")) {
            try {
                InputStream is = new FileInputStream(file);
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(new StringBuffer("读系统配置文件出错: ").append(file).toString(), e);
            }
        }
        wfDesignFilePath = props.getProperty("wfDesignFilePath");
    }

    /**
     * 取配置项，没有时返回null
     */
    public static String getProperty(String key) {
        return props.getProperty(key);
    }
}
