/*
 * Checked exception for a failed verification, carrying only a message.
 */
package com.fenvavia.security.exception;

/**
 * 组件外部错误（验证失败）
 */
public class VerifyException extends Exception{

	public VerifyException(String message){
		super(message);
	}
}
