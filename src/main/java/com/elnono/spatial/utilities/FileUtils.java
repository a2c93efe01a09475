package com.elnono.spatial.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Overwrites dst. Try-with-resources closes both streams even when the copy fails.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src))
        {
            try (OutputStream out = new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Method using for saving a InputStream to a file
     * @param inputStream stream to read from; closed when done
     * @param path destination file path
     * @return File the written file, or null on errors
     */
    public static File saveStream(InputStream inputStream, String path)
    {
        try
        {
            File saveFile = new File(path);
            try (InputStream in = inputStream; OutputStream fileStream = new FileOutputStream(saveFile))
            {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    fileStream.write(buffer, 0, len);
                }
            }
            return saveFile;

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the asset cannot be opened or the copy fails.
     */
    public static File copyAssetToFile(Context context, String assetPathName, String destinationFilePathName)
    {
        try {
            return saveStream(context.getAssets().open(assetPathName), destinationFilePathName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset. Any failure,
     * including files too large for one mapping, returns null.
     */
    public static String readFileContents(File filePath)
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(filePath);
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            String jsonString =  Charset.defaultCharset().decode(bb).toString();
            stream.close();
            return jsonString;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (stream != null)
                try {
                    stream.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            return null;
        }
    }

    /**
     * Method to read the contents of a text file and return
     * all of the text as a <code>String</code>.
     *
     * @param fileName Full path file name to be converted to text input.
     * @return String containing the input file contents read so far; empty or partial on errors.
     */
    public static String readTextFile(File fileName) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String line;

            // Read through the file until we're done.
            while ((line = br.readLine()) != null) {
                sb.append(line);    // Add the text to the StringBuilder
                sb.append('\n');    // Signify the end of the line
            }
        } catch (IOException e) {
            e.printStackTrace();    // Output error stack to the console
        }
        return sb.toString();
    }

    /**
     * A text entry paired with a selection flag.
     */
    public static class Item {
        public String text;
        public boolean selected;

    }
}
