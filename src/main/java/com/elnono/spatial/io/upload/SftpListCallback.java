package com.elnono.spatial.io.upload;

import com.jcraft.jsch.ChannelSftp;

import java.util.Vector;

/**
 * Outcome of SessionController.listFiles, called on the listing thread.
 */
public interface SftpListCallback {
    /** The folder holds these entries ("." and ".." left out); not called for an empty folder. */
    void onListed(Vector<ChannelSftp.LsEntry> entries);

    /** The listing could not be made: no open session. */
    void onListFailed();

    /** Called last after a listing that did not fail. */
    void onListComplete();
}
