/*
 * Runs the account lifecycle: sign-up with email and SMS one-time codes, verification that creates
 * the person record, JWT login with role selection, password-reset links, URL permission checks
 * and logout. Redis holds the state these steps share: "OTP_" and "RESEND_COUNT_PREFIX_" keys per
 * email or "+91" contact, "RESET_URL_TOKEN_PREFIX" plus email for reset links, and a bare personId
 * key that logout sets and each login clears. The intended order is signUp, then verifyOTP, then
 * logIn, and setRoleAndLogin when logIn reports several roles. For resets it is
 * generateResetPasswordURL, then validateResetPasswordToken, then updatePassword.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.APPROVED;
import static com.fendarex.auth.util.Constant.CUSTOM_OTP_EXPIRATION_TIME;
import static com.fendarex.auth.util.Constant.CUSTOM_OTP_RESEND_COUNT_EXPIRATION;
import static com.fendarex.auth.util.Constant.CUSTOM_TIME;
import static com.fendarex.auth.util.Constant.EMPLOYEE;
import static com.fendarex.auth.util.Constant.FAILURE_CODE;
import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;
import static com.fendarex.auth.util.Constant.PENDING;
import static com.fendarex.auth.util.Constant.REJECTED;
import static com.fendarex.auth.util.Constant.SERVICE_UNAVAILABLE;
import static com.fendarex.auth.util.Constant.SYSTEM_ADMIN;
import static com.fendarex.auth.util.Constant.TOKEN_BLACK_LISTING_TIME;
import static com.fendarex.auth.util.Constant.WEB;
import static com.fendarex.auth.util.Constant.WEB_URL;

import com.fendarex.auth.config.JwtTokenUtil;
import com.fendarex.auth.dto.ActivationRequestDTO;
import com.fendarex.auth.dto.PersonRoleViewDTO;
import com.fendarex.auth.entity.ActivationRequest;
import com.fendarex.auth.entity.PersonInfo;
import com.fendarex.auth.entity.RoleView;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.ActivationRequestRepository;
import com.fendarex.auth.repository.PersonInfoRepository;
import com.fendarex.auth.repository.RoleURLViewRepository;
import com.fendarex.auth.repository.RoleViewRepository;
import com.fendarex.auth.service.ActivationService;
import com.fendarex.auth.service.EmailService;
import com.fendarex.auth.service.PersonRoleViewService;
import com.fendarex.auth.service.RedisService;
import com.fendarex.auth.util.EncryptionDecryption;
import com.fendarex.auth.webFluxService.OTPServiceClient;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.transaction.Transactional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ActivationServiceImpl implements ActivationService {

	@Autowired
	@Lazy
	private ActivationRequestRepository activationRequestRepository;

	@Autowired
	@Lazy
	private RedisService redisService;

	@Autowired
	@Lazy
	private EmailService emailService;

	@Autowired
	@Lazy
	private OTPServiceClient otpService;

	@Autowired
	@Lazy
	private JwtTokenUtil jwtTokenUtil;

	/**
	 * Base URL for reset links; generateResetPasswordURL appends the signed reset token directly
	 * to it, so the property must end where the token should begin.
	 */
	@Value("${reset.link}")
	private String resetLinkPrefix;

	@Autowired
	@Lazy
	private RoleURLViewRepository roleURLViewRepository;

	/**
	 * Chooses how mail is sent everywhere in this class: 1 uses the three-argument sendMail, 2
	 * uses the six-argument form with nulls, and any other value sends no mail at all.
	 */
	@Value("${email.service.config}")
	private Integer emailConfig;

	private static final Log logger = LogFactory.getLog(ActivationServiceImpl.class);
	/**
	 * One BCrypt encoder shared by signUp and updatePassword; each encode call salts separately,
	 * so the same password gives a different hash every time.
	 */
	private static final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
	/**
	 * Accepts a local part of letters, digits and _+&*- groups joined by single dots, then one or
	 * more domain labels each ending in a dot, then a final 2 to 7 letter suffix.
	 */
	private static final String EMAIL_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$";
	private static final Pattern emailIdRegex = Pattern.compile(EMAIL_REGEX);
	/**
	 * Shared cryptographic random source for the six-digit codes built by generateOtp.
	 */
	private static final SecureRandom otpRandom = new SecureRandom();

	@Autowired
	@Lazy
	private WebClient.Builder webClientBuilder;

	@Autowired
	@Lazy
	private PersonInfoRepository personInfoRepository;

	@Autowired
	@Lazy
	private EncryptionDecryption encryptionDecryption;

	@Autowired
	@Lazy
	private PersonRoleViewService personRoleViewService;

	@Autowired
	@Lazy
	private RoleViewRepository roleViewRepository;

	@Override
	@Transactional
	public ActivationRequestDTO signUp(ActivationRequestDTO activationRequestDTO, String ipAddress, String macAddress) {
		// Looks up by email or contact so that an abandoned, unverified sign-up is reused and
		// overwritten instead of creating a second row.
		ActivationRequest activationRequest = null;
		try {
			activationRequest = activationRequestRepository
					.findByEmailOrContact(activationRequestDTO.getEmail(), activationRequestDTO.getContact())
					.orElse(new ActivationRequest());

			// Only a record with both channels verified blocks sign-up; a record with just one
			// channel verified is reset with the new data and new codes.
			if (Objects.nonNull(activationRequest.getId()) && activationRequest.isEmailVerified()
					&& activationRequest.isContactVerified()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "EMAIL_OR_CONTACT_ALREADY_EXIST");
			}
			activationRequest.setEmail(activationRequestDTO.getEmail());
			activationRequest.setContact(activationRequestDTO.getContact());
			activationRequest.setIpAddress(ipAddress);
			activationRequest.setMacAddress(macAddress);
			activationRequest.setPassword(passwordEncoder.encode(activationRequestDTO.getPassword()));
			// The plain password is removed from the DTO before it is returned to the caller, so
			// only the BCrypt hash in the entity keeps it.
			activationRequestDTO.setPassword(null);
			// Codes are sent before the row is saved, so if sending fails the exception aborts the
			// method and the transaction, and no activation row is written.
			sendOTP(activationRequestDTO);
			activationRequestRepository.save(activationRequest);
			logger.info("user : " + activationRequest.getEmail() + " has been signed up");
			return activationRequestDTO;
		} catch (BusinessException e) {
			// Business errors are rethrown unchanged so their codes reach the client, while any
			// other failure is collapsed into a generic sign-up error.
			throw e;
		} catch (Exception e) {
			logger.info("Error in signUp :: ActivationServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "Couldn't sign up");
		}
	}

	@Async
	private void sendOTP(ActivationRequestDTO activationRequestDTO) {
		try {
			String emailOtp = generateOtp();
			String mobileOtp = generateOtp();
			saveMobileOtpAndEmailOtpToRedis(activationRequestDTO.getEmail(), null, emailOtp, null);
			String message = String.format(
					"Your OTP is: %s. Please use this OTP to activate your account.\nNote : OTP is valid till next 15 minutes.",
					emailOtp);
			if (emailConfig == 1) {
				emailService.sendMail(activationRequestDTO.getEmail(), "OTP Verification", message);
			} else if (emailConfig == 2) {
				emailService.sendMail(activationRequestDTO.getEmail(), "OTP Verification", message, null, null, null);
			}
			// Contacts are normalised to a "+91" prefix, for example "9876543210" becomes
			// "+919876543210". verifyOTP applies the same rule so that it reads the same Redis
			// key.
			String contactNumber = activationRequestDTO.getContact().startsWith("+91")
					? activationRequestDTO.getContact() : "+91" + activationRequestDTO.getContact();
			saveMobileOtpAndEmailOtpToRedis(null, contactNumber, null, mobileOtp);
			message = String.format(
					"Your OTP is: %s. Please use this OTP to activate your account.\nNote : OTP is valid till next 15 minutes.",
					mobileOtp);
			otpService.sendMobileOtp(contactNumber, message);
			logger.info("Email otp sent to : " + activationRequestDTO.getEmail());
			logger.info("Mobile otp sent to : " + contactNumber);
		} catch (Exception e) {
			logger.info("Error in sendOTP :: ActivationServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "Error in sendOTP");
		}
	}

	@Override
	public void reSendOTP(ActivationRequestDTO activationRequestDTO) {
		String message = null;
		String mobileOtp = null;
		String emailOtp = null;
		try {
			if (Objects.nonNull(activationRequestDTO.getEmail())) {
				// The repository count must be exactly 1; zero or several matching rows both give
				// the same failure.
				if (activationRequestRepository.isActivationRequestExistByEmail(activationRequestDTO.getEmail()) != 1) {
					logger.error("Could not send otp to email : " + activationRequestDTO.getEmail());
					throw new BusinessException(INTERNAL_SERVER_ERROR, "Couldn't not send otp");
				}
				emailOtp = generateOtp();
				saveMobileOtpAndEmailOtpToRedis(activationRequestDTO.getEmail(), null, emailOtp, null);
				message = String.format(
						"Your OTP is: %s. Please use this OTP to activate your account.\nNote : OTP is valid till next 15 minutes.",
						emailOtp);
				if (emailConfig == 1) {
					emailService.sendMail(activationRequestDTO.getEmail(), "OTP Verification", message);
				} else if (emailConfig == 2) {
					emailService.sendMail(activationRequestDTO.getEmail(), "OTP Verification", message, null, null,
							null);
				}
				logger.info("For Email : " + activationRequestDTO.getEmail() + " OTP sent");
			} else if (Objects.nonNull(activationRequestDTO.getContact())) {
				if (activationRequestRepository.isActivationRequestExistByContact(activationRequestDTO.getContact())
						 != 1) {
					logger.error("Could not send otp to mobile : " + activationRequestDTO.getContact());
					throw new BusinessException(INTERNAL_SERVER_ERROR, "Couldn't not send otp");
				}
				mobileOtp = generateOtp();
				String contactNumber = activationRequestDTO.getContact().startsWith("+91")
						? activationRequestDTO.getContact() : "+91" + activationRequestDTO.getContact();
				saveMobileOtpAndEmailOtpToRedis(null, contactNumber, null, mobileOtp);
				message = String.format(
						"Your OTP is: %s. Please use this OTP to activate your account.\nNote : OTP is valid till next 15 minutes.",
						mobileOtp);
				otpService.sendMobileOtp(contactNumber, message);
				logger.info("For contact : " + activationRequestDTO.getContact() + " OTP sent");
			}
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			logger.info("Error in reSendOTP :: ActivationServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "Error in sendOTP");
		}
	}

	private String generateOtp() {
		// Draws a number from 0 to 999999 and pads it to six digits with zeros, so 4217 becomes
		// "004217" and leading zeros survive as part of the code.
		return String.format("%06d", otpRandom.nextInt(1_000_000));
	}

	@Async
	private void saveMobileOtpAndEmailOtpToRedis(String email, String mobile, String emailOTP, String mobileOTP) {
		try {
			if (Objects.nonNull(email)) {
				int count = Integer
						.parseInt(Objects.nonNull(redisService.get("RESEND_COUNT_PREFIX_" + email))
								? redisService.get("RESEND_COUNT_PREFIX_" + email)
								: "0");
				// The same limit uses SERVICE_UNAVAILABLE for email here but FAILURE_CODE for
				// mobile below, so callers see different error codes depending on the channel.
				if (count > 4) {
					throw new BusinessException(SERVICE_UNAVAILABLE, "RESENT_OTP_LIMIT_EXCEEDS");
				}
				count++;
				// The code key is written before the counter, and every store replaces the earlier
				// code, so only the most recently sent code per channel can be verified.
				redisService.store("OTP_" + email, emailOTP, CUSTOM_OTP_EXPIRATION_TIME, TimeUnit.MINUTES);
				redisService.store("RESEND_COUNT_PREFIX_" + email, String.valueOf(count),
						count == 5 ? 50L : CUSTOM_OTP_RESEND_COUNT_EXPIRATION, TimeUnit.MINUTES);
			} else if (Objects.nonNull(mobile)) {
				int count = Integer
						.parseInt(Objects.nonNull(redisService.get("RESEND_COUNT_PREFIX_" + mobile))
								? redisService.get("RESEND_COUNT_PREFIX_" + mobile)
								: "0");
				if (count > 4) {
					throw new BusinessException(FAILURE_CODE, "RESENT_OTP_LIMIT_EXCEEDS");
				}
				count++;
				redisService.store("OTP_" + mobile, mobileOTP, CUSTOM_OTP_EXPIRATION_TIME, TimeUnit.MINUTES);
				redisService.store("RESEND_COUNT_PREFIX_" + mobile, String.valueOf(count),
						count == 5 ? 50L : CUSTOM_OTP_RESEND_COUNT_EXPIRATION, TimeUnit.MINUTES);
			}
		} catch (BusinessException | NumberFormatException e) {
			// NumberFormatException from a counter value that is not a number is rethrown as is,
			// alongside business errors.
			throw e;
		} catch (Exception e) {
			logger.info("Error in saveMobileOtpAndEmailOtpToRedis :: ActivationServiceImpl", e);
			throw e;
		}
	}

	@Override
	@Transactional
	public ActivationRequestDTO verifyOTP(ActivationRequestDTO activationRequestDTO, String ipAddress,
			String macAddress) {
		ActivationRequest activationRequest = null;
		PersonInfo personInfo = null;
		String token = null;
		RoleView roleView = null;
		PersonRoleViewDTO personRoleViewDTO = new PersonRoleViewDTO();
		try {
			// The row must match both the email and the contact given, and the email code is
			// checked before the mobile code. A missing Redis key reports OTP_EXPIRED, while a
			// wrong value reports that channel's invalid-code error.
			Optional<ActivationRequest> activationRequestOptional = activationRequestRepository
					.getActivationRequestByEmailAndContact(activationRequestDTO.getEmail(),
							activationRequestDTO.getContact());
			if (!activationRequestOptional.isPresent()) {
				throw new BusinessException(FAILURE_CODE, "PERSON_NOT_FOUND");
			}
			activationRequest = activationRequestOptional.get();
			String emailOtp = redisService.get("OTP_" + activationRequest.getEmail());
			if (Objects.isNull(emailOtp)) {
				throw new BusinessException(FAILURE_CODE, "OTP_EXPIRED");
			}
			if (!Objects.equals(emailOtp, activationRequestDTO.getEmailOtp())) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "EMAIL_OTP_INVALID");
			}
			String contactOtp = redisService
					.get("OTP_" + ((activationRequest.getContact().startsWith("+91")
							? activationRequest.getContact()
							: "+91" + activationRequest.getContact())));
			if (Objects.isNull(contactOtp)) {
				throw new BusinessException(FAILURE_CODE, "OTP_EXPIRED");
			}
			if (!Objects.equals(contactOtp, activationRequestDTO.getContactOtp())) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "MOBILE_OTP_INVALID");
			}
			activationRequest.setActive(true);
			activationRequest.setContactVerified(true);
			activationRequest.setEmailVerified(true);
			activationRequest.setPersonExist(true);
			activationRequest.setIpAddress(ipAddress);
			activationRequest.setMacAddress(macAddress);
			// Creating personInfo and saving that for personId
			personInfo = new PersonInfo();
			personInfo.setStatus(PENDING);
			personInfo.setIpAddress(ipAddress);
			personInfo.setMacAddress(macAddress);
			personInfoRepository.save(personInfo);
			activationRequest.setPersonInfo(personInfo);

			if (emailConfig == 1) {
				emailService.sendMail(activationRequestDTO.getEmail(), "Account Registration",
						"Dear User,\n Your contact and email is verified successfully.");
			} else if (emailConfig == 2) {
				emailService.sendMail(activationRequestDTO.getEmail(), "Account Registration",
						"Dear User,\n Your contact and email is verified successfully.", null, null, null);
			}
			activationRequestRepository.save(activationRequest);
			activationRequestDTO = buildActivationRequestDTO(activationRequest, personInfo);
			// Each newly verified user receives the EMPLOYEE role. If that role is missing, the
			// empty Optional's get throws, and the catch turns this into SOMETHING_WENT_WRONG.
			roleView = roleViewRepository.findByHierarchy(EMPLOYEE).get();
			personRoleViewDTO.setHierarchy(roleView.getHierarchy());
			personRoleViewDTO.setRoleId(encryptionDecryption.encrypt(roleView.getId()));
			personRoleViewDTO.setName(roleView.getName());
			activationRequestDTO.setRole(roleView.getName());
			// The person's id is passed as both id and personId here, unlike the login paths,
			// which pass getPersonId for the second value.
			token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getId(), personRoleViewDTO, WEB);
			activationRequestDTO.setJwtToken(token);
			// The OTPs are used up, so a second verification can't link a new PersonInfo
			redisService.clear("OTP_" + activationRequest.getEmail());
			redisService.clear("OTP_" + (activationRequest.getContact().startsWith("+91") ? activationRequest.getContact() : "+91" + activationRequest.getContact()));
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			logger.info("Error in VerifyOTP :: ActivationServiceImpl", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
		return activationRequestDTO;
	}

	@Override
	@Transactional
	public Mono<ActivationRequestDTO> logIn(String username, String ipAddress, String macAddress, int deviceType) {
		ActivationRequestDTO activationRequestDTO = null;
		PersonInfo personInfo = null;
		List<PersonRoleViewDTO> roleDTOs = null;
		String token = null;
		RoleView roleView = null;
		PersonRoleViewDTO personRoleViewDTO = new PersonRoleViewDTO();
		try {
			ActivationRequest activationRequest = activationRequestRepository.findByEmailOrContact(username)
					.orElseThrow(() -> new BusinessException(INTERNAL_SERVER_ERROR, "ACCOUNT_DOES_NOT_EXIST"));
			if (activationRequest.isContactVerified() && activationRequest.isEmailVerified()
					&& activationRequest.isPersonExist()) {
				personInfo = activationRequest.getPersonInfo();
				if (Objects.isNull(personInfo))
					throw new BusinessException(INTERNAL_SERVER_ERROR, "Person not found");
				activationRequestDTO = buildActivationRequestDTO(activationRequest, personInfo);
				updateActivationRequest(activationRequest, ipAddress, macAddress);
				// Removes the personId key that logout writes, so tokens issued from here on are
				// not treated as logged out.
				redisService.clear(String.valueOf(personInfo.getPersonId()));
				if (personInfo.isSystemAdmin()) {
					Optional<RoleView> roleViewOptional = roleViewRepository.findByHierarchy(SYSTEM_ADMIN);
					if (roleViewOptional.isPresent()) {
						roleView = roleViewOptional.get();
					}
					// If the role lookup finds nothing, roleView stays null and this line throws,
					// which the catch reports as COULD_NOT_LOGIN.
					personRoleViewDTO.setHierarchy(roleView.getHierarchy());
					personRoleViewDTO.setRoleId(encryptionDecryption.encrypt(roleView.getId()));
					personRoleViewDTO.setName(roleView.getName());
					token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getPersonId(),
							personRoleViewDTO, deviceType);
					activationRequestDTO.setRole(roleView.getName());
					activationRequestDTO.setJwtToken(token);
					return Mono.just(activationRequestDTO);
				} else if (!personInfo.isDetailsSubmitted()) {
					Optional<RoleView> roleViewOptional = roleViewRepository.findByHierarchy(EMPLOYEE);
					if (roleViewOptional.isPresent()) {
						roleView = roleViewOptional.get();
					}
					personRoleViewDTO.setHierarchy(roleView.getHierarchy());
					personRoleViewDTO.setRoleId(encryptionDecryption.encrypt(roleView.getId()));
					personRoleViewDTO.setName(roleView.getName());
					token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getPersonId(),
							personRoleViewDTO, deviceType);
					activationRequestDTO.setRole(roleView.getName());
					activationRequestDTO.setJwtToken(token);
					return Mono.just(activationRequestDTO);
				} else if (personInfo.isDetailsSubmitted() && personInfo.getStatus() == REJECTED
						|| personInfo.getStatus() == PENDING) {
					Optional<RoleView> roleViewOptional = roleViewRepository.findByHierarchy(EMPLOYEE);
					if (roleViewOptional.isPresent()) {
						roleView = roleViewOptional.get();
					}
					personRoleViewDTO.setHierarchy(roleView.getHierarchy());
					personRoleViewDTO.setRoleId(encryptionDecryption.encrypt(roleView.getId()));
					personRoleViewDTO.setName(roleView.getName());
					token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getPersonId(),
							personRoleViewDTO, personInfo.getCompanyId(), personInfo.getBranchId(), deviceType);
					activationRequestDTO.setRole(roleView.getName());
					activationRequestDTO.setJwtToken(token);
					return Mono.just(activationRequestDTO);
				} else if (personInfo.isDetailsSubmitted() && personInfo.getStatus() == APPROVED) {
					// With exactly one assigned role, that role is used directly. With more, the
					// role marked default is chosen, else the first EMPLOYEE-hierarchy role, else
					// an empty DTO, and the full list is returned.
					roleDTOs = personRoleViewService.getAssignedRolesByPersonId(personInfo.getPersonId());
					if (roleDTOs.isEmpty()) {
						logger.info("No assigned roles found for person : " + activationRequest.getEmail());
						throw new BusinessException(INTERNAL_SERVER_ERROR, "COMPANY_OR_BRANCH_OR_DEPARTMENT_OR_DESIGNATION_DOES_NOT_EXIST");
					}
					// Checking whether the roleDTOs is of size 1
					if (roleDTOs.size() == 1) {
						token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getPersonId(),
								roleDTOs.get(0), personInfo.getCompanyId(), personInfo.getBranchId(), deviceType);
						activationRequestDTO.setRole(roleDTOs.get(0).getName());
						activationRequestDTO.setJwtToken(token);
						return Mono.just(activationRequestDTO);
					}
					personRoleViewDTO = roleDTOs.stream().filter(ele -> ele.isDefault()).findAny()
							.orElse(roleDTOs.stream().filter(ele -> ele.getHierarchy() == EMPLOYEE).findFirst().orElse(new PersonRoleViewDTO()));
					token = generateToken(activationRequestDTO, personInfo.getId(), personInfo.getPersonId(),
							personRoleViewDTO, personInfo.getCompanyId(), personInfo.getBranchId(), deviceType);
					activationRequestDTO.setJwtToken(token);
					// When no role was marked default, the client is told to finish with a second
					// step, setRoleAndLogin, choosing from the returned roles.
					if(!personRoleViewDTO.isDefault()) {
						activationRequestDTO.setIsTwoStepLogIn(true);
					}
					activationRequestDTO.setRoles(roleDTOs);
					activationRequestDTO.setRole(personRoleViewDTO.getName());
					return Mono.just(activationRequestDTO);
				}
			} else {
				// Codes are resent for both channels, and this uses up resend slots. A status that
				// matches none of the branches above, once details are submitted, also reaches the
				// final return, but with a DTO that has no token.
				activationRequestDTO = buildActivationRequestDTO(activationRequest, null);
				sendOTP(activationRequestDTO);
			}
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			logger.error("error in logIn :: ActivationServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "COULD_NOT_LOGIN");
		}
		return Mono.just(activationRequestDTO);
	}

	private ActivationRequestDTO buildActivationRequestDTO(ActivationRequest activationRequest,
			PersonInfo personInfo) {
		ActivationRequestDTO activationRequestDTO = new ActivationRequestDTO();
		activationRequestDTO.setEmail(activationRequest.getEmail());
		activationRequestDTO.setContact(activationRequest.getContact());
		if (personInfo != null) {
			activationRequestDTO.setIsContactVerified(activationRequest.isContactVerified());
			activationRequestDTO.setIsEmailVerified(activationRequest.isEmailVerified());
			activationRequestDTO.setDetailSubmitted(personInfo.isDetailsSubmitted());
			activationRequestDTO.setEmployeeId(personInfo.getEmployeeId());
			activationRequestDTO.setStatus(personInfo.getStatus());
			activationRequestDTO.setName((personInfo.getFirstName() + " " + personInfo.getLastName()).toUpperCase());
		} else {
			activationRequestDTO.setIsContactVerified(false);
			activationRequestDTO.setIsEmailVerified(false);
		}
		return activationRequestDTO;
	}

	/**
	 * The three overloads all delegate to jwtTokenUtil.generateToken in the same argument order,
	 * with null for whichever of id, role, company and branch they omit.
	 */
	private String generateToken(ActivationRequestDTO activationRequestDTO, Long personId, int deviceType)
			throws Exception {
		return jwtTokenUtil.generateToken(activationRequestDTO.getEmail(), null, personId, null, null, null, deviceType);
	}

	private String generateToken(ActivationRequestDTO activationRequestDTO, Long id, Long personId,
			PersonRoleViewDTO role, int deviceType) throws Exception {
		return jwtTokenUtil.generateToken(activationRequestDTO.getEmail(), id, personId, role, null, null, deviceType);
	}

	private String generateToken(ActivationRequestDTO activationRequestDTO, Long id, Long personId,
			PersonRoleViewDTO role, Long companyId, Long branchId, int deviceType) throws Exception {
		return jwtTokenUtil.generateToken(activationRequestDTO.getEmail(), id, personId, role, companyId, branchId,
				deviceType);
	}

	/**
	 * Records the login time and the client addresses on the activation row before the token is
	 * built.
	 */
	private void updateActivationRequest(ActivationRequest activationRequest, String ipAddress, String macAddress) {
		activationRequest.setLoginDate(new Timestamp(new Date().getTime()));
		activationRequest.setIpAddress(ipAddress);
		activationRequest.setMacAddress(macAddress);
		activationRequestRepository.save(activationRequest);
	}

	@Override
	@Transactional
	public ActivationRequestDTO setRoleAndLogin(String username, String encryptedRoleId, String ipAddress,
			String macAddress, int deviceType) {
		ActivationRequestDTO activationRequestDTO = null;
		PersonInfo personInfo = null;
		String token = null;
		String encryptedPersonId = null;
		PersonRoleViewDTO personRoleViewDTO = null;
		List<PersonRoleViewDTO> roleDTOs = null;
		try {
			ActivationRequest activationRequest = activationRequestRepository.findByEmailOrContact(username)
					.orElseThrow(() -> new BusinessException(INTERNAL_SERVER_ERROR, "ACCOUNT_DOES_NOT_EXIST"));
			if (!activationRequest.isContactVerified() || !activationRequest.isEmailVerified()
					|| !activationRequest.isPersonExist()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "COULD_NOT_LOGIN");
			}
			personInfo = activationRequest.getPersonInfo();
			if (Objects.isNull(personInfo))
				throw new BusinessException(INTERNAL_SERVER_ERROR, "Person not found");
			if (!personInfo.isDetailsSubmitted()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "PERSON_HAS_NOT_SUBMITTED_DETAILS");
			}
			roleDTOs = personRoleViewService.getAssignedRolesByPersonId(personInfo.getPersonId());
			personRoleViewDTO = roleDTOs.stream().filter(ele -> ele.getRoleId().equals(encryptedRoleId)).findAny()
					.orElse(null);
			if (Objects.isNull(personRoleViewDTO)) {
				logger.error("INVALID_ROLE");
				throw new BusinessException(INTERNAL_SERVER_ERROR, "Role is not assigned to user");
			}
			// The chosen role is removed from the returned list, so roles holds only the
			// alternatives the user could switch to.
			roleDTOs.remove(personRoleViewDTO);
			activationRequest.setLoginDate(new Timestamp(new Date().getTime()));
			activationRequest.setIpAddress(ipAddress);
			activationRequest.setMacAddress(macAddress);
			activationRequestRepository.save(activationRequest);
			redisService.clear(String.valueOf(personInfo.getPersonId()));
			logger.info("user : " + activationRequest.getEmail() + " has been logged in with two step login ");
			activationRequestDTO = buildActivationRequestDTO(activationRequest, personInfo);
			token = jwtTokenUtil.generateToken(activationRequestDTO.getEmail(), personInfo.getId(),
					personInfo.getPersonId(), personRoleViewDTO, personInfo.getCompanyId(), personInfo.getBranchId(),
					deviceType);
			activationRequestDTO.setJwtToken(token);
			activationRequestDTO.setRoles(roleDTOs);
			activationRequestDTO.setRole(personRoleViewDTO.getName());
			return activationRequestDTO;
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			logger.error("error in setRoleAndLogin :: ActivationServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "Couldn't login");
		}
	}

	@Override
	public void generateResetPasswordURL(String data) {
		ActivationRequest activationRequest = null;
		String forgotToken = null;
		String resetLink = null;
		try {
			Optional<ActivationRequest> activationRequestOptional = activationRequestRepository
					.findByEmailOrContact(data);
			if (!activationRequestOptional.isPresent()) {
				logger.error("User not found : " + data);
				throw new BusinessException(INTERNAL_SERVER_ERROR, "ACCOUNT_DOES_NOT_EXIST");
			}
			activationRequest = activationRequestOptional.get();
			if (Objects.nonNull(activationRequest)) {
				// Token valid for 10 minutes
				if (data.startsWith("+91") && data.length() == 10) {
					forgotToken = jwtTokenUtil.generateResetToken(activationRequest.getContact());
					resetLink = resetLinkPrefix + forgotToken;
					// TODO : Send the URL to mobile
				} else {
					forgotToken = jwtTokenUtil.generateResetToken(activationRequest.getEmail());
					resetLink = resetLinkPrefix + forgotToken;
					if (emailConfig == 1) {
						emailService.sendMail(activationRequest.getEmail(), "Reset Password",
								"To reset your password, click the link below :\n" + resetLink);
					} else if (emailConfig == 2) {
						emailService.sendMail(activationRequest.getEmail(), "Reset Password",
								"To reset your password, click the link below :\n" + resetLink, null, null, null);
					}
				}
				// The key always uses the email, whichever identifier built the token, and storing
				// a new token replaces the previous one for that account.
				redisService.store("RESET_URL_TOKEN_PREFIX" + activationRequest.getEmail(), forgotToken,
						CUSTOM_TIME, TimeUnit.MINUTES);
				logger.info("URL generated for user : " + data);
			}
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error in generateResetPasswordURL :: ActivationServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
	}

	@Override
	public String validateResetPasswordToken(String token) {
		String data = null;
		try {
			// The token's subject must find a Redis entry equal to this token. A missing key gives
			// URL_EXPIRED. A different stored value, such as after a newer link was issued, gives
			// PASSWORD_IS_ALREADY_CHANGED.
			data = jwtTokenUtil.validateToken(token);
			if (Objects.isNull(redisService.get("RESET_URL_TOKEN_PREFIX" + data))) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "URL_EXPIRED");
			}
			if (!Objects.equals(redisService.get("RESET_URL_TOKEN_PREFIX" + data), token)) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "PASSWORD_IS_ALREADY_CHANGED");
			}
			return data;
		} catch (BusinessException e) {
			logger.error("Error in validateResetPasswordToken :: ActivationServiceImpl ", e);
			throw e;
		}
	}

	@Override
	public void updatePassword(String data, String newPassword) {
		try {
			Optional<ActivationRequest> activationRequestOptional = activationRequestRepository
					.findByEmailOrContact(data);
			if (activationRequestOptional.isEmpty()) {
				throw new BusinessException(FAILURE_CODE, "ACCOUNT_DOES_NOT_EXIST");
			}
			ActivationRequest activationRequest = activationRequestOptional.get();
			activationRequest.setPassword(passwordEncoder.encode(newPassword));

			activationRequest.setUpdatedDate(new Date());
			activationRequestRepository.save(activationRequest);
			redisService.clear("RESET_URL_TOKEN_PREFIX" + activationRequest.getEmail());

		} catch (Exception e) {
			logger.error("Error in updatePassword :: ActivationServiceImpl ", e);
			throw e;
		}
	}

	@Override
	public void isAuthorized(String requestUrl, Long roleId) {
		StringBuilder searchURL = new StringBuilder();
		String[] segments = requestUrl.split("/");
		for (String segment : segments) {
			if (!segment.isEmpty()) {
				if (isDynamicSegment(segment)) {
					searchURL.append("/").append("{v}");
				} else {
					searchURL.append("/").append(segment);
				}
			}
		}
		// Rights are looked up for the WEB_URL kind only, and a missing permission raises
		// UNAUTHORIZED_ACCESS instead of returning false.
		if (!roleURLViewRepository.hasRights(roleId, WEB_URL, searchURL.toString())) {
			throw new BusinessException(INTERNAL_SERVER_ERROR, "UNAUTHORIZED_ACCESS");
		}
	}

	private boolean isDynamicSegment(String segment) {
		// Regular expression to check if the segment is a number or Base64 encoded
		if (segment.matches("\\d+")) {
			return true;
		} else if (segment.length() >= 16 && segment.matches("^[A-Za-z0-9\\-_]+=*$")) {
			return segment.matches(".*[A-Z].*") && segment.matches(".*[a-z].*");
		}
		return false;
	}

	@Override
	@Transactional
	public void logout(Long personId, String ipAddress, String macAddress) {
		ActivationRequest activationRequest = null;
		Optional<ActivationRequest> activationRequestOptional = null;
		try {

			activationRequestOptional = activationRequestRepository.findByIdPersonId(personId);
			if (activationRequestOptional.isEmpty()) {
				throw new BusinessException(INTERNAL_SERVER_ERROR, "PERSON_NOT_FOUND");
			}
			activationRequest = activationRequestOptional.get();
			activationRequest.setLogoutDate(new Timestamp(new Date().getTime()));
			activationRequest.setIpAddress(ipAddress);
			activationRequest.setMacAddress(macAddress);
			activationRequestRepository.save(activationRequest);
			// Writes the personId under its own key for TOKEN_BLACK_LISTING_TIME minutes. The next
			// logIn or setRoleAndLogin for this person removes the key.
			redisService.store(String.valueOf(personId), String.valueOf(personId), TOKEN_BLACK_LISTING_TIME, TimeUnit.MINUTES);
		} catch (Exception e) {
			logger.error("error in logout :: ActivationServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
	}

}
