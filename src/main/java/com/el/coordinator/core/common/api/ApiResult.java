/*
 * Generic envelope for service answers; fail builds one with success false, the message and no
 * data.
 */
package com.el.coordinator.core.common.api;

import lombok.Data;

/**
 * The answer of the file service: {"success":…,"msg":…,"data":…}.
 */
@Data
public class ApiResult<T> {

	private boolean success;

	private String msg;

	private T data;

	public static <T> ApiResult<T> fail(String msg) {
		ApiResult<T> result = new ApiResult<>();
		result.setSuccess(false);
		result.setMsg(msg);
		return result;
	}

}
