/*
 * Code and original name of the file that an upload or a merge produced.
 */
package com.el.coordinator.file.vo;

import lombok.Data;

@Data
public class StartFileUploadVO {

	private String fileCode;

	private String originalName;

}
