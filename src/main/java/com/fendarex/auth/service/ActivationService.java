/*
 * Declares the account flows: sign-up, OTP verification and resend, log-in, role selection with
 * log-in, a URL authorization check, password reset through a token, and logout. Several
 * operations take the caller's IP and MAC address along with the request data.
 */
package com.fendarex.auth.service;

import com.fendarex.auth.dto.ActivationRequestDTO;

import reactor.core.publisher.Mono;

public interface ActivationService {

	ActivationRequestDTO signUp(ActivationRequestDTO activationRequestDTO, String ipAddress, String macAddress);

	ActivationRequestDTO verifyOTP(ActivationRequestDTO activationRequestDTO, String ipAddress, String macAddress);

	/**
	 * Only log-in returns a reactive Mono. The other operations return plain values or nothing.
	 */
	Mono<ActivationRequestDTO> logIn(String username, String ipAddress, String macAddress, int deviceType);

	void generateResetPasswordURL(String data);

	String validateResetPasswordToken(String token);

	void updatePassword(String data, String newPassword);

	void reSendOTP(ActivationRequestDTO request);

	ActivationRequestDTO setRoleAndLogin(String username, String encryptedRoleId, String ipAddress, String macAddress, int deviceType);
	
	void isAuthorized(String requestUrl, Long roleId);

	void logout(Long personId, String ipAddress, String macAddress);

}
