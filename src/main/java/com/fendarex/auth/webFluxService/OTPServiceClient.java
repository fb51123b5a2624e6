/*
 * Posts form fields to and message to /api/sms and returns at once; the outcome is only logged, so
 * a caller can't learn whether the text went out.
 */
package com.fendarex.auth.webFluxService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Sends a text message through the SMS gateway whose base URL is sms.service.url.
 */
@Service
public class OTPServiceClient {

	private final static Log logger = LogFactory.getLog(OTPServiceClient.class);

	private final WebClient webClient;

	/**
	 * Builds its own client from the builder; Boot's WebClient.Builder bean is prototype-scoped,
	 * so this base URL doesn't reach WebClientConfig's client.
	 */
	public OTPServiceClient(WebClient.Builder webClientBuilder, @Value("${sms.service.url}") String smsServiceUrl) {
		this.webClient = webClientBuilder.baseUrl(smsServiceUrl).build();
	}

	/**
	 * The form goes URL-encoded on the wire; the tests decode it and match the number and OTP
	 * text.
	 */
	public void sendMobileOtp(String number, String message) {
		// subscribe() sends without waiting, as EmailServiceImpl's multipart sendMail does.
		webClient.post().uri("/api/sms")
				.body(BodyInserters.fromFormData("to", number).with("message", message))
				.retrieve()
				.toBodilessEntity()
				.subscribe(response -> logger.info("SMS sent to : " + number),
						e -> logger.error("error in sendMobileOtp :: OTPServiceClient", e));
	}
}
