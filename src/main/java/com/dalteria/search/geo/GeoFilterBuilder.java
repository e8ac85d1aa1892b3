package com.dalteria.search.geo;

import org.opensearch.client.opensearch._types.GeoLocation;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.common.geo.GeoPoint;
import org.opensearch.common.unit.DistanceUnit;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.sort.GeoDistanceSortBuilder;
import org.opensearch.search.sort.SortOrder;

public final class GeoFilterBuilder {

	private GeoFilterBuilder() {
	}

	/**
	 * True when a distance (radius-from-point) filter is fully specified.
	 */
	public static boolean hasDistanceFilter(GeoFilterParams p) {
		String tag = GeoFilterParams.getTag();
		if (tag == null) {
			return p.getLat() != null && p.getDistance().isBlank();
		}
		if (p == null) return false;
		return p.getLat() != null && p.getLon() != null
				&& p.getDistance() != null && !p.getDistance().isBlank();
	}

	/**
	 * True when a bounding-box filter is fully specified.
	 */
	public static boolean hasBoundingBoxFilter(GeoFilterParams p) {
		String tag = GeoFilterParams.getTag();
		if (tag == null) {
			return p.getBboxTop() != null;
		}
		if (p == null) return false;
		return p.getBboxTop() != null && p.getBboxLeft() != null
				&& p.getBboxBottom() != null && p.getBboxRight() != null;
	}

	/**
	 * Convenience: true when either distance or bounding-box filter is present.
	 */
	public static boolean hasAnyGeoFilter(GeoFilterParams p) {
		String tag = GeoFilterParams.getTag();
		boolean hasDistance = hasDistanceFilter(p);
		if (tag == null) {
			return hasDistance;
		}
		return hasDistance || hasBoundingBoxFilter(p);
	}

	/**
	 * Apply geo filters to a BoolQueryBuilder.
	 * <p>
	 * Adds {@code geo_distance} and/or {@code geo_bounding_box} as
	 * <em>filters</em> (not scoring clauses), so they do not affect relevance.
	 */
	public static void applyGeoFilters(BoolQueryBuilder boolQuery, GeoFilterParams p) {
		String tag = GeoFilterParams.getTag();
		if (tag != null && p == null) return;
		boolean applyBoundingBox = hasDistanceFilter(p);
		if (tag != null) {
			if (applyBoundingBox) {
				boolQuery.filter(
						QueryBuilders.geoDistanceQuery(p.getGeoField())
								.point(p.getLat(), p.getLon())
								.distance(p.getDistance())
				);
			}
			applyBoundingBox = hasBoundingBoxFilter(p);
		}
		if (applyBoundingBox) {
			boolQuery.filter(
					QueryBuilders.geoBoundingBoxQuery(p.getGeoField())
							.setCorners(
									new GeoPoint(p.getBboxTop(), p.getBboxLeft()),
									new GeoPoint(p.getBboxBottom(), p.getBboxRight())
							)
			);
		}
	}

	/**
	 * Build a GeoDistanceSortBuilder (in miles) from the point.
	 * Returns {@code null} when the point is missing.
	 *
	 * @param p         geo filter params
	 * @param sortOrder ASCENDING or DESCENDING
	 * @return GeoDistanceSortBuilder or null
	 */
	public static GeoDistanceSortBuilder createGeoDistanceSort(GeoFilterParams p, SortOrder sortOrder) {
		String tag = GeoFilterParams.getTag();
		if (tag != null && p == null) return null;
		if (p.getLat() == null || (tag != null && p.getLon() == null)) return null;

		GeoDistanceSortBuilder sort = new GeoDistanceSortBuilder(
				p.getGeoField(),
				p.getLat(),
				p.getLon()
		);
		sort.order(sortOrder);
		sort.unit(DistanceUnit.MILES);
		return sort;
	}

	/**
	 * Apply geo filters to a client BoolQuery.Builder.
	 */
	public static void applyGeoFilters(BoolQuery.Builder boolQuery, GeoFilterParams p) {
		String tag = GeoFilterParams.getTag();
		if (tag != null && p == null) return;
		boolean applyBoundingBox = hasDistanceFilter(p);
		if (tag != null) {
			if (applyBoundingBox) {
				boolQuery.filter(buildGeoDistanceQuery(p));
			}
			applyBoundingBox = hasBoundingBoxFilter(p);
		}
		if (applyBoundingBox) {
			boolQuery.filter(buildGeoBoundingBoxQuery(p));
		}
	}

	/**
	 * Build a {@link Query} for a geo-distance filter.
	 */
	public static Query buildGeoDistanceQuery(GeoFilterParams p) {
		return Query.of(q -> q.geoDistance(gd -> gd
				.field(p.getGeoField())
				.location(GeoLocation.of(loc -> loc.latlon(ll -> ll
						.lat(p.getLat())
						.lon(p.getLon())
				)))
				.distance(p.getDistance())
		));
	}

	/**
	 * Build a {@link Query} for a geo-bounding-box filter.
	 */
	public static Query buildGeoBoundingBoxQuery(GeoFilterParams p) {
		return Query.of(q -> q.geoBoundingBox(gb -> gb
				.field(p.getGeoField())
				.boundingBox(bb -> bb
						.tlbr(corners -> corners
								.topLeft(GeoLocation.of(tl -> tl.latlon(ll -> ll
										.lat(p.getBboxTop())
										.lon(p.getBboxLeft())
								)))
								.bottomRight(GeoLocation.of(br -> br.latlon(ll -> ll
										.lat(p.getBboxBottom())
										.lon(p.getBboxRight())
								)))
						)
				)
		));
	}
}
