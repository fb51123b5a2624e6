/*
 * A role as offered to a client, under its encrypted id.
 */
package com.fendarex.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PersonRoleViewDTO {

    /**
     * The encrypted role id.
     */
    private String roleId;

    private int hierarchy;

    private String name;

    /**
     * Lombok names the accessors isDefault() and setDefault(), so Jackson calls this JSON property
     * default.
     */
    private boolean isDefault;
}
