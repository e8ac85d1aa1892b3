/*
 * Registers only SmartFAQResource under the /faq application path, as a JAX-RS application
 * separate from the one mounted at the root.
 */
package com.dalteria.api;

import com.dalteria.searchai.smartfaq.SmartFAQResource;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("/faq")
public class FAQService extends Application {


    @Override
    public Set<Class<?>> getClasses() {
        final Set<Class<?>> classes = new HashSet<>();
        classes.add(SmartFAQResource.class);
        return classes;
    }


}
