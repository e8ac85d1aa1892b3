package com.dalteria.kg.query;

public record GraphQueryService$GraphVisualization$Node(
        String id,
        String label,
        String type,
        int size) {
}
