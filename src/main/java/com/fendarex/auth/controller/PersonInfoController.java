/*
 * Provides person endpoints under /api/persons: an existence check for an encrypted person id, and
 * an update of a person's details recorded with the client IP and MAC address. Both are delegated
 * to PersonInfoService.
 */
package com.fendarex.auth.controller;

import com.fendarex.auth.dto.PersonInfoDTO;
import com.fendarex.auth.service.PersonInfoService;
import com.fendarex.auth.util.ApiResponse;
import com.fendarex.auth.util.CommonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/persons")
public class PersonInfoController {

	/**
	 * Injected as a lazy proxy, so the service bean is resolved on the first request.
	 */
	@Autowired
	@Lazy
	PersonInfoService personInfoService;

	@GetMapping("/{encryptedPersonId}/exists")
	public ResponseEntity<ApiResponse<Boolean>> checkPersonExist(@PathVariable String encryptedPersonId) throws Exception {
		// The service's Boolean answer becomes the response data; an exception from that call
		// replaces the SUCCESS response.
		return new ResponseEntity<>(new ApiResponse<>(true, HttpStatus.OK.value(), "SUCCESS", personInfoService.checkPersonExistById(encryptedPersonId),0), HttpStatus.OK);
	}

	@PutMapping("/{encryptedPersonId}")
	public void updatePersonDetails(ServerHttpRequest request,@PathVariable String encryptedPersonId,@RequestBody PersonInfoDTO personInfoDTO) {
		// The path id overwrites any id sent in the body, so the update targets the person named
		// in the URL.
		personInfoDTO.setEncryptedPersonId(encryptedPersonId);
		// No body is returned; success is an empty 200, and failures surface only as exceptions
		// from the service.
		personInfoService.updatePersonDetail(personInfoDTO,CommonUtil.getClientIpAddress(request),CommonUtil.getClientMacAddress(request));
	}
}
