/*
 * Repository for RoleView that finds a role by its hierarchy value.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.RoleView;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RoleViewRepository extends JpaRepository<RoleView, Long> {

	/**
	 * The Optional result means two roles sharing a hierarchy value make the query throw rather
	 * than return one.
	 */
	@Query("select r from RoleView r where r.hierarchy = :hierarchy")
	Optional<RoleView> findByHierarchy(@Param("hierarchy") int hierarchy);

}
