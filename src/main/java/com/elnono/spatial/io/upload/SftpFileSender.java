/*
 * Uploads each given local file over a new SFTP channel opened on an already connected session,
 * writing it to the remote path that SessionController.remotePath builds from the file name and
 * overwriting any existing file there. The channel is disconnected in finally, so a failed put
 * still closes it before the SftpException propagates.
 */
package com.elnono.spatial.io.upload;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;

/**
 * Puts local files into the serverPath folder over an open SFTP session, on the calling thread.
 */
public class SftpFileSender {

    public void sendFiles(Session session, File[] files, SftpProgressMonitor monitor)
            throws JSchException, SftpException {
        if (session == null || !session.isConnected()) throw new JSchException("SFTP session is not connected");
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
        try {
            for (File file : files) {
                channel.put(file.getPath(), SessionController.remotePath(file.getName()), monitor, ChannelSftp.OVERWRITE);
            }
        } finally {
            channel.disconnect();
        }
    }
}
