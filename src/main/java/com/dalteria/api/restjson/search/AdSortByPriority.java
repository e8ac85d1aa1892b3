/*
 * Comparator that orders AdResponseItem objects by ascending priority by subtracting the second
 * priority from the first.
 */
package com.dalteria.api.restjson.search;

import java.util.Comparator;

public class AdSortByPriority implements Comparator<AdResponseItem> {

    @Override
    public int compare(AdResponseItem o1, AdResponseItem o2){
        return o1.getPriority()-o2.getPriority();
    }
}
