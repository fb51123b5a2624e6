/*
 * Holds shared constants as interface fields, so every field is implicitly public, static and
 * final and can be imported statically, as CommonUtil and PersonRoleViewServiceImpl do. Groups
 * cover response codes, OTP and reset settings, mail texts, form field kinds, approval states, API
 * types, roles, client platforms and the claim keys read from JWTs. Several groups reuse the same
 * small integers, such as 1 for TEXT_FIELD, APPROVED, GET, SYSTEM_ADMIN and WEB, so a bare value
 * means something only alongside its group.
 */
package com.fendarex.auth.util;

public interface Constant {
    // Common Responses
    public static final int FAILURE_CODE = 99;

    // 4xx Client Errors
    int BAD_REQUEST = 400; // Bad Request
    /**
     * CommonUtil attaches this status to its BusinessException when the Bearer header is missing
     * or malformed.
     */
    int UNAUTHORIZED = 401; // Unauthorized
    int FORBIDDEN = 403; // Forbidden
    int NOT_FOUND = 404; // Not Found
    int METHOD_NOT_ALLOWED = 405; // Method Not Allowed
    int CONFLICT = 409; // Conflict
    int GONE = 410; // Gone
    int UPGRADE_REQUIRED = 426; // Upgrade Required
    int LOGIN_TIME_OUT = 440;
    // 5xx Server Errors
    int INTERNAL_SERVER_ERROR = 500; // Internal Server Error
    int NOT_IMPLEMENTED = 501; // Not Implemented
    int BAD_GATEWAY = 502; // Bad Gateway
    int SERVICE_UNAVAILABLE = 503; // Service Unavailable
    int GATEWAY_TIMEOUT = 504; // Gateway Timeout
    int HTTP_VERSION_NOT_SUPPORTED = 505; // HTTP Version Not Supported

    // 2xx Success
    int SUCCESS_CODE = 0;
    int OK = 200;
    int CREATED = 201; // Created
    int ACCEPTED = 202; // Accepted
    int NO_CONTENT = 204;

    // Otp Constants
    public static final String OTP_PREFIX = "OTP_";
    public static final String RESEND_OTP_COUNT_PREFIX = "RESEND_COUNT_PREFIX_";
    public static final int EXPIRE_MIN = 15;
    /**
     * EMAIL is used twice: as a channel name next to MOBILE and as the JWT claim key that
     * CommonUtil reads without decryption.
     */
    public static final String EMAIL = "EMAIL";
    public static final String MOBILE = "MOBILE";
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    public static final String VALID_TOKEN = "VALID_TOKEN";
    public static final long CUSTOM_OTP_EXPIRATION_TIME = 15;
    public static final long CUSTOM_OTP_RESEND_COUNT_EXPIRATION = 5;

    public static final String INDIA_MOBILE_NO_PREFIX = "+91";
    public static final String RESET_URL_TOKEN_PREFIX = "RESET_URL_TOKEN_PREFIX";
    public static final int CUSTOM_TIME = 10;
    // Properties
    public static final String ENCRYPTION_KEY = "CHANGE_ME_16BYTE";

    // Email subject and content
    public static final String VERIFICATION_SUBJECT = "OTP Verification";
    /**
     * The %s slot is filled through String.format. EXPIRE_MIN is joined in at compile time, so the
     * text ends "valid till next 15 minutes."
     */
    public static final String VERIFICATION_CONTENT = "Your OTP is: %s. Please use this OTP to activate your account.\n"
            + "Note : OTP is valid till next " + EXPIRE_MIN + " minutes.";
    public static final String ACCOUNT_REGISTRATION_SUBJECT = "Account Registration";
    public static final String ACCOUNT_REGISTRATION_CONTENT = "Dear User,\n Your contact and email is verified successfully.";
    public static final String RESET_PASSWORD_SUBJECT = "Reset Password";
    public static final String RESET_PASSWORD_CONTENT = "To reset your password, click the link below :\n";

    // Form Creation Constants
    public static final int TEXT_FIELD = 1;
    public static final int DROPDOWN_FIELD = 2;
    public static final int RADIO_BUTTON_FIELD = 3;
    public static final int CHECKBOX_FIELD = 4;
    public static final int PASSWORD_FIELD = 5;
    public static final int EMAIL_FIELD = 6;

    // Approval Status Constants
    public static final int PENDING = 0;
    public static final int APPROVED = 1;
    public static final int REJECTED = 2;

    // API TYPE Constants
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int DELETE = 3;
    public static final int PUT = 4;
    public static final int WEB_URL = 5;
    public static final int PATCH = 6;

    public static final String API_TYPE_GET = "GET";
    public static final String API_TYPE_POST = "POST";
    public static final String API_TYPE_DELETE = "DELETE";
    public static final String API_TYPE_PUT = "PUT";
    public static final String API_TYPE_PATCH = "PATCH";

    // Role Constants
    public static final int SYSTEM_ADMIN = 1;
    public static final int MANAGER = 2;
    public static final int IT_ADMIN = 3;
    public static final int HR_ADMIN = 4;
    public static final int AREA_MANAGER = 5;
    public static final int SUPERVISOR = 6;
    public static final int EMPLOYEE = 7;

    // Other Constants
    public static final String EMPLOYEE_NAME = "EMPLOYEE";

    // <-- Employee Or Role Constants-->
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    /**
     * These claim keys are read by CommonUtil.getDataFromToken, so renaming one stops it from
     * finding that claim unless tokens use the new text.
     */
    public static final String COMPANY_ID = "COMPANY_ID";
    public static final String ROLE_ID = "ROLE_ID";
    public static final String PERSON_ID = "PERSON_ID";
    public static final String ROLE = "ROLE";
    public static final String HIERARCHY = "HIERARCHY";
    /**
     * These two lack static, but interface fields are static anyway, so they behave like the rest.
     */
    public final String BRANCH_ID = "BRANCH_ID";
    public final String PASSWORD = "PASSWORD";
    public static final String IS_MOBILE = "IS_MOBILE";
    public static final String VERSION = "VERSION";
    public static final int TOKEN_BLACK_LISTING_TIME = 60;
    public static final int WEB = 1;
    public static final int ANDROID = 2;
    public static final int IOS = 3;
    public static final String APP_VERSION = "App-Version";
    public static final String ANDROID_VERSION = "ANDROID_VERSION";
    public static final String IOS_VERSION = "IOS_VERSION";
}
