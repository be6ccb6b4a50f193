/*
 * Binds a list of LogbookEntry records to RecyclerView rows, one row per entry, each showing a
 * date, a name, a type label and one status area: ok, notice or error. onCreateViewHolder inflates
 * the row layout and wraps it in a ViewHolder that looks up every child view once.
 * onBindViewHolder then fills that holder from the entry at the given position. Because holders
 * are recycled, each bind sets the visibility of every optional view explicitly rather than
 * relying on layout defaults. Manual notes with a message or images get an extra section that the
 * shared click listener expands and collapses per row.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//==========================================
public class RecyclerListLogbookAdapter extends RecyclerView.Adapter<RecyclerListLogbookAdapter.ViewHolder>
{
    /**
     * The constructor's activity cast to ActivityController; used to resolve object and group
     * names for manual entries and to display a tapped image.
     */
    private ActivityController mController;
    private Activity mActivity;
    private LayoutInflater inflater = null;
    /**
     * Held by reference and read on every bind and by getItemCount, so the caller's later changes
     * to this list are what the rows show once the adapter is notified.
     */
    private ArrayList<LogbookEntry> data;

    //==========================================
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Whole-row container; it carries the holder as its tag and gets the expand listener only
         * when the row has extra content.
         */
        public final LinearLayout rootWindow;
        public final TextView date;
        public final TextView name;
        public final TextView type;
        /**
         * The ok, notice and error areas are switched with INVISIBLE rather than GONE, so the
         * hidden ones still take up their space in the layout.
         */
        public final LinearLayout okWindow;
        public final LinearLayout noticeWindow;
        public final LinearLayout errorWindow;
        public final TextView noticeText;
        public final LinearLayout errorCommunication;
        public final LinearLayout errorHardware;
        public final LinearLayout errorLight;
        public final LinearLayout errorBattery;
        public final LinearLayout errorTime;
        public final LinearLayout errorTest;
        public final LinearLayout extraWindow;
        public final TextView extraText;
        public final LinearLayout extraImageList;
        /**
         * Spacers sit before their error icon and are shown only when an earlier icon in the row
         * is already visible, so the first icon has no leading gap; communication has no spacer
         * because it is always checked first.
         */
        public final Space paddingHardware;
        public final Space paddingLight;
        public final Space paddingBattery;
        public final Space paddingTime;
        public final Space paddingTest;
        /**
         * Boxed Boolean that the click listener null-checks before toggling; every bind resets it
         * to false so a recycled holder starts collapsed.
         */
        public Boolean extraWindowOpen;

        //-----------------------------------
        public ViewHolder(View v)
        {
            super(v);

            // Each lookup runs once per inflated row, and later binds reuse these references.
            rootWindow = (LinearLayout)v.findViewById(R.id.linearLayout6);
            date = (TextView)v.findViewById(R.id.LogbookDisplayEntryDate);
            name = (TextView)v.findViewById(R.id.LogbookDisplayEntryName);
            type = (TextView)v.findViewById(R.id.LogbookDisplayEntryType);
            okWindow = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryOkWindow);

            noticeWindow = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryNoticeWindow);
            errorWindow = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorWindow);
            noticeText = (TextView)v.findViewById(R.id.LogbookDisplayEntryNoticeText);
            errorHardware = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorHardware);
            errorLight = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorLight);
            errorBattery = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorBattery);
            errorCommunication = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorCommunication);
            errorTime = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorTime);
            extraWindow = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryExtraWindow);
            extraText = (TextView)v.findViewById(R.id.LogbookDisplayEntryExtraText);
            extraImageList = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryExtraImageList);
            errorTest = (LinearLayout)v.findViewById(R.id.LogbookDisplayEntryErrorTest);
            paddingLight = (Space)v.findViewById(R.id.LogbookDisplayEntryErrorLightPadding);
            paddingTime = (Space)v.findViewById(R.id.LogbookDisplayEntryErrorTimePadding);
            paddingTest = (Space)v.findViewById(R.id.LogbookDisplayEntryErrorTestPadding);
            paddingBattery = (Space)v.findViewById(R.id.LogbookDisplayEntryErrorBatteryPadding);
            paddingHardware = (Space)v.findViewById(R.id.LogbookDisplayEntryErrorHardwarePadding);

            extraWindowOpen = false;
        }
    }

    //-----------------------------------
    public RecyclerListLogbookAdapter(Activity activity, ArrayList<LogbookEntry> myDataset)
    {
        // The cast throws ClassCastException if the activity does not implement
        // ActivityController.
        data = myDataset;
        mController = (ActivityController)activity;
        mActivity = activity;
    }

    //-----------------------------------
    @Override
    public RecyclerListLogbookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.logbook_display_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    //-----------------------------------
    private View.OnClickListener extraOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The holder comes from the clicked view's tag, which onBindViewHolder sets on
            // rootWindow only for rows with extra content; a null tag makes the click do nothing.
            ViewHolder vh = (ViewHolder)v.getTag();

            if(vh != null)
            {
                if(vh.extraWindowOpen != null)
                {
                    // Visibility and the flag are flipped together, so two taps leave the row
                    // collapsed again.
                    if(vh.extraWindowOpen)
                    {
                        vh.extraWindow.setVisibility(View.GONE);
                    }
                    else
                    {
                        vh.extraWindow.setVisibility(View.VISIBLE);
                    }
                    vh.extraWindowOpen = !vh.extraWindowOpen;
                }
            }
        }
    };

    //-----------------------------------
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // Texts are collected in locals first and written to the views afterwards, so the error
        // branch further down can still override the date.
        LogbookEntry info = data.get(position);
        String manText = "";
        String type = "";
        String date = "";
        String name = "";

        boolean showExtra = false;
        boolean showExtraText = false;
        boolean showExtraImages = false;

        // Test entries: the name is the node name, the date comes from the test result, and the
        // type label tells long tests from short ones.
        if(!info.LEManual)
        {
            name = info.LENodeName;

            TestResult result = info.LEResult;
            // TestTime is in seconds since the epoch; the long literal makes the product long, so
            // 1500000000 becomes 1500000000000 ms without int overflow.
            Date df = new java.util.Date(result.TestTime * 1000L);
            // Pattern gives two-digit day, month and year, then hour and minute, in the device's
            // default locale and time zone.
            date = new SimpleDateFormat("dd.MM.yy-HH:mm").format(df);
            if(result.TestLong)type = mActivity.getString(R.string.logbook_display_type_2);
            else type = mActivity.getString(R.string.logbook_display_type_1);

            // Test rows never show extra content, so text and images left from a manual entry
            // bound earlier to this recycled holder are cleared.
            holder.extraImageList.removeAllViews();
            holder.extraText.setText("");
        }
        else
        {
            LogbookManualEntry manual = info.LEManualEntry;

            try
            {
                // LMEType picks the name source: 2 uses the object's full name, 1 the group name,
                // any other value the node name.
                if(manual.LMEType == 2)
                {
                    name = mController.getObject(manual.LMEObjectID).getFullName();
                }
                else if(manual.LMEType == 1)
                {
                    name = mController.getGroup(manual.LMEGroupID).GroupName;
                }
                else
                {
                    name = info.LENodeName;
                }
            }
            catch(Exception e)
            {
                // Any exception from the lookup is only logged, and name stays the empty string.
                e.printStackTrace();
            }


            // Automatic manual entries show only date and type; manual notes also carry notice
            // text, an optional message and optional images.
            if(manual.LMEAutomatic)
            {
                Date df = new java.util.Date(manual.LMETime * 1000L);
                date = new SimpleDateFormat("dd.MM.yy-HH:mm").format(df);
                type = mActivity.getString(R.string.logbook_display_type_4);
            }
            else
            {
                // Kept for the notice area, which is filled further down only when the entry is
                // flagged as a notice.
                manText = manual.LMENoticeText;
                Date df = new java.util.Date(manual.LMETime * 1000L);
                date = new SimpleDateFormat("dd.MM.yy-HH:mm").format(df);
                type = mActivity.getString(R.string.logbook_display_type_3);

                // An empty message leaves showExtraText false, so the text view is hidden below.
                if(!manual.LMEMessage.isEmpty())
                {
                    showExtra = true;
                    showExtraText = true;
                    holder.extraText.setText(manual.LMEMessage);
                }

                if(!manual.LMEImages.isEmpty())
                {
                    showExtra = true;
                    showExtraImages = true;
                    // Cleared before filling so a recycled holder does not keep image rows from
                    // its previous entry.
                    holder.extraImageList.removeAllViews();

                    for(final LogbookManualEntryImage img : manual.LMEImages)
                    {
                        // Inflated without a parent, so full-width, content-height layout
                        // parameters are set explicitly before the view is added.
                        View view = mActivity.getLayoutInflater().inflate(R.layout.logbook_display_image, null);
                        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ImageView imgView = (ImageView)view.findViewById(R.id.LogbookDisplayImageView);
                        TextView imgText = (TextView)view.findViewById(R.id.LogbookDisplayImageText);

                        // Glide loads the image from LMEIpath into this row's ImageView
                        // asynchronously.
                        GlideApp.with(mActivity).load(img.LMEIpath).into(imgView);
                        imgText.setText(img.LMEItext);

                        // img is final, so each listener captures its own image's path and hands
                        // it to the controller on tap.
                        imgView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                mController.displayImage(img.LMEIpath);
                            }
                        });

                        holder.extraImageList.addView(view);
                    }
                }
            }
        }

        // Rows with extra content get the tap-to-expand listener and always start collapsed, with
        // text and images shown independently; rows without it lose both listener and tag, so a
        // recycled holder cannot expand stale content.
        if(showExtra)
        {
            holder.rootWindow.setTag(holder);
            holder.rootWindow.setOnClickListener(extraOnClickListener);
            holder.extraWindow.setVisibility(View.GONE);
            holder.extraWindowOpen = false;
            if(showExtraText)holder.extraText.setVisibility(View.VISIBLE);
            else holder.extraText.setVisibility(View.GONE);
            if(showExtraImages)holder.extraImageList.setVisibility(View.VISIBLE);
            else holder.extraImageList.setVisibility(View.GONE);
        }
        else
        {
            holder.extraImageList.setVisibility(View.GONE);
            holder.extraText.setVisibility(View.GONE);
            holder.extraWindow.setVisibility(View.GONE);
            holder.extraWindowOpen = false;
            holder.rootWindow.setOnClickListener(null);
            holder.rootWindow.setTag(null);
        }


        // The date written here may still be replaced by a dash in the error branch.
        holder.date.setText(date);
        holder.name.setText(name);
        holder.type.setText(type);

        // Error rows show the error area plus one icon for each error group that is set.
        if(info.LEEntryError)
        {
            // Counts icons already shown in this row. Example: with communication and light
            // errors, the count is 1 when light is reached, so paddingLight shows while
            // paddingHardware stays gone.
            int errorNumber = 0;

            holder.okWindow.setVisibility(View.INVISIBLE);
            holder.noticeWindow.setVisibility(View.INVISIBLE);
            holder.errorWindow.setVisibility(View.VISIBLE);

            if(info.LEEntryErrorCommunication)
            {
                errorNumber++;
                holder.errorCommunication.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.errorCommunication.setVisibility(View.GONE);
            }

            if(info.LEEntryErrorHardware)
            {
                if(errorNumber > 0)holder.paddingHardware.setVisibility(View.VISIBLE);
                else holder.paddingHardware.setVisibility(View.GONE);
                errorNumber++;
                holder.errorHardware.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.paddingHardware.setVisibility(View.GONE);
                holder.errorHardware.setVisibility(View.GONE);
            }

            if(info.LEEntryErrorLight)
            {
                if(errorNumber > 0)holder.paddingLight.setVisibility(View.VISIBLE);
                else holder.paddingLight.setVisibility(View.GONE);
                errorNumber++;
                holder.errorLight.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.paddingLight.setVisibility(View.GONE);
                holder.errorLight.setVisibility(View.GONE);
            }

            // Battery and charging errors share one icon.
            if(info.LEEntryErrorBattery || info.LEEntryErrorCharging)
            {
                if(errorNumber > 0)holder.paddingBattery.setVisibility(View.VISIBLE);
                else holder.paddingBattery.setVisibility(View.GONE);
                errorNumber++;
                holder.errorBattery.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.paddingBattery.setVisibility(View.GONE);
                holder.errorBattery.setVisibility(View.GONE);
            }

            if(info.LEEntryErrorTime)
            {
                // A time error replaces the date already set above with a dash.
                holder.date.setText("-");

                if(errorNumber > 0)holder.paddingTime.setVisibility(View.VISIBLE);
                else holder.paddingTime.setVisibility(View.GONE);
                errorNumber++;
                holder.errorTime.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.paddingTime.setVisibility(View.GONE);
                holder.errorTime.setVisibility(View.GONE);
            }

            // Test, test-start and failed flags share one icon.
            if(info.LEEntryErrorTest || info.LEEntryErrorTestStart ||info.LEEntryErrorFailed)
            {
                if(errorNumber > 0)holder.paddingTest.setVisibility(View.VISIBLE);
                else holder.paddingTest.setVisibility(View.GONE);
                errorNumber++;
                holder.errorTest.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.paddingTest.setVisibility(View.GONE);
                holder.errorTest.setVisibility(View.GONE);
            }
        }
        else
        {
            // Every error icon and spacer is hidden, because a recycled holder may still show them
            // from an error row.
            holder.errorCommunication.setVisibility(View.GONE);
            holder.paddingHardware.setVisibility(View.GONE);
            holder.errorHardware.setVisibility(View.GONE);
            holder.paddingLight.setVisibility(View.GONE);
            holder.errorLight.setVisibility(View.GONE);
            holder.paddingBattery.setVisibility(View.GONE);
            holder.errorBattery.setVisibility(View.GONE);
            holder.paddingTime.setVisibility(View.GONE);
            holder.errorTime.setVisibility(View.GONE);
            holder.paddingTest.setVisibility(View.GONE);
            holder.errorTest.setVisibility(View.GONE);

            // manText is non-empty only for manual notes, so any other entry flagged as a notice
            // shows empty notice text.
            if(info.LEEntryNotice)
            {
                holder.noticeText.setText(manText);
                holder.okWindow.setVisibility(View.INVISIBLE);
                holder.noticeWindow.setVisibility(View.VISIBLE);
                holder.errorWindow.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.okWindow.setVisibility(View.VISIBLE);
                holder.noticeWindow.setVisibility(View.INVISIBLE);
                holder.errorWindow.setVisibility(View.INVISIBLE);
            }
        }
    }

    //-----------------------------------
    @Override
    public int getItemCount()
    {
        // The count follows the current list size on each call.
        return data.size();
    }
}
