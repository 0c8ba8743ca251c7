package com.el.coordinator.file.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Paths of the file service under /api/fsm.
 */
@Getter
@RequiredArgsConstructor
public enum FsmApiConstantEnum {

	/**
	 * 上传整个文件
	 */
	API_POST_UPLOAD("/upload");

	private final String url;

}
