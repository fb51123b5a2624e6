/*
 * Spring Security UserDetailsService that loads a login account from ActivationRequest by email or
 * contact number. The identifier is lowercased before the lookup, and the returned User carries
 * the stored email and password with no authorities. A missing account or lookup failure becomes a
 * BusinessException rather than UsernameNotFoundException.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;

import com.fendarex.auth.entity.ActivationRequest;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.ActivationRequestRepository;

import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class JwtUserDetailsServiceImpl implements UserDetailsService {

	@Autowired
	@Lazy
	private ActivationRequestRepository activationRequestRepository;

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

		try {
			// The lowercased value must equal a stored email or contact exactly, so only lowercase
			// stored values can match. A null username fails here and is reported as 'Error while
			// login'.
			Optional<ActivationRequest> activationRequestOptional = activationRequestRepository.findByEmailOrContact(username.toLowerCase());
			if (!activationRequestOptional.isPresent()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "ACCOUNT_DOES_NOT_EXIST");
			}

			ActivationRequest activationRequest = activationRequestOptional.get();
			// The username is always the stored email, even when the caller signed in with a
			// contact number.
			return new User(activationRequest.getEmail(), activationRequest.getPassword(), Collections.emptyList());

		} catch (BusinessException e) {
			// Rethrown so ACCOUNT_DOES_NOT_EXIST is not replaced by the generic login error below.
			throw e;
		} catch (Exception e) {
			throw new BusinessException(INTERNAL_SERVER_ERROR, "Error while login");
		}
	}
}
