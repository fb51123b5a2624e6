/*
 * Unchecked exception with a numeric code and message; the message also goes to super, so
 * getMessage() returns errMsg.
 */
package com.fendarex.auth.exception;

import lombok.Getter;

@Getter
public class BusinessException extends RuntimeException {

    private final int errCode;

    private final String errMsg;

    public BusinessException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}
