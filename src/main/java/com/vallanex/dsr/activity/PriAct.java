/*
 * Shows the privacy title and text through StatementAct's plain text screen.
 */
package com.vallanex.dsr.activity;

import com.vallanex.dsr.R;

public class PriAct extends StatementAct {
    public PriAct() {
        super(R.string.privacy_title, R.string.privacy_text);
    }
}
