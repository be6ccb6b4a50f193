/*
 * Shows device association entries, each row drawn from an AssociationDeviceInfo in one of three
 * ways. The special entry shows its address text in bold with a separator; associated entries are
 * resolved through the controller to show the stored node's address, name and symbol; other
 * entries show only the address. Tapping a row passes its list position to the AddListener, and
 * entries flagged tempAdd show a group mark.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerListAddAdapter extends RecyclerView.Adapter<RecyclerListAddAdapter.ViewHolder>
{
    //--------------------------------------------------------------------------------------------
    // Data
    private ArrayList< AssociationDeviceInfo > data;
    private ActivityController          mController;
    private Activity                    mActivity;
    private AddListener                 mAddListener;
    private LayoutInflater              inflater    = null;



    //--------------------------------------------------------------------------------------------
    // Constructor
    public RecyclerListAddAdapter(Activity a, ArrayList< AssociationDeviceInfo > myDataset, AddListener listener)
    {
        data        = myDataset;
        // The activity must also be an ActivityController or this cast throws ClassCastException.
        mController = (ActivityController) a;
        mActivity   = a;
        mAddListener = listener;
    }


    //--------------------------------------------------------------------------------------------
    // Click Listeners
    private View.OnClickListener addOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(mAddListener != null)
            {
                // The int tag was autoboxed to Integer when stored and unboxes here.
                int position = (Integer)view.getTag();
                mAddListener.addNodeClick(position);
            }
        }
    };


    //--------------------------------------------------------------------------------------------
    // Override Recycle Functionality
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.node_row, parent, false);
        ViewHolder vh                   = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Read Data for row
        final AssociationDeviceInfo info     = data.get(position);

        // Special "all" button: shown in bold with a separator
        if(info.specialAllButton)
        {
            holder.NodeAddress.setText(info.base32_address);
            holder.NodeNodeName.setText("");
            holder.NodeNodeImage.setImageDrawable(null);

            // Bold is added to the current typeface; the other branches reset to NORMAL with
            // Typeface.create, so a reused row drops the bold.
            holder.NodeAddress.setTypeface(holder.NodeAddress.getTypeface(), Typeface.BOLD);
            holder.NodeSeperator.setVisibility(View.VISIBLE);
        }

        // We show an already associated device
        else if(info.associated)
        {
            // The node is looked up on each bind, so the row shows the controller's current name
            // and symbol.
            int id = info.id;
            try
            {
                // For better code read
                Node node = mController.getDevice(id);

                holder.NodeAddress.setText(node.NodeAddress);
                holder.NodeNodeName.setText(node.getEffectiveName());
                holder.NodeAddress.setTypeface(Typeface.create(holder.NodeAddress.getTypeface(), Typeface.NORMAL));
                holder.NodeSeperator.setVisibility(View.INVISIBLE);

                // Symbol of the node
                GlideApp.with(mActivity).load(mController.getNodeSymbol(id)).into(holder.NodeNodeImage);
            }
            catch(NodeNotFoundError nodeNotFoundError)
            {
                // A missing node falls back to the unassociated look; clearing the Glide target
                // also cancels a pending load that could still fill this reused row.
                nodeNotFoundError.printStackTrace();
                holder.NodeAddress.setText(info.base32_address);
                holder.NodeNodeName.setText("");
                GlideApp.with(mActivity).clear(holder.NodeNodeImage);
                holder.NodeNodeImage.setImageDrawable(null);
                holder.NodeAddress.setTypeface(Typeface.create(holder.NodeAddress.getTypeface(), Typeface.NORMAL));
                holder.NodeSeperator.setVisibility(View.INVISIBLE);
            }
        }

        // A yet unassociated device. Whipe out all data and show address in useful format
        else
        {
            holder.NodeAddress.setText(info.base32_address);
            holder.NodeNodeName.setText("");
            holder.NodeNodeImage.setImageDrawable(null);

            holder.NodeAddress.setTypeface(Typeface.create(holder.NodeAddress.getTypeface(), Typeface.NORMAL));
            holder.NodeSeperator.setVisibility(View.INVISIBLE);
        }

        // Stores the position read by addOnClickListener.
        holder.NodeSelector.setTag(position);
        holder.NodeSelector.setOnClickListener(addOnClickListener);

        // Both cases are set because the row may be reused from an entry with the other value.
        if(info.tempAdd)
            holder.NodeGroupMark.setVisibility(View.VISIBLE);
        else
            holder.NodeGroupMark.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }


    //--------------------------------------------------------------------------------------------
    // View Holder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView          NodeAddress;
        public TextView          NodeNodeName;
        public ImageView         NodeNodeImage;
        public ImageView         NodeGroupMark;
        public FrameLayout       NodeSelector;
        public LinearLayout      NodeSeperator;

        public ViewHolder(View v)
        {
            super(v);
            NodeAddress   = v.findViewById(R.id.NodeAddress);
            NodeNodeName  = v.findViewById(R.id.NodeNodeName);
            NodeNodeImage = v.findViewById(R.id.NodeNodeImage);
            NodeGroupMark = v.findViewById(R.id.NodeGroupMark);
            NodeSelector  = v.findViewById(R.id.NodeRowSelect);
            NodeSeperator = v.findViewById(R.id.NodeRowSeperator);
        }
    }
}
