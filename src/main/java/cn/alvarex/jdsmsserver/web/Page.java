/*
 * Holds one page of a search: its number, its size, the total count, the page count and the rows.
 * The values are set by the caller and not derived from one another here. data is a raw, untyped
 * list that the caller fills through getData.
 */
package cn.alvarex.jdsmsserver.web;

import java.util.ArrayList;

/**
 * 分页查询结果
 */
public class Page {

	private int pageIndex = 1;

	private int pageSize = 20;

	/**
	 * Has no setter, so it is always 20.
	 */
	private int pageSize4User = 20;

	private long totalNum;

	private int pageNum;

	private ArrayList data = new ArrayList();

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 页码从1开始，小于1时取第1页
	 */
	public void setPageIndex(int pageIndex) {
		// Clamps 0 and negative numbers to page 1, so an offset computed from this value is never
		// negative.
		this.pageIndex = pageIndex < 1 ? 1 : pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize4User() {
		return pageSize4User;
	}

	public long getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(long totalNum) {
		this.totalNum = totalNum;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public ArrayList getData() {
		return data;
	}
}
