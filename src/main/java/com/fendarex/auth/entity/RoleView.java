/*
 * JPA entity of a role's name and hierarchy, with getters only, so it is read, not edited through
 * setters.
 */
package com.fendarex.auth.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;

@Entity
@Getter
public class RoleView {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private int hierarchy;
}
