/*
 * A serializable holder for one update progress report. All strings default to "", so the UI can
 * show fields that were never set without null checks.
 */
package com.prirotor.hunter.update.pojo;

import java.io.Serializable;

/**
 * 更新进度信息，随 "software" 广播给界面。
 */
public class SoftwareInfo implements Serializable {
	/**
	 * Keeps the serialized form compatible as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	// 状态，如 "success"、"fail"、"start"
	private String info = "";
	// 第几个，如 "1/3"
	private String index = "";
	// 文件名
	private String name = "";
	// 进度百分比
	private int progressSize;
	/**
	 * URL of the file being fetched; it stays "" until set.
	 */
	private String downloadUrl = "";
	// 文件大小（字节）
	private long size;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProgressSize() {
		return progressSize;
	}

	public void setProgressSize(int progressSize) {
		// No range check is made; whatever value is set is passed on as-is.
		this.progressSize = progressSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		// Lists every field, for use in log output.
		return "SoftwareInfo [info=" + info + ", index=" + index + ", name=" + name + ", progressSize="
				+ progressSize + ", downloadUrl=" + downloadUrl + ", size=" + size + "]";
	}
}
