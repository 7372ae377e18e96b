/*
 * Lists the gesture actions held by AppClass and lets the user create or edit one through a dialog
 * with three spinners: action, gesture and count. The floating button opens the dialog in create
 * mode, while a row click in ActionsAdapter first stores that row's action in the action field,
 * which puts the dialog in edit mode. Choosing the app or shortcut entry runs AppLoadTask or
 * ShortcutLoadTask, which query PackageManager in the background and then show a picker list.
 * AppAdapter writes the chosen app into the pending action, and onActivityResult stores a created
 * shortcut under request code 113. The fields action, appLabelView and shortcutLabelView carry
 * state between these steps, and action is cleared on save, dismiss and cancel.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import alnedex.inceptum.utilslib.RequestPermissionActivity;

public class ActionsFragment extends Fragment {
    /**
     * Replaced by a new Handler each time onCreateView runs; being static, one instance is shared
     * by every ActionsFragment.
     */
    static Handler handler;
    RecyclerView recyclerView;
    /**
     * The action being created or edited. Null while no editor is open, set by a row click or
     * created on the first action-spinner selection, and reset to null on save, dismiss and
     * cancel.
     */
    GestureAction action = null;
    TextView appLabelView = null;
    TextView shortcutLabelView = null;
    TextView emptyView = null;
    /**
     * Fixed when showActionDialog starts and not changed while the dialog is open, even after the
     * spinner listener creates a new action. Later checks therefore still see create mode.
     */
    boolean editing = false;

    /**
     * Builds and shows the create or edit dialog. It validates the spinner choices when the
     * positive button is pressed, then writes them into action and either saves the list or adds
     * the new action through AppClass.
     */
    private void showActionDialog() {
        // Edit mode is decided only by whether action was already set before the dialog opened. A
        // row click in ActionsAdapter sets it; the floating button leaves it null, so the dialog
        // opens in create mode.
        editing = action != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The same create or edit decision also picks the positive button label below.
        builder.setTitle((editing ? R.string.edit_action : R.string.create_new_action));

        View viewGroup = getActivity().getLayoutInflater().inflate(R.layout.action_edit_dialog, null);

        builder.setView(viewGroup);

        final Spinner actionsSpinner, gesturesSpinner, countSpinner;
        actionsSpinner = (Spinner) viewGroup.findViewById(R.id.spinner_actions);
        gesturesSpinner = (Spinner) viewGroup.findViewById(R.id.spinner_gestures);
        countSpinner = (Spinner) viewGroup.findViewById(R.id.spinner_number);
        final ImageView mHelpActionView, mHelpGestureView, mHelpNumberView;
        mHelpActionView = (ImageView) viewGroup.findViewById(R.id.help_action);
        mHelpGestureView = (ImageView) viewGroup.findViewById(R.id.help_gesture);
        mHelpNumberView = (ImageView) viewGroup.findViewById(R.id.help_number);

        // One listener serves all three help icons and matches on view id. Icons 1 to 3 map to the
        // cases handled in showHelpDialog.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == mHelpActionView.getId()) {
                    showHelpDialog(1);
                } else if (view.getId() == mHelpGestureView.getId()) {
                    showHelpDialog(2);
                } else if (view.getId() == mHelpNumberView.getId()) {
                    showHelpDialog(3);
                }
            }
        };
        mHelpActionView.setOnClickListener(clickListener);
        mHelpGestureView.setOnClickListener(clickListener);
        mHelpNumberView.setOnClickListener(clickListener);

        // The positive listener is null here and replaced in onShow. The default AlertDialog
        // button handler dismisses on every click, so the replacement is what keeps the dialog
        // open when validation fails.
        builder.setPositiveButton(action == null ? R.string.create : R.string.save, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        // The dialog's buttons exist only after it is shown, so the button listeners and spinner
        // adapters are attached here rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                ArrayAdapter<CharSequence> actionsAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.actions_list, R.layout.textview);
                actionsSpinner.setAdapter(actionsAdapter);

                ArrayAdapter<CharSequence> gesturesAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.gestures_list, R.layout.textview);
                gesturesSpinner.setAdapter(gesturesAdapter);

                ArrayAdapter<CharSequence> countAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.gesture_count_list, R.layout.textview);
                countSpinner.setAdapter(countAdapter);

                // In edit mode the saved values become spinner selections. Gesture type and count
                // are stored as raw spinner positions, so they map back one to one, while the
                // action code goes through GestureActions.
                if (editing) {
                    actionsSpinner.setSelection(GestureActions.actionCodeToPosition(action.getActionCode()));
                    gesturesSpinner.setSelection(action.getGestureType());
                    countSpinner.setSelection(action.getGestureCount());
                }
                // Checks run in order and stop at the first failure, which shows a toast and
                // leaves the dialog open. Position 0 of each spinner counts as no choice. Action
                // positions 1 and 2 also need an app or shortcut picked through the pickers.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionsSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.please_select_action), Toast.LENGTH_LONG).show();
                        } else if (gesturesSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.please_select_gesture), Toast.LENGTH_LONG).show();
                        } else if (countSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.please_select_count), Toast.LENGTH_LONG).show();
                        } else if (actionsSpinner.getSelectedItemPosition() == 1 && action.getAppName().isEmpty()) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.please_select_app), Toast.LENGTH_LONG).show();
                        } else if (actionsSpinner.getSelectedItemPosition() == 2 && action.getShortcutName().isEmpty()) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.please_select_shortcut), Toast.LENGTH_LONG).show();
                        } else {
                            // With no action object, the click does nothing and the dialog stays
                            // open.
                            if (action != null) {
                                // The row title is built from the spinner text. For positions 1
                                // and 2 the picked name is appended, so spinner text "Open app"
                                // with app "Camera" gives "Open app: Camera". Any other position
                                // uses the spinner text alone.
                                switch (actionsSpinner.getSelectedItemPosition()){
                                    case  0:
                                        break;
                                    case  1:
                                        action.setActionName(actionsSpinner.getSelectedItem() + ": " + action.getAppName());
                                        break;
                                    case 2:
                                        action.setActionName(actionsSpinner.getSelectedItem() + ": " + action.getShortcutName());
                                        break;
                                    default:
                                        action.setActionName((String) actionsSpinner.getSelectedItem());
                                        break;
                                }
                                // An edited action gets its new action code only here, on save. A
                                // new action already got it from the spinner listener.
                                action.setActionCode(GestureActions.positionToActionCode(actionsSpinner.getSelectedItemPosition()));
                                // Count and gesture type are saved as spinner positions. With
                                // gesture item "Wave" and count position 2, the description
                                // becomes "Wave #2", which bindAction renders through
                                // Html.fromHtml.
                                action.setGestureCount(countSpinner.getSelectedItemPosition());
                                action.setGestureType(gesturesSpinner.getSelectedItemPosition());
                                action.setActionDesc(gesturesSpinner.getSelectedItem() + " #" + action.getGestureCount());

                                // An edited action is already in AppClass's list, so the list only
                                // needs saving. A new one is appended through addAction.
                                if (editing) {
                                    AppClass.getInstance().saveActions();
                                } else {
                                    AppClass.getInstance().addAction(action);
                                }
                                // The whole list is refreshed. The empty notice is hidden because
                                // the list now holds at least one action. action is cleared before
                                // the dismiss, whose listener clears it again.
                                recyclerView.getAdapter().notifyDataSetChanged();
                                action = null;
                                emptyView.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Clearing action on dismiss and on cancel makes the next floating-button press open in
        // create mode instead of reusing a stale action.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                action = null;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                action = null;
            }
        });


        dialog.show();

        if (action != null) {
            actionsSpinner.setSelection(GestureActions.actionCodeToPosition(action.getActionCode()));
            gesturesSpinner.setSelection(action.getGestureType());
            countSpinner.setSelection(action.getGestureCount());
        }

        actionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The action object is created on the first selection, not when the dialog opens.
                // The code from the spinner is written into a new action immediately, before Save
                // is pressed. An edited action gets it only on Save, so a cancel leaves it as it was.
                if (action == null) {
                    action = new GestureAction();
                }
                // The spinner position is turned into the stored action code string, which the
                // checks below compare against.
                String code = GestureActions.positionToActionCode(i);
                // The cast requires the fragment to be hosted by MainActivity, which handles the
                // device admin request.
                if (code.equals("lock_screen")) {
                    ((MainActivity) getActivity()).requestDeviceAdmin();
                } else if (code.equals("wake up") && !editing) {
                    final Settings2 settings = Settings2.getInstance(getActivity().getApplicationContext());

                    new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setPreference also updates the cached Settings2 that PA_Service
                            // reads, so the stop-then-start sequence brings PA_Service up again
                            // with "screen_off" already set.
                            settings.setPreference("screen_off", true);
                            // Stopping and then starting PA_Service with the same intent restarts
                            // the service.
                            Intent paService = new Intent(getActivity(), PA_Service.class);
                            getActivity().stopService(paService);
                            getActivity().startService(paService);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(
                            android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.setPreference("screen_off", false);
                                    // Resetting the selection to 0 fires this listener again for
                                    // position 0, which hides both pickers.
                                    actionsSpinner.setSelection(0);
                                    dialog.dismiss();
                                }
                            }
                    ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Backing out declines, as the cancel button does.
                            settings.setPreference("screen_off", false);
                            actionsSpinner.setSelection(0);
                        }
                    }).setMessage(R.string.work_when_screen_off_explanation).create().show();
                }
                if (!editing) action.setActionCode(code);
                // Both picker rows are hidden first, then only the one matching the current
                // position is shown again. Switching between positions therefore never leaves a
                // stale picker visible.
                viewGroup.findViewById(R.id.tv_choose_app).setVisibility(View.GONE);
                viewGroup.findViewById(R.id.app).setVisibility(View.GONE);
                viewGroup.findViewById(R.id.tv_choose_shortcut).setVisibility(View.GONE);
                viewGroup.findViewById(R.id.shortcut).setVisibility(View.GONE);
                if (i == 1) {
                    viewGroup.findViewById(R.id.tv_choose_app).setVisibility(View.VISIBLE);
                    viewGroup.findViewById(R.id.app).setVisibility(View.VISIBLE);
                    // When reopening an action, or reselecting this entry, the label shows the
                    // name already picked instead of the layout's default prompt.
                    if (!action.getAppName().isEmpty()) {
                        ((TextView) viewGroup.findViewById(R.id.tv_choose_app)).setText(action.getAppName());
                    }
                    viewGroup.findViewById(R.id.tv_choose_app).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The label view is kept in a field because AppLoadTask reads
                            // appLabelView when it builds AppAdapter, and the adapter writes the
                            // chosen app name into it.
                            appLabelView = (TextView) viewGroup.findViewById(R.id.tv_choose_app);

                            // The task is given an empty Void array, which doInBackground casts
                            // back to Void[].
                            new AppLoadTask().execute(new Void[0]);
                        }
                    });

                } else if (i == 2) {
                    viewGroup.findViewById(R.id.tv_choose_shortcut).setVisibility(View.VISIBLE);
                    viewGroup.findViewById(R.id.shortcut).setVisibility(View.VISIBLE);
                    if (!action.getShortcutName().isEmpty()) {
                        ((TextView) viewGroup.findViewById(R.id.tv_choose_shortcut)).setText(action.getShortcutName());
                    }
                    viewGroup.findViewById(R.id.tv_choose_shortcut).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The label view is kept in a field for the same reason.
                            // ShortcutLoadTask hands shortcutLabelView to the adapter, and the
                            // onActivityResult writes the shortcut name into it.
                            shortcutLabelView = (TextView) viewGroup.findViewById(R.id.tv_choose_shortcut);

                            new ShortcutLoadTask().execute(new Void[0]);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Adapter for the app picker list. Each row shows an installed app's icon and label, and
     * tapping it writes the app's label and package into the given action, shows the label in
     * labelView and closes the picker dialog.
     */
    public static class AppAdapter extends RecyclerView.Adapter {

        ArrayList<ApplicationInfo> apps;
        AlertDialog dialog;
        PackageManager packageManager;
        int mode = 0;
        GestureAction action;
        TextView labelView;

        /**
         * action and labelView are captured when the adapter is built. A click updates those
         * objects even if the fragment's fields have changed since.
         */
        public AppAdapter(PackageManager pm, ArrayList<ApplicationInfo> data, int mode, GestureAction action, TextView labelView, AlertDialog dialog) {
            this.apps = data;
            this.dialog = dialog;
            this.labelView = labelView;
            this.action = action;
            this.mode = mode;
            this.packageManager = pm;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindApp((AppViewHolder) vh, i);
        }

        /**
         * The label is loaded from PackageManager once for display and again on click, so the
         * stored name matches what the row showed.
         */
        public void bindApp(AppViewHolder pvh, int i) {

            final ApplicationInfo info = apps.get(i);
            pvh.iconView.setImageDrawable(info.loadIcon(packageManager));
            pvh.nameView.setText(info.loadLabel(packageManager));
            pvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.setAppName(info.loadLabel(packageManager).toString());
                    labelView.setText(info.loadLabel(packageManager).toString());
                    action.setAppPackage(info.packageName);
                    dialog.dismiss();
                }
            });
        }

        /**
         * The app and shortcut pickers share the layout_appinfo card layout.
         */
        public AppViewHolder createHolder(ViewGroup viewGroup, int i) {
            CardView v = (CardView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_appinfo, viewGroup, false);
            v.setCardElevation(10f);
            return new AppViewHolder(v);
        }

        /**
         * Holds the icon and name views of one card. The views are looked up once when the holder
         * is created instead of on every bind.
         */
        public static class AppViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final ImageView iconView;
            public final TextView nameView, packageView;

            public AppViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
                nameView = (TextView) itemView.findViewById(R.id.tvName);
                packageView = (TextView) itemView.findViewById(R.id.tvPack);
            }
        }
    }

    /**
     * Adapter for the shortcut picker. Each row is an activity that answers
     * ACTION_CREATE_SHORTCUT, and tapping it launches that activity so it can create a shortcut.
     */
    public static class ShortcutAdapter extends RecyclerView.Adapter {

        Activity activity;
        AlertDialog dialog;
        ArrayList<ResolveInfo> resolveInfos;
        Intent pendingIntent = null;
        TextView labelView;
        GestureAction action;

        public ShortcutAdapter(Activity activity, ArrayList<ResolveInfo> resolveInfos, GestureAction action, TextView labelView, AlertDialog dialog) {
            this.resolveInfos = resolveInfos;
            this.activity = activity;
            this.dialog = dialog;
            this.labelView = labelView;
            this.action = action;
        }

        @Override
        public int getItemCount() {
            return resolveInfos.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindResolveInfo((ShortcutViewHolder) vh, i);
        }

        /**
         * Binding shows the activity's icon and label. The click builds an explicit
         * ACTION_CREATE_SHORTCUT intent aimed at exactly the chosen package and activity class.
         */
        public void bindResolveInfo(ShortcutViewHolder pvh, final int i) {
            final ResolveInfo info = resolveInfos.get(i);
            PackageManager packageManager = activity.getPackageManager();
            pvh.iconView.setImageDrawable(info.loadIcon(packageManager));
            pvh.nameView.setText(info.loadLabel(packageManager));
            pvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This reads the same list element as info, through the index captured at bind
                    // time.
                    ActivityInfo selectedActivityInfo = resolveInfos.get(i).activityInfo;
                    ComponentName name = new ComponentName(selectedActivityInfo.applicationInfo.packageName, selectedActivityInfo.name);
                    Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setComponent(name);
                    // the result is handled with request code 113
                    activity.startActivityForResult(intent, 113);
                    // The picker closes at once. This adapter does not touch action or labelView
                    // itself; the fragment updates them in onActivityResult when the result
                    // arrives.
                    dialog.dismiss();
                }
            });
        }

        public ShortcutViewHolder createHolder(ViewGroup viewGroup, int i) {
            CardView v = (CardView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_appinfo, viewGroup, false);
            v.setCardElevation(10f);
            return new ShortcutViewHolder(v);
        }

        public static class ShortcutViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final ImageView iconView;
            public final TextView nameView, packageView;

            public ShortcutViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
                nameView = (TextView) itemView.findViewById(R.id.tvName);
                packageView = (TextView) itemView.findViewById(R.id.tvPack);
            }
        }
    }

    /**
     * Adapter for the main list. It reads AppClass's actions list on every call instead of keeping
     * a copy, so notifyDataSetChanged alone is enough after that list changes.
     */
    public static class ActionsAdapter extends RecyclerView.Adapter {

        ActionsFragment fragment;

        public ActionsAdapter(ActionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            return AppClass.getInstance().actions.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindAction((ActionViewHolder) vh, i);
        }

        /**
         * This removes the given action from AppClass's list. The row's delete button calls it.
         */
        public void removeAction(GestureAction action) {
            AppClass.getInstance().removeAction(action);
            notifyDataSetChanged();
        }

        /**
         * Binds one action row: the title, the HTML description, a delete button and a click that
         * reopens the action in the editor.
         */
        public void bindAction(ActionViewHolder pvh, int i) {
            final GestureAction action = AppClass.getInstance().actions.get(i);
            pvh.titleView.setText(action.getActionName());

            // The description is rendered as HTML, so markup in the saved description is shown
            // formatted, not as raw tags.
            pvh.descView.setText(Html.fromHtml(action.getActionDesc()));
            pvh.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeAction(action);
                }
            });
            // Setting fragment.action before calling showActionDialog is what makes the dialog
            // open in edit mode. getAdapterPosition reads the row's position at click time rather
            // than the index it was bound with.
            pvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.action = getAction(pvh.getAdapterPosition());
                    fragment.showActionDialog();
                }
            });
        }

        /**
         * Returns the action at the given index of AppClass's list.
         */
        public GestureAction getAction(int pos) {
            return AppClass.getInstance().actions.get(pos);
        }


        public ActionViewHolder createHolder(ViewGroup viewGroup, int i) {
            CardView v = (CardView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_action_layout, viewGroup, false);
            v.setCardElevation(10f);
            return new ActionViewHolder(v);
        }

        public static class ActionViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView titleView, descView;
            public final ImageButton deleteButton;

            public ActionViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                titleView = (TextView) itemView.findViewById(R.id.action_title);
                descView = (TextView) itemView.findViewById(R.id.action_desc);
                deleteButton = (ImageButton) itemView.findViewById(R.id.btn_delete);
            }

            /**
             * Appends the row title to the default holder description.
             */
            @Override
            public String toString() {
                return super.toString() + " '" + titleView.getText();
            }
        }
    }

    /**
     * Raw AsyncTask for the app picker. onPreExecute shows a progress dialog, doInBackground loads
     * the app list, and onPostExecute closes the progress dialog and shows the picker.
     */
    class AppLoadTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute is called with a Void array, which reaches this
            // method as the params array itself.
            return loadApps((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showApps((ArrayList<ApplicationInfo>) o);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        /**
         * Keeps only installed apps for which PackageManager returns a launch intent, then sorts
         * them by display name. An app with no launcher entry never appears in the picker.
         */
        protected ArrayList<ApplicationInfo> loadApps(Void... params) {
            PackageManager packageManager = getActivity().getPackageManager();
            ArrayList<ApplicationInfo> pkgAppsList = new ArrayList<ApplicationInfo>();

            List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(0);
            // keep only apps that can be launched
            for (ApplicationInfo ai : appInfos) {
                if (ai != null && packageManager.getLaunchIntentForPackage(ai.packageName) != null) {
                    pkgAppsList.add(ai);
                    Log.e("tag", ai.toString());
                }
            }

            // DisplayNameComparator orders the apps by the labels the picker shows, not by package
            // name.
            Collections.sort(pkgAppsList, new ApplicationInfo.DisplayNameComparator(packageManager));
            return pkgAppsList;
        }

        /**
         * Closes the progress dialog, with any exception from that only printed, then shows the
         * picker with a cancel button.
         */
        protected void showApps(ArrayList<ApplicationInfo> resolveInfos) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            View layout = getActivity().getLayoutInflater().inflate(R.layout.pick_dialog, null);
            final RecyclerView rv = (RecyclerView) layout.findViewById(R.id.rv);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setNegativeButton(android.R.string.cancel, null).setView(layout);

            final AlertDialog dialog = builder.create();
            // The dialog is shown before the list is set up. The RecyclerView is set up afterwards
            // in the shown dialog's layout.
            dialog.show();

            rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
            // The fragment's current action and appLabelView are handed over here, so both must
            // already be set by the time the task finishes.
            rv.setAdapter(new AppAdapter(getActivity().getPackageManager(), resolveInfos, 1, action, appLabelView, dialog));
            rv.addItemDecoration(new SpacingItemDecoration(GestureActions.dpToPx(5f, getActivity())));
            super.onPostExecute(resolveInfos);
        }
    }

    /**
     * Same flow as AppLoadTask, but lists the activities that can create shortcuts.
     */
    class ShortcutLoadTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadShortcuts((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showShortcuts((ArrayList<ResolveInfo>) o);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

        }

        /**
         * Asks PackageManager for every activity that answers ACTION_CREATE_SHORTCUT, with no
         * extra flags.
         */
        protected ArrayList<ResolveInfo> loadShortcuts(Void... params) {
            return (ArrayList<ResolveInfo>) getActivity().getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        }

        /**
         * Mirrors showApps: close the progress dialog, show the picker dialog, then attach a
         * ShortcutAdapter to its list.
         */
        protected void showShortcuts(ArrayList<ResolveInfo> resolveInfos) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            View layout = getActivity().getLayoutInflater().inflate(R.layout.pick_dialog, null);
            final RecyclerView rv = (RecyclerView) layout.findViewById(R.id.rv);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setNegativeButton(android.R.string.cancel, null).setView(layout);

            final AlertDialog dialog = builder.create();
            dialog.show();

            rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
            // The current action and shortcutLabelView are passed in, although the selection
            // itself is applied later in onActivityResult.
            rv.setAdapter(new ShortcutAdapter(getActivity(), resolveInfos, action, shortcutLabelView, dialog));
            rv.addItemDecoration(new SpacingItemDecoration(GestureActions.dpToPx(5f, getActivity())));
            super.onPostExecute(resolveInfos);
        }
    }

    /**
     * Shows the help text for one dialog field: 1 for action, 2 for gesture, 3 for count. Any
     * other value returns without showing anything.
     */
    private void showHelpDialog(int field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = "";
        switch (field) {
            case 1:
                message = getString(R.string.actions_help_message);
                break;
            case 2:
                message = getString(R.string.gestures_help_message);
                break;
            case 3:
                message = getString(R.string.number_help_message);
                break;
            default:
                return;
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Inflates the list layout, wires the floating button to open the editor in create mode, and
     * attaches ActionsAdapter to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_actions_list, container, false);

        handler = new Handler();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        emptyView = (TextView)rootView.findViewById(R.id.no_actions);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialog();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter keeps this fragment so a row click can set action and call showActionDialog.
        recyclerView.setAdapter(new ActionsAdapter(this));
        recyclerView.addItemDecoration(
                new SpacingItemDecoration(GestureActions.dpToPx(5f, getActivity())));
        // The empty-list notice is shown only if there are no actions when the view is built. A
        // successful save in showActionDialog hides it again.
        if (recyclerView.getAdapter().getItemCount() == 0)
            emptyView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("tag", "onActivityResult fragment");
        // 113 must match the request code passed to startActivityForResult in ShortcutAdapter. Any
        // other request code, or a result with no extras such as a cancelled creator's, falls
        // through to the failure toast.
        if (requestCode == 113 && data != null && data.getExtras() != null) {
            // A shortcut creator returns the shortcut's launch intent and its display name as
            // extras. Both must be present before anything is stored.
            Intent intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
            String name = (String) data.getExtras().get(Intent.EXTRA_SHORTCUT_NAME);
            if (intent != null && name != null) {
                // call shortcuts need the CALL_PHONE permission
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CALL)) {
                    Intent permissionIntent = new Intent(getActivity(), RequestPermissionActivity.class);
                    permissionIntent.putExtra("permission", android.Manifest.permission.CALL_PHONE);
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(permissionIntent);
                }
                // The label, the name and the intent are written into the views and action
                // captured when the picker was opened.
                shortcutLabelView.setText(name);
                action.setShortcutName(name);
                // The intent is stored as a URI string from toUri(0), so it can be saved as text
                // with the action.
                action.setShortcutIntent(intent.toUri(0));

            } else {
                Toast.makeText(getActivity(), "Null intent or name", Toast.LENGTH_LONG).show();

            }
        } else {
            // The toast reports the result code, for example 0 for RESULT_CANCELED, when no usable
            // shortcut came back.
            Toast.makeText(getActivity(), "Fail: " + resultCode, Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
