/*
 * Turns exceptions thrown during request handling into failure response bodies, each built from a
 * BusinessErrorEnum entry. Spring picks the handler whose declared exception type is closest to
 * the thrown one, so the catch-all Exception handler applies only when no more specific handler
 * matches. The validation handlers build their message text from the reported constraint or field
 * messages. The other handlers return the enum's fixed code and message. WebSocket library
 * failures are reported as a network error.
 */
package com.sylalio.bestproject.infrastructure.spring.advice;

import com.sylalio.bestproject.infrastructure.common.Response;
import com.sylalio.bestproject.infrastructure.common.SingleResponse;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessErrorEnum;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;

import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.java_websocket.exceptions.IncompleteException;
import org.java_websocket.exceptions.IncompleteHandshakeException;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidFrameException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.exceptions.NotSendableException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * This is a GlobalExceptionHandler
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	/**
	 * Any exception without a closer handler gets the generic SYSTEM_ERROR, and its own message
	 * never reaches the response.
	 */
	@ExceptionHandler(Exception.class)
	public SingleResponse<Void> handleException(Exception e){
		return SingleResponse.buildFailure(BusinessErrorEnum.SYSTEM_ERROR);
	}
	/**
	 * The exception's own code and message are passed through unchanged, so a business failure
	 * reaches the caller as it was thrown.
	 */
	@ExceptionHandler(BusinessException.class)
	public SingleResponse<Void> handleBusinessException(BusinessException e){
		return SingleResponse.buildFailure(e.getCode(), e.getMessage());
	}

	/**
	 * A wrong HTTP verb is reported with the same code as a bad parameter, not a separate error.
	 */
	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	public SingleResponse<Void> handleHttpRequestMethodNotSupportedException(){
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR);
	}

	/**
	 * method param validate error  (jakarta.validation through @Valid @Validated to validate )
	 * @param ex
	 * @return
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	public SingleResponse<Void> handleMethodArgumentNotValidException(MethodArgumentNotValidException ex) {
		BindingResult bindingResult = ex.getBindingResult();
		StringBuilder sb = new StringBuilder();
		List<FieldError> fieldErrorList = bindingResult.getFieldErrors();
		// With no field errors, for example only object-level errors, it falls back to the enum's
		// default message.
		if (fieldErrorList.isEmpty()) {
			return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR);
		}
		ListIterator<FieldError> iterator = fieldErrorList.listIterator();
		while (iterator.hasNext()) {
			FieldError next = iterator.next();
			sb.append(next.getDefaultMessage());
			// The separator is added only when another error follows, so messages "name is blank"
			// and "age too low" become "name is blank and age too low" with no trailing separator.
			if (iterator.hasNext()) {
				sb.append(" and ");
			}
		}
		// The response keeps the parameter-error code but replaces its message with the joined
		// field messages.
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR.getCode(), sb.toString());
	}

	@ExceptionHandler(HttpMessageNotReadableException.class)
	public SingleResponse<Void> handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
		// A request body that cannot be read or parsed, such as malformed JSON, is reported as a
		// format error.
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_FORMAT_ERROR);
	}

	/**
	 * method param validate error (org.springframework.validation)
	 * @see org.springframework.web.bind.annotation.RequestBody
	 * @see org.springframework.web.bind.annotation.PathVariable @Query
	 * @param e 详细异常
	 * @return SingleResponse
	 */
	@ExceptionHandler(BindException.class)
	public SingleResponse<Void> handleBindException(BindException e) {
		// Only the first field error's message is returned. MethodArgumentNotValidException
		// extends BindException but has its own closer handler above, so it never reaches this
		// one.
		FieldError fieldError = e.getFieldError();
		if (Objects.nonNull(fieldError)) {
			return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR.getCode(),
					fieldError.getDefaultMessage());
		}
		// getFieldError is null when only object-level errors exist, so the enum's default message
		// is used.
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR);
	}

	@ExceptionHandler(ConstraintViolationException.class)
	public SingleResponse<Void> handleConstraintViolationException(ConstraintViolationException e) {
		StringBuilder stringBuilder = new StringBuilder();
		// The text starts with the enum's message, and each violation is appended after a comma,
		// giving "<message>,must be positive,size too large". The order follows the Set's
		// iteration, which is not fixed.
		stringBuilder.append(BusinessErrorEnum.REQUEST_PARAM_ERROR.getMessage());
		e.getConstraintViolations()
				.forEach(v -> stringBuilder.append(",").append(v.getMessage()));
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR.getCode(),
				stringBuilder.toString());
	}


	/**
	 * match param failure
	 * @see org.springframework.web.bind.ServletRequestBindingException
	 * @param e e
	 * @return SingleResponse
	 */
	@ExceptionHandler(ServletRequestBindingException.class)
	public SingleResponse<Void> handleServletRequestBindingException(ServletRequestBindingException e){
		// Covers request binding failures such as a missing required request parameter or header.
		return SingleResponse.buildFailure(BusinessErrorEnum.REQUEST_PARAM_ERROR);
	}

	/**
	 * inner duplicate key exception
	 * @param e e
	 * @return Response
	 */
	@ExceptionHandler(DuplicateKeyException.class)
	public Response handleDuplicateKeyException(DuplicateKeyException e){
		// Returns the plain Response type, not SingleResponse, for a DuplicateKeyException raised
		// by a data-access call.
		return Response.buildFailure(BusinessErrorEnum.DATA_DUPLICATE_ERROR);
	}

	/**
	 * Each listed Java-WebSocket exception maps to the same ETH_NETWORK_ERROR. The handler takes
	 * no parameter because the exception's details are not used.
	 */
	@ExceptionHandler({WebsocketNotConnectedException.class, NotSendableException.class, InvalidHandshakeException.class, InvalidFrameException.class, InvalidDataException.class, IncompleteHandshakeException.class, IncompleteException.class})
	public Response handleWeb3Exception() {
		return Response.buildFailure(BusinessErrorEnum.ETH_NETWORK_ERROR);
	}

}
