/*
 * Request body holding only originalName, taken by applyFileUploadInfo and applyChunk.
 */
package com.el.coordinator.file.parameter;

import lombok.Data;

@Data
public class CreatFileUploadInfoParam {

	/**
	 * 将要上传的文件名
	 */
	private String originalName;

}
