/*
 * A plain holder for one complementary product's name, with an empty constructor and a setter so
 * it can be filled in after construction.
 */
package com.dalteria.searchai.search.complementary;

public class ComplementaryProduct {
	private String name;

	public ComplementaryProduct() {} 
	public ComplementaryProduct(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
