/*
 * Lists one directory per message and reports back to the sender. Each subdirectory path is sent
 * back as a plain String for the master to rescan, and each file to parse is sent as its own
 * FileToIndex.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.RootURL;

import org.apache.pekko.actor.AbstractActor;

/**
 * This actor is responsible to fetch the files from the directory and index  
 */
public class ScannerPathActor extends AbstractActor{

	FileParserRetriever parserRetriever;
	
	public ScannerPathActor(FileParserRetriever parserRetriever) {
		this.parserRetriever = parserRetriever;
	}
	
	@Override
	public Receive createReceive() {
		return receiveBuilder()
		.matchAny(this::onReceive)
		.build();
	}


	public void onReceive(Object message) throws Exception {
		if(message instanceof String) {
			String path = (String) message;
			
			// One FileToIndex describes the whole directory, holding both its subdirectories and
			// its files to parse.
			FileToIndex index = parserRetriever.fetchAllFilesToIndex(path);
			
			if(index.hasDirectory()) {
				for(String directoryToScan : index.getAllDirectorys()) {
					getSender().tell(directoryToScan, getSelf());
				}
			}
			
			for(String fileToIndex : index.getFilesToParse()) {
				FileToIndex ind = new FileToIndex(fileToIndex);
				// The domain comes from the scanned directory's path, not the individual file's,
				// and is recomputed for every file.
				String domain = RootURL.getDomainMapping(parserRetriever.getCollection().getMappedUrls(), index.getPath());
				if(null !=domain && !"".equals(domain)){
					ind.setDomain(domain);
				}
				getSender().tell(ind, getSelf());
			}
		} else {
			unhandled(message);
		}
	}
	
}
