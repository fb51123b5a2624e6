/*
 * Declares retrieval of dynamic form definitions by form key and language id.
 */
package com.fendarex.auth.service;

import com.fendarex.auth.dto.DynamicFormDTO;

import java.util.List;

public interface DynamicFormService {

	List<DynamicFormDTO> getDynamicFormByFormKey(String formKey, int languageId);

}
