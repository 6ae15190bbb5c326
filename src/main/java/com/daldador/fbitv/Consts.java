/*
 * Holds app-wide constants: a debug switch, the UTF-8 encoding name, two date patterns, the
 * storage name for cached values, and connection and socket timeouts of 30000.
 */
package com.daldador.fbitv;

/**
 * 系统常量类
 */
public class Consts {

    public static final boolean DEBUG = false;
    /**
     * 编码格式
     */
    public static final String CHAR_SET = "UTF-8";
    /**
     * 日期格式
     */
    public static final String DATE_TIME_FMT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FMT = "yyyy.MM.dd";
    /**
     * 存储名称
     */
    public static final String SP_NAME_FOR_CACHE = "sp_name_for_cookie";

    /**
     * HTTP请求设置
     */
    public static final int TIMEOUT_CONN = 30000;
    public static final int TIMEOUT_SOCK = 30000;
}
