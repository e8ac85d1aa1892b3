package com.dalteria.kg.query;

public record GraphQueryService$GraphVisualization$Edge(
        String id,
        String source,
        String target,
        String label,
        double weight) {
}
