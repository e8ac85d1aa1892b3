package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;

import org.apache.pekko.actor.AbstractActor;

public class FormAuthManager$Builder {

    public FormAuthManager build(final Collection collection, AbstractActor sys_actor)
    {
        return new FormAuthManager(collection,sys_actor);

    }
}
