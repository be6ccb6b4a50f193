package lordetro.rpbluetoothcontrol;
import android.app.Fragment;
import android.location.Location;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import java.util.ArrayList;

public class ObjectsFragment extends Fragment implements CloudStatusListener, LoadingListener, TestTimeListener, ImageListener, BackListener, DismissListener
{
    private ArrayList<Integer> mObjectIDs = new ArrayList<>();
    private ArrayList<Integer> mFilteredObjectIDs = new ArrayList<>();
    private LinearLayout mObjectsEditorPlansList;
    private ArrayList<ObjectPlan> mObjectsEditorPlans = new ArrayList<>();
    private RPObject mActiveObject;
    private ObjectPlan mActivePlan;
    private View mActiveView;
    private ArrayList<RecyclerDriver> mRdList = new ArrayList<>();
    private RecyclerListAdapter mRecycleAdapter;
    private ArrayList<Integer> mSearchResultObjectIDs = new ArrayList<>();
    private LinearLayout mObjectsSymbolsBG, mObjectsSymbolsMenu;
    private boolean mPlanEdit, mPlanNew, mPlanImage;
    private boolean mUseSearchFilter = false;
    private CharSequence mSearchFilter = "";
    private boolean mEditing;
    private ActivityController mController;
    private boolean mHelpOpen = false;


    // Updates the Object selection list
    public void updateObjects() {
        // The list is not rebuilt while help is open.
        if(mHelpOpen) {
            return;
        }

        mFilteredObjectIDs.clear();
        mRdList.clear();
        mObjectIDs.clear();

        // loop through updated objects, collect the available IDs and apply the filters
        ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());
        for(RPObject object : objects) {
            // Active-network objects come first, in the order getAllObjects returns them.
            if(mController.getActiveNetworkIDs().contains(object.ObjectID)) {
                mObjectIDs.add(object.ObjectID);
            }
            else if(mController.getFilterAvailableUse()) {
                mFilteredObjectIDs.add(object.ObjectID);
            }

            // Perimeter filtering skips objects that are already hidden and objects at 0,0, which
            // are treated as having no coordinates.
            if(mController.getFilterPerimeterUse() && mController.isGPSEnabled() && !mFilteredObjectIDs.contains(object.ObjectID)
                    && (object.ObjectLatitude != 0 || object.ObjectLongitude != 0)) {
                double latitude = mController.getLatitude();
                double longitude = mController.getLongitude();

                // A current position of exactly 0,0 is taken as unknown, so nothing is hidden by
                // distance.
                if(latitude != 0 || longitude != 0) {
                    int filterDistance = mController.getFilterPerimeter();
                    // The perimeter setting is offset by one and scaled to metres, because
                    // distanceTo returns metres: a setting of 0 gives 1000 m, and 4 gives 5000 m.
                    filterDistance = (filterDistance + 1) * 1000;

                    Location loc1 = new Location("");
                    loc1.setLatitude(latitude);
                    loc1.setLongitude(longitude);
                    Location loc2 = new Location("");
                    loc2.setLatitude(object.ObjectLatitude);
                    loc2.setLongitude(object.ObjectLongitude);
                    float distance = loc1.distanceTo(loc2);

                    if(distance > filterDistance) {
                        mFilteredObjectIDs.add(object.ObjectID);
                    }
                }
            }

            // With an active, non-empty search, only IDs in mSearchResultObjectIDs stay visible.
            if(mUseSearchFilter && mSearchFilter!=null && mSearchFilter.length()>0) {
                if(!mFilteredObjectIDs.contains(object.ObjectID) && !mSearchResultObjectIDs.contains(object.ObjectID)) {
                    mFilteredObjectIDs.add(object.ObjectID);
                }
            }
        }

        // Append the objects not in the active network, sorted by name
        while(mObjectIDs.size() < objects.size()) {
            int smallestID = 0;
            String smallestName = "";

            for(RPObject object : objects) {
                if(!mObjectIDs.contains(object.ObjectID)) {
                    // An empty smallestName means nothing has been picked yet in this pass.
                    if(smallestName.isEmpty() || object.getFullName().compareToIgnoreCase(smallestName)<0) {
                        smallestID = object.ObjectID;
                        smallestName = object.getFullName();
                    }
                }
            }
            mObjectIDs.add(smallestID);
        }

        // Filtered IDs keep their place in mObjectIDs but get no row.
        for(Integer objectID : mObjectIDs) {
            if(!mFilteredObjectIDs.contains(objectID)) {
                prepareObject(objectID);
            }
        }

        mRecycleAdapter.notifyDataSetChanged();
    }

    public void prepareObject(int ID) {
        RecyclerDriver rd;

        RPObject object = mController.getObject(ID);

        if(object.ObjectSymbolString.isEmpty()) {
            rd = new RecyclerDriver(object.getFullName(), ID);
        }
        else {
            rd = new RecyclerDriver(object.getFullName(), ID, object.ObjectSymbolString);
        }

        rd.rDGenericBool = mController.getActiveNetworkIDs().contains(ID);
        rd.rDSub = getString(R.string.available);

        mRdList.add(rd);
    }

    public void preparePlan(ObjectPlan plan) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.object_edit_plan_row, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);

        ObjectPlan newPlan = new ObjectPlan(plan);

        mObjectsEditorPlans.add(newPlan);
        layout.setTag(newPlan);

        ImageView planView = layout.findViewById(R.id.ObjectPlan);
        EditText nameView = layout.findViewById(R.id.ObjectPlanName);
        Button removeButton = layout.findViewById(R.id.ObjectPlanRemove);

        nameView.setText(newPlan.ObjectPlanName);

        // Rows are read-only only when editing an existing object as a JANITOR.
        if(!mEditing || mController.getUserLevelByProject(mActiveObject.ObjectID) != MainActivity.UserLevel.JANITOR) {
            // The button's tag holds the row, and the row's tag holds its plan, so the handler can
            // find both.
            removeButton.setTag(layout);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View tview = (View) view.getTag();
                    ObjectPlan plan = (ObjectPlan) tview.getTag();

                    mObjectsEditorPlans.remove(plan);
                    mObjectsEditorPlansList.removeView(tview);
                }
            });

            planView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View planView) {
                    // This expects the ImageView to be a direct child of the row that carries the
                    // plan tag.
                    View view = (View) planView.getParent();
                    mActiveView = view;
                    mActivePlan = (ObjectPlan) view.getTag();

                    // These flags tell the symbol menu to replace the image of an existing plan.
                    mPlanNew = false;
                    mPlanEdit = true;
                    mPlanImage = true;

                    mObjectsSymbolsBG.setVisibility(View.VISIBLE);
                    mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            // TYPE_NULL stops keyboard input to the name field.
            nameView.setInputType(InputType.TYPE_NULL);
            removeButton.setEnabled(false);
        }

        mObjectsEditorPlansList.addView(layout);

        GlideApp
            .with(getActivity())
            .load(newPlan.ObjectPlanGraphicString)
            .apply(new RequestOptions()
                    .transforms(
                            new CenterCrop(),
                            new RoundedCorners((int) getResources().getDimension(R.dimen.button_corner_radius))))
            .placeholder(R.drawable.defaultobject_new)
            .into(planView);
    }

}
