/*
 * Shows, in an AlertDialog with a Close button, the pending orders passed to newInstance.
 * newInstance copies the array into an ArrayList and stores it as a serializable fragment
 * argument, so the data travels with the fragment's arguments. onCreateDialog inflates the layout,
 * reads the list back under the same key, and wires it into a vertical RecyclerView with dividers.
 */
package orders;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PendingOrderAdapter;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.models.orders.OrderModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link PendingOrdersDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PendingOrdersDialogFragment extends DialogFragment {

    private RecyclerView pendingOrdersList;

    public static PendingOrdersDialogFragment newInstance(OrderModel[] pendingOrders) {
        PendingOrdersDialogFragment fragment = new PendingOrdersDialogFragment();
        Bundle args = new Bundle();
        // ArrayList is Serializable, which putSerializable requires; saving the arguments also
        // needs the elements themselves to be serializable. The key must match the one read in
        // onCreateDialog.
        args.putSerializable("pendingOrders", new ArrayList<>(Arrays.asList(pendingOrders)));
        fragment.setArguments(args);
        return fragment;
    }

    public PendingOrdersDialogFragment() {
        // Required empty public constructor
    }

    /**
     * pendingOrdersList is assigned in onCreateDialog, so calling this before the dialog is
     * created throws NullPointerException.
     */
    public void showPendingOrders() {
        pendingOrdersList.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // There is no parent view because AlertDialog supplies the container through setView.
        View rootView = inflater.inflate(R.layout.pending_orders_dialog, null);
        pendingOrdersList = rootView.findViewById(R.id.pending_orders_list);

        builder.setView(rootView)
                .setTitle(getString(R.string.pending_orders_title))
                .setNegativeButton(R.string.close, (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        // Raw cast of the argument stored by newInstance; a missing argument would reach the
        // adapter as null.
        PendingOrderAdapter pendingOrdersAdapter = new PendingOrderAdapter((ArrayList)getArguments().getSerializable("pendingOrders"));

        pendingOrdersList.setHasFixedSize(true);
        LinearLayoutManager pendingOrdersLayoutManager = new LinearLayoutManager(getActivity());
        pendingOrdersLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pendingOrdersList.setLayoutManager(pendingOrdersLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), pendingOrdersLayoutManager.getOrientation());
        pendingOrdersList.addItemDecoration(divider);
        pendingOrdersList.setAdapter(pendingOrdersAdapter);

        showPendingOrders();

        return dialog;
    }
}
