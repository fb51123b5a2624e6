package com.fendarex.auth.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ApiResponse<T> {

    private boolean success;

    private int status;

    private String message;

    private T data;

    /**
     * 1 where the message is meant to be shown to the user, else 0.
     */
    private int showMessage;
}
