/*
 * Shows either an indeterminate progress dialog or an alert with up to three buttons, built from
 * values kept in the fragment's arguments Bundle. Builder collects the values and create() passes
 * them to the constructor, which stores them as arguments. onCreateDialog reads the stored type
 * and picks the matching factory. Alert button clicks go to the hosting activity, which must
 * implement OnDialogButtonClickedListener, and are reported with the platform's BUTTON_NEGATIVE,
 * BUTTON_NEUTRAL or BUTTON_POSITIVE constant.
 */
package com.solvelin.Solvelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SolvelinDialogFragment extends DialogFragment {
    public enum DialogType
    {
        /**
         * Only PROGRESS_DIALOG changes the dialog built; every other value, UNKNOWN included,
         * produces an alert.
         */
        UNKNOWN,
        DATA_ERROR, DATA_ERROR_TRY_AGAIN, NETWORK_ERROR,
        PROGRESS_DIALOG, GENERIC_ERROR
    }

    public interface OnDialogButtonClickedListener {
        public void onDialogButtonClicked(DialogFragment dialog, int buttonId);
    }

    /**
     * The platform calls this no-argument constructor when it recreates the fragment, and the
     * values return through the saved arguments.
     */
    public SolvelinDialogFragment() {
        super();
    }

    /**
     * The type is stored as its ordinal, and null strings are left out, so later containsKey
     * checks decide which parts of the dialog appear.
     */
    public SolvelinDialogFragment(DialogType dialogType, String title, String message, String negative, String neutral, String positive) {
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType.ordinal());
        if (title != null) args.putString("title", title);
        if (message != null) args.putString("message", message);
        if (negative != null) args.putString("negative", negative);
        if (neutral != null) args.putString("neutral", neutral);
        if (positive != null) args.putString("positive", positive);
        this.setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Bundle arguments = this.getArguments();

        // Ordinals are compared because the type was saved in the Bundle as an int.
        if (arguments.getInt("dialogType") == DialogType.PROGRESS_DIALOG.ordinal())
            dialog = createProgressDialog(arguments);
        else
            dialog = createAlertDialog(arguments);

        return dialog;
    }

    private Dialog createProgressDialog(Bundle arguments) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (arguments.containsKey("title")) dialog.setTitle(arguments.getString("title"));
        if (arguments.containsKey("message")) dialog.setMessage(arguments.getString("message"));
        dialog.setIndeterminate(true);
        // Neither the back key nor a touch outside closes it, so the code that showed it must
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private Dialog createAlertDialog(Bundle arguments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (arguments.containsKey("title")) builder.setTitle(arguments.getString("title"));
        if (arguments.containsKey("message")) builder.setMessage(arguments.getString("message"));
        // A button is added only when its label was given; its click casts the activity to
        // OnDialogButtonClickedListener, which throws ClassCastException if the activity does not
        // implement it.
        if (arguments.containsKey("negative")) {
            builder.setNegativeButton(arguments.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((OnDialogButtonClickedListener)getActivity()).onDialogButtonClicked(SolvelinDialogFragment.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        if (arguments.containsKey("neutral")) {
            builder.setNeutralButton(arguments.getString("neutral"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((OnDialogButtonClickedListener)getActivity()).onDialogButtonClicked(SolvelinDialogFragment.this, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
        if (arguments.containsKey("positive")) {
            builder.setPositiveButton(arguments.getString("positive"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((OnDialogButtonClickedListener)getActivity()).onDialogButtonClicked(SolvelinDialogFragment.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        return builder.create();
    }

    /**
     * Builder class
     */
    public static class Builder {
        private DialogType mDialogType;
        private String mTitle;
        private String mMessage;
        private String mNegativeButton;
        private String mNeutralButton;
        private String mPositiveButton;

        /**
         * With UNKNOWN as the default, create() without setDialogType gives an alert.
         */
        public Builder() { mDialogType = DialogType.UNKNOWN; }

        public Builder setDialogType(DialogType type) { mDialogType = type; return this; }
        public Builder setTitle(String title) { mTitle = title; return this; }
        public Builder setMessage(String message) { mMessage = message; return this; }
        public Builder setNegativeButton(String title) { mNegativeButton = title; return this; }
        public Builder setNeutralButton(String title) { mNeutralButton = title; return this; }
        public Builder setPositiveButton(String title) { mPositiveButton = title; return this; }

        /**
         * Nothing is checked here; any field left unset reaches the constructor as null and that
         * part is omitted.
         */
        public SolvelinDialogFragment create()
        {
            return new SolvelinDialogFragment(mDialogType, mTitle, mMessage, mNegativeButton, mNeutralButton, mPositiveButton);
        }
    }
}
