package lordetro.rpbluetoothcontrol;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Fragment that builds the logbook PDF for the selected object, group or node and its log entries.
 */
public class SettingsFragment extends Fragment implements CloudStatusListener, ImageListener,
		DisassociationListener, NodeListener, BackListener {

	private ActivityController mController;
	private RPObject mLogbookObject;
	private String mLogbookProjectId, mLogbookNodeId,
			mLogbookDescription;
	private NodeGroup mLogbookGroup;
	private Node mLogbookNode;
	/**
	 * Source entries for the notes and test tables; their list order is the print order.
	 */
	private ArrayList<LogbookEntry> mDisplayLog = new ArrayList<>();

	/**
	 * Builds the logbook PDF: lays out the header, the lights, notes and test
	 * tables page by page and writes the finished document to external storage.
	 */
	public File createLogbookPdf() {

		// A4 in PostScript points (1/72 inch), the unit PdfDocument uses for page size. All
		// measuring uses this width, so rows wrap as they will on the page.
		int width = 595;
		int height = 842;
		int comparativeHeight;
		int pageIndex = 1;

		// Content budget for the first page of a sequence: 842 − 30 = 812 points. Continuation
		// pages are drawn 30 points lower, so after the first page the budget drops to 782.
		comparativeHeight = height - 30;

		PdfDocument document = new PdfDocument();

		// ****************************************************************************
		// describe project
		View topView = getActivity().getLayoutInflater()
				.inflate(R.layout.pdf_top, null);

		TextView table1 = (TextView) topView.findViewById(R.id.PdfTopTable1);
		TextView table2 = (TextView) topView.findViewById(R.id.PdfTopTable2);
		TextView table3 = (TextView) topView.findViewById(R.id.PdfTopTable3);
		TextView table4 = (TextView) topView.findViewById(R.id.PdfTopTable4);

		// Emoji in user text are replaced by their :alias: names before printing.
		table1.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectProjectName+"\n"));
		table2.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectName + "\n"));
		table3.setText(EmojiParser.parseToAliases(mLogbookObject.ObjectAddress + "\n"
				+ mLogbookObject.ObjectPostal + " " + mLogbookObject.ObjectCity
				+ "\n"));

		mController.loadContactData();
		// INVISIBLE rather than GONE, so the cell still takes up its space in the header layout.
		table4.setVisibility(View.INVISIBLE);

		// define lights
		ArrayList<Integer> ids = new ArrayList<>();

		String logbooktitel = "WirelessBasic - " + "Prüfbuch";
		mLogbookProjectId = mLogbookObject.ObjectProjectID;

		// Scope priority: a selected node wins over a selected group, which wins over the whole
		// object's groups. In the object case a device in several groups is listed once per group.
		if (mLogbookNode == null) {
			if (mLogbookGroup == null) {
				if (mLogbookObject != null) {
					logbooktitel += "Project " + mLogbookObject.ObjectProjectName;
					for (NodeGroup group : mController
							.getGroups(mLogbookObject.ObjectGroups)) {
						ids.addAll(group.GroupNodes);
					}
				}
			} else {
				logbooktitel += "Group " + mLogbookGroup.GroupName;
				mLogbookNodeId = mLogbookGroup.GroupNodesID;
				ids.addAll(mLogbookGroup.GroupNodes);
			}
		} else {
			logbooktitel += "Device " + mLogbookNode.getEffectiveName();
			mLogbookNodeId = mLogbookNode.NodeDatabaseID;
			ids.add(mLogbookNode.NodeNetworkAddress);
		}

		// Kept in a field so the title outlives this call.
		mLogbookDescription = logbooktitel;

		// firstTable stays true until the page carrying the header view has been emitted. That
		// page is drawn at offset 0, later pages at offset 30.
		boolean firstTable = true;
		// populated means lightsView holds content not yet drawn. It starts true, so the lights
		// table is printed even when ids is empty.
		boolean populated = true;

