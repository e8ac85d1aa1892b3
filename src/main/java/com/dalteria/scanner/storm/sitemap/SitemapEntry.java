/*
 * Pairs a sitemap entry's location with its last-modified text in two final fields.
 */
package com.dalteria.scanner.storm.sitemap;

class SitemapEntry {
    final String location;
    final String lastModified;

    SitemapEntry(String location, String lastModified) {
        this.location = location;
        this.lastModified = lastModified;
    }
}
