/*
 * JPA entity of a portal held per role (name, seq, icon, link); it has no accessors, and the tests
 * fill its table role_portal_view with SQL.
 */
package com.fendarex.auth.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class RolePortalView {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long roleId;

    private String name;

    private Integer seq;

    private String icon;

    private String link;
}
