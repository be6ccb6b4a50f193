/*
 * Binds a list of RecyclerDriver rows to DynamicButton views for one of three row kinds fixed by
 * rlType at construction: objects, groups or nodes. Click listeners are handed to each button only
 * in onCreateViewHolder, so they must be assigned before the first rows are created. Each bound
 * button reports slides and text edits back through slideChanged and textChanged with its
 * position, and the adapter stores them in the matching driver so they survive recycling. An
 * optional okListener supplies the tri-toggle actions and decides which group rows are shown in
 * edit state.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> implements SlideListener, TextListener
{
    //--------------------------------------------------------------------------------------------
    // Self description
    @SuppressWarnings("FieldCanBeLocal")
    private static final boolean mDebugLog       = false;

    /**
     * Button whose edit text gets focus in the posted runnable; the runnable reads this field when
     * it runs, so the last flagged row bound before then wins.
     */
    private DynamicButton        mFocusedButton;
    /**
     * True when the controller's user level is JANITOR at construction; new buttons get slide
     * disabled, and toggles are set disabled instead of getting click runners.
     */
    private boolean              mJanitor;
    private Activity             mActivity;

    /**
     * Row kind values for rlType, which picks both the layout in onCreateViewHolder and the branch
     * in onBindViewHolder; any value other than RL_OBJECTS or RL_GROUPS falls through to node
     * layout and node binding.
     */
    public static final int      RL_OBJECTS  = 0;
    public static final int      RL_GROUPS   = 1;
    public static final int      RL_NODES    = 2;
    public        int            rlType      = 0;



    //--------------------------------------------------------------------------------------------
    // Data
    private ArrayList<RecyclerDriver> values;
    /**
     * Passed with index 1 to recycleImageClear for object rows without an image and for node rows
     * with neither rDIL nor rDKMB.
     */
    public Drawable placeholder;
    /**
     * Node image for rDIL rows, passed with index 2.
     */
    public Drawable secondPlaceholder;
    /**
     * Node image for rDKMB rows when rDIL is false, passed with index 3.
     */
    public Drawable thirdPlaceholder;

    //--------------------------------------------------------------------------------------------
    // Click Listeners
    public View.OnClickListener mainClickListener;
    public View.OnClickListener menuClickListener;
    public View.OnClickListener okClickListener;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener deleteClickListener;

    //--------------------------------------------------------------------------------------------
    // Constructor
    public RecyclerListAdapter(ArrayList<RecyclerDriver> myDataset, int type, ActivityController controller)
    {
        // The caller's list is kept by reference, so add and remove change it too, and changes
        // made elsewhere need their own notify calls.
        values = myDataset;
        rlType = type;
        ActivityController innerAc = controller;
        // The controller must also be an Activity or this cast throws ClassCastException; the
        // activity is used later to raise the soft keyboard.
        mActivity = (Activity)controller;
        mJanitor         = innerAc.getUserLevel() == MainActivity.UserLevel.JANITOR;
    }

    //--------------------------------------------------------------------------------------------
    // Listeners from View
    @Override
    public void slideChanged(boolean state, int position)
    {
        // Events with a position past the end of the list are ignored; rows flagged rDJanitor
        // never take a delete state.
        if(values.size()>position)
        {
            RecyclerDriver rd = values.get(position);
            if(!rd.rDJanitor)
            {
                rd.rDDeleteState = state;
            }
        }
    }

    @Override
    public void textChanged(String state, int position)
    {
        // Only group mode stores edited text; dummy rows also register this listener, but in
        // object or node mode their edits are dropped here.
        if(rlType == RL_GROUPS)
        {
            if(values.size()>position)
            {
                RecyclerDriver rd = values.get(position);
                rd.rDEditName     = state;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Basic functionality
    public void add(int position, RecyclerDriver item)
    {
        values.add(position, item);
        // Example: inserting at 2 into 5 rows gives 6, so rows 3 to 5 are rebound (count 6 - 2 - 1
        // = 3).
        notifyItemInserted(position);
        // The rows after it moved: rebind them, so their slide and text events carry the new
        // position.
        notifyItemRangeChanged(position + 1, values.size() - position - 1);
    }

    public void remove(int position)
    {
        values.remove(position);
        // Later rows each move up one place and are rebound so their listeners carry the new
        // position; removing 1 of 5 leaves 4 and rebinds positions 1 to 3 (count 4 - 1).
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, values.size() - position);
    }

    // Interfaces
    private okListener    mOkListener;
    /**
     * Only one listener is kept, so a second call replaces the first; rows bound earlier keep
     * their old toggle runners until rebound.
     */
    public void addOkListener(okListener listener)
    {
        mOkListener = listener;
    }

    //--------------------------------------------------------------------------------------------
    // Override Recycle Functionality
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        // Object rows also get the menu click; group and node rows do not.
        if(rlType == RL_OBJECTS)
        {
            v = inflater.inflate(R.layout.recycle_row_object, parent, false);

            ViewHolder vh = new ViewHolder(v);

            vh.dynButton.setMainClick(mainClickListener);
            vh.dynButton.setLongClick(longClickListener);
            vh.dynButton.setDeleteClick(deleteClickListener);
            vh.dynButton.setMenuClick(menuClickListener);
            if(mJanitor)
            {
                vh.dynButton.disableSlide(true);
            }

            return vh;
        }

        if(rlType == RL_GROUPS)
        {
            v = inflater.inflate(R.layout.recycle_row_group, parent, false);

            ViewHolder vh = new ViewHolder(v);

            vh.dynButton.setMainClick(mainClickListener);
            vh.dynButton.setLongClick(longClickListener);
            vh.dynButton.setDeleteClick(deleteClickListener);
            if(mJanitor)
            {
                vh.dynButton.disableSlide(true);
            }
            return vh;
        }

        // Reached for RL_NODES and for any other rlType value.
        v = inflater.inflate(R.layout.recycle_row_node, parent, false);

        ViewHolder vh = new ViewHolder(v);

        vh.dynButton.setMainClick(mainClickListener);
        vh.dynButton.setLongClick(longClickListener);
        vh.dynButton.setDeleteClick(deleteClickListener);

        if(mJanitor)
        {
            vh.dynButton.disableSlide(true);
        }

        return vh;
    }

    /**
     * A reused button still carries the previous row's look, so each branch sets every property it
     * uses for both values of its flag. Dummy rows are always in edit state; other rows branch on
     * rlType.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Read Data for row
        final RecyclerDriver rDriver = values.get(position);

        // Handle blocking the slide
        holder.dynButton.setSlideListener(this, position);
        // The slide listener is bound with this row's position, and the row's own rDJanitor flag
        // decides whether this button may slide.
        holder.dynButton.disableSlide(rDriver.rDJanitor);


        //-----------------------------
        // A dummy has slightly different values on the screen than a normal row element
        // Keep in mind that a dummy is a dynamicButton in edit-state
        if (rDriver.rDDummy)
        {
            // Listener for Text-Change
            holder.dynButton.setTextListener(this, position);

            // Make sure there is no delete-state slide is shown
            holder.dynButton.setDeleteState(false);

            // Set edit state
            holder.dynButton.onEdit();

            // Set actual Text into edit text
            holder.dynButton.setEditText(rDriver.rDEditName);

            // Prepare Ok button
            holder.dynButton.setOkTag(holder.dynButton);
            // A dummy's main tag is the driver object itself, while non-dummy rows carry the int
            // rDId.
            holder.dynButton.setMainTag(rDriver);
            // The ok tag is the button itself so an OK handler can reach the edit text through the
            // view tag, as the group OK handler below does.
            holder.dynButton.setOkClick(okClickListener);


            // Focus is requested on every dummy bind; the keyboard is raised only for rows flagged
            // rDShouldBeFocused, and the flag is cleared so later rebinds do not raise it again.
            holder.dynButton.getEditTextView().requestFocus();

            // Check if we should put focus onto edit text
            if (rDriver.rDShouldBeFocused)
            {
                // Focus
                mFocusedButton = holder.dynButton;
                // Posted to run after the current binding work; if focus is granted, the keyboard
                // is shown for the button held in mFocusedButton at run time.
                holder.dynButton.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // requestFocus returns false when the edit text cannot take focus, and
                        // then no keyboard is shown.
                        if (mFocusedButton != null && mFocusedButton.getEditTextView().requestFocus())
                        {
                            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(mFocusedButton.getEditTextView(), InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

                // Reset Flag
                rDriver.rDShouldBeFocused = false;
            }
        }
        else
        {
            //-----------------------------
            // Start Creating Non-Dummies
            holder.dynButton.setText(rDriver.rDName);
            // Non-dummy rows tag main and delete with the int id, which the shared click listeners
            // read back.
            holder.dynButton.setMainTag(rDriver.rDId);
            holder.dynButton.setDeleteTag(rDriver.rDId);

            if(rlType == RL_OBJECTS)
            {
                // Object only parameters
                holder.dynButton.setMenuTag(rDriver.rDId);
                // The image string goes unchanged to recycleImageSet with the placeholder as
                // fallback; without an image the slot is cleared to placeholder index 1.
                if(rDriver.rDImageAvailable)
                {
                    String url = rDriver.rDImageString;
                    holder.dynButton.recycleImageSet(url, placeholder);
                }
                else
                {
                    holder.dynButton.recycleImageClear(placeholder, 1);
                }

                // Object only functionality
                if (rDriver.rDGenericBool)
                {
                    holder.dynButton.setLeftBar(true, false);
                    holder.dynButton.enableSubText(true);
                    holder.dynButton.setSubText(rDriver.rDSub);
                }
                else
                {
                    holder.dynButton.setLeftBar(false, false);
                    holder.dynButton.enableSubText(false);
                }

                // Sets if slide is on or off
                holder.dynButton.setDeleteState(rDriver.rDDeleteState);
            }

            // Groups only
            else if(rlType == RL_GROUPS)
            {
                // Listener for Text-Change
                holder.dynButton.setTextListener(this, position);

                // Toggle Button Id
                holder.dynButton.setToggleTag(rDriver.rDId);

                // Set Left Bar, Second bar
                holder.dynButton.setLeftBar(rDriver.rDGenericBool, true);

                // Each toggle state 0, 1 and 2 gets its own runner built from this row's id and
                // position; janitor users get a disabled toggle instead.
                if(mOkListener != null)
                {
                    if(mJanitor)
                    {
                        holder.dynButton.setDisabledTriToggle();
                    }
                    else
                    {
                        holder.dynButton.setTriToggleClick(
                            mOkListener.getRunnerForAdapter( 0, rDriver.rDId, position),
                            mOkListener.getRunnerForAdapter( 1, rDriver.rDId, position),
                            mOkListener.getRunnerForAdapter( 2, rDriver.rDId, position));

                    }
                }

                // Set Initial State of toggle button
                holder.dynButton.setTriToggle(rDriver.rDGenericState, false);

                // Enable or disable the thumb
                holder.dynButton.setThumb(rDriver.rDGenericBoolTwo);

                // Groups being edited are shown in edit state
                if(mOkListener != null)
                {
                    // A group shows in edit state only while the listener's edit set holds its id
                    // and the user is not janitor; every other group row is forced out of edit
                    // state.
                    if (mOkListener.checkIfGroupEditsContains(rDriver.rDId) && !mJanitor)
                    {
                        holder.dynButton.setDeleteState(false);
                        // Set edit state
                        holder.dynButton.onEdit();

                        // Set actual Text into edit text
                        holder.dynButton.setEditText(rDriver.rDEditName);

                        // Prepare Ok button
                        holder.dynButton.setOkTag(holder.dynButton);
                        // Id and text are read from the button when clicked; if the id has left
                        // the edit set by then, nothing is saved, but a group update is still
                        // requested.
                        holder.dynButton.setOkClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (mOkListener != null)
                                {
                                    DynamicButton dynButton = (DynamicButton) v.getTag();
                                    // Main tag here holds database-id of current element
                                    int id = (int)dynButton.getMainTag();
                                    if (mOkListener.checkIfGroupEditsContains(id))
                                    {
                                        String name = dynButton.getEditText();
                                        mOkListener.okClicked(v, name, id);
                                    }

                                    // grant way for an update, to apply edited element
                                    mOkListener.callForGroupUpdate();
                                }
                            }
                        });

                        // Check if we should put focus onto edit text
                        if (rDriver.rDShouldBeFocused)
                        {
                            // Focus
                            mFocusedButton = holder.dynButton;
                            // Same deferred focus and keyboard step as for dummy rows.
                            holder.dynButton.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mFocusedButton != null && mFocusedButton.getEditTextView().requestFocus())
                                    {
                                        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(mFocusedButton.getEditTextView(), InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });

                            // Reset Flag
                            rDriver.rDShouldBeFocused = false;
                        }
                    }

                    // reset button
                    else
                    {
                        //-----------------------------
                        // Reset everything
                        // Reuse View Holder magic. When Button was ever is edit-state it is also
                        // ok-button-state. We have to re-get this OK-State from button-cache
                        // to disable OK-Click listener. If OK-Click Listener was active we could
                        // quickly press OK-Button after another quickly while we scrolled which
                        // would duplicate values in the board.
                        holder.dynButton.offEdit();
                        // In read mode the ok tag holds the int id instead of the button.
                        holder.dynButton.setOkTag(rDriver.rDId);
                        holder.dynButton.setOkClick(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                            }
                        });

                        // Sets if slide is on or off
                        holder.dynButton.setDeleteState(rDriver.rDDeleteState);
                    }
                }
            }
            else
            {
                // Nodes only
                // Toggle Button Id
                holder.dynButton.setToggleTag(rDriver.rDId);

                // Node sub-text
                if(rDriver.rDGenericBool)
                {
                    holder.dynButton.enableSubText(true);
                    holder.dynButton.setSubText(rDriver.rDSub);
                }
                else
                {
                    // Deactivate sub-text
                    holder.dynButton.enableSubText(false);
                }

                // Set click listener on Toggle Button
                if(mOkListener != null)
                {
                    if(mJanitor)
                    {
                        holder.dynButton.setDisabledTriToggle();
                    }
                    else
                    {
                        holder.dynButton.setTriToggleClick(
                           mOkListener.getRunnerForAdapter(0, rDriver.rDId, position),
                           mOkListener.getRunnerForAdapter(1, rDriver.rDId, position),
                           mOkListener.getRunnerForAdapter(2, rDriver.rDId, position) );

                    }
                }

                // Set Initial State of toggle button
                holder.dynButton.setTriToggle(rDriver.rDGenericState, false);

                // Enable or disable the thumb and the left bar together with the second bar
                holder.dynButton.setThumb(rDriver.rDGenericBoolTwo);
                // Nodes take the left bar from rDGenericBoolThree, while groups use rDGenericBool.
                holder.dynButton.setLeftBar(rDriver.rDGenericBoolThree, true);

                // Nodes use Toggle Background
                holder.dynButton.toggleBackground(false);

                // Nodes: If we want to show radio buttons
                if(rDriver.rDRadio)
                {
                    // The first runnable marks this row's driver checked and the second unchecked,
                    // so checkRadioButton restores the choice when the row is rebound.
                    holder.dynButton.setRadioButtonCallback(new Runnable()
                    {
                        public void run()
                        {
                            rDriver.rDRadioChecked = true;
                        }
                    }, new Runnable() {
                        public void run()
                        {
                            rDriver.rDRadioChecked = false;
                        }
                    });
                    holder.dynButton.enableRadioButton(true);
                    holder.dynButton.checkRadioButton(rDriver.rDRadioChecked);
                }
                else
                {
                    // The old callbacks capture another row's driver, so they are removed before a
                    // reused button could write into it.
                    holder.dynButton.removeRadioButtonCallback();
                    holder.dynButton.enableRadioButton(false);
                }

                // If there is an illegal node
                if(rDriver.rDIL)
                {
                    // rDIL wins over rDKMB; each picks its own placeholder and index, and other
                    // nodes fall back to placeholder with index 1.
                    holder.dynButton.recycleImageClear(secondPlaceholder, 2);
                }
                else if(rDriver.rDKMB)
                {
                    holder.dynButton.recycleImageClear(thirdPlaceholder, 3);
                }
                else
                {
                    holder.dynButton.recycleImageClear(placeholder, 1);
                }

                // Sets if slide is on or off
                holder.dynButton.setDeleteState(rDriver.rDDeleteState);

                // Add Border Divider
                if(position == values.size()-1)
                    holder.divider.setVisibility(View.INVISIBLE);
                else
                    holder.divider.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts every driver, dummy rows included.
        return values.size();
    }

    //--------------------------------------------------------------------------------------------
    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public View         layout;
        public DynamicButton dynButton;
        public LinearLayout divider;

        /**
         * Looks up the button and bottom divider once per created row; only node binding changes
         * the divider's visibility, hiding it on the last row.
         */
        public ViewHolder(View v)
        {
            super(v);
            layout    = v;
            dynButton = v.findViewById(R.id.recDynButton);
            divider   = v.findViewById(R.id.recBottomDivider);
        }
    }
}
