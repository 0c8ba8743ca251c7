/*
 * Answer of applyFileUploadInfo: the code and token that a whole-file upload then needs.
 */
package com.el.coordinator.file.vo;

import lombok.Data;

@Data
public class CreatFileUploadInfoVO {

	private String fileCode;

	private String fileToKen;

}
