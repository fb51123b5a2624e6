/*
 * JPA entity linking a person to a role with its name, hierarchy and default flag; Lombok adds
 * getters and a no-args constructor but no setters.
 */
package com.fendarex.auth.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Getter
@NoArgsConstructor
public class PersonRoleView {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long personId;

    private Long roleId;

    private String roleName;

    private int hierarchy;

    private boolean isDefault;

    /**
     * Fills only role id, name and hierarchy; id and personId stay null and isDefault false.
     */
    public PersonRoleView(Long roleId, String roleName, int hierarchy) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.hierarchy = hierarchy;
    }
}
