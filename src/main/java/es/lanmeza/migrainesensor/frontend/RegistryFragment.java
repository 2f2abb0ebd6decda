/*
 * Shows the stored migraine registry in a RecyclerView, reading it from storage in onResume and
 * writing it back in onPause. The fragment and its RegistryAdapter share one list instance, so
 * adding or removing entries here updates what the adapter shows. A new entry comes either from a
 * reading passed to newInstance, which is added once on resume, or from onLevelSelected, which
 * takes a level, reads the current reading and adds it. The floating button opens LevelDialog only
 * while no reading is pending.
 */
package es.lanmeza.migrainesensor.frontend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.lanmeza.migrainesensor.MainActivity;
import es.lanmeza.migrainesensor.R;
import es.lanmeza.migrainesensor.backend.Utils;
import es.lanmeza.migrainesensor.model.MigraineSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegistryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegistryFragment extends Fragment {

    FloatingActionButton fab;

    RecyclerView rvRegistry;

    /**
     * Replaced on every onResume by the list read from storage, and that same instance is handed
     * to the adapter.
     */
    ArrayList<MigraineSensor> migraineRegistry = new ArrayList<MigraineSensor>();
    /**
     * The pending or last added reading. While it is non-null, tapping the button does nothing. It
     * is saved across recreation.
     */
    MigraineSensor migraineSensor;
    /**
     * This key is used both for the fragment arguments and for the saved instance state.
     */
    private static final String ARG_MIGRAINE = "migraineSensor";

    private OnFragmentInteractionListener mListener;

    public RegistryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RegistryFragment.
     */
    public static RegistryFragment newInstance(Parcelable migraineSensor) {
        // The reading passed here stays in the arguments until onResume adds it, and is then taken
        // out so it is added only once. It may be null, in which case the add button is used instead.
        RegistryFragment fragment = new RegistryFragment();
        Bundle args = new Bundle();
        // A null reading is still stored under the key, so the arguments exist but getParcelable
        // returns null.
        args.putParcelable(ARG_MIGRAINE, migraineSensor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can hide the activity's menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the reading across recreation, even after onResume has already removed it from the
        // arguments.
        outState.putParcelable(ARG_MIGRAINE, migraineSensor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registry, container, false);

        // The host is cast to MainActivity, so this throws ClassCastException under any other
        // activity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_fragment_registry);

        // On a fresh creation the reading comes from the arguments. After recreation it comes from
        // the saved state instead.
        if (savedInstanceState == null) {
            if (getArguments() != null)
                migraineSensor = getArguments().getParcelable(ARG_MIGRAINE);
        } else {
            migraineSensor = savedInstanceState.getParcelable(ARG_MIGRAINE);
        }


        rvRegistry = (RecyclerView) view.findViewById(R.id.rvRegistry);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (migraineSensor == null) {
                    // The dialog is shown through the activity's fragment manager, and it reports
                    // the chosen level to the activity as its LevelDialogListener.
                    LevelDialog levelDialog = new LevelDialog();
                    levelDialog.show(getActivity().getSupportFragmentManager(), "fragment_level_dialog");
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_registry);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_refresh);
        menuItem.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Read the MigraineRegistry from the file
        migraineRegistry = Utils.readMigraineRegistry(getActivity().getApplicationContext());
        //Construct a new RegistryAdapter with the data and set it into the view
        RegistryAdapter adapter = new RegistryAdapter(migraineRegistry);
        rvRegistry.setAdapter(adapter);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both help dialogs default to true, so each one shows on every resume unless its
        // preference is stored as false.
        if (sharedPreferences.getBoolean("show_info", true)) {
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.show(getActivity().getSupportFragmentManager(), "info_help");
        }

        if (sharedPreferences.getBoolean("show_registry_help", true)) {
            RegistryHelpDialog registryHelpDialog = new RegistryHelpDialog();
            registryHelpDialog.show(getActivity().getSupportFragmentManager(), "fragment_registry_help_dialog");
        }

        // There are three cases. With no reading, the button is shown. If a reading exists but is
        // no longer in the arguments (already added, or restored from saved state), the button is
        // hidden. Otherwise the reading is added.
        if (migraineSensor == null)
            fab.show();
        else if (getArguments().getParcelable(ARG_MIGRAINE) == null)
            fab.hide();
        else {
            // Removing the argument first makes a later resume take the hide branch instead of
            // adding the same reading again.
            getArguments().remove(ARG_MIGRAINE);
            // The current time in milliseconds becomes the entry's id, which the adapter returns
            // as its stable item id.
            migraineSensor.setId(System.currentTimeMillis());
            addRegistry(migraineSensor);
        }
    }

    @Override
    public void onPause() {
        //Write the MigraineRegistry to the file
        Utils.writeMigraineRegistry(getActivity().getApplicationContext(), migraineRegistry);
        super.onPause();
    }

    public void addRegistry(MigraineSensor migraineSensor) {
        migraineRegistry.add(migraineSensor);
        // The new entry sits at the last index. For example, with 3 entries the size becomes 4 and
        // the insertion is reported at position 3, then the list scrolls there.
        rvRegistry.getAdapter().notifyItemInserted(migraineRegistry.size() - 1);
        rvRegistry.scrollToPosition(migraineRegistry.size() - 1);
        fab.hide();
    }

    /**
     * A null level is ignored.
     */
    public void onLevelSelected(MigraineSensor.MigraineLevel migraineLevel) {
        if (migraineLevel != null) {
            try {
                // The current reading is read from storage, tagged with the user's level, given a
                // time-based id and appended. Any exception is only logged, and nothing is added
                // in that case.
                migraineSensor = Utils.readMigraineSensor(this.getActivity().getApplicationContext());
                migraineSensor.setUserMigraineLevel(migraineLevel);
                migraineSensor.setId(System.currentTimeMillis());
                addRegistry(migraineSensor);

            } catch (Exception e) {
                Log.d("RegistryFragment", "ERROR Exception: " + e.getMessage());
            }

        }
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    public void onButtonPressed(Uri uri) {
        // This does nothing while mListener is null, which is always the case after onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Binds each reading to a row showing city, time, level icon and a delete button. Stable ids
     * are on, so each reading's id is used as its item id.
     */
    public class RegistryAdapter
            extends RecyclerView.Adapter<RegistryAdapter.ViewHolder> {

        private final List<MigraineSensor> mValues;

        public RegistryAdapter(List<MigraineSensor> items) {
            setHasStableIds(true);
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_registry_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final MigraineSensor migraineSensor = mValues.get(position);
            // The tag and transition name carry the bound position, for example
            // "migraine_transition3" for row 3. setTransitionName exists only from Lollipop
            // onward.
            holder.mView.setTag(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imgUserMigraine.setTransitionName("migraine_transition" + position);
            }
            holder.tvLocation.setText(migraineSensor.getCityName());

            Date migraineDate = new Date(migraineSensor.getTime());
            Calendar migraineTime = Calendar.getInstance();
            migraineTime.setTime(migraineDate);
            // Calendar.MONTH is zero-based, hence the +1, so a MONTH value of 0 prints as 01. %02d
            // pads 7 to 07. Locale.ENGLISH keeps the digits the same on every device locale.
            holder.tvTime.setText(String.format(Locale.ENGLISH, "%02d/%02d/%d %02d:%02d", migraineTime.get(Calendar.DAY_OF_MONTH),
                    (migraineTime.get(Calendar.MONTH) + 1),
                    migraineTime.get(Calendar.YEAR),
                    migraineTime.get(Calendar.HOUR_OF_DAY),
                    migraineTime.get(Calendar.MINUTE)));

            // The level selects the icon, a green, orange or red background, and the label.
            switch (migraineSensor.getUserMigraineLevel()) {
                case LOW:
                    holder.imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_low));
                    holder.imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_green));
                    holder.tvUserMigraine.setText(R.string.label_low_migraine);
                    break;
                case MEDIUM:
                    holder.imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_medium));
                    holder.imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_orange));
                    holder.tvUserMigraine.setText(R.string.label_medium_migraine);
                    break;
                case HIGH:
                    holder.imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_high));
                    holder.imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_red));
                    holder.tvUserMigraine.setText(R.string.label_high_migraine);
                    break;
            }

            // A tap replaces the content frame with a MigraineFragment for this reading, using
            // slide animations. Adding it to the back stack lets Back return to this list.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    MigraineFragment migraineFragment = MigraineFragment.newInstance(migraineSensor, false);
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    ft.replace(R.id.fragmentFrame, migraineFragment, "MIGRAINE_FRAGMENT");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            holder.imgDeleteRegistry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because earlier removals shift rows
                    // after they were bound.
                    removeItem(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return mValues.get(position).getId();
        }

        private void removeItem(int position) {
            // A second tap before the removal is laid out finds no position.
            if (position == RecyclerView.NO_POSITION) return;
            // migraineRegistry is the same list as mValues, so removing from it also removes the
            // row's data.
            migraineRegistry.remove(position);
            rvRegistry.getAdapter().notifyItemRemoved(position);
            // Rows from the removed position onward are rebound, so their tags and transition
            // names match their new positions.
            rvRegistry.getAdapter().notifyItemRangeChanged(position, migraineRegistry.size());
        }

        @Override
        public int getItemCount() {

            // A null list is treated as empty.
            if (mValues == null)
                return 0;

            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView tvLocation;
            public final TextView tvTime;
            public final ImageView imgUserMigraine;
            public final TextView tvUserMigraine;
            public final ImageView imgDeleteRegistry;

            public ViewHolder(View v) {
                super(v);
                mView = v;
                tvLocation = (TextView) mView.findViewById(R.id.tvLocation);
                tvTime = (TextView) mView.findViewById(R.id.tvTime);
                imgUserMigraine = (ImageView) mView.findViewById(R.id.imgUserMigraine);
                imgDeleteRegistry = (ImageView) mView.findViewById(R.id.imgDeteleRegistry);
                tvUserMigraine = (TextView) mView.findViewById(R.id.txtUserMigraine);
            }

        }


    }
}
