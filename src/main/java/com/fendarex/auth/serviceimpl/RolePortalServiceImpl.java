/*
 * Passes a role id straight to RolePortalViewRepository and returns its list of PortalDTOs, with
 * no mapping, checks or handling of its own, so whatever the repository returns or throws reaches
 * the caller unchanged.
 */
package com.fendarex.auth.serviceimpl;

import com.fendarex.auth.dto.PortalDTO;
import com.fendarex.auth.repository.RolePortalViewRepository;
import com.fendarex.auth.service.RolePortalService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class RolePortalServiceImpl implements RolePortalService {

	@Autowired
	@Lazy
	RolePortalViewRepository rolePortalViewRepository;

	@Override
	public List<PortalDTO> getPortalsByRoleId(Long roleId) {
		return rolePortalViewRepository.getPortalsByRoleId(roleId);
	}
}
