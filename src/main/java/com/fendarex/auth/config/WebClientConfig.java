/*
 * Builds the WebClient bean from Boot's WebClient.Builder with email.service.url as its base URL,
 * so calls through it use relative paths; the tests point that property at their mock server.
 */
package com.fendarex.auth.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    /**
     * The WebClient of EmailServiceImpl, its base URL the email service's.
     */
    @Bean
    public WebClient webClient(WebClient.Builder webClientBuilder, @Value("${email.service.url}") String emailServiceUrl) {
        return webClientBuilder.baseUrl(emailServiceUrl).build();
    }
}
