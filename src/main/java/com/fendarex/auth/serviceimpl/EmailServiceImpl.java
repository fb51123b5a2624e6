/*
 * Sends mail two ways. The plain-text methods build a SimpleMailMessage for the JavaMailSender,
 * while the multipart overload posts fields and attachments to /api/email-service through the
 * injected WebClient. Every public method is marked @Async, so when async execution is enabled
 * callers return before sending, and a thrown BusinessException reaches the async executor, not
 * the caller. sendOtpMessage calls sendMail on this, so that inner call runs in the same thread.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;

import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.service.EmailService;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

@Service
public class EmailServiceImpl implements EmailService {

	private final static Log logger = LogFactory.getLog(EmailServiceImpl.class);

	@Autowired
	@Lazy
	private JavaMailSender mailSender;

	/**
	 * Used only by the multipart overload. The request gives only a path, so the host comes from
	 * how this WebClient was built.
	 */
	private final WebClient webClient;

	/**
	 * Sender address set by sendMail and the multipart overload. sendRegistrationEmail does not
	 * set it.
	 */
	@Value("${spring.mail.username}")
	private String fromEmail;

	public EmailServiceImpl(WebClient webClient) {
		this.webClient = webClient;
	}

	/**
	 * Any failure while building or sending the message, including a null recipient, is logged and
	 * rethrown as EMAIL_SENT_FAILURE.
	 */
	@Async
	@Override
	public void sendMail(String to, String subject, String content) {

		SimpleMailMessage message = new SimpleMailMessage();
		try {
			message.setFrom(fromEmail);
			message.setTo(to);
			message.setSubject(subject);
			message.setText(content);
			mailSender.send(message);
			logger.info("Email has been set to : " + to);

		} catch (Exception e) {
			logger.error("Error in sendMail :: EmailServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "EMAIL_SENT_FAILURE");
		}
	}


	@Async
	@Override
	public void sendOtpMessage(String email, String subject, String message) {
		sendMail(email, subject, message);
	}

	/**
	 * Unlike sendMail, this method catches and wraps only MailException, so other exceptions pass
	 * through unwrapped.
	 */
	@Async
	@Override
	public void sendRegistrationEmail(String email) {

		try {
			SimpleMailMessage message = new SimpleMailMessage();
			message.setTo(email);
			message.setSubject("Account Verification");
			message.setText("Dear User,\n Your contact and email is verified successfully.");
			mailSender.send(message);
			logger.info("Verification mail sent to " + email);

		} catch (MailException e) {
			logger.info("Verification mail sent failed to " + email);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "EMAIL_SENT_FAILURE");
		}
	}

	/**
	 * Builds a multipart form in which cc, bcc and attachments repeat the same part name once per
	 * entry, and null arrays are skipped.
	 */
	@Async
	@Override	
	public void sendMail(String to, String subject, String body, String[] cc, String[] bcc, MultipartFile[] attachments) {
		try {
			MultipartBodyBuilder builder = new MultipartBodyBuilder();
			builder.part("from", fromEmail);
			builder.part("to", to);
			builder.part("subject", subject);
			builder.part("body", body);

			if (cc != null) {
				for (String ccEmail : cc) {
					builder.part("cc", ccEmail);
				}
			}

			if (bcc != null) {
				for (String bccEmail : bcc) {
					builder.part("bcc", bccEmail);
				}
			}
			if (attachments != null) {
				for (MultipartFile attachment : attachments) {
					try {
						// The anonymous ByteArrayResource supplies the original file name. The
						// explicit Content-Disposition header sends that name as the filename of
						// the attachments part.
						builder.part("attachments",
								new ByteArrayResource(attachment.getBytes()) {
									@Override
									public String getFilename() {
										return attachment.getOriginalFilename();
									}
								}).header(HttpHeaders.CONTENT_DISPOSITION, "form-data; name=\"attachments\"; filename=\"" + attachment.getOriginalFilename() + "\"");
					} catch (IOException e) {
						// An unreadable attachment is logged and left out, and the mail still goes
						// with the remaining parts.
						logger.error("Failed to read attachment : ",e);
					}
				}
			}

			// subscribe() starts the request without waiting. HTTP errors or non-2xx replies
			// therefore arrive after this method returns, and the catch below covers only failures
			// while building the request.
			webClient.post().uri("/api/email-service")
			.contentType(MediaType.MULTIPART_FORM_DATA)
			.body(BodyInserters.fromMultipartData(builder.build()))
			.retrieve()
			.toBodilessEntity()
			.subscribe(); // Subscribing without blocking for async
		} catch (Exception e) {
			logger.error("error in sendMail :: EmailServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
	}
}
