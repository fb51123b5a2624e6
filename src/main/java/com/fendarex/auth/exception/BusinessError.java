/*
 * Error body serialized as errCode and errMsg, which the tests read as $.errMsg.
 */
package com.fendarex.auth.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BusinessError {

    private int errCode;

    private String errMsg;
}
