/*
 * Turns a BusinessException raised while serving a request into a JSON error response: handle
 * checks the type, picks the status from the code, sets the content type, then serializes and
 * writes the body.
 */
package com.fendarex.auth.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

/**
 * Answers a BusinessException thrown anywhere on a request with its errCode as the status (500 when
 * that is no HTTP status) and the BusinessError JSON. Ordered before Boot's error handler.
 */
@Component
@Order(-2)
public class BusinessExceptionHandler implements WebExceptionHandler {

    private final ObjectMapper objectMapper;

    public BusinessExceptionHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        // Any other error goes on as Mono.error, so the later handlers still answer it.
        if (!(ex instanceof BusinessException)) {
            return Mono.error(ex);
        }
        BusinessException e = (BusinessException) ex;
        // resolve gives null for a code that is no HTTP status: errCode 426 gives 426 Upgrade
        // Required, as the tests expect for APP_VERSION_MIS_MATCHED, while 1001 gives null and so
        // 500, with 1001 still in the body.
        HttpStatus status = HttpStatus.resolve(e.getErrCode());
        ServerHttpResponse response = exchange.getResponse();
        response.setStatusCode(status != null ? status : HttpStatus.INTERNAL_SERVER_ERROR);
        // Headers are set before writeWith, since writing the body commits them.
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        // Serializing inside fromCallable makes a Jackson failure an error signal of the returned
        // Mono rather than a throw from handle.
        return Mono.fromCallable(() -> objectMapper.writeValueAsBytes(new BusinessError(e.getErrCode(), e.getErrMsg())))
                .flatMap(bytes -> response.writeWith(Mono.just(response.bufferFactory().wrap(bytes))));
    }
}
