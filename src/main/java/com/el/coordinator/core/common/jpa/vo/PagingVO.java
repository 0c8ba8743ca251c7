package com.el.coordinator.core.common.jpa.vo;

import java.util.List;

import lombok.Data;

/**
 * One page of rows, and the count of all rows.
 */
@Data
public class PagingVO<T> {

	private long total;

	private List<T> records;

}
