/*
 * Lombok @Data holder of a username, password and encrypted role id.
 */
package com.fendarex.auth.entity;

import lombok.Data;

@Data
public class JwtRequest {

    private String username;

    private String password;

    private String encryptedRoleId;
}
