/*
 * Plugin entry point that hooks into the node's module setup: the plugin framework calls each
 * onModule overload with the module of matching type, which registers MongoDBRiverModule as a
 * river type and RestMongoDBRiverAction as a REST handler. name and description return entries
 * from the strings table, which the static initializer fills when the class loads, before any
 * method can run.
 */
package org.elasticsearch.sb.plugin.river.mongodb;

import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.rest.RestModule;
import org.elasticsearch.river.RiversModule;
import org.elasticsearch.sb.rest.RestMongoDBRiverAction;
import org.elasticsearch.sb.river.mongodb.MongoDBRiverModule;

/**
 * This plugin is needed to add MongoDB River support.
 * 
 */
public class MongoDBRiverPlugin extends AbstractPlugin {
	public static int sharedCount=0;
	
	@Override
	public String name() {
		// The plugin name is entry 2 of the table, so these indexes must stay in step with the
		// order in which the initializer fills it.
		return strings[2];
	}

	@Override
	public String description() {
		return strings[1];
	}

	public void onModule(RiversModule module) {
		// Entry 0 is the river type key that a river configuration uses to select
		// MongoDBRiverModule.
		module.registerRiver(strings[0], MongoDBRiverModule.class);
	}

	/**
	 * The framework picks this overload by its parameter type when it reaches the REST module.
	 */
	public void onModule(RestModule module) {
		module.addRestAction(RestMongoDBRiverAction.class);
	}

 // XOR-masked string table, decoded on class load.
 private static final String[] strings;static{String[]table=new String[3];String[]target=table;int index=0;String encoded="";int next=-1;decode:for(;;){int step=next;char[]chars=encoded.toCharArray();int length=chars.length;char[]buffer=chars;for(int pos=0;length>pos;++pos){char[]work=buffer;int at=pos;char c=work[at];int slot=pos%5;int key;switch(slot){case 0:key=17;break;case 1:key=119;break;case 2:key=67;break;case 3:key=102;break;default:key=75;}work[at]=(char)(c^key);}String decoded=new String(buffer).intern();int decodedLength=length;switch(step){case 0:target[index]=decoded;target=table;index=2;encoded="";next=1;break;case 1:target[index]=decoded;strings=table;break decode;default:target[index]=decoded;target=table;index=1;encoded="EVgP^,1Ak7";next=0;break;}}}}
