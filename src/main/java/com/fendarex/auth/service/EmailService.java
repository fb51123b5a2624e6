/*
 * Declares mail sending, as plain messages, OTP and registration notices, and a variant with cc,
 * bcc and file attachments.
 */
package com.fendarex.auth.service;

import org.springframework.web.multipart.MultipartFile;

public interface EmailService {

	void sendOtpMessage(String to, String subject, String message);
	
	void sendMail(String to, String subject, String message);

	void sendRegistrationEmail(String to);

	void sendMail(String to, String subject, String body, String[] cc, String[] bcc,
			MultipartFile[] attachments);
}
