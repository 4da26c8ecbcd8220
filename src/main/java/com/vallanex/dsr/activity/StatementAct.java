/*
 * Shows a statement as one TextView holding its title, a blank line, then its body, all read from
 * string resources.
 */
package com.vallanex.dsr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.vallanex.dsr.R;

public class StatementAct extends Activity {
    private final int title;
    private final int text;

    public StatementAct() {
        this(R.string.statement_title, R.string.statement_text);
    }

    /**
     * Subclasses pass their own title and body string ids; the no-argument constructor the system
     * calls picks the statement pair.
     */
    protected StatementAct(int title, int text) {
        this.title = title;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getString(title) + "\n\n" + getString(text));
        setContentView(view);
    }
}
