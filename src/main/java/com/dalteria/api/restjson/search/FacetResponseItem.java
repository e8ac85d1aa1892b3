/*
 * Models the facets part of a search answer, which SearchService.facets fills from the aggregation
 * buckets. Each instance holds a list of Facet entries, and each Facet holds one FacetInnerItem
 * per bucket. A FacetInnerItem carries either a term name or from/to bounds, together with its
 * count and whether the request's filter selected it. NON_NULL leaves unset names and bounds out
 * of the JSON, while the primitive count and filter always appear.
 */
package com.dalteria.api.restjson.search;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One facet of a search answer: the facet field with its count and its values (terms, or ranges from/to)
 * with their counts and whether the current filter selects them.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FacetResponseItem {

	/**
	 * Starts as an empty list so callers can add to it directly, as facets does through
	 * getFacet().add.
	 */
	private List<Facet> facet = new ArrayList<>();

	public List<Facet> getFacet() {
		return facet;
	}

	public void setFacet(List<Facet> facet) {
		this.facet = facet;
	}

	/** A facet field, its document count and its values. */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public static class Facet {
		private String name;
		private long count;
		/**
		 * Starts empty so each bucket can be appended through getFacetinner().add. count is set
		 * separately and is not derived from this list.
		 */
		private List<FacetInnerItem> facetinner = new ArrayList<>();

		public Facet() {
		}

		/** A facet of the given answer item. */
		public Facet(FacetResponseItem item) {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getCount() {
			return count;
		}

		public void setCount(long count) {
			this.count = count;
		}

		public List<FacetInnerItem> getFacetinner() {
			return facetinner;
		}

		public void setFacetinner(List<FacetInnerItem> facetinner) {
			this.facetinner = facetinner;
		}
	}

	/** A value of a facet (a term, or a range from/to) with its count. */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public static class FacetInnerItem {
		/**
		 * For a term bucket only name is set; for a range bucket only from and to are set. The
		 * fields left null are then omitted from the JSON.
		 */
		private String name;
		private long count;
		/**
		 * True when the value is among the facet's requested filter values.
		 */
		private boolean filter;
		private String from;
		private String to;

		public FacetInnerItem() {
		}

		/** A value of a facet of the given answer item. */
		public FacetInnerItem(FacetResponseItem item) {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getCount() {
			return count;
		}

		public void setCount(long count) {
			this.count = count;
		}

		public boolean isFilter() {
			return filter;
		}

		public void setFilter(boolean filter) {
			this.filter = filter;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}
	}
}
