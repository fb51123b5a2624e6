/*
 * Spring Data JPA queries over ActivationRequest rows, each filtered to rows flagged active and
 * not deleted, so soft-deleted requests never match. Lookups go by linked person id, by email
 * and/or contact, or by one identifier that may be either. The count queries return an int that
 * callers compare against zero rather than a boolean.
 */
package com.fendarex.auth.repository;

import com.fendarex.auth.entity.ActivationRequest;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivationRequestRepository extends JpaRepository<ActivationRequest, Long> {

	/**
	 * Also requires the linked PersonInfo to be active and not deleted. Because the result is an
	 * Optional, more than one matching row makes Spring Data throw rather than pick one.
	 */
	@Query("select a from ActivationRequest a where a.personInfo.personId = :personId and a.isActive = true and a.isDeleted = false "
			+ "and a.personInfo.isActive = true and a.personInfo.isDeleted = false")
	Optional<ActivationRequest> findByIdPersonId(@Param("personId") Long personId);
	
	@Query("select count(ar.id) from ActivationRequest ar where (ar.email = :email or ar.contact = :contact) and ar.isActive = true and ar.isDeleted = false")
	int getCountByEmailOrContact(@Param("email") String email, @Param("contact") String contact);

	/**
	 * With OR, a request matching only the email or only the contact is enough, unlike
	 * getActivationRequestByEmailAndContact, which needs both.
	 */
	@Query("select ar from ActivationRequest ar where (ar.email = :email or ar.contact = :contact) and ar.isActive = true and ar.isDeleted = false")
	Optional<ActivationRequest> findByEmailOrContact(@Param("email") String email, @Param("contact") String contact);
	
	@Query("select ar from ActivationRequest ar where ar.email = :email and ar.contact = :contact and ar.isActive = true and ar.isDeleted = false")
	Optional<ActivationRequest> getActivationRequestByEmailAndContact(@Param("email") String email, @Param("contact") String contact);
	
	/**
	 * Takes one identifier and matches it against both email and contact. The fetch join loads
	 * personInfo in the same query, and the left join keeps requests that have no person.
	 */
	@Query("SELECT ar FROM ActivationRequest ar LEFT JOIN FETCH ar.personInfo p "
            + "WHERE (ar.email = :identifier OR ar.contact = :identifier) and ar.isActive = true "
            + "and ar.isDeleted = false")
    Optional<ActivationRequest> findByEmailOrContact(@Param("identifier") String identifier);
	
	/**
	 * Counts only requests whose isPersonExist is false, so a result above zero means such a
	 * pending request exists for the email.
	 */
	@Query("select count(a.id) from ActivationRequest a where a.email = :email and a.isActive = true and a.isDeleted = false and a.isPersonExist = false")
	int isActivationRequestExistByEmail(@Param("email") String email);

	@Query("select count(a.id) from ActivationRequest a where a.contact = :contact and a.isActive = true and a.isDeleted = false and a.isPersonExist = false")
	int isActivationRequestExistByContact(@Param("contact") String contact);
	
}
