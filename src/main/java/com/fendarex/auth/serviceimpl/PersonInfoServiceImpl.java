/*
 * Person profile operations keyed by an encrypted person id, which each method decrypts with
 * EncryptionDecryption and parses as a Long. checkPersonExistById reports whether an active,
 * not-deleted person has that id. updatePersonDetail copies a submitted DTO onto the stored person
 * once and marks the details as submitted, so a second submission is refused. Every lookup goes
 * through the repository's getPersonInfoById, so inactive or deleted persons count as absent.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;

import com.fendarex.auth.dto.PersonInfoDTO;
import com.fendarex.auth.entity.PersonInfo;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.PersonInfoRepository;
import com.fendarex.auth.service.PersonInfoService;
import com.fendarex.auth.util.EncryptionDecryption;

import java.util.Objects;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class PersonInfoServiceImpl implements PersonInfoService {
	
	private final static Log logger = LogFactory.getLog(PersonInfoServiceImpl.class);

	@Autowired
	@Lazy
	private PersonInfoRepository personInfoRepository;
	
	@Autowired
	EncryptionDecryption encryptionDecryption;
	
	/**
	 * Not declared in PersonInfoService, so callers reach it only through this class.
	 */
	public PersonInfoDTO getPersonInfoById(String encryptedPersonId) throws Exception {
		
		Optional<PersonInfo> pOptional = null;
		Long personId = null;
		PersonInfoDTO personInfoDTO = new PersonInfoDTO();
		try {
			// A null or empty id yields a null personId and skips the lookup. A decrypted value
			// that is not a number makes Long.valueOf throw, and that is logged and rethrown.
			personId = Objects.nonNull(encryptedPersonId) && !encryptedPersonId.isEmpty()? Long.valueOf(encryptionDecryption.decrypt(encryptedPersonId)):null;
			if(Objects.nonNull(personId)) {
				pOptional = personInfoRepository.getPersonInfoById(personId);
			}

			return personInfoDTO;
		} catch (Exception e) {
			logger.error("error in getPersonInfoById :: PersonInfoServiceImpl ", e);
			throw e;
		}
	}

	@Override
	public boolean checkPersonExistById(String encryptedPersonId) throws Exception {
		Long personId = null;
		try {
			// Uses the same decoding as getPersonInfoById. Decryption or parse failures are logged
			// and rethrown unwrapped, matching the throws Exception signature.
			personId = Objects.nonNull(encryptedPersonId) && !encryptedPersonId.isEmpty()? Long.valueOf(encryptionDecryption.decrypt(encryptedPersonId)):null;
			// getPersonInfoById finds only active, not deleted people, so the others count as absent.
			if(Objects.nonNull(personId) && personInfoRepository.getPersonInfoById(personId).isPresent()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error("error in checkPersonExistById :: PersonInfoServiceImpl ", e);
			throw e;
		}
	}

	/**
	 * javax.transaction.Transactional wraps the read, the check and the save in one transaction. A
	 * RuntimeException such as BusinessException marks it for rollback.
	 */
	@Transactional
	@Override
	public void updatePersonDetail(PersonInfoDTO personInfoDTO, String ipAddress, String macAddress) {
		Optional<PersonInfo> pOptional = null;
		PersonInfo personInfo = null;
		try {
			// An id that cannot be decrypted or parsed ends in the generic catch as
			// SOMETHING_WENT_WRONG.
			pOptional = personInfoRepository.getPersonInfoById(Long.valueOf(encryptionDecryption.decrypt(personInfoDTO.getEncryptedPersonId())));
			if(!pOptional.isPresent()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "Person not exist");
			}
			personInfo = pOptional.get();
			// Makes the update one-time: once isDetailsSubmitted is true, every later call is
			// refused with PERSON_ALREADY_EXIST.
			if(personInfo.isDetailsSubmitted()) {
				logger.error("Person has already submited details");
				throw new BusinessException(INTERNAL_SERVER_ERROR, "PERSON_ALREADY_EXIST");
			}
			// copyProperties copies every property with a matching name and compatible type, nulls
			// included, so empty DTO fields overwrite stored values. The flag and addresses are
			// set afterwards so the DTO cannot override them.
			BeanUtils.copyProperties(personInfoDTO, personInfo);
			personInfo.setDetailsSubmitted(true);
			personInfo.setIpAddress(ipAddress);
			personInfo.setMacAddress(macAddress);
			personInfoRepository.save(personInfo);
		} catch (BusinessException e) {
			// Rethrown unchanged so 'Person not exist' and PERSON_ALREADY_EXIST keep their
			// messages instead of becoming SOMETHING_WENT_WRONG.
			throw e;
		} catch (Exception e) {
			logger.error("error in updatePersonDetail :: PersonInfoServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
	}
}
