package com.fendarex.auth.service;

import com.fendarex.auth.dto.ActivationRequestDTO;

import reactor.core.publisher.Mono;

public interface ActivationService {

	ActivationRequestDTO signUp(ActivationRequestDTO activationRequestDTO, String ipAddress, String macAddress);

	ActivationRequestDTO verifyOTP(ActivationRequestDTO activationRequestDTO, String ipAddress, String macAddress);

	/**
	 * Only logIn returns a Mono; every other operation returns its result directly.
	 */
	Mono<ActivationRequestDTO> logIn(String username, String password, String ipAddress, int deviceType);

	void generateResetPasswordURL(String email);

	String validateResetPasswordToken(String token);

	void updatePassword(String token, String newPassword);

	void reSendOTP(ActivationRequestDTO request);

	/**
	 * The role id arrives encrypted, as a string, unlike the plain ids in isAuthorized and logout.
	 */
	ActivationRequestDTO setRoleAndLogin(String token, String ipAddress, String macAddress, String encryptedRoleId, int deviceType);
	
	void isAuthorized(String token, Long roleId);

	void logout(Long roleId, String ipAddress, String macAddress);

}
