/*
 * Builds the settings screen and writes each change to preferences. newInstance stores the premium
 * flag in the arguments, and onCreateView reads it before building any row, since every row's
 * locked state depends on it. Sliders save their raw 0 to 100 progress and push the formatted
 * value into durationValues, which rebuilds the wave and hold explanation texts. Checkboxes write
 * Settings2 preferences and may start or stop PA_Service; pro-only rows stay disabled in
 * lockedCheckBoxes until unlockPremium enables them. Working hours keep their start and stop times
 * in wh1 to wh4 and re-arm the daily Alarm on every change.
 */
package alnedex.inceptum.proximity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import alnedex.inceptum.utilslib.AppsListActivity;

public class SettingsFragment extends Fragment {
    /**
     * Filled by updateExplanation. The wave view uses slider indices 1 to 3 and the hold view uses
     * 4 and 5.
     */
    TextView waveExplanationView, holdExplanationView;
    /**
     * Assigned in onCreateView. The screen_off checkbox listener shows or hides it, so it is set
     * before the user can tap anything.
     */
    private View wakeOnWaveView;
    /**
     * Keyed by slider index. Index 6, the vibration slider, is stored here but appears in neither
     * explanation.
     */
    HashMap<Integer, String> durationValues = new HashMap<>();

    /**
     * Comes from the arguments in onCreateView, and unlockPremium sets it to true. Rows built
     * while it is false are locked.
     */
    boolean isPremium = false;
    private static String premiumKey = "premium";
    /**
     * Recreated on every onCreateView so that a rebuilt view does not keep old boxes. It is null
     * after unlockPremium.
     */
    private List<CheckBox> lockedCheckBoxes;

    /**
     * Captured from a slider label in addSliderSetting. Sliders are added before checkboxes, so it
     * is set by the time checkbox rows are coloured; otherwise it would still be 0.
     */
    int textColor;

