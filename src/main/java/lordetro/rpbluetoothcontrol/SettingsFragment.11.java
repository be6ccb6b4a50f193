package lordetro.rpbluetoothcontrol;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

/**
 * Settings screen that handles cloud status, image, disassociation, node and back-press callbacks.
 * mMenuActive selects which sub-menu the display and callback methods act on.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener, DisassociationListener, NodeListener, BackListener
{
	private ActivityController					mController;
	private int									mStatusActive;
	private int									mMenuActive;
	private ArrayList<Integer>					mObjectIDs = new ArrayList<>();
	private ArrayList<Integer>					mGroupIDs = new ArrayList<>();
	private ArrayList<Integer>					mNodeIDs = new ArrayList<>();
	private LinearLayout						mLogbookProgressOverlayWindow;
	private ProgressBar							mLogbookProgressOverlayProgress;
	private TextView							mLogbookProgressOverlayStatus;
	private TextView							mLogbookProgressOverlayResult;
	private	Button								mLogbookProgressOverlayRetry;
	private	Button								mLogbookProgressOverlayCancel;
	private	Button								mLogbookProgressOverlayOK;
	private LinearLayout 						mObjectsSymbolsBG;
	private LinearLayout						mObjectsSymbolsMenu;
	private ImageView							mManualEditorNodeSymbol;
	private ImageView							mLogbookMenuNodeSymbol;
	private TextView							mManualEditorNodeName;
	private TextView							mLogbookMenuNodeName;
	private	TextView							mLogbookMenuNoNodesNotification;
	private TextView							mManualEditorGroupName;
	private TextView							mLogbookMenuGroupName;
	private TextView							mManualEditorObjectName;
	private TextView							mLogbookMenuObjectName;
	private ImageView							mManualEditorObjectSymbol;
	private ImageView							mLogbookMenuObjectSymbol;
	private LinearLayout						mManualEditorImageList;
	private LogbookManualEntryImage				mManualEntryImage;
	private View								mManualEntryImageView;
	private ArrayList<LogbookManualEntryImage>	mManualEntryImages = new ArrayList<LogbookManualEntryImage>();
	private ArrayList<Integer>					mTestlogFailureList = new ArrayList<>();
	/**
	 * These three selections use 0 for "none" or "all". A value n > 0 picks entry n - 1 of
	 * mObjectIDs, mGroupIDs or mNodeIDs, so 2 selects the third ID.
	 */
	private int									mLogbookObjectNumber = 0;
	private int									mLogbookGroupNumber = 0;
	private int									mLogbookNodeNumber = 0;
	private	TextView							mDeleteAllText;
	/**
	 * Node passed to deleteNode once a single-node disassociation ends, whether it succeeded or
	 * the user confirms the deletion anyway.
	 */
	private int									mDeletingNodeId = 1;
	private int									mTestlogAutoCounter = 0;
	private	Button								mLogbookMenuShow;
	private NodeGroup							mLogbookGroup;
	private Node								mLogbookNode;
	private RPObject							mLogbookObject;
	private	Button								mLogbookMenuCommit;
	private int									mLogbookCurrentID = 0;
	private	boolean								mManualEntryImageEdit = false;
	private	boolean								mOverlayExport = false;
	private boolean								mRetryChoice = false;
	private boolean								mLogbookDownloadRunning = false;
	private boolean								mLogbookDownloadFailed = false;

	/**
	 * Shows the selected object in the manual editor (menu 10) or the logbook menu and stores it
	 * in mLogbookObject. With no object selected, the logbook menu hides Commit and Show.
	 */
	public void displayObject()
	{
		if (mMenuActive == 10) // manual editor
		{
			if (mLogbookObjectNumber == 0)
			{
				mManualEditorObjectSymbol.setVisibility(View.GONE);
				mManualEditorObjectName.setText("-");
				mLogbookObject = null;
			}
			else
			{
				RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
				mLogbookObject = object;
				// An empty symbol string hides the image view instead of loading nothing into it.
				if (object.ObjectSymbolString.isEmpty())
				{
					mManualEditorObjectSymbol.setVisibility(View.GONE);
				}
				else
				{
					mManualEditorObjectSymbol.setVisibility(View.VISIBLE);
					GlideApp.with(getActivity())
							.load(object.ObjectSymbolString)
							.circleCrop()
							.into(mManualEditorObjectSymbol);
				}
				mManualEditorObjectName.setText(object.getFullName());
			}
		}
		else
		{
			if (mLogbookObjectNumber == 0)
			{
				mLogbookMenuObjectSymbol.setVisibility(View.GONE);
				mLogbookMenuObjectName.setText("-");
				mLogbookMenuCommit.setVisibility(View.INVISIBLE);
				mLogbookMenuShow.setVisibility(View.INVISIBLE);
				mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				mLogbookObject = null;
			}
			else
			{
				RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
				mLogbookObject = object;
				if (object.ObjectSymbolString.isEmpty())
				{
					mLogbookMenuObjectSymbol.setVisibility(View.GONE);
				}
				else
				{
					mLogbookMenuObjectSymbol.setVisibility(View.VISIBLE);
					GlideApp.with(getActivity())
							.load(object.ObjectSymbolString)
							.circleCrop()
							.into(mLogbookMenuObjectSymbol);
				}
				mLogbookMenuObjectName.setText(object.getFullName());
				// Commit and Show appear only when at least one of the object's groups has nodes.
				// The loop stops at the first such group.
				boolean containsData = false;
				for (NodeGroup group : mController.getGroups(object.ObjectGroups))
				{
					if (!(group.GroupNodes.isEmpty()))
					{
						containsData = true;
						break;
					}
				}
				if (containsData)
				{
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
				else
				{
					mLogbookMenuCommit.setVisibility(View.INVISIBLE);
					mLogbookMenuShow.setVisibility(View.INVISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the selected group. With selection 0 the label is "-" when there are no groups and the
	 * "all" text otherwise, and mLogbookGroup becomes null.
	 */
	public void displayGroup()
	{
		if (mMenuActive == 10)
		{
			if (mLogbookGroupNumber == 0)
			{
				if (mGroupIDs.isEmpty())
				{
					mManualEditorGroupName.setText("-");
				}
				else
				{
					mManualEditorGroupName.setText(getString(R.string.logbook_all));
				}
				mLogbookGroup = null;
			}
			else
			{
				NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
				mLogbookGroup = group;
				mManualEditorGroupName.setText(group.GroupName);
			}
		}
		else
		{
			if (mLogbookGroupNumber == 0)
			{
				if (mGroupIDs.isEmpty())
				{
					mLogbookMenuGroupName.setText("-");
				}
				else
				{
					mLogbookMenuGroupName.setText(getString(R.string.logbook_all));
				}
				mLogbookGroup = null;
				// With all groups selected, the object's groups decide whether Commit and Show
				// appear, as in displayObject.
				if (mLogbookObjectNumber > 0)
				{
					RPObject object = mController.getObject(mObjectIDs.get(mLogbookObjectNumber - 1));
					boolean containsData = false;
					for (NodeGroup group : mController.getGroups(object.ObjectGroups))
					{
						if (!(group.GroupNodes.isEmpty()))
						{
							containsData = true;
							break;
						}
					}
					if (containsData)
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
				mLogbookGroup = group;
				mLogbookMenuGroupName.setText(group.GroupName);
				// A single selected group enables Commit and Show only if it has nodes.
				if (group.GroupNodes.isEmpty())
				{
					mLogbookMenuCommit.setVisibility(View.INVISIBLE);
					mLogbookMenuShow.setVisibility(View.INVISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
				}
				else
				{
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the selected node. With selection 0 and an empty node list, "all" appears only when
	 * all groups are selected and at least one of them has nodes.
	 */
	public void displayNode()
	{
		if (mMenuActive == 10)
		{
			if (mLogbookNodeNumber == 0)
			{
				mManualEditorNodeSymbol.setVisibility(View.GONE);
				if (mNodeIDs.isEmpty())
				{
					if ((mLogbookGroupNumber == 0) && !(mGroupIDs.isEmpty()))
					{
						boolean containsData = false;
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
						if (containsData)
						{
							mManualEditorNodeName.setText(getString(R.string.logbook_all));
						}
						else
						{
							mManualEditorNodeName.setText("-");
						}
					}
					else
					{
						mManualEditorNodeName.setText("-");
					}
				}
				else
				{
					mManualEditorNodeName.setText(getString(R.string.logbook_all));
				}
				mLogbookNode = null;
			}
			else
			{
				// If the node lookup throws, mLogbookNode and the labels keep their previous
				// state.
				try
				{
					Node node = mController.getDevice(mNodeIDs.get(mLogbookNodeNumber - 1));
					mLogbookNode = node;
					GlideApp.with(getActivity())
							.load(mController.getNodeSymbol(mLogbookNode.NodeNetworkAddress))
							.into(mManualEditorNodeSymbol);
					mManualEditorNodeSymbol.setVisibility(View.VISIBLE);
					mManualEditorNodeName.setText(node.NodeAddress);
				}
				catch (NodeNotFoundError nodeNotFoundError)
				{
					nodeNotFoundError.printStackTrace();
				}
			}
		}
		else
		{
			if (mLogbookNodeNumber == 0)
			{
				mLogbookMenuNodeSymbol.setVisibility(View.GONE);
				if (mNodeIDs.isEmpty())
				{
					if ((mLogbookGroupNumber == 0) && !(mGroupIDs.isEmpty()))
					{
						boolean containsData = false;
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
						if (containsData)
						{
							mLogbookMenuNodeName.setText(getString(R.string.logbook_all));
						}
						else
						{
							mLogbookMenuNodeName.setText("-");
						}
					}
					else
					{
						mLogbookMenuNodeName.setText("-");
					}
				}
				else
				{
					mLogbookMenuNodeName.setText(getString(R.string.logbook_all));
				}
				mLogbookNode = null;
				// Visibility follows the group selection: all groups, or only the chosen group,
				// must hold at least one node.
				if (mLogbookGroupNumber == 0)
				{
					boolean containsData = false;
					if (!(mGroupIDs.isEmpty()))
					{
						for (NodeGroup group : mController.getGroups(mGroupIDs))
						{
							if (!(group.GroupNodes.isEmpty()))
							{
								containsData = true;
								break;
							}
						}
					}
					if (containsData)
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					NodeGroup group = mController.getGroup(mGroupIDs.get(mLogbookGroupNumber - 1));
					if (group.GroupNodes.isEmpty())
					{
						mLogbookMenuCommit.setVisibility(View.INVISIBLE);
						mLogbookMenuShow.setVisibility(View.INVISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.VISIBLE);
					}
					else
					{
						mLogbookMenuCommit.setVisibility(View.VISIBLE);
						mLogbookMenuShow.setVisibility(View.VISIBLE);
						mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				try
				{
					Node node = mController.getDevice(mNodeIDs.get(mLogbookNodeNumber - 1));
					mLogbookNode = node;
					GlideApp.with(getActivity()).load(mController.getNodeSymbol(mLogbookNode.NodeNetworkAddress)).into(mLogbookMenuNodeSymbol);
					mLogbookMenuNodeSymbol.setVisibility(View.VISIBLE);
					mLogbookMenuNodeName.setText(node.NodeAddress);
					mLogbookMenuCommit.setVisibility(View.VISIBLE);
					mLogbookMenuShow.setVisibility(View.VISIBLE);
					mLogbookMenuNoNodesNotification.setVisibility(View.GONE);
				}
				catch (NodeNotFoundError nodeNotFoundError)
				{
					nodeNotFoundError.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scales bitmap images to 10 % of their intrinsic size, for example 4000 x 3000 becomes 400 x
	 * 300. A null drawable or one that is not a bitmap is returned unchanged.
	 */
	public Drawable downsizeImageGraphic(Drawable image)
	{
		if (!(image == null) && (image instanceof BitmapDrawable))
		{
			Bitmap b = ((BitmapDrawable) image).getBitmap();
			int sizeX = Math.round(image.getIntrinsicWidth() * 0.10f);
			int sizeY = Math.round(image.getIntrinsicHeight() * 0.10f);
			Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);
			return new BitmapDrawable(getResources(),bitmapResized);
		}
		else
		{
			return(image);
		}
	}

	/**
	 * Adds one row for a manual-entry image. The row is tagged with the image, and the remove
	 * button and preview are tagged with the row, so the click handlers get both from the clicked
	 * view.
	 */
	public void prepareManualImage(LogbookManualEntryImage image)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.object_edit_plan_row, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setTag(image);
		ImageView planView = view.findViewById(R.id.ObjectPlan);
		EditText nameView = view.findViewById(R.id.ObjectPlanName);
		Button removeButton = view.findViewById(R.id.ObjectPlanRemove);
		removeButton.setTag(view);
		removeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				View tview = (View)view.getTag();
				LogbookManualEntryImage plan = (LogbookManualEntryImage)tview.getTag();
				// The image is removed from the list and its row from the layout together, so the
				// two stay in step.
				mManualEntryImages.remove(plan);
				mManualEditorImageList.removeView(tview);
			}
		});
		GlideApp.with(getActivity())
				.load(image.LMEIpath)
				.into(planView);
		planView.setTag(view);
		planView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View planView)
			{
				View view = (View)planView.getTag();
				mManualEntryImageView = view;
				mManualEntryImage = (LogbookManualEntryImage)view.getTag();
				// Marks the symbol menu as editing this image, then opens it.
				mManualEntryImageEdit = true;
				mObjectsSymbolsBG.setVisibility(View.VISIBLE);
				mObjectsSymbolsMenu.setVisibility(View.VISIBLE);
			}
		});
		nameView.setText(image.LMEItext);
		mManualEditorImageList.addView(view);
	}

	@Override
	public void deviceDisassociated(boolean result)
	{
		// Delete-all ignores the result and always closes its window.
		if (mMenuActive == 6) // delete all nodes
		{
			loadDeleteAllWindow(false);
			if (mStatusActive == 3)
			{
				// mMenuActive is set before BackPressed runs, so BackPressed sees the new value.
				mMenuActive = 0;
				BackPressed();
			}
			else
			{
				mMenuActive = 2;
				updateTitle();
			}
		}
		else if (mMenuActive == 7) // delete single node
		{
			if (result)
			{
				Toast.makeText(getActivity(), getString(R.string.device_disassociated), Toast.LENGTH_LONG).show();
				loadDeleteNodeWindow(false);
				mController.deleteNode(mDeletingNodeId);
				mController.stopTemporaryNetwork();
				mMenuActive = 0;
				BackPressed();
			}
			else
			{
				// On failure the user chooses: "yes" deletes the node locally anyway and leaves,
				// "no" keeps it and goes back to menu 2. Both choices stop the temporary network.
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.node_disassoc_error_title));
				alert.setMessage(getString(R.string.node_disassoc_error_message));
				alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mController.stopTemporaryNetwork();
						loadDeleteNodeWindow(false);
						mMenuActive = 2;
						dialog.dismiss();
					}
				});
				alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						loadDeleteNodeWindow(false);
						mController.deleteNode(mDeletingNodeId);
						mController.stopTemporaryNetwork();
						mMenuActive = 0;
						BackPressed();
						dialog.dismiss();
					}
				});
				alert.show();
			}
		}
	}

	@Override
	public void disassociatedNumber(int id)
	{
		// Only updates the text while a delete-all text view is set. The ID is shown as uppercase
		// hex, so 171 becomes "0xAB".
		if (!(mDeleteAllText == null))
		{
			mDeleteAllText.setText(getString(R.string.device_disassociating_number, "0x" + Integer.toHexString(id).toUpperCase()));
		}
	}

	@Override
	public void netstateDownloadStarted()
	{
	}

	@Override
	public void netstateRequestFailed()
	{
	}

	@Override
	public void netstateRequestCanceled()
	{
	}

	@Override
	public void netstateResultReceived()
	{
	}

	@Override
	public void netstateDownloadFinished(boolean requestFailed, boolean requestAborted)
	{
	}

	@Override
	public void testlogDownloadStarted()
	{
		// The running flag is set even when the overlay is not shown. Only the status text depends
		// on the menu and export state.
		mLogbookDownloadRunning = true;
		if (!mOverlayExport && (mMenuActive == 8))
		{
			mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_download_start));
		}
	}

	/**
	 * Stops the temporary network, swaps the progress window for a Retry/Cancel result, marks the
	 * download failed and clears mRetryChoice.
	 */
	public void showLogbookErrorsChoice()
	{
		mController.stopTemporaryNetwork();
		mLogbookProgressOverlayResult.setText(getString(R.string.testlog_download_errors));
		mLogbookProgressOverlayRetry.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayCancel.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayOK.setVisibility(View.GONE);
		mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
		mLogbookProgressOverlayWindow.setVisibility(View.GONE);
		mLogbookDownloadFailed = true;
		mRetryChoice = false;
	}

	@Override
	public void testlogRequestFailed()
	{
		if (!mOverlayExport && (mMenuActive == 8))
		{
			// Each failed ID is recorded once, even if the same request fails again.
			if (!(mTestlogFailureList.contains(mLogbookCurrentID)))
			{
				mTestlogFailureList.add(mLogbookCurrentID);
			}
			if (requestNextLogbook())
			{
				// Progress is reset to 0 of 1 while the next logbook is requested. The first
				// result then sets the real maximum.
				mLogbookProgressOverlayProgress.setMax(1);
				mLogbookProgressOverlayProgress.setProgress(0);
				mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_request));
			}
			else
			{
				showLogbookErrorsChoice();
			}
		}
	}

	@Override
	public void testlogRequestCanceled()
	{
		if (!mOverlayExport && (mMenuActive == 8))
		{
			mLogbookProgressOverlayResult.setText(getString(R.string.testlog_request_canceled));
			mLogbookProgressOverlayWindow.setVisibility(View.GONE);
			mLogbookProgressOverlayResult.setVisibility(View.VISIBLE);
			mLogbookProgressOverlayCancel.setVisibility(View.GONE);
			mLogbookProgressOverlayOK.setVisibility(View.VISIBLE);
			mController.stopTemporaryNetwork();
		}
	}

	@Override
	public void testlogResultReceived(int entryIndex, int entryMax)
	{
		if (!mOverlayExport && (mMenuActive == 8))
		{
			// Each received entry resets mTestlogAutoCounter. Entry 3 of 10 shows progress 3 with
			// maximum 10.
			mTestlogAutoCounter = 0;
			mLogbookProgressOverlayProgress.setMax(entryMax);
			mLogbookProgressOverlayProgress.setProgress(entryIndex);
			mLogbookProgressOverlayStatus.setText(getString(R.string.testlog_download_result,  Integer.toString(entryIndex), Integer.toString(entryMax)));
		}
	}
}
