/*
 * Click handler for the search dialog's find button. It checks the typed text with correct2find
 * and saves accepted text as the find string preference. It then queues task 3 when the checkbox
 * is ticked, or task 4 when it is not. Rejected text only shows a length warning toast.
 */
package com.obrovex.alr;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.obrovex.formats.AlSymbols;

class AlReader3Activity$22 implements View.OnClickListener {
    final AlReader3Activity activity;
    final EditText findText;
    final CheckBox cbOnly;

    AlReader3Activity$22(AlReader3Activity activity, EditText findText, CheckBox cbOnly) {
        this.activity = activity;
        this.findText = findText;
        this.cbOnly = cbOnly;
    }

    // The search text needs at least two letters, digits or punctuation marks
    private boolean correct2find(String value) {
        int result = 0;
        for (int i = 0; i < value.length(); i++) {
            char charAt = value.charAt(i);
            // Question marks never count, so "??ab" counts 2 and passes while "a?" counts 1 and
            // fails.
            if (charAt != '?' && (AlSymbols.isLetterOrDigit(charAt) || AlSymbols.isPunctuation(charAt))) {
                result++;
            }
        }
        return result >= 2;
    }

    @Override
    public void onClick(View view) {
        String string = findText.getText().toString();
        if (correct2find(string)) {
            PrefManager.setString(R.string.find_string, string);
            if (cbOnly.isChecked()) {
                activity.taskManager.setupTask(new Task(3), null);
            } else {
                activity.taskManager.setupTask(new Task(4), null);
            }
        } else {
            Toast.makeText(AlApp.main_activity, R.string.pref_FindText_Length, Toast.LENGTH_SHORT).show();
        }
        // The checkbox is cleared after every press, accepted or not, so the next search starts
        // unticked.
        cbOnly.setChecked(false);
    }
}
