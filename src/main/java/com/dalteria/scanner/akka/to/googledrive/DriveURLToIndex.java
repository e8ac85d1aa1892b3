/*
 * Mutable bundle for one Drive crawl step, exposed through generated getters and setters. It holds
 * file identity and metadata, the shared page store, an OAuth credential, the HTTP transport, the
 * Drive service, a fetched file list, a status object and a token.
 */
package com.dalteria.scanner.akka.to.googledrive;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class DriveURLToIndex {
    private String fileName;
    /** URL to be indexed */
    private String url;
    /** Mime Type to be crawled */
    private String mimeType;
    /** Id of the file */
    private String id;
    private String lastModified;
    private DrivePageStore drivePageStore;
    private Credential credential;
    private NetHttpTransport HTTP_TRANSPORT;
    private Drive service;
    private List<File> fileList;
    private Object status;
    private String token;
}
