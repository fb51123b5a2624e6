/*
 * Declares lookups of the roles assigned to a person, as a list or as one role.
 */
package com.fendarex.auth.service;

import com.fendarex.auth.dto.PersonRoleViewDTO;

import java.util.List;

public interface PersonRoleViewService {

	List<PersonRoleViewDTO> getAssignedRolesByPersonId(Long personId) throws Exception;

	PersonRoleViewDTO getAssignedRoleByPersonId(Long personId, Long roleId);
}
