package unnamed;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Upload source backed by a local file; setPath must be called before any other method, or file is
 * null.
 */
public class FileContentSource implements ContentSource {
    public FileContentSource() {

    }


    @Override
    public String getMimeType(Context context) {
        String filepath = file.getAbsolutePath();
        String extension = null;
        // The +1 skips the dot, so with no dot idx is 0 and the whole path becomes the extension,
        // which is usually unknown and falls to the default type.
        int idx = filepath.lastIndexOf(".") + 1;
        if (idx >= 0 && idx <= filepath.length())
            extension = filepath.substring(idx);

        if (extension != null && !extension.isEmpty()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            // Falls back to video/mp4 when the platform map lacks mp4, otherwise to a generic
            // binary type.
            return (type != null) ? type :
                    "mp4".equalsIgnoreCase(extension) ? "video/mp4" :
                            "application/octet-stream";
        }

        return "application/octet-stream";
    }

    /**
     * Returns the size of the media that should be uploaded.
     *
     * @return the size of the input media in bytes
     */
    @Override
    public long getSize(Context context) {
        // File.length returns 0 when the file is missing.
        return file.length();
    }

    /**
     * Sets the data of the media that should be uploaded.
     *
     * @param path file path.
     */
    @Override
    public void setPath(String path) {
        // Only builds the File; whether the file exists is checked when it is opened.
        this.file = new File(path);
    }


    /**
     * Returns input stream of the content of the media file.
     *
     * @return an InputStream for the media being uploaded
     */
    @Override
    public InputStream openInputStream(Context context)
            throws FileNotFoundException {
        return new FileInputStream(this.file);
    }


    @Override
    public String getName(Context context) {
        return file.getName();
    }

    public File file;
}
