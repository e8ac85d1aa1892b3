/*
 * Carries one page of smart suggest index descriptions with the paging counts. data holds the
 * IndexData entries of this page, while totalItems and totalPages describe the whole set. The
 * class only stores what the caller sets. It computes no counts and checks no agreement between
 * them.
 */
package com.dalteria.api.restjson.smartsuggest;

import java.util.List;

/** A page of the smart suggest indices with their state, size, update time and collections. */
public class PaginatedResponse {

	private List<IndexData> data;
	private int totalItems;
	private int totalPages;
	/**
	 * Set by the caller. Nothing here ties it to totalPages or to the size of data.
	 */
	private int currentPage;

	public List<IndexData> getData() {
		return data;
	}

	public void setData(List<IndexData> data) {
		this.data = data;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/** One smart suggest index. */
	public static class IndexData {
		/**
		 * The index name and status text are stored exactly as given.
		 */
		private String index;
		private String status;
		/**
		 * numberOfRecords and lastModified are boxed, so an index with an unknown size or update
		 * time carries null instead of 0.
		 */
		private Integer numberOfRecords;
		private Long lastModified;
		private List<String> collection_ids;

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Integer getNumberOfRecords() {
			return numberOfRecords;
		}

		public void setNumberOfRecords(Integer numberOfRecords) {
			this.numberOfRecords = numberOfRecords;
		}

		public Long getLastModified() {
			return lastModified;
		}

		public void setLastModified(Long lastModified) {
			this.lastModified = lastModified;
		}

		public List<String> getCollection_ids() {
			return collection_ids;
		}

		public void setCollection_ids(List<String> collection_ids) {
			this.collection_ids = collection_ids;
		}
	}
}
