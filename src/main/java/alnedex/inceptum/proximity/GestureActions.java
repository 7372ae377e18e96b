/*
 * Static helpers plus public static fields that every caller in the process shares. dpToPx
 * converts density-independent units to pixels. actionCodeToPosition and positionToActionCode
 * translate between action code strings and list positions 1 to 12, with 0 and "" meaning no
 * action. Any change to a code or a number must be made in both switches so the round trip still
 * works.
 */
package alnedex.inceptum.proximity;

import android.content.Context;

public class GestureActions {
    /**
     * These fields are public, static and mutable, so any class can overwrite them. Nothing in
     * this class reads them or guards them against concurrent writes.
     */
    public static String sessionType ="session";
    public static boolean enabled = true;
    public static String lastAction = "";
    public static String lastTarget = "";
    public static int firstCode = 0xd;
    public static int secondCode = 0xe;
    /**
     * Scales dp by densityDpi / 160, the baseline density, and the int cast truncates toward zero.
     * At 480 dpi, 8 dp gives 8 × 3.0 = 24 px. At 240 dpi, 1.5 dp gives 2.25, which becomes 2. A
     * null context returns 0 instead of throwing.
     */
    public static int dpToPx(float dp, Context context) {
        if (context == null) return 0;
        return (int)( dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Inverse of positionToActionCode. Codes must match exactly, including the space in "wake up"
     * and the slash in "play/pause". Unknown codes give 0. A null code throws NullPointerException
     * from the string switch.
     */
    public static int actionCodeToPosition(String actionCode){
        int position = 0;
        switch(actionCode){
            case "launch_app":
                position = 1;
                break;
            case "launch_shortcut":
                position=2;
                break;
            case "lock_screen":
                position= 3;
                break;
            case "wake up":
                position = 4;
                break;
            case "auto_rotate":
                position = 5;
                break;
            case "rotate":
                position = 6;
                break;
            case "homescreen":
                position = 7;
                break;
            case "flashlight":
                position = 8;
                break;
            case "wifi":
                position = 9;
                break;
            case "play/pause":
                position=10;
                break;
            case "next":
                position =11;
                break;
            case "previous":
                position= 12;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }

    /**
     * Maps spinner positions 1 to 12 back to the codes used by actionCodeToPosition. Any other
     * position, including 0, gives "".
     */
    public static String positionToActionCode(int position){
        // Starts as "" so that positions outside 1 to 12 fall through unchanged. Example:
        // actionCodeToPosition("wifi") gives 9, and positionToActionCode(9) gives back "wifi".
        String actionCode = "";
        switch(position){
            case 1:
                actionCode = "launch_app";
                break;
            case 2:
                actionCode = "launch_shortcut";
                break;
            case 3:
                actionCode = "lock_screen";
                break;
            case 4 :
                actionCode = "wake up";
                break;
            case 5:
                actionCode ="auto_rotate";
                break;
            case 6:
                actionCode = "rotate";
                break;
            case 7:
                actionCode = "homescreen";
                break;
            case 8:
                actionCode = "flashlight";
                break;
            case 9 :
                actionCode = "wifi";
                break;
            case 10 :
                actionCode = "play/pause";
                break;
            case 11:
                actionCode ="next";
                break;
            case 12:
                actionCode = "previous";
                break;
            default:
                actionCode = "";
                break;
        }
        return actionCode;
    }
}
