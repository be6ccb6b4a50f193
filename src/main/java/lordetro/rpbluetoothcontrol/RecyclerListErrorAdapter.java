/*
 * Lists nodes with errors: each row shows a NodeErrorData's name, address and symbol, plus all of
 * its errors joined into one text block. Each error adds its descriptor, then for test errors an
 * appendix naming the capacity or function test, then an acknowledged marker if set; ERROR_TESTLOG
 * entries are left out.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerListErrorAdapter extends RecyclerView.Adapter<RecyclerListErrorAdapter.ViewHolder>
{
    //--------------------------------------------------------------------------------------------
    // Data
    private ArrayList< NodeErrorData > data;
    private Activity mActivity;
    private LayoutInflater  inflater    = null;



    //--------------------------------------------------------------------------------------------
    // Constructor
    public RecyclerListErrorAdapter(Activity a, ArrayList< NodeErrorData > myDataset)
    {
        data        = myDataset;
        // The activity must also be an ActivityController or this cast throws ClassCastException.
        ActivityController innerAc = (ActivityController) a;
        mActivity   = a;
    }


    //--------------------------------------------------------------------------------------------
    // Override Recycle Functionality
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.row_error, parent, false);
        ViewHolder vh                   = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Read Data for row
        final NodeErrorData info     = data.get(position);

        // Start of with simple
        holder.name.setText(info.nodeName);
        holder.address.setText(info.nodeAddress);

        // As we have a list of node errors here, we have to process them
        StringBuilder errorsString = new StringBuilder();

        // Process them
        for(NodeError error : info.errors)
        {
            // Errors with code 5 are not listed
            if(error.errorCode == NodeError.ERROR_TESTLOG) continue;

            // One error per line
            if(errorsString.length() > 0)
            {
                // The newline goes before every listed error but the first, so there is no
                // trailing one; errors A, a TESTLOG entry, then B give A, a newline, then B.
                errorsString.append("\n");
            }

            // The descriptor is resolved with the activity as context.
            errorsString.append(error.getDescriptor(mActivity));

            // Append the appendix (Text)
            if(error.comesFromTest())
            {
                // Capacity test or function test
                if(error.errorFoundDuringCapacityTest)
                {
                    // Each appendix starts with a space so it stays on the same line as its
                    // descriptor.
                    errorsString.append(" ");
                    errorsString.append(mActivity.getString(R.string.test_appendix_capacity));
                }
                else
                {
                    errorsString.append(" ");
                    errorsString.append(mActivity.getString(R.string.test_appendix_function));
                }
            }

            // Show acknowledged state
            if(error.errorAcknowledged)
            {
                // The acknowledged marker comes after any test appendix.
                errorsString.append(" ");
                errorsString.append(mActivity.getString(R.string.error_acknowledged));
            }
        }
        // The text is empty when the list is empty or every entry is ERROR_TESTLOG.
        holder.errors.setText(errorsString.toString());

        // Symbol of the node
        GlideApp.with(mActivity).load(info.nodeSymbol).into(holder.symbol);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView    name;
        public final TextView    address;
        public final TextView    errors;
        public final ImageView   symbol;

        public ViewHolder(View v)
        {
            super(v);
            name    = v.findViewById(R.id.errorDeviceName);
            address = v.findViewById(R.id.errorDeviceAddress);
            errors  = v.findViewById(R.id.errorDeviceErrors);
            symbol  = v.findViewById(R.id.errorDeviceSymbol);
        }
    }
}
