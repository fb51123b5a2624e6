/*
 * Repository for PersonInfo rows whose two lookups by id both treat inactive or deleted rows as
 * absent.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.PersonInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PersonInfoRepository extends JpaRepository<PersonInfo, Long> {

	@Query("select p from PersonInfo p where p.id = :id and p.isActive = true and p.isDeleted = false")
	Optional<PersonInfo> getPersonInfoById(@Param("id") Long id);
	
	/**
	 * Overrides the inherited existsById, so a row that exists but is inactive or deleted now
	 * reports false. The count(...) > 0 expression yields the boolean directly.
	 */
	@Override
	@Query("select count(p.id) > 0 from PersonInfo p where p.id = :id and p.isActive = true and p.isDeleted = false")
	boolean existsById(@Param("id") Long id);
}
