/*
 * Reads a person's role assignments from the role view repository and turns each row into a
 * PersonRoleViewDTO. The role id is encrypted through EncryptionDecryption, while hierarchy, role
 * name and the default flag are copied as they are. The list lookup and the single lookup map rows
 * the same way but report failures differently: the list method raises BusinessException with
 * status 500, and the single method wraps the cause in RuntimeException.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;
import static com.fendarex.auth.util.MsgConstant.SOMETHING_WENT_WRONG;

import com.fendarex.auth.dto.PersonRoleViewDTO;
import com.fendarex.auth.entity.PersonRoleView;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.PersonRoleViewRepository;
import com.fendarex.auth.service.PersonRoleViewService;
import com.fendarex.auth.util.EncryptionDecryption;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class PersonRoleViewServiceImpl implements PersonRoleViewService {

	@Autowired
	@Lazy
	private PersonRoleViewRepository personRoleViewRepository;

	@Autowired
	@Lazy
	private EncryptionDecryption encryptionDecryption;

	@Override
	public List<PersonRoleViewDTO> getAssignedRolesByPersonId(Long personId) throws Exception {
		List<PersonRoleViewDTO> personRoleViewDTOs = new ArrayList<PersonRoleViewDTO>();
		List<PersonRoleView> personRoleViews = null;
		try {
			personRoleViews = personRoleViewRepository.getAssignedRolesByPersonId(personId);

			// Rows keep the repository's order, and an empty result gives an empty list. The
			// lambda cannot throw checked exceptions, so an encryption failure is logged and
			// turned into BusinessException, which must therefore be unchecked.
			personRoleViews.forEach(ele -> {
				try {
					personRoleViewDTOs.add(new PersonRoleViewDTO(encryptionDecryption.encrypt(ele.getRoleId()),
							ele.getHierarchy(), ele.getRoleName(), ele.isDefault()));
				} catch (Exception ex) {
					Logger.getLogger(PersonRoleViewServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
					throw new BusinessException(INTERNAL_SERVER_ERROR, SOMETHING_WENT_WRONG);
				}
			});
			return personRoleViewDTOs;
		} catch (BusinessException e) {
			// Passes on the BusinessException from the lambda so the catch below does not wrap it
			// again.
			throw e;
		} catch (Exception e) {
			throw new BusinessException(INTERNAL_SERVER_ERROR, SOMETHING_WENT_WRONG);
		}
	}

	@Override
	public PersonRoleViewDTO getAssignedRoleByPersonId(Long personId, Long roleId) {
		Optional<PersonRoleView> pOptional = null;
		PersonRoleView personRoleView = null;
		try {
			pOptional = personRoleViewRepository.getAssignedRole(personId, roleId);
			// A missing person and role pair yields null, not an exception, so callers must check
			// for null.
			if (!pOptional.isPresent()) {
				return null;
			}
			personRoleView = pOptional.get();
			return new PersonRoleViewDTO(encryptionDecryption.encrypt(personRoleView.getRoleId()),
					personRoleView.getHierarchy(), personRoleView.getRoleName(), personRoleView.isDefault());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
