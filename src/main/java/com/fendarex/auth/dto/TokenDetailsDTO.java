/*
 * Immutable bundle of role, company, person, branch, hierarchy, email and password values; the
 * all-arguments constructor takes them in field order.
 */
package com.fendarex.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TokenDetailsDTO {

    private String roleName;

    private Long roleId;

    private Long companyId;

    private Long personId;

    private Long branchId;

    private Integer hierarchy;

    private String email;

    private String password;
}
