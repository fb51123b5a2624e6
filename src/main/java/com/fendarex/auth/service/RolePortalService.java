/*
 * Declares retrieval of the portal entries available to a role.
 */
package com.fendarex.auth.service;

import com.fendarex.auth.dto.PortalDTO;

import java.util.List;

public interface RolePortalService {

	List<PortalDTO> getPortalsByRoleId(Long roleId);

}
