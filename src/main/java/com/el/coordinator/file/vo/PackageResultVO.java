/*
 * Answer of packageResult for one applyId, read before downloadPackage.
 */
package com.el.coordinator.file.vo;

import lombok.Data;

@Data
public class PackageResultVO {

	/**
	 * 压缩包是否可以下载
	 */
	private Boolean finish;

}
