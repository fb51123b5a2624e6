/*
 * Repository for RolePortalView that returns a role's portal entries already mapped to PortalDTO
 * objects.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.dto.PortalDTO;
import com.fendarex.auth.entity.RolePortalView;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RolePortalViewRepository extends JpaRepository<RolePortalView, Long> {

	/**
	 * Projects straight into PortalDTO, so no entities are loaded. No ORDER BY is applied, so seq
	 * is copied but does not set the order of the list.
	 */
	@Query("SELECT new com.fendarex.auth.dto.PortalDTO(rp.name, rp.seq, rp.icon, rp.link) FROM RolePortalView rp WHERE rp.roleId = :roleId")
	List<PortalDTO> getPortalsByRoleId(@Param("roleId") Long roleId);
	
}
