package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * Settings screen fragment. It covers the menu titles, app and user info, the logbook manual entry
 * editor and deleting an object's nodes.
 */
public class SettingsFragment
    extends Fragment
    implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener{

    private ActivityController mController;

    private LinearLayout mMainLayout;
    private View mRootView;
    private LinearLayout mObjectsSymbolsBG;
    private LinearLayout mObjectsSymbolsMenu;
    private LinearLayout mObjectsSymbolsCancel;
    private TextView mObjectsSymbolsCamera;
    private TextView mObjectsSymbolsFile;

    private TextView mSettingsTitle;
    private ImageView mSettingsTitleSymbol;

    /**
     * Screen code read by updateTitle.
     */
    private int mMenuActive;
    /**
     * Tutorial step; values 4 and 5 change the header of screen 16.
     */
    private int mTutorialActive;

    private LinearLayout mLogoTextWindow;
    private TextView mLogoText;
    private ImageView mTopLogo;

    private TextView mAppInfo;
    private TextView mAppInfo2;

    private TextView mUserInfo;
    private TextView mUserInfo2;
    private TextView mUserInfo3;

    private LinearLayout mManualEditorImageList;
    private EditText mManualEditorTitleEdit;
    private EditText mManualEditorTextEdit;

    private ArrayList<LogbookManualEntryImage> mManualEntryImages = new ArrayList<>();

    private int mTimeoutRepeats = 0;

    private int mLogbookObjectNumber = 0;
    private int mLogbookGroupNumber = 0;
    private int mLogbookNodeNumber = 0;

    private RPObject mLogbookObject;
    private NodeGroup mLogbookGroup;
    private Node mLogbookNode;

    /**
     * Written by prepareManualEditor with the logbook selection current when the editor opened.
     */
    private int mLogbookObjectNumberBup = 0;
    private int mLogbookGroupNumberBup = 0;
    private int mLogbookNodeNumberBup = 0;

    private RPObject mLogbookObjectBup;
    private NodeGroup mLogbookGroupBup;
    private Node mLogbookNodeBup;

    private Spinner mNodeDeleter;
    private LinkedHashMap<String, Integer> mNodeDeleteList = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mObjectDeleteList = new LinkedHashMap<>();
    /**
     * 0 means no object chosen in the delete dialog.
     */
    private int mDeletingObjectId = 0;

    public void initSymbolMenu() {
        // Cancel and a tap on the backdrop both close the symbol menu without further action.
        mObjectsSymbolsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
            }
        });

        mObjectsSymbolsCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera and file close the menu before handing over to the controller.
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                mController.createPlan();
            }
        });
        mObjectsSymbolsFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mObjectsSymbolsBG.setVisibility(View.GONE);
                mObjectsSymbolsMenu.setVisibility(View.GONE);
                mController.selectPlan();
            }
        });
    }

    /**
     * Each mMenuActive code picks a screen header. Codes 6, 7, 9 and 10 only toggle the logo and
     * keep whatever title and symbol were set before. Unlisted codes change nothing.
     */
    public void updateTitle(){
        switch(mMenuActive){
            case 0:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Title_Menu));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 1:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Menu_Info));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setImageResource(R.drawable.logo_info_black);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case 15:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Service_Title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 16:
                // Tutorial steps 4 and 5 swap the logo for the text window. Any other step shows
                // the plain service header.
                if(mTutorialActive == 4){
                    mTopLogo.setVisibility(View.INVISIBLE);
                    mLogoTextWindow.setVisibility(View.VISIBLE);
                    mLogoText.setText(getString(R.string.group_nodes,getString(R.string.Service_Tutorial),getString(R.string.Tutorial_group_name)));
                    mSettingsTitle.setText(getString(R.string.group_nodes_2,getString(R.string.Tutorial_group_name)));
                } else
                if(mTutorialActive == 5){
                    mTopLogo.setVisibility(View.INVISIBLE);
                    mLogoTextWindow.setVisibility(View.VISIBLE);
                    mLogoText.setText(getString(R.string.group_nodes,getString(R.string.Service_Tutorial),getString(R.string.Tutorial_group_name)));
                    mSettingsTitle.setText(getString(R.string.new_node));
                } else{
                    mTopLogo.setVisibility(View.VISIBLE);
                    mLogoTextWindow.setVisibility(View.INVISIBLE);
                    mSettingsTitle.setText(getString(R.string.Service_Title));
                }
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 6:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case 7:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case 8:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Logbook));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                GlideApp.with(getActivity()).load(R.drawable.logo_logbook_black).into(mSettingsTitleSymbol);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case 17:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.central_config_title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 9:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;

            case 11:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                // The agreement and data protection screens use the blue title colour; the others
                // use grey.
                mSettingsTitle.setText(getString(R.string.User_Agreement));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_blue_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 12:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.data_protection_title));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_blue_dark));
                mSettingsTitleSymbol.setVisibility(View.GONE);
                break;

            case 2:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                mSettingsTitle.setText(getString(R.string.Menu_Options));
                mSettingsTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                GlideApp.with(getActivity()).load(R.drawable.logo_options_black).into(mSettingsTitleSymbol);
                mSettingsTitleSymbol.setVisibility(View.VISIBLE);
                break;

            case 10:
                mTopLogo.setVisibility(View.VISIBLE);
                mLogoTextWindow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void showUserDisagreeQuery(){

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.user_disagree_query_title));
        alert.setMessage(getString(R.string.user_disagree_query_message));

        alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // userDisagreed is reported before logout starts, and the progress view is shown
                // while logout runs.
                mController.userDisagreed();

                LinearLayout progress = (LinearLayout)mRootView.findViewById(R.id.LogoutProgress);
                progress.setVisibility(View.VISIBLE);
                mController.logout();
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling does not log out; it only calls setAgreementCheck with both flags
                // false.
                setAgreementCheck(false, false);
            }
        });

        alert.show();

    }

    /**
     * The entry is only created and saved when an object is selected. Going back and showing the
     * logbook happen in either case.
     */
    public void commitManualEntry(){
        if(mLogbookObject != null) {
            createManualEntry();
            mController.saveData(true);
        }
        BackPressed();
        LogbookDisplayShow();
    }

    public void createManualEntry(){
        String title = mManualEditorTitleEdit.getText().toString();
        // An empty title falls back to the service label. An empty message text is kept as is.
        if(title.isEmpty()){
            title = getString(R.string.service);
        }
        String text = mManualEditorTextEdit.getText().toString();
        ArrayList<LogbookManualEntryImage> images = new ArrayList<>();

        // Every child row must carry its LogbookManualEntryImage as the view tag and contain an
        // ObjectPlanName EditText. The caption typed there is written into that tagged object
        // before it is collected.
        for(int i=0;i<mManualEditorImageList.getChildCount();i++){
            View v = mManualEditorImageList.getChildAt(i);
            EditText nameView = (EditText)v.findViewById(R.id.ObjectPlanName);
            LogbookManualEntryImage lmeI = (LogbookManualEntryImage)v.getTag();
            lmeI.LMEItext = nameView.getText().toString();
            images.add(lmeI);
        }

        // entry type: 0 = node, 1 = group, 2 = object
        int type = 0;
        LogbookManualEntry entry = new LogbookManualEntry();
        ArrayList<Integer> ids = new ArrayList<>();

        // The node, group and object fields are checked from most to least specific. With a node
        // set, the group and object are read without null checks, and with a group set the object
        // is, so callers must keep all of the levels above the chosen one filled in.
        if(mLogbookNode == null){
            if(mLogbookGroup == null){
                // With nothing selected the type stays 0 and no node gets the entry. The event
                // code below still dereferences mLogbookObject, so callers must ensure the object
                // is set, as commitManualEntry does.
                if(mLogbookObject != null){
                    // An object entry goes to every node of every group of the object, one call
                    // per id in the list.
                    ArrayList<NodeGroup> groups = mController.getGroups(mLogbookObject.ObjectGroups);
                    for(NodeGroup group : groups){
                        ids.addAll(group.GroupNodes);
                    }
                    type = 2;
                    entry.LMEObjectID = mLogbookObject.ObjectID;
                }
            } else{
                ids.addAll(mLogbookGroup.GroupNodes);
                type = 1;
                entry.LMEObjectID = mLogbookObject.ObjectID;
                entry.LMEGroupID = mLogbookGroup.GroupID;
            }
        } else {
            ids.add(mLogbookNode.NodeNetworkAddress);
            type = 0;
            entry.LMEObjectID = mLogbookObject.ObjectID;
            entry.LMEGroupID = mLogbookGroup.GroupID;
        }

        entry.LMEType = type;
        entry.LMETime = mController.getCurrentUnixTime();
        entry.LMENoticeText = title;
        entry.LMEMessage = text;
        entry.LMEEntryNotice = true;
        entry.LMEImages = images;

        // The same entry instance is passed for every node; only LMENodeID is reassigned between
        // calls.
        for(Integer id : ids){
            try {
                entry.LMENodeID = id;
                mController.getDevice(id).addManualEntry(entry);
            } catch (NodeNotFoundError nodeNotFoundError) {
                nodeNotFoundError.printStackTrace();
            }
        }

        CloudEvent event = new CloudEvent();
        event.CELogLevel = 0;
        event.CEProjectDID = mLogbookObject.ObjectProjectID;
        event.CEObjectId = mLogbookObject.ObjectID;

        if(type == 0){
            event.CEDefaultMessage = mLogbookNode.getEffectiveName()+": "+title;
            event.CENodeDID = mLogbookNode.NodeDatabaseID;
            event.CENodeId = mLogbookNode.NodeNetworkAddress;
            event.CENodeEvent = true;
        } else if(type == 1){
            event.CEDefaultMessage = mLogbookGroup.GroupName+": "+title;
            event.CENodeDID = mLogbookGroup.GroupNodesID;
            event.CENodeId = mLogbookGroup.GroupID;
            event.CENodeEvent = true;
        } else{
            event.CEDefaultMessage = mLogbookObject.ObjectProjectName+": "+title;
            event.CENodeEvent = false;
        }
        event.CEUserMessage = text;

        // getCurrentUnixTime is in seconds and Date wants milliseconds, e.g. 1700000000 s becomes
        // 1700000000000 ms. The long literal keeps the product from overflowing if the seconds
        // come back as an int.
        Date st = new Date(mController.getCurrentUnixTime()*1000L);
        // The pattern has no zone suffix, so the GMT zone set below is what makes these strings
        // UTC. The event and gateway timestamps always get the same value.
        SimpleDateFormat stF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        stF.setTimeZone(TimeZone.getTimeZone("GMT"));
        event.CETimeStampUTC = stF.format(st);
        event.CETimeStampGatewayUTC = stF.format(st);
        mController.createEvent(event);

    }

    /**
     * Copies the current logbook selection into the Bup fields before the editor is opened and the
     * display calls below run.
     */
    public void prepareManualEditor(){
        mLogbookObjectNumberBup = mLogbookObjectNumber;
        mLogbookObjectBup = mLogbookObject;
        mLogbookGroupBup = mLogbookGroup;
        mLogbookGroupNumberBup = mLogbookGroupNumber;
        mLogbookNodeBup = mLogbookNode;
        mLogbookNodeNumberBup = mLogbookNodeNumber;

        loadManualEntryEditorWindow(true);
        mManualEditorTitleEdit.setText("");
        mManualEditorTextEdit.setText("");
        // Clearing both the image list and its views keeps images from an earlier draft out of the
        // new entry.
        mManualEntryImages.clear();
        mManualEditorImageList.removeAllViews();

        mMainLayout.setVisibility(View.GONE);
        mMenuActive = 10;
        displayObject();
        displayGroup();
        displayNode();
        checkEnables();
    }

    public void updateManualEditorImages(){

    }

    public void buildAppInfo(){
        String app_name = getString(R.string.app_name);
        mAppInfo.setText(app_name);
        // Float.toString(1.01F) yields "1.01", so the version reads as the app_info_2 prefix
        // followed by "1.01g".
        String app_version = getString(R.string.app_info_2)+Float.toString(1.01F)+"g";
        mAppInfo2.setText(app_version);
    }

    public void buildUserInfo(){
        // levels needs at least 3 entries and modes at least 5, since the switches below index
        // them directly.
        final String[] levels = getResources().getStringArray(R.array.user_levels);
        final String[] modes = getResources().getStringArray(R.array.user_modes);
        String user_name = mController.getUserName();
        // An empty user name is shown as the guest label.
        if(user_name.isEmpty()){
            user_name = getString(R.string.user_level_guest);
        }
        String user_info = getString(R.string.user_info_1)+user_name;
        String user_level = getString(R.string.user_info_2);
        String user_mode = getString(R.string.user_info_mode);

        switch(mController.getUserLevel()){
            case JANITOR:
                user_level += levels[0];
                break;
            case INSTALLER:
                user_level += levels[1];
                break;
            case MANUFACTURER:
                user_level += levels[2];
                break;
            // An unknown user level is shown like JANITOR.
            default:
                user_level += levels[0];
                break;
        }

        switch(mController.getLoginLevel()){
            case USER:
                user_mode += modes[2];
                break;
            case ADMIN:
                user_mode += modes[3];
                break;
            case DEV:
                user_mode += modes[4];
                break;
            case GUEST:
                // Temporary guests get modes[0]. Permanent guests and unknown login levels share
                // modes[1].
                if(mController.isGuestTemporary()){
                    user_mode += modes[0];
                } else{
                    user_mode += modes[1];
                }
                break;
            default:
                user_mode += modes[1];
                break;
        }
        mUserInfo.setText(user_info);
        mUserInfo2.setText(user_level);
        mUserInfo3.setText(user_mode);
    }


    public void DeleteAllNodesClick() {

        ArrayList<String> mObjectsList = new ArrayList<>();

        mObjectDeleteList.clear();

        mNodeDeleteList.clear();

        for(RPObject object : mController.getAllObjects()){
            mObjectsList.add(object.getFullName());

            mObjectDeleteList.put(object.getFullName(), object.ObjectID);

        }

        // With no objects no dialog appears at all.
        if (!mObjectsList.isEmpty()) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            View layout = getActivity().getLayoutInflater().inflate(R.layout.object_deleter, null);

            mNodeDeleter = (Spinner)layout.findViewById(R.id.NodeDeleter);

            ArrayAdapter<String> planAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_light, mObjectsList);
            planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);

            mNodeDeleter.setAdapter(planAdapter);
            mNodeDeleter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Names are map keys, so objects sharing a full name all resolve to the last
                    // ID put for that name.
                    mDeletingObjectId = mObjectDeleteList.get(adapterView.getItemAtPosition(i).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // 0 stands for no selection; commit only acts on ids above 0.
                    mDeletingObjectId = 0;
                }
            });

            Button commit = (Button)layout.findViewById(R.id.NodeDeleterCommit);
            Button cancel = (Button)layout.findViewById(R.id.NodeDeleterCancel);

            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeletingObjectId > 0) {
                        // The timeout counter starts from zero for each new delete request.
                        mTimeoutRepeats = 0;
                        // The temporary network is switched to the object's key first, so the
                        // disassociation that follows runs against that object's network.
                        mController.setTemporaryNetwork(mController.getObject(mDeletingObjectId).ObjectNetworkKey);
                        // Local nodes are deleted only when disassociateNode reports success;
                        // otherwise only a toast is shown and nothing is removed.
                        if(mController.disassociateNode(0)){
                            mMenuActive = 6;
                            loadDeleteAllWindow(true);

                            ArrayList<Node> nodes = mController.getObjectDevices(mDeletingObjectId);
                            for(Node node:nodes){
                                mController.deleteNode(node.NodeNetworkAddress);
                            }
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
                        }

                        // Both branches close the dialog through the button tag, which is set only
                        // after the dialog is created.
                        AlertDialog dialog = (AlertDialog)v.getTag();
                        dialog.dismiss();
                    }else{
                        AlertDialog dialog = (AlertDialog)v.getTag();
                        dialog.dismiss();
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = (AlertDialog)v.getTag();
                    dialog.dismiss();
                }
            });
            alert.setView(layout);
            AlertDialog dialog = alert.create();
            // The tags must be set before show, since the click handlers cast the tag to the
            // dialog.
            cancel.setTag(dialog);
            commit.setTag(dialog);
            dialog.show();
        }
    }

}
