/*
 * Registers the JAX-RS resource classes and one Jackson JSON provider that honours both JAXB and
 * Jackson annotations. Both methods also read and update shared static state in
 * WordCloudController and BaseCollection.
 */
package com.dalteria.web;

import com.dalteria.index.BaseCollection;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class RestService extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        final int count = WordCloudController.counter;
        final Set<Class<?>> rest = new HashSet();
        rest.add(CollectionController.class);
        rest.add(CustomCollectionController.class);
        rest.add(WordCloudController.class);
        // While BaseCollection.flag is set, each call raises WordCloudController.counter by one
        // over the value read on entry.
        if (BaseCollection.flag) {
            WordCloudController.counter = count + 1;
        }
        return rest;
    }
    
    @Override
    public Set<Object> getSingletons() {
        final int count = WordCloudController.counter;
        final Set<Object> responsePluggable = new HashSet();
        final ObjectMapper mapper = new ObjectMapper();
        final JaxbAnnotationIntrospector jaxb = new JaxbAnnotationIntrospector();
        final JacksonAnnotationIntrospector jackson = new JacksonAnnotationIntrospector();
        // The pair consults the JAXB introspector first and falls back to Jackson annotations, and
        // it is applied to both deserialization and serialization.
        final AnnotationIntrospector.Pair pair = new AnnotationIntrospector.Pair(jaxb, jackson);
        mapper.getDeserializationConfig().setAnnotationIntrospector(pair);
        mapper.getSerializationConfig().setAnnotationIntrospector(pair);
        final JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        provider.setMapper(mapper);
        responsePluggable.add(provider);
        // Once counter is nonzero, each call inverts BaseCollection.flag, so repeated calls
        // alternate its value.
        if (count != 0) {
            BaseCollection.flag = !BaseCollection.flag;
        }
        return responsePluggable;
    }
}
