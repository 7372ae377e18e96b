/*
 * A list preference that shows its current choice in its title as "Title: choice". When "led" is
 * chosen and the LED flashlight package is not installed, it opens that package's market page
 * instead of saving the value.
 */
package alnedex.inceptum.utilslib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.Arrays;

	public class InfoListPreference extends ListPreference {
		Context context;
	    public InfoListPreference(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        this.context = context;
	    }
	    public void appendToTitle(String data) {
	    	// Text after the first colon is replaced, so repeated calls don't stack suffixes; e.g.
	    	// "Mode: Wave" with "Hold" becomes "Mode: Hold". A colon at index 0 is not treated as
	    	// a separator.
	    	if(getTitle().toString().indexOf(":") > 0) {
    			setTitle(getTitle().subSequence(0, getTitle().toString().indexOf(":")) + ": " + data);
    		} else {
    			setTitle(getTitle() + ": " + data);
    		}
	    }
	    @Override
	    public void setValue(String value) {
	    	// On this branch super.setValue is skipped, so the stored value and the title stay
	    	// unchanged.
	    	if (value.equals("led") && !PackageUtils.isPackageInstalled(context, "alnedex.inceptum.ledflashlight")) {
	    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=alnedex.inceptum.ledflashlight"));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
	    	} else {
		    	super.setValue(value);
		    	// The placeholder stays if the lookup throws, e.g. when the value is not among the
		    	// entry values, indexOf returns -1 and the array access fails.
		    	CharSequence currVal = "???";
		    	CharSequence[] allVals = getEntryValues();
		    	try {
		    		if (value.equals("app")) {
		    			// For "app" the label comes from a separate preference keyed by this key
		    			// plus "AppName", defaulting to "N/A".
		    			currVal = PreferenceManager.getDefaultSharedPreferences(context).getString(getKey() + "AppName", "N/A");
		    		} else {
		    			currVal = getEntries()[Arrays.asList(allVals).indexOf(getValue())];
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	if(getTitle().toString().indexOf(":") > 0) {
		    		setTitle(getTitle().subSequence(0, getTitle().toString().indexOf(":")) + ": " + currVal);
		    	} else {
		    		setTitle(getTitle() + ": " + currVal);
		    	}
	    	}
	    }
	}
