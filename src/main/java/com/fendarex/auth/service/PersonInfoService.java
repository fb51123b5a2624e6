/*
 * Declares person profile updates with caller IP and MAC, and an existence check by encrypted
 * person id.
 */
package com.fendarex.auth.service;

import com.fendarex.auth.dto.PersonInfoDTO;

public interface PersonInfoService {

	void updatePersonDetail(PersonInfoDTO personInfoDTO, String ipAddress, String macAddress);

	boolean checkPersonExistById(String encryptedPersonId) throws Exception;
}
