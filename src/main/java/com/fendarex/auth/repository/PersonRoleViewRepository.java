/*
 * Read-only style queries over PersonRoleView rows that link a person to roles. One lists every
 * role of a person, and the other checks one person and role pair.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.PersonRoleView;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PersonRoleViewRepository extends JpaRepository<PersonRoleView, Long> {

	/**
	 * The constructor expression fills only roleId, roleName and hierarchy, so other fields of
	 * these objects stay unset. Rows come lowest hierarchy value first.
	 */
	@Query("select new PersonRoleView(pr.roleId, pr.roleName, pr.hierarchy) from PersonRoleView pr "
			+ "where pr.personId = :personId order by pr.hierarchy asc")
	List<PersonRoleView> getAssignedRolesByPersonId(@Param("personId") Long personId);

	@Query("SELECT pr FROM PersonRoleView pr WHERE pr.personId = :personId AND pr.roleId = :roleId")
	Optional<PersonRoleView> getAssignedRole(@Param("personId") Long personId, @Param("roleId") Long roleId);
	
}
