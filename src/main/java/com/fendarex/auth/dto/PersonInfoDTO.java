/*
 * Holds an encrypted person id plus first and last names, as the person-details PUT sends.
 */
package com.fendarex.auth.dto;

import lombok.Data;

@Data
public class PersonInfoDTO {

    private String encryptedPersonId;

    private String firstName;

    private String lastName;
}
