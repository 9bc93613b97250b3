/*
 * Click handler for the nine toolbar buttons. Each button is tied to a preference holding a
 * command number, and that command is run through the activity's onCustomCommand with a zero
 * argument. The long-press handler in AlReader3Activity$1 uses the same mapping and checks but
 * shows the command's name instead.
 */
package com.obrovex.alr;

import android.view.View;

class AlReader3Activity$2 implements View.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$2(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Map the pressed toolbar button to the command stored in its preference
        int command;
        if (view == activity.vis_btn1) {
            command = PrefManager.getInt(2131624034);
        } else if (view == activity.vis_btn2) {
            command = PrefManager.getInt(2131624035);
        } else if (view == activity.vis_btn3) {
            command = PrefManager.getInt(2131624036);
        } else if (view == activity.vis_btn4) {
            command = PrefManager.getInt(2131624037);
        } else if (view == activity.vis_btn5) {
            command = PrefManager.getInt(2131624038);
        } else if (view == activity.vis_btn6) {
            command = PrefManager.getInt(2131624039);
        } else if (view == activity.vis_btn7) {
            command = PrefManager.getInt(2131624040);
        } else if (view == activity.vis_btn8) {
            command = PrefManager.getInt(2131624041);
        } else if (view == activity.vis_btn9) {
            command = PrefManager.getInt(2131624042);
        } else {
            // A view that is not one of the nine buttons yields -1, so nothing runs.
            command = -1;
        }
        // A command with a zero image entry or a failing isNeedAPI check is skipped without
        // notice; the -1 test comes first so the arrays are never indexed at -1.
        if (command != -1 && ActionCommand.allImage[command] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[command])) {
            activity.onCustomCommand(command, 0);
        }
    }
}
