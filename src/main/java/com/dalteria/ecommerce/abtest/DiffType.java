/*
 * Three kinds of change a comparison of two configuration versions can report for an entry.
 */
package com.dalteria.ecommerce.abtest;

/** Kind of a difference between two configuration versions. */
public enum DiffType {
    ADDED, REMOVED, CHANGED
}
