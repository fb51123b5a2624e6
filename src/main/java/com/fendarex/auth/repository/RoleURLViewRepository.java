/*
 * Checks a role's access to URLs recorded in RoleURLView for a given type. hasRights tests one
 * exact URL, and the list query finds stored URLs containing a fragment.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.RoleURLView;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleURLViewRepository extends JpaRepository<RoleURLView, Long> {

	/**
	 * Requires an exact match on url, roleId and type. The count(...) > 0 expression yields the
	 * boolean directly.
	 */
	@Query("select count(r.id) > 0 from RoleURLView r where r.url = :url and r.roleId = :roleId and r.type = :type")
	boolean hasRights(@Param("roleId") Long roleId, int type, @Param("url") String url);
	
	/**
	 * Matches url as a substring with wildcards on both sides, so '/user' also finds
	 * '/api/user/list'.
	 */
	@Query("select r.url from RoleURLView r where r.roleId = :roleId and r.type = :type and r.url like CONCAT('%', :url, '%')")
	List<String> getAllURLsByRoleIdAndType(@Param("roleId") Long roleId, int type, @Param("url") String url);
}
