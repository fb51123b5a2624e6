/*
 * Immutable pair of a role's numeric id and name, set by the constructor.
 */
package com.fendarex.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RoleDTO {

    private Long id;

    private String name;
}
