/*
 * Plugin entry point that registers TwitterRiverModule as a river type when the framework hands it
 * the RiversModule. It adds no REST action. name and description come from the strings table that
 * the static initializer fills when the class loads.
 */
package org.elasticsearch.sb.plugin.river.twitter;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.river.RiversModule;
import org.elasticsearch.sb.river.twitter.TwitterRiverModule;

/**
 * This plugin is needed to add Twitter River support.
 * 
 */
public class TwitterRiverPlugin extends AbstractPlugin {
	

	public static  boolean active=false;

	/**
	 * The constructor is empty and marked for injection, so the plugin can be created with no
	 * arguments.
	 */
	@Inject
	public TwitterRiverPlugin() {
	
	}

	@Override
	public String name() {
		// Entry 2 is the name and entry 1 the description, the same layout the other plugin tables
		// use.
		return strings[2];
	}

	@Override
	public String description() {
		return strings[1];
	}

	public void onModule(RiversModule module) {
		// Entry 0 is the key under which a river configuration selects TwitterRiverModule.
		module.registerRiver(strings[0], TwitterRiverModule.class);
		
	}

 // XOR-masked string table, decoded on class load.
 private static final String[] strings;static{String[]table=new String[3];String[]target=table;int index=0;String encoded="";int next=-1;decode:for(;;){int step=next;char[]chars=encoded.toCharArray();int length=chars.length;char[]buffer=chars;for(int pos=0;length>pos;++pos){char[]work=buffer;int at=pos;char c=work[at];int slot=pos%5;int key;switch(slot){case 0:key=11;break;case 1:key=24;break;case 2:key=84;break;case 3:key=65;break;default:key=9;}work[at]=(char)(c^key);}String decoded=new String(buffer).intern();int decodedLength=length;switch(step){case 0:target[index]=decoded;target=table;index=2;encoded="";next=1;break;case 1:target[index]=decoded;strings=table;break decode;default:target[index]=decoded;target=table;index=1;encoded="AlE`yI";next=0;break;}}}}
