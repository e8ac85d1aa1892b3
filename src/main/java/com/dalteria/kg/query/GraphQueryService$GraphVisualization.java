package com.dalteria.kg.query;

import java.util.List;

/**
 * Graph visualization data.
 */
public record GraphQueryService$GraphVisualization(
        List<GraphQueryService$GraphVisualization$Node> nodes,
        List<GraphQueryService$GraphVisualization$Edge> edges) {
}
