/*
 * Holds one process-wide client built from the first access token passed to initClient; later
 * calls with another token keep that first client, and getClient throws until initClient has run.
 */
package com.elnono.spatial.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient {


    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }


    public static void initClient(String ACCESS_TOKEN) {
        if (client == null) {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").build();
            client = new DbxClientV2(config, ACCESS_TOKEN);
        }
    }
}
