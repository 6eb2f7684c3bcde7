/*
 * Result codes where 0 means success and 1 means failure.
 */
package com.telvitra.kongdoctor;

public class ErrorCode {
    public static final int SUCESS = 0;//成功
    public static final int FAIL = 1;//失败
}
