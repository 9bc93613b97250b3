/*
 * Long-press handler for the nine toolbar buttons. It looks up the command assigned to the pressed
 * button and, if that command has an image and passes isNeedAPI, shows a short toast with the
 * command's name instead of running it. The click handler in AlReader3Activity$2 uses the same
 * button-to-preference mapping, so the two must change together.
 */
package com.obrovex.alr;

import android.view.View;
import android.widget.Toast;

class AlReader3Activity$1 implements View.OnLongClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$1(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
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
            // Any other view gets -1, which the check below treats as no command.
            command = -1;
        }
        // The -1 test runs first so the arrays are never indexed at -1; the command also needs a
        // non-zero image entry and a passing isNeedAPI check.
        if (command != -1 && ActionCommand.allImage[command] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[command])) {
            Toast.makeText(AlApp.main_activity, activity.getResources().getString(ActionCommand.allName[command]), Toast.LENGTH_SHORT).show();
            return true;
        }
        // Returning false leaves the long press unconsumed, so Android may go on to handle the
        // touch as an ordinary click.
        return false;
    }
}
