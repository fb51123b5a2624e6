/*
 * JPA entity for an account's sign-up and login record: credentials, contact, client addresses,
 * verification flags, and login and logout times. The @Id on a field gives field access, so
 * columns follow field names, e.g. isEmailVerified becomes is_email_verified; isActive starts true
 * on new objects.
 */
package com.fendarex.auth.entity;

import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ActivationRequest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String email;

    private String contact;

    private String password;

    private String ipAddress;

    private String macAddress;

    private boolean isEmailVerified;

    private boolean isContactVerified;

    private boolean isPersonExist;

    private boolean isActive = true;

    private boolean isDeleted;

    /**
     * Joined through column person_info_id, which ServiceTestBase.verifiedPerson reads to find the
     * person behind an email.
     */
    @OneToOne
    private PersonInfo personInfo;

    private Timestamp loginDate;

    private Timestamp logoutDate;

    private Date updatedDate;
}
