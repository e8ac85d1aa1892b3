package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;

import org.apache.pekko.actor.AbstractActor;

public class BasicAuthManager$Builder {
    private final BasicAuthManager manager;
    
    public BasicAuthManager$Builder(final Collection value,
            final AbstractActor sysActor) {
        super();
        this.manager = new BasicAuthManager(value, sysActor);
    }
    
    public BasicAuthManager build() {
        return this.manager;
    }
}
