/*
 * Dialog host activity: onCreate loads the code-entry, success, fail and donation texts, then
 * picks one dialog from the launching intent's action string and shows it over this otherwise
 * empty activity. The dialogs finish the activity from their button handlers or cancel listeners,
 * so the activity lives about as long as its dialog. The code-entry flow chains to the success
 * (rate) dialog or the fail dialog. It stores the entered code and an "ads" flag in default shared
 * preferences, while the ad-block dialog stores a "stamp" time once it can be dismissed. An
 * unrecognised action finishes immediately.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class DialogHelper extends Activity {

    /**
     * Filled from string resources in onCreate. The code-entry, rate and fail dialogs read these
     * fields, so they must run after onCreate has set them.
     */
    String enterCodeTitle, enterCodeText, successTitle, successText, failTitle, failText, donationText;

    /**
     * Generic message dialog used for the "about" action; pressing OK and cancelling both finish
     * the activity.
     */
    private void showMessage(String title, String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        this.getString(getApplicationInfo().labelRes);

        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        DialogHelper.this.finish();
                    }
                });
        final AlertDialog alert = builder.create();

        // The back key or an outside touch cancels the dialog without reaching the OK listener, so
        // this listener closes the activity in that case.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.this.finish();
            }
        });
        alert.show();
    }

    /**
     * Update prompt: the message is the update_available format filled with the app's label. OK
     * sends the user to the store listing for this package, and Cancel just closes.
     */
    private void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String applicationName = this.getString(getApplicationInfo().labelRes);

        builder.setTitle(getString(R.string.update));
        builder.setMessage(String.format(getString(R.string.update_available), applicationName))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        // Tries the market: scheme first. If no app handles it,
                        // ActivityNotFoundException triggers the fallback to the same listing as a
                        // web URL; for example, package x.y opens details?id=x.y.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setCancelable(true);
        builder.create().show();
    }

    /**
     * Asks for the system write-settings permission. OK opens the ACTION_MANAGE_WRITE_SETTINGS
     * screen and finishes this activity behind it, and Cancel only finishes.
     */
    private void showWriteSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.permission_necessary))
                .setMessage(String.format(getString(R.string.request_write_settings), getString(getApplicationInfo().labelRes)))
                .setCancelable(true)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        DialogHelper.this.finish();
                    }
                });
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                startActivity(in);
                dialog.dismiss();
                DialogHelper.this.finish();
            }
        });

        builder.create().show();
    }

    /**
     * Shown after a matching code. Rate opens the store listing with the same market-then-web
     * fallback, and Close just finishes.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(successTitle).setMessage(successText).setCancelable(true).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                finish();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();

        // Attached after show(), but it still fires for later back-key or outside-touch cancels,
        // which skip the button listeners.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.this.finish();
            }
        });
    }

    /**
     * Shown when the entered code does not match; OK and cancel both finish the activity.
     */
    private void showFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(failTitle).setMessage(failText).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.this.finish();
            }
        });
    }

    /**
     * Numeric code prompt: the field is prefilled from the saved "code" preference and the
     * keyboard is forced open. OK saves the typed number, then checks it with
     * CommonUtils.matchesAccountHash. A match sets "ads" to true and opens the rate dialog, and a
     * mismatch opens the fail dialog.
     */
    public void showCodeEntryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(enterCodeTitle);

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(editText);
        builder.setMessage(enterCodeText)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Trimmed so surrounding spaces do not reach parseInt; the number input
                        // type keeps the keyboard to digits.
                        String code = editText.getText().toString().trim();
                        // Empty input only finishes, after the dismiss above.
                        if (!code.isEmpty()) {
                            // The code is stored before the check, so even a rejected code
                            // reappears in the field next time. A digit string past
                            // Integer.MAX_VALUE (2147483647), such as 3000000000, makes parseInt
                            // throw NumberFormatException.
                            PreferenceManager.getDefaultSharedPreferences(DialogHelper.this).edit().putInt("code", Integer.parseInt(code)).commit();
                            if (CommonUtils.matchesAccountHash(DialogHelper.this, Integer.parseInt(code))) {
                                // "ads" is written only on a match; a mismatch leaves any earlier
                                // value in place.
                                PreferenceManager.getDefaultSharedPreferences(DialogHelper.this).edit().putBoolean("ads", true).commit();
                                showRateDialog();
                            } else {
                                showFailDialog();
                            }
                        } else {
                            finish();
                        }
                    }
                }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialog.show();

        // An editor action, such as the keyboard's done key, dismisses the dialog and hides the
        // keyboard without running the OK handler, so the typed code is neither saved nor checked.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dialog.dismiss();
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                return true;
            }
        });
        int code = PreferenceManager.getDefaultSharedPreferences(this).getInt("code", 0);
        // The default 0 means nothing was saved, and saved values of 0 or 1 are not shown. For
        // example, a saved 4821 prefills "4821".
        if (code > 1) {
            editText.setText(code + "");
        }
        // Set on the dialog's window after show(), so the keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.this.finish();
            }
        });


    }

    /**
     * Ad-block nag: it is shown non-cancellable with both buttons disabled. The positive button is
     * enabled after 2 s, and the negative button plus cancelling after 6 s. "Sure!" only dismisses
     * the dialog, while "Maybe later" and a cancel also finish the activity.
     */
    public void showAdBlockDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String applicationName = this.getResources().getString(R.string.app_name);

        builder.setTitle(applicationName);
        builder.setMessage("It seems there is ad-blocking installed on this device.\n\n" +
                "If you enjoy using " + applicationName + " - please consider suporting the development by subscribing for PREMIUM!")
                .setCancelable(false)
                .setPositiveButton("Sure!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();

                    }
                }).setCancelable(false);

        final AlertDialog alert = builder.create();
        alert.show();

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogHelper.this.finish();
            }
        });

        // The Handler is created on the thread running this call, the main thread from onCreate,
        // so the delayed runnables touch the dialog's buttons on the UI thread.
        Handler mainHandler = new Handler();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            }
        }, 2000);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setClickable(true);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                alert.setCancelable(true);

                // Records in "stamp" the moment the dialog became dismissable, in epoch
                // milliseconds.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("stamp", System.currentTimeMillis()).commit();
            }
        }, 6000);
        // AlertDialog buttons exist only after show(), so the disabling has to follow
        // alert.show(); the two postDelayed calls above enable them again later.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setClickable(false);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }


    /**
     * The texts are read before the dispatch because the dialog methods use these fields directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enterCodeTitle = getResources().getString(R.string.enter_code_main_title);
        enterCodeText = getResources().getString(R.string.enter_code_main_text);
        successTitle = getResources().getString(R.string.enter_code_success_title);
        successText = getResources().getString(R.string.enter_code_success_text);
        failTitle = getResources().getString(R.string.enter_code_fail_title);
        failText = getResources().getString(R.string.enter_code_fail_text);
        donationText = getResources().getString(R.string.donation_text);

        String action = getIntent().getAction();

        // Dispatch on the intent action. "about" also needs the "title" and "message" string
        // extras, and any other action finishes without showing anything.
        switch (action) {
            case "n.i.nag":
                showAdBlockDialog();
                break;
            case "n.i.ec":
                showCodeEntryDialog();
                break;
            case "write_settings":
                showWriteSettingsDialog();
                break;
            case "action_update":
                showUpdateDialog();
                break;
            case "about":
                Log.e("action", "about");
                showMessage(getIntent().getStringExtra("title"), getIntent().getStringExtra("message"));
                break;
            default:
                finish();
        }
    }
}
