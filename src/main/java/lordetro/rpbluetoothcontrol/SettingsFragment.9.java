package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SettingsFragment extends Fragment implements CloudStatusListener,ImageListener,DisassociationListener,NodeListener, BackListener {

	private LinearLayout mSettingsMenu;
	private File mImportFile;
	private ArrayList<String> mImportFileName = new ArrayList<String>();
	/**
	 * NodeAddress to NodeNetworkAddress for the spinner rows in the delete dialog.
	 */
	private LinkedHashMap<String,Integer> mNodeDeleteList = new LinkedHashMap<>();
	/**
	 * Display name to ObjectID for the export dialog; ID 0 stands for all projects.
	 */
	private LinkedHashMap<String,Integer> mProjectExportList = new LinkedHashMap<>();
	/**
	 * Stripped file name to import file for the import dialog.
	 */
	private LinkedHashMap<String,File> mProjectImportList = new LinkedHashMap<>();
	private TextView mManualEditorGroupTitle;
	private TextView mManualEditorGroupName;
	private TextView mLogbookMenuGroupTitle;
	private TextView mLogbookMenuGroupName;
	private TextView mManualEditorObjectTitle;
	private TextView mManualEditorObjectName;
	private TextView mLogbookMenuObjectTitle;
	private TextView mLogbookMenuObjectName;
	private ImageView mManualEditorGroupUp;
	private ImageView mManualEditorGroupDown;
	private ImageView mLogbookMenuGroupUp;
	private ImageView mLogbookMenuGroupDown;
	private ImageView mManualEditorObjectUp;
	private ImageView mManualEditorObjectDown;
	private ImageView mLogbookMenuObjectUp;
	private ImageView mLogbookMenuObjectDown;
	private ActivityController mController;
	private int mMenuActive;
	private View mRootView;
	private Spinner mNodeDeleter;
	/**
	 * Created with the fragment, so posted runnables run on the thread that built it.
	 */
	private Handler mHandler = new Handler();

	private int mTimeoutRepeats = 0;
	/**
	 * Network address of the node picked for deletion; 0 means none.
	 */
	private int mDeletingNodeId = 1;
	/**
	 * ObjectID to export; 0 exports all projects.
	 */
	private int mExportingProjectId = 0;
	private boolean mTestMesseNoDissassoc = false;   // if set to true, no disassociate command is sent; test parameters are set instead //

	public void DeleteNodeClick(){
		ArrayList<String> mNodeList = new ArrayList<String>();
		mNodeDeleteList.clear();
		for (Node n : mController.getAllDevices()) {
			mNodeList.add(n.NodeAddress);
			// Maps the address shown in the spinner to the network address that is sent. Duplicate
			// addresses keep only the last node's network address.
			mNodeDeleteList.put(n.NodeAddress,n.NodeNetworkAddress);
		}
		if (!mNodeList.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.node_deleter, null);


			mNodeDeleter = (Spinner) layout.findViewById(R.id.NodeDeleter);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mNodeList);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mNodeDeleter.setAdapter(planAdapter);
			mNodeDeleter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// The Spinner reports its initial selection too, so this holds the first
					// node's network address before any user choice.
					mDeletingNodeId = mNodeDeleteList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mDeletingNodeId = 0;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.NodeDeleterCommit);
			Button cancel = (Button) layout.findViewById(R.id.NodeDeleterCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// 0 means no node is selected; the dialog then just closes.
					if (mDeletingNodeId>0) {
						mTimeoutRepeats = 0;
						String networkkey = "";
						// The node's network key comes from the first object whose device IDs
						// contain it. That network is made temporary before the disassociate
						// command, and the key stays empty if no object holds the node.
						for (RPObject object : mController.getAllObjects()){
							if (mController.getObjectDeviceIDs(object.ObjectID).contains(mDeletingNodeId)){
								mController.setTemporaryNetwork(object.ObjectNetworkKey);
								networkkey = object.ObjectNetworkKey;
								break;
							}
						}
						if (mTestMesseNoDissassoc) {
							mController.setTestParameters(false,3,mDeletingNodeId,networkkey);
						} else {
							boolean success = mController.disassociateNode(mDeletingNodeId);
							if (success) {
								// Starts the disassociation timeout one second out.
								// mTimeoutRepeats was reset above so repeats count from zero for
								// this node.
								mHandler.postDelayed(disassocTimeOut, 1000);

								// Switches to the delete-node progress window, state 7, only once
								// the command went out.
								mMenuActive = 7;
								loadDeleteNodeWindow(true);
							} else {
								Toast.makeText(getActivity(), getString(R.string.bridge_error), Toast.LENGTH_LONG).show();
							}
						}
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					} else {
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					}
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			// Both buttons reach the dialog through their tag. The tags are set after create and
			// before show, so every click finds them.
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();

		}
	}

	public void ImportClick(){
		mImportFileName.clear();
		mProjectImportList.clear();
		ArrayList<File> files = mController.getImportFiles();
		ArrayList<String> tempnames = new ArrayList<>();
		for (File f : files){
			String name = f.getName();
			// Drops the last five characters of the file name to get the display name; a
			// 12-character name keeps its first 7. A name shorter than five characters throws
			// here.
			name = name.substring(0,name.length()-5);
			tempnames.add(name);
			mProjectImportList.put(name,f);
		}
		// Selection sort: each pass appends the greatest remaining name, ignoring case, so the
		// import list runs Z to A. Names that collide after stripping share one map entry, and the
		// last file wins.
		while (mImportFileName.size() < tempnames.size()){
			String closest = "";
			for (String p : tempnames){
				if (!mImportFileName.contains(p)) {
					if (closest.isEmpty()){
						closest = p;
					} else {
						if (p.compareToIgnoreCase(closest)>0){
							closest = p;
						}
					}
				}
			}
			mImportFileName.add(closest);
		}
		if (!mImportFileName.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.export_popup, null);


			Spinner mImportSelector = (Spinner) layout.findViewById(R.id.projectSelector);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mImportFileName);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mImportSelector.setAdapter(planAdapter);
			mImportSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					mImportFile = mProjectImportList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mImportFile = null;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.ExportCommit);
			Button cancel = (Button) layout.findViewById(R.id.ExportCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// A null file means nothing is selected; the dialog closes without importing.
					if (mImportFile != null) {
						mController.importFile(mImportFile);
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					} else {
						AlertDialog dialog = (AlertDialog) v.getTag();
						dialog.dismiss();
					}
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();
		}
	}

	public void ExportClick(){
		ArrayList<String> mProjectList = new ArrayList<String>();
		int id = 0;
		String projectname = "";
		ArrayList<RPObject> objects = new ArrayList<>(mController.getAllObjects());
		mProjectExportList.clear();
		int exportsize = objects.size();
		// The "all projects" entry, with ID 0, is offered only when there are at least two
		// objects. exportsize counts it so the loop stops after every object is placed.
		if (!objects.isEmpty() && objects.size()>1){
			mProjectList.add(getString(R.string.all_projects));
			mProjectExportList.put(getString(R.string.all_projects),0);
			exportsize++;
		}
		// Each pass appends the alphabetically smallest remaining object, so names run A to Z
		// after the "all projects" entry. Objects are matched by ObjectID value, so IDs must be
		// unique and not 0 while the "all" entry exists.
		while (mProjectExportList.size() < exportsize) {
			for (RPObject c : objects){
				if (!mProjectExportList.containsValue(c.ObjectID)){
					String newname = c.getFullName();
					int sub=1;
					// Duplicate full names get a numbered suffix against names already placed. For
					// "A", "A", "B" the list becomes "A", "A (1)", "B".
					while (mProjectExportList.containsKey(newname)){
						newname = c.getFullName() + " " + "(" + Integer.toString(sub) + ")";
						sub++;
					}
					if ((projectname.isEmpty()) || (newname.compareToIgnoreCase(projectname)<0)) {
						id = c.ObjectID;
						projectname = newname;
					}
				}
			}
			mProjectExportList.put(projectname,id);
			mProjectList.add(projectname);
			id = 0;
			projectname = "";

		}
		if (!mProjectList.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.export_popup, null);

			final Spinner spinner = (Spinner) layout.findViewById(R.id.exportSelector);

			final Spinner mExportProjectSelector = (Spinner) layout.findViewById(R.id.projectSelector);
			ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_light, mProjectList);
			planAdapter.setDropDownViewResource(R.layout.spinner_dropdown_dark);
			mExportProjectSelector.setAdapter(planAdapter);
			mExportProjectSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					mExportingProjectId = mProjectExportList.get(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					mExportingProjectId = 0;
				}
			});
			Button commit = (Button) layout.findViewById(R.id.ExportCommit);
			Button cancel = (Button) layout.findViewById(R.id.ExportCancel);
			commit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// A failed export still closes the dialog after the error toast.
					if (!mController.exportProject(mExportingProjectId)){
						Toast.makeText(getActivity(),getString(R.string.export_error),Toast.LENGTH_LONG).show();
					}
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = (AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
			alert.setView(layout);

			AlertDialog dialog = alert.create();
			cancel.setTag(dialog);
			commit.setTag(dialog);
			dialog.show();
		}
	}

	// Pops up an Alertdialog, asking the user if he really wishes to change the language
	// If it comes back positive, log out with the new language, if negative just update language
	// and keep user logged in.
	public void showLanguageSelectDialog(final String lang){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.language_query_title));
		alert.setMessage(getString(R.string.language_query_message));
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((LinearLayout) mRootView.findViewById(R.id.LogoutProgress)).setVisibility(View.VISIBLE);
				mController.languageLogout(lang);
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Applies the language but keeps the session.
				mController.updateLanguageNoReset(lang);
			}
		});

		alert.show();
	}



	// Callback from the language spinner, executing a LanguageChange
	public void LanguageSelect(AdapterView<?> spinner, int pos){
		String language = spinner.getItemAtPosition(pos).toString();
		// matches() treats the localized name as a regular expression and needs the whole string
		// to match. Locale 1 is English and 2 is German; the dialog appears only when the choice
		// differs from the current locale.
		if (language.matches(getString(R.string.language_english))){
			if (mController.getLocale()!=1) {
				showLanguageSelectDialog("en");
			}
		} else {
			if (language.matches(getString(R.string.language_german))) {
				if (mController.getLocale()!=2) {
					showLanguageSelectDialog("de");
				}
			}
		}
	}

	public void EnvironmentSelect(AdapterView<?> spinner, int pos){
		// The spinner position is passed as the environment index, so spinner order must match the
		// controller's indices.
		mController.setTemporaryEnvironment(pos);
	}

	public void MenuOptionsClick(){
		loadOptionsWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		// Menu state codes used here are 1 info, 2 options, 7 node deletion, 8 logbook, 10 manual
		// editor, 15 service and 17 central config. Each click sets the code before updateTitle
		// runs.
		mMenuActive = 2;
		updateTitle();
	}

	public void MenuServiceClick(){
		loadServiceWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = 15;
		updateTitle();
	}

	public void MenuInfoClick(){
		loadInfoWindow(true);
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = 1;
		updateTitle();
	}

	public void MenuCentralConfigClick(){
		loadCentralConfigWindow(true);
		// Fills the window with the controller's current central data right after it is loaded.
		initializeCentralConfig(mController.getCurrentCMData());
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = 17;
		updateTitle();
	}

	public void MenuLogbookClick(){
		loadLogbookMenuWindow(true);
		// Loads network data right after the logbook window is shown.
		getNetworkData();
		mSettingsMenu.setVisibility(View.GONE);
		mMenuActive = 8;
		updateTitle();
	}

	/**
	 * State 10 targets the manual editor's object widgets; any other state targets the logbook's.
	 * Only the arrows change colour and enablement, and name and title stay dark either way.
	 */
	public void enableObject(boolean enabled) {
		if (mMenuActive == 10) {
			if (enabled) {
				mManualEditorObjectUp.setEnabled(true);
				mManualEditorObjectDown.setEnabled(true);
				mManualEditorObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mManualEditorObjectUp.setEnabled(false);
				mManualEditorObjectDown.setEnabled(false);
				mManualEditorObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		} else {
			if (enabled) {
				mLogbookMenuObjectUp.setEnabled(true);
				mLogbookMenuObjectDown.setEnabled(true);
				mLogbookMenuObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mLogbookMenuObjectUp.setEnabled(false);
				mLogbookMenuObjectDown.setEnabled(false);
				mLogbookMenuObjectUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuObjectName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuObjectTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		}
	}

	/**
	 * Same split as enableObject, applied to the group widgets.
	 */
	public void enableGroup(boolean enabled) {
		if (mMenuActive == 10) {
			if (enabled) {
				mManualEditorGroupUp.setEnabled(true);
				mManualEditorGroupDown.setEnabled(true);
				mManualEditorGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mManualEditorGroupUp.setEnabled(false);
				mManualEditorGroupDown.setEnabled(false);
				mManualEditorGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mManualEditorGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mManualEditorGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		} else {
			if (enabled) {
				mLogbookMenuGroupUp.setEnabled(true);
				mLogbookMenuGroupDown.setEnabled(true);
				mLogbookMenuGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey_dark), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			} else {
				mLogbookMenuGroupUp.setEnabled(false);
				mLogbookMenuGroupDown.setEnabled(false);
				mLogbookMenuGroupUp.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupDown.setColorFilter(getResources().getColor(R.color.RP_neoCI_grey), PorterDuff.Mode.MULTIPLY);
				mLogbookMenuGroupName.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
				mLogbookMenuGroupTitle.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
			}
		}
	}

}
