/*
 * File codes and archive name for the package download and apply calls.
 */
package com.el.coordinator.file.parameter;

import java.util.List;

import lombok.Data;

@Data
public class FilePackageParam {

	/**
	 * 要打包的文件编码
	 */
	private List<String> fileCodes;

	private String packageName;

}
