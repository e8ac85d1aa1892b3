package com.dalteria.api.web.ui.featuredresult.ads;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class StringMapTypeRef1 extends TypeReference<Map<String, String>> {
}
