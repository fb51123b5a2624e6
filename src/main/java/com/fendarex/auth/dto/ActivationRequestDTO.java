/*
 * Lombok @Data carrier of an account's email, contact, password, OTPs, verification flags, status,
 * name, role, JWT and role list; the Boolean fields can be null, while detailSubmitted defaults to
 * false.
 */
package com.fendarex.auth.dto;

import java.util.List;

import lombok.Data;

@Data
public class ActivationRequestDTO {

    private String email;

    private String contact;

    private String password;

    private String emailOtp;

    private String contactOtp;

    private Boolean isEmailVerified;

    private Boolean isContactVerified;

    private boolean detailSubmitted;

    private String employeeId;

    private Integer status;

    private String name;

    private String role;

    private String jwtToken;

    private Boolean isTwoStepLogIn;

    private List<PersonRoleViewDTO> roles;
}
