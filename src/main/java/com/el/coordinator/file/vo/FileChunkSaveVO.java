/*
 * Describes one uploadChunk call: which upload, which part, or a merge.
 */
package com.el.coordinator.file.vo;

import lombok.Data;

@Data
public class FileChunkSaveVO {

	private Long uploadId;

	/**
	 * 是否合并已上传的分片
	 */
	private Boolean merge;

	private Integer partNumber;

}
