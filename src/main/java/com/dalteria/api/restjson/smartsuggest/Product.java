/*
 * Holds one product suggestion as a mutable bean: text fields for the title, id, product link,
 * image link and tag, plus an integer score. ProductTitleComparator orders and deduplicates these
 * by title alone, ignoring every other field.
 */
package com.dalteria.api.restjson.smartsuggest;

/** A product suggested for a query: title, id, links, tag and score. */
public class Product {

	private String title;
	private String product_id;
	private String productUrl;
	private String imageurl;
	private String tag;
	/**
	 * A primitive int, so a score that was never set reads as 0 rather than null.
	 */
	private int score;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProductUrl() {
		return productUrl;
	}

	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
