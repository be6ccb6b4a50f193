package lordetro.rpbluetoothcontrol;
import android.app.Fragment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener {

    private Handler mHandler = new Handler(); // To get the thread to run on the UI Thread
    private ImageView mTopCloudStatusImage;
    private boolean mCloudStatusUploadErrorDetected = false; // Once set, the upload icon no longer replaces the error icon
    private ActivityController mController;
    private ImageView mEditTopCloudStatusImage;

    //==============================================================================================
    // Cloud Status Listener
    //==============================================================================================

    /**
     * Shows the cloud upload icon, unless an upload error has already been shown
     */
    public void cloudStatusUpload() {
        // The flag is set only when the posted error runnable runs, so this check sees it only
        // after that runnable has run, not as soon as cloudStatusUploadError is called.
        if (!mCloudStatusUploadErrorDetected) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_up)
                            .into(mTopCloudStatusImage);
                    // Make the image view visible
                    mTopCloudStatusImage.setVisibility(View.VISIBLE);

                    // The edit view may not exist yet, so it is updated only when set; the top
                    // view has no such check and must be set before any status arrives.
                    if (mEditTopCloudStatusImage != null) {
                        GlideApp.with(getActivity())
                                .load(R.drawable.cloud_status_up)
                                .into(mEditTopCloudStatusImage);
                        // Make the image view visible
                        mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows the cloud upload error icon and remembers that an error occurred
     */
    public void cloudStatusUploadError() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Set on the handler thread together with the icon change; nothing in this class
                // clears it.
                mCloudStatusUploadErrorDetected = true;
                GlideApp.with(getActivity())
                        .load(R.drawable.cloud_status_up_error)
                        .into(mTopCloudStatusImage);
                // Make the image view visible
                mTopCloudStatusImage.setVisibility(View.VISIBLE);

                if (mEditTopCloudStatusImage != null) {
                    GlideApp.with(getActivity())
                            .load(R.drawable.cloud_status_up_error)
                            .into(mEditTopCloudStatusImage);
                    // Make the image view visible
                    mEditTopCloudStatusImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Command status shows no icon here; these exist only to satisfy CloudStatusListener.
     */
    public void cloudStatusCommand() {}

    public void cloudStatusCommandError() {}

    /**
     * Refreshes the objects once a cloud image has been loaded
     */
    public void cloudStatusImageLoaded() {
        updateObjects();
    }

    /**
     * Saves the data once all cloud images are finished, unless logged in as a guest
     */
    public void cloudStatusImagesFinished() {
        // Guests never save data here.
        if (mController.getLoginLevel() != MainActivity.LoginLevel.GUEST) {
            mController.saveData(false);
        }

    }

}
