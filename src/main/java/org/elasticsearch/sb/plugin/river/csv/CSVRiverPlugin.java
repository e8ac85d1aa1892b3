/*
 * Elasticsearch plugin that registers CSVRiverModule as a river type. Its name, description and
 * river type string all come from a table of strings built once in a static initializer.
 */
package org.elasticsearch.sb.plugin.river.csv;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.river.RiversModule;
import org.elasticsearch.river.csv.CSVRiverModule;

public class CSVRiverPlugin extends AbstractPlugin {

    private static final String[] labels;
    static { 
    	String[] parts = new String[3]; parts[0] = "";  parts[1] = ""; parts[2] = ""; 
    	// Each of the three entries is rewritten in place by XORing every char with one of five
    	// constants, chosen by the char's position modulo 5, and is then interned. The loop exits
    	// once index reaches 3.
    	for(int index=0;;) { char chars[]=parts[index].toCharArray();  int len = chars.length;
      		for(int i = 0; len>i; ++i) { 
    			switch(i%5) { case 0: {chars[i] = (char) (((int)chars[i])^0x4B); break;} case 1: {chars[i] = (char) (((int)chars[i])^0xB); break;} case 2: {chars[i] = (char) (((int)chars[i])^0x55); break;} case 3: {chars[i] = (char) (((int)chars[i])^0x47); break;} default: {chars[i] = (char) (((int)chars[i])^0x2B); } }} 
      		parts[index] = new String(chars).intern(); if(++index>=3) break; } labels =  parts; }
 
    
    /**
     * Called by Guice when the plugin is instantiated.
     */
    @Inject public CSVRiverPlugin() {} 

    @Override public String name() {
        return labels[2];
    }

    @Override public String description() {
        return labels[0];
    }

    /**
     * Register a csv river.
     */
    public void onModule(RiversModule module) {
        module.registerRiver(labels[1],
                CSVRiverModule.class);
    }
}
