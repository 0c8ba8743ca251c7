/*
 * Paging request body for search, serialized as current and size.
 */
package com.el.coordinator.file.parameter;

import lombok.Data;

@Data
public class FileUploadInfoQueryParam {

	/**
	 * 页码，从1开始
	 */
	private Integer current;

	/**
	 * 每页行数
	 */
	private Integer size;

}
