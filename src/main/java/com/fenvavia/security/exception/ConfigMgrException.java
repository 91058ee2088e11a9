/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.fenvavia.security.exception;

/**
 * 配置文件处理异常
 */
public class ConfigMgrException extends Exception{

	public ConfigMgrException(String message){
		super(message);
	}
}
