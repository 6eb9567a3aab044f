// Stand-in for android-upload-service's SchemeHandler: where the bytes of one file to upload come
// from (FileContentSource reads a local file).
package unnamed;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ContentSource {

    void setPath(String path);

    String getMimeType(Context context);

    long getSize(Context context);

    String getName(Context context);

    InputStream openInputStream(Context context) throws FileNotFoundException;
}
