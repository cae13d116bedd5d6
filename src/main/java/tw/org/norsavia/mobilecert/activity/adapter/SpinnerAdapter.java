/*
 * Binds a list of branch records to a spinner and shows each record's remark text in both the
 * closed spinner and its drop-down list. Each of the two view methods reuses a recycled row when
 * one is given, or else inflates its own layout. It then writes getStrRemark() of the item at that
 * position into the row's android.R.id.text1 TextView.
 */
package tw.org.norsavia.mobilecert.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tw.org.norsavia.mobilecert.model.BranchInfoModel;

//For spinner
public class SpinnerAdapter<T extends BranchInfoModel> extends ArrayAdapter<T> {
    LayoutInflater layoutInflater;
    int lyResource;
    int lyDropDownResource;

    /**
     * Uses the same layout for the selected view and for the drop-down rows.
     */
    public SpinnerAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        this(context, resource, resource, objects);
    }

    public SpinnerAdapter(@NonNull Context context, int resource, int lyDropDownResource, @NonNull List<T> objects) {
        super(context, resource, objects);
        this.lyResource = resource;
        this.lyDropDownResource = lyDropDownResource;
        layoutInflater = LayoutInflater.from(context);
        setDropDownViewResource(lyDropDownResource);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // A recycled row was already inflated from this layout, so only a missing row is inflated.
        // The parent supplies layout params, but attach is false because the spinner adds the row
        // itself.
        if(convertView == null)
            view = layoutInflater.inflate(lyResource, parent, false);

        String strRemark = getItem(position).getStrRemark();

        // Any layout given to this adapter must contain a TextView with id android.R.id.text1, or
        // this lookup returns null.
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(strRemark);

        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if(convertView == null)
            view = layoutInflater.inflate(lyDropDownResource, parent, false);

        String strRemark = getItem(position).getStrRemark();

        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(strRemark);

        return view;
    }
}
