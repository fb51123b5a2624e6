/*
 * Reads named settings from the Config table and checks client app versions against the minimum
 * stored for each platform. checkVersion picks ANDROID_VERSION or IOS_VERSION by device type, then
 * uses compareVersions to reject an older client with UPGRADE_REQUIRED. Every failure surfaces as
 * a BusinessException: the class's own are rethrown unchanged, and anything else is logged and
 * wrapped as INTERNAL_SERVER_ERROR.
 */
package com.fendarex.auth.serviceimpl;

import static com.fendarex.auth.util.Constant.ANDROID;
import static com.fendarex.auth.util.Constant.INTERNAL_SERVER_ERROR;
import static com.fendarex.auth.util.Constant.IOS;
import static com.fendarex.auth.util.Constant.UPGRADE_REQUIRED;

import com.fendarex.auth.entity.Config;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.repository.ConfigRepository;
import com.fendarex.auth.service.ConfigService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements ConfigService {

	private final static Log logger = LogFactory.getLog(ConfigServiceImpl.class);

	@Autowired
	@Lazy
	private ConfigRepository configRepository;
	
	@Override
	public void checkVersion(String version, int deviceType) {
		
		Config config = null;
		try {
			if(deviceType == ANDROID) {
				// get() on an empty Optional throws NoSuchElementException, which the generic
				// catch turns into SOMETHING_WENT_WRONG.
				config = configRepository.getConfigByName("ANDROID_VERSION").get();
			}else if(deviceType == IOS) {
				config = configRepository.getConfigByName("IOS_VERSION").get();
			}else {
				logger.error("no version found in database");
				throw new BusinessException(INTERNAL_SERVER_ERROR, "NO_VERSION_FOUND");
			}
			
			// A client version equal to or newer than the stored one passes. For example, client
			// 1.2 against stored 1.2.1 compares as -1 and is rejected.
			if(this.compareVersions(version,config.getValue()) < 0) {
				throw new BusinessException(UPGRADE_REQUIRED, "APP_VERSION_MIS_MATCHED");
			}
			
		}catch (BusinessException e) {
			// Rethrown ahead of the generic catch, so UPGRADE_REQUIRED and NO_VERSION_FOUND keep
			// their codes instead of becoming SOMETHING_WENT_WRONG.
			throw e;
		} catch (Exception e) {
			logger.error("error in checkVersion :: ConfigServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
		
	}

	@Override
	public String getValueByName(String name) {

		Config config = null;
		try {
			// A name with no active row makes get() throw, which is reported as
			// SOMETHING_WENT_WRONG rather than as an empty result.
			config = configRepository.getConfigByName(name).get();
			return config.getValue();
		} catch (Exception e) {
			logger.error("error in getValueByName :: ConfigServiceImpl ", e);
			throw new BusinessException(INTERNAL_SERVER_ERROR, "SOMETHING_WENT_WRONG");
		}
	}

	@Override
	public int compareVersions(String v1, String v2) {
		String[] parts1 = v1.split("\\."); // Split by period
        String[] parts2 = v2.split("\\.");

        // Walks the longer of the two versions so trailing parts are still compared.
        int length = Math.max(parts1.length, parts2.length);

        // Compare each part
        for (int i = 0; i < length; i++) {
            // Parts compare as numbers, so 1.10 is newer than 1.9, and a missing part counts as 0,
            // so 1.2 equals 1.2.0. A part that is not a number makes parseInt throw, which
            // checkVersion wraps.
            int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
            int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;

            if (num1 < num2) return -1;
            else if (num1 > num2) return 1;
        }

        return 0; // Versions are equal
	}

}
