/*
 * Code and token from applyFileUploadInfo, sent along with a whole-file upload.
 */
package com.el.coordinator.file.parameter;

import lombok.Data;

@Data
public class StartFileUploadParam {

	private String fileCode;

	private String fileToKen;

}
