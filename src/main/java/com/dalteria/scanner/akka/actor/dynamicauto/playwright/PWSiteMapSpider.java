/*
 * Message that carries one Spider per root URL from the master actor's sitemap setup back to
 * itself for URL queueing.
 */
package com.dalteria.scanner.akka.actor.dynamicauto.playwright;

import com.dalteria.scanner.akka.to.http.Spider;

import java.util.List;

public class PWSiteMapSpider {
    /**
     * Null until setSpiderList is called; the setter stores the given list reference as is.
     */
    private List<Spider> spiderList;

    public void setSpiderList(List<Spider> spiderList) {
        this.spiderList = spiderList;
    }

    public List<Spider> getSpiderList() {
        return spiderList;
    }
}
