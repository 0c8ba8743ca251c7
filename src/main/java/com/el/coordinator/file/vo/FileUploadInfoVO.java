/*
 * One file's code and name, as answered by findFileCodeOne and search.
 */
package com.el.coordinator.file.vo;

import lombok.Data;

@Data
public class FileUploadInfoVO {

	private String fileCode;

	private String originalName;

}
