/*
 * Repository for Config rows, where getConfigByName returns the active, not-deleted row with the
 * given name, or an empty Optional when none matches.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.Config;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfigRepository extends JpaRepository<Config, Long> {
	
	@Query("select c from Config c where c.name = :name and c.isActive = true and c.isDeleted = false")
	Optional<Config> getConfigByName(@Param("name") String name);
	
}
