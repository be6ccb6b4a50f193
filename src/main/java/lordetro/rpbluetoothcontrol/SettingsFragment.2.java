package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Settings screen fragment. mMenuActive records which sub-window is shown, with 0 meaning the main
 * settings menu, and BackPressed steps back from it. The fragment registers itself as every
 * controller listener it implements.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener
{
	private View mRootView;
	private ActivityController mController;

	private DynamicButton mMenuService;
	private DynamicButton mMenuCentral;
	private View mBottomAdd;
	private View mBottomScan;
	private View mBottomExport;
	private View mBottomTest;
	private View mBottomOK;
	private View mBottomID;
	private View mBottomManual;
	private LinearLayout mBottomMenu;
	private TextView mSettingsTitle;
	private ImageView mSettingsTitleSymbol;
	private LinearLayout mMainLayout;
	private LinearLayout mSettingsMenu;
	private ArrayList<AssociationDeviceInfo> mUnassignedNodes = new ArrayList<>();
	private RecyclerListAddAdapter mNodesAdapter;
	private TextView mNodesAddFoundText;
	private ImageView mBigImageView;
	private View mBottomScanImage;
	private ImageView mTopLogo;
	private ImageView mTopCloudStatusImage;
	private TextView mLogoText;
	private LinearLayout mLogoTextWindow;
	private LinearLayout mTopBack;
	private LinearLayout mTopHelp;
	private boolean mFromLocale;
	private boolean mObjectChosen;
	private boolean mGroupChosen;
	private boolean mNodeChosen;
	private LinearLayout mObjectsSymbolsMenu;
	private LinearLayout mObjectsSymbolsCancel;
	private TextView mObjectsSymbolsCamera;
	private TextView mObjectsSymbolsFile;
	private LinearLayout mObjectsSymbolsBG;
	private int mStatusActive;
	private int mMenuActive;
	private int mTutorialActive;
	private int mLastBottom;

	private int mLogbookObjectNumber = 0;
	private int mLogbookGroupNumber = 0;
	private int mLogbookNodeNumber = 0;
	private RPObject mLogbookObject;
	private NodeGroup mLogbookGroup;
	private Node mLogbookNode;
	private int mLogbookObjectNumberBup = 0;
	private int mLogbookGroupNumberBup = 0;
	private int mLogbookNodeNumberBup = 0;
	private RPObject mLogbookObjectBup;
	private NodeGroup mLogbookGroupBup;
	private Node mLogbookNodeBup;
	private boolean mLogbookDownloadRunning = false;
	private boolean mFirstTimeLogbookMenu = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is only inflated once; later calls reuse the existing root view.
		if(mRootView == null)
		{
			mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

			// getArguments() must be non-null here. The flags are read only on the first
			// inflation, so later argument changes are ignored.
			mFromLocale = getArguments().getBoolean("settings_fragment_state");
			mObjectChosen = getArguments().getBoolean("active_object");
			mGroupChosen = getArguments().getBoolean("active_group");
			mNodeChosen = getArguments().getBoolean("active_node");

			mSettingsTitle = (TextView)mRootView.findViewById(R.id.SettingsFragmentTitle);
			mSettingsTitleSymbol = (ImageView)mRootView.findViewById(R.id.SettingsFragmentSymbol);
			mSettingsMenu = (LinearLayout)mRootView.findViewById(R.id.SettingsMenu);

			// Settings menu buttons.
			DynamicButton mMenuInfo = (DynamicButton)mRootView.findViewById(R.id.SettingsInfo);
			DynamicButton mMenuOptions = (DynamicButton)mRootView.findViewById(R.id.SettingsOptions);
			DynamicButton mMenuLogbook = (DynamicButton)mRootView.findViewById(R.id.SettingsLogbook);
			DynamicButton mMenuLogout = (DynamicButton)mRootView.findViewById(R.id.SettingsLogout);
			mMenuService = (DynamicButton)mRootView.findViewById(R.id.SettingsService);
			mMenuCentral = (DynamicButton)mRootView.findViewById(R.id.SettingsCentral);

			mObjectsSymbolsMenu = (LinearLayout)mRootView.findViewById(R.id.ManualEditorImagesMenu);
			mObjectsSymbolsCancel = (LinearLayout)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCancel);
			mObjectsSymbolsCamera = (TextView)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuCamera);
			mObjectsSymbolsFile = (TextView)mObjectsSymbolsMenu.findViewById(R.id.SymbolMenuFile);
			mObjectsSymbolsBG = (LinearLayout)mRootView.findViewById(R.id.ManualEditorImagesBG);

			mMainLayout = (LinearLayout)mRootView.findViewById(R.id.SettingsMainLayout);

			LinearLayout mTopBar = (LinearLayout)mRootView.findViewById(R.id.SettingsTopBar);
			mTopBack = (LinearLayout)mTopBar.findViewById(R.id.LogoBack);
			mTopHelp = (LinearLayout)mTopBar.findViewById(R.id.LogoHelp);
			mTopLogo = (ImageView)mTopBar.findViewById(R.id.Logo);
			mLogoTextWindow = (LinearLayout)mTopBar.findViewById(R.id.LogoTextWindow);
			mLogoText = (TextView)mTopBar.findViewById(R.id.LogoText);
			LinearLayout mTopCloudStatus = (LinearLayout)mTopBar.findViewById(R.id.LogoCloudStatus);
			mTopCloudStatusImage = (ImageView)mTopBar.findViewById(R.id.LogoCloudStatusImage);

			mBigImageView = (ImageView)mRootView.findViewById(R.id.ManualEditorBigImageView);

			mTopHelp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					BackPressed();
				}
			});

			mTopBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					BackPressed();
				}
			});

			mMenuInfo.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Menu entries act only while the main menu is shown (mMenuActive 0), so taps
					// on buttons still visible under a sub-window do nothing.
					if(mMenuActive == 0)
					{
						MenuInfoClick();
					}
				}
			});

			mMenuOptions.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == 0)
					{
						MenuOptionsClick();
					}
				}
			});

			mMenuLogbook.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == 0)
					{
						MenuLogbookClick();
					}
				}
			});

			mMenuService.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mMenuActive == 0)
					{
						MenuServiceClick();
					}
				}
			});

			mMenuCentral.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == 0)
					{
						MenuCentralConfigClick();
					}
				}
			});

			mMenuLogout.setMainClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == 0)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(getString(R.string.logout_query_title));
						alert.setMessage(getString(R.string.logout_query_message));

						alert.setPositiveButton(getString(R.string.objects_create_error_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The progress overlay is shown before logoutWithPrompt so it is
								// already visible while the logout runs.
								LinearLayout howto = (LinearLayout)mRootView.findViewById(R.id.LogoutProgress);
								howto.setVisibility(View.VISIBLE);
								mController.logoutWithPrompt();
							}
						});

						alert.setNegativeButton(getString(R.string.Cancel_Noun), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Canceled.
							}
						});

						alert.show();
					}
				}
			});

			mBigImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mBigImageView.setVisibility(View.GONE);
				}
			});

			// Initialize baseline settings.
			mMenuService.setVisibility(View.GONE);
			mMenuCentral.setVisibility(View.GONE);

			init();
		}

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The hosting activity must implement ActivityController, otherwise this cast throws
		// ClassCastException.
		mController = (ActivityController)activity;
		mController.setBackListener(this);
		mController.setNodeListener(this);
		mController.setDisassociationListener(this);
		mController.setCloudStatusListener(this);
		mController.setImageListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(isAdded())
		{
			// This repeats the registration from onAttach, so the controller's callbacks point
			// back to this fragment each time it resumes.
			mController.setBackListener(this);
			mController.setNodeListener(this);
			mController.setDisassociationListener(this);
			mController.setCloudStatusListener(this);
			mController.setImageListener(this);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public boolean BackPressed()
	{
		// getCurrentFocus() returns null when no view has focus. A throwaway View still gives
		// hideSoftInputFromWindow a window token to use.
		View view = this.getActivity().getCurrentFocus();
		if(view == null)
		{
			view = new View(getActivity());
		}

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// The branches are tested in order. State 2 only opens the environment query while a
		// temporary environment is active; otherwise it falls through to the final else and
		// returns to the menu.
		if(mMenuActive == 0)
		{
			mController.swapBack();
		}
		else if(mMenuActive == 6 || mMenuActive == 7)
		{
			// Back does not change the menu here.
		}
		else if(mMenuActive == 9)
		{
			// Return to the logbook menu.
			loadLogbookMenuWindow(true);
			loadLogbookDisplayWindow(false);
			mBottomManual.setVisibility(View.GONE);
			mBottomExport.setVisibility(View.GONE);

			mMenuActive = 8;
		}
		else if(mMenuActive == 10)
		{
			// Return to the logbook display.
			mLogbookObjectNumber = mLogbookObjectNumberBup;
			mLogbookObject = mLogbookObjectBup;
			displayObject();
			getObjectData();

			mLogbookGroupNumber = mLogbookGroupNumberBup;
			mLogbookGroup = mLogbookGroupBup;
			displayGroup();
			getGroupData();

			mLogbookNodeNumber = mLogbookNodeNumberBup;
			mLogbookNode = mLogbookNodeBup;
			displayNode();

			loadManualEntryEditorWindow(false);

			mMainLayout.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.VISIBLE);
			mBottomExport.setVisibility(View.VISIBLE);

			mMenuActive = 9;
		}
		else if(mMenuActive == 11)
		{
			// Return to the info menu.
			loadUserAgreementWindow(false);
			loadInfoWindow(true);

			mMenuActive = 1;
			updateTitle();
		}
		else if(mMenuActive == 12)
		{
			// Return to the info menu.
			loadUserAgreementWindow(false);
			loadInfoWindow(true);

			mMenuActive = 1;
			updateTitle();
		}
		else if(mMenuActive == 13)
		{
			// Return to the logbook display.
			loadLogbookProgressWindow(false);

			mMenuActive = 9;
		}
		else if(mMenuActive == 2 && mController.isTempEnvActive())
		{
			openEnvSwapQuery();
		}
		else if(mMenuActive == 17)
		{
			// Save central config and return to the menu.
			saveCentralConfig();
			loadCentralConfigWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = 0;
			updateTitle();
		}
		else if(mMenuActive == 8)
		{
			// Return to the menu.
			if(mLogbookDownloadRunning)
			{
				mController.cancelDownload();
			}
			loadLogbookProgressWindow(false);
			loadOptionsWindow(false);
			loadInfoWindow(false);
			loadLogbookMenuWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = 0;
			updateTitle();
		}
		else if(mMenuActive == 15)
		{
			// Return to the menu.
			loadServiceWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);

			mMenuActive = 0;
			updateTitle();
		}
		else if(mMenuActive == 16)
		{
			// Ask whether to stop the tutorial.
			showStopTutorialDialog();
		}
		else
		{
			// Return to the menu.
			loadOptionsWindow(false);
			loadInfoWindow(false);
			loadLogbookMenuWindow(false);
			mSettingsMenu.setVisibility(View.VISIBLE);
			mBottomManual.setVisibility(View.GONE);

			mMenuActive = 0;
			updateTitle();
		}

		// Make sure the temporary network is stopped.
		mController.stopTemporaryNetwork();

		return true;
	}

	public void openEnvSwapQuery()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.environment_swap_query_title));
		alert.setMessage(getString(R.string.environment_swap_query_message));

		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Only the environment is switched here. Unlike the "no" button, this does not
				// reset mMenuActive or the visible windows.
				mController.setEnvironment(mController.getTemporaryEnvironment());
			}
		});

		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				loadOptionsWindow(false);
				loadInfoWindow(false);
				loadLogbookMenuWindow(false);
				mSettingsMenu.setVisibility(View.VISIBLE);
				mBottomManual.setVisibility(View.GONE);

				mMenuActive = 0;
				updateTitle();
			}
		});

		alert.show();
	}

	public void HelpPressed()
	{

	}

	public void init()
	{
		// The most specific choice wins: node (3) over group (2) over object (1). With none chosen
		// the status is 0.
		if(mNodeChosen)
		{
			mStatusActive = 3;
		}
		else if(mGroupChosen)
		{
			mStatusActive = 2;
		}
		else if(mObjectChosen)
		{
			mStatusActive = 1;
		}
		else
		{
			mStatusActive = 0;
		}

		initBottomMenu();
		initSymbolMenu();

		mTopHelp.setVisibility(View.VISIBLE);
		mTopBack.setVisibility(View.VISIBLE);

		mMenuActive = 0;
		mFirstTimeLogbookMenu = true;
		// Either permission is enough to show the service entry.
		if(mController.checkForPermission("UnlockTutorialForMasterdelete") || mController.checkForPermission("UseMasterdeleteInWbapp"))
		{
			mMenuService.setVisibility(View.VISIBLE);
		}

		if(mController.isCentralFeatureEnabled())
		{
			// With the central feature on, only guests, installers and manufacturers see the
			// entry. For other users it stays hidden from onCreateView.
			if(mController.getLoginLevel() == MainActivity.LoginLevel.GUEST || mController.getUserLevel() == MainActivity.UserLevel.INSTALLER || mController.getUserLevel() == MainActivity.UserLevel.MANUFACTURER)
			{
				mMenuCentral.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mMenuCentral.setVisibility(View.GONE);
		}

		updateTitle();

		// Remember the bottom of the main layout after the first layout pass.
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mLastBottom = mMainLayout.getBottom();
				mMainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// When the flag is set, the options window opens at once instead of the main menu.
		if(mFromLocale)
		{
			MenuOptionsClick();
		}
	}

	public void initBottomMenu()
	{
		// ViewStub.inflate() works only once, and the stub leaves the hierarchy afterwards. The
		// null checks keep each stub from being looked up or inflated a second time.
		if(mBottomManual == null)
		{
			mBottomManual = ((ViewStub)mRootView.findViewById(R.id.BottomManualStub)).inflate();

			// Gravity.BOTTOM pins the manual button to the bottom of its LinearLayout parent.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM;
			mBottomManual.setLayoutParams(lp);

			mBottomManual.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					prepareManualEditor();
				}
			});
		}

		if(mBottomExport == null)
		{
			mBottomExport = ((ViewStub)mRootView.findViewById(R.id.BottomExport2Stub)).inflate();

			mBottomExport.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mController.checkPermissionsForLogbook())
					{
						initLogbookExport();
					}
				}
			});
		}

		if(mBottomAdd == null)
		{
			mBottomAdd = ((ViewStub)mRootView.findViewById(R.id.BottomAddStub)).inflate();
			mBottomAdd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Add acts only in the tutorial (state 16) and only at step 4. It moves to
					// step 5 and swaps in the scan and OK buttons.
					if(mMenuActive == 16)
					{
						if(mTutorialActive == 4)
						{
							mTutorialActive = 5;
							loadServiceTutorialAddWindow(true);
							mBottomAdd.setVisibility(View.GONE);
							mBottomTest.setVisibility(View.GONE);
							mBottomID.setVisibility(View.GONE);
							mBottomScan.setVisibility(View.VISIBLE);
							mBottomOK.setVisibility(View.VISIBLE);
							updateTitle();
						}
					}
				}
			});
			mBottomAdd.setVisibility(View.GONE);
		}

		if(mBottomScan == null)
		{
			mBottomScan = ((ViewStub)mRootView.findViewById(R.id.BottomScanStub)).inflate();
			mBottomScanImage = (ImageView)mBottomScan.findViewById(R.id.BottomScanImage);
			mBottomScan.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(mMenuActive == 16)
					{
						// Scan acts only at tutorial step 5, so repeated taps cannot restart the
						// animation.
						if(mTutorialActive == 5)
						{
							mTutorialActive = 6;

							// Spin the scan image.
							RotateAnimation anim = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							anim.setInterpolator(new LinearInterpolator());
							anim.setRepeatCount(1);
							anim.setDuration(700);
							anim.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									continueTutorial();
								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{
									AssociationDeviceInfo info = new AssociationDeviceInfo(getString(R.string.Tutorial_node_text));
									info.specialAllButton = false;
									// Both entries go in at index 0, so the list ends as ["add
									// all", tutorial node]. The found count is size - 1 = 1
									// because the "add all" entry is not a device.
									mUnassignedNodes.clear();
									mUnassignedNodes.add(0, info);
									mUnassignedNodes.add(0, new AssociationDeviceInfo(getString(R.string.add_all_devices)));
									// The adapter and the found-count text may not exist yet, so
									// each is updated only when present.
									if(mNodesAdapter != null)
									{
										mNodesAdapter.notifyDataSetChanged();
									}
									if(mNodesAddFoundText != null)
									{
										mNodesAddFoundText.setText(getString(R.string.nodes_add_found, Integer.toString(mUnassignedNodes.size() - 1)));
									}
								}
							});

							mBottomScanImage.startAnimation(anim);
						}
					}
				}
			});
			mBottomScan.setVisibility(View.GONE);
		}

		if(mBottomOK == null)
		{
			mBottomOK = ((ViewStub)mRootView.findViewById(R.id.BottomOKStub)).inflate();
			// OK, Test and ID start disabled with grey graphics and hidden. The tutorial shows
			// them later.
			mBottomOK.setEnabled(false);

			View graphic = mBottomOK.findViewById(R.id.ButtonGraphic);
			graphic.setBackgroundResource(R.drawable.neo_button_ok_all_grey);
			mBottomOK.setVisibility(View.GONE);
		}

		if(mBottomTest == null)
		{
			mBottomTest = ((ViewStub)mRootView.findViewById(R.id.BottomTestStub)).inflate();
			mBottomTest.setEnabled(false);

			View symbol = mBottomTest.findViewById(R.id.BottomTestSymbol);
			symbol.setBackgroundResource(R.drawable.a_menu_button_circle_grey);
			mBottomTest.setVisibility(View.GONE);
		}

		if(mBottomID == null)
		{
			mBottomID = ((ViewStub)mRootView.findViewById(R.id.BottomIDStub)).inflate();
			mBottomID.setEnabled(false);

			View symbol = mBottomID.findViewById(R.id.BottomIDSymbol);
			symbol.setBackgroundResource(R.drawable.neo_button_ok_all_grey);
			mBottomID.setVisibility(View.GONE);
		}

		mBottomMenu = (LinearLayout)mRootView.findViewById(R.id.BottomMenu);
		mBottomMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HelpPressed();
			}
		});
		mBottomMenu.setVisibility(View.GONE);
	}

	/**
	 * Called once the logbook permission is granted, so the export that asked for it goes on.
	 */
	@Override
	public void permissionGranted()
	{
		// Permission was accepted, continue the export.
		initLogbookExport();
	}

	/**
	 * export selects which action continues: true runs ExportClick, false runs ImportClick.
	 */
	@Override
	public void permissionGrantedAlternate(boolean export)
	{
		// Permission was accepted, continue the import or export.
		if(export)
		{
			ExportClick();
		}
		else
		{
			ImportClick();
		}
	}

}
