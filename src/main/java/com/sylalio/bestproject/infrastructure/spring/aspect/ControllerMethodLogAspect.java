/*
 * Wraps every method in the controller package and its subpackages with logging. It captures the
 * declaring class, method name and arguments before calling the method. On success it logs the
 * result serialised to JSON. Business exceptions are logged at info level without a stack trace,
 * and any other throwable at error level with one. Both are rethrown, so the exception handler
 * advice still builds the response.
 */
package com.sylalio.bestproject.infrastructure.spring.aspect;

import com.alibaba.fastjson2.JSON;
import com.sylalio.bestproject.infrastructure.common.exception.BusinessException;

import lombok.Data;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 使用切面编程，定义公共的方法日志打印
 * 打印类+方法名+请求参数+响应值
 */
@Aspect
@Component
public class ControllerMethodLogAspect {

	private static final Logger log = LoggerFactory.getLogger(ControllerMethodLogAspect.class);

	/**
	 * Spring fails at startup if spring.profiles.active is not set, because this placeholder has
	 * no default.
	 */
	@Value("${spring.profiles.active}")
	private String env;

	@Around("execution(* com.sylalio.bestproject.interfaces.controller..*.*(..))")
	public Object aroundControllerMethodLog(ProceedingJoinPoint joinPoint) throws Throwable {
		Object result;
		MethodLogEntry entry = new MethodLogEntry();
		Signature signature = joinPoint.getSignature();
		// If the signature is not a MethodSignature, the entry stays empty and the log lines show
		// null for class, method and args.
		if (signature instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) signature;
			Class<?> declaringType = methodSignature.getDeclaringType();
			String methodName = methodSignature.getName();
			entry.setDeclaringType(declaringType.getCanonicalName());
			entry.setMethodName(methodName);
			entry.setArgs(joinPoint.getArgs());
		}
		try {
			result = joinPoint.proceed();
		}catch (BusinessException businessException){
			log.info("[aroundControllerMethodLog]方法请求业务异常,请求方法宿主类:{},请求方法名:{},参数为:{},异常code为:{},message:{}",
					entry.getDeclaringType(),entry.getMethodName(),entry.getArgs(),businessException.getCode(),businessException.getMessage());
			throw businessException;
		}catch (Throwable throwable){
			// The throwable is passed as the final argument, so SLF4J prints its stack trace after
			// the formatted message.
			log.error("[aroundControllerMethodLog]方法请求异常,请求方法宿主类:{},请求方法名:{},参数为:{}",entry.getDeclaringType(),entry.getMethodName(),entry.getArgs(), throwable);
			if ("product".equals(env)) {
			}
			// The original throwable is rethrown unchanged so the caller's exception handling
			// still sees it.
			throw throwable;
		}
		// The result is serialised to JSON on every successful call, after the controller method
		// has already returned.
		log.info("[aroundControllerMethodLog]请求方法宿主类:{},请求方法名:{},参数为:{},返回结果为:{}",
				entry.getDeclaringType(),entry.getMethodName(),entry.getArgs(),JSON.toJSONString(result));
		return result;
	}

	@Data
	private static class MethodLogEntry {
		private String declaringType;
		private String methodName;
		private Object[] args;
	}
}
