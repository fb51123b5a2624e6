/*
 * Boots the Spring application with auto-configuration and component scanning from this package,
 * and enables asynchronous execution of annotated methods.
 */
package com.fendarex.auth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class FendarexAuthenticationApplication {

	public static void main(String[] args) {
		SpringApplication.run(FendarexAuthenticationApplication.class, args);
	}

}
