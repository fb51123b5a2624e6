/*
 * Returns the portals available to the caller's role. The role id is read from the request's token
 * by CommonUtil and passed to RolePortalService.
 */
package com.fendarex.auth.controller;

import com.fendarex.auth.dto.PortalDTO;
import com.fendarex.auth.dto.TokenDetailsDTO;
import com.fendarex.auth.exception.BusinessException;
import com.fendarex.auth.service.RolePortalService;
import com.fendarex.auth.util.ApiResponse;
import com.fendarex.auth.util.CommonUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/portals")
public class RolePortalController {

    @Autowired
    @Lazy
    private RolePortalService rolePortalService;
    @Autowired
    @Lazy
    private CommonUtil commonUtil;

    @GetMapping("")
    public ResponseEntity<ApiResponse<List<PortalDTO>>> getPortals(ServerHttpRequest request) throws Exception {
        // All three token fields must be present; a token with person id and email but no role id
        // is rejected here with UNAUTHORIZED_ACCESS.
        TokenDetailsDTO tokenData = commonUtil.getDataFromToken(request);
        if(Objects.isNull(tokenData.getPersonId()) || Objects.isNull(tokenData.getEmail()) || Objects.isNull(tokenData.getRoleId())){
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(),"UNAUTHORIZED_ACCESS");
        }

        // Only the role id drives the lookup, so callers sharing a role receive the same portal
        // list, which becomes the response data.
        return new ResponseEntity<>(new ApiResponse<>(true, HttpStatus.OK.value(), "SUCCESS", rolePortalService.getPortalsByRoleId(tokenData.getRoleId()),0), HttpStatus.OK);

    }
}
