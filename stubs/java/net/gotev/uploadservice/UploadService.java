// Stand-in for android-upload-service's UploadService (net.gotev:uploadservice 3.3 needs the old
// support library, which is not served). Only what package unnamed calls: b() is the shrunk name
// of getActionBroadcast(), the action of the status broadcasts.
package net.gotev.uploadservice;

public final class UploadService {
    /** Prefix of the broadcast action; apps may set their own before the first upload. */
    public static String NAMESPACE = "net.gotev";

    private UploadService() {
    }

    public static String b() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}
