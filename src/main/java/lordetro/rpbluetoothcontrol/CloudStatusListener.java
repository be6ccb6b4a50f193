/*
 * Declares callbacks with no arguments that signal idle, download, image, command and upload
 * states and their errors.
 */
package lordetro.rpbluetoothcontrol;

public interface CloudStatusListener {

    void cloudStatusIdle();
    void cloudStatusDownload();
    void cloudStatusDownloadError();
    void cloudStatusImageLoaded();
    void cloudStatusImagesFinished();
    void cloudStatusCommand();
    void cloudStatusCommandError();
    void cloudStatusUpload();
    void cloudStatusUploadError();


}