    /**
     * Inflates a checkbox row, starts it from the Settings2 value with defaultVal as fallback, and
     * adds it to parent. It returns the row so the caller can keep a handle, as is done for
     * wake_on_wave. Passing checkPremium false marks a pro-only row.
     */
    private View addCheckBoxOption(final LayoutInflater inflater, int name, ViewGroup parent, boolean defaultVal, final String key, boolean checkPremium) {
        final Settings2 settings = Settings2.getInstance(getActivity().getApplicationContext());
        View setting = inflater.inflate(R.layout.setting_checkbox, null, false);
        final CheckBox checkBox = (CheckBox) setting.findViewById(R.id.checkbox);
        checkBox.setText(getString(name));
        checkBox.setTextColor(textColor);

        checkBox.setChecked((boolean) settings.getPreference(key, defaultVal));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Written before any dialog opens, so screen_off is already stored as true while
                // the consent dialog is showing.
                settings.setPreference(key, isChecked);
                Intent updateIntent = new Intent(getActivity(), PA_Service.class);
                switch (key) {
                    case "start_stop":
                        if (isChecked) {
                            getActivity().startService(updateIntent);
                        } else {
                            getActivity().stopService(updateIntent);
                        }
                        break;
                    case "screen_off":
                        if (isChecked) {
                            new AlertDialog.Builder(getActivity())
                                    .setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Writes the same true value again, then reveals the
                                            // wake-on-wave row.
                                            settings.setPreference(key, isChecked);
                                            dialog.dismiss();
                                            wakeOnWaveView.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // setChecked(false) re-enters this listener with
                                            // isChecked false. That pass writes false and hides
                                            // wakeOnWaveView, and the next line writes false once
                                            // more.
                                            checkBox.setChecked(!isChecked);
                                            settings.setPreference(key, !isChecked);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Backing out declines, as the cancel button does.
                                            checkBox.setChecked(!isChecked);
                                        }
                                    })
                                    .setMessage(R.string.work_when_screen_off_explanation)
                                    .create().show();

                        } else {
                            wakeOnWaveView.setVisibility(View.GONE);
                        }
                        break;

                }
                updateIntent.putExtra(key, isChecked);
            }
        });
        parent.addView(setting);


        // options reserved for the pro version stay disabled until premium is unlocked
        if(!checkPremium && !isPremium){
            checkBox.setEnabled(checkPremium);
            checkBox.setText(checkBox.getText()+" "+getString(R.string.pro_version));
            checkBox.setTextColor(ContextCompat.getColor(getActivity(),R.color.disabled));
            // Kept so unlockPremium can enable the box. The pro-version suffix added to its text
            // stays after unlocking.
            lockedCheckBoxes.add(checkBox);
        }
        return setting;
    }

    /**
     * The flag goes into the fragment's arguments under premiumKey, where onCreateView reads it.
     * Arguments survive the system re-creating the fragment, which a constructor parameter would
     * not.
     */
    public static SettingsFragment newInstance(boolean isPremium) {

        SettingsFragment f = new SettingsFragment();

        // supply parameters as an argument.
        Bundle args = new Bundle();
        args.putBoolean(premiumKey, isPremium);
        f.setArguments(args);
        return f;
    }

    /**
     * Caches the value, then reformats the whole explanation from all cached values of its group.
     * Indices 1 to 3 rebuild the wave text and 4 to 5 the hold text; index 6 is only cached. An
     * index not yet added returns null from get, and String.format prints that as "null" until its
     * slider is built.
     */
    private void updateExplanation(int index, String value) {
        durationValues.put(index, value);
        if (index <= 3) {
            waveExplanationView.setText(String.format(getString(R.string.waveSettingsExplanation), durationValues.get(1), durationValues.get(2), durationValues.get(3)));
        } else if (index <= 5) {
            holdExplanationView.setText(String.format(getString(R.string.holdSettingsExplanation), durationValues.get(4), durationValues.get(5)));
        }
    }

    /**
     * Adds one labelled SeekBar whose 0 to 100 progress maps linearly onto min to max. The index
     * chooses which explanation slot receives the formatted value.
     */
    private void addSliderSetting(final LayoutInflater inflater, String name, final ViewGroup parent, final String prefKey, final int min, final int max, final String unit, final int index) {
        View setting = inflater.inflate(R.layout.setting_slider, null, false);
        TextView textViewName = (TextView) setting.findViewById(R.id.tvName);
        textViewName.setText(name + ": ");
        // Each slider overwrites this with the same label colour, which later checkbox rows reuse.
        textColor = textViewName.getCurrentTextColor();
        final TextView textViewValue = (TextView) setting.findViewById(R.id.tvValue);
        SeekBar seekBar = (SeekBar) setting.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress so onStopTrackingTouch can save it once the drag ends.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
                // map the 0-100 progress onto the [min, max] range
                String value = ((max - min) * progress / 100 + min) + " " + unit;
                textViewValue.setText(value);
                updateExplanation(index, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // commit() writes synchronously. If the bar is never touched, nothing is stored
                // and the default of 50 stays in effect. The cached Settings2 that PA_Service
                // reads gets the new progress too.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(prefKey, progress).commit();
                Settings2.getInstance(getActivity().getApplicationContext()).setPreference(prefKey, progress);
            }
        });
        // The listener is attached before this, so setting the stored progress also fills the
        // value label and the explanation. A stored 0 leaves the bar unchanged and fires nothing,
        // so progress 0's value is filled in first.
        textViewValue.setText(min + " " + unit);
        updateExplanation(index, min + " " + unit);
        // With no stored value the bar starts at 50. For the 300 to 1300 slider that shows 800 ms.
        seekBar.setProgress(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(prefKey, 50));
        parent.addView(setting);
    }

    /**
     * Sets up the working-hours checkbox and its start and stop buttons from wh1 to wh4, which
     * hold start hour, start minute, stop hour and stop minute. Missing keys read as 0 and display
     * as "00".
     */
    private void setupWorkingHours(final ViewGroup setting) {
        final Alarm alarm = new Alarm();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String wh1_value = padTwoDigits(prefs.getInt("wh1", 0));
        final String wh2_value = padTwoDigits(prefs.getInt("wh2", 0));
        final String wh3_value = padTwoDigits(prefs.getInt("wh3", 0));
        final String wh4_value = padTwoDigits(prefs.getInt("wh4", 0));

        final CheckBox workingHours = (CheckBox) setting.findViewById(R.id.cb_working_hours);
        final Button start = (Button) setting.findViewById(R.id.b_set_start);
        final Button stop = (Button) setting.findViewById(R.id.b_set_stop);

        // One listener serves both buttons. The picker opens at the current time in 24-hour mode.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                final int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                final int minute = mcurrentTime.get(Calendar.MINUTE);
                // Any view other than the stop button counts as the start button.
                final boolean start = v.getId() != stop.getId();
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        if (start) {
                            // apply() updates the in-memory preferences at once, so the reads a
                            // few lines below already see these values even though the disk write
                            // is asynchronous.
                            prefs.edit().putInt("wh1", selectedHour).apply();
                            prefs.edit().putInt("wh2", selectedMinute).apply();
                        } else {
                            prefs.edit().putInt("wh3", selectedHour).apply();
                            prefs.edit().putInt("wh4", selectedMinute).apply();
                        }
                        String wh1_value = padTwoDigits(prefs.getInt("wh1", 0));
                        String wh2_value = padTwoDigits(prefs.getInt("wh2", 0));
                        String wh3_value = padTwoDigits(prefs.getInt("wh3", 0));
                        String wh4_value = padTwoDigits(prefs.getInt("wh4", 0));
                        workingHours.setText(String.format(getActivity().getString(R.string.working_hours), wh1_value, wh2_value, wh3_value, wh4_value));
                        // Cancelling before scheduling re-arms the daily alarm with the newly
                        // stored times. This runs whether or not the working-hours box is checked.
                        alarm.cancelDaily(getActivity());
                        alarm.scheduleDaily(getActivity());
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle(start ? getString(R.string.set_start) : getString(R.string.set_stop));
                mTimePicker.show();

            }
        };
        start.setOnClickListener(listener);
        stop.setOnClickListener(listener);
        workingHours.setText(String.format(getActivity().getString(R.string.working_hours), wh1_value, wh2_value, wh3_value, wh4_value));
        // Without premium the box is disabled and gets no listener, so nothing here changes the
        // buttons' enabled state.
        if (isPremium) {
            workingHours.setEnabled(true);
            workingHours.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            workingHours.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is saved before the alarm or service is touched.
                    prefs.edit().putBoolean("working_hours", isChecked).apply();

                    if (isChecked) {
                        alarm.cancelDaily(getActivity());
                        alarm.scheduleDaily(getActivity());
                        start.setEnabled(true);
                        start.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                        stop.setEnabled(true);
                        stop.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    } else {
                        // Stopping and then starting PA_Service restarts it after working_hours
                        // has been saved as false.
                        Intent updateIntent = new Intent(getActivity(), PA_Service.class);
                        getActivity().stopService(updateIntent);
                        getActivity().startService(updateIntent);
                        alarm.cancelDaily(getActivity());
                        start.setEnabled(false);
                        start.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_500));
                        stop.setEnabled(false);
                        stop.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_500));

                    }
                }
            });
            // The listener is attached first, so a stored value that differs from the box's
            // current state runs it: it re-arms the alarm or restarts the service and sets the
            // buttons. A stored value equal to the current state fires nothing.
            workingHours.setChecked(prefs.getBoolean("working_hours", false));
        } else {
            workingHours.setEnabled(false);
        }

    }

    /**
     * Pads to two characters for the time labels: 7 gives "07" and 12 gives "12".
     */
    private String padTwoDigits(int number) {
        return number < 10 ? "0" + number : "" + number;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset before any row is added, since addCheckBoxOption appends locked boxes to it.
        lockedCheckBoxes = new ArrayList<CheckBox>();
        Log.e("setingsfrag", "onCreateView");
        Bundle bundle = getArguments();
        isPremium = bundle.getBoolean(premiumKey);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        waveExplanationView = (TextView) rootView.findViewById(R.id.waveSettingsExplanation);
        holdExplanationView = (TextView) rootView.findViewById(R.id.holdSettingsExplanation);
        // Runs before the non-premium branch at the end of this method, which appends the
        // pro-version suffix to the label set here.
        setupWorkingHours(rootView);
        ((CardView) rootView.findViewById(R.id.card_wave)).setCardElevation(10f);
        ((CardView) rootView.findViewById(R.id.card_hold)).setCardElevation(10f);
        ((CardView) rootView.findViewById(R.id.card_options)).setCardElevation(10f);
        // The last argument is the durationValues index. 1 to 3 go to the wave explanation and 4
        // to 5 to the hold explanation.
        addSliderSetting(inflater, getString(R.string.min_wave_duration), (ViewGroup) rootView.findViewById(R.id.wave_frame), "min_wave_duration", 5, 50, "ms", 1);
        addSliderSetting(inflater, getString(R.string.max_wave_duration), (ViewGroup) rootView.findViewById(R.id.wave_frame), "man_wave_duration", 200, 700, "ms", 2);
        addSliderSetting(inflater, getString(R.string.max_wave_timeout), (ViewGroup) rootView.findViewById(R.id.wave_frame), "max_wave_timeout", 300, 1300, "ms", 3);
        addSliderSetting(inflater, getString(R.string.first_hold_duration), (ViewGroup) rootView.findViewById(R.id.hold_frame), "first_hold_duration", 500, 3000, "ms", 4);
        addSliderSetting(inflater, getString(R.string.next_hold_duration), (ViewGroup) rootView.findViewById(R.id.hold_frame), "next_hold_duration", 500, 3000, "ms", 5);
        // The final true means the option is always available. Only homescreen and portrait below
        // pass false and are locked without premium.
        addCheckBoxOption(inflater, R.string.start_stop_service, (ViewGroup) rootView.findViewById(R.id.options_frame), true, "start_stop",true);
        addCheckBoxOption(inflater, R.string.persistent, (ViewGroup) rootView.findViewById(R.id.options_frame), true, "persistent",true);
        addCheckBoxOption(inflater, R.string.vibrate, (ViewGroup) rootView.findViewById(R.id.options_frame), true, "vibrate",true);
        addCheckBoxOption(inflater, R.string.work_when_screen_off, (ViewGroup) rootView.findViewById(R.id.options_frame), false, "screen_off",true);
        // The returned row is kept so the screen_off listener can show or hide it.
        wakeOnWaveView = addCheckBoxOption(inflater, R.string.wake_on_wave, (ViewGroup) rootView.findViewById(R.id.options_frame), false, "wake_on_wave",true);
        addCheckBoxOption(inflater, R.string.only_on_home_title, (ViewGroup) rootView.findViewById(R.id.options_frame), false, "homescreen",false);
        addCheckBoxOption(inflater, R.string.portrait_title, (ViewGroup) rootView.findViewById(R.id.options_frame), false, "portrait",false);
        // Initial visibility comes from the stored screen_off flag: the row is hidden unless the
        // flag is true.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("screen_off", false)) {
            wakeOnWaveView.setVisibility(View.GONE);
        }
        // Index 6 is cached in durationValues but drives no explanation text.
        addSliderSetting(inflater, getString(R.string.vibration_intensity), (ViewGroup) rootView.findViewById(R.id.feedback_frame), "vibration_intensity", 5, 60, "ms", 6);

        // Without premium the excluded-apps card gets no click listener and its title gets the
        // pro-version suffix.
        if (isPremium) {
            rootView.findViewById(R.id.card_excluded_apps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), AppsListActivity.class));
                }
            });
            ((TextView) rootView.findViewById(R.id.apps_list_desc)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            ((TextView) rootView.findViewById(R.id.apps_list_title)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        } else {
            ((TextView) rootView.findViewById(R.id.apps_list_title)).setText(getString(R.string.apps_list_title) + " " + getString(R.string.pro_version));
            ((CheckBox) rootView.findViewById(R.id.cb_working_hours)).setText(((CheckBox) rootView.findViewById(R.id.cb_working_hours)).getText() + " " + getString(R.string.pro_version));
        }
        return rootView;
    }

    /**
     * Must run after onCreateView and while the view exists, because it uses lockedCheckBoxes and
     * getView(). It enables every locked box and wires the excluded-apps card. It then reruns
     * setupWorkingHours on the same view; its setText replaces the working-hours label, which
     * drops the pro-version suffix.
     */
    public void unlockPremium(){
        Log.e("updatePremium", "updatePremium");
        isPremium = true;
        if(lockedCheckBoxes.size()>0){
            for(CheckBox b : lockedCheckBoxes){
                b.setEnabled(true);
                b.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            }
        }
        // Set to null after the loop; a second call would throw on the size check above.
        lockedCheckBoxes = null;
        getView().findViewById(R.id.card_excluded_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppsListActivity.class));
            }
        });
        ((TextView) getView().findViewById(R.id.apps_list_desc)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        ((TextView) getView().findViewById(R.id.apps_list_title)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        setupWorkingHours((ViewGroup) getView());
    }

    /**
     * Calls only the superclass. All view and premium state is set up in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
