/*
 * Unchecked exception for a numeric engine error code; its message embeds the code, and
 * getExcptionDetail returns it as decimal text.
 */
package com.fenvavia.security.exception;

/**
 * 组件内部错误：底层引擎返回的错误码
 */
public class SecurityEngineException extends RuntimeException{

	private long errorCode;

	public SecurityEngineException(long errorCode){
		super("BJCA engine error " + errorCode);
		this.errorCode = errorCode;
	}

	public String getExcptionDetail(){
		return String.valueOf(errorCode);
	}
}
