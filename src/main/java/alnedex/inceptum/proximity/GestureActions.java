package alnedex.inceptum.proximity;

import android.content.Context;

public class GestureActions {
    public static String sessionType ="session";
    public static boolean enabled = true;
    public static String lastAction = "";
    public static String lastTarget = "";
    public static int firstCode = 0xd;
    public static int secondCode = 0xe;
    /**
     * Scales by densityDpi / 160, e.g. 10 dp at 480 dpi gives 30 px. The result is truncated, and
     * a null context gives 0.
     */
    public static int dpToPx(float dp, Context context) {
        if (context == null) return 0;
        return (int)( dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Inverse of codeToActionName. Names must match exactly, including the space in "wake up" and
     * the slash in "play/pause". Unknown names give 0. A null action throws NullPointerException
     * from the string switch.
     */
    public static int actionNameToCode(String action){
        int code = 0;
        switch(action){
            case "launch_app":
                code = 1;
                break;
            case "launch_shortcut":
                code=2;
                break;
            case "lock_screen":
                code= 3;
                break;
            case "wake up":
                code = 4;
                break;
            case "auto_rotate":
                code = 5;
                break;
            case "rotate":
                code = 6;
                break;
            case "homescreen":
                code = 7;
                break;
            case "flashlight":
                code = 8;
                break;
            case "wifi":
                code = 9;
                break;
            case "play/pause":
                code=10;
                break;
            case "next":
                code =11;
                break;
            case "previous":
                code= 12;
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }

    /**
     * Maps codes 1 to 12 back to the names used by actionNameToCode. Any other code, including 0,
     * gives "".
     */
    public static String codeToActionName(int code){
        String action = "";
        switch(code){
            case 1:
                action = "launch_app";
                break;
            case 2:
                action = "launch_shortcut";
                break;
            case 3:
                action = "lock_screen";
                break;
            case 4 :
                action = "wake up";
                break;
            case 5:
                action ="auto_rotate";
                break;
            case 6:
                action = "rotate";
                break;
            case 7:
                action = "homescreen";
                break;
            case 8:
                action = "flashlight";
                break;
            case 9 :
                action = "wifi";
                break;
            case 10 :
                action = "play/pause";
                break;
            case 11:
                action ="next";
                break;
            case 12:
                action = "previous";
                break;
            default:
                action = "";
                break;
        }
        return action;
    }
}
