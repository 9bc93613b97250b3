/*
 * Handler for the menu shown over a pressed link or marked range. Items 0, 1 and 6 run commands
 * 60, 64 and 44. Item 2 adds a marker from fMark0's start to stop position. Items 3 to 5 take the
 * work text for linkPressed and either search for it, share it, or copy it to the clipboard.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

import com.obrovex.util.APIWrap;

class AlReader3Activity$25 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$25(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                activity.onCustomCommand(60, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(64, 0);
                break;
            }
            case 2: {
                AlApp.addMarker(AlApp.fMark0.startPos, AlApp.fMark0.stopPos, true);
                AlView view = activity.view;
                // Items 2 to 5 each redraw afterwards with recalc mode 10, or 11 when the screen
                // mode is 2, passing -1 as the position; the command items leave redrawing to
                // onCustomCommand.
                int n = 10;
                if (AlApp.getScreenMode() == 2) {
                    n = 11;
                }
                view.setRecalc(n, -1, 0);
                break;
            }
            case 3: {
                // Items 3, 4 and 5 all read the same text through getWorkText(linkPressed), so
                // they act on whatever linkPressed holds when the menu item is chosen.
                activity.searchLinkStr(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
                AlView view = activity.view;
                int n = 10;
                if (AlApp.getScreenMode() == 2) {
                    n = 11;
                }
                view.setRecalc(n, -1, 0);
                break;
            }
            case 4: {
                AlApp.ourInstance.share4Text(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
                AlView view = activity.view;
                int n = 10;
                if (AlApp.getScreenMode() == 2) {
                    n = 11;
                }
                view.setRecalc(n, -1, 0);
                break;
            }
            case 5: {
                APIWrap.copy2Clipboard(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
                AlView view = activity.view;
                int n = 10;
                if (AlApp.getScreenMode() == 2) {
                    n = 11;
                }
                view.setRecalc(n, -1, 0);
                break;
            }
            case 6: {
                activity.onCustomCommand(44, 0);
                break;
            }
            default:
                break;
        }
        // The dialog is cancelled for every index, including ones with no case.
        dialog.cancel();
    }
}
