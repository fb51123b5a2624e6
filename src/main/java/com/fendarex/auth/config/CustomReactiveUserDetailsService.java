/*
 * Resolves a login name to Spring Security user details for the reactive authentication manager.
 * It looks up an activation record by email or contact and exposes the record's lowercased email,
 * its stored password and no authorities. The lookup runs synchronously inside the call, so a
 * missing account or failure is thrown to the caller instead of being emitted as an error Mono.
 */
package com.fendarex.auth.config;

import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;

import com.fendarex.auth.entity.ActivationRequest;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.ActivationRequestRepository;

import java.util.Collections;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class CustomReactiveUserDetailsService implements ReactiveUserDetailsService {

    private static final Log logger = LogFactory.getLog(CustomReactiveUserDetailsService.class);

    private final ActivationRequestRepository activationRequestRepository;

    private final PasswordEncoder passwordEncoder;

    public CustomReactiveUserDetailsService(ActivationRequestRepository activationRequestRepository, @Lazy PasswordEncoder passwordEncoder) {
        this.activationRequestRepository = activationRequestRepository;
        this.passwordEncoder=passwordEncoder;
    }

    @Override
    public Mono<UserDetails> findByUsername(String username) {
        try {
            // The same input is matched against either email or contact, so a user may sign in
            // with either one, but the returned User always carries the lowercased email as its
            // name.
            Optional<ActivationRequest> activationRequestOptional = activationRequestRepository.findByEmailOrContact(username);
            if (!activationRequestOptional.isPresent()) {
                // A missing account is thrown here rather than returned as an empty Mono, and the
                // BusinessException catch below rethrows it unchanged.
                throw new BusinessException(INTERNAL_SERVER_ERROR, "ACCOUNT_DOES_NOT_EXIST");
            } else {
                ActivationRequest activationRequest = activationRequestOptional.get();
                return Mono.just(new User(activationRequest.getEmail().toLowerCase(), activationRequest.getPassword(), Collections.emptyList()));
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("error in findByUsername :: CustomReactiveUserDetailsService ", e);
            throw new BusinessException(INTERNAL_SERVER_ERROR, "Error while login");
        }
    }

}
