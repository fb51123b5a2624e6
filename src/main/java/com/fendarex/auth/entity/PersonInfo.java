/*
 * JPA entity for a person: names, employee id, status, company and branch, admin, submitted,
 * active and deleted flags, and client addresses. Columns follow field names (isSystemAdmin
 * becomes is_system_admin, as the tests' SQL writes), and isActive starts true on new objects.
 */
package com.fendarex.auth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class PersonInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The same column as id, read-only: the queries name the person by either.
     */
    @Column(name = "id", insertable = false, updatable = false)
    private Long personId;

    private String firstName;

    private String lastName;

    private String employeeId;

    /**
     * A primitive int, so a person whose status was never set reads 0.
     */
    private int status;

    private Long companyId;

    private Long branchId;

    private boolean isSystemAdmin;

    private boolean isDetailsSubmitted;

    private boolean isActive = true;

    private boolean isDeleted;

    private String ipAddress;

    private String macAddress;
}