// ****************************************************************************
		// describe lights
		View lightsView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_lights_table, null);

		TableLayout lightsTable = (TableLayout) lightsView
				.findViewById(R.id.PdfLightsTable);

		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);

			View lightsRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_lights_row, null);

			try {
				// If getDevice throws, the row is still added with all of its cells empty.
				Node node = mController.getDevice(id);

				TextView lightsRow1 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow1);
				TextView lightsRow2 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow2);
				TextView lightsRow3 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow3);
				TextView lightsRow4 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow4);
				TextView lightsRow5 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow5);
				TextView lightsRow6 = (TextView) lightsRow
						.findViewById(R.id.PdfLightsRow6);

				lightsRow1.setText(EmojiParser.parseToAliases(node.NodeArticleNumber));
				lightsRow2.setText(EmojiParser.parseToAliases(node.getEffectiveName()));
				lightsRow3.setText(EmojiParser.parseToAliases(node.NodeAddress));

				for (NodeGroup group : mController.getAllGroups(false)) {
					// Only the first non-special group containing the node is shown. With no such
					// group, the cell stays empty.
					if (group.GroupNodes.contains(id) && !group.GroupSpecial) {

						lightsRow4.setText(EmojiParser.parseToAliases(group.GroupName));
						break;
					}
				}

				if (node.NodeIntendedPower) {

					lightsRow5.setText("DS");

				} else {

					lightsRow5.setText("BS");

				}

				// An unchecked node, and the values 0 and 255, print "-". Otherwise values up to
				// 11 print "1h", 12 to 35 print "3h", and anything above 35 prints "8h".
				if (node.NodeAutonomieChecked && node.NodeAutonomieReal != 0
						&& node.NodeAutonomieReal != 255) {

					if (node.NodeAutonomieReal <= 11) {

						lightsRow6.setText("1h");

					} else if (node.NodeAutonomieReal <= 35) {

						lightsRow6.setText("3h");

					} else {

						lightsRow6.setText("8h");

					}

				} else {

					lightsRow6.setText("-");

				}
			} catch (NodeNotFoundError nodeNotFoundError) {
				nodeNotFoundError.printStackTrace();
			}

			lightsTable.addView(lightsRow);
			populated = true;

			float tempHeight;

			// Rule for every table: add the row, measure the pending content at natural height,
			// and if it exceeds the budget take the row out again. The rest is then drawn as one
			// page and the row starts a fresh table, so a row is never split across pages. While
			// firstTable is true the pending page also carries the header view, so both are
			// measured together.
			if (firstTable) {
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(lightsView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				// A view can have only one parent. The header and lights views are detached here
				// so they can be added to another layout later; adding a view that still has a
				// parent throws IllegalStateException.
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {
					lightsTable.removeView(lightsRow);
					tempLayout.addView(topView);

					LinearLayout.LayoutParams viParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					lightsView.setLayoutParams(viParams);
					TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					lightsTable.setLayoutParams(trParams);
					tempLayout.addView(lightsView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					// PdfDocument allows one open page at a time. Each startPage here is matched
					// by finishPage before the next one starts.
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
							View.MeasureSpec.EXACTLY);
					// Detached views are never laid out by the system, so measure and layout must
					// run before draw or nothing is rendered.
					tempLayout.measure(measureWidth, measuredHeight);
					tempLayout.layout(0, 0, width, height);
					tempLayout.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					// From here on pages are drawn with a 30-point top offset, so the budget
					// shrinks by the same amount: 812 becomes 782.
					comparativeHeight -= 30;
					firstTable = false;
					lightsView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_lights_table, null);
					lightsTable = (TableLayout) lightsView
							.findViewById(R.id.PdfLightsTable);
					// The overflowing row opens a freshly inflated lights table for the next page.
					lightsTable.addView(lightsRow);
				}
			} else {
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				lightsTable.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = lightsTable.getMeasuredHeight();
				if (tempHeight > comparativeHeight) {
					lightsTable.removeView(lightsRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					// Continuation pages draw 30 points lower, matching the reduced budget.
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
							View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					lightsView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_lights_table, null);
					lightsTable = (TableLayout) lightsView
							.findViewById(R.id.PdfLightsTable);
					lightsTable.addView(lightsRow);

				}
			}
		}

		// ****************************************************************************
		// seperate notes and test
		ArrayList<LogbookEntry> logbookEntriesShort = new ArrayList<>();
		ArrayList<LogbookEntry> logbookEntriesLong = new ArrayList<>();
		ArrayList<LogbookEntry> manualEntries = new ArrayList<>();
		ArrayList<LogbookEntry> automaticEntries = new ArrayList<>();
		// Manual entries are split by LMEAutomatic; test results are split by TestLong into the
		// long and short tables. Source order is kept within each list.
		for (Iterator<LogbookEntry> i = mDisplayLog.iterator(); i.hasNext(); ) {
			LogbookEntry entry = i.next();
			if (entry.LEManual) {
				if (entry.LEManualEntry.LMEAutomatic) {
					automaticEntries.add(entry);
				} else {
					manualEntries.add(entry);
				}

			} else {
				if (entry.LEResult.TestLong) {
					logbookEntriesLong.add(entry);
				} else {
					logbookEntriesShort.add(entry);

				}
			}
		}
		// ****************************************************************************
		// describe notes
		View notesView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_notes_table, null);
		TableLayout notesTable = (TableLayout) notesView
				.findViewById(R.id.PdfNotesTable);
		boolean notesPopulated = false;
		boolean firstEntry = true;
		for (Iterator<LogbookEntry> i = manualEntries.iterator(); i.hasNext(); ) {
			LogbookEntry manualEntry = i.next();

			View notesRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_notes_row, null);

			TextView notesRow1 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow1);
			TextView notesRow2 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow2);
			TextView notesRow4 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow4);
			TextView notesRow5 = (TextView) notesRow
					.findViewById(R.id.PdfNotesRow5);

			// LMETime is in seconds. The cast to long happens before the multiplication by 1000,
			// so the product cannot overflow int. Example: 1,600,000,000 × 1000 = 1.6e12, far
			// above 2,147,483,647; as an int product, anything above 2,147,483 seconds would
			// already overflow.
			Date df = new java.util.Date(
					(long) manualEntry.LEManualEntry.LMETime * 1000);
			// Formatted in the device's default time zone and locale.
			notesRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			// Any exception during the group lookup leaves the group and device cells as far as
			// they were filled; the row is still printed.
			try {
				// LMEType 2 prints "all" in the group column and "-" for the device. Type 1 prints
				// the group name and "all" devices. Any other type prints the group name and the
				// entry's node name.
				if (manualEntry.LEManualEntry.LMEType != 2) {
					String name = mController.getGroup(Integer.valueOf(manualEntry.LEManualEntry.LMEGroupID)).GroupName;
					name = EmojiParser.parseToAliases(name);
					notesRow4.setText(name);

					if (manualEntry.LEManualEntry.LMEType != 1) {
						name = manualEntry.LENodeName;
						notesRow5.setText(name);

					} else {
						notesRow5.setText(getString(R.string.logbook_all));

					}
				} else {
					notesRow4.setText(getString(R.string.logbook_all));
					notesRow5.setText("-");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			notesRow2.setText(EmojiParser.parseToAliases(manualEntry.LEManualEntry.LMENoticeText + "\n" +
					manualEntry.LEManualEntry.LMEMessage));

			notesTable.addView(notesRow);

			notesPopulated = true;

			float tempHeight;

			// Four cases decide what the pending page holds: header, lights and notes; header and
			// notes; lights and notes; or notes alone. Each branch measures exactly the views that
			// would be drawn together.
			if (firstTable && populated) {
				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(lightsView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {
					// If the very first note already overflows, the page is flushed without it and
					// the row stays in notesTable, so the notes table opens the next page with its
					// title. Otherwise the row is removed, the page is drawn with the notes so
					// far, and the row moves to a new table without a title. The header view is
					// cast to LinearLayout, so the root of pdf_top must be one.
					if (firstEntry) {
						((LinearLayout) topView).addView(lightsView);

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
					} else {
						notesTable.removeView(notesRow);
						((LinearLayout) topView).addView(lightsView);
						((LinearLayout) topView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);
						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						// Continuation tables hide their title, so it appears only once, above the
						// first part of the table.
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else if (firstTable) {

				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(topView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {
					if (firstEntry) {
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
					} else {
						notesTable.removeView(notesRow);
						((LinearLayout) topView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 0);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						topView.measure(measureWidth, measuredHeight);
						topView.layout(0, 0, width, height);
						topView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						comparativeHeight -= 30;
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);

						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else if (populated) {

				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(lightsView);
				tempLayout.addView(notesView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();
				if (tempHeight > comparativeHeight) {

					if (firstEntry) {
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 30);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						lightsView.measure(measureWidth, measuredHeight);
						lightsView.layout(0, 0, width, height);
						lightsView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						firstTable = false;
						populated = false;
					} else {
						notesTable.removeView(notesRow);
						((LinearLayout) lightsView).addView(notesView);
						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();
						canvas.translate(0, 30);
						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						lightsView.measure(measureWidth, measuredHeight);
						lightsView.layout(0, 0, width, height);
						lightsView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						firstTable = false;
						populated = false;
						notesView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_notes_table, null);

						TextView notesTitle = (TextView) notesView
								.findViewById(R.id.PdfNotesTitle);
						notesTitle.setVisibility(View.GONE);
						notesTable = (TableLayout) notesView
								.findViewById(R.id.PdfNotesTable);
						notesTable.addView(notesRow);
					}
				}
			} else {
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				notesView.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = notesView.getMeasuredHeight();
				if (tempHeight > height) {
					notesTable.removeView(notesRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					notesView.measure(measureWidth, measuredHeight);
					notesView.layout(0, 0, width, height);
					notesView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					firstTable = false;
					populated = false;
					notesView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_notes_table, null);

					TextView notesTitle = (TextView) notesView
							.findViewById(R.id.PdfNotesTitle);
					notesTitle.setVisibility(View.GONE);

					notesTable = (TableLayout) notesView
							.findViewById(R.id.PdfNotesTable);
					notesTable.addView(notesRow);

				}
			}

			firstEntry = false;
		}

		// Final flush: whatever the loops left pending is drawn on one last page, combining
		// header, lights and notes according to notesPopulated, populated and firstTable.
		if (notesPopulated) {
			if (populated) {
				if (firstTable) {
					((LinearLayout) topView).addView(lightsView);
					((LinearLayout) topView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					((LinearLayout) lightsView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			} else {
				if (firstTable) {
					((LinearLayout) topView).addView(notesView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					notesView.measure(measureWidth, measuredHeight);
					notesView.layout(0, 0, width, height);
					notesView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			}
		} else {
			if (populated) {

				if (firstTable) {
					((LinearLayout) topView).addView(lightsView);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				} else {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 30);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					lightsView.measure(measureWidth, measuredHeight);
					lightsView.layout(0, 0, width, height);
					lightsView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			} else {
				// The header has not been printed yet, so it gets a page of its own.
				if (firstTable) {
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();
					canvas.translate(0, 0);
					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					topView.measure(measureWidth, measuredHeight);
					topView.layout(0, 0, width, height);
					topView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
				}
			}
		}

// ****************************************************************************
		// describe tests
		//pdf_long_table
		View longView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_long_table, null);

		TableLayout longTable = (TableLayout) longView
				.findViewById(R.id.PdfLongTable);
		// The tests start a new page sequence with the full first-page budget of 812. The header
		// is not repeated, but the first tests page is still drawn at offset 0 while
		// longFirstTable is true.
		comparativeHeight = height - 30;
		boolean longPopulated = false;
		boolean longFirstTable = true;
		for (Iterator<LogbookEntry> i = logbookEntriesLong.iterator(); i
				.hasNext(); ) {

			LogbookEntry longEntry = i.next();

			// Long-test rows reuse the short-row layout and its ids, so both test tables share one
			// row format.
			View longRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_short_row, null);

			TextView longRow1 = (TextView) longRow
					.findViewById(R.id.PdfShortRow1);
			TextView longRow2 = (TextView) longRow
					.findViewById(R.id.PdfShortRow2);
			ImageView longRow2Image = (ImageView) longRow
					.findViewById(R.id.PdfShortRow2Image);
			TextView longRow2Text = (TextView) longRow
					.findViewById(R.id.PdfShortRow2Text);
			TextView longRow3 = (TextView) longRow
					.findViewById(R.id.PdfShortRow3);
			TextView longRow4 = (TextView) longRow
					.findViewById(R.id.PdfShortRow4);

			java.util.Date df = new java.util.Date((long) longEntry.LEResult.TestTime * 1000);
			longRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			longRow4.setText(EmojiParser.parseToAliases(longEntry.LENodeName));

			if (longEntry.LEEntryError) {

				longRow2Text
						.setText(getString(R.string.pdf_test_failed));
				longRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_error_lq));
				String errorText = "";
				boolean errorFound = false;

				if (longEntry.LEEntryErrorCommunication) {
					// The newline goes only between descriptors, so the cell never starts with a
					// blank line.
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_1);
				}

				if (longEntry.LEEntryErrorHardware) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_2);
				}

				if (longEntry.LEEntryErrorLight) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_4);
				}

				if (longEntry.LEEntryErrorBattery) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_3);
				}

				if (longEntry.LEEntryErrorCharging) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_10);
				}

				// A time error also replaces the date column with "-".
				if (longEntry.LEEntryErrorTime) {
					longRow1.setText("-");
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_9);
				}

				if (longEntry.LEEntryErrorFailed) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_6);
				}

				if (longEntry.LEEntryErrorTest) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_8);
				}

				// Last check, so it need not set errorFound. The order of these checks fixes the
				// order of lines in the cell: communication plus battery errors give two lines,
				// communication first.
				if (longEntry.LEEntryErrorTestStart) {
					if (errorFound)
						errorText += "\n";
					errorText += getString(R.string.error_descriptor_7);
				}
				longRow3.setText(errorText);

			} else {

				longRow2Text
						.setText(getString(R.string.pdf_test_passed));
				longRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_ok_lq));
				longRow3.setText("---");

			}
			longTable.addView(longRow);
			longPopulated = true;

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec
					.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
			longView.measure(widthMeasureSpec, heightMeasureSpec);
			float tempHeight = longView.getMeasuredHeight();

			if (tempHeight > comparativeHeight) {

				longTable.removeView(longRow);
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				// The first long-test page is drawn at offset 0 and lowers the budget by 30; later
				// pages are drawn at offset 30.
				if (longFirstTable) {

					canvas.translate(0, 0);
					longFirstTable = false;
					comparativeHeight -= 30;

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
				longView = getActivity().getLayoutInflater().inflate(
						R.layout.pdf_long_table, null);
				TextView longTitle = (TextView) longView
						.findViewById(R.id.PdfLongTitle);
				// Continuation parts of the long table hide their title.
				longTitle.setVisibility(View.GONE);
				longTable = (TableLayout) longView
						.findViewById(R.id.PdfLongTable);
				longTable.addView(longRow);
			}
		}

		// ****************************************************************************
		// describe test
		//PdfShortTable
		View shortView = getActivity().getLayoutInflater().inflate(
				R.layout.pdf_short_table, null);


		TableLayout shortTable = (TableLayout) shortView
				.findViewById(R.id.PdfShortTable);
		boolean shortPopulated = false;
		boolean shortFirstEntry = true;
		for (Iterator<LogbookEntry> i = logbookEntriesShort.iterator(); i
				.hasNext(); ) {

			LogbookEntry shortEntry = i.next();

			View shortRow = getActivity().getLayoutInflater().inflate(
					R.layout.pdf_short_row, null);

			TextView shortRow1 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow1);
			TextView shortRow2 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow2);
			ImageView shortRow2Image = (ImageView) shortRow
					.findViewById(R.id.PdfShortRow2Image);
			TextView shortRow2Text = (TextView) shortRow
					.findViewById(R.id.PdfShortRow2Text);
			TextView shortRow3 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow3);
			TextView shortRow4 = (TextView) shortRow
					.findViewById(R.id.PdfShortRow4);

			java.util.Date df = new java.util.Date((long) shortEntry.LEResult.TestTime * 1000);
			shortRow1.setText(new SimpleDateFormat("dd.MM.yyyy/ HH:mm")
					.format(df));

			shortRow4.setText(EmojiParser.parseToAliases(shortEntry.LENodeName));

			if (shortEntry.LEEntryError) {

				shortRow2Text
						.setText(getString(R.string.pdf_test_failed));
				shortRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_error_lq));

				String errorText = "";

				boolean errorFound = false;

				if (shortEntry.LEEntryErrorCommunication) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_1);
				}

				if (shortEntry.LEEntryErrorHardware) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_2);
				}

				if (shortEntry.LEEntryErrorLight) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_4);
				}

				if (shortEntry.LEEntryErrorBattery) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_3);
				}

				if (shortEntry.LEEntryErrorCharging) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_10);
				}

				if (shortEntry.LEEntryErrorTime) {
					shortRow1.setText("-");

					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_9);
				}

				if (shortEntry.LEEntryErrorFailed) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_6);
				}

				if (shortEntry.LEEntryErrorTest) {
					if (errorFound)
						errorText += "\n";
					errorFound = true;
					errorText += getString(R.string.error_descriptor_8);
				}

				if (shortEntry.LEEntryErrorTestStart) {
					if (errorFound)
						errorText += "\n";
					errorText += getString(R.string.error_descriptor_7);
				}

				shortRow3.setText(errorText);

			} else {

				shortRow2Text
						.setText(getString(R.string.pdf_test_passed));
				shortRow2Image.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_ok_lq));
				shortRow3.setText("---");

			}

			shortTable.addView(shortRow);
			shortPopulated = true;

			float tempHeight;

			// While the long table still holds undrawn rows, short rows are measured beneath it so
			// both tables can share a page.
			if (longPopulated) {

				LinearLayout tempLayout = new LinearLayout(getActivity());
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				tempLayout.addView(longView);
				tempLayout.addView(shortView);
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = tempLayout.getMeasuredHeight();
				tempLayout.removeAllViews();

				if (tempHeight > comparativeHeight) {


					// If the first short row already overflows, the long table is flushed alone
					// and the row stays in shortTable, which keeps its title for the next page.
					if (shortFirstEntry) {

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();

						// Same offset rule as the long table: offset 0 and a reduced budget only
						// while the first tests page is pending.
						if (longFirstTable) {

							canvas.translate(0, 0);
							comparativeHeight -= 30;

						} else {

							canvas.translate(0, 30);

						}

						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						longView.measure(measureWidth, measuredHeight);
						longView.layout(0, 0, width, height);
						longView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
					} else {

						shortTable.removeView(shortRow);
						((LinearLayout) longView).addView(shortView);

						PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
								width, height, pageIndex).create();
						pageIndex++;
						PdfDocument.Page page = document.startPage(pageInfo);
						Canvas canvas = page.getCanvas();
						canvas.save();

						if (longFirstTable) {

							canvas.translate(0, 0);
							comparativeHeight -= 30;

						} else {

							canvas.translate(0, 30);

						}

						int measureWidth = View.MeasureSpec.makeMeasureSpec(
								width, View.MeasureSpec.EXACTLY);
						int measuredHeight = View.MeasureSpec.makeMeasureSpec(
								height, View.MeasureSpec.EXACTLY);
						longView.measure(measureWidth, measuredHeight);
						longView.layout(0, 0, width, height);
						longView.draw(canvas);
						canvas.restore();
						document.finishPage(page);
						shortView = getActivity().getLayoutInflater().inflate(
								R.layout.pdf_short_table, null);

						TextView shortTitle = (TextView) shortView
								.findViewById(R.id.PdfShortTitle);
						shortTitle.setVisibility(View.GONE);

						shortTable = (TableLayout) shortView
								.findViewById(R.id.PdfShortTable);
						shortTable.addView(shortRow);
					}

					// The long table has now been drawn, so later short rows are measured alone
					// against the budget.
					longPopulated = false;
					longFirstTable = false;

				}

			} else {

				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
				shortView.measure(widthMeasureSpec, heightMeasureSpec);
				tempHeight = shortView.getMeasuredHeight();
				if (tempHeight > comparativeHeight) {
					shortTable.removeView(shortRow);
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
							width, height, pageIndex).create();
					pageIndex++;
					PdfDocument.Page page = document.startPage(pageInfo);
					Canvas canvas = page.getCanvas();
					canvas.save();

					if (longFirstTable) {

						canvas.translate(0, 0);
						comparativeHeight -= 30;
						longFirstTable = false;

					} else {

						canvas.translate(0, 30);

					}

					int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
							View.MeasureSpec.EXACTLY);
					int measuredHeight = View.MeasureSpec.makeMeasureSpec(
							height, View.MeasureSpec.EXACTLY);
					shortView.measure(measureWidth, measuredHeight);
					shortView.layout(0, 0, width, height);
					shortView.draw(canvas);
					canvas.restore();
					document.finishPage(page);
					shortView = getActivity().getLayoutInflater().inflate(
							R.layout.pdf_short_table, null);

					TextView shortTitle = (TextView) shortView
							.findViewById(R.id.PdfShortTitle);
					shortTitle.setVisibility(View.GONE);

					shortTable = (TableLayout) shortView
							.findViewById(R.id.PdfShortTable);
					shortTable.addView(shortRow);
				}
			}

			shortFirstEntry = false;

		}

		// Final flush of the tests. If both tables are still pending, the short table is appended
		// under the long one on the last page.
		if (shortPopulated) {
			if (longPopulated) {
				((LinearLayout) longView).addView(shortView);
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			} else {
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				shortView.measure(measureWidth, measuredHeight);
				shortView.layout(0, 0, width, height);
				shortView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			}
		} else {
			if (longPopulated) {
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						width, height, pageIndex).create();
				pageIndex++;
				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas canvas = page.getCanvas();
				canvas.save();

				if (longFirstTable) {

					canvas.translate(0, 0);

				} else {

					canvas.translate(0, 30);

				}

				int measureWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				longView.measure(measureWidth, measuredHeight);
				longView.layout(0, 0, width, height);
				longView.draw(canvas);
				canvas.restore();
				document.finishPage(page);
			}
		}

// ****************************************************************************
		// save pdf
		String filename = mController.getLogbookTimestamp()
				+ getString(R.string.logbook_name) + ".pdf";

		String fol = "/" + getString(R.string.export_folder) + "/";

		File folderPath = new File(Environment.getExternalStorageDirectory(),
				fol);
		File filePath = new File(Environment.getExternalStorageDirectory(), fol
				+ filename);

		try {

			// Returns null when the folder cannot be created or writing fails, so callers must
			// handle null.
			if (folderPath.exists()
					|| folderPath.mkdirs()) {
				document.writeTo(new FileOutputStream(filePath));
			} else
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Releases the document's resources; it has to come after writeTo.
		document.close();

		return filePath;

	}

}
