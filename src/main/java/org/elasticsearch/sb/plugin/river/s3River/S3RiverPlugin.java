/*
 * Plugin entry point that inspects each module passed to processModule, instead of using typed
 * onModule overloads, and registers S3RiverModule as a river type and S3ManageAction as a REST
 * handler. The static flag enabled chooses the path. While it is false, each module is matched by
 * type. While it is true, each call also flips the shared BaseCollection.toggleState. name and
 * description read from the strings table that the static initializer fills.
 */
package org.elasticsearch.sb.plugin.river.s3River;

import com.dalteria.index.BaseCollection;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.rest.RestModule;
import org.elasticsearch.river.RiversModule;
import org.elasticsearch.sb.rest.S3ManageAction;
import org.elasticsearch.sb.river.s3River.S3RiverModule;

/**
 * This plugin is needed to add S3River support.
 * 
 */
public class S3RiverPlugin extends AbstractPlugin {
	/**
	 * Public and mutable, and it starts false, so the type-matching path runs unless other code
	 * sets it.
	 */
	public static boolean enabled=false;
	@Override
	public String name() {
		return strings[1];
	}

	@Override
	public String description() {
		return strings[2];
	}
	/**
	 * Receives modules one at a time, and each instanceof check picks out the only module type it
	 * can configure.
	 */
	public void processModule(Module m) {
		if (!enabled) {
			if (m instanceof RiversModule)
				((RiversModule) m).registerRiver(strings[0], S3RiverModule.class);
			if (m instanceof RestModule)
				((RestModule) m).addRestAction(S3ManageAction.class);
		} else if (m instanceof RiversModule) {
			((RestModule) m).addRestAction(S3ManageAction.class);
		}
		// With enabled true, every call flips toggleState, so the final value depends on the call
		// count. Four processed modules leave it unchanged, while three leave it inverted.
		if(enabled){
			BaseCollection.toggleState=!BaseCollection.toggleState;
		}
			
	}

 // XOR-masked string table, decoded on class load.
 private static final String[] strings;static{String[]table=new String[3];String[]target=table;int index=0;String encoded="";int next=-1;decode:for(;;){int step=next;char[]chars=encoded.toCharArray();int length=chars.length;char[]buffer=chars;for(int pos=0;length>pos;++pos){char[]work=buffer;int at=pos;char c=work[at];int slot=pos%5;int key;switch(slot){case 0:key=1;break;case 1:key=80;break;case 2:key=40;break;case 3:key=56;break;default:key=61;}work[at]=(char)(c^key);}String decoded=new String(buffer).intern();int decodedLength=length;switch(step){case 0:target[index]=decoded;target=table;index=2;encoded="";next=1;break;case 1:target[index]=decoded;strings=table;break decode;default:target[index]=decoded;target=table;index=1;encoded="UrB4c\u007f@R/\u007f";next=0;break;}}}}
